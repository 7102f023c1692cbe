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
	public PageLoader browser;
	public Vector display = new Vector();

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
				case 11:
					if (browser != null) {
						browser.stop();
					}
					break;
				case 13:
					owner.hintPending = false;
					owner.refresh();
					break;
				case 20:
					for (int i = 0; i < display.size(); i++) {
						BrowserCanvas.closeStore(display.elementAt(i));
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
			BrowserCanvas.foldLevels[i] = answers(BrowserCanvas.servers[i]) ? 1 : 0;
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

	/** The image in d, or null when it cannot be decoded. */
	public static Image decodeImage(byte[] d, int off, int len) {
		try {
			return Image.createImage(d, off, len);
		} catch (Throwable t) {
			return null;
		}
	}
}
