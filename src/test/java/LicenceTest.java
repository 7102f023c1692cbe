/*
 * Checks the HTTP proxy's refusal path and the cryptographic pieces on BrowserCanvas. These cover
 * the digest MAC against published vectors, the stream cipher's round trip, and the rejection of
 * key offers through setKeys, validateExpiry and openSession. The tests change serverUrl, and
 * restore sets it back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LicenceTest {
	private static Display canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
	}

	@AfterClass
	public static void restore() throws Exception {
		BrowserCanvas.serverUrl = BrowserCanvas.servers[3];
	}

	static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	@Test
	public void theHttpProxyRefusesAndTheSocketServerStillWorks() throws Exception {
		int refusals = Emulator.proxy.refusals;
		BrowserCanvas.serverUrl = "http://127.0.0.1:" + Emulator.proxy.httpPort() + "/";
		canvas.navigate("127.0.0.1/");
		// The proxy is expected to refuse twice. The browser should then show local page 70, the
		// page showError opens, with message 143.
		Emulator.waitFor(BrowserCanvas.localUrl(70));
		assertEquals(BrowserCanvas.text(143), canvas.messageText);
		assertEquals(refusals + 2, Emulator.proxy.refusals);
		// Switching back to the socket address must let pages load again.
		BrowserCanvas.serverUrl = "socket://127.0.0.1:" + Emulator.proxy.port();
		assertEquals("Stand-in home", Emulator.open("127.0.0.1/", "http://127.0.0.1/").displayTitle());
	}

	static byte[] hmac(byte[] key, String text) {
		byte[] padded = new byte[32];
		// Keys are zero-padded to 32 bytes, so a longer key would make arraycopy throw.
		// text.length() serves as the byte count only because these texts are ASCII.
		System.arraycopy(key, 0, padded, 0, key.length);
		BrowserCanvas mac = new BrowserCanvas(padded, 0);
		mac.encodeBytes(text.getBytes(), 0, text.length());
		byte[] out = new byte[32];
		mac.finishDigest(out, 0);
		return out;
	}

	/** RFC 4231 cases 1 and 2 (keys of at most 32 bytes, as every key here is), over the SHA-256 digest. */
	@Test
	public void digestAndHmacMatchTheirPublishedVectors() {
		assertArrayEquals(hex("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7"),
				hmac(hex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "Hi There"));
		assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
				hmac("Jefe".getBytes(), "what do ya want for nothing?"));
	}

	@Test
	public void theStreamCipherGivesBackWhatItHid() {
		byte[] key = hex("0102030405060708090a0b0c0d0e0f10");
		byte[] text = "a secret page stream".getBytes();
		byte[] copy = text.clone();
		// Each pass uses a new instance with the same key, so both passes start from the same
		// state. The first pass must change the text.
		new BrowserCanvas(key).transform(copy, 0, copy.length);
		assertTrue(!new String(copy).equals(new String(text)));
		new BrowserCanvas(key).transform(copy, 0, copy.length);
		assertArrayEquals(text, copy);
	}

	@Test
	public void aLicenceOutsideItsWindowOrWithAWrongSignatureIsRefused() {
		int[] server = new int[] { 1, 2, 3 };
		long now = System.currentTimeMillis();
		// Three offers that openSession must refuse by returning -1: one expiring 22 days ahead,
		// one with a three-int key expiring in a day, and one that expired a second ago.
		BrowserCanvas.setKeys(new byte[16], new int[64], server, now + 22L * 86400000L);
		BrowserCanvas.validateExpiry();
		assertEquals(0, BrowserCanvas.openSession() + 1);
		BrowserCanvas.setKeys(new byte[16], new int[] { 5, 6, 7 }, server, now + 86400000L);
		BrowserCanvas.validateExpiry();
		assertEquals(0, BrowserCanvas.openSession() + 1);
		BrowserCanvas.setKeys(new byte[16], new int[64], server, now - 1000L);
		BrowserCanvas.validateExpiry();
		assertEquals(0, BrowserCanvas.openSession() + 1);
	}
}
