/*
 * Changes settings on the settings page with emulated keys, then checks four things. Save applies
 * the changes, and loadState reads them back. A state record of the previous version gives up only
 * its server value. The connection wizard picks a proxy that answers and reports when none does.
 * The about page shows the traffic count and resets it. The server list read at class start and
 * the changed settings are put back and saved after the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
	private static Display canvas;
	private static String[] servers;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
		servers = BrowserCanvas.servers;
	}

	@AfterClass
	public static void restore() throws Exception {
		// Settings are applied before refreshLayout and saved last, so both the screen and the
		// stored record drop the test's values.
		BrowserCanvas.servers = servers;
		BrowserCanvas.serverUrl = servers[3];
		BrowserCanvas.fullScreen = BrowserCanvas.smallFontMode = false;
		BrowserCanvas.timeZoneHours = BrowserCanvas.timeZoneMinutes = 0;
		BrowserCanvas.applySettings();
		canvas.refreshLayout();
		BrowserCanvas.saveSettings();
	}

	/** Opens the options of the select field name and picks the option at index. */
	static void choose(String name, int index) throws Exception {
		Emulator.focus(name, 115);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.localUrl(118));
		BrowserCanvas view = canvas.currentView;
		// Steps DOWN or UP one option at a time until the focused item's index equals index, then
		// FIRE goes back to the settings page.
		for (int now; (now = view.loader.findItemIndex(view.currentItem)) != index;) {
			Emulator.key(now < index ? Emulator.DOWN : Emulator.UP);
		}
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.localUrl(73));
	}

	@Test
	public void settingsAreAppliedAndKeptAcrossARestart() throws Exception {
		boolean images = BrowserCanvas.showImages;
		canvas.navigate(BrowserCanvas.localUrl(73));
		Emulator.waitFor(BrowserCanvas.localUrl(73));
		Emulator.focus("I", 99);
		Emulator.key(Emulator.FIRE);
		choose("F", 0);
		Emulator.focus("2", 99);
		Emulator.key(Emulator.FIRE);
		int hour = Display.calendar(false, false).get(Calendar.HOUR_OF_DAY);
		// The option index is twice the hour three hours ahead, plus one from minute 30 on. At
		// 22:40, (22 + 3) % 24 = 1, so the index is 1 * 2 + 1 = 3, and the clock check after Save
		// expects hour 01.
		choose("Z", (hour + 3) % 24 * 2 + (Display.calendar(false, false).get(Calendar.MINUTE) >= 30 ? 1 : 0));
		int lineHeight = BrowserCanvas.plainFont.getHeight();
		boolean small = BrowserCanvas.smallFontMode;
		Emulator.command(7, canvas);
		Emulator.waitFor(BrowserCanvas.homeUrl);
		assertEquals(!images, BrowserCanvas.showImages);
		assertTrue(BrowserCanvas.fullScreen);
		assertTrue(BrowserCanvas.smallFontMode);
		assertTrue(BrowserCanvas.plainFont.getHeight() <= lineHeight);
		assertEquals((hour + 3) % 24, Integer.parseInt(Display.formatTime(-1, true, null).substring(0, 2)));

		int zone = BrowserCanvas.timeZoneHours;
		// The fields are set back before loadState, so each assertion below can only pass if the
		// value came from the saved record.
		BrowserCanvas.showImages = images;
		BrowserCanvas.fullScreen = false;
		BrowserCanvas.smallFontMode = small;
		BrowserCanvas.timeZoneHours = 0;
		BrowserCanvas.loadState();
		assertEquals(!images, BrowserCanvas.showImages);
		assertTrue(BrowserCanvas.fullScreen);
		assertTrue(BrowserCanvas.smallFontMode);
		assertEquals(zone, BrowserCanvas.timeZoneHours);
	}

	@Test
	public void anOlderStateVersionKeepsOnlyTheServerValue() throws Exception {
		// This 64-char value follows a version byte one below STATE_VERSION, 5 zero bytes, the
		// string old and 6 zero bytes. loadState must take it into storedValues[1] and leave
		// fontSize as it was.
		String value = "0123456789012345678901234567890123456789012345678901234567890123";
		java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(record);
		out.writeByte(BrowserCanvas.STATE_VERSION - 1);
		out.write(new byte[5]);
		out.writeUTF("old");
		out.write(new byte[6]);
		out.writeUTF(value);
		BrowserCanvas.saveRecords(BrowserCanvas.RS_STATE, record.toByteArray(), null);
		int size = BrowserCanvas.fontSize;
		BrowserCanvas.loadState();
		assertEquals(value, BrowserCanvas.storedValues[1]);
		assertEquals(size, BrowserCanvas.fontSize);
		// Saving the current settings makes the record current-version again for later loads.
		BrowserCanvas.saveSettings();
	}

	@Test
	public void setupFindsTheRunningProxyAndReportsAStoppedOne() throws Exception {
		ProxyStub stopped = new ProxyStub(0, new File("stubs/site"));
		String closed = "socket://127.0.0.1:" + stopped.port();
		stopped.stop();
		String running = "socket://127.0.0.1:" + Emulator.proxy.port();
		// The first two addresses are closed, so the wizard has to try past them to reach a
		// running one; the new serverAnswers array starts at zero.
		BrowserCanvas.servers = new String[] { closed, closed, running, running };
		BrowserCanvas.serverAnswers = new int[4];
		setup();
		assertEquals(running, BrowserCanvas.serverUrl);
		assertTrue(Emulator.words(canvas.currentView.loader).indexOf(BrowserCanvas.text(132)) != -1);

		BrowserCanvas.servers = new String[] { closed, closed, closed, closed };
		BrowserCanvas.serverAnswers = new int[4];
		setup();
		assertTrue(Emulator.words(canvas.currentView.loader).indexOf(BrowserCanvas.text(134)) != -1);
		// serverUrl is put back to the running proxy, whatever the all-closed run left set, so
		// later tests reach it.
		BrowserCanvas.serverUrl = running;
	}

	/** Follows the connection setup link of the settings page and waits for the wizard's result. */
	static void setup() throws Exception {
		canvas.navigate(BrowserCanvas.localUrl(73));
		Emulator.waitFor(BrowserCanvas.localUrl(73));
		Emulator.focusLink(BrowserCanvas.localUrl(80));
		Emulator.key(Emulator.FIRE);
		// the wizard shows its progress at the same address before its result
		for (int i = 0; i < 200 && Emulator.words(Emulator.waitFor(BrowserCanvas.localUrl(80))).indexOf(BrowserCanvas.text(129)) != -1; i++) {
			Thread.sleep(25);
		}
	}

	@Test
	public void aboutPageCountsTrafficAndResetsIt() throws Exception {
		Emulator.open("127.0.0.1/", "http://127.0.0.1/");
		// Loading one page through the proxy must count bytes both ways before the about page can
		// show them.
		assertTrue(BrowserCanvas.trafficSent > 0);
		assertTrue(BrowserCanvas.trafficReceived > 0);
		canvas.navigate(BrowserCanvas.localUrl(89));
		PageLoader about = Emulator.waitFor(BrowserCanvas.localUrl(89));
		assertTrue(Emulator.words(about).indexOf(BrowserCanvas.formatSize(BrowserCanvas.trafficReceived)) != -1);
		Emulator.focusLink(BrowserCanvas.localUrl(108));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.localUrl(108));
		assertEquals(0, BrowserCanvas.trafficSent);
		// After the reset the page at localUrl(108) must show a size of 0 B.
		assertFalse(Emulator.words(canvas.currentView.loader).indexOf("0 B") == -1);
	}
}
