package fitnesse.responders.run;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

/**
 * Sends one frame to one device and keeps its reply. Integers go out as 4-byte big-endian ints,
 * strings as one byte per char; the reply is read until the device closes the connection.
 */
public class MobileSocketSender extends Thread {
	private final String host;
	private final int port;
	private final List<Object> sendListData;
	private String socketResponse = null;

	public MobileSocketSender(String host, int port, List<Object> sendListData) {
		this.host = host;
		this.port = port;
		this.sendListData = sendListData;
	}

	@Override
	public void run() {
		try {
			Socket socket = new Socket(host, port);
			try {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				for (Object item : sendListData) {
					if (item instanceof Integer) {
						out.writeInt((Integer) item);
					} else {
						out.writeBytes((String) item);
					}
				}
				out.flush();

				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1;) {
					reply.write(buffer, 0, read);
				}
				socketResponse = reply.toString("UTF-8");
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The device's reply, or null when the exchange failed. */
	public String getSocketResponse() {
		return socketResponse;
	}
}
