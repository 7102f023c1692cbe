import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BrowserCanvas {

	 public ScreenController controller;
	 public static boolean keepAlpha;
	 public static boolean[] boolFlags;

	 public static byte[] resourceData;
	 public static Image loadedImage;
	 public static long memoryBudget;
	 public static long startTime;

	 public static int bytesCount;
	 public static String lastMessage;
	 public static byte[] cachedData;
	 public static BrowserCanvas instance;
	 public DataInputStream input;

	 public static boolean dataLoaded;

	// stored values
	 public static final String[] storedValues;

	 public static BrowserCanvas backup;

	 public static Vector pendingList;

	 public static byte[] buffer2;
	 public static int tickCount;
	 public static int pending;

	 public static int focusMargin;

	 public static boolean soundEnabled;
	 public static int counter;
	 /**
	  * Record store name used by saveState and loadState.
	  */
	 public static final String RS_STATE = "s";

	 public static boolean isPaused;
	 public static boolean flushed;
	 public static boolean saveCompleted;

	 public static Image[] images;
	 public static boolean memoryChecked;
	 public static String baseUrl2;
	 public static int difficulty;
	 public static boolean musicEnabled;
	 public static boolean paused2;
	 public static boolean dirty3;
	 public static int languageIndex;
	 public static boolean cacheEnabled;
	 public static boolean tutorialDone;
	 public static boolean cheatsEnabled;
	 public static boolean forceRedraw;


	 public static boolean resourceLoaded;
	 public static int volumeOffset;
	 public static int depth;


	 public static int bonusTime;
	 public static long expiryTime;
	 public static String currentUrl;
	 public static long pendingTarget;
	 public static boolean fullScreen;
	 public static int highScore;
	 public static boolean keepRecords;


	 public static int lives;

	 public static int currentKey;

	 public static boolean cacheEnabled2;

	 public static int moveDelay;
	 public static boolean sfxEnabled;
	 public static boolean animated;

	 public static String playerNameBackup;
	 public byte[] widths;
	 public static int coins;
	 public static boolean firstRun;
	 public static String profileName;
	 public static int selectedPage;
	 public static Object loadedUrlRecords;
	 public static BrowserCanvas cryptoState;
	 private static int blockCounter;


	 public static boolean gameOver;
	 public static byte[] keyBytes;
	 private static int[] secondaryKeys;
	 private static int[] primaryKeys;

	 public static ScreenController settings;
	 public static int nextLevel;
	 public static int nextScore;
	 /**
	  * Marker byte that loadState checks after the reserved bytes.
	  */
	 public static final int BLOCK_MOVES = 31;
	 /**
	  * Written first in the state record as its format version.
	  */
	 public static final int RS_TUB = 9;
	 public int gap;

	public static String convertUrl(final String s, boolean hasBaseUrl, final boolean esc) {
		if (s == null) {
			return s;
		}
		final StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		if (esc) {
			while (i < s.length()) {
				final char c = s.charAt(i);
				if (c <= '\u007f') {
					if (c != '%' && c > ' ') {
						// With hasBaseUrl these URL delimiters are escaped as well.
						if (hasBaseUrl && "&=?#:".indexOf(c) >= 0) {
							appendEscape(sb, c);
							i++;
						} else {
							sb.append(c);
							i++;
						}
					} else {
						appendEscape(sb, c);
						i++;
					}
				} else {
					if (c > '\u07ff') {
						appendEscape(sb, 0xE0 | (c >> 12 & 0xF));
						appendEscape(sb, 0x80 | (c >> 6 & 0x3F));
					} else {
						appendEscape(sb, 0xC0 | (c >> 6 & 0x1F));
					}
					// '?' is 0x3F, so this keeps the low six bits.
					appendEscape(sb, 0x80 | (c & '?'));
					i++;
				}
			}
		} else {
			while (i < s.length()) {
				final char c2 = s.charAt(i);
				if (c2 == '%') {
					// Each encoded byte must be its own %XX triplet; a '%' too near the end or
					// followed by non-hex throws.
					final int cp = Integer.parseInt(s.substring(i + 1, i + 3), 16);
					// Below 32 the '%' stays literal and scanning resumes at the next character.
					if (cp < 32) {
						sb.append(c2);
						++i;
					} else if (cp <= 127) {
						sb.append((char) cp);
						i += 2;
						++i;
					} else if (cp <= 223) {
						// "%C3%A9" gives cp 0xC3 and y 0x29, so the char is 0x29 | 3 << 6 = 0xE9,
						// consuming six characters.
						final int y = Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3F;
						sb.append((char) (y | (cp & 0x1F) << 6));
						i += 5;
						++i;
					} else if (cp <= 239) {
						final int y = Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3F;
						final int z = Integer.parseInt(s.substring(i + 7, i + 9), 16) & 0x3F;
						sb.append((char) (z | y << 6 | (cp & 0xF) << 12));
						i += 8;
						++i;
					} else {
						++i;
					}
				} else {
					sb.append(c2);
					++i;
				}
			}
		}
		return sb.toString();
	}

	public static Image cropImage(final Image image, final int x, final int y, final int width, final int height, final int transform) {
		
		if (dataLoaded) {
			return Image.createImage(image, x, y, width, height, transform);
		}

		final int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);

		int w = width;
		int h = height;

		// Only a 270° rotation swaps the output dimensions.
		if (transform == Sprite.TRANS_ROT270) {
			w = height;
			h = width;
		}

		if (!keepAlpha) {
			for (int i = 0; i < rgb.length; ++i) {

				// Partial transparency becomes full: 0x80FF0000 turns into 0x00FF0000.
				if (rgb[i] >>> 24 != 0xff) {
					rgb[i] &= 0xFFFFFF;
				}
			}
		}


		return Image.createRGBImage(rgb, w, h, true);
	}
	
	 public static int indexOfUrl(final String url, final Vector pendingList, final int rs) {
		if (url == null || pendingList == null) {
			return -1;
		}

		for (int i = 0; i < pendingList.size(); ++i) {
			final Object[] pendingUrl = (Object[]) pendingList.elementAt(i);

			String origHost = (String) pendingUrl[0];

			// Entries 3 and 4 take part only when rs is 0.
			final String appEndUrl = rs == 0 ? (String) pendingUrl[3] : null;
			final String fullUrl = rs == 0 ? (String) pendingUrl[4] : null;

			// Exactly one '/' is inserted when neither side has it: "a.com" and "x" give
			// "a.com/x".
			if (origHost != null && origHost.length() != 0 && appEndUrl != null && appEndUrl.length() > 0) {
				if (origHost.charAt(origHost.length() - 1) != '/' && appEndUrl.charAt(0) != '/') {
					origHost += "/";
				}

				origHost += appEndUrl;
			}

			if (url.equals(origHost) || url.equals(fullUrl)) {
				return i;
			}
		}

		return -1;
	}
	
	 public static int readSegment(final int rs, final DataInputStream dis) throws IOException {
		// One big-endian signed short per segment, indexed by the low six bits (0–63); the next
		// entry marks the end. After the pair, the stream is 2*idx+4 bytes in, and start is
		// relative to that point.
		skipFully(dis, 2 * (rs & 0x3F));
		final short start = dis.readShort();
		final short sEndAbs = dis.readShort();
		// Start 10 and next entry 20 give size 12. Entries must stay below 32768 because readShort
		// is signed.
		final int size = sEndAbs + 2 - start;
		skipFully(dis, start);
		return size;
	}

	public static void collectMemory() {
		System.gc();

		if (forceRedraw) {
			memoryBudget = 1000000;

			return;
		}

		if (flushed) {
			// × 10 >> 3 is 1.25 × free memory: 800,000 free bytes give 1,000,000.
			memoryBudget = (Runtime.getRuntime().freeMemory() * 10 >> 3);

			return;
		}

		if (memoryChecked && memoryBudget > 0L) {
			return;
		}

		final Vector memchunks = new Vector(moveDelay);
		int i = 0;

		try {
			System.gc();

			// Allocates up to moveDelay + 1 chunks of 8 KB, stopping early when memory runs out.
			while (memchunks.size() <= moveDelay) {
				memchunks.addElement(new byte[8192]);

				++i;
			}
		} catch (Throwable t) {
			System.gc();
			// 8192 bytes per chunk (i << 13) plus 4: 100 chunks give 819,204.
			memoryBudget = (i << 13) + 4;

			return;
		}

		System.gc();
		memoryBudget = (i << 13) + 4;

		return;
	}

	 public static int readShortAt(final byte[] data, final int i) {
		// The result is signed: bytes FF FF give -1, not 65535.
		return (short) (((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF));
	}

	 /**
	  * Only the low 16 bits of val are stored, high byte first.
	  */
	 public static void writeShortAt(final int val, final byte[] data, final int i) {
		data[i] = (byte) (val >>> 8 & 0xFF);
		data[i + 1] = (byte) (val & 0xFF);
		return;
	}

	 public static int readInt(final byte[] data, final int i) {
		return (data[i] & 0xFF) << 24 | (data[i + 1] & 0xFF) << 16 |
      (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
	}

	 public static int toGlyphIndex(final int ch) {
		// characters 0x20-0xFF map directly to glyphs 0-223
		if (ch >= 0x20 && ch <= 0xFF) {
			return (char) (ch - 0x20);
		}

		// Typographic punctuation uses the slots of Windows-1252 positions 0x85 and 0x91–0x97,
		// e.g. 0x2026 → 0x85 − 0x20 = 0x65.
		switch (ch) {
		case 0x2026:

			return 0x65;

		case 0x2018:

			return 0x71;

		case 0x2019:

			return 0x72;

		case 0x201C:

			return 0x73;

		case 0x201D:

			return 0x74;

		case 0x2022:

			return 0x75;

		case 0x2013:

			return 0x76;

		case 0x2014:

			return 0x77;

		default:
			// 0xE0 is one past the last direct glyph, so widths needs at least 225 entries.
			return 0xE0;
		}
	}

	private int measureText(final java.lang.String s) {
		int w = 0;

		for (int i = 0, end = Math.min(s.length(), s.length()); i < end; i++) {
			// A gap follows every character, including the last.
			w += this.widths[toGlyphIndex(s.charAt(i))];
			w += this.gap;
		}

		return w;
	}

	 public static String truncateText(final Font f, String s, final int width, final boolean isBitmap, final String ellipsis) {
		final String ell = ellipsis == null ? "..." : ellipsis;
		s = s.substring(0, Math.min(s.length(), 4096));

		if (stringWidth(f, s, isBitmap) <= width) {
			return s;
		}

		// If the ellipsis alone is wider than width, w goes negative and only the ellipsis is
		// returned.
		final int w = width - stringWidth(f, ell, isBitmap);
		final char[] c = s.toCharArray();
		final int len = c.length;
		final boolean isBitmap_f = isBitmap;
		final int w_f = w;
		final Font f_f = f;
		int l = 0, h = len, m = 0;

		if (charsWidth(f, c, 0, h, isBitmap) <= w) {
			m = h;
		} else {
			// binary search for the longest prefix that fits
			while (h - l > 1) {
				m = (h + l) >> 1;

				// The first l chars measure less than w; the first h do not. Because of the strict
				// test, an exact fit is left to the check below.
				if (charsWidth(f_f, c, 0, m, isBitmap_f) < w_f) {
					l = m;
				} else {
					h = m;
				}
			}

			if (charsWidth(f_f, c, 0, m, isBitmap_f) <= w) {
				l = m;
			}

			m = l;
		}

		return s.substring(0, m).concat(ell);
	}

	 public static int decodeUtf8(final byte[] ba, final int offset, final int length, final char[] dst) {
		int i = offset;
		final int limit = offset + length;
		int n = 0;
		final int dstlen = dst.length;

		// Stops at a byte that is neither ASCII nor a 2- or 3-byte lead, at a truncated or
		// malformed sequence, or when dst is full. Returns the count of chars written.
		while (i < limit && n < dstlen) {
			final int c = ba[i] & 255;
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				i++;
				dst[n++] = (char) c;
				continue;
			case 12:
			case 13: {
				i += 2;
				if (i > limit) {
					return n;
				}
				byte c2;
				if (((c2 = ba[i - 1]) & 0xC0) != 0x80) {
					return n;
				}
				dst[n++] = (char) ((c & 0x1F) << 6 | c2 & 0x3F);
				continue;
			}
			case 14: {
				i += 3;

				if (i > limit) {
					return n;
				}
				byte c2;
				byte c3;
				if (((c2 = ba[i - 2]) & 0xC0) != 0x80 || ((c3 = ba[i - 1]) & 0xC0) != 0x80) {
					return n;
				}

				dst[n++] = (char) ((c & 0xF) << 12 | (c2 & 0x3F) << 6 | c3 & 0x3F);
				continue;
			}
			}
			return n;
		}

		return n;
	}

	 public static boolean classExists(final String className) {
		try {
			// Any Throwable, linkage errors included, counts as absent.
			Class.forName(className);
			return true;
		} catch (final Throwable ignored) {
		}
		return false;
	}

	 public static int encodeUtf8(final char[] src, final int offset, final int length, final byte[] dst,
	                                       final int offset2, final boolean getLengthOnly) {
		int j = offset2;
		final int limit = offset + length;

		// Each char is encoded on its own, so a surrogate pair becomes two 3-byte sequences. With
		// getLengthOnly, dst is never touched and may be null.
		for (int i = offset; i < limit; ++i) {
			final char c = src[i];
			if (c <= 127) {
				if (getLengthOnly) {
					++j;
				} else {
					dst[j++] = (byte) c;
				}
			} else if (c > 2047) {
				if (getLengthOnly) {
					j += 3;
				} else {
					dst[j++] = (byte) (0xE0 | (c >> 12 & 0xF));
					dst[j++] = (byte) (0x80 | (c >> 6 & 0x3F));
					dst[j++] = (byte) (0x80 | (c & '?'));
				}
			} else if (getLengthOnly) {
				j += 2;
			} else {
				dst[j++] = (byte) (0xC0 | (c >> 6 & 0x1F));
				dst[j++] = (byte) (0x80 | (c & '?'));
			}
		}

		return j - offset2;
	}

	 public static final String formatString(final int rsIndex, final String s) {
		final String html = getText(rsIndex);
		final int p = html.indexOf("%s");

		if (p < 0) {
			return html;
		}

		// Only the first "%s" is replaced.
		return html.substring(0, p) + s + html.substring(p + 2);
	}

	 public static byte[] padRecord(final byte[] record) {
		// Shorter records are zero-padded to bytesCount and longer ones pass unchanged, so readers
		// must tolerate trailing zeros.
		if (record.length >= bytesCount) {
			return record;
		}

		final byte[] paddedData = new byte[bytesCount];

		System.arraycopy(record, 0, paddedData, 0, record.length);

		return paddedData;
	}

	private static int addRecord(final RecordStore rs, final byte[] data) throws RecordStoreException {
		final byte[] paddedData = padRecord(data);

		return rs.addRecord(paddedData, 0, paddedData.length);
	}

	 public static final synchronized boolean saveRecords(final String rsName, final byte[] mainRecord,
	                                                               final Vector allRecords) {
		boolean successful = true;
		RecordStore rs = null;

		try {
			// Deleting first leaves the store holding only the records written now.
			deleteStore(rsName);

			rs = RecordStore.openRecordStore(rsName, true);

			// allRecords is ignored whenever mainRecord is set.
			if (mainRecord != null) {
				addRecord(rs, mainRecord);
			} else if (allRecords != null) {
				for (int x = 0; x < allRecords.size(); x++) {
					addRecord(rs, (byte[]) allRecords.elementAt(x));
				}
			}
		} catch (final Throwable t) {
			successful = false;
		}

		// If opening failed, rs is null and this also returns false.
		try {
			rs.closeRecordStore();
		} catch (final Throwable ignored) {
			successful = false;
		}

		return successful;
	}

	 public static void saveState() {
		boolean error = false;

		// on failure, free space and retry once
		for (int i = 0; error ? i < 2 : i < 1; i++) {
			final BufferOutputStream bos = new BufferOutputStream();


			DataOutputStream dos;

			try {
				dos = new DataOutputStream(bos);
				dos.writeByte(RS_TUB);

				dos.writeUTF(getSlotValue(1));
				dos.writeUTF(profileName);
				dos.writeBoolean(musicEnabled);

				// Fifteen reserved zero bytes, skipped on load.
				dos.write(new byte[15]);

				dos.writeByte(BLOCK_MOVES);

				dos.writeBoolean(animated);
				dos.writeBoolean(cheatsEnabled);
				dos.writeBoolean(fullScreen);
				dos.writeBoolean(cacheEnabled);
				dos.writeBoolean(tutorialDone);
				dos.writeBoolean(soundEnabled);
				dos.writeBoolean(firstRun);
				dos.writeInt(coins);
				dos.writeInt(highScore);
				dos.writeInt(pending);
				dos.writeInt(focusMargin);
				dos.writeLong(memoryBudget);
				dos.writeLong(pendingTarget);

				dos.writeUTF(baseUrl2);
				dos.writeUTF(getSlotValue(0));
				
				// writeUTF rejects null, so optional strings are written as "".
				dos.writeUTF(playerNameBackup != null ? playerNameBackup : "");

				dos.writeInt(lives);
				dos.writeInt(counter);
				dos.writeBoolean(cacheEnabled2);
				dos.writeByte(languageIndex);
				dos.writeInt(currentKey);
				dos.writeInt(depth);
				dos.writeByte(difficulty);
				dos.writeInt(bonusTime);

				dos.writeUTF(currentUrl != null ? currentUrl : "");
				
				dos.writeInt(selectedPage);
				dos.writeByte(ScreenController.displayMode);
				dos.writeBoolean(sfxEnabled);
				dos.writeBoolean(false);
				dos.writeShort(nextLevel);
				dos.writeInt(nextScore);
				dos.writeBoolean(resourceLoaded);
				dos.writeBoolean(isPaused);

				// Every field is read back by position with no tags, so the order here must match
				// loadState exactly.
				final byte[] hash = new byte[32];

				cryptoState.finishDigest(hash, 0);
				cryptoState.updateData(hash, 0, 32);
				dos.write(hash);
				dos.writeInt(blockCounter);
				dos.writeBoolean(gameOver);
				dos.writeLong(expiryTime);

				// buffer2 goes out without a length; loadState reads exactly buffer2.length bytes
				// into the existing array, so both sides need the same size.
				dos.write(buffer2);

				// The length is one byte, read back unsigned, so keyBytes must hold at most 255
				// bytes.
				dos.writeByte(keyBytes.length);
				dos.write(keyBytes);

				// The loader reads count × 4 bytes, so packKeys must produce four bytes per key.
				dos.writeShort(secondaryKeys.length);
				dos.write(packKeys(secondaryKeys));

				dos.writeShort(primaryKeys.length);
				dos.write(packKeys(primaryKeys));

				dos.writeBoolean(saveCompleted);

			} catch (final IOException e) {

			}

			// A failure sets error, which raises the loop bound to 2, so only one retry follows.
			if (!saveRecords(RS_STATE, bos.toByteArray(), null)) {
				error = true;

				settings.setScreen(1);

				deleteStore("eurls");
				deleteStore("h1");
			}


		}
	}

	 public static final DataInputStream openStream(final int rs) throws IOException {
		DataInputStream dis;

		// Bit 0x40 clear selects the cached "r" record; set selects a bundled resource.
		if ((rs & 0x40) == 0) {
			if (resourceData == null) {
				resourceData = readRecord(1, "r");
			}

			if (resourceData == null) {
				resourceLoaded = false;
			}

			dis = new DataInputStream(new ByteArrayInputStream(resourceData));
		} else {
			// This branch runs only with bit 0x40 set, so the path is always "/v".
			dis = new DataInputStream(openResource((rs & 0x40) == 0 ? "/t" : "/v"));
		}

		readSegment(rs, dis);

		return dis;
	}

	 public static final void loadState() {
		load: {
			try {
				byte[] state = (byte[]) readRecords(RS_STATE).firstElement();

				if (state == null) {
					break load;
				}

				final ByteArrayInputStream inputStream = new ByteArrayInputStream(state);
				DataInputStream dis;
				int ver;

				// Versions below RS_TUB recover only storedValues[1]; versions above it are
				// ignored and current values stay as they are.
				if ((ver = (dis = new DataInputStream(inputStream)).readUnsignedByte()) < RS_TUB) {
					skipFully(dis, 5);

					dis.readUTF();
					skipFully(dis, 6);

					// In the older layout, only a 64-character value here is kept.
					final String soundFlag = dis.readUTF();

					// older record format
					if (soundFlag.length() == 64) {
						storedValues[1] = soundFlag;
					}

					return;
				} else if (ver != RS_TUB) {
					return;
				}
				else
				{
					storedValues[1] = dis.readUTF();

					profileName = dis.readUTF();

					musicEnabled = dis.readBoolean();
					skipFully(dis, 15);

					// On a marker mismatch, the fields already read above stay assigned.
					if (dis.readUnsignedByte() != BLOCK_MOVES) {
						return;
					}

					animated = dis.readBoolean();
					cheatsEnabled = dis.readBoolean();
					fullScreen = dis.readBoolean();

					cacheEnabled = dis.readBoolean();
					tutorialDone = dis.readBoolean();

					soundEnabled = dis.readBoolean();
					firstRun = dis.readBoolean();
					coins = dis.readInt();
					highScore = dis.readInt();
					pending = dis.readInt();
					focusMargin = dis.readInt();
					memoryBudget = dis.readLong();
					pendingTarget = dis.readLong();

					baseUrl2 = dis.readUTF();

					String theStoredValue = dis.readUTF();

					storedValues[0] = theStoredValue;

					final String nameBackup = dis.readUTF();

					if (nameBackup != null)
						playerNameBackup = nameBackup;

					lives = dis.readInt();

					counter = dis.readInt();

					cacheEnabled2 = dis.readBoolean();
					languageIndex = dis.readByte();
					currentKey = dis.readInt();

					depth = dis.readInt();
					difficulty = dis.readByte();
					bonusTime = dis.readInt();

					final String url = dis.readUTF();

					if (url != null)
						currentUrl = url;

					selectedPage = dis.readInt();
					ScreenController.displayMode = dis.readByte();
					sfxEnabled = dis.readBoolean();
					dis.readBoolean();
					nextLevel = dis.readShort();
					nextScore = dis.readInt();

					resourceLoaded = dis.readBoolean();

					isPaused = dis.readBoolean();

					// The 36 bytes cover the 32-byte digest plus the 4-byte blockCounter written
					// after it; blockCounter itself is not restored.
					byte[] hash = new byte[36];

					dis.readFully(hash);

					cryptoState.updateData(hash, 0, hash.length);
					// This boolean is the slot saveState fills from gameOver: true gives 0, false
					// gives 80.
					volumeOffset = dis.readBoolean() ? 0 : 80;
					expiryTime = dis.readLong();

					dis.readFully(buffer2);

					keyBytes = new byte[dis.readUnsignedByte()];
					dis.readFully(keyBytes);

					byte[] arrayBuffer = new byte[dis.readUnsignedShort() << 2];

					dis.readFully(arrayBuffer);
					secondaryKeys = parseKeys(arrayBuffer, arrayBuffer.length);

					arrayBuffer = new byte[dis.readUnsignedShort() << 2];

					dis.readFully(arrayBuffer);
					primaryKeys = parseKeys(arrayBuffer, arrayBuffer.length);

					saveCompleted = dis.readBoolean();
				}
			} catch (final Throwable t) {
				clearSession();
			}
		}

		// Runs after every load attempt, successful or not.
		if (keepRecords) {
			cacheEnabled2 = false;
		}
	}

	 public static final void deleteStore(final String rsName) {
		try {
			RecordStore.deleteRecordStore(rsName);
		} catch (final RecordStoreException ignored) {
		}
	}

	 public static final Image loadResourceImage(final String r) {
		Image image = null;

		try {
			// Probing the stream first makes a missing resource return null rather than throw.
			final InputStream in = r.getClass().getResourceAsStream(r);

			if (in != null) {
				closeQuietly(in);
				image = Image.createImage(r);
			}
		} catch (final Throwable ignored) {
		}

		return image;
	}

	 public static final Image loadImage(final int useRecord) {
		try {
			final byte[] data = readResource(useRecord);

			// A null from readResource fails here and also ends as null.
			if (data.length == 0) {
				return null;
			}

			final Image image = Image.createImage(data, 0, data.length);

			return image;
		} catch (final Exception e) {
			return null;
		}
	}


	
	 public static final byte[] readResource(final int rsIndex) {
		byte[] data;
		
		DataInputStream dis = null;
		
		try {
			if ((rsIndex & 0x40) == 0) {
				if (resourceData == null) {
					resourceData = readRecord(1, "r");
				}

				if (resourceData == null) {
					resourceLoaded = false;
				}

				// offset table holds two bytes per segment index
				int pos = 2 * (rsIndex & 0x3F);

				int m = readShortAt(resourceData, pos); 
				// Same layout as readSegment: index 3 gives pos 6; m 10 and next entry 20 give 12
				// bytes copied from offset 20.
				int size = 2 + readShortAt(resourceData, pos + 2) - m;

				data = new byte[size];

				System.arraycopy(resourceData, pos + m + 4, data, 0, size);
			} else {
				dis = new DataInputStream(openResource((rsIndex & 0x40) == 0 ? "/t" : "/v"));

				final int size = readSegment(rsIndex, dis);

				data = new byte[size];

				dis.readFully(data, 0, size);
			}

		} catch (final Exception e) {
			// Any failure, including a bad table offset, gives null.
			data = null;
		} finally {
			closeQuietly(dis);
		}

		return data;
	}

	 public static final void skipFully(final InputStream is, long pos) throws IOException {
		while (pos > 0L) {
			// skip may move fewer bytes than asked, so it repeats until pos reaches zero.
			pos -= is.skip(pos);
		}
		return;
	}

	 public static final Image loadImageFromRecord(final int useRecordStore) {
		try {
			final byte[] data = readRecord(useRecordStore, "b");

			if (data == null || data.length <= 0) {
				return null;
			}

			return Image.createImage(data, 0, data.length);
		} catch (final Throwable e) {
		}

		return null;
	}

	 /**
	  * Accepts any object; null and non-closeable values do nothing, and close errors are
	  * swallowed.
	  */
	 public static void closeQuietly(final Object o) {
		try {
			if (o instanceof RecordStore) {
				((RecordStore) o).closeRecordStore();
			}

			if (o instanceof OutputStream) {
				((OutputStream) o).close();
			}

			if (o instanceof InputStream) {
				((InputStream) o).close();
			}

			if (o instanceof Connection) {
				((Connection) o).close();
			}
		} catch (final Throwable ignored) {
		}
	}
}
