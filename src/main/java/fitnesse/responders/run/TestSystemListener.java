/*
 * Callbacks a test system uses to report output, test counts and errors.
 */
package fitnesse.responders.run;

public interface TestSystemListener
{
  public void acceptOutputFirst(String output) throws Exception;
  public void testComplete(TestSummary testSummary) throws Exception;
  public void exceptionOccurred(Throwable e);
}
