/** Starts the MIDlet once per test run in MicroEmulator's headless mode, as the host does. */
public final class Emulator {
	private static boolean started;

	/** The main canvas, once the start page is laid out (again, for every caller after the first). */
	public static synchronized Display start() throws InterruptedException {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
							"BrowserMidlet" });
				}
			});
			host.setDaemon(true);
			host.start();
		} else {
			waitFor(BrowserCanvas.settings.currentView.loader.url());
			BrowserCanvas.settings.navigate(BrowserCanvas.homeUrl);
		}
		waitFor(BrowserCanvas.homeUrl);
		return BrowserCanvas.settings;
	}

	/** Waits until the view shows a laid-out page at the given address. */
	public static PageLoader waitFor(String url) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Display canvas = BrowserCanvas.settings;
			PageLoader page = canvas == null ? null : canvas.currentView.loader;
			if (page != null && page.state == 8 && url.equals(page.url()) && canvas.currentView.pendingLoader == null) {
				return page;
			}
			Thread.sleep(50);
		}
		Display canvas = BrowserCanvas.settings;
		throw new AssertionError("no page " + url + ": " + canvas.currentView.loader.url() + " state " + canvas.currentView.loader.state + " pending " + canvas.currentView.pendingLoader + (canvas.currentView.pendingLoader == null ? "" : canvas.currentView.pendingLoader.url() + canvas.currentView.pendingLoader.state));
	}
}
