import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** The answer of the proxy over a socket: send writes the request, read gives the page stream. */
public final class ByteBodyStream extends InputStream {
	public int bytesRead;
	/** Everything read so far: the page as it came, which can be kept as the saved page. */
	public ByteBuffer received = new ByteBuffer();
	private StreamConnection connection;
	private InputStream in;

	/** Forgets the server: a socket connection keeps nothing of it between requests. */
	public static void resetServer() {
	}

	/** Sends the request as a 4-byte length and the bytes. */
	public void send(byte[] request, String url) throws IOException {
		connection = (StreamConnection) Connector.open(url);
		DataOutputStream out = connection.openDataOutputStream();
		out.writeInt(request.length);
		out.write(request);
		out.flush();
		in = connection.openInputStream();
		BrowserCanvas.trafficSent += request.length + 4;
	}

	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			bytesRead++;
			received.write(b);
			BrowserCanvas.trafficReceived++;
		}
		return b;
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
		if (connection != null) {
			connection.close();
		}
	}
}
