import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/** A delayed or background job of the main canvas, chosen by its code. */
public final class HintTask extends TimerTask {
	public Display owner;
	public int code;
	public int key;
	public PageLoader loader;
	public Vector closables = new Vector();

	public HintTask(Display owner, int code) {
		this.owner = owner;
		this.code = code;
	}

	public void run() {
		try {
			switch (code) {
				case 6:
					owner.navigate(BrowserCanvas.homeUrl);
					break;
				case 7:
					owner.midlet.platformRequest(owner.phoneUrl);
					break;
				case 9:
					findServer();
					break;
				case 23:
					convertPhoto();
					break;
				case 11:
					if (loader != null) {
						loader.stop();
					}
					break;
				case 13:
					owner.hintPending = false;
					owner.refresh();
					break;
				case 20:
					for (int i = 0; i < closables.size(); i++) {
						BrowserCanvas.closeQuietly(closables.elementAt(i));
					}
					break;
				case 25:
					BrowserCanvas.notifyOn(BrowserCanvas.lock);
					break;
				default:
					owner.refresh();
					break;
			}
		} catch (Exception e) {
			owner.showError(e.getMessage());
		}
	}

	/** The connection setup: tries each server in turn, showing how far it got, then the result. */
	private void findServer() {
		BrowserCanvas.setupStep = 1;
		for (int i = 0; i < BrowserCanvas.servers.length; i++) {
			BrowserCanvas.serverIndex = i;
			owner.navigate(BrowserCanvas.localUrl(80));
			BrowserCanvas.serverAnswers[i] = answers(BrowserCanvas.servers[i]) ? 1 : 0;
		}
		BrowserCanvas.setupStep = 2;
		owner.navigate(BrowserCanvas.localUrl(80));
	}

	/** Whether a proxy answers at the address: a socket server sends a page, an HTTP one a response. */
	private static boolean answers(String url) {
		try {
			if (url.startsWith("socket://")) {
				ByteBodyStream in = new ByteBodyStream();
				in.send("u=/obml/\0".getBytes(), url);
				try {
					return in.read() >= 0;
				} finally {
					in.close();
				}
			}
			HttpConnection http = (HttpConnection) Connector.open(url);
			try {
				return http.getResponseCode() > 0;
			} finally {
				http.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Turns the camera's photo into a PNG and shows the photo page again; one that does not decode is refused. */
	private void convertPhoto() throws IOException {
		Camera camera = owner.camera;
		Image image = camera == null || camera.data == null ? null : decodeImage(camera.data, 0, camera.data.length);
		if (image == null) {
			owner.showError(BrowserCanvas.text(92));
			return;
		}
		int w = camera.width = image.getWidth(), h = camera.height = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		ByteBuffer raw = new ByteBuffer();
		for (int i = 0; i < rgb.length; i++) {
			if (i % w == 0) {
				raw.write(0);
			}
			raw.write(rgb[i] >> 16);
			raw.write(rgb[i] >> 8);
			raw.write(rgb[i]);
		}
		ByteBuffer png = new ByteBuffer();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
		ByteBuffer chunk = new ByteBuffer();
		DataOutputStream header = new DataOutputStream(chunk);
		header.writeInt(w);
		header.writeInt(h);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", chunk);
		// zlib with stored blocks, which need no compressor
		chunk.reset();
		header.write(new byte[] { 0x78, 1 });
		int a = 1, b = 0, size = raw.size();
		byte[] bytes = raw.getBytes();
		for (int i = 0; i < size; i += 65535) {
			int n = Math.min(65535, size - i);
			header.write(i + n == size ? 1 : 0);
			header.write(n);
			header.write(n >> 8);
			header.write(~n);
			header.write(~n >> 8);
			header.write(bytes, i, n);
			for (int j = i; j < i + n; j++) {
				a = (a + (bytes[j] & 255)) % 65521;
				b = (b + a) % 65521;
			}
		}
		header.writeInt(b << 16 | a);
		chunk(out, "IDAT", chunk);
		chunk.reset();
		chunk(out, "IEND", chunk);
		camera.data = new byte[png.size()];
		System.arraycopy(png.getBytes(), 0, camera.data, 0, png.size());
		BrowserCanvas.photoTask = null;
		owner.navigate(BrowserCanvas.localUrl(117));
	}

	/** Writes a PNG chunk: length, type, data and the CRC-32 of type and data. */
	private static void chunk(DataOutputStream out, String type, ByteBuffer data) throws IOException {
		byte[] bytes = new byte[4 + data.size()];
		System.arraycopy(type.getBytes(), 0, bytes, 0, 4);
		System.arraycopy(data.getBytes(), 0, bytes, 4, data.size());
		int crc = -1;
		for (int i = 0; i < bytes.length; i++) {
			crc ^= bytes[i] & 255;
			for (int k = 0; k < 8; k++) {
				crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
			}
		}
		out.writeInt(data.size());
		out.write(bytes);
		out.writeInt(~crc);
	}

	/** The image in d, or null when it cannot be decoded. */
	public static Image decodeImage(byte[] d, int off, int len) {
		try {
			return Image.createImage(d, off, len);
		} catch (Throwable t) {
			return null;
		}
	}
}
