/*
 * Stand-in for a mobile device: not a real device, only enough of one for a remote test to run.
 * It speaks the device's socket protocol on port 15001 and plays the commands it is sent on a
 * small screen of its own (a map from monkey ID to text) that lives for one connection.
 *
 * Start: java stubs/MobileDeviceStub.java [address]   (address defaults to 127.0.0.1)
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileDeviceStub {
	static final int PORT = 15001;

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address))) {
			System.out.println("device stand-in listening on " + address + ":" + PORT);
			while (true) {
				try (Socket socket = server.accept()) {
					serve(address, socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Reads one frame: path length, path, plist length, plist (UTF-8); plays it and replies. */
	static void serve(String address, Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] path = new byte[in.readInt()];
		in.readFully(path);
		byte[] plist = new byte[in.readInt()];
		in.readFully(plist);
		String page = new String(path, StandardCharsets.UTF_8);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(plist));

		Map<String, String> screen = new HashMap<>();
		StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>");
		NodeList dicts = doc.getElementsByTagName("dict");
		for (int i = 0; i < dicts.getLength(); i++) {
			Map<String, String> dict = new HashMap<>();
			List<String> commandArgs = new ArrayList<>();
			readDict((Element) dicts.item(i), dict, commandArgs);
			String command = dict.getOrDefault("command", "");
			String monkeyId = dict.getOrDefault("monkeyID", "");
			String first = commandArgs.isEmpty() ? "" : commandArgs.get(0);
			String lastResult = null;
			if (command.equals("InputText")) {
				screen.put(monkeyId, first);
			} else if (command.equals("Verify")) {
				String found = screen.getOrDefault(monkeyId, "");
				if (!found.equals(first)) {
					lastResult = "expected [" + first + "] but found [" + found + "]";
				}
			}
			System.out.println(address + " " + page + ": " + command + " " + monkeyId + " " + commandArgs
					+ (lastResult == null ? " pass" : " fail: " + lastResult));

			reply.append("<dict>");
			entry(reply, "className", dict.getOrDefault("className", ""));
			entry(reply, "command", command);
			entry(reply, "monkeyID", monkeyId);
			reply.append("<key>args</key><array>");
			for (String arg : commandArgs) {
				reply.append("<string>").append(escape(arg)).append("</string>");
			}
			reply.append("</array>");
			if (lastResult != null) {
				entry(reply, "lastResult", lastResult);
			}
			reply.append("</dict>");
		}
		reply.append("</array></plist>");

		OutputStream out = socket.getOutputStream();
		out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Takes a dict's key/string pairs; the strings of an array go to commandArgs. */
	static void readDict(Element dict, Map<String, String> values, List<String> commandArgs) {
		String key = null;
		for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals("key")) {
				key = node.getTextContent();
			} else if (node.getNodeName().equals("string")) {
				values.put(key, node.getTextContent());
			} else if (node.getNodeName().equals("array")) {
				NodeList strings = ((Element) node).getElementsByTagName("string");
				for (int i = 0; i < strings.getLength(); i++) {
					commandArgs.add(strings.item(i).getTextContent());
				}
			}
		}
	}

	static void entry(StringBuilder reply, String key, String value) {
		reply.append("<key>").append(key).append("</key><string>").append(escape(value)).append("</string>");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
