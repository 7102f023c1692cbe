import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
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
	public static byte themeVersion;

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
	public String messageTitle, messageText, phoneUrl;
	public ByteBuffer savedPage;
	public String composeTo, composeSubject, smsText;
	public Attribute gotoAttribute;
	private TextBox gotoBox;
	private Command left, right;
	/** Which of the further commands (Stop, Reload, Forward) are on the canvas. */
	private boolean[] extraShown = new boolean[18];
	private int heldAction;
	private boolean menuShown, starPressed;

	public Display(MIDlet midlet) {
		this.midlet = midlet;
		display = javax.microedition.lcdui.Display.getDisplay(midlet);
		timer = new Timer();
		String[] labels = { "Exit", "Select", "Open", "Stop", "Back", "Yes", "No", "Save", "Call", "Options", "OK",
				"Cancel", "Reload", "Exit", "Go to", "Forward", "Home", "Menu" };
		commands = new Command[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Stop, Reload and Forward come after the page's own commands, which keep the soft keys
			commands[i] = new Command(labels[i], i == 4 || i == 11 || i == 6 ? Command.BACK
					: i == 0 || i == 13 ? Command.EXIT : Command.SCREEN, i == 3 || i == 12 || i == 15 ? 100 + i : i);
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
		// the width the view's pages are laid out in, which images and boxes are centred in
		view.contentWidth = view.viewWidth - view.leftMargin - view.rightInset - BrowserCanvas.margin;
		view.viewHeight = getHeight() - titleHeight;
		view.drawY = top = titleHeight;
		view.lineStep = BrowserCanvas.plainFont == null ? 16 : BrowserCanvas.plainFont.getHeight();
		view.pageStep = view.viewHeight - view.lineStep;
		view.bottomIndex = view.viewHeight * 4;
		view.flingSpeed = view.pageStep;
	}

	/** Back from a text box or a dialog, everything is drawn again. */
	protected void showNotify() {
		refresh();
	}

	protected void sizeChanged(int w, int h) {
		if (currentView != null) {
			sizeView(currentView);
			refresh();
		}
	}

	/** The view on screen: a menu or the '#' shortcuts over the page, else the page. */
	private BrowserCanvas shownView() {
		return menuShown || menuDrawn ? menuView : currentView;
	}

	protected void paint(Graphics g) {
		BrowserCanvas view = shownView();
		if (g.getClipY() < titleHeight) {
			paintTitle(g, view);
		}
		view.dirty |= fullRepaint;
		fullRepaint = false;
		if (menuDrawn && view.loader != null) {
			// the shortcuts are drawn in light text over the dark overlay
			view.loader.customColors = view.dirty = true;
		}
		if (view.dirty && view.loader != null && view.loader.customColors) {
			g.setColor(menuDrawn ? BrowserCanvas.colorTable[30] : 0xffffff);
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
		Command l = page != null && page.leftCommand != null ? page.leftCommand : menuShown ? commands[1] : commands[17];
		Command r = page != null && page.rightCommand != null ? page.rightCommand
				: menuShown || currentView.hasPrevious() ? commands[4] : commands[13];
		if (l != left || r != right) {
			if (left != null) {
				removeCommand(left);
				removeCommand(right);
			}
			addCommand(left = l);
			addCommand(right = r);
		}
		PageLoader shown = currentView.loader;
		showExtra(15, currentView.hasNext());
		showExtra(3, currentView.pendingLoader != null);
		showExtra(12, shown != null && !shown.isSpecialPage());
	}

	/** Puts a further command on the canvas, beside the soft-key ones, or takes it off. */
	private void showExtra(int id, boolean show) {
		if (extraShown[id] != show) {
			extraShown[id] = show;
			if (show) {
				addCommand(commands[id]);
			} else {
				removeCommand(commands[id]);
			}
		}
	}

	/** '#' opens the shortcuts, '*' and a digit open a speed-dial bookmark; other keys go to the view. */
	protected void keyPressed(int keyCode) {
		if ((keyCode == -6 || keyCode == -7) && BrowserCanvas.fullScreen) {
			// in full screen the soft keys come as keys: they run the shown page's commands
			showCommands(shownView().loader);
			commandAction(keyCode == -6 ? left : right, this);
			return;
		}
		int action = keyCode >= 32 ? keyCode : getGameAction(keyCode);
		if ((keyCode == '#' || keyCode == '*') && !menuVisible && !menuShown && !starPressed) {
			menuVisible = keyCode == '#';
			starPressed = !menuVisible;
			showHashShortcuts = menuVisible;
			showStarShortcuts = starPressed;
			menuDrawn = true;
			menuView.loadUrl(BrowserCanvas.localUrl(76), false, false, null, null, null);
		} else if (starPressed) {
			starPressed = false;
			hideMenu();
			if (keyCode >= '1' && keyCode <= '9') {
				openSpeedDial(keyCode - '0');
			} else if (keyCode == '0') {
				navigate("feed:start//" + System.currentTimeMillis());
			}
		} else {
			(menuShown || menuVisible ? menuView : currentView).handleKey(action, keyCode);
		}
		repaint();
	}

	/** Opens the n-th bookmark marked for speed dial (flag 1). */
	private void openSpeedDial(int n) {
		for (int i = 0; i < BrowserCanvas.bookmarks.size(); i++) {
			Object[] bookmark = BrowserCanvas.bookmarkAt(i);
			if (PageLoader.checkFlag(bookmark, 1) && --n == 0) {
				navigate((String) bookmark[0]);
				return;
			}
		}
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/** A press selects what it hits; a press on the selected link or field acts on it. */
	protected void pointerPressed(int x, int y) {
		BrowserCanvas view = shownView();
		int selected = view.currentItem;
		view.handlePointerPress(x, y);
		if (selected >= 0 && selected == view.currentItem) {
			view.handleKey(FIRE, 0);
		}
		repaint();
	}

	/** Dragging the scrollbar thumb scrolls the page by the same share. */
	protected void pointerDragged(int x, int y) {
		BrowserCanvas view = currentView;
		if (view.draggingThumb && view.loader != null && view.loader.contentHeight > view.viewHeight) {
			view.scrollOffset -= (y - view.lastPointerY) * view.loader.contentHeight / view.viewHeight;
			view.scrollOffset = Math.min(0, Math.max(view.scrollOffset, view.viewHeight - view.loader.contentHeight));
			view.lastPointerY = y;
			refresh();
		}
	}

	protected void pointerReleased(int x, int y) {
		heldAction = 0;
		currentView.draggingThumb = false;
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
			Attribute field = ((InputBox) d).field;
			if (c == commands[10]) {
				field.value = ((TextBox) d).getString();
				if (field.action != null && field.action.startsWith("search:///")) {
					// a search box sends its query as soon as it is written
					currentView.loadUrl(field.action, false, true, null,
							BrowserCanvas.buildQuery(currentView.loader.attributes, field), null);
				}
			}
			showView();
			return;
		}
		int id = c.getPriority() % 100;
		BrowserCanvas view = shownView();
		int page = view.loader == null ? -1 : BrowserCanvas.specialPageId(view.loader.url());
		if (id == 0 || id == 13) {
			((BrowserMidlet) midlet).quit();
		} else if (menuShown && (id == 4 || id == 11 || id == 17)) {
			closeMenu();
		} else if (id == 17) {
			openMenu(BrowserCanvas.localUrl(66));
		} else if (id == 2) {
			openMenu(BrowserCanvas.localUrl(68));
		} else if (id == 10 && (page == 117 || page == 118)) {
			Camera taken = page == 117 ? camera : null;
			if (taken != null) {
				taken.field.data = taken.data;
				camera = null;
			}
			if (taken != null && "pu:".equals(taken.field.action)) {
				// the photo page of the Upload a photo bookmark sends the photo as a form sends an upload
				currentView.loadUrl("pu:", false, true, "", "", BrowserCanvas.packAttributes(new Attribute[] { taken.field }));
			} else {
				currentView.goBack(false);
			}
		} else if (id == 10 && (page == 72 || page == 80)) {
			currentView.goBack(false);
		} else if (id == 4 || id == 6 || id == 11) {
			// the next photo page takes a new photo, for the field that opens it
			camera = page == 117 ? null : camera;
			if (currentView.hasPrevious() || currentView.loader.pageType == 2) {
				currentView.goBack(false);
			}
		} else if (id == 5 && page == 104) {
			new PhoneCall(this, phoneUrl.substring(phoneUrl.indexOf(':') + 1), BrowserCanvas.text(103), false).start();
			currentView.goBack(false);
		} else if (id == 5 && page == 105) {
			new PhoneCall(this, composeTo, smsText, true).start();
			currentView.goBack(false);
		} else if (id == 7 || id == 8 || id == 5 && page != -1) {
			submit(view);
		} else if (id == 5) {
			navigate(BrowserCanvas.localUrl(104));
		} else if (id == 3) {
			cancelLoading();
		} else if (id == 12) {
			currentView.reload(false);
		} else if (id == 15) {
			currentView.goNext();
		} else {
			view.handleKey(FIRE, 0);
		}
		repaint();
	}

	/** Sends the form of the shown page, as its submit button would. */
	private void submit(BrowserCanvas view) {
		Attribute[] fields = view.loader.attributes;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null && fields[i].action != null) {
				view.loadUrl(fields[i].action, false, true, view.loader.baseUrl,
						BrowserCanvas.buildQuery(fields, fields[i]), BrowserCanvas.packAttributes(fields));
				return;
			}
		}
		view.handleKey(FIRE, 0);
	}

	/** Shows a menu page over the page, which keeps its place and selection. */
	public void openMenu(String url) {
		menuShown = true;
		menuView.loadUrl(url, false, false, null, null, null);
		repaint();
	}

	public void closeMenu() {
		menuShown = false;
		refresh();
	}

	/** Opens an address in the page view; menus open over it, and some local ids are actions. */
	public void navigate(String url) {
		int id = BrowserCanvas.specialPageId(url);
		if (id == 66 || id == 67 || id == 68) {
			openMenu(url);
			return;
		}
		menuShown = menuVisible = menuDrawn = false;
		if (id == 79) {
			((BrowserMidlet) midlet).quit();
		} else if (id == 81) {
			showGoto(null);
		} else if (id == 84) {
			// keeps the page as it came from the proxy, and shows the kept copy (page 78)
			PageLoader page = currentView.loader;
			if (page != null && page.input instanceof ByteBodyStream) {
				savedPage = ((ByteBodyStream) page.input).received;
			}
			currentView.loadUrl(BrowserCanvas.localUrl(78), false, false, null, null, null);
		} else if (id == 83) {
			currentView.editFocused();
		} else if (id >= 98 && id <= 100) {
			editBookmarks(id, currentView.loader.findItemIndex(currentView.currentItem));
		} else {
			currentView.loadUrl(url, false, false, null, null, null);
		}
		refresh();
	}

	/** Moves the bookmark at index up (98) or down (99), or deletes it (100); the list is shown again. */
	private void editBookmarks(int action, int index) {
		Vector bookmarks = BrowserCanvas.bookmarks;
		int other = action == 98 ? index - 1 : index + 1;
		if (index < 0 || index >= bookmarks.size() || action != 100 && (other < 0 || other >= bookmarks.size())) {
			return;
		}
		Object moved = bookmarks.elementAt(index);
		if (action == 100) {
			bookmarks.removeElementAt(index);
		} else {
			bookmarks.setElementAt(bookmarks.elementAt(other), index);
			bookmarks.setElementAt(moved, other);
		}
		saveBookmarks();
		currentView.reload(false);
	}

	/** Opens a link of the shown page; the proxy resolves it against that page's address. */
	public void followLink(String link, String baseUrl, String query) {
		if (menuShown) {
			navigate(link);
			return;
		}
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
		currentView.cacheValid = menuView.cacheValid = false;
		currentView.dirty = menuView.dirty = true;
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
	public void holdAction(int action) {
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
		BrowserCanvas.imageMap = null;
		pageImage = null;
		if (level > 0) {
			clearCache();
		}
		System.gc();
	}

	public boolean releaseMemory(int level) {
		if (BrowserCanvas.imageMap == null && pageImage == null) {
			return false;
		}
		recover(level);
		return true;
	}

	public void clearCache() {
		BrowserCanvas.imageMap = null;
		currentView.cacheValid = false;
	}

	public void unloadPage(PageLoader keep, boolean images) {
		if (currentView.loader != null && currentView.loader != keep && images) {
			currentView.loader.releaseImages();
		}
	}

	/** Lays the views out again for the screen mode and fonts now set. */
	public void refreshLayout() {
		setFullScreenMode(BrowserCanvas.fullScreen);
		sizeView(currentView);
		sizeView(menuView);
		refresh();
	}

	public void updateTheme() {
		refresh();
	}

	/** Takes the colours of the theme that the server sent (an int a colour), or keeps them on a failure. */
	public void updateSkin() {
		byte[] theme = BrowserCanvas.readRecord(BrowserCanvas.themeRecord, "b");
		for (int i = 0; theme != null && i < theme.length / 4 && i < BrowserCanvas.colorTable.length; i++) {
			BrowserCanvas.colorTable[i] = BrowserCanvas.readInt(theme, i * 4);
		}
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
