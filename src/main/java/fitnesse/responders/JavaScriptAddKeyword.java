package fitnesse.responders;

import fitnesse.responders.run.RemoteTestResponder;

/**
 * A script element that hands every remote-test command to addKeyword() of tooltip.js, in the
 * order of RemoteTestResponder.commander.
 */
public class JavaScriptAddKeyword {
	public String toString() {
		StringBuilder script = new StringBuilder("<script type=\"text/javascript\">");
		for (String command : RemoteTestResponder.commander) {
			script.append("addKeyword(\"").append(command).append("\");");
		}
		return script.append("</script>").toString();
	}
}
