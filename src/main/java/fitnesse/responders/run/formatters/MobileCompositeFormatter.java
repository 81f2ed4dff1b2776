package fitnesse.responders.run.formatters;

import fitnesse.responders.run.TestSummary;
import fitnesse.wiki.WikiPage;
import util.TimeMeasurement;

/**
 * A CompositeFormatter for a remote test, which has no test system: it times the run itself and
 * ends it without the stop-test script of a local run.
 */
public class MobileCompositeFormatter extends CompositeFormatter {
	private final TimeMeasurement timeMeasurement = new TimeMeasurement().start();

	public void testComplete(WikiPage page, TestSummary summary) throws Exception {
		newTestStarted(page, timeMeasurement);
		testComplete(page, summary, timeMeasurement);
	}

	public void allTestingComplete() throws Exception {
		allTestingComplete(timeMeasurement.stop());
	}

	/**
	 * Ends an HTML run: the HTML formatter counts the summary, writes the summary bar and the
	 * footer and closes; the others complete the test and the run as above.
	 */
	public void allTestingCompleteNoRemoveStopElement(TestSummary summary) throws Exception {
		for (BaseFormatter formatter : formatters) {
			if (formatter instanceof TestHtmlFormatter) {
				TestHtmlFormatter html = (TestHtmlFormatter) formatter;
				html.getAssertionCounts().add(summary);
				html.finishWritingOutput();
				html.close();
			} else {
				formatter.newTestStarted(formatter.getPage(), timeMeasurement);
				formatter.testComplete(formatter.getPage(), summary, timeMeasurement);
				formatter.allTestingComplete(timeMeasurement.stop());
			}
		}
	}
}
