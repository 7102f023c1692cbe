/*
 * Drives the emulated browser against the ProxyStub in Emulator.proxy and checks how each kind of
 * proxy answer shows up in the client: a typed address, the terms page, feed subscriptions, a
 * compressed body, a missing page, a proxy that is down, and tags that set client state. All tests
 * share the static BrowserCanvas state and the one proxy, so a test that changes serverUrl sets it
 * back in a finally block. One test instead compares cropImage with the platform's own transformed
 * images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyPageTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}


	@Test
	public void typedAddressShowsTheProxysPage() throws Exception {
		PageLoader page = Emulator.open("127.0.0.1/", "http://127.0.0.1/");
		assertEquals("Stand-in home", page.displayTitle());
		assertTrue(Emulator.words(page), Emulator.words(page).indexOf("Welcome to the stand-in") != -1);
		assertTrue(page.linkTarget(page.nextItem(-1, false)).endsWith("/form"));
		assertTrue(page.getImageAt(0).getWidth() == 32);
		boolean asked = false;
		// The proxy records every request of the run, so the loop only asks that some request
		// carried this 'u' field; decode undoes the URL encoding but keeps '+' as itself.
		for (int i = 0; i < Emulator.proxy.requests.size(); i++) {
			asked |= "/obml/127.0.0.1/".equals(ProxyStub.decode(Emulator.proxy.requests.get(i).get('u')));
		}
		assertTrue(asked);
	}

	@Test
	public void thePageAskedForBeforeAcceptingTheTermsComesAfterThem() throws Exception {
		// With the terms not accepted the proxy is expected to answer with its terms page; the
		// answer to the eula: accept link names the first address as its own, so the client loads
		// the form page next.
		BrowserCanvas.eulaAccepted = false;
		assertEquals("Terms of use", Emulator.open("127.0.0.1/form", "http://127.0.0.1/form").displayTitle());
		assertEquals("Forms", Emulator.accept("http://127.0.0.1/form").displayTitle());
		assertTrue(BrowserCanvas.eulaAccepted);
	}

	@Test
	public void feedsAreSubscribedAndUnsubscribedOnTheFeedsPage() throws Exception {
		// The time suffix makes each typed address new; the proxy answers any feed: address with
		// its feeds page, shown as feed:start.
		PageLoader feeds = Emulator.open("feed:start//" + System.currentTimeMillis(), "feed:start");
		assertTrue(Emulator.links(feeds).indexOf("feed:subscribe?phone") != -1);
		Emulator.focusLink("feed:subscribe?phone");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("feed:start");
		Emulator.focusLink("/phone");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("http://127.0.0.1/phone");
		BrowserCanvas.mainCanvas.currentView.goBack(false);
		Emulator.waitFor("feed:start");
		Emulator.focusLink("feed:unsubscribe?phone");
		Emulator.key(Emulator.FIRE);
		// The unsubscribe link takes the feed out of the proxy's subscribed set again, so the page
		// offers Subscribe once more.
		assertTrue(Emulator.links(Emulator.waitFor("feed:start")).indexOf("feed:subscribe?phone") != -1);
	}

	@Test
	public void aCroppedImageIsTurnedAndMirroredAsThePhoneDoes() throws Exception {
		// Six distinct pixels in a 3x2 image make any misplaced pixel show, and the width check
		// catches the transforms that turn the image to 2x3.
		int[] pixels = { 0xff000001, 0xff000002, 0xff000003, 0xff000004, 0xff000005, 0xff000006 };
		Image image = Image.createRGBImage(pixels, 3, 2, false);
		for (int transform = 0; transform < 8; transform++) {
			Image ours = BrowserCanvas.cropImage(image, 0, 0, 3, 2, transform);
			Image phone = Image.createImage(image, 0, 0, 3, 2, transform);
			int[] got = new int[6], expected = new int[6];
			ours.getRGB(got, 0, ours.getWidth(), 0, 0, ours.getWidth(), ours.getHeight());
			phone.getRGB(expected, 0, phone.getWidth(), 0, 0, phone.getWidth(), phone.getHeight());
			assertEquals(phone.getWidth(), ours.getWidth());
			assertArrayEquals("transform " + transform, expected, got);
		}
	}

	@Test
	public void compressedPageReadsTheSame() throws Exception {
		PageLoader page = Emulator.open("127.0.0.1/big", "http://127.0.0.1/big");
		assertTrue(Emulator.words(page), Emulator.words(page).indexOf("Line 60 of a page") != -1);
	}

	@Test
	public void unknownAddressGivesTheErrorPage() throws Exception {
		PageLoader page = Emulator.open("127.0.0.1/nothing", "http://127.0.0.1/nothing");
		assertEquals("Not found", page.displayTitle());
	}

	@Test
	public void stoppedProxyShowsTheErrorAndTheBrowserGoesOn() throws Exception {
		// Port 0 takes a free port, and closing it at once leaves an address where nothing
		// listens.
		ProxyStub stopped = new ProxyStub(0, new File("stubs/site"));
		String address = "socket://127.0.0.1:" + stopped.port();
		stopped.stop();
		BrowserCanvas.serverUrl = address;
		try {
			Emulator.open("127.0.0.1/", BrowserCanvas.localUrl(70));
			assertTrue(BrowserCanvas.mainCanvas.messageText, BrowserCanvas.mainCanvas.messageText.indexOf("(error: 3.") != -1);
		} finally {
			// The running proxy is set back even when the assertion fails, so the last open and
			// later tests still reach it.
			BrowserCanvas.serverUrl = "socket://127.0.0.1:" + Emulator.proxy.port();
		}
		assertEquals("Forms", Emulator.open("127.0.0.1/form", "http://127.0.0.1/form").displayTitle());
	}

	@Test
	public void tagsThatChangeTheClientsStateAreTaken() throws Exception {
		PageLoader home = Emulator.open("127.0.0.1/", "http://127.0.0.1/");
		assertEquals("stand-in", BrowserCanvas.storedValues[0]);
		assertEquals(1, home.securityLevel);
		assertEquals("Stand-in certificate", home.fields[7]);
		assertEquals(Display.commands[11], Emulator.open("127.0.0.1/echo", "http://127.0.0.1/echo").rightCommand);
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		assertEquals("stand-in", Emulator.proxy.requests.get(Emulator.proxy.requests.size() - 1).get('h'));
	}
}
