/*
 * Checks the connection and licence code. An HTTP proxy address is refused while the socket one
 * still works. The digest, keyed MAC and stream cipher in BrowserCanvas must give their published
 * outputs. Licences outside their window or with a wrong signature must not open a session. The
 * tests change the static serverUrl, so restore puts entry 3 of servers back after the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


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
		// Each byte comes from two hex digits, and an odd last digit is dropped.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	@Test
	public void theHttpProxyRefusesAndTheSocketServerStillWorks() throws Exception {
		// Refusals are counted from here, because earlier tests may already have added some.
		int refusals = Emulator.proxy.refusals;
		BrowserCanvas.serverUrl = "http://127.0.0.1:" + Emulator.proxy.httpPort() + "/";
		canvas.navigate("127.0.0.1/");
		// The refused load ends on local page 70 with text 143 as its message, after two refusals.
		Emulator.waitFor(BrowserCanvas.localUrl(70));
		assertEquals(BrowserCanvas.text(143), canvas.messageText);
		assertEquals(refusals + 2, Emulator.proxy.refusals);
		BrowserCanvas.serverUrl = "socket://127.0.0.1:" + Emulator.proxy.port();
		assertEquals("Stand-in home", Emulator.open("127.0.0.1/", "http://127.0.0.1/").displayTitle());
	}

	static byte[] hmac(byte[] key, String text) {
		byte[] padded = new byte[32];
		// The key is copied into a zeroed 32-byte buffer, and arraycopy throws for a longer key.
		System.arraycopy(key, 0, padded, 0, key.length);
		// The constructor with the padded key and 0 sets up the keyed state, encodeBytes feeds the
		// message, and finishDigest writes 32 bytes.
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

	/** RFC 6229: the key stream of the 40-bit key 0102030405 from its start. */
	@Test
	public void theStreamCipherMatchesItsPublishedVector() {
		byte[] stream = new byte[16];
		// The input is all zeros, so the output is compared directly with the expected key stream.
		new BrowserCanvas(hex("0102030405")).transform(stream, 0, stream.length);
		assertArrayEquals(hex("b2396305f03dc027ccc3524a0a1118a8"), stream);
	}

	/** An empty signature is not checked, so only the 21-day window refuses these; a wrong one is refused inside it. */
	@Test
	public void aLicenceOutsideItsWindowOrWithAWrongSignatureIsRefused() {
		long now = System.currentTimeMillis();
		// Twenty-two days ahead lies past the 21-day window.
		BrowserCanvas.setKeys(new byte[16], new int[0], BrowserCanvas.scratchInts, now + 22L * 86400000L);
		BrowserCanvas.validateExpiry();
		assertEquals(-1, BrowserCanvas.openSession());
		// An expiry already past is refused as well.
		BrowserCanvas.setKeys(new byte[16], new int[0], BrowserCanvas.scratchInts, now - 1000L);
		BrowserCanvas.validateExpiry();
		assertEquals(-1, BrowserCanvas.openSession());
		// One day ahead is inside the window, so only the signature 5, 6, 7 causes the refusal.
		BrowserCanvas.setKeys(new byte[16], new int[] { 5, 6, 7 }, BrowserCanvas.scratchInts, now + 86400000L);
		BrowserCanvas.validateExpiry();
		assertEquals(-1, BrowserCanvas.openSession());
	}
}
