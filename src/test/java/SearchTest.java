/*
 * Checks search from the start page: typing words into a search box, choosing an engine on the
 * engines page, keeping that choice through a reloaded and saved state, and returning to a result
 * page from history. It also checks logos and themes that the proxy sends. The helpers move the
 * focus with emulated keys and wait for the address each step should reach. The tests share the
 * static canvas and the saved records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest {
	private static Display canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
	}


	/** Types the words into the search box of the start page that sends to the engine. */
	static PageLoader search(String engine, String words) throws Exception {
		PageLoader start = Emulator.start().currentView.loader;
		for (int i = 0; i < 30; i++) {
			int item = canvas.currentView.currentItem;
			if (item >= 0 && start.tagAt(item) == 120
					&& ("search:///" + engine).equals(canvas.currentView.attributeAt(item).action)) {
				break;
			}
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.FIRE);
		Emulator.type(words);
		// the engine box of the second search form is sent too, empty
		return Emulator.waitFor("search:///" + engine + "?q=" + words.replace(" ", "%20") + (engine.equals("-1") ? "" : "&q="));
	}

	/** The text that a field draws. */
	static String drawn(Attribute field) {
		final StringBuffer text = new StringBuffer();
		// Only drawString is overridden, so the text it gets is collected and no other drawing
		// call adds to it.
		field.draw(new javax.microedition.lcdui.Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s);
			}
		}, 0, 0, 20);
		return text.toString();
	}

	@Test
	public void theEngineBoxAndTheEnginesPageShowTheChosenEngine() throws Exception {
		Emulator.start();
		canvas.navigate(BrowserCanvas.localUrl(114));
		Emulator.waitFor(BrowserCanvas.localUrl(114));
		Emulator.focusLink("se:");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.homeUrl);
		canvas.navigate(BrowserCanvas.localUrl(114));
		PageLoader engines = Emulator.waitFor(BrowserCanvas.localUrl(114));
		Emulator.key(canvas.currentView.parseIndex(engines.linkTarget(Emulator.focused())) < 2 ? Emulator.DOWN : Emulator.UP);
		int chosen = canvas.currentView.parseIndex(engines.linkTarget(Emulator.focused()));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.homeUrl);
		canvas.navigate(BrowserCanvas.localUrl(114));
		engines = Emulator.waitFor(BrowserCanvas.localUrl(114));
		assertEquals("setsrh:///" + chosen, engines.linkTarget(Emulator.focused()));
		Emulator.key(Emulator.FIRE);
		PageLoader start = Emulator.waitFor(BrowserCanvas.homeUrl);
		int box = start.nextItem(-1, false);
		// The first item with tag 37 is the one whose drawn text the assertion expects to be the
		// chosen engine's field.
		while (start.tagAt(box) != 37) {
			box = start.nextItem(box, false);
		}
		assertEquals(BrowserCanvas.searchEngineField(chosen, 1), drawn(canvas.currentView.attributeAt(box)));
	}

	@Test
	public void backToASearchResultShowsItsWordsAgain() throws Exception {
		search("-1", "blue whale");
		Emulator.focusLink("/whale");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("http://127.0.0.1/whale");
		// The history address holds its query, and the proxy takes the query from the address when
		// the request brings none, so the result words come back.
		canvas.currentView.goBack(false);
		String found = Emulator.words(Emulator.waitFor("search:///-1?q=blue%20whale"));
		assertTrue(found, found.indexOf("Results for blue whale") != -1);
	}

	@Test
	public void searchSwitchEngineAndUpdateTheList() throws Exception {
		String found = Emulator.words(search("-1", "blue sky"));
		assertTrue(found, found.indexOf("Results for blue sky") != -1);

		Emulator.start();
		for (int i = 0; i < 30 && canvas.currentView.loader.tagAt(canvas.currentView.currentItem) != 37; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.localUrl(114));
		Emulator.focusLink("se:");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.homeUrl);
		// The proxy's se: page sends one entry per line of its engines.list; both the list in
		// memory and the stored list under se must hold three.
		assertEquals(3, BrowserCanvas.searchEngines.size());
		assertEquals(3, PageLoader.loadList(true, "se", 2).size());

		canvas.navigate(BrowserCanvas.localUrl(114));
		Emulator.waitFor(BrowserCanvas.localUrl(114));
		Emulator.focusLink("setsrh:///2");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.homeUrl);
		assertEquals(2, BrowserCanvas.selectedSearch);
		// a restart starts with the fields at their defaults and reads the saved state; then Settings > Save
		BrowserCanvas.searchIndex = BrowserCanvas.selectedSearch = 0;
		BrowserCanvas.loadState();
		canvas.navigate(BrowserCanvas.localUrl(73));
		Emulator.waitFor(BrowserCanvas.localUrl(73));
		Emulator.command(7, canvas);
		Emulator.waitFor(BrowserCanvas.homeUrl);
		assertEquals(2, BrowserCanvas.selectedSearch);
		// The proxy's search page names the engine taken from the last path segment, so "Engine 2"
		// shows that the request went to engine 2.
		found = Emulator.words(search("2", "tea"));
		assertTrue(found, found.indexOf("Engine 2") != -1);
	}

	@Test
	public void aLogoFromTheServerShowsOnTheStartPageAndABadOneIsDropped() throws Exception {
		Emulator.open("127.0.0.1/logo", "http://127.0.0.1/logo");
		assertTrue(BrowserCanvas.logoSmall != -1);
		Emulator.start();
		assertEquals(60, BrowserCanvas.icons[0].getWidth());

		// Three bytes are no picture, so after the next start both logo records are dropped,
		// logoSmall is back at -1 and defaultSearch is set.
		BrowserCanvas.storeRecord(BrowserCanvas.logoSmall, new byte[] { 1, 2, 3 }, "b", false);
		BrowserCanvas.storeRecord(BrowserCanvas.logoLarge, new byte[] { 1, 2, 3 }, "b", false);
		BrowserCanvas.icons[0] = null;
		Emulator.start();
		assertEquals(-1, BrowserCanvas.logoSmall);
		assertTrue(BrowserCanvas.defaultSearch);
	}

	@Test
	public void aThemeFromTheServerSetsTheColoursAlsoAfterARestart() throws Exception {
		int standard = BrowserCanvas.colorTable[14];
		Emulator.open("127.0.0.1/theme", BrowserCanvas.homeUrl);
		assertEquals(0xdd0000, BrowserCanvas.colorTable[14]);
		Emulator.command(0, canvas);
		// The colour is set back by hand before the restart, so reading 0xdd0000 afterwards shows
		// it came from the saved state.
		BrowserCanvas.colorTable[14] = standard;
		canvas = Emulator.restart();
		assertEquals(0xdd0000, BrowserCanvas.colorTable[14]);
	}
}
