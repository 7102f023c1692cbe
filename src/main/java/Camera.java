import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;


/** Takes a photo for an upload field through the phone's video capture. */
public final class Camera {
	public byte[] data;
	public int width, height;
	private Display owner;
	public Attribute field;
	private Player player;

	public Camera(Display owner, Attribute field) {
		this.owner = owner;
		this.field = field;
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			Display.player = player;
		} catch (Throwable t) {
			Display.player = null;
		}
	}

	public void capture() throws Exception {
		if (player == null) {
			throw new Exception(BrowserCanvas.text(92));
		}
		player.start();
		data = ((VideoControl) player.getControl("VideoControl")).getSnapshot(null);
		// the photo page shows the new photo, not the one before
		BrowserCanvas.icons[2] = null;
		Image image = HintTask.decodeImage(data, 0, data.length);
		if (image != null) {
			width = image.getWidth();
			height = image.getHeight();
		}
		// the photo page is built again, now with the photo
		owner.timer.schedule(new TimerTask() {
			public void run() {
				owner.currentView.reload(false);
			}
		}, 50);
	}

	public void close() {
		if (player != null) {
			player.close();
			player = null;
		}
		Display.player = null;
	}
}
