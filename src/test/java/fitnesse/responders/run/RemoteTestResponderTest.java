package fitnesse.responders.run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fitnesse.FitNesseContext;
import fitnesse.http.MockRequest;
import fitnesse.http.MockResponseSender;
import fitnesse.http.ResponseParser;
import fitnesse.testutil.FitNesseUtil;
import fitnesse.wiki.InMemoryPage;
import fitnesse.wiki.PageData;
import fitnesse.wiki.PathParser;
import fitnesse.wiki.WikiPage;
import util.FileUtil;

public class RemoteTestResponderTest {
	/**
	 * Two dicts: the first has no lastResult and the second has one, so the tests expect one
	 * right, one wrong and Exit-Code 1.
	 */
	private static final String REPLY = "<plist version=\"1.0\"><array>"
			+ "<dict><key>className</key><string>Txt</string><key>command</key><string>InputText</string></dict>"
			+ "<dict><key>className</key><string>Lbl</string><key>command</key><string>Verify</string>"
			+ "<key>lastResult</key><string>expected bob</string></dict></array></plist>";

	private WikiPage root;
	private FitNesseContext context;

	/** A device on a loopback address and port 15001: records one frame, answers with a reply. */
	static class FakeDevice extends Thread {
		/**
		 * Bound in the constructor, before start(), so the port is already listening when the
		 * responder connects; binding inside run() could race with the connection.
		 */
		final ServerSocket server;
		final String reply;
		/**
		 * Written by the device thread and read by the test only after join(), which makes the
		 * writes visible.
		 */
		String path;
		String plist;

		FakeDevice(String address, String reply) throws Exception {
			server = new ServerSocket(15001, 1, InetAddress.getByName(address));
			this.reply = reply;
			start();
		}

