/*
 * Exercises the menus and local pages: the soft-key menu and its items, hash shortcuts, help and
 * support pages, error pages, exit and restart, feeds, full-screen soft keys and saved pages. Menu
 * pages show in menuView, which Emulator.waitFor also checks, and choose moves that view's focus.
 * The tests share one Display, and each starts from whatever page the previous one left, so most
 * open a known page first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	private static Display canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
	}


	/** Chooses the item of the shown menu that links to the address. */
	static void choose(String address) {
		BrowserCanvas menu = canvas.menuView;
		// After 20 presses it fires whatever is focused, so a missing address opens some other
		// item and the wait that follows fails.
		for (int i = 0; i < 20 && !address.equals(menu.loader.linkTarget(menu.currentItem)); i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.FIRE);
	}

	@Test
	public void softKeyMenusOpenTheirItems() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		// Command 17 opens the main menu on local page 66.
		Emulator.command(17, canvas);
		String main = Emulator.links(Emulator.waitFor(BrowserCanvas.localUrl(66)));
		for (int id : new int[] { 81, 97, 67 }) {
			assertTrue(main, main.indexOf(BrowserCanvas.localUrl(id) + "\n") != -1);
		}
		choose(BrowserCanvas.localUrl(67));
		Emulator.waitFor(BrowserCanvas.localUrl(67));
		choose(BrowserCanvas.localUrl(77));
		PageLoader info = Emulator.waitFor(BrowserCanvas.localUrl(77));
		assertTrue(Emulator.words(info).indexOf("Forms") != -1);
		// Command 4 closes the menu pages and returns to the form. From the main menu it closes at
		// once, so the URL can be read without a wait.
		Emulator.command(4, canvas);
		Emulator.waitFor("http://127.0.0.1/form");
		Emulator.command(17, canvas);
		Emulator.waitFor(BrowserCanvas.localUrl(66));
		Emulator.command(4, canvas);
		assertEquals("http://127.0.0.1/form", canvas.currentView.loader.url());
	}

	@Test
	public void hashShortcutsDoWhatTheShortcutsPageSays() throws Exception {
		// Each pair is the key pressed after hash and the local page that key must open.
		int[][] shortcuts = { { '2', 97 }, { '5', 87 }, { '8', 73 }, { '4', 65 } };
		for (int i = 0; i < shortcuts.length; i++) {
			Emulator.key('#');
			// Hash only opens the shortcut menu, and the next key closes it and acts.
			assertTrue(canvas.menuVisible);
			Emulator.key(shortcuts[i][0]);
			assertFalse(canvas.menuVisible);
			Emulator.waitFor(BrowserCanvas.localUrl(shortcuts[i][1]));
		}
		Emulator.key('#');
		Emulator.key('1');
		// Hash then 1 shows a text box, which appears on the event thread, so the test polls for
		// it before leaving it with command 11.
		for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof TextBox); i++) {
			Thread.sleep(20);
		}
		assertTrue(canvas.display.getCurrent() instanceof TextBox);
		Emulator.command(11, canvas.display.getCurrent());
		Emulator.key('#');
		// FIRE after hash closes the menu without opening a page to wait for.
		Emulator.key(Emulator.FIRE);
		assertFalse(canvas.menuVisible);
	}

	@Test
	public void helpLeadsToSupportAndTheShortcutList() throws Exception {
		canvas.navigate(BrowserCanvas.localUrl(74));
		String help = Emulator.links(Emulator.waitFor(BrowserCanvas.localUrl(74)));
		assertTrue(help, help.indexOf(BrowserCanvas.localUrl(75)) != -1);
		Emulator.focusLink(BrowserCanvas.localUrl(76));
		Emulator.key(Emulator.FIRE);
		String list = Emulator.words(Emulator.waitFor(BrowserCanvas.localUrl(76)));
		assertTrue(list, list.indexOf("#, 8: ") != -1 && list.indexOf(BrowserCanvas.text(9)) != -1);
		// The id takes 103 and then 106. Each of these pages sets command 5 as its left command,
		// and command 6 leaves it.
		for (int id = 103; id <= 106; id += 3) {
			canvas.navigate(BrowserCanvas.localUrl(id));
			assertEquals(Display.commands[5], Emulator.waitFor(BrowserCanvas.localUrl(id)).leftCommand);
			Emulator.command(6, canvas);
		}
		// showError puts the message on local page 70.
		canvas.showError("Something failed");
		assertTrue(Emulator.words(Emulator.waitFor(BrowserCanvas.localUrl(70))).indexOf("Something failed") != -1);
	}

	@Test
	public void exitInTheMenuSavesAndEndsTheProgram() throws Exception {
		Emulator.open("127.0.0.1/left-at-exit", "http://127.0.0.1/left-at-exit");
		Emulator.command(17, canvas);
		Emulator.waitFor(BrowserCanvas.localUrl(66));
		choose(BrowserCanvas.localUrl(79));
		try {
			// Once the program has ended its timer is cancelled, so scheduling throws
			// IllegalStateException. A schedule that succeeds fails the test.
			canvas.timer.schedule(new java.util.TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the program still runs");
		} catch (IllegalStateException ended) {
		}
		// Restarting keeps the record stores, so the history saved at exit starts with the page
		// left open.
		canvas = Emulator.restart();
		assertEquals("http://127.0.0.1/left-at-exit", ((Object[]) canvas.currentView.historyStack.elementAt(0))[0]);
	}

	@Test
	public void starZeroOpensTheFeeds() throws Exception {
		Emulator.key('*');
		Emulator.key('0');
		assertEquals("Feeds", Emulator.waitFor("feed:start").displayTitle());
	}

	@Test
	public void inFullScreenTheSoftKeysRunTheShownPagesCommands() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		Emulator.open("127.0.0.1/big", "http://127.0.0.1/big");
		// fullScreen is static, so the finally block resets it and lays the canvas out again for
		// later tests.
		BrowserCanvas.fullScreen = true;
		canvas.refreshLayout();
		try {
			Emulator.key(-6);
			Emulator.waitFor(BrowserCanvas.localUrl(66));
			// Two presses of key -7 end on the form page, the page before big.
			Emulator.key(-7);
			Emulator.key(-7);
			Emulator.waitFor("http://127.0.0.1/form");
		} finally {
			BrowserCanvas.fullScreen = false;
			canvas.refreshLayout();
		}
	}

	@Test
	public void aSavedPageIsShownAgainFromItsCopy() throws Exception {
		Emulator.open("127.0.0.1/echo", "http://127.0.0.1/echo");
		Emulator.key('#');
		// Hash then 0 saves the page, and the copy shown keeps the title You sent with local page
		// 78 in fields[4].
		Emulator.key('0');
		PageLoader saved = Emulator.waitFor("http://127.0.0.1/echo");
		assertEquals(BrowserCanvas.localUrl(78), saved.fields[4]);
		assertEquals("You sent", saved.displayTitle());
	}
}
