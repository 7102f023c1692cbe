import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowsingTest {
	private static final int UP = -1, DOWN = -2, FIRE = -5;
	private static ProxyStub proxy;
	private static Display canvas;
	private static BrowserCanvas view;

	@BeforeClass
	public static void startProxy() throws Exception {
		proxy = new ProxyStub(0, new File("stubs/site")).start();
		canvas = Emulator.start();
		view = canvas.currentView;
		BrowserCanvas.serverUrl = "socket://127.0.0.1:" + proxy.port();
	}

	@AfterClass
	public static void stopProxy() throws Exception {
		proxy.stop();
	}

	/** Waits until the view has been painted with the given scroll offset. */
	static void waitForScroll(int offset) throws InterruptedException {
		for (int i = 0; i < 100 && view.cursorX != offset; i++) {
			canvas.repaint();
			Thread.sleep(20);
		}
		assertEquals(offset, view.cursorX);
	}

	@Test
	public void followLinkThenBackAndForwardKeepScrollAndSelection() throws Exception {
		ProxyPageTest.open("127.0.0.1/", "http://127.0.0.1/");
		while (view.loader.tagAt(view.currentItem) != 76) {
			canvas.keyPressed(DOWN);
		}
		int scroll = view.cursorX, selected = view.currentItem;
		assertTrue(scroll < 0);
		canvas.keyPressed(FIRE);
		Emulator.waitFor("http://127.0.0.1/form");
		assertTrue(view.hasPrevious());
		view.goBack(false);
		Emulator.waitFor("http://127.0.0.1/");
		waitForScroll(scroll);
		assertEquals(selected, view.currentItem);
		assertTrue(view.hasNext());
		view.goNext();
		assertEquals("Forms", Emulator.waitFor("http://127.0.0.1/form").displayTitle());
	}

	@Test
	public void historyKeepsThirtyEntriesAndANewPageDropsTheForwardOnes() throws Exception {
		for (int i = 0; i < 32; i++) {
			ProxyPageTest.open("127.0.0.1/p" + i, "http://127.0.0.1/p" + i);
		}
		assertEquals(30, view.history.size());
		assertEquals("http://127.0.0.1/p31", view.historyUrl(29));
		view.goBack(false);
		Emulator.waitFor("http://127.0.0.1/p30");
		view.goBack(false);
		Emulator.waitFor("http://127.0.0.1/p29");
		ProxyPageTest.open("127.0.0.1/new", "http://127.0.0.1/new");
		assertFalse(view.hasNext());
		assertEquals(view.currentIndex + 1, view.history.size());
	}

	@Test
	public void scrollStaysWithinThePage() throws Exception {
		PageLoader page = ProxyPageTest.open("127.0.0.1/big", "http://127.0.0.1/big");
		canvas.keyPressed(UP);
		assertEquals(0, view.cursorX);
		for (int i = 0; i < 200; i++) {
			canvas.keyPressed(DOWN);
		}
		assertEquals(view.viewHeight - page.contentHeight, view.cursorX);
	}

	@Test
	public void focusWrapsOnMenuPages() throws Exception {
		canvas.navigate(BrowserCanvas.localUrl(66));
		PageLoader menu = Emulator.waitFor(BrowserCanvas.localUrl(66));
		int first = view.currentItem;
		canvas.keyPressed(UP);
		assertTrue(view.currentItem > first);
		canvas.keyPressed(DOWN);
		assertEquals(first, view.currentItem);
		assertTrue(menu.blockSelection);
	}

	/** Moves the focus down to the link whose target ends so. */
	static void focusLink(String target) {
		for (int i = 0; i < 100; i++) {
			int item = view.currentItem;
			if (item >= 0 && view.loader.tagAt(item) == 76 && view.loader.linkTarget(item).endsWith(target)) {
				return;
			}
			canvas.keyPressed(DOWN);
		}
		throw new AssertionError("no link " + target);
	}

	@Test
	public void inPageLinkScrollsToItsAnchorAndIsRecorded() throws Exception {
		PageLoader page = ProxyPageTest.open("127.0.0.1/", "http://127.0.0.1/");
		focusLink("#more");
		canvas.keyPressed(FIRE);
		view.paint(javax.microedition.lcdui.Image.createImage(176, 200).getGraphics());
		int top = -page.lineOffsets[page.findName("more") - 1];
		assertEquals(Math.max(top, view.viewHeight - page.contentHeight), view.cursorX);
		assertEquals("#more", view.historyUrl(view.currentIndex));
	}

	@Test
	public void toggleLinkOpensAndClosesItsRegion() throws Exception {
		PageLoader page = ProxyPageTest.open("127.0.0.1/", "http://127.0.0.1/");
		int hidden = page.minimaLine[0] + 1;
		assertFalse(page.isVisible(hidden));
		focusLink("0/togglefold:0");
		canvas.keyPressed(FIRE);
		assertTrue(page.isVisible(hidden));
		canvas.keyPressed(FIRE);
		assertFalse(page.isVisible(hidden));
	}

	@Test
	public void pointerSelectsALinkThenFollowsIt() throws Exception {
		ProxyPageTest.open("127.0.0.1/form", "http://127.0.0.1/form");
		PageLoader page = ProxyPageTest.open("127.0.0.1/echo", "http://127.0.0.1/echo");
		view.dirty = true;
		view.cacheValid = false;
		view.paint(javax.microedition.lcdui.Image.createImage(176, 200).getGraphics());
		int[] home = null;
		for (int i = 0; i < view.hitRegions.size(); i++) {
			int[] region = (int[]) view.hitRegions.elementAt(i);
			if (page.tagAt(region[4]) == 76) {
				home = region;
			}
		}
		canvas.pointerPressed(home[0] + 1, home[1] + 1);
		assertEquals(home[4], view.currentItem);
		canvas.pointerPressed(home[0] + 1, home[1] + 1);
		Emulator.waitFor("http://127.0.0.1/");
	}

	static String links(PageLoader page) {
		StringBuffer all = new StringBuffer();
		for (int pos = page.nextItem(-1, false); pos != -1; pos = page.nextItem(pos, false)) {
			if (page.tagAt(pos) == 76) {
				all.append(page.linkTarget(pos)).append('\n');
			}
		}
		return all.toString();
	}

	@Test
	public void recentPagesAreListedAndOpenFromTheHistoryPage() throws Exception {
		ProxyPageTest.open("127.0.0.1/form", "http://127.0.0.1/form");
		ProxyPageTest.open("127.0.0.1/echo", "http://127.0.0.1/echo");
		canvas.navigate(BrowserCanvas.homeUrl);
		String start = links(Emulator.waitFor(BrowserCanvas.homeUrl));
		assertTrue(start, start.indexOf("http://127.0.0.1/echo") != -1);
		canvas.navigate(BrowserCanvas.localUrl(87));
		Emulator.waitFor(BrowserCanvas.localUrl(87));
		focusLink("/form");
		canvas.keyPressed(FIRE);
		Emulator.waitFor("http://127.0.0.1/form");
	}

	@Test
	public void reloadAsksTheProxyAgain() throws Exception {
		ProxyPageTest.open("127.0.0.1/echo", "http://127.0.0.1/echo");
		int asked = proxy.requests.size();
		view.reload(false);
		for (int i = 0; i < 100 && proxy.requests.size() == asked; i++) {
			Thread.sleep(20);
		}
		assertEquals("1", proxy.requests.get(asked).get('x'));
		Emulator.waitFor("http://127.0.0.1/echo");
	}
}
