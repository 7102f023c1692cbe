/*
 * Runs the program's lifecycle. The first startApp checks which optional APIs exist and copies the
 * bundled resource into a record store. It then builds the canvas, loads settings, fonts, lists
 * and history, and opens the home page. Pausing and destroying both save settings, bookmarks and
 * history.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Starts the browser: the saved state, the resources, the main canvas and the start page. */
public final class BrowserMidlet extends MIDlet {
	private Display canvas;

	protected void startApp() {
		// A later start, after a pause, only shows the existing canvas again.
		if (canvas != null) {
			canvas.showView();
			return;
		}
		BrowserCanvas.startTime = System.currentTimeMillis();
		BrowserCanvas.uploadSupported = BrowserCanvas.classExists("javax.microedition.media.control.VideoControl");
		BrowserCanvas.callSupported = true;
		BrowserCanvas.sendSupported = BrowserCanvas.classExists("javax.wireless.messaging.MessageConnection");
		installResources();
		canvas = new Display(this);
		BrowserCanvas.mainCanvas = canvas;
		BrowserCanvas.loadState();
		BrowserCanvas.seedClock();
		BrowserCanvas.collectMemory();
		BrowserCanvas.applySettings();
		BrowserCanvas.measureFont(false, "Ag");
		BrowserCanvas.measureFont(true, "Ag");
		BrowserCanvas.detectMonochrome();
		BrowserCanvas.initBitmapFonts();
		// Runs after the font steps so the views are sized by the fonts then set.
		canvas.refreshLayout();
		canvas.updateSkin();
		BrowserCanvas.supportContact = BrowserCanvas.text(148);
		BrowserCanvas.bookmarks = list("bm", 1);
		BrowserCanvas.searchEngines = list("se", 2);
		Vector recent = PageLoader.loadList(true, "h1", 0);
		// Keeps the view's own empty history when nothing was stored.
		if (recent != null) {
			canvas.currentView.historyStack = recent;
		}
		BrowserCanvas.validateExpiry();
		canvas.display.setCurrent(canvas);
		canvas.navigate(BrowserCanvas.homeUrl);
	}

	/**
	 * Tries the stored list, then the bundled resource, and never returns null.
	 */
	private static Vector list(String store, int resource) {
		Vector list = PageLoader.loadList(true, store, resource);
		if (list == null) {
			list = PageLoader.loadList(false, null, resource);
		}
		return list == null ? new Vector() : list;
	}

	/** Puts the bundled resource record into store "r" on the first run, and after an update. */
	private static void installResources() {
		RecordStore store = null;
		try {
			InputStream in = BrowserCanvas.openResource("/r");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				bytes.write(b);
			}
			byte[] bundled = bytes.toByteArray();
			store = RecordStore.openRecordStore("r", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(bundled, 0, bundled.length);
			} else if (!new String(store.getRecord(1)).equals(new String(bundled))) {
				store.setRecord(1, bundled, 0, bundled.length);
			}
		} catch (Exception e) {
		}
		// Outside the try so the store is closed even after an exception, which is otherwise
		// ignored.
		BrowserCanvas.closeQuietly(store);
	}

	protected void pauseApp() {
		save();
	}

	protected void destroyApp(boolean unconditional) {
		save();
		// Stops the canvas timer so no scheduled task runs after the end.
		canvas.timer.cancel();
	}

	/** Saves everything and ends the program. */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	private void save() {
		BrowserCanvas.saveSettings();
		Display.saveBookmarks();
		PageLoader.saveList("h1", canvas.currentView.historyStack);
	}
}
