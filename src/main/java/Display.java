import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/** The main canvas: it shows the page view, passes keys and pointer events to it, and runs the commands. */
public final class Display extends Canvas implements CommandListener {
	public static Command[] commands;
	public static int maxInputSize;
	public static Exception retryException = new Exception();
	public static Object pageImage;
	public static Object player;
	public static byte displayMode;

	public MIDlet midlet;
	public javax.microedition.lcdui.Display display;
	public Timer timer;
	public BrowserCanvas currentView;
	public BrowserCanvas menuView;
	public Camera camera;
	public HintTask hintTask;
	public boolean hintPending, hintSuppressed;
	public boolean animate, fullRepaint, hidden, leftAligned, rightToLeft;
	public boolean menuVisible, menuDrawn, menuHandled, secureRequest;
	public boolean showHashShortcuts, showStarShortcuts;
	public byte lastMenuKey;
	public int dragDistance, originX, top, titleHeight;
	public int[] gradient;
	public String messageTitle, messageText, phoneUrl, savedPage;
	public String composeTo, composeSubject, smsText;
	public Attribute gotoAttribute;
	private TextBox gotoBox;
	private Command left, right;
	private int heldAction;

	public Display(MIDlet midlet) {
		this.midlet = midlet;
		display = javax.microedition.lcdui.Display.getDisplay(midlet);
		timer = new Timer();
		String[] labels = { "Exit", "Select", "Open", "Stop", "Back", "Yes", "No", "Save", "Call", "Options", "OK",
				"Cancel", "Reload", "Exit", "Go to", "Forward", "Home", "Menu" };
		commands = new Command[labels.length];
		for (int i = 0; i < labels.length; i++) {
			commands[i] = new Command(labels[i], i == 4 || i == 11 || i == 6 ? Command.BACK
					: i == 0 || i == 13 ? Command.EXIT : Command.SCREEN, i);
		}
		setCommandListener(this);
		currentView = new BrowserCanvas(this);
		menuView = new BrowserCanvas(this);
		sizeView(currentView);
		sizeView(menuView);
	}

	private void sizeView(BrowserCanvas view) {
		titleHeight = (BrowserCanvas.boldFont == null ? 16 : BrowserCanvas.boldFont.getHeight()) + 4;
		gradient = new int[titleHeight];
		for (int i = 0; i < titleHeight; i++) {
			gradient[i] = 0x3060a0 + (i * 0x30 / titleHeight) * 0x010101;
		}
		view.viewWidth = getWidth();
		view.viewHeight = getHeight() - titleHeight;
		view.drawY = top = titleHeight;
		view.lineStep = BrowserCanvas.plainFont == null ? 16 : BrowserCanvas.plainFont.getHeight();
		view.pageStep = view.viewHeight - view.lineStep;
		view.bottomIndex = view.viewHeight * 4;
		view.flingSpeed = view.pageStep;
	}

	protected void sizeChanged(int w, int h) {
		if (currentView != null) {
			sizeView(currentView);
			refresh();
		}
	}

	protected void paint(Graphics g) {
		BrowserCanvas view = currentView;
		if (g.getClipY() < titleHeight) {
			paintTitle(g, view);
		}
		view.dirty |= fullRepaint;
		fullRepaint = false;
		if (view.dirty && view.loader != null && view.loader.customColors) {
			g.setColor(0xffffff);
			g.fillRect(0, titleHeight, getWidth(), getHeight() - titleHeight);
		}
		view.paint(g);
		showCommands(view.loader);
	}

	/** The title bar: the page's icon and title, and the loading progress under them. */
	private void paintTitle(Graphics g, BrowserCanvas view) {
		for (int i = 0; i < titleHeight; i++) {
			g.setColor(gradient[i]);
			g.drawLine(0, i, getWidth(), i);
		}
		int x = 2;
		PageLoader shown = view.loader;
		if (shown != null && shown.getIcon() != null) {
			g.drawImage(shown.getIcon(), x, titleHeight - 12 >> 1, Graphics.TOP | Graphics.LEFT);
			x += 14;
		}
		String title = shown == null ? null : shown.displayTitle();
		g.setColor(0xffffff);
		g.setFont(BrowserCanvas.boldFont);
		g.drawString(title == null ? BrowserCanvas.appName : title, x, 2, Graphics.TOP | Graphics.LEFT);
		PageLoader page = view.pendingLoader != null ? view.pendingLoader : view.loader;
		int maximum = page == null ? 0 : page.getProgressMaximum();
		if (maximum > 0) {
			g.setColor(0xffcc00);
			g.fillRect(0, titleHeight - 2, getWidth() * Math.min(page.getProgress(), maximum) / maximum, 2);
		}
	}

