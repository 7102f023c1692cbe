import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LicenceTest {
	private static ProxyStub proxy;
	private static Display canvas;

	@BeforeClass
	public static void startProxy() throws Exception {
		proxy = new ProxyStub(0, new File("stubs/site")).startHttp(0).start();
		canvas = Emulator.start();
	}

	@AfterClass
	public static void stopProxy() throws Exception {
		BrowserCanvas.serverUrl = BrowserCanvas.servers[3];
		proxy.stop();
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
		BrowserCanvas.serverUrl = "http://127.0.0.1:" + proxy.httpPort() + "/";
		canvas.navigate("127.0.0.1/");
		Emulator.waitFor(BrowserCanvas.localUrl(70));
		assertEquals(BrowserCanvas.text(143), canvas.messageText);
		assertEquals(2, proxy.refusals);
		BrowserCanvas.serverUrl = "socket://127.0.0.1:" + proxy.port();
		assertEquals("Stand-in home", Emulator.open("127.0.0.1/", "http://127.0.0.1/").displayTitle());
	}

	@Test
	public void digestAndHmacMatchTheirPublishedVectors() {
		BrowserCanvas digest = new BrowserCanvas(0, 0);
		byte[] out = new byte[32];
		digest.updateData("abc".getBytes(), 0, 3);
		digest.digestInto(out, 0);
		assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), out);
		byte[] data = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes();
		digest.updateData(data, 0, data.length);
		digest.digestInto(out, 0);
		assertArrayEquals(hex("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"), out);

		// RFC 4231 test case 2, with the key zero-padded to 32 bytes as every key here is
		byte[] key = new byte[32];
		System.arraycopy("Jefe".getBytes(), 0, key, 0, 4);
		BrowserCanvas hmac = new BrowserCanvas(key, 0);
		byte[] text = "what do ya want for nothing?".getBytes();
		hmac.encodeBytes(text, 0, text.length);
		hmac.finishDigest(out, 0);
		assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"), out);
	}

	@Test
	public void theStreamCipherGivesBackWhatItHid() {
		byte[] key = hex("0102030405060708090a0b0c0d0e0f10");
		byte[] text = "a secret page stream".getBytes();
		byte[] copy = text.clone();
		new BrowserCanvas(key).transform(copy, 0, copy.length);
		assertTrue(!new String(copy).equals(new String(text)));
		new BrowserCanvas(key).transform(copy, 0, copy.length);
		assertArrayEquals(text, copy);
	}

	@Test
	public void aLicenceOutsideItsWindowOrWithAWrongSignatureIsRefused() {
		int[] server = new int[] { 1, 2, 3 };
		long now = System.currentTimeMillis();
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
