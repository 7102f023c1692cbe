/** Starts the MIDlet once per test run in MicroEmulator's headless mode, as the host does. */
public final class Emulator {
	private static boolean started;
	/** The stand-in proxy of the whole test run, on free loopback ports. */
	public static ProxyStub proxy;

	/** The main canvas on the start page (laid out again for every caller after the first), using the stand-in proxy. */
	public static synchronized Display start() throws InterruptedException {
		if (!started) {
			started = true;
			try {
				proxy = new ProxyStub(0, new java.io.File("stubs/site")).startHttp(0).start();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
							"BrowserMidlet" });
				}
			});
			host.setDaemon(true);
			host.start();
			waitFor(BrowserCanvas.homeUrl);
		}
		BrowserCanvas.serverUrl = "socket://127.0.0.1:" + proxy.port();
		if (!BrowserCanvas.eulaAccepted) {
			open("127.0.0.1/", "http://127.0.0.1/");
			accept("http://127.0.0.1/");
		}
		waitFor(BrowserCanvas.mainCanvas.currentView.loader.url());
		BrowserCanvas.mainCanvas.navigate(BrowserCanvas.homeUrl);
		waitFor(BrowserCanvas.homeUrl);
		return BrowserCanvas.mainCanvas;
	}

	/** Starts the MIDlet again after it ended, as the phone does: the record stores stay. */
	public static Display restart() throws Exception {
		Display ended = BrowserCanvas.mainCanvas;
		java.lang.reflect.Field host = org.microemu.app.Common.class.getDeclaredField("instance");
		host.setAccessible(true);
		((org.microemu.app.Common) host.get(null)).initMIDlet(true);
		for (int i = 0; i < 100 && BrowserCanvas.mainCanvas == ended; i++) {
			Thread.sleep(50);
		}
		return start();
	}

	/** Accepts the proxy's terms, shown at the address asked for, through their link; the asked page follows. */
	public static PageLoader accept(String url) throws InterruptedException {
		focusLink("eula:2d5mgdfk");
		key(FIRE);
		for (int i = 0; i < 100; i++) {
			PageLoader page = waitFor(url);
			if (!page.displayTitle().startsWith("Terms")) {
				return page;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the terms stay");
	}

	/** Waits until the page view, or the menu view, shows a laid-out page at the given address. */
	public static PageLoader waitFor(String url) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Display canvas = BrowserCanvas.mainCanvas;
			for (int v = 0; canvas != null && v < 2; v++) {
				BrowserCanvas view = v == 0 ? canvas.currentView : canvas.menuView;
				PageLoader page = view.loader;
				if (page != null && page.state == 8 && url.equals(page.url()) && view.pendingLoader == null) {
					return page;
				}
			}
			Thread.sleep(50);
		}
		Display canvas = BrowserCanvas.mainCanvas;
		throw new AssertionError("no page " + url + ": " + canvas.currentView.loader.url() + " state " + canvas.currentView.loader.state + " pending " + canvas.currentView.pendingLoader + (canvas.currentView.pendingLoader == null ? "" : canvas.currentView.pendingLoader.url() + canvas.currentView.pendingLoader.state));
	}

	public static final int UP = -1, DOWN = -2, FIRE = -5;

	/** Runs r on the emulator's event thread, as a key press or a command would run, and waits for it. */
	public static void onUiThread(final Runnable r) {
		final boolean[] done = new boolean[1];
		BrowserCanvas.mainCanvas.display.callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			for (long end = System.currentTimeMillis() + 5000; !done[0] && System.currentTimeMillis() < end;) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Presses the key with the given key code. */
	public static void key(final int code) {
		onUiThread(new Runnable() {
			public void run() {
				BrowserCanvas.mainCanvas.keyPressed(code);
			}
		});
	}

	/** Chooses the command on the screen d. */
	public static void command(final int index, final javax.microedition.lcdui.Displayable d) {
		onUiThread(new Runnable() {
			public void run() {
				BrowserCanvas.mainCanvas.commandAction(Display.commands[index], d);
			}
		});
	}

	private static BrowserCanvas view() {
		return BrowserCanvas.mainCanvas.currentView;
	}

	/** The focused item of the page shown, once the page has chosen one. */
	public static int focused() throws InterruptedException {
		for (int i = 0; i < 100 && view().currentItem == -1; i++) {
			Thread.sleep(20);
		}
		return view().currentItem;
	}

	/** Goes to a typed address and waits for the page the proxy answers with. */
	public static PageLoader open(String typed, String expected) throws InterruptedException {
		BrowserCanvas.mainCanvas.navigate(typed);
		return waitFor(expected);
	}

	/** The texts of the page, a line of the layout each. */
	public static String words(PageLoader page) {
		StringBuffer all = new StringBuffer();
		for (int line = 0; line <= page.lineCount; line++) {
			for (int pos = page.rowStarts[line]; pos < page.rowStarts[line + 1]; pos++) {
				if (page.content[pos] == 'T' && pos + 5 < page.content.length) {
					int length = BrowserCanvas.readShort(page.content, pos + 3);
					if (length < 0 || pos + 5 + length > page.content.length) {
						continue;
					}
					char[] chars = new char[length];
					all.append(new String(chars, 0, BrowserCanvas.decodeUtf(page.content, pos + 5, length, chars)));
					pos += 4 + length;
				}
			}
			all.append('\n');
		}
		return all.toString();
	}

	/** The link targets of the page, one a line. */
	public static String links(PageLoader page) {
		StringBuffer all = new StringBuffer();
		for (int pos = page.nextItem(-1, false); pos != -1; pos = page.nextItem(pos, false)) {
			if (page.tagAt(pos) == 76) {
				all.append(page.linkTarget(pos)).append('\n');
			}
		}
		return all.toString();
	}

	/** Moves the focus down to the link (of any kind) whose target ends so. */
	public static void focusLink(String target) {
		for (int i = 0; i < 100; i++) {
			int item = view().currentItem;
			String link = item < 0 ? null : view().loader.linkTarget(item);
			if (link != null && link.endsWith(target)) {
				return;
			}
			key(DOWN);
		}
		throw new AssertionError("no link " + target);
	}

	/** Moves the focus down to the field with the given name and kind. */
	public static Attribute focus(String name, int kind) {
		for (int i = 0; i < 100; i++) {
			int item = view().currentItem;
			if (item >= 0 && view().loader.tagAt(item) == kind && view().attributeAt(item).name.equals(name)) {
				return view().attributeAt(item);
			}
			key(DOWN);
		}
		throw new AssertionError("no field " + name);
	}

	/** Types into the input box that the select key opened for the focused field, and presses OK. */
	public static void type(String text) throws InterruptedException {
		Display canvas = BrowserCanvas.mainCanvas;
		Attribute field = view().attributeAt(view().currentItem);
		for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof InputBox
				&& ((InputBox) canvas.display.getCurrent()).field == field); i++) {
			Thread.sleep(20);
		}
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) canvas.display.getCurrent();
		box.setString(text);
		command(10, box);
	}
}
