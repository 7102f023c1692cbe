/*
 * Reads bytes in one of two modes chosen by the constructor. The one-argument form decodes DEFLATE
 * blocks bit by bit, least significant bit first, and keeps a 32 KiB window for back-references.
 * The two-argument form passes the proxy's bytes straight through until retryRequested reads a
 * first byte other than 1; after that, each block is deciphered and its MAC is checked before any
 * of its bytes are returned. bytesRead counts every byte that read returns.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * With one argument: inflates a raw DEFLATE stream, decoding on the trees of BrowserCanvas.buildTable.
 * With two: the answer of the HTTP proxy, plain in plain mode, else a key offer or an encrypted page.
 */
public final class LimitedInputStream extends InputStream {
	/**
	 * Base lengths for symbols 257 to 285, indexed by symbol minus 257. For example, symbol 266 is
	 * index 9, with base 13 and (9-4)>>2 = 1 extra bit, so it gives a length of 13 or 14.
	 */
	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
			67, 83, 99, 115, 131, 163, 195, 227, 258 };
	/**
	 * Base distances for codes 0 to 29. For example, code 5 has base 7 and (5-2)>>1 = 1 extra bit,
	 * so it gives a distance of 7 or 8.
	 */
	private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
			769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
	private static final byte[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	public int bytesRead;
	/**
	 * In inflate mode, 1 means a block header is due, 0 means decoding is inside a block, and -1
	 * means the stream is finished. read ignores this field in proxy mode.
	 */
	public int state;
	private InputStream in;
	private boolean inflate;
	private int bits, bitCount;
	private boolean last;
	/**
	 * The number of bytes left in the current stored block, or -1 while a compressed block is
	 * being decoded.
	 */
	private int stored = -1;
	private byte[] window = new byte[32768];
	private int pos, copyLength, copyDistance;
	private short[] literals = new short[1200], distances = new short[200];
	private boolean encrypted;
	private byte[] block = new byte[0];
	private int blockPos, sequence;

	public LimitedInputStream(InputStream in) {
		this.in = in;
		inflate = true;
		state = 1;
	}

	public LimitedInputStream(InputStream in, int state) {
		this.in = in;
		this.state = state;
	}

	/**
	 * Reads what the proxy answers first. 1 is an offer of keys (a key, the signature, the server's
	 * public key and the expiry), which is taken, and the request has to be sent again; 0 is an
	 * encrypted page, read from here on block by block.
	 */
	public boolean retryRequested() throws IOException {
		DataInputStream data = new DataInputStream(in);
		if (data.readUnsignedByte() != 1) {
			encrypted = true;
			return false;
		}
		byte[] key = new byte[data.readUnsignedByte()];
		data.readFully(key);
		int[][] keys = new int[2][];
		for (int k = 0; k < 2; k++) {
			keys[k] = new int[data.readUnsignedShort()];
			for (int i = 0; i < keys[k].length; i++) {
				keys[k][i] = data.readInt();
			}
		}
		BrowserCanvas.setKeys(key, keys[0], keys[1], data.readLong());
		return true;
	}

	/** The next byte of an encrypted page: blocks made as BrowserCanvas.writeChunk makes them. */
	private int decrypt() throws IOException {
		if (blockPos == block.length) {
			DataInputStream data = new DataInputStream(in);
			byte[] head = new byte[32];
			// If the input ends cleanly before a block starts, the page ends with -1. If it ends
			// inside a block, readFully throws.
			if (data.read(head, 4, 1) < 1) {
				return -1;
			}
			data.readFully(head, 5, 2);
			BrowserCanvas.footerCipher.transform(head, 4, 3);
			// The block length is big-endian in head[5] and head[6], so 0x01 followed by 0x2C
			// gives 300. head[4] is used only as MAC input.
			block = new byte[(head[5] & 255) << 8 | head[6] & 255];
			data.readFully(block);
			BrowserCanvas.footerCipher.transform(block, 0, block.length);
			byte[] mac = new byte[32];
			data.readFully(mac);
			BrowserCanvas.footerCipher.transform(mac, 0, 32);
			// The MAC covers the block counter in head[0..3], the three header bytes and the
			// block. finishDigest then overwrites head with the 32-byte result so it can be
			// compared with the received MAC.
			BrowserCanvas.writeInt(sequence++, head, 0);
			BrowserCanvas.tailCipher.encodeBytes(head, 0, 7);
			BrowserCanvas.tailCipher.encodeBytes(block, 0, block.length);
			BrowserCanvas.tailCipher.finishDigest(head, 0);
			for (int i = 0; i < 32; i++) {
				if (head[i] != mac[i]) {
					throw new IOException("bad block");
				}
			}
			blockPos = 0;
			// Recursing instead of returning block[0] directly also handles a zero-length block,
			// because the call then reads the next block.
			return decrypt();
		}
		return block[blockPos++] & 255;
	}

	private int bit() throws IOException {
		if (bitCount == 0) {
			bits = in.read();
			if (bits < 0) {
				throw new IOException("end of data");
			}
			bitCount = 8;
		}
		int b = bits & 1;
		bits >>= 1;
		bitCount--;
		return b;
	}

	private int bits(int n) throws IOException {
		int v = 0;
		for (int i = 0; i < n; i++) {
			v |= bit() << i;
		}
		return v;
	}

	/**
	 * Walks the table in pairs of entries starting from node 0, with each input bit choosing one
	 * entry of the pair. A negative entry is a leaf that holds the symbol in its low 15 bits.
	 */
	private int decode(short[] table) throws IOException {
		int node = 0;
		while (true) {
			int v = table[node + bit()];
			if (v < 0) {
				return v & 0x7fff;
			}
			node = v;
		}
	}

	private void startBlock() throws IOException {
		last = bit() == 1;
		int type = bits(2);
		if (type == 0) {
			// A stored block starts on a byte boundary, so any leftover bits are dropped. Its
			// two-byte length is little-endian, and the two bytes after it are skipped.
			bitCount = 0;
			stored = in.read() | in.read() << 8;
			in.read();
			in.read();
			return;
		}
		stored = -1;
		byte[] lengths = new byte[320];
		int nlit = 288, ndist = 30;
		if (type == 1) {
			for (int i = 0; i < 288; i++) {
				lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
			}
			for (int i = 0; i < 30; i++) {
				lengths[288 + i] = 5;
			}
		} else {
			nlit = bits(5) + 257;
			ndist = bits(5) + 1;
			int ncode = bits(4) + 4;
			byte[] codeLengths = new byte[19];
			for (int i = 0; i < ncode; i++) {
				codeLengths[ORDER[i]] = (byte) bits(3);
			}
			short[] codes = new short[40];
			BrowserCanvas.buildTable(codeLengths, 19, codes);
			// Literal and distance lengths share one array, so a repeat code can run from one part
			// into the other. Code 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10
			// zeros, and 18 writes 11 to 138 zeros.
			for (int i = 0; i < nlit + ndist;) {
				int sym = decode(codes);
				int repeat = 1;
				byte value = (byte) sym;
				if (sym == 16) {
					value = lengths[i - 1];
					repeat = 3 + bits(2);
				} else if (sym == 17) {
					value = 0;
					repeat = 3 + bits(3);
				} else if (sym == 18) {
					value = 0;
					repeat = 11 + bits(7);
				}
				while (repeat-- > 0) {
					lengths[i++] = value;
				}
			}
		}
		byte[] dist = new byte[32];
		// The distance lengths are copied to the front of their own array because buildTable takes
		// only an array and a count.
		System.arraycopy(lengths, type == 1 ? 288 : nlit, dist, 0, ndist);
		BrowserCanvas.buildTable(lengths, nlit, literals);
		BrowserCanvas.buildTable(dist, ndist, distances);
	}

	private int next() throws IOException {
		if (copyLength > 0) {
			copyLength--;
			return put(window[(pos - copyDistance) & 32767]);
		}
		while (true) {
			if (state == 1) {
				startBlock();
				state = 0;
			}
			if (stored >= 0) {
				// When stored reaches 0, the post-decrement leaves it at -1, and control falls
				// through to the end-of-block check.
				if (stored-- > 0) {
					return put((byte) in.read());
				}
			} else {
				int sym = decode(literals);
				if (sym < 256) {
					return put((byte) sym);
				}
				if (sym > 256) {
					sym -= 257;
					copyLength = LENGTH_BASE[sym] + (sym >= 8 && sym < 28 ? bits((sym - 4) >> 2) : 0);
					int d = decode(distances);
					copyDistance = DIST_BASE[d] + (d >= 4 ? bits((d - 2) >> 1) : 0);
					// The decrement accounts for the first copied byte, which is returned now.
					// Each put advances pos, so a copy may overlap itself: distance 1 with length
					// 5 repeats the last byte five times.
					copyLength--;
					return put(window[(pos - copyDistance) & 32767]);
				}
			}
			// Both symbol 256 and an exhausted stored block arrive here. After the last block the
			// stream ends; otherwise the loop reads the next header.
			if (last) {
				state = -1;
				return -1;
			}
			state = 1;
		}
	}

	private int put(byte b) {
		window[pos++ & 32767] = b;
		return b & 0xff;
	}

	public int read() throws IOException {
		int b = inflate ? (state == -1 ? -1 : next()) : encrypted ? decrypt() : in.read();
		if (b >= 0) {
			bytesRead++;
		}
		return b;
	}

	public void close() throws IOException {
		in.close();
	}
}
