/*
 * Drives the emulated browser through its bookmarks: adding pages through the add form, listing
 * them, and opening, editing, reordering and deleting them. It also checks that the stored copy
 * follows each change. Both tests share one Display and its current view, taken once from
 * Emulator.start, and the static bookmarks vector. The start method empties that vector first. The
 * helpers add and list each navigate to a local page and wait for its layout before acting on it,
 * so every call leaves the browser on a page the next step can rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkTest {
	private static Display canvas;
	private static BrowserCanvas view;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
		view = canvas.currentView;
		// Bookmarks left in the same JVM by earlier tests would shift the indexes and counts
		// asserted below.
		BrowserCanvas.bookmarks.removeAllElements();
	}


	/** Adds the page at the address as a bookmark through the add form, with the title typed in. */
	static void add(String address, String title) throws Exception {
		// The page is shown first, and the final wait expects to be back on it once the form is
		// sent.
		Emulator.open(address, "http://" + address);
		canvas.navigate(BrowserCanvas.localUrl(90));
		Emulator.waitFor(BrowserCanvas.localUrl(90));
		// The focus moves down to the field named t of kind 120, and FIRE opens the input box that
		// type fills and confirms.
		Emulator.focus("t", 120);
		Emulator.key(Emulator.FIRE);
		Emulator.type(title);
		Emulator.command(7, canvas);
		Emulator.waitFor("http://" + address);
	}

	/** Opens the bookmark list and focuses the bookmark at index. */
	static PageLoader list(int index) throws Exception {
		canvas.navigate(BrowserCanvas.localUrl(97));
		PageLoader page = Emulator.waitFor(BrowserCanvas.localUrl(97));
		// The index picks an entry of the page's itemOffsets, and the tests treat it as the
		// bookmark at that position.
		view.setCurrentItem(page.itemOffsets[index]);
		return page;
	}

	static String address(int index) {
		// Element 0 of a bookmark entry is its address, and element 1 is its title.
		return (String) BrowserCanvas.bookmarkAt(index)[0];
	}

	@Test
	public void theFirstRunListHoldsCallAndUploadAPhoto() {
		// With no store named, loadList yields the first-run list, whose entries are Object[]
		// pairs of address and title.
		Vector list = PageLoader.loadList(false, null, 1);
		assertEquals(2, list.size());
		assertEquals(BrowserCanvas.localUrl(88), ((Object[]) list.elementAt(0))[0]);
		assertEquals(BrowserCanvas.text(102), ((Object[]) list.elementAt(0))[1]);
		assertEquals(BrowserCanvas.localUrl(117), ((Object[]) list.elementAt(1))[0]);
		assertEquals(BrowserCanvas.text(146), ((Object[]) list.elementAt(1))[1]);
	}

	@Test
	public void addOpenEditDialMoveAndDelete() throws Exception {
		add("127.0.0.1/form", "My forms");
		add("127.0.0.1/echo", "");
		// This address is already stored, so the list stays at two entries and the first title
		// stays My forms rather than Twice.
		add("127.0.0.1/form", "Twice");
		Vector bookmarks = BrowserCanvas.bookmarks;
		assertEquals(2, bookmarks.size());
		assertEquals("My forms", BrowserCanvas.bookmarkAt(0)[1]);
		String listed = Emulator.links(list(1));
		assertTrue(listed, listed.indexOf("http://127.0.0.1/echo") != -1);

		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("http://127.0.0.1/echo");

		list(0);
		// Command 2 on the first bookmark leads to local page 68, and the test then edits that
		// bookmark on local page 102.
		Emulator.command(2, canvas);
		Emulator.waitFor(BrowserCanvas.localUrl(68));
		canvas.navigate(BrowserCanvas.localUrl(102));
		Emulator.waitFor(BrowserCanvas.localUrl(102));
		Emulator.focus("t", 120);
		Emulator.key(Emulator.FIRE);
		Emulator.type("Forms page");
		Emulator.focus("f", 99);
		Emulator.key(Emulator.FIRE);
		Emulator.command(7, canvas);
		Emulator.waitFor(BrowserCanvas.localUrl(97));
		assertEquals("Forms page", BrowserCanvas.bookmarkAt(0)[1]);
		// Ticking field f of kind 99 sets flag 1 on the entry, and checkFlag reads it back.
		assertTrue(PageLoader.checkFlag(BrowserCanvas.bookmarkAt(0), 1));

		// The key pair star then 1 opens the first bookmark's address without going through the
		// list.
		Emulator.key('*');
		Emulator.key('1');
		Emulator.waitFor("http://127.0.0.1/form");

		list(0);
		// Local page 98 with the first entry focused leaves the form page at index 0, while 99
		// moves it to index 1. Page 99 on the last entry keeps it at index 1.
		canvas.navigate(BrowserCanvas.localUrl(98));
		assertEquals("http://127.0.0.1/form", address(0));
		list(0);
		canvas.navigate(BrowserCanvas.localUrl(99));
		assertEquals("http://127.0.0.1/form", address(1));
		list(1);
		canvas.navigate(BrowserCanvas.localUrl(99));
		assertEquals("http://127.0.0.1/form", address(1));
		// The copy stored under bm is reordered too, with the edited title now in second place.
		Vector saved = PageLoader.loadList(true, "bm", 1);
		assertEquals(2, saved.size());
		assertEquals("Forms page", ((Object[]) saved.elementAt(1))[1]);

		list(0);
		// Local page 100 removes the focused entry from memory and from the store alike.
		canvas.navigate(BrowserCanvas.localUrl(100));
		assertEquals(1, bookmarks.size());
		assertEquals(1, PageLoader.loadList(true, "bm", 1).size());
	}
}
