/*
 * Checks what the emulated browser hands to the phone: calls from the dial page and page links,
 * SMS messages and plain links. start() runs the emulator once and registers a listener for each
 * MicroEmulator message, which keeps the requested address. Tests then poll that shared list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class PhoneTest {
	/**
	 * The browser canvas returned by Emulator.start(), shared by both tests.
	 */
	private static Display canvas;
	/** What the MIDlet asked MicroEmulator to hand to the phone. */
	private static final Vector requests = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				// Keeps only the text after the last space, so a message ending in "tel:5557777"
				// gives "tel:5557777"; text with no space is kept whole, since -1 + 1 is 0.
				requests.addElement(text.substring(text.lastIndexOf(' ') + 1));
			}
		});
	}


	static void waitForRequest(String url) throws InterruptedException {
		// Polls at most 100 times, 20 ms apart, so it waits about two seconds.
		for (int i = 0; i < 100 && !requests.contains(url); i++) {
			Thread.sleep(20);
		}
		// On failure the message lists every request seen so far.
		assertTrue(requests + "", requests.contains(url));
	}

	/** Dials the number from the call page. */
	static void dial(String number) throws Exception {
		// Opens the call page, moves to the "tno" field (tag 120), opens it with FIRE, types the
		// number and confirms with command 8.
		canvas.navigate(BrowserCanvas.localUrl(88));
		Emulator.waitFor(BrowserCanvas.localUrl(88));
		Emulator.focus("tno", 120);
		Emulator.key(Emulator.FIRE);
		Emulator.type(number);
		Emulator.command(8, canvas);
	}

	@Test
	public void callPageDialsAndRefusesAShortNumber() throws Exception {
		dial("12");
		dial("5557777");
		waitForRequest("tel:5557777");
		// The short number is only checked after the longer number's request has arrived.
		assertTrue(!requests.contains("tel:12"));
	}

	@Test
	public void phoneSmsAndHandedLinksOfAPage() throws Exception {
		Emulator.open("127.0.0.1/phone", "http://127.0.0.1/phone");
		Emulator.key(Emulator.FIRE);
		String call = Emulator.words(Emulator.waitFor(BrowserCanvas.localUrl(104)));
		assertTrue(call, call.indexOf("Call 5551234?") != -1);
		Emulator.command(5, canvas);
		waitForRequest("tel:5551234");

		Emulator.waitFor("http://127.0.0.1/phone");
		Emulator.focusLink("Hello from the stand-in");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(BrowserCanvas.localUrl(105));
		assertEquals("5550000", canvas.composeTo);
		assertEquals("Greeting", canvas.composeSubject);
		Emulator.command(5, canvas);
		// The SMS connection records what it sends; it is polled the same way as the requests.
		for (int i = 0; i < 100 && org.microemu.cldc.sms.Connection.sent.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(org.microemu.cldc.sms.Connection.sent.contains("sms://5550000: Hello from the stand-in"));

		Emulator.waitFor("http://127.0.0.1/phone");
		Emulator.focusLink("/index");
		Emulator.key(Emulator.FIRE);
		waitForRequest("http://127.0.0.1/index");
	}
}
