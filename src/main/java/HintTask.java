import java.util.TimerTask;
import java.util.Vector;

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

	/** The image in d, or null when it cannot be decoded. */
	public static Image decodeImage(byte[] d, int off, int len) {
		try {
			return Image.createImage(d, off, len);
		} catch (Throwable t) {
			return null;
		}
	}
}