	/** Puts the soft-key commands of the shown page on the canvas. */
	private void showCommands(PageLoader page) {
		Command l = page != null && page.leftCommand != null ? page.leftCommand : commands[17];
		Command r = page != null && page.rightCommand != null ? page.rightCommand
				: currentView.hasPrevious() ? commands[4] : commands[13];
		if (l != left || r != right) {
			if (left != null) {
				removeCommand(left);
				removeCommand(right);
			}
			addCommand(left = l);
			addCommand(right = r);
		}
	}

	protected void keyPressed(int keyCode) {
		int action = keyCode >= 32 ? keyCode : getGameAction(keyCode);
		currentView.handleKey(action, keyCode);
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/** A press selects what it hits; a press on the selected link or field acts on it. */
	protected void pointerPressed(int x, int y) {
		int selected = currentView.currentItem;
		currentView.handlePointerPress(x, y);
		if (selected >= 0 && selected == currentView.currentItem) {
			currentView.handleKey(8, 0);
		}
		repaint();
	}

	/** Dragging the scrollbar thumb scrolls the page by the same share. */
	protected void pointerDragged(int x, int y) {
		BrowserCanvas view = currentView;
		if (view.animating && view.loader != null && view.loader.contentHeight > view.viewHeight) {
			view.cursorX -= (y - view.lastPointerY) * view.loader.contentHeight / view.viewHeight;
			view.cursorX = Math.min(0, Math.max(view.cursorX, view.viewHeight - view.loader.contentHeight));
			view.lastPointerY = y;
			refresh();
		}
	}

	protected void pointerReleased(int x, int y) {
		heldAction = 0;
		currentView.animating = false;
	}

	public void commandAction(Command c, Displayable d) {
		if (d == gotoBox) {
			display.setCurrent(this);
			if (c == commands[10]) {
				navigate(gotoBox.getString());
			}
			return;
		}
		if (d instanceof InputBox) {
			if (c == commands[10]) {
				((InputBox) d).field.value = ((TextBox) d).getString();
				currentView.cacheValid = false;
				fullRepaint = true;
			}
			display.setCurrent(this);
			return;
		}
		int id = c.getPriority();
		int page = currentView.loader == null ? -1 : BrowserCanvas.specialPageId(currentView.loader.url());
		if (id == 0 || id == 13) {
			((BrowserMidlet) midlet).quit();
		} else if (id == 17) {
			navigate(BrowserCanvas.localUrl(66));
		} else if (id == 4 || id == 6 || id == 11) {
			if (currentView.hasPrevious()) {
				currentView.goBack(false);
			}
		} else if (id == 3) {
			cancelLoading();
		} else if (id == 10 && (page == 117 || page == 118)) {
			if (page == 117 && camera != null) {
				camera.field.data = camera.data;
			}
			currentView.goBack(false);
		} else if (id == 11 && page == 117) {
			currentView.goBack(false);
		} else if (id == 12) {
			currentView.reload(false);
		} else {
			currentView.handleKey(8, 0);
		}
		repaint();
	}

	/** Opens an address in the page view. */
	public void navigate(String url) {
		menuVisible = false;
		currentView.loadUrl(url, false, false, null, null, null);
	}

	/** Opens a link of the shown page; the proxy resolves it against that page's address. */
	public void followLink(String link, String baseUrl, String query) {
		PageLoader page = currentView.loader;
		currentView.loadUrl(link, false, false, page != null && page.url() != null ? page.url() : baseUrl, query, null);
	}

	/** Shows the address box; OK opens the address, or writes it to the address field. */
	public void showGoto(String initial) {
		gotoBox = new TextBox(BrowserCanvas.text(42), initial == null ? "" : initial, 1024, TextField.URL);
		gotoBox.addCommand(commands[10]);
		gotoBox.addCommand(commands[11]);
		gotoBox.setCommandListener(this);
		display.setCurrent(gotoBox);
	}

	public void showView() {
		display.setCurrent(this);
		refresh();
	}

	public void showError(String message) {
		messageTitle = BrowserCanvas.appName;
		messageText = message;
		navigate(BrowserCanvas.localUrl(70));
	}

	public void cancelLoading() {
		currentView.abortPending(true);
		repaint();
	}

	public void hideMenu() {
		menuDrawn = false;
		refresh();
	}

	public void resetState() {
		menuVisible = menuDrawn = false;
		animate = false;
		dragDistance = 0;
	}

	public void refresh() {
		currentView.cacheValid = false;
		currentView.dirty = true;
		repaint();
	}

	public void repaintRegion(int x, int y, int w, int h) {
		repaint(x, y, w, h);
	}

	public void clear() {
		hintTask = null;
		hintPending = false;
	}

	public void drawText(int x, int y, String s) {
		repaint();
	}

	/** Pages the view in the direction of the action while the pointer holds the scrollbar track. */
	public void setState(int action) {
		heldAction = action;
		timer.schedule(new TimerTask() {
			public void run() {
				if (heldAction == 0 || currentView.dragStartY < 0) {
					cancel();
				} else {
					currentView.handleKey(heldAction, 0);
				}
			}
		}, 300, 150);
	}

	/** Frees memory, more for higher levels. */
	public void recover(int level) {
		BrowserCanvas.image_map = null;
		pageImage = null;
		if (level > 0) {
			clearCache();
		}
		System.gc();
	}

	public boolean releaseMemory(int level) {
		if (BrowserCanvas.image_map == null && pageImage == null) {
			return false;
		}
		recover(level);
		return true;
	}

	public void clearCache() {
		BrowserCanvas.image_map = null;
		currentView.cacheValid = false;
	}

	public void unloadPage(PageLoader keep, boolean images) {
		if (currentView.loader != null && currentView.loader != keep && images) {
			currentView.loader.releaseImages();
		}
	}

	public void refreshLayout() {
		sizeView(currentView);
		refresh();
	}

	public void updateTheme() {
		refresh();
	}

	public void updateSkin() {
		refresh();
	}

	public void resetView() {
		clearCache();
		refreshLayout();
	}

	public void restart() {
		navigate(BrowserCanvas.homeUrl);
	}

	public Object getEditBox(String url, String title) {
		return null;
	}

	public void storeValue(int slot, String name, String value) {
		BrowserCanvas.storedValues[slot] = value;
	}

	public static Object find(String name, String type) {
		return Display.class.getResourceAsStream("/" + name + "." + type);
	}

	public static void saveBookmarks() {
		PageLoader.saveList("bm", BrowserCanvas.bookmarks);
	}

	/** The value of name in a query "a=1&b=2", still encoded, or null. */
	public static String getParam(String query, String name) {
		if (query == null) {
			return null;
		}
		String q = "&" + query;
		int at = q.indexOf("&" + name + "=");
		if (at == -1) {
			return null;
		}
		at += name.length() + 2;
		int end = q.indexOf('&', at);
		return q.substring(at, end == -1 ? q.length() : end);
	}

	/** The local time, in the chosen time zone, half an hour later when asked. */
	public static Calendar calendar(boolean plusHalfHour, boolean zoned) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long offset = zoned ? (BrowserCanvas.timeZoneHours * 60 + BrowserCanvas.timeZoneMinutes) * 60000L : 0;
		c.setTime(new java.util.Date(System.currentTimeMillis() + offset + (plusHalfHour ? 1800000L : 0)));
		return c;
	}

	/** "HH:MM" of the given calendar at the given hour, or of now. */
	public static String formatTime(int hour, boolean now, Calendar c) {
		if (c == null) {
			c = calendar(false, true);
		}
		int h = now || hour < 0 ? c.get(Calendar.HOUR_OF_DAY) : hour;
		int m = c.get(Calendar.MINUTE);
		return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
	}
}
