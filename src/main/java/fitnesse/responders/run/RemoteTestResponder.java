/*
 * Runs a wiki test page on remote devices. doSending turns each '!' line of pipe-separated cells
 * into a dict of one property-list XML payload, expanding includes and variables. It sends that
 * payload on a fixed port to every host in the page's device property, one thread per host, and
 * parses each XML reply back into HTML rows marked pass or fail. Parsing shares instance state
 * across calls: pass and fail counts, the last key, pending arguments, the failure flag and the
 * row list. sendSocketData must run before displayTestResults, since it fills hostArray, which
 * pairs each reply with its host.
 */
package fitnesse.responders.run;

import fitnesse.FitNesseContext;
import fitnesse.authentication.SecureOperation;
import fitnesse.authentication.SecureTestOperation;
import fitnesse.html.SetupTeardownAndLibraryIncluder;
import fitnesse.http.Response;
import fitnesse.responders.JavaScriptAddKeyword;
import fitnesse.responders.editing.MobileDeviceProperty;
import fitnesse.responders.editing.SaveResponder;
import fitnesse.responders.run.formatters.BaseFormatter;
import fitnesse.responders.run.formatters.MobileCompositeFormatter;
import fitnesse.responders.run.formatters.PageHistoryFormatter;
import fitnesse.responders.run.formatters.TestHtmlFormatter;
import fitnesse.responders.run.formatters.XmlFormatter;
import fitnesse.responders.testHistory.PageHistory;
import fitnesse.wiki.PageData;
import fitnesse.wiki.PathParser;
import fitnesse.wiki.WikiPage;
import fitnesse.wiki.WikiPagePath;
import fitnesse.wikitext.widgets.MobileIncludeWidget;
import fitnesse.wikitext.widgets.VariableWidget;
import fitnesse.wikitext.widgets.WidgetRoot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class RemoteTestResponder extends TestResponder {
	/** iPhone port **/
	private final static int IPHONE_PORT = 15001;

	/** String Constants **/
	protected final static String EMPTY = "";
	protected final static String WHITESPACE = " ";
	/**
	 * Matches from the first '!' on a line to the line's end, because '.' stops at line breaks;
	 * each match is handled as one table row.
	 */
	protected final static String WIKI_TABLE_PATTERN = "!.*";
	/**
	 * Captures one cell between pipes, excluding '!'; on !|Touch|Button|id1| the matches give
	 * Touch, Button and id1. A cell holding one space yields an entry, but two adjacent pipes
	 * yield none, since the optional leading pipe swallows the second.
	 */
	protected final static String WIKI_TABLE_CONTENTS_PATTERN = "[\\|]?([^\\|\\!]*)\\|";

	protected final static String IMPORT_AUTOSCROLL = "<script src=\"/files/javascript/autoscroll.js\" type=\"text/javascript\"></script>";
	protected final static String IMPORT_TOOLTIP = "<script src=\"/files/javascript/tooltip.js\" type=\"text/javascript\"></script>";
	protected final static String RUN_VISIBLEDIVLAYER = "<script>VisibleDivLayer();</script>";

	/** Event Listeners Initialize */
	protected static LinkedList<TestEventListener> eventListeners = new LinkedList<TestEventListener>();

	/**
	 * Set from the page at the start of doSending; variable lookup in getHtmlElementList and host
	 * lookup in sendSocketData both read it.
	 */
	protected PageData data;
	protected MobileCompositeFormatter formatters;

	/** Flag **/
	private boolean isClosed = false;
	/**
	 * OR-ed with the request's debug input in doSending, so a true value from setFastTest stays
	 * true; passed to the runner in performExecution.
	 */
	private boolean fastTest = false;
	private boolean remoteDebug = false;
	/** Shows the command box (VisibleDivLayer in tooltip.js) on the result page. */
	public static boolean enableSmartBox = false;
	protected TestSystem testSystem;

	protected String wikiContents = EMPTY;
	protected String pageName = EMPTY;

	protected SaveResponder saveResponder = new SaveResponder();

	/** LOG Setting **/
	public static Logger logger = Logger.getRootLogger();

	/** HTML Contents Call Pointer **/
	protected List<HtmlContents> htmlContentsList = new ArrayList<HtmlContents>();

	/** HTML PASS/FAIL Identifier **/
	protected boolean isTestFailed = false;

	/** Multiple iPhone Hosts */
	protected String[] hostArray = null;

	/** Jdom **/
	private Document doc = null;
	private List<String> htmlTableList = new ArrayList<String>();

	public static List<String> commander = new ArrayList<String>();
	static {
		commander.add("Touch");
		commander.add("TouchLeft");
		commander.add("TouchRight");
		commander.add("Switch");
		commander.add("Slide");
		commander.add("Scroll");
		commander.add("ScrollRight");
		commander.add("ScrollLeft");
		commander.add("ScrollUp");
		commander.add("ScrollDown");
		commander.add("Verify");
		commander.add("InputText");
		commander.add("Shake");
		commander.add("Move");
		commander.add("VScroll");
		commander.add("Pause");
		commander.add("WaitFor");
	}

	private String savedHtmlContent = EMPTY;
	/**
	 * Text of the last <key> met while walking a reply; it picks the field the next <string> fills
	 * and carries over between calls.
	 */
	private String keyValue = EMPTY;
	/**
	 * Values under keys other than command, className, monkeyID and lastResult, each followed by a
	 * comma, until makeHtmlDictCase stores and clears them.
	 */
	private String arguments = EMPTY;
	private String receiveMsg = EMPTY;

	/** TABLE COMMANDER **/
	private final int CLASS_NAME = 1;
	/**
	 * Cell positions in a parsed wiki row: command first, class name (CLASS_NAME above) second,
	 * monkey ID third, arguments fourth.
	 */
	private final int COMMANDER = 0;
	private final int MONKEY_ID = 2;
	private final int ARGS = 3;
	/**
	 * Row counts summed over every device, reported to the formatters in the TestSummary.
	 */
	private int pass = 0;
	private int fail = 0;

	protected void setReceiveMsg(String receiveMsg) {
		this.receiveMsg = receiveMsg;
	}

	protected String getReceiveMsg() {
		return receiveMsg;
	}
	
	protected void setFail(int fail) {
		this.fail = fail;
	}

	protected int getFail() {
		return fail;
	}

	protected void setPass(int pass) {
		this.pass = pass;
	}

	protected int getPass() {
		return pass;
	}

	protected void setDoc(Document doc) {
		this.doc = doc;
	}

	protected Document getDoc() {
		return doc;
	}

	protected void setHtmlTableList(List<String> htmlTableList) {
		this.htmlTableList = htmlTableList;
	}

	protected List<String> getHtmlTableList() {
		return htmlTableList;
	}

	protected void setSavedHtmlContent(String savedHtmlContent) {
		this.savedHtmlContent = savedHtmlContent;
	}

	protected String getSavedHtmlContent() {
		return savedHtmlContent;
	}

	public RemoteTestResponder() {
		this.formatters = new MobileCompositeFormatter();
		BasicConfigurator.configure();
	}

	/**
	 * One result row. command, monkeyId and arguments are stored already wrapped in cells, command
	 * in an ignore cell, while className stays raw until a convert method wraps it.
	 */
	public class HtmlContents {
		private String command = EMPTY;
		private String className = EMPTY;
		private String monkeyId = EMPTY;
		private String arguments = EMPTY;

		public boolean isEmpty() {
			// True only while all four fields are still empty strings, since the setters wrap even
			// an empty value: after setMonkeyId("") the row holds <td></td>.
			if (this.toString().equals("<table border=\"1\" cellspacing=\"0\"><tr></tr></table></br>\n")) {
				return true;
			}

			return false;
		}

		public String toString() {
			return "<table border=\"1\" cellspacing=\"0\"><tr>" + this.getCommand() + this.getClassName() + this.getMonkeyId()
					+ this.getArguments() + "</tr></table></br>" + "\n";
		}

		protected void setCommand(String command) {
			this.command = wrappingIgnoreTD(command);
		}

		protected String getCommand() {
			return command;
		}

		protected void setClassName(String className) {
			this.className = className;
		}

		protected String getClassName() {
			return className;
		}

		protected void setMonkeyId(String monkeyId) {
			this.monkeyId = wrappingCommonTD(monkeyId);
		}

		protected String getMonkeyId() {
			return monkeyId;
		}

		protected void setArguments(String arguments) {
			this.arguments = wrappingCommonTD(arguments);
		}

		protected String getArguments() {
			return arguments;
		}
	}

	/**
	 * Class name above a horizontal rule, lastResult below; nothing is escaped here, as
	 * makeHtmlStringCase escapes device text first.
	 */
	protected String wrappingFailTD(String html, String lastResult) {
		return "<td class='fail'>" + html + "<hr>" + lastResult + "</td>";
	}

	protected String wrappingPassTD(String html) {
		return "<td class='pass'>" + html + "</td>";
	}

	protected String wrappingIgnoreTD(String html) {
		return "<td class='ignore'>" + html + "</td>";
	}

	protected String wrappingCommonTD(String html) {
		return "<td>" + html + "</td>";
	}

	/**
	 * Covers both quote kinds, so the result can sit inside single- or double-quoted attribute
	 * values as well as element text. For example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * get Jdom Document
	 * 
	 * @param xml
	 * @return
	 */
	protected Document readDocument(String xml) {
		// Returns null instead of throwing when the text is null, unreadable or not well-formed
		// XML.
		try {
			SAXBuilder builder = new SAXBuilder();
			// the response comes from a remote device; do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return builder.build(new StringReader(xml));
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	protected Socket socketConnection(String ipAddress, int port) throws UnknownHostException, IOException {
		return new Socket(ipAddress, port);
	}

	/**
	 * Escapes the value but not the tag name: addXml(xml, "string", "a<b") appends
	 * <string>a&lt;b</string> and returns the same buffer.
	 */
	private StringBuffer addXml(StringBuffer xml, String tagName, String value) {
		return xml.append("<").append(tagName).append(">").append(escapeHtml(value)).append("</").append(tagName).append(">");
	}

	private String getHtmlTableListLastValue() {
		return getHtmlTableList().get(getHtmlTableList().size() - 1);
	}

	private void initArgs() {
		arguments = EMPTY;
	}

	/**
	 * The failure flag is cleared first so one device's failure does not change how the next
	 * device's rows are marked.
	 */
	protected String convertIphoneXmlToHtmlAndDecorate(String socketResponse) throws Exception {
		isTestFailed = false;

		setDoc(readDocument(socketResponse));
		// No reply, or one that is not XML, counts as one failed row for this device.
		if (getDoc() == null) {
			// Gives a row whose only filled cell is a fail cell with this message, and adds one to
			// the fail count.
			return convertFailClassName(new HtmlContents(), "no readable reply from the device").toString();
		}
		Element root = getDoc().getRootElement();

		HtmlContents htmlContents = new HtmlContents();
		htmlContents = convertIphoneXmlToHtml(htmlContents, root);
		// A row is only stored when the next <dict> starts, so this extra call stores the row
		// still pending after the last element.
		makeHtmlDictCase(htmlContents);

		String result = EMPTY;

		for (HtmlContents content : htmlContentsList) {
			result += content;
		}

		htmlContentsList.removeAll(htmlContentsList);

		return result;
	}

	/**
	 * iPhone XML Document Read and convert to HTML Use Recursive
	 * 
	 * @param element Element
	 * @return HtmlContents which is class variables(command, class_name,
	 *         args...)
	 */
	protected HtmlContents convertIphoneXmlToHtml(HtmlContents htmlContents, Element element) {
		// Depth first, each child handled before descending into it. Meeting <dict> stores the
		// previous row, skipped while empty, and starts a new one; <key> sets keyValue; <string>
		// fills the field keyValue names. The current row travels through the recursion by return
		// value, so every <string> of an <array> under an args key joins the same row's arguments.
		List<?> childElements = element.getChildren();

		for (Iterator<?> iterator = childElements.iterator(); iterator.hasNext();) {
			Element iteratorElement = (Element) iterator.next();

			if (iteratorElement.getName().equals("key")) {
				makeHtmlKeyCase(iteratorElement);
			}

			if (iteratorElement.getName().equals("dict")) {
				htmlContents = makeHtmlDictCase(htmlContents);
			}

			if (iteratorElement.getName().equals("string")) {
				htmlContents = makeHtmlStringCase(htmlContents, iteratorElement);
			}

			htmlContents = convertIphoneXmlToHtml(htmlContents, iteratorElement);
		}

		return htmlContents;
	}

	/**
	 * if element is key-tag's value, keyValue hold on.
	 * 
	 * @param element
	 */
	private void makeHtmlKeyCase(Element element) {
		keyValue = element.getValue();
	}

	/**
	 * if element is dict-tag, add the current contents to htmlContentsList and
	 * return new instance
	 * 
	 * @param htmlContents
	 * @return
	 */
	protected HtmlContents makeHtmlDictCase(HtmlContents htmlContents) {
		// A pending "a,b," becomes the arguments cell "a,b" before the buffer is cleared.
		if (!arguments.equals(EMPTY)) {
			htmlContents.setArguments(arguments.substring(0, arguments.length() - 1));
			initArgs();
		}

		// With no failure yet in this reply, the class name becomes a pass cell and pass goes up.
		// After a failure, an unwrapped class name becomes a plain cell and is not counted, while
		// the failing row, already wrapped by convertFailClassName, is stored as it is.
		if (!htmlContents.isEmpty()) {
			if (isTestFailed == false) {
				htmlContents = convertPassClassName(htmlContents);
			} else if (isTestFailed == true) {
				if (!htmlContents.getClassName().startsWith("<td")) {
					htmlContents = convertCommonClassName(htmlContents);
				}
			}
			htmlContentsList.add(htmlContents);
		}

		return new HtmlContents();
	}

	/**
	 * if element is string-tag type judgment
	 * 
	 * @param htmlContents
	 * @param element
	 */
	protected HtmlContents makeHtmlStringCase(HtmlContents htmlContents, Element element) {
		// Device text is escaped before it reaches the HTML; an empty value becomes one space, so
		// an empty argument still adds " ,".
		String stringValue = escapeHtml(element.getValue());
		if (stringValue.equals(EMPTY)) {
			stringValue = WHITESPACE;
		}

		if (keyValue.equals("command")) {
			htmlContents.setCommand(stringValue);
		} else if (keyValue.equals("className")) {
			htmlContents.setClassName(stringValue);
		} else if (keyValue.equals("monkeyID")) {
			htmlContents.setMonkeyId(stringValue);
		} else if (keyValue.equals("lastResult")) {
			// Wraps the class name held at this moment, so className must precede lastResult in
			// the dict; a className read later would replace the fail cell with raw text.
			htmlContents = convertFailClassName(htmlContents, stringValue);
			isTestFailed = true;
		} else {
			// Any other key, including args with its array of strings, appends the value and a
			// comma.
			arguments += (stringValue + ",");
		}

		return htmlContents;
	}

	private HtmlContents convertCommonClassName(HtmlContents htmlContents) {
		htmlContents.setClassName(wrappingCommonTD(htmlContents.getClassName()));

		return htmlContents;
	}

	private HtmlContents convertPassClassName(HtmlContents htmlContents) {
		htmlContents.setClassName(wrappingPassTD(htmlContents.getClassName()));
		setPass(++pass);

		return htmlContents;
	}

	private HtmlContents convertFailClassName(HtmlContents htmlContents, String lastResult) {
		htmlContents.setClassName(wrappingFailTD(htmlContents.getClassName(), lastResult));
		setFail(++fail);

		return htmlContents;
	}

	/**
	 * to decorate a wiki table row as a plist dict
	 * 
	 * @param htmlElementList
	 * @return
	 */
	protected String decorateHtmlTableFormat(List<String> htmlElementList) {
		// Cell count picks the keys. Two cells give className and command; three add monkeyID;
		// four also put an args array first unless the fourth cell is empty. [Touch, Button, id1,
		// a,b] gives an args array of a and b, then className Button, command Touch, monkeyID id1.
		// No cells give an empty string; one, or five or more, give <dict></dict>.
		int elementCount = htmlElementList.size();
		if (elementCount < 1) {
			return EMPTY;
		}

		StringBuffer xml = new StringBuffer("<dict>");

		switch (htmlElementList.size()) {
		case 2:
			xml = addXml(xml, "key", "className");
			xml = addXml(xml, "string", htmlElementList.get(CLASS_NAME));
			xml = addXml(xml, "key", "command");
			xml = addXml(xml, "string", htmlElementList.get(COMMANDER));
			break;
		case 4:
			if (!htmlElementList.get(ARGS).equals(EMPTY)) {
				// Array Type:: <array> SubTag file creation
				xml = addXml(xml, "key", "args");
				xml.append("<array>");

				for (String argument : getArgumentList(htmlElementList.get(ARGS))) {
					xml = addXml(xml, "string", argument);
				}

				xml.append("</array>");
			}
			// falls through: the remaining fields are written as for three columns
		case 3:
			xml = addXml(xml, "key", "className");
			xml = addXml(xml, "string", htmlElementList.get(CLASS_NAME));
			xml = addXml(xml, "key", "command");
			xml = addXml(xml, "string", htmlElementList.get(COMMANDER));
			xml = addXml(xml, "key", "monkeyID");
			xml = addXml(xml, "string", htmlElementList.get(MONKEY_ID));
			break;
		default:
			break;
		}

		xml.append("</dict>");

		return xml.toString();
	}

	/**
	 * split -> ',' to argument
	 * 
	 * @param argumentString
	 * @return
	 */
	protected String[] getArgumentList(String argumentString) {
		// String.split drops trailing empty strings: "a,,b," gives a, an empty string and b.
		return argumentString.split(",");
	}

	/**
	 * Swap the two elements at the given positions.
	 * 
	 * @param htmlElementList
	 * @param index1
	 * @param index2
	 * @return
	 */
	protected List<String> swapListWikiData(List<String> htmlElementList, int index1, int index2) {
		// Each slot is set by inserting and then removing the shifted old entry. [a, b, c] with 0
		// and 2: insert c at 0 gives [c, a, b, c], remove 1 gives [c, b, c], insert a at 2 gives
		// [c, b, a, c], remove 3 gives [c, b, a].
		String tempListData = htmlElementList.get(index1);
		htmlElementList.add(index1, htmlElementList.get(index2));
		htmlElementList.remove(index1 + 1);
		htmlElementList.add(index2, tempListData);
		htmlElementList.remove(index2 + 1);

		return htmlElementList;
	}

	/**
	 * Insert the value, wrapped as an ignored cell, before the last entry of
	 * the html table list.
	 * 
	 * @param value
	 */
	protected void swapListHtmlData(String value) {
		// For [x, y] and value v the list becomes [x, <td class='ignore'>v</td>, y].
		String lastListData = getHtmlTableListLastValue();     // keep the last value
		getHtmlTableList().remove(getHtmlTableList().size() - 1);
		getHtmlTableList().add(wrappingIgnoreTD(value));
		getHtmlTableList().add(lastListData);                         // re-append the last value
	}

	protected String convertWikiToXmlAndDecorate(String contents) // wrapper
			throws Exception {
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		xml.append("<plist version=\"1.0\">");
		xml.append("<array>");

		convertWikiToXmlAndDecorate(xml, contents);

		xml.append("</array>");
		xml.append("</plist>");

		return xml.toString();
	}

	/**
	 * Check whether '!include' exists from the current.
	 *  
	 * @param xml XML
	 * @param contents input string
	 */
	protected void convertIncludeWikiToXmlAndDecorate(StringBuffer xml, String contents) throws Exception {
		// Receives one matched '!' line. Each include found there has its page content converted
		// by the same method, so its rows, and those of its own includes, land here in the
		// payload. Group 2 of the widget pattern is taken as the page name.
		Pattern includePattern = MobileIncludeWidget.getPattern();
		Matcher includeMatcher = includePattern.matcher(contents);

		while (includeMatcher.find()) {
			String includedPageName = includeMatcher.group(2);
			MobileIncludeWidget widget = new MobileIncludeWidget(new WidgetRoot(page), "!include " + includedPageName);
			String includeContent = widget.getIncludedPageContent();
			convertWikiToXmlAndDecorate(xml, includeContent);
		}
	}

	/**
	 * convert the wiki-table to plist XML
	 * 
	 * @param xml StringBuffer
	 * @param contents input string
	 */
	protected void convertWikiToXmlAndDecorate(StringBuffer xml, String contents) throws Exception {
		Pattern pattern = Pattern.compile(WIKI_TABLE_PATTERN);
		Matcher matcher = pattern.matcher(contents);

		// Included pages are emitted before the line's own cells; an include line without pipes
		// gives an empty cell list and so adds nothing itself.
		while (matcher.find()) {
			convertIncludeWikiToXmlAndDecorate(xml, matcher.group());
			xml.append(decorateHtmlTableFormat(getHtmlElementList(matcher.group())));
		}
	}

	protected List<String> getHtmlElementList(String table) throws Exception {
		List<String> htmlElementList = new ArrayList<String>();

		Pattern pattern = Pattern.compile(WIKI_TABLE_CONTENTS_PATTERN);
		Matcher matcher = pattern.matcher(table);

		while (matcher.find()) {
			// A cell of exactly one space becomes an empty entry; in column four that leaves out
			// the args key.
			if (matcher.group(1).equals(WHITESPACE)) {
				htmlElementList.add(EMPTY);
			} else {
				String value = matcher.group(1);
				Pattern variablePattern = VariableWidget.pattern;
				Matcher variableMatcher = variablePattern.matcher(value);
				// If the cell contains a variable reference anywhere, the whole cell becomes that
				// variable's value from the page data, dropping any text around the reference.
				if (variableMatcher.find()) {
					String id = variableMatcher.group(1);
					if (id != null) {
						value = data.getVariable(id);
					}
				}
				htmlElementList.add(value);
			}
		}

		return htmlElementList;
	}

	@Override
	protected void doSending() throws Exception {
		fastTest |= request.hasInput("debug");
		remoteDebug |= request.hasInput("remote_debug");
		data = page.getData();

		String contents = data.getContent();

		createFormatterAndWriteHead();
		sendPreTestNotification();

		WikiPagePath fullPath = page.getPageCrawler().getFullPath(page);
		String fullPathName = PathParser.render(fullPath);

		List<MobileSocketSender> mobileSocketSenderList = new ArrayList<MobileSocketSender>();
		// For HTML output only, hidden inputs and scripts go out, and contents comes back with
		// single quotes replaced; that altered text is what the devices receive.
		if (false == response.isXmlFormat()) {
			contents = addWebDriverFixtureControler(contents, fullPathName);
		}

		// contents was read from data before this call and is not read again after it.
		SetupTeardownAndLibraryIncluder.includeInto(data);

		contents = convertWikiToXmlAndDecorate(contents);
		// reinterpret the UTF-8 bytes as ISO-8859-1 characters for sending
		contents = new String(contents.getBytes("UTF-8"), "ISO-8859-1");

		List<String> socketResponseList = sendSocketData(contents, fullPathName, mobileSocketSenderList);

		displayTestResults(socketResponseList);

	}

	protected String addWebDriverFixtureControler(String contents, String fullPathName) throws Exception {
		// Each single quote becomes §, so the text fits inside the single-quoted value attribute
		// below; § is literal in a replacement string.
		contents = contents.replaceAll("'", "§");

		addToResponse("<input type='hidden' name='contents' value='" + escapeHtml(contents) + "'/>");
		addToResponse("<input type='hidden' name='pageName' value='" + escapeHtml(fullPathName) + "'/>");
		addToResponse(IMPORT_AUTOSCROLL);
		addToResponse(IMPORT_TOOLTIP);
		addToResponse(new JavaScriptAddKeyword().toString());

		if (true == enableSmartBox) {
			addToResponse(RUN_VISIBLEDIVLAYER);
		}
		return contents;
	}

	/**
	 * Replies arrive in hostArray order, so the running index pairs each with its host. All
	 * devices' output reaches the formatters as one chunk, and the summary holds the pass and fail
	 * counts with its other two counts zero.
	 */
	protected void displayTestResults(List<String> socketResponseList) throws Exception {
		int index = 0;
		for (String socketResponse : socketResponseList) {
			String host = hostArray[index++];
			savedHtmlContent += "<H3>Target Device : " + escapeHtml(host) + "</H3>";
			savedHtmlContent += convertIphoneXmlToHtmlAndDecorate(socketResponse);
		}

		formatters.testOutputChunk(savedHtmlContent);
		if (false == response.isXmlFormat()) {
			formatters.allTestingCompleteNoRemoveStopElement(new TestSummary(pass, fail, 0, 0));
		} else {
			formatters.testComplete(page, new TestSummary(pass, fail, 0, 0));
			formatters.allTestingComplete();
		}

		int exitCode = formatters.getErrorCount();
		// Cleared directly, bypassing the synchronized setter, so the guarded close below runs
		// even if the response was marked closed earlier.
		this.isClosed = false;
		closeHtmlResponse(exitCode);
	}

	/**
	 * One sender thread per host carries the same payload; all start before any join, so devices
	 * run at once, and joins go in list order so replies line up with hostArray. The caller's list
	 * is filled here.
	 */
	protected List<String> sendSocketData(String contents, String fullPathName, List<MobileSocketSender> mobileSocketSenderList) throws Exception, InterruptedException {
		List<String> socketResponseList = new ArrayList<String>();

		// The device property lists hosts separated by ';'. Each host receives the same payload on
		// IPHONE_PORT.
		hostArray = MobileDeviceProperty.getMobileDeviceValue(data, true).split(";");

		// "a;b" gives two hosts; split drops trailing empty pieces, so a trailing ';' adds none.
		for (String host : hostArray) {
			mobileSocketSenderList
					.add(new MobileSocketSender(host, IPHONE_PORT, makeSendListData(fullPathName, contents)));
		}

		for (MobileSocketSender mobileSocketSender : mobileSocketSenderList) {
			mobileSocketSender.start();
		}

		for (MobileSocketSender mobileSocketSender : mobileSocketSenderList) {
			mobileSocketSender.join();
			socketResponseList.add(mobileSocketSender.getSocketResponse());
		}

		return socketResponseList;
	}

	/**
	 * Order: path length, path, contents length, contents, lengths as Integer character counts;
	 * FrontPage.TestOne gives 17.
	 */
	protected List<Object> makeSendListData(String fullPath, String contents) {
		List<Object> sendListData = new ArrayList<Object>();

		sendListData.add(fullPath.length());
		sendListData.add(fullPath);
		sendListData.add(contents.length());
		sendListData.add(contents);

		return sendListData;
	}

	/**
	 * The socket, writer and reader passed in are replaced by new ones, and the socket is closed
	 * before returning. Only the first line of the reply is returned.
	 */
	protected String sendSocketData(Socket socket, PrintWriter printWriter, BufferedReader bufferedReader,
			String host, int port, String contents) throws UnknownHostException, IOException {
		socket = new Socket(host, port);
		printWriter = new PrintWriter(socket.getOutputStream(), true);
		bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// The writer flushes on println; readLine blocks until a full line arrives and returns
		// null if the device closes first.
		printWriter.println(contents);

		try {
			return bufferedReader.readLine();
		} finally {
			socket.close();
		}
	}

	
	
	protected void createFormatterAndWriteHead() throws Exception {
		if (response.isXmlFormat()) {
			addXmlFormatter();
		} else {
			addHtmlFormatter();
		}
		addTestHistoryFormatter();
		formatters.writeHead(getTitle());
	}
	
	String getTitle() {
	    return "Test Results";
	  }

	protected void addXmlFormatter() throws Exception {
		XmlFormatter.WriterFactory writerSource = new XmlFormatter.WriterFactory() {
			public Writer getWriter(FitNesseContext context, WikiPage page, TestSummary counts, long time) {
				return makeResponseWriter();
			}
		};
		formatters.add(new XmlFormatter(context, page, writerSource));
	}

	protected Writer makeResponseWriter() {
		return new Writer() {
			// Each fragment is encoded as UTF-8 and added to the response at once; the checked
			// exception is wrapped because this write declares none.
			public void write(char cbuf[], int off, int len) {
				String fragment = new String(cbuf, off, len);
				try {
					response.add(fragment.getBytes("UTF-8"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void flush() throws IOException {
			}

			public void close() throws IOException {
			}
		};
	}

	void addHtmlFormatter() throws Exception {
		BaseFormatter formatter = new TestHtmlFormatter(context, page, context.htmlPageFactory) {
			protected void writeData(String output) throws Exception {
			    RemoteTestResponder.this.addToResponse(output);
			}
		};
		formatters.add(formatter);
	}

	public static class HistoryWriterFactory implements XmlFormatter.WriterFactory {
	    public Writer getWriter(FitNesseContext context, WikiPage page, TestSummary counts, long time) throws Exception {
	      File resultPath = new File(PageHistory.makePageHistoryFileName(context, page, counts, time));
	      File resultDirectory = new File(resultPath.getParent());
	      resultDirectory.mkdirs();
	      File resultFile = new File(resultDirectory, resultPath.getName());
	      return new FileWriter(resultFile);
	    }
	}
	
	
	protected void addTestHistoryFormatter() throws Exception {
		formatters.add(new PageHistoryFormatter(context, page, new HistoryWriterFactory()));
	}

	protected void sendPreTestNotification() throws Exception {
		// The list is static, so listeners registered through any instance are notified by every
		// responder, each with this responder and the page data.
		for (TestEventListener eventListener : eventListeners) {
			eventListener.notifyPreTest(this, data);
		}
	}

	/**
	 * Runs the page through MultipleTestsRunner with the shared formatters and both flags; an
	 * empty page first gets the blank-page message.
	 */
	protected void performExecution() throws Exception {
		List<WikiPage> test2run = new SuiteContentsFinder(page, null, root).makePageListForSingleTest();

		MultipleTestsRunner runner = new MultipleTestsRunner(test2run, context, page, formatters);
		runner.setFastTest(fastTest);
		runner.setDebug(isRemoteDebug());
	    if (isEmpty(page))
	        formatters.addMessageForBlankHtml();
		runner.executeTestPages();
	}
	
	   private boolean isEmpty(WikiPage page) throws Exception
	   {
	     return page.getData().getContent().length() == 0;
	   }
	
	public SecureOperation getSecureOperation() {
		return new SecureTestOperation();
	}

	public static void registerListener(TestEventListener listener) {
		eventListeners.add(listener);
	}

	public void setFastTest(boolean fastTest) {
		this.fastTest = fastTest;
	}

	public boolean isFastTest() {
		return this.fastTest;
	}

	public void addToResponse(byte[] output) throws Exception {
		if (!isClosed()) {
			response.add(output);
		}
	}

	public void addToResponse(String output) throws Exception {
		if (!isClosed()) {
			response.add(output);
		}
	}

	synchronized boolean isClosed() {
		return this.isClosed;
	}

	synchronized void setClosed() {
		this.isClosed = true;
	}

	/**
	 * Only the first close does anything: it ends the chunks, sends Exit-Code as a trailing
	 * header, then closes the trailer and the response.
	 */
	void closeHtmlResponse(int exitCode) throws Exception {
		if (!isClosed()) {
			setClosed();
			response.closeChunks();
			response.addTrailingHeader("Exit-Code", String.valueOf(exitCode));
			response.closeTrailer();
			response.close();
		}
	}

	void closeHtmlResponse() throws Exception {
		if (!isClosed()) {
			setClosed();
			response.closeChunks();
			response.close();
		}
	}

	boolean isRemoteDebug() {
		return remoteDebug;
	}

	public Response getResponse() {
		return response;
	}
}
