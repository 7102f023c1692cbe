/*
 * Checks page navigation in the emulated browser: following links, back and forward with scroll
 * and focus restored, stopping a load, and the history cap. It also covers scroll limits, focus
 * wrapping on menu pages, in-page anchors, fold regions, pointer presses, the recent-pages list
 * and reload. All tests share one Display and its current view from Emulator.start and use the
 * proxy that the Emulator started, so each test first opens the page it needs. Several checks poll
 * a field from the test thread while the event thread loads or paints, and give up after a bounded
 * number of tries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

public class BrowsingTest {
	private static Display canvas;
	private static BrowserCanvas view;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
		view = canvas.currentView;
	}


	/** Waits until the view has been painted with the given scroll offset. */
	static void waitForScroll(int offset) throws InterruptedException {
		// The offset is read only after a paint, so the loop keeps asking for repaints. After 100
		// tries of 20 ms, the assertion reports the offset actually reached.
		for (int i = 0; i < 100 && view.scrollOffset != offset; i++) {
			canvas.repaint();
			Thread.sleep(20);
		}
		assertEquals(offset, view.scrollOffset);
	}

	@Test
	public void followLinkThenBackAndForwardKeepScrollAndSelection() throws Exception {
		Emulator.open("127.0.0.1/", "http://127.0.0.1/");
		// Moves down until an item tagged 76 is focused, the tag the links helper lists as a link.
		// The page must hold one, or this loop does not end.
		while (view.loader.tagAt(view.currentItem) != 76) {
			Emulator.key(Emulator.DOWN);
		}
		int scroll = view.scrollOffset, selected = view.currentItem;
		// A negative offset means the page has scrolled, so restoring it after going back is a
		// real check.
		assertTrue(scroll < 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("http://127.0.0.1/form");
		// Nine presses scroll the form page as well, which gives the forward step an offset of its
		// own to restore.
		for (int i = 0; i < 9; i++) {
			Emulator.key(Emulator.DOWN);
		}
		int formScroll = view.scrollOffset;
		assertTrue(formScroll < 0);
		assertTrue(view.hasPrevious());
		view.goBack(false);
		Emulator.waitFor("http://127.0.0.1/");
		waitForScroll(scroll);
		assertEquals(selected, view.currentItem);
		assertTrue(view.hasNext());
		// Command 15 moves forward to the form page, and its scroll must come back too.
		Emulator.command(15, canvas);
		assertEquals("Forms", Emulator.waitFor("http://127.0.0.1/form").displayTitle());
		waitForScroll(formScroll);
	}

	@Test
	public void stopEndsALoadInProgress() throws Exception {
		PageLoader shown = Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		// A loopback socket that accepts but never answers keeps the load pending. The 5 second
		// accept timeout turns a request that never comes into a failure instead of a hang.
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		silent.setSoTimeout(5000);
		// The next load goes to the silent socket, and the finally block points serverUrl back at
		// the emulator's proxy for later tests.
		BrowserCanvas.serverUrl = "socket://127.0.0.1:" + silent.getLocalPort();
		try {
			canvas.navigate("127.0.0.1/echo");
			// The loader is captured before Stop, because Stop clears pendingLoader.
			PageLoader loading = view.pendingLoader;
			java.net.Socket asked = silent.accept();
			// Polls for up to 2 seconds until the loader reaches state 2, so that Stop meets a
			// request already under way.
			for (int i = 0; i < 100 && loading.state != 2; i++) {
				Thread.sleep(20);
			}
			// Command 3 drops the pending loader and leaves the page shown before it in place.
			Emulator.command(3, canvas);
			assertEquals(null, view.pendingLoader);
			assertEquals(shown, view.loader);
			// the request, then the end: Stop closes the connection
			asked.setSoTimeout(5000);
			// Reading to the end of the stream shows that the browser closed the connection. A
			// connection left open fails through the 5 second read timeout.
			while (asked.getInputStream().read() != -1) {
			}
		} finally {
			BrowserCanvas.serverUrl = "socket://127.0.0.1:" + Emulator.proxy.port();
			silent.close();
		}
	}

	@Test
	public void historyKeepsThirtyEntriesAndANewPageDropsTheForwardOnes() throws Exception {
		// Thirty-two pages against a cap of 30 drop the two oldest, so the last entry, at index
		// 29, is p31.
		for (int i = 0; i < 32; i++) {
			Emulator.open("127.0.0.1/p" + i, "http://127.0.0.1/p" + i);
		}
		assertEquals(30, view.history.size());
		assertEquals("http://127.0.0.1/p31", view.historyUrl(29));
		view.goBack(false);
		Emulator.waitFor("http://127.0.0.1/p30");
		view.goBack(false);
		Emulator.waitFor("http://127.0.0.1/p29");
		// A new page opened after two steps back cuts off the forward entries p30 and p31, leaving
		// it last.
		Emulator.open("127.0.0.1/new", "http://127.0.0.1/new");
		assertFalse(view.hasNext());
		assertEquals(view.currentIndex + 1, view.history.size());
	}

	@Test
	public void scrollStaysWithinThePage() throws Exception {
		PageLoader page = Emulator.open("127.0.0.1/big", "http://127.0.0.1/big");
		// UP at the top keeps the offset at 0. Two hundred DOWN presses reach the bottom limit of
		// viewHeight minus contentHeight, which is negative when the page is taller than the view.
		Emulator.key(Emulator.UP);
		assertEquals(0, view.scrollOffset);
		for (int i = 0; i < 200; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(view.viewHeight - page.contentHeight, view.scrollOffset);
		// The key pair hash then 3 jumps between the two ends, first from the bottom to 0 and then
		// back to the bottom.
		Emulator.key('#');
		Emulator.key('3');
		assertEquals(0, view.scrollOffset);
		Emulator.key('#');
		Emulator.key('3');
		assertEquals(view.viewHeight - page.contentHeight, view.scrollOffset);
	}

	@Test
	public void focusWrapsOnMenuPages() throws Exception {
		// Local page 66 is shown in menuView, not currentView, so the test reads the focus there.
		canvas.navigate(BrowserCanvas.localUrl(66));
		PageLoader menu = Emulator.waitFor(BrowserCanvas.localUrl(66));
		BrowserCanvas shown = canvas.menuView;
		int first = shown.currentItem;
		// UP from the first item wraps to a later one, and DOWN wraps back to the first.
		Emulator.key(Emulator.UP);
		assertTrue(shown.currentItem > first);
		Emulator.key(Emulator.DOWN);
		assertEquals(first, shown.currentItem);
		assertTrue(menu.blockSelection);
		canvas.closeMenu();
	}

	@Test
	public void inPageLinkScrollsToItsAnchorAndIsRecorded() throws Exception {
		PageLoader page = Emulator.open("127.0.0.1/", "http://127.0.0.1/");
		Emulator.focusLink("#more");
		Emulator.key(Emulator.FIRE);
		// Painting into an offscreen 176 by 200 image applies the jump before the offset is read.
		view.paint(javax.microedition.lcdui.Image.createImage(176, 200).getGraphics());
		// The target is the negated top of the line before the one findName returns. Near the page
		// end, it is held at viewHeight minus contentHeight.
		int top = -page.lineOffsets[page.findName("more") - 1];
		assertEquals(Math.max(top, view.viewHeight - page.contentHeight), view.scrollOffset);
		assertEquals("#more", view.historyUrl(view.currentIndex));
		assertEquals(-1, page.findName("nowhere"));
	}

	@Test
	public void toggleLinkOpensAndClosesItsRegion() throws Exception {
		PageLoader page = Emulator.open("127.0.0.1/", "http://127.0.0.1/");
		// The line after a region's first line lies inside the region, so it shows whether region
		// 0 is open. It starts closed.
		int hidden = page.regionFirstLine[0] + 1;
		assertFalse(page.isVisible(hidden));
		Emulator.focusLink("0/togglefold:0");
		Emulator.key(Emulator.FIRE);
		assertTrue(page.isVisible(hidden));
		Emulator.key(Emulator.FIRE);
		assertFalse(page.isVisible(hidden));
		// a region taller than the screen closed from its end
		PageLoader list = Emulator.open("127.0.0.1/fold", "http://127.0.0.1/fold");
		Emulator.focusLink("0/togglefold:0");
		int opener = view.currentItem;
		Emulator.key(Emulator.FIRE);
		// the keys reach the link at its end, after more than a screen without one
		for (int i = 0; i < 100 && view.currentItem <= opener; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertTrue(view.currentItem > opener && view.scrollOffset < 0);
		// Closing the region from its end keeps the same page and brings the offset back to 0.
		Emulator.key(Emulator.FIRE);
		assertFalse(list.isVisible(list.regionFirstLine[0] + 1));
		assertEquals(list, view.loader);
		assertEquals(0, view.scrollOffset);
	}

	@Test
	public void pointerSelectsALinkThenFollowsIt() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		final PageLoader page = Emulator.open("127.0.0.1/echo", "http://127.0.0.1/echo");
		// the loaded page focuses its link; a press where no link is takes the focus off it
		Emulator.focused();
		final int[][] home = new int[1][];
		Emulator.onUiThread(new Runnable() {
			public void run() {
				// Setting dirty and dropping the cache force a full paint, which fills hitRegions.
				// Each region holds its x at 0, its y at 1 and its item at 4.
				view.dirty = true;
				view.cacheValid = false;
				view.paint(javax.microedition.lcdui.Image.createImage(176, 200).getGraphics());
				for (int i = 0; i < view.hitRegions.size(); i++) {
					int[] region = (int[]) view.hitRegions.elementAt(i);
					if (page.tagAt(region[4]) == 76) {
						home[0] = region;
					}
				}
				canvas.pointerPressed(1, 1);
				// This first press on the link only selects it, as the asserts below show, since
				// no load is pending yet.
				canvas.pointerPressed(home[0][0] + 1, home[0][1] + 1);
			}
		});
		assertEquals(home[0][4], view.currentItem);
		assertNull(view.pendingLoader);
		Emulator.onUiThread(new Runnable() {
			public void run() {
				// A second press on the already focused link follows it to the home page.
				canvas.pointerPressed(home[0][0] + 1, home[0][1] + 1);
			}
		});
		Emulator.waitFor("http://127.0.0.1/");
	}

	@Test
	public void recentPagesAreListedAndOpenFromTheHistoryPage() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		Emulator.open("127.0.0.1/echo", "http://127.0.0.1/echo");
		// The home page lists recent pages, so the echo page opened last must be among its links.
		canvas.navigate(BrowserCanvas.homeUrl);
		String start = Emulator.links(Emulator.waitFor(BrowserCanvas.homeUrl));
		assertTrue(start, start.indexOf("http://127.0.0.1/echo") != -1);
		// Local page 87 lists the history, and its /form link opens that page again.
		canvas.navigate(BrowserCanvas.localUrl(87));
		Emulator.waitFor(BrowserCanvas.localUrl(87));
		Emulator.focusLink("/form");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("http://127.0.0.1/form");
	}

	@Test
	public void reloadAsksTheProxyAgain() throws Exception {
		Emulator.open("127.0.0.1/echo", "http://127.0.0.1/echo");
		int asked = Emulator.proxy.requests.size();
		// The reload must reach the proxy again, and the new request carries x set to 1.
		view.reload(false);
		// The request count taken before the reload gives the index where the new request lands.
		for (int i = 0; i < 100 && Emulator.proxy.requests.size() == asked; i++) {
			Thread.sleep(20);
		}
		assertEquals("1", Emulator.proxy.requests.get(asked).get('x'));
		Emulator.waitFor("http://127.0.0.1/echo");
	}
}