		public void run() {
			// Closing the socket after the reply is what ends MobileSocketSender's read loop,
			// which stops only at end of stream.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				// A frame that never arrives makes the read fail after five seconds instead of
				// leaving join() blocked forever.
				socket.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// Each part of the frame is a 4-byte big-endian length, as
				// DataOutputStream.writeInt sends it, followed by that many bytes: first the path,
				// then the plist.
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				path = new String(bytes, "UTF-8");
				bytes = new byte[in.readInt()];
				in.readFully(bytes);
				plist = new String(bytes, "UTF-8");
				// The reply has no length prefix; its end is marked only by the close.
				socket.getOutputStream().write(reply.getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		root = InMemoryPage.makeRoot("RooT");
		context = FitNesseUtil.makeTestContext(root);
		// IncludedPage supplies the InputText row and TestPage includes it above its Verify row,
		// so a sent plist must list InputText before Verify.
		root.getPageCrawler().addPage(root, PathParser.parse("IncludedPage"), "!|InputText|Txt|t1|hi|");
		// ${NAME} expands to bob, which the test expects as the Verify row's single arg.
		root.getPageCrawler().addPage(root, PathParser.parse("TestPage"),
				"!define NAME {bob}\n!include .IncludedPage\n!|Verify|Lbl|t1|${NAME}|\n");
		setPageAttribute("MobileDevice", "127.0.0.1");
	}

	@After
	public void tearDown() {
		// Removing the history lets the xml test count exactly one file for its own run.
		FileUtil.deleteFileSystemDirectory(context.getTestHistoryDirectory());
	}

	private void setPageAttribute(String name, String value) throws Exception {
		WikiPage page = root.getChildPage("TestPage");
		PageData data = page.getData();
		data.setAttribute(name, value);
		page.commit(data);
	}

	private ResponseParser run(MockRequest request) throws Exception {
		request.setResource("TestPage");
		MockResponseSender sender = new MockResponseSender();
		// The response passes through a mock sender and is parsed back, so tests can check headers
		// and body as a client would see them.
		sender.doSending(new RemoteTestResponder().makeResponse(context, request));
		return new ResponseParser(new ByteArrayInputStream(sender.sentData().getBytes("UTF-8")));
	}

	@Test
	public void htmlRunSendsThePageAndShowsEachRowWithCounts() throws Exception {
		FakeDevice device = new FakeDevice("127.0.0.1", REPLY);
		ResponseParser response = run(new MockRequest());
		device.join();

		assertEquals("TestPage", device.path);
		assertTrue(device.plist.indexOf("InputText") < device.plist.indexOf("Verify"));
		assertTrue(device.plist.contains("<key>args</key><array><string>bob</string></array>"));
		String body = response.getBody();
		assertTrue(body.contains("<td class='pass'>Txt</td>"));
		assertTrue(body.contains("<td class='fail'>Lbl<hr>expected bob</td>"));
		assertTrue(body.contains("1 right, 1 wrong"));
		assertEquals("1", response.getHeader("Exit-Code"));
	}

	@Test
	public void xmlRunReportsCountsAndLeavesAHistoryFile() throws Exception {
		FakeDevice device = new FakeDevice("127.0.0.1", REPLY);
		MockRequest request = new MockRequest();
		request.addInput("format", "xml");
		String body = run(request).getBody();
		device.join();

		assertTrue(body.contains("<right>1</right>"));
		assertTrue(body.contains("<wrong>1</wrong>"));
		// The history file name ends with the counts: one right, one wrong, then two zeros.
		String[] history = new File(context.getTestHistoryDirectory(), "TestPage").list();
		assertEquals(1, history.length);
		assertTrue(history[0].endsWith("_1_1_0_0.xml"));
	}

	@Test
	public void everyDeviceGetsThePlistAndResultsComeInHostOrder() throws Exception {
		// Two hosts split on ';'; each fake answers with a different className so the body shows
		// whose rows are whose, and the totals are expected to add up to 2 right, 2 wrong.
		setPageAttribute("MobileDevice", "127.0.0.1;127.0.0.2");
		FakeDevice first = new FakeDevice("127.0.0.1", REPLY.replace("Txt", "First"));
		FakeDevice second = new FakeDevice("127.0.0.2", REPLY.replace("Txt", "Second"));
		String body = run(new MockRequest()).getBody();
		first.join();
		second.join();

		assertEquals(first.plist, second.plist);
		int firstHost = body.indexOf("Target Device : 127.0.0.1");
		int secondHost = body.indexOf("Target Device : 127.0.0.2");
		assertTrue(firstHost >= 0 && firstHost < body.indexOf(">First<"));
		assertTrue(body.indexOf(">First<") < secondHost && secondHost < body.indexOf(">Second<"));
		assertTrue(body.contains("2 right, 2 wrong"));
	}

	@Test
	public void unreadableReplyIsShownAsAFailure() throws Exception {
		// A reply that is not a plist is expected to count as one failing row carrying a message.
		FakeDevice device = new FakeDevice("127.0.0.1", "not a plist");
		ResponseParser response = run(new MockRequest());
		device.join();

		assertTrue(response.getBody().contains("<td class='fail'><hr>no readable reply from the device</td>"));
		assertTrue(response.getBody().contains("0 right, 1 wrong"));
		assertEquals("1", response.getHeader("Exit-Code"));
	}

	@Test
	public void registeredListenerIsToldOfTheRun() throws Exception {
		final List<PageData> told = new ArrayList<PageData>();
		TestEventListener listener = new TestEventListener() {
			public void notifyPreTest(TestResponder responder, PageData data) {
				told.add(data);
			}
		};
		RemoteTestResponder.registerListener(listener);
		try {
			FakeDevice device = new FakeDevice("127.0.0.1", REPLY);
			run(new MockRequest());
			device.join();
		} finally {
			// Without this removal the static listener would still be told about the runs of later
			// tests.
			RemoteTestResponder.eventListeners.remove(listener);
		}
		assertEquals(1, told.size());
		assertEquals("TestPage", told.get(0).getWikiPage().getName());
	}

	@Test
	public void secureTestPageAsksForCredentials() throws Exception {
		MockRequest request = new MockRequest();
		request.setResource("TestPage");
		RemoteTestResponder responder = new RemoteTestResponder();
		// Authentication is off until the page's secure-test property is set to "true".
		assertTrue(!responder.getSecureOperation().shouldAuthenticate(context, request));
		setPageAttribute(PageData.PropertySECURE_TEST, "true");
		assertTrue(responder.getSecureOperation().shouldAuthenticate(context, request));
	}

	@Test
	public void tableRowBecomesADictByCellCount() {
		RemoteTestResponder responder = new RemoteTestResponder();
		// Expected output by cell count: none gives "", one gives an empty dict, two give
		// className and command, three add monkeyID, four put comma-split args first, an empty
		// fourth cell adds nothing, five or more give an empty dict. Cell text is XML-escaped.
		assertEquals("", responder.decorateHtmlTableFormat(new ArrayList<String>()));
		assertEquals("<dict></dict>", responder.decorateHtmlTableFormat(Arrays.asList("Touch")));
		assertEquals("<dict><key>className</key><string>Btn</string><key>command</key><string>Touch</string></dict>",
				responder.decorateHtmlTableFormat(Arrays.asList("Touch", "Btn")));
		String three = "<key>className</key><string>Btn</string><key>command</key><string>Touch</string>"
				+ "<key>monkeyID</key><string>b1</string></dict>";
		assertEquals("<dict>" + three, responder.decorateHtmlTableFormat(Arrays.asList("Touch", "Btn", "b1")));
		assertEquals("<dict><key>args</key><array><string>a</string><string>b</string></array>" + three,
				responder.decorateHtmlTableFormat(Arrays.asList("Touch", "Btn", "b1", "a,b")));
		assertEquals("<dict>" + three, responder.decorateHtmlTableFormat(Arrays.asList("Touch", "Btn", "b1", "")));
		assertEquals("<dict></dict>", responder.decorateHtmlTableFormat(Arrays.asList("a", "b", "c", "d", "e")));
		assertEquals("<dict><key>className</key><string>R&amp;D &lt;1&gt;</string><key>command</key><string>Touch</string></dict>",
				responder.decorateHtmlTableFormat(Arrays.asList("Touch", "R&D <1>")));
	}

	@Test
	public void cellOfOneSpaceBecomesEmpty() throws Exception {
		// A cell holding one space is expected to come back as an empty string.
		assertEquals(Arrays.asList("Touch", "", "b1"), new RemoteTestResponder().getHtmlElementList("!|Touch| |b1|"));
	}

	@Test
	public void replyRowsAreColouredAndCountedUntilTheFirstFailure() throws Exception {
		RemoteTestResponder responder = new RemoteTestResponder();
		// Expected: command cells are marked ignore, className cells pass or fail, an empty
		// monkeyID shows as a space, and args join the remaining values with commas. The row after
		// a failure gets no class and is not counted, while counts carry over to the next call:
		// a&lt;b and Next pass, Lbl fails.
		String first = responder.convertIphoneXmlToHtmlAndDecorate("<plist><array>"
				+ "<dict><key>command</key><string>Touch</string><key>className</key><string>a&lt;b</string>"
				+ "<key>monkeyID</key><string></string><key>args</key><array><string>x</string></array>"
				+ "<key>extra</key><string>y</string></dict>"
				+ "<dict><key>className</key><string>Lbl</string><key>lastResult</key><string>no</string></dict>"
				+ "<dict><key>className</key><string>After</string></dict></array></plist>");
		assertEquals("<table border=\"1\" cellspacing=\"0\"><tr><td class='ignore'>Touch</td>"
				+ "<td class='pass'>a&lt;b</td><td> </td><td>x,y</td></tr></table></br>\n", first.split("(?<=\n)")[0]);
		assertTrue(first.contains("<td class='fail'>Lbl<hr>no</td>"));
		assertTrue(first.contains("<tr><td>After</td></tr>"));

		String second = responder.convertIphoneXmlToHtmlAndDecorate(
				"<plist><array><dict><key>className</key><string>Next</string></dict></array></plist>");
		assertTrue(second.contains("<td class='pass'>Next</td>"));
		assertEquals(2, responder.getPass());
		assertEquals(1, responder.getFail());
	}

	@Test
	public void swapsExchangeWikiCellsAndInsertBeforeTheLastHtmlCell() {
		RemoteTestResponder responder = new RemoteTestResponder();
		// Indexes 0 and 2 change places, so a, b, c becomes c, b, a.
		assertEquals(Arrays.asList("c", "b", "a"),
				responder.swapListWikiData(new ArrayList<String>(Arrays.asList("a", "b", "c")), 0, 2));
		responder.setHtmlTableList(new ArrayList<String>(Arrays.asList("x", "y")));
		// The new cell goes in as an ignore cell just before the list's last element.
		responder.swapListHtmlData("v");
		assertArrayEquals(new String[] { "x", "<td class='ignore'>v</td>", "y" }, responder.getHtmlTableList().toArray());
	}
}
