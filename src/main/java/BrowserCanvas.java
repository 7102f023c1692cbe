/*
 * Implements a browser page view together with the helpers and cryptography it relies on. Which
 * role an instance plays is fixed by the constructor used, and several fields change meaning with
 * the role: viewWidth, leftMargin and contentWidth also hold SHA-256 state words, widths holds the
 * RC4 permutation, and recentValues holds either the message schedule or a stack of open links. A
 * view loads pages through loadUrl and requestPage, takes over the PageLoader in stateChanged,
 * records each visit as a byte[] entry in history, and paints the laid-out lines from their tagged
 * byte stream in paint and paintLine. Settings and keys are written by saveSettings and read back
 * by loadState in exactly the same field order, guarded by STATE_VERSION and STATE_MARKER.
 * Outgoing data begins with openStream(DataOutputStream), which needs the blob built by
 * validateExpiry and a session from openSession, and then leaves through flushBuffer and
 * writeChunk as MAC-protected, RC4-encrypted blocks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * An instance only has the fields its own constructor set up. For example, the digest constructor
 * leaves history and loader null, and the view constructor leaves cellBuffer null, so calling a
 * method of another role on it throws.
 */
public final class BrowserCanvas {

	 /**
	  * Used only by the software path of cropImage. When false, every pixel whose alpha is not
	  * 0xFF has its alpha cleared to 0, so partly transparent pixels become fully transparent.
	  */
	 public static boolean keepAlpha;
	 public static boolean[] boolFlags;

	 /**
	  * Lazily filled copy of record 1 of store "r", decoded by readRecord. It begins with the
	  * 16-bit offset table that loadResource and openStream index for resources without bit 0x40.
	  */
	 public static byte[] resourceData;
	 public static Image loadedImage;
	 /**
	  * Set by collectMemory, and also saved and restored by saveSettings and loadState, so a
	  * probed value survives restarts.
	  */
	 public static long memoryBudget;
	 public static long startTime;

	 /**
	  * Minimum size of every record written through padRecord. Zero leaves all records at their
	  * own length.
	  */
	 public static int recordLength;
	 public static String lastMessage;
	 public static byte[] cachedData;
	 public static BrowserCanvas instance;
	 public DataInputStream input;

	 /**
	  * When true, cropImage hands the crop and transform to Image.createImage; otherwise it remaps
	  * the pixels itself.
	  */
	 public static boolean nativeTransform;

	// stored values
	 public static final String[] storedValues;

	 public static BrowserCanvas backup;

	 public static Vector pendingList;

	 /**
	  * Fixed 32-byte key material. It is saved and loaded without a length prefix, refreshed in
	  * place by seedDigest, and its first 16 bytes are copied into keyBytes by clearKeys and by
	  * openStream.
	  */
	 public static byte[] seedKey;
	 public static int tickCount;
	 public static int pending;

	 public static int selectedSearch;

	 public static boolean eulaAccepted;
	 public static int counter;
	 /**
	  * Name of the record store that holds the single settings record built by saveSettings.
	  */
	 public static final String RS_STATE = "s";

	 public static boolean isPaused;
	 public static boolean flushed;
	 public static boolean saveCompleted;

	 public static Image[] images;
	 public static boolean memoryChecked;
	 public static String baseUrl2;
	 public static int searchVersion;
	 public static boolean showImages;
	 public static boolean paused2;
	 public static boolean dirty3;
	 public static int fontSize;
	 public static boolean cacheEnabled;
	 public static boolean smallFontMode;
	 public static boolean loadImagesLater;
	 public static boolean forceRedraw;


	 public static boolean resourceLoaded;
	 /**
	  * Restored by loadState from the boolean that follows the 36 hash and counter bytes, which
	  * saveSettings writes from gameOver: true gives 0 and false gives 80.
	  */
	 public static int volumeOffset;
	 public static int themeRecord;


	 public static long trafficReceived;
	 public static long expiryTime;
	 public static String serverUrl;
	 public static long trafficSent;
	 public static boolean fullScreen;
	 public static int timeZoneMinutes;
	 public static boolean keepRecords;


	 public static int logoLarge;

	 public static int logoSmall;

	 public static boolean bitmapFonts;

	 /**
	  * Upper bound for the allocation probe in collectMemory; the probe stops at memoryProbeChunks
	  * + 1 chunks of 8 KB.
	  */
	 public static int memoryProbeChunks;
	 public static boolean defaultSearch;
	 public static boolean wrapLines;

	 public static String searchName;
	 public byte[] widths;
	 public static int timeZoneHours;
	 public static boolean setupDone;
	 public static String themeName;
	 public static int selectedPage;
	 public static Object loadedUrlRecords;
	 /**
	  * The SHA-256 instance into which clock values, blockCounter values and saved hashes are
	  * mixed. seedDigest and saveSettings draw 32-byte values from it.
	  */
	 public static BrowserCanvas entropyDigest;
	 /**
	  * Incremented by every seedDigest call and mixed into entropyDigest. saveSettings writes it,
	  * but loadState feeds its saved bytes into the digest instead of restoring the counter.
	  */
	 private static int blockCounter;


	 public static boolean gameOver;
	 /**
	  * Key bytes written into the openStream header and absorbed by seedDigest. Its length is
	  * saved as one unsigned byte, so at most 255 bytes survive a save.
	  */
	 public static byte[] cachedKey;
	 /**
	  * Big-endian words of the modulus that validateExpiry uses to build encryptedBlob; an empty
	  * array makes validateExpiry clear all keys.
	  */
	 private static int[] secondaryKeys;
	 /**
	  * Words checked by validateExpiry: cubed modulo scratchInts, they must give the padded digest
	  * of expiryTime and secondaryKeys. The array is emptied once the check passes.
	  */
	 private static int[] primaryKeys;

	 public static Display mainCanvas;
	 public static int nextLevel;
	 public static int nextScore;
	 /**
	  * Byte written right after the 15 zero bytes of the settings record; loadState stops reading
	  * when it does not find this value there.
	  */
	 public static final int STATE_MARKER = 31;
	 /**
	  * First byte of the settings record. loadState reads only the old 64-character value from
	  * lower versions and ignores higher ones.
	  */
	 public static final int STATE_VERSION = 9;
	 /**
	  * Extra pixels that textWidth adds after every character, including the last one.
	  */
	 public int gap;

	/**
	 * With encode true, ASCII characters above space except '%' pass through (with
	 * escapeDelimiters, "&=?#:" are escaped too), while space, control characters, '%' and every
	 * non-ASCII char become %XX escapes of their UTF-8 bytes; "a b" gives "a%20b" and "é" (U+00E9)
	 * gives "%C3%A9". With encode false, %XX sequences are turned back into characters. A null s
	 * returns null.
	 */
	public static String convertUrl(final String s, boolean escapeDelimiters, final boolean encode) {
		if (s == null) {
			return s;
		}
		final StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		if (encode) {
			while (i < s.length()) {
				final char c = s.charAt(i);
				if (c <= '\u007f') {
					if (c != '%' && c > ' ') {
						// With escapeDelimiters these URL delimiters are escaped as well.
						if (escapeDelimiters && "&=?#:".indexOf(c) >= 0) {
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
					// '?' is the char 0x3F, so this keeps the low six bits for the final
					// continuation byte. For 'é' (0xE9) that is 0x29, escaped as %A9.
					appendEscape(sb, 0x80 | (c & '?'));
					i++;
				}
			}
		} else {
			while (i < s.length()) {
				final char c2 = s.charAt(i);
				if (c2 == '%') {
					// The two hex digits after '%' are parsed. A '%' with fewer than two
					// characters after it makes substring throw, and non-hex digits make parseInt
					// throw NumberFormatException; neither is caught here.
					final int cp = Integer.parseInt(s.substring(i + 1, i + 3), 16);
					// An escape below 0x20 is kept as text: only the '%' is appended and the scan
					// moves on to the digits, so "%0A" comes out unchanged.
					if (cp < 32) {
						sb.append(c2);
						++i;
					} else if (cp <= 127) {
						// One ASCII escape such as "%41" becomes 'A', and the scan skips all three
						// characters.
						sb.append((char) cp);
						i += 2;
						++i;
					} else if (cp <= 223) {
						// Lead bytes 0x80 to 0xDF take two escapes. The continuation digits sit at
						// i+4..i+5, so "%C3%A9" gives (0x03 << 6) | 0x29 = 0xE9 and advances six
						// characters.
						final int y = Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3F;
						sb.append((char) (y | (cp & 0x1F) << 6));
						i += 5;
						++i;
					} else if (cp <= 239) {
						// Lead bytes 0xE0 to 0xEF take three escapes spanning nine characters.
						// "%E2%82%AC" gives 0x2000 | (0x02 << 6) | 0x2C = U+20AC.
						final int y = Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3F;
						final int z = Integer.parseInt(s.substring(i + 7, i + 9), 16) & 0x3F;
						sb.append((char) (z | y << 6 | (cp & 0xF) << 12));
						i += 8;
						++i;
					} else {
						// Lead bytes above 0xEF are not decoded: only the '%' is dropped, and the
						// following hex digits are then copied as plain text.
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

	/**
	 * Returns the width by height region at (x, y) with a Sprite transform applied. The native
	 * path leaves the work to the platform. The software path reads the pixels, optionally clears
	 * partial alpha, and writes each pixel to its transformed position.
	 */
	public static Image cropImage(final Image image, final int x, final int y, final int width, final int height, final int transform) {
		
		if (nativeTransform) {
			return Image.createImage(image, x, y, width, height, transform);
		}

		// The region is read row-major with scan length width, so pixel (px, py) is at index py *
		// width + px.
		final int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);

		int w = width;
		int h = height;

		// The rotations by 90° and 270°, with or without a mirror, swap the output dimensions.
		if (transform >= Sprite.TRANS_MIRROR_ROT270) {
			w = height;
			h = width;
		}

		if (!keepAlpha) {
			for (int i = 0; i < rgb.length; ++i) {

				if (rgb[i] >>> 24 != 0xff) {
					rgb[i] &= 0xFFFFFF;
				}
			}
		}

		// Bit 1 of the transform mirrors left to right, bit 0 top to bottom; from TRANS_MIRROR_ROT270 on the axes swap.
		final int[] out = new int[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			// Bit 1 is set for TRANS_MIRROR, so with width 3 the source column 0 lands in column
			// 2. Bit 0 likewise flips rows.
			final int px = (transform & 2) != 0 ? width - 1 - i % width : i % width;
			final int py = (transform & 1) != 0 ? height - 1 - i / width : i / width;
			// For the axis-swapping transforms the destination is written column by column: with
			// width 3 and height 2, source (px=2, py=1) goes to 2 * 2 + 1 = 5, which is row 2,
			// column 1 of the 2-wide output.
			out[transform >= Sprite.TRANS_MIRROR_ROT270 ? px * height + py : py * width + px] = rgb[i];
		}
		// processAlpha is true, so the alpha values kept or cleared above take effect in the new
		// image.
		return Image.createRGBImage(out, w, h, true);
	}
	
	 /**
	  * Returns the index of the first entry whose location, joined with its query in mode 0, or
	  * whose full URL (entry[4], mode 0 only) equals url. Null url or list gives -1. Each entry is
	  * an Object[] holding the location at 0.
	  */
	 public static int indexOfUrl(final String url, final Vector list, final int mode) {
		if (url == null || list == null) {
			return -1;
		}

		for (int i = 0; i < list.size(); ++i) {
			final Object[] entry = (Object[]) list.elementAt(i);

			String location = (String) entry[0];

			// Entries 3 and 4 take part only when mode is 0.
			final String query = mode == 0 ? (String) entry[3] : null;
			final String fullUrl = mode == 0 ? (String) entry[4] : null;

			if (location != null && location.length() != 0 && query != null && query.length() > 0) {
				if (location.charAt(location.length() - 1) != '/' && query.charAt(0) != '/') {
					location += "/";
				}

				location += query;
			}

			if (url.equals(location) || url.equals(fullUrl)) {
				return i;
			}
		}

		return -1;
	}
	
	 /**
	  * The stream starts with one 16-bit offset per segment, and the low six bits of resource
	  * select the entry. Each offset counts from just after its own pair was read, so the next
	  * entry's offset is two bytes further on. Example: index 0, start 10, next 20: the segment
	  * begins at byte 4 + 10 = 14, the next at 26, and the size is 20 + 2 - 10 = 12.
	  */
	 public static int readSegment(final int resource, final DataInputStream dis) throws IOException {
		skipFully(dis, 2 * (resource & 0x3F));
		final short start = dis.readShort();
		final short nextStart = dis.readShort();
		// The +2 accounts for the next offset being measured from two bytes later than this one.
		final int size = nextStart + 2 - start;
		// This skip leaves the stream at the first byte of the segment, which is what openStream
		// and loadResource rely on.
		skipFully(dis, start);
		return size;
	}

	/**
	 * Sets memoryBudget by one of three rules: a fixed 1,000,000 when forceRedraw is set, 10/8 of
	 * free memory when flushed is set, or otherwise a probe that allocates 8 KB chunks until
	 * memory runs out or the limit is reached. An already checked positive budget is kept.
	 */
	public static void collectMemory() {
		System.gc();

		// This takes precedence over flushed and memoryChecked, and nothing is allocated.
		if (forceRedraw) {
			memoryBudget = 1000000;

			return;
		}

		// For example, 800,000 bytes free gives 800,000 * 10 >> 3 = 1,000,000.
		if (flushed) {
			memoryBudget = (Runtime.getRuntime().freeMemory() * 10 >> 3);

			return;
		}

		// A positive budget is kept once memoryChecked is set, so the probe runs at most until a
		// result exists.
		if (memoryChecked && memoryBudget > 0L) {
			return;
		}

		final Vector memchunks = new Vector(memoryProbeChunks);
		int i = 0;

		try {
			System.gc();

			// Allocates up to memoryProbeChunks + 1 chunks of 8 KB, stopping early when memory runs out.
			while (memchunks.size() <= memoryProbeChunks) {
				memchunks.addElement(new byte[8192]);

				++i;
			}
		} catch (Throwable t) {
			System.gc();
			// Each chunk that was allocated counts 8192 bytes (i << 13) plus 4, so running out
			// after 12 chunks gives 98,308.
			memoryBudget = (i << 13) + 4;

			return;
		}

		System.gc();
		// The probe finished without running out, so i is memoryProbeChunks + 1. For example, a
		// limit of 15 gives 16 chunks and 131,076 bytes.
		memoryBudget = (i << 13) + 4;

		return;
	}

	 /**
	  * The result is a signed 16-bit value: bytes 0xFF 0xFE give -2. Offsets and lengths above
	  * 32767 therefore come back negative.
	  */
	 public static int readShort(final byte[] data, final int i) {
		return (short) (((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF));
	}

	 /**
	  * Stores the low 16 bits of val big-endian at data[i] and data[i + 1]; higher bits are
	  * dropped.
	  */
	 public static void writeShort(final int val, final byte[] data, final int i) {
		data[i] = (byte) (val >>> 8 & 0xFF);
		data[i + 1] = (byte) (val & 0xFF);
		return;
	}

	 /**
	  * Reads four bytes as a big-endian int; 0x00 0x00 0x01 0x00 gives 256.
	  */
	 public static int readInt(final byte[] data, final int i) {
		return (data[i] & 0xFF) << 24 | (data[i + 1] & 0xFF) << 16 |
      (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
	}

	 /**
	  * Maps a character to an index into a glyph width table. Latin-1 from 0x20 maps directly, the
	  * listed typographic characters map to fixed slots, and every other character, including
	  * control characters below 0x20, maps to 0xE0.
	  */
	 public static int toGlyphIndex(final int ch) {
		// characters 0x20-0xFF map directly to glyphs 0-223
		if (ch >= 0x20 && ch <= 0xFF) {
			return ch - 0x20;
		}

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
			return 0xE0;
		}
	}

	/**
	 * Sums the glyph width plus gap for each character. With widths 5 and 6 and gap 1, "ab"
	 * measures 13. The width table is indexed through toGlyphIndex.
	 */
	private int textWidth(final java.lang.String s) {
		int w = 0;

		for (int i = 0, end = s.length(); i < end; i++) {
			w += this.widths[toGlyphIndex(s.charAt(i))];
			w += this.gap;
		}

		return w;
	}

	 /**
	  * Returns s cut to at most 4096 characters if it fits width. Otherwise it returns the longest
	  * prefix that still fits together with the ellipsis ("..." when null). isBitmap is passed on
	  * as forceNative, so true measures with the device font.
	  */
	 public static String truncate(final Font f, String s, final int width, final boolean isBitmap, final String ellipsis) {
		final String ell = ellipsis == null ? "..." : ellipsis;
		s = s.substring(0, Math.min(s.length(), 4096));

		if (stringWidth(f, s, isBitmap) <= width) {
			return s;
		}

		// w is the room left for the prefix. For width 60 and an ellipsis 9 pixels wide, the
		// prefix may take 51.
		final int w = width - stringWidth(f, ell, isBitmap);
		final char[] c = s.toCharArray();
		final int len = c.length;
		// l and h bound the answer: the prefix of length l is narrower than w and the one of
		// length h is not. Starting from h = len makes the whole text the upper end.
		int l = 0, h = len, m = 0;

		if (charsWidth(f, c, 0, h, isBitmap) <= w) {
			m = h;
		} else {
			// binary search for the longest prefix that fits
			while (h - l > 1) {
				m = (h + l) >> 1;

				if (charsWidth(f, c, 0, m, isBitmap) < w) {
					l = m;
				} else {
					h = m;
				}
			}

			// The last midpoint may equal h; this check lets it count when it fits exactly, and
			// otherwise the answer stays at l.
			if (charsWidth(f, c, 0, m, isBitmap) <= w) {
				l = m;
			}

			m = l;
		}

		return s.substring(0, m).concat(ell);
	}

	 /**
	  * Decodes one- to three-byte UTF-8 from ba[offset, offset + length) into dst and returns the
	  * number of chars written. It stops early when dst is full, when a sequence is cut off by the
	  * limit or has a bad continuation byte, or at a lead byte 0x80 to 0xBF or 0xF0 and above.
	  * Example: C3 A9 decodes to 'é' and returns 1.
	  */
	 public static int decodeUtf(final byte[] ba, final int offset, final int length, final char[] dst) {
		int i = offset;
		final int limit = offset + length;
		int n = 0;
		final int dstlen = dst.length;

		// Decoding ends at whichever comes first, the input limit or a full dst, so the result
		// never exceeds dst.length.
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
				// i is advanced first, so i > limit means the second byte lies outside the range
				// and nothing more is decoded.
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
			// Reached by the lead bytes the switch does not list (0x80 to 0xBF, 0xF0 to 0xFF):
			// decoding stops there with the count so far.
			return n;
		}

		return n;
	}

	 /**
	  * Any Throwable from loading the class, including linkage errors, counts as not present.
	  */
	 public static boolean classExists(final String className) {
		try {
			Class.forName(className);
			return true;
		} catch (final Throwable ignored) {
		}
		return false;
	}

	 /**
	  * Encodes chars as one-, two- or three-byte UTF-8 and returns the byte count. With
	  * getLengthOnly set nothing is written and dst may be null, so callers size an array with a
	  * first call and fill it with a second. Example: "aé€" gives 1 + 2 + 3 = 6. U+0000 takes one
	  * byte.
	  */
	 public static int encodeUtf(final char[] src, final int offset, final int length, final byte[] dst,
	                                       final int offset2, final boolean getLengthOnly) {
		int j = offset2;
		final int limit = offset + length;

		for (int i = offset; i < limit; ++i) {
			final char c = src[i];
			// Chars up to 0x7F take one byte, up to 0x7FF two bytes (the final else), and the rest
			// three bytes.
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

		// The count is measured from offset2, not from zero, so the same value comes back whether
		// or not bytes were written.
		return j - offset2;
	}

	 /**
	  * Replaces only the first "%s" in text(id) with s. Without "%s" the pattern comes back
	  * unchanged, and s is not used.
	  */
	 public static final String format(final int id, final String s) {
		final String pattern = text(id);
		final int p = pattern.indexOf("%s");

		if (p < 0) {
			return pattern;
		}

		return pattern.substring(0, p) + s + pattern.substring(p + 2);
	}

	 public static byte[] padRecord(final byte[] record) {
		// Shorter records are zero-padded to recordLength and longer ones pass unchanged, so readers
		// must tolerate trailing zeros.
		if (record.length >= recordLength) {
			return record;
		}

		final byte[] paddedData = new byte[recordLength];

		System.arraycopy(record, 0, paddedData, 0, record.length);

		return paddedData;
	}

	/**
	 * Pads data through padRecord and appends it, returning the new record id.
	 */
	private static int addRecord(final RecordStore rs, final byte[] data) throws RecordStoreException {
		final byte[] paddedData = padRecord(data);

		return rs.addRecord(paddedData, 0, paddedData.length);
	}

	 /**
	  * Recreates the store and writes either mainRecord alone, or when it is null every byte[] of
	  * allRecords in order. Returns false if any step, including closing, throws.
	  */
	 public static final synchronized boolean saveRecords(final String rsName, final byte[] mainRecord,
	                                                               final Vector allRecords) {
		boolean successful = true;
		RecordStore rs = null;

		try {
			// Deleting first leaves no old records behind, so the new ones get ids from 1 in write
			// order. readRecord(1, ...) and loadState depend on the first record being id 1.
			deleteStore(rsName);

			rs = RecordStore.openRecordStore(rsName, true);

			// When mainRecord is given, allRecords is ignored.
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

		try {
			// When opening failed, rs is still null here; the exception from closing it is caught
			// and also reported as failure.
			rs.closeRecordStore();
		} catch (final Throwable ignored) {
			successful = false;
		}

		return successful;
	}

	 /**
	  * Serialises the settings, the counters and the key material into one record of store
	  * RS_STATE. When writing the store fails, it frees space and tries exactly once more. The
	  * field order must match loadState exactly.
	  */
	 public static void saveSettings() {
		boolean error = false;

		// on failure, free space and retry once
		for (int i = 0; error ? i < 2 : i < 1; i++) {
			final ByteBuffer bos = new ByteBuffer();


			DataOutputStream dos;

			try {
				dos = new DataOutputStream(bos);
				// The first pass runs with i = 0. A failure sets error, so the condition becomes i
				// < 2 and one more pass runs with i = 1.
				dos.writeByte(STATE_VERSION);

				dos.writeUTF(sessionValue(1));
				dos.writeUTF(themeName);
				dos.writeBoolean(showImages);

				// Fifteen zero bytes that loadState skips before it checks STATE_MARKER.
				dos.write(new byte[15]);

				dos.writeByte(STATE_MARKER);

				dos.writeBoolean(wrapLines);
				dos.writeBoolean(loadImagesLater);
				dos.writeBoolean(fullScreen);
				dos.writeBoolean(cacheEnabled);
				dos.writeBoolean(smallFontMode);
				dos.writeBoolean(eulaAccepted);
				dos.writeBoolean(setupDone);
				dos.writeInt(timeZoneHours);
				dos.writeInt(timeZoneMinutes);
				dos.writeInt(pending);
				dos.writeInt(selectedSearch);
				dos.writeLong(memoryBudget);
				dos.writeLong(trafficSent);

				dos.writeUTF(baseUrl2);
				dos.writeUTF(sessionValue(0));
				
				// writeUTF throws on null, so a missing name is written as an empty string;
				// serverUrl below is treated the same way.
				dos.writeUTF(searchName != null ? searchName : "");

				dos.writeInt(logoLarge);
				dos.writeInt(counter);
				dos.writeBoolean(bitmapFonts);
				dos.writeByte(fontSize);
				dos.writeInt(logoSmall);
				dos.writeInt(themeRecord);
				dos.writeByte(searchVersion);
				dos.writeLong(trafficReceived);

				dos.writeUTF(serverUrl != null ? serverUrl : "");
				
				dos.writeInt(selectedPage);
				// The order of these booleans and numbers must stay in step with loadState, which
				// reads them back positionally without any field names.
				dos.writeByte(Display.themeVersion);
				dos.writeBoolean(defaultSearch);
				dos.writeBoolean(false);
				dos.writeShort(nextLevel);
				dos.writeInt(nextScore);
				dos.writeBoolean(resourceLoaded);
				dos.writeBoolean(isPaused);

				// Exactly 32 bytes: loadState reads these together with the blockCounter int as
				// one 36-byte block.
				final byte[] hash = new byte[32];

				// digestInto finishes and also resets entropyDigest, so the hash is fed straight
				// back in. Without that step all earlier mixing would be lost from the digest.
				entropyDigest.digestInto(hash, 0);
				entropyDigest.updateData(hash, 0, 32);
				dos.write(hash);
				dos.writeInt(blockCounter);
				dos.writeBoolean(gameOver);
				dos.writeLong(expiryTime);

				// Written raw without a length; loadState reads it back into the existing 32-byte
				// array.
				dos.write(seedKey);

				// One unsigned byte of length, then the key bytes.
				dos.writeByte(cachedKey.length);
				dos.write(cachedKey);

				// An unsigned short count of ints, then four big-endian bytes per int; 64 ints
				// take 256 bytes.
				dos.writeShort(secondaryKeys.length);
				dos.write(toBytes(secondaryKeys));

				dos.writeShort(primaryKeys.length);
				dos.write(toBytes(primaryKeys));

				dos.writeBoolean(saveCompleted);

			} catch (final IOException e) {

			}

			// On failure it passes 1 to mainCanvas.recover and deletes the "eurls" and "h1" stores
			// before the second pass.
			if (!saveRecords(RS_STATE, bos.getBytes(), null)) {
				error = true;

				mainCanvas.recover(1);

				deleteStore("eurls");
				deleteStore("h1");
			}


		}
	}

	 /**
	  * Returns a stream positioned at the start of the segment that resource selects: from the
	  * cached record "r" when bit 0x40 is clear, or from the class resource when it is set.
	  */
	 public static final DataInputStream openStream(final int resource) throws IOException {
		DataInputStream dis;

		// The record is read once and cached in resourceData for all later calls.
		if ((resource & 0x40) == 0) {
			if (resourceData == null) {
				resourceData = readRecord(1, "r");
			}

			if (resourceData == null) {
				resourceLoaded = false;
			}

			dis = new DataInputStream(new ByteArrayInputStream(resourceData));
		} else {
			// This branch only runs with bit 0x40 set, so the condition always picks "/v".
			dis = new DataInputStream(openResource((resource & 0x40) == 0 ? "/t" : "/v"));
		}

		// The size that readSegment returns is dropped; callers read the segment's own format from
		// here.
		readSegment(resource, dis);

		return dis;
	}

	 /**
	  * Reads the settings record back in the order saveSettings wrote it. Only the current
	  * STATE_VERSION is fully restored, and any read failure clears the keys. keepRecords then
	  * forces bitmapFonts off.
	  */
	 public static final void loadState() {
		load: {
			try {
				// firstElement throws when the store is missing or empty; the catch below then
				// runs clearKeys.
				byte[] state = (byte[]) readRecords(RS_STATE).firstElement();

				if (state == null) {
					break load;
				}

				final ByteArrayInputStream inputStream = new ByteArrayInputStream(state);
				DataInputStream dis;
				int ver;

				// Versions below STATE_VERSION recover only storedValues[1]; versions above it are
				// ignored and current values stay as they are.
				if ((ver = (dis = new DataInputStream(inputStream)).readUnsignedByte()) < STATE_VERSION) {
					// In the older layout the 64-character value follows 5 bytes, a string and 6
					// more bytes.
					skipFully(dis, 5);

					dis.readUTF();
					skipFully(dis, 6);

					final String oldValue = dis.readUTF();

					// older record format
					if (oldValue.length() == 64) {
						storedValues[1] = oldValue;
					}

					return;
				} else if (ver != STATE_VERSION) {
					// A newer version leaves every field as it is and skips the keepRecords step
					// as well.
					return;
				}
				else
				{
					// storedValues[1] is what saveSettings wrote from sessionValue(1).
					storedValues[1] = dis.readUTF();

					themeName = dis.readUTF();

					showImages = dis.readBoolean();
					skipFully(dis, 15);

					// When the marker is wrong, the three values already read stay set and nothing
					// after them is taken.
					if (dis.readUnsignedByte() != STATE_MARKER) {
						return;
					}

					wrapLines = dis.readBoolean();
					loadImagesLater = dis.readBoolean();
					fullScreen = dis.readBoolean();

					cacheEnabled = dis.readBoolean();
					smallFontMode = dis.readBoolean();

					eulaAccepted = dis.readBoolean();
					setupDone = dis.readBoolean();
					timeZoneHours = dis.readInt();
					timeZoneMinutes = dis.readInt();
					pending = dis.readInt();
					selectedSearch = dis.readInt();
					// searchIndex mirrors the restored engine so that applySettings keeps it
					// selected.
					searchIndex = selectedSearch;
					memoryBudget = dis.readLong();
					trafficSent = dis.readLong();

					baseUrl2 = dis.readUTF();

					storedValues[0] = dis.readUTF();

					final String nameBackup = dis.readUTF();

					// readUTF does not return null, so the saved name always replaces searchName,
					// even when it is empty.
					if (nameBackup != null)
						searchName = nameBackup;

					logoLarge = dis.readInt();

					counter = dis.readInt();

					bitmapFonts = dis.readBoolean();
					fontSize = dis.readByte();
					logoSmall = dis.readInt();

					themeRecord = dis.readInt();
					searchVersion = dis.readByte();
					trafficReceived = dis.readLong();

					final String url = dis.readUTF();

					if (url != null)
						serverUrl = url;

					selectedPage = dis.readInt();
					Display.themeVersion = dis.readByte();
					defaultSearch = dis.readBoolean();
					// The constant false that saveSettings writes here is read and dropped.
					dis.readBoolean();
					nextLevel = dis.readShort();
					nextScore = dis.readInt();

					resourceLoaded = dis.readBoolean();

					isPaused = dis.readBoolean();

					// The 32 hash bytes and the 4 bytes of the saved blockCounter are read
					// together and fed into entropyDigest.
					byte[] hash = new byte[36];

					dis.readFully(hash);

					entropyDigest.updateData(hash, 0, hash.length);
					volumeOffset = dis.readBoolean() ? 0 : 80;
					expiryTime = dis.readLong();

					// readFully fills the existing 32-byte seedKey, matching the raw write in
					// saveSettings.
					dis.readFully(seedKey);

					// An unsigned length byte, then that many key bytes.
					cachedKey = new byte[dis.readUnsignedByte()];
					dis.readFully(cachedKey);

					// The count of ints times four gives the byte length; 64 ints read 256 bytes.
					byte[] arrayBuffer = new byte[dis.readUnsignedShort() << 2];

					dis.readFully(arrayBuffer);
					secondaryKeys = bytesToInts(arrayBuffer, arrayBuffer.length);

					arrayBuffer = new byte[dis.readUnsignedShort() << 2];

					dis.readFully(arrayBuffer);
					primaryKeys = bytesToInts(arrayBuffer, arrayBuffer.length);

					saveCompleted = dis.readBoolean();
				}
			} catch (final Throwable t) {
				// Values read before the failure keep their new contents, and only the keys are
				// reset.
				clearKeys();
			}
		}

		// Applied after every path through the block above except the early returns.
		if (keepRecords) {
			bitmapFonts = false;
		}
	}

	 public static final void deleteStore(final String rsName) {
		try {
			RecordStore.deleteRecordStore(rsName);
		} catch (final RecordStoreException ignored) {
		}
	}

	 /**
	  * Checks that resource r exists before decoding it with Image.createImage(String); on a
	  * missing resource or any error it returns null. The lookup goes through the class of the
	  * String object, so r must be an absolute path.
	  */
	 public static final Image loadResourceImage(final String r) {
		Image image = null;

		try {
			// This stream only tests for the resource; it is closed at once and the image loads
			// the resource again by name.
			final InputStream in = r.getClass().getResourceAsStream(r);

			if (in != null) {
				closeQuietly(in);
				image = Image.createImage(r);
			}
		} catch (final Throwable ignored) {
		}

		return image;
	}

	 /**
	  * Returns null for an empty or missing resource and for any decoding exception. A null array
	  * from loadResource ends up in the catch through data.length.
	  */
	 public static final Image loadImage(final int resource) {
		try {
			final byte[] data = loadResource(resource);

			if (data.length == 0) {
				return null;
			}

			return Image.createImage(data, 0, data.length);
		} catch (final Exception e) {
			return null;
		}
	}


	
	 /**
	  * Returns the bytes of one resource segment, or null on any error. Without bit 0x40 it copies
	  * from the cached record "r" using the offset table; with bit 0x40 it reads the segment from
	  * the class resource "/v".
	  */
	 public static final byte[] loadResource(final int resource) {
		byte[] data;
		
		DataInputStream dis = null;
		
		try {
			if ((resource & 0x40) == 0) {
				if (resourceData == null) {
					resourceData = readRecord(1, "r");
				}

				if (resourceData == null) {
					resourceLoaded = false;
				}

				// offset table holds two bytes per segment index
				int pos = 2 * (resource & 0x3F);

				// m is this segment's offset and the next entry gives the end. Example: resource 3
				// means pos 6; with m = 10 and next 20 the size is 12, copied from 6 + 10 + 4 =
				// 20.
				int m = readShort(resourceData, pos); 
				int size = 2 + readShort(resourceData, pos + 2) - m;

				data = new byte[size];

				// The data begins 4 bytes after pos (past this offset and the next) plus m,
				// matching the stream arithmetic of readSegment.
				System.arraycopy(resourceData, pos + m + 4, data, 0, size);
			} else {
				// Only reached with bit 0x40 set, so "/v" is always opened here.
				dis = new DataInputStream(openResource((resource & 0x40) == 0 ? "/t" : "/v"));

				final int size = readSegment(resource, dis);

				data = new byte[size];

				dis.readFully(data, 0, size);
			}

		} catch (final Exception e) {
			data = null;
		} finally {
			// dis is still null on the record path, and closeQuietly does nothing for null.
			closeQuietly(dis);
		}

		return data;
	}

	 /**
	  * InputStream.skip may skip fewer bytes than asked, so it is called again until pos bytes in
	  * total are skipped.
	  */
	 public static final void skipFully(final InputStream is, long pos) throws IOException {
		while (pos > 0L) {
			pos -= is.skip(pos);
		}
		return;
	}

	 /**
	  * Loads record id of store "b" as an image; a missing or empty record, or any failure, gives
	  * null.
	  */
	 public static final Image loadStoredImage(final int id) {
		try {
			final byte[] data = readRecord(id, "b");

			if (data == null || data.length <= 0) {
				return null;
			}

			return Image.createImage(data, 0, data.length);
		} catch (final Throwable e) {
		}

		return null;
	}

	 /**
	  * Each check is separate, so an object that is both a stream and a connection is closed as
	  * both. null matches none of the checks.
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

    public int previousIndex;

    public int currentItem;

    public int styleColor;

    public String text;

    public String label;

    public boolean hasHit;

    public int currentIndex;

    public InputStream rawInput;


    public char[] chars;

    public byte[] buffer;

    public int flingSpeed;

    public int command;

    public boolean dirty;

    public int bottomIndex;

    public boolean flagOn;


    /**
     * Page-reader constructor: the first byte of the stream is read and dropped before any tag.
     * buffer holds raw UTF bytes for toChars and chars the decoded text.
     */
    public BrowserCanvas(InputStream inputStream)
        throws IOException
    {
        dirty = true;
        // toChars reads each string's bytes into this array, so a string can be at most 1536
        // bytes.
        buffer = new byte[1536];
        rawInput = inputStream;
        input = new DataInputStream(inputStream);
        input.readUnsignedByte();
        chars = new char[512];
    }

    // Reads the next tag byte and the operands that belong to it.
    public final void readTag()
        throws IOException
    {
        // These are cleared on every call, so after a tag only the fields that tag sets hold
        // values.
        flagged = false;
        hasHit = false;
        text = null;
        label = null;
        int tag;
        try {
            tag = input.readUnsignedByte();
        }
        catch(IOException ioexception) {
            // End of stream is reported as command 0 with dirty false instead of an exception.
            command = 0;
            dirty = false;
            return;
        }
        command = tag;
        switch(command) {
        // These tags fall to the end of the switch and read two strings into text and label.
        case 37: // '%'
        case 97: // 'a'
        case 98: // 'b'
        case 101: // 'e'
        case 104: // 'h'
        case 105: // 'i'
        case 112: // 'p'
        case 117: // 'u'
            break;

        // The prefix applies to the tag that follows. The recursive call clears flagged, so it is
        // set only after the call returns.
        case 43: // '+'
            readTag();
            flagged = true;
            return;

        case 48: // '0'
            currentIndex = input.readUnsignedByte();
            return;

        case 50: // '2'
            // A page being read keeps the length operand of '2' and '3' in scrollOffset.
            scrollOffset = input.readInt();
            // All later reads, including the rest of this page, go through the LimitedInputStream
            // wrapped around the previous raw stream.
            rawInput = new LimitedInputStream(rawInput);
            input = new DataInputStream(rawInput);
            return;

        // '3' takes the same length but keeps the current stream.
        case 51: // '3'
            scrollOffset = input.readInt();
            return;

        case 64: // '@'
            currentIndex = input.readUnsignedByte();
            previousIndex = input.readUnsignedByte();
            text = input.readUTF();
            return;

        case 65: // 'A'
            label = input.readUTF();
            return;

        case 67: // 'C'
            readTag();
            hasHit = true;
            return;

        case 68: // 'D'
        case 82: // 'R'
            currentIndex = input.readInt();
            return;

        case 70: // 'F'
            text = input.readUTF();
            currentIndex = input.readUnsignedByte();
            input.readUTF();
            return;

        case 73: // 'I'
            currentIndex = input.readUnsignedShort();
            previousIndex = input.readUnsignedShort();
            currentItem = input.readUnsignedShort();
            flingSpeed = toChars(chars);
            return;

        case 74: // 'J'
            currentIndex = input.readUnsignedShort();
            previousIndex = input.readUnsignedShort();
            return;

        case 75: // 'K'
            currentIndex = input.readUnsignedShort();
            previousIndex = input.readUnsignedShort();
            currentItem = input.readUnsignedShort();
            return;

        case 76: // 'L'
        case 80: // 'P'
        case 84: // 'T'
        case 87: // 'W'
        case 90: // 'Z'
        case 94: // '^'
        case 109: // 'm'
            flingSpeed = toChars(chars);
            return;

        // 'M' has a label before its text and shares the text read with 'N' and 'U'.
        case 77: // 'M'
            label = input.readUTF();
            // falls through

        case 78: // 'N'
        case 85: // 'U'
            text = input.readUTF();
            return;

        // 'Q' ends the page (dirty false). On a wrapped stream whose state is -1, one more byte is
        // consumed.
        case 81: // 'Q'
            dirty = false;
            if(rawInput instanceof LimitedInputStream)
            {
                if(((LimitedInputStream)rawInput).state == -1)
                    input.readByte();
            }
            return;

        // Any tag not listed reads no operands.
        default:
            return;

        case 83: // 'S'
            bottomIndex = input.readByte();
            styleColor = input.readInt();
            input.readByte();
            return;

        case 88: // 'X'
            input.readUnsignedByte();
            input.readUnsignedByte();
            currentItem = input.readUnsignedShort();
            return;

        case 89: // 'Y'
            currentItem = input.readUnsignedByte();
            return;

        // The short index comes only when tagName, read by readHeader, is empty. A nonzero flag
        // byte sets flagOn.
        case 99: // 'c'
        case 114: // 'r'
            if(tagName.length() == 0)
                currentIndex = input.readShort();
            text = input.readUTF();
            label = input.readUTF();
            if(input.readByte() != 0)
            {
                flagOn = true;
                return;
            }
            flagOn = false;
            return;

        case 107: // 'k'
            currentIndex = input.readUnsignedByte();
            text = input.readUTF();
            return;

        case 111: // 'o'
            text = input.readUTF();
            label = input.readUTF();
            if(input.readByte() != 0)
            {
                flagOn = true;
                return;
            }
            flagOn = false;
            return;

        case 115: // 's'
            text = input.readUTF();
            flagOn = input.readByte() != 0;
            currentIndex = input.readShort();
            return;

        // The signed byte goes through char, so -1 becomes 65535. The case breaks, so text and
        // label follow.
        case 120: // 'x'
            currentIndex = (char)input.readByte();
            break;

        case 121: // 'y'
            currentItem = input.readUnsignedShort();
            return;

        case 122: // 'z'
            currentIndex = input.readUnsignedShort();
            return;
        }
        // Shared by the cases that break out of the switch: two strings, text first.
        text = input.readUTF();
        label = input.readUTF();
    }

    public boolean flagged;

    public static Hashtable imageCache;

    /**
     * Returns the cached image for name if there is one. Otherwise it decodes data, falling back
     * to resource 5 when data is null or empty, and caches a separately decoded copy under name.
     * The cache is used only when imageCache is not null.
     */
    public static Image loadImage(String name, byte[] data)
    {
        if(imageCache != null && imageCache.containsKey(name))
            return (Image)imageCache.get(name);
        // Null or empty data is replaced by loadResource(5).
        if(data == null || data.length == 0)
            data = loadResource(5);
        Image image = Image.createImage(data, 0, data.length);
        // A second Image is decoded for the cache, so the caller and the cache hold different
        // objects.
        if(imageCache != null)
            imageCache.put(name, Image.createImage(data, 0, data.length));
        return image;
    }


    public static String recordTag;

    /* vertical scroll offset of the page, zero or negative */
    public int scrollOffset;

    public Object[] slotValues;


    public static DataOutputStream outputStream;

    public static ByteBuffer byteBuffer;

    /**
     * Sends everything buffered in byteBuffer through writeChunk and empties it; flag also flushes
     * the underlying stream. It needs openStream(DataOutputStream) to have set outputStream and
     * the session ciphers.
     */
    public static void flushBuffer(boolean flag)
        throws IOException
    {
        writeChunk(byteBuffer.getBytes(), 0, byteBuffer.size());
        byteBuffer.reset();
        if(flag)
            outputStream.flush();
    }

    public static Image[] cachedImages;


    public static boolean checked;

    public static boolean isMonochrome;


    public static BrowserCanvas plainInstance;


    public static boolean skipProbe;

    // Finishes the inner pass, runs the outer pass over it and primes the next inner pass.
    public final void finishDigest(byte abyte0[], int i)
    {
        // Finishes the inner hash into abyte0; digestInto also resets baseUrl, so the same object
        // then computes the outer hash.
        baseUrl.digestInto(abyte0, i);
        // buffer holds the key XOR 0x5c from the HMAC constructor.
        baseUrl.updateData(buffer, 0, 64);
        baseUrl.updateData(abyte0, i, 32);
        baseUrl.digestInto(abyte0, i);
        // charWidths holds the key XOR 0x36; feeding it again starts the next message, so
        // encodeBytes can continue right away.
        baseUrl.updateData(charWidths, 0, 64);
    }

    /**
     * Only feeds the bytes into the running MAC; data itself is left unchanged.
     */
    public final void encodeBytes(byte[] data, int offset, int length)
    {
        baseUrl.updateData(data, offset, length);
    }

    public Vector history;

    public String tagName;


    public BrowserCanvas baseUrl;

    public byte[] charWidths;

    public static Font plainFont;

    public static int plainPadTop;

    public static Font boldFont;

    public static int boldPadTop;

    public static byte keyBytes[];



    public static Vector searchEngines;

    public static byte encryptedBlob[];

    private static int nextId;

    private static BrowserCanvas hashCipher;

    public static BrowserCanvas headerCipher;

    public static BrowserCanvas tailCipher;

    public static int sequence;

    public static BrowserCanvas dataCipher;

    public static BrowserCanvas footerCipher;


    public static int baseline;

    public static int plainOffset;

    public static int ascent;

    public static int boldOffset;

    public static String labels[];


    public static int mode;

    public static final int scratchInts[];


    public static boolean busy;

    public static Object lock;

    public int activeLink;

    public static int flagCount;

    public static int blockIndex;


    public static boolean paused;


    public static int[] workInts;

    /**
     * Returns record id of store name, or null on any error. The store is created if missing,
     * which makes getRecord fail and return null. Record 1 of "r" is stored as a 4-byte length
     * followed by bytes read through LimitedInputStream, and that decoded content is returned
     * instead.
     */
    public static byte[] readRecord(int id, String name)
    {
        RecordStore store = null;
        byte record[];
        try
        {
            store = RecordStore.openRecordStore(name, true);
            record = store.getRecord(id);
            if(id == 1 && name.equals("r"))
            {
            	// The first four bytes give the length of the decoded content that follows.
            	int length = readInt(record, 0);
                InputStream stream = new LimitedInputStream(new ByteArrayInputStream(record, 4, record.length - 4));
                record = new byte[length];
                // A single read call fills the new array; any part it does not supply stays zero.
                stream.read(record, 0, length);
                stream.close();
            }
        }
        catch(Throwable throwable)
        {
            closeQuietly(store);
            return null;
        }
        closeQuietly(store);
        return record;
    }

    /**
     * Writes data into store name and returns the record id, or -1 on any failure. With create
     * set, ensureRecordStore runs first.
     */
    public static final synchronized int storeRecord(int index, byte[] data, String name, boolean create)
    {
        if(create) {
			ensureRecordStore(name);
        }
        RecordStore store = null;
        int id;
        try {
			store = RecordStore.openRecordStore(name, true);
            // An index of -1 appends and returns the new record id; any other index is overwritten
            // with padRecord(data). Returns -1 on any failure.
            if(index == -1)
				id = addRecord(store, data);
			else {
				id = index;
				data = padRecord(data);
                store.setRecord(index, data, 0, data.length);
			}
        } catch (Throwable e) {
            closeQuietly(store);
            return -1;
        }
        closeQuietly(store);
        return id;
    }

    // Renders the text off-screen and scans it to find how far the glyphs reach above and below.
    public static void measureFont(boolean bold, String s)
    {
        // bold picks which font is measured, and which of the stored offsets the result raises.
        Font font = bold ? boldFont : plainFont;
        int width = font.stringWidth(s);
        int firstCharWidth = font.charWidth(s.charAt(0));
        // Ten spare rows allow for ink above the anchor, since the text is drawn ten rows down.
        int height = font.getHeight() + 10;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        int row[] = new int[width];
        fillArea(graphics, 0, 0, width, height, 0xffffff);
        // The background is read back after filling, so the comparison uses white exactly as the
        // image stores it.
        image.getRGB(row, 0, 1, 0, 0, 1, 1);
        int background = row[0];
        graphics.setColor(0);
        graphics.setFont(font);
        // Anchor 0 is TOP | LEFT, so the font's nominal top lies at row 10.
        graphics.drawString(s, 0, 10, 0);
		int bottom = 0;
		int top = 0;
		boolean topFound = false;
        boolean pastFirstChar = false;
        // Rows are scanned from the bottom: the first ink row found sets top, and the last one
        // found (the highest) leaves its value in bottom.
        for(int y = height - 1; y >= 0; y--)
        {
            image.getRGB(row, 0, width, 0, y, width, 1);
            for(int x = 0; x < width; x++)
            {
                if(row[x] == background)
                    continue;
                if(!topFound)
                {
                    topFound = true;
                    // For height 26 with the lowest ink at row 24, top is 24 + 1 - 26 = -1; ink in
                    // the last row gives 0.
                    top = y + 1 - height;
                }
                // This ends up reflecting the rightmost ink pixel of the highest ink row.
                pastFirstChar = x >= firstCharWidth;
                bottom = -y;
            }
        }
        if(pastFirstChar)
			bottom++;
        if(bold)
        {
			boldPadTop = Math.max(top, boldPadTop);
			// bottom + 10 is how far the ink reaches above row 10: ink starting at row 3 gives 7,
			// and ascent only grows.
			ascent = Math.max(ascent, bottom + 10);
			return;
        }
		plainPadTop = Math.max(plainPadTop, top);
		baseline = Math.max(baseline, bottom + 10);
    }

    /**
     * With bitmap fonts and no forceNative, every line is 11 pixels. Otherwise it is the font
     * height plus the extra measured by measureFont for the bold or plain font, as a short.
     */
    public static int textHeight(Font font, boolean forceNative)
    {
        if(bitmapFonts && !forceNative)
            return 11;
        int height = font.getHeight();
        if(font == boldFont)
            return (short)(height + (ascent + boldPadTop));
        else
            return (short)(height + (baseline + plainPadTop));
    }

    /**
     * Bold fonts use the glyph font in instance; every other font uses plainInstance.
     */
    public static BrowserCanvas instanceFor(Font font)
    {
        if(font.isBold())
			return instance;
        return plainInstance;
    }

    public static void runInThread(Runnable runnable)
    {
        new Thread(runnable).start();
    }

    /**
     * Returns a new array of length size holding values' elements. A size smaller than
     * values.length makes arraycopy throw. A null array or a negative size returns values
     * unchanged.
     */
    public static int[] grow(int[] values, int size)
    {
        if(values != null && size >= 0)
        {
            int[] grown = new int[size];
            System.arraycopy(values, 0, grown, 0, values.length);
            return grown;
        }
        return values;
    }

    public static int identity(int value)
    {
        return value;
    }

    /**
     * Marks the device monochrome when image resource 8 loads with width 1. skipProbe, a missing
     * image and any exception or error all leave isMonochrome false.
     */
    public static final void detectMonochrome()
    {
        isMonochrome = false;
        if(skipProbe)
            return;
        try
        {
            Image image = loadImage(8);
            if(image != null && image.getWidth() == 1)
            {
                isMonochrome = true;
                return;
            }
        }
        catch(Exception e)
        {
            return;
        }
        catch(Error e)
        {
            return;
        }
        isMonochrome = false;
    }

    /**
     * Records s as the next history entry and discards any entries after it, so a new visit drops
     * the forward history. The list is held to 30 entries.
     */
    private void appendHistory(String s)
    {
        currentIndex++;
        // For example, currentIndex 29 becomes 30, entry 0 is dropped and currentIndex goes back
        // to 29, so the new entry lands at index 29.
        if(currentIndex >= 30 && history.size() > 0)
        {
            history.removeElementAt(0);
            currentIndex--;
        }
        char[] chars = s.toCharArray();
        // Entry layout: activeLink at 0, scrollOffset at 2, character count at 4, encoded chars from
        // 6, plus 2 spare bytes. The first encodeUtf call, with a null target, only measures.
        byte[] entry = new byte[4 + encodeUtf(chars, 0, s.length(), null, 6, true) + 2];
        writeShort((short)activeLink, entry, 0);
        writeShort((short)scrollOffset, entry, 2);
        encodeUtf(chars, 0, s.length(), entry, 6, false);
        // The stored length is the char count, not the byte count, because historyUrl sizes its
        // char array from it.
        writeShort((short)s.length(), entry, 4);
        // A slot that already exists is overwritten; otherwise the entry is appended at the end.
        if(currentIndex > -1 && currentIndex < history.size())
            history.setElementAt(entry, currentIndex);
        else
            history.addElement(entry);
        // Entries past currentIndex are removed from the end backwards.
        for(int i = history.size() - 1; i > currentIndex; i--)
            history.removeElementAt(i);
        // command equals currentIndex, which updateHistory takes as being at the current entry.
        command = currentIndex;
    }

    // Falls back to the device fonts when the bitmap fonts do not fit in memory.
    public static void initBitmapFonts()
    {
        if(bitmapFonts)
        {
            try
            {
                // The plain glyph font is built once. If the bold one then runs out of memory,
                // plainInstance stays set while bitmapFonts is turned off.
                if(plainInstance == null)
                    plainInstance = new BrowserCanvas(false);
                if(instance != null)
                    return;
                instance = new BrowserCanvas(true);
                return;
            }
            catch(OutOfMemoryError e) { }
            // After an OutOfMemoryError, every later text call uses the device fonts.
            System.gc();
            bitmapFonts = false;
        }
    }

    /**
     * Measures chars[offset, offset + length). Glyph fonts add each glyph's width plus bottomIndex
     * as spacing, so three glyphs of width 5 with spacing 1 give 18; otherwise the font measures.
     */
    public static int charsWidth(Font font, char[] chars, int offset, int length, boolean forceNative)
    {
        if(bitmapFonts && !forceNative)
        {
            BrowserCanvas glyphs = instanceFor(font);
            int width = 0;
            int end = offset + length;
            for(int i = offset; i < end; i++)
                width += glyphs.charWidths[toGlyphIndex(chars[i])] + glyphs.bottomIndex;
            return width;
        }
        return font.charsWidth(chars, offset, length);
    }

    public static boolean resourceExists(String name, String type)
    {
        if(Display.find(name, type) != null)
            return true;
        return false;
    }

    /**
     * With glyph fonts this is textWidth of the matching instance, which adds gap rather than
     * bottomIndex per char.
     */
    public static int stringWidth(Font font, String s, boolean forceNative)
    {
        if(bitmapFonts && !forceNative)
            return instanceFor(font).textWidth(s);
        return font.stringWidth(s);
    }

    /**
     * Glyph fonts draw char by char from x and restore the clip afterwards. Device fonts draw with
     * drawString after moving y down by the measured ascent or baseline, or by boldOffset or
     * plainOffset when alternateOffset is set. Any font other than plainFont uses the bold
     * offsets.
     */
    public static void drawText(Graphics graphics, Font font, String s, int x, int y, int anchor, int colorMode,
            boolean forceNative, boolean alternateOffset)
    {
        if(bitmapFonts && !forceNative)
        {
            BrowserCanvas glyphs = instanceFor(font);
            int length = s.length();
            if(length != 0)
            {
                // Centred text is moved left by half its width.
                if((anchor & Graphics.HCENTER) != 0)
                    x -= glyphs.textWidth(s) >> 1;
                // The clip is saved here and restored after the loop, because drawing glyphs can
                // change it.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                glyphs.applyColor(graphics.getColor(), colorMode);
                int index = 0;
                while(index < length)
                {
                    // drawChar returns the advance, glyph width plus spacing, by which x moves on.
                    int advance = glyphs.drawChar(graphics, s.charAt(index), x, y);
                    if(x + advance > Integer.MAX_VALUE)
                    {
                        glyphs.applyColor(graphics.getColor(), colorMode);
                        int max = Math.max(Integer.MAX_VALUE, clipX);
                        graphics.setClip(max, clipY, clipWidth + clipX - max, clipHeight);
                        continue;
                    }
                    x += advance;
                    index++;
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }
        graphics.setFont(font);
        // Only plainFont itself gets the plain offsets.
        if(font == plainFont)
        {
            graphics.drawString(s, x, y + (alternateOffset ? plainOffset : baseline), anchor);
            return;
        }
        graphics.drawString(s, x, y + (alternateOffset ? boldOffset : ascent), anchor);
    }

    /**
     * Extracts one byte: byteAt(0x12345678, 8) gives 0x56.
     */
    public static int byteAt(int value, int shift)
    {
        return value >> shift & 0xff;
    }

    /**
     * Field column of search engine row, where each engine is an Object[] in searchEngines.
     */
    public static Object searchEngineField(int row, int column)
    {
        // An out-of-range row or a missing row gives null; column is not range-checked.
        if(searchEngines == null || row < 0 || row >= searchEngines.size())
            return null;
        Object engine[] = (Object[])searchEngines.elementAt(row);
        if(engine == null)
            return null;
        else
            return engine[column];
    }

    /**
     * notify requires the monitor, hence the synchronized block; waitOn is its counterpart.
     */
    public static void notifyOn(Object obj)
    {
        synchronized(obj)
        {
            obj.notify();
        }
    }

    /**
     * Serialises ints big-endian, filling from the last byte: {0x01020304} gives 01 02 03 04.
     */
    private static byte[] toBytes(int[] values)
    {
        byte[] bytes = new byte[values.length << 2];
        int index = bytes.length;
        // index % 4 picks the byte within its int: 0 takes bits 24 to 31 and 3 takes bits 0 to 7.
        while(--index >= 0)
            bytes[index] = (byte)(values[index >> 2] >> 8 * (3 - index % 4));
        return bytes;
    }

    public static void seedClock()
    {
		mixClock((int)System.currentTimeMillis());
    }

    /**
     * Mixes the four big-endian bytes of i into entropyDigest; seedClock passes the low 32 bits of
     * the clock.
     */
    public static void mixClock(int i)
    {
        byte abyte0[] = intToBytes(i);
        entropyDigest.updateData(abyte0, 0, abyte0.length);
    }

    private static byte[] intToBytes(int value)
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value >> 16);
        bytes[2] = (byte)(value >> 8);
        bytes[3] = (byte)value;
        return bytes;
    }

    /**
     * Packs length bytes into length / 4 big-endian ints, ignoring trailing bytes: length 10 gives
     * 2 ints. The first byte needs no mask because shifting it by 24 drops its sign-extended bits.
     */
    public static int[] bytesToInts(byte[] bytes, int length)
    {
        int[] values = new int[length >> 2];
        int index = values.length;
        while(--index >= 0)
        {
            values[index] = bytes[index << 2] << 24 | (bytes[(index << 2) + 1] & 0xff) << 16
                    | (bytes[(index << 2) + 2] & 0xff) << 8 | bytes[(index << 2) + 3] & 0xff;
        }
        return values;
    }

    /**
     * Empties both key arrays and drops encryptedBlob, so openSession returns -1 until
     * validateExpiry builds a new blob.
     */
    private static synchronized void clearKeys()
    {
        secondaryKeys = new int[0];
        primaryKeys = new int[0];
        encryptedBlob = null;
        // keyBytes goes back to the first 16 bytes of seedKey, the bytes openStream sends when
        // there is no session.
        System.arraycopy(seedKey, 0, keyBytes, 0, 16);
    }

    /**
     * clearKeys drops any old blob first, so validateExpiry must run again before a session can be
     * opened with the new keys.
     */
    public static synchronized void setKeys(byte[] key, int[] primary, int[] secondary, long expiry)
    {
        clearKeys();
        cachedKey = key;
        primaryKeys = primary;
        secondaryKeys = secondary;
        expiryTime = expiry;
    }

    /**
     * Derives per-session keys from the generator and returns the session id as a short, or -1
     * without encryptedBlob. Four 32-byte outputs key, in order, the header MAC, the tail MAC, the
     * data RC4 and the footer RC4. Each RC4 first discards 1024 bytes of its stream.
     */
    public static synchronized int openSession()
    {
        if(encryptedBlob == null) {
			return -1;
		} else {
			byte abyte4[];
			abyte4 = new byte[1024];
			// The id absorbed is two bytes: bits 16 to 23 and bits 0 to 7 of nextId.
			abyte4[0] = (byte)(nextId >> 16);
			abyte4[1] = (byte)(nextId & 0xff);
			// absorb re-keys the generator with the 2-byte id, zero-padded to 64 bytes, so each id
			// yields different outputs.
			hashCipher.absorb(abyte4, 2);
			// Only the first 32 bytes are replaced by each output; the HMAC constructor takes just
			// these 32.
			hashCipher.generateBytes(abyte4, 0);
			headerCipher = new BrowserCanvas(abyte4, 0);
			hashCipher.generateBytes(abyte4, 0);
			tailCipher = new BrowserCanvas(abyte4, 0);
			hashCipher.generateBytes(abyte4, 0);
			// The RC4 key is the whole 1024-byte array, of which the schedule reads the first 256
			// bytes: 32 fresh bytes and whatever the array holds after them.
			dataCipher = new BrowserCanvas(abyte4);
			// Running the stream over the array both discards its first 1024 bytes and changes the
			// array used to key the footer cipher.
			dataCipher.transform(abyte4, 0, 1024);
			hashCipher.generateBytes(abyte4, 0);
			footerCipher = new BrowserCanvas(abyte4);
			footerCipher.transform(abyte4, 0, 1024);
			sequence = 0;
			// nextId advances, so the next session absorbs a different id.
			int i = nextId++;
			return (short)i;
		}
    }

    // Writes one block: 3-byte header, payload and a 32-byte trailer, all encrypted.
    public static void writeChunk(byte abyte0[], int i, int j)
        throws IOException
    {
		// An empty chunk writes nothing at all.
		if(j != 0) {
			// Larger payloads are split recursively into 2048-byte chunks: 5000 bytes go out as
			// 2048, 2048 and 904.
			if(j > 2048) {
				writeChunk(abyte0, i, 2048);
				writeChunk(abyte0, i + 2048, j - 2048);
			} else {
				byte abyte1[] = new byte[32];
				// The 4-byte sequence number enters the MAC but is never sent, so both sides must
				// count chunks in the same order.
				abyte1[0] = (byte)(sequence >> 24);
				abyte1[1] = (byte)(sequence >> 16);
				abyte1[2] = (byte)(sequence >> 8);
				abyte1[3] = (byte)sequence;
				sequence++;
				// Bytes 4 to 6 are the type byte 4 and the 16-bit payload length; only these three
				// are sent as the header.
				abyte1[4] = 4;
				abyte1[5] = (byte)(j >> 8);
				abyte1[6] = (byte)j;
				// The MAC covers counter, type and length in plaintext, before they are encrypted.
				headerCipher.encodeBytes(abyte1, 0, 7);
				// transform works in place, so these bytes are now ciphertext.
				dataCipher.transform(abyte1, 4, 3);
				outputStream.write(abyte1, 4, 3);
				// The payload is MACed in plaintext, then encrypted in the caller's own array,
				// which holds ciphertext afterwards.
				headerCipher.encodeBytes(abyte0, i, j);
				dataCipher.transform(abyte0, i, j);
				outputStream.write(abyte0, i, j);
				// The 32-byte MAC replaces the header bytes in abyte1, is encrypted with the same
				// stream and sent last, giving 3 + j + 32 bytes per chunk.
				headerCipher.finishDigest(abyte1, 0);
				dataCipher.transform(abyte1, 0, 32);
				outputStream.write(abyte1);
			}
		}
    }

    /**
     * wait needs the monitor of lock; an interrupt ends the wait quietly.
     */
    public static void waitOn(Object lock, int millis)
    {
        synchronized(lock)
        {
            try
            {
                lock.wait(millis);
            }
            catch(InterruptedException e) { }
        }
    }

    /**
     * Refreshes data's first 32 bytes from entropyDigest, keys the generator's inner HMAC with
     * them, absorbs cachedKey, and then overwrites the same 32 bytes with generator output. data
     * must hold at least 32 bytes.
     */
    public static void seedDigest(byte[] data)
    {
        // The counter makes consecutive calls differ even when the clock has not been mixed in
        // between.
        mixClock(blockCounter++);
        // digestInto resets entropyDigest, so the output is fed back in straight away to keep the
        // accumulated state.
        entropyDigest.digestInto(data, 0);
        entropyDigest.updateData(data, 0, 32);
        // A new inner HMAC keyed with these 32 bytes; hashCipher cannot generate before this has
        // run at least once.
        hashCipher.createInnerDigest(data, 0);
        hashCipher.absorb(cachedKey, cachedKey.length);
        // After this, data no longer holds the value taken from entropyDigest.
        hashCipher.generateBytes(data, 0);
    }

    /**
     * Starts an outgoing message on stream. Without a session it sends 0 and 16 fresh key bytes
     * and returns null. With a session it sends a MAC-protected header and encryptedBlob, then
     * returns a stream over byteBuffer whose contents flushBuffer sends later. byteBuffer is
     * emptied first.
     */
    public static DataOutputStream openStream(DataOutputStream stream)
        throws IOException
    {
        outputStream = stream;
        byteBuffer.reset();
        int session = openSession();
        if(session < 0)
        {
            // Marker 0: no session. The 16 bytes come from seedKey after seedDigest refreshes it.
            stream.write(0);
            seedDigest(seedKey);
            System.arraycopy(seedKey, 0, keyBytes, 0, 16);
            stream.write(keyBytes);
            return null;
        }
        // 32 + cachedKey.length bytes, so the array can later hold the 32-byte MAC at offset 0;
        // the header itself uses 19 + length bytes.
        byte[] header = new byte[32 + cachedKey.length];
        header[0] = 1;
        System.arraycopy(seedKey, 0, header, 1, 16);
        System.arraycopy(cachedKey, 0, header, 17, cachedKey.length);
        // Layout: byte 1, 16 bytes of seedKey, cachedKey, and the 2-byte session id. An 8-byte key
        // gives a 27-byte header.
        header[17 + cachedKey.length] = (byte)(session >> 8);
        header[18 + cachedKey.length] = (byte)session;
        // keyBytes enters both MACs first but is never sent, so the receiver must already hold the
        // same 16 bytes.
        headerCipher.encodeBytes(keyBytes, 0, 16);
        tailCipher.encodeBytes(keyBytes, 0, 16);
        headerCipher.encodeBytes(header, 0, 19 + cachedKey.length);
        tailCipher.encodeBytes(header, 0, 19 + cachedKey.length);
        stream.write(header, 0, 19 + cachedKey.length);
        // The blob is sent in clear after the header; both MACs cover it.
        headerCipher.encodeBytes(encryptedBlob, 0, encryptedBlob.length);
        tailCipher.encodeBytes(encryptedBlob, 0, encryptedBlob.length);
        stream.write(encryptedBlob, 0, encryptedBlob.length);
        // The trailer is the header MAC, encrypted with the data stream, overwriting the first 32
        // header bytes.
        headerCipher.finishDigest(header, 0);
        dataCipher.transform(header, 0, 32);
        stream.write(header, 0, 32);
        // tailCipher has taken the same input, but its result is not written here.
        return new DataOutputStream(byteBuffer);
    }

    // Checks the licence window and signature, then builds the encrypted session key block.
    public static synchronized void validateExpiry()
    {
		// Accepted only when expiryTime has not passed, lies at most 1,814,400,000 ms (21 days)
		// ahead, and a modulus exists.
		if(expiryTime >= System.currentTimeMillis() && expiryTime - 1814400000L <= System.currentTimeMillis() && secondaryKeys.length != 0) {
			if(primaryKeys.length > 0) {
				// A fresh SHA-256 instance for the signed digest.
				BrowserCanvas obj = new BrowserCanvas(0, 0);
				// copyArray cubes primaryKeys modulo scratchInts, which gives 64 words, that is
				// 256 bytes.
				byte abyte0[] = toBytes(copyArray(primaryKeys, scratchInts));
				// For 256 bytes: bytes 0 and 1 must be 00 01 and byte 223 must be 00; the last 32
				// bytes are the digest.
				if(abyte0[0] != 0 || abyte0[1] != 1 || abyte0[(abyte0.length - 32) - 1] != 0) {
					clearKeys();
					return;
				}
				// Bytes from 2 up to 221 must all be 0xFF.
				for(int i = 2; i < (abyte0.length - 32) - 2; i++) {
					if(abyte0[i] != -1) {
						clearKeys();
						return;
					}
				}
				// The digest covers expiryTime as 8 big-endian bytes (high word first) followed by
				// the bytes of secondaryKeys.
				obj.updateData(intToBytes((int)(expiryTime >> 32)), 0, 4);
				obj.updateData(intToBytes((int)expiryTime), 0, 4);
				obj.updateData(toBytes(secondaryKeys), 0, secondaryKeys.length << 2);
				obj.digestInto(abyte0, 0);
				// The digest was written over bytes 0 to 31, already checked, and is compared with
				// the last 32 bytes.
				for(int i = 0; i < 32; i++) {
					if(abyte0[i] != abyte0[i + abyte0.length - 32]) {
						clearKeys();
						return;
					}
				}
				// Emptied after a successful check, so later calls skip straight to building the
				// blob.
				primaryKeys = new int[0];
			}
			// Builds a block as long as the modulus: 00 02, nonzero generator bytes, a 00
			// separator, and 32 secret bytes. The block cubed modulo secondaryKeys becomes
			// encryptedBlob.
			if(encryptedBlob == null && secondaryKeys.length > 0) {
				// seedKey is refreshed, which also keys the generator that fills the block.
				seedDigest(seedKey);
				byte abyte1[] = new byte[secondaryKeys.length << 2];
				// seedDigest fills the first 32 bytes; the rest starts as zero and is filled by
				// the loop.
				seedDigest(abyte1);
				abyte1[0] = 0;
				abyte1[1] = 2;
				// Each generateBytes call writes 32 bytes from i onward and so fills ahead; it
				// repeats only where a byte is still zero, so no zero byte stays in the padding.
				for(int i = 2; i < (abyte1.length - 32); i++) {
					while(abyte1[i] == 0) {
						hashCipher.generateBytes(abyte1, i);
					}
				}
				// The separator sits just before the last 32 bytes.
				abyte1[(abyte1.length - 32) - 1] = 0;
				// These last 32 bytes are the session secret.
				hashCipher.generateBytes(abyte1, abyte1.length - 32);
				// The generator's inner HMAC is keyed with the secret, so openSession derives its
				// keys from the same 32 bytes the blob carries.
				hashCipher.createInnerDigest(abyte1, abyte1.length - 32);
				// Session ids restart at 0 for the new blob.
				encryptedBlob = toBytes(copyArray(bytesToInts(abyte1, abyte1.length), secondaryKeys));
				nextId = 0;
			}
			return;
		}
		// Outside the window, or without a modulus, all keys are dropped.
		clearKeys();
    }
   /**
    * In a view, canvas and display are the same owner, set by the view constructor.
    */
   public Display canvas;
   /**
    * The form page kept while an options or photo page is shown; requestPage returns to it.
    */
   public PageLoader currentPage;
   public static boolean[] expandedFlags;
   public static byte[] cacheBytes;
   public static Image splashImage;
   public static long timestamp;
   public static BrowserCanvas mainView;
   /**
    * Aliases the same array as storedValues and messages, set in the static block.
    */
   public static final String[] menuLabels;
   public static Vector screens;
   public static long lastRequestTime;
   public static byte[] readBuffer;
   public static int stepCount;
   public static byte[] writeBuffer;
   public static int dragThreshold;
   public static int canvasIndex;
   public static boolean sendSupported;
   public static String[] textLines;
   public static int currentKey;
   public static int blockSize;
   public static boolean hasFocus;
   public static int chunkSize;
   public static boolean focusPending;
   public static boolean secureMode;
   public static boolean pendingLoad;
   public static boolean needsLayout;
   public static boolean isMenuOpen;
   public static boolean restoreNormalScreen;
   public static boolean featureEnabled;
   public static int depth;
   public static boolean statusFlag;
   public static boolean compactMode;
   public static int pendingCount;
   public static long lastKeyTime;
   public static int directionDown;
   public static String currentSelection;
   public String pageTitle;
   public static long lastActivityTime;
   public static int lastKeyCode;
   public static byte[] imageBuf;
   public static int retryCount;
   /**
    * Engine index chosen by the user; applySettings copies it into selectedSearch when it is in
    * range.
    */
   public static int searchIndex;
   public static char[] charBuffer;
   public static int scale;
   public static Object lastObject;
   public static final int[] offsets;
   public static DataOutputStream output;
   /**
    * Index of the item to select once a page loads: -1 means none, and -2 is set by scrolling and
    * focus moves so a restored selection no longer applies.
    */
   public int focusedItem;
   public Object[] itemData;
   /**
    * Pixels moved per focus step when up or down finds no item.
    */
   public int lineStep;
   public int loadCounter;
   /**
    * Height of the visible page area in pixels, used as the scroll range limit together with
    * loader.contentHeight.
    */
   public int viewHeight;
   public int pageStep;
   public static String homeUrl;
   public PageLoader loader;
   public Attribute currentAttribute;
   /**
    * Recently shown pages as Object[] fields, most recent first and at most 30, kept by
    * updateHistory.
    */
   public Vector historyStack;
   /**
    * One entry per server address, cleared when local page 80 is followed.
    */
   public static int[] serverAnswers;
   /**
    * Set by requestPage; paint then positions the new page once and clears it.
    */
   public boolean positionPending;
   /**
    * True when the painted lines still match scrollOffset and currentItem, so paint can skip
    * redrawing them.
    */
   public boolean cacheValid;
   /**
    * Set when a load moves through history; requestPage then restores the entry's state and
    * updateHistory does not append.
    */
   public boolean skipHistory;

   /**
    * Builds the request address, then tries requestPage up to four times, passing each failed
    * attempt's index to canvas.recover. When all fail it shows text 63.
    */
   public final void loadUrl(String url, boolean reload, boolean submit, String baseUrl, String query, byte[] postData) {
      // Any local page other than id 65 (homeUrl) resets loadCounter.
      if (specialPageId(url) != -1  &&  specialPageId(url) != 65) {
         loadCounter = 0;
      }
      StringBuffer buffer = new StringBuffer(url);
      // Feed subscribe, unsubscribe and reload addresses, and any "feed:" address on a reload, are
      // marked flagged so that updateHistory does not record them.
      if (!PageLoader.normalize(url).startsWith("feed:unsubscribe")  &&  !PageLoader.normalize(url).startsWith("feed:subscribe")
          &&  !PageLoader.normalize(url).startsWith("feed:reload")  &&  (!PageLoader.normalize(url).startsWith("feed:")  ||  !reload)) {
         // "se:" lists every engine name as a parameter: engines "Web" and "News" give
         // "se:?Web=s&News=s&".
         if (url.equals("se:")) {
            buffer.append('?');
            for (int i = 0; i < searchEngines.size(); i++) {
               buffer.append(convertUrl((String) ((Object[]) searchEngines.elementAt(i))[0], true, true));
               buffer.append("=s&");
            }
         } else {
            if (url.startsWith("setsrh:///")) {
               searchIndex = parseIndex(url);
               applySettings();
               goBack(false);
               moveFocus(0, bottomIndex);
               return;
            }
            // The current selection is sent escaped, and the page is not added to history.
            if (url.equals("sk:select")) {
               flagged = true;
               buffer.append("?current=");
               buffer.append(convertUrl(currentSelection, true, true));
            }
         }
      } else {
         flagged = true;
      }
      String requestUrl = buffer.toString();
      // Saves the selection and scroll offset of the page being left into its history entry before
      // the request replaces it.
      saveCurrentItem();
      boolean loaded = false;
      // The request is tried at most 4 times (i = 0..3). canvas.recover gets the index of each
      // failed attempt, including the last one.
      for (int i = 0; i <= 3  &&  !(loaded = requestPage(requestUrl, reload, submit, baseUrl, query, postData)); i++) {
         canvas.recover(i);
      }
      // The view is shown only when the resource record has not loaded.
      if (!loaded) {
         canvas.cancelLoading();
         canvas.showError(text(63));
         if (!resourceLoaded) {
            canvas.showView();
         }
      }
   }

   /**
    * Runs when a page has finished. Quick pages that may continue are moved to the front of
    * historyStack. Unless the load was flagged, the location is then recorded in history. flagged
    * and skipHistory are cleared at the end.
    */
   public final void updateHistory(boolean skipRecent) {
      if (loader != null  &&  loader.quick  &&  loader.canAutoContinue()  &&  !skipRecent) {
         PageLoader page = loader;
         if (page != null  &&  page.fields != null  &&  page.url() != null) {
            int index;
            // The entry is looked up by the page's location first, then by its URL.
            if ((index = indexOfUrl(page.getLocation(false), historyStack, 0)) == -1) {
               index = indexOfUrl(page.url(), historyStack, 0);
            }
            // A page not yet listed is inserted at the front; a listed one moves there.
            if (index == -1) {
               historyStack.insertElementAt(page.fields, 0);
            } else {
               Object[] entry = (Object[]) historyStack.elementAt(index);
               historyStack.removeElementAt(index);
               historyStack.insertElementAt(entry, 0);
            }
            // keep at most 30 recent pages
            if (historyStack.size() > 30) {
               historyStack.removeElement(historyStack.lastElement());
            }
         }
      }
      if (loader != null  &&  !flagged) {
         String location = loader.getLocation(true);
         // Pages of type 2 are never recorded.
         if (location != null  &&  (loader == null  ||  loader.pageType != 2)) {
            // A command that differs from currentIndex moves within the history without
            // appending. When command is -1 and currentIndex is not, nothing is recorded.
            if (command != -1  &&  (command < currentIndex  ||  command > currentIndex)) {
               // A move through history only sets the position; the entries themselves stay.
               currentIndex = command;
            } else if (command == currentIndex) {
               String stored;
               // Reloading the same address only refreshes the saved selection and offset.
               if ((stored = historyUrl(currentIndex)) != null  &&  location.equals(stored)) {
                  saveCurrentItem();
               } else if (!skipHistory  &&  !PageLoader.normalize(location).startsWith("eula:")) {
                  // "eula:" pages and history moves do not create entries.
                  appendHistory(location);
               }
            }
         }
      }
      flagged = false;
      skipHistory = false;
   }

   /**
    * Only scrolls when the content is taller than the view. For view 200 and content 500, scrollOffset
    * becomes -300.
    */
   public final void scrollToBottom() {
      positionPending = false;
      if (loader != null  &&  loader.contentHeight > viewHeight) {
         scrollOffset = viewHeight - loader.contentHeight;
         // The first item wholly on screen becomes the selection, so a selection never stays off
         // screen.
         setCurrentItem(firstShownItem());
         canvas.refresh();
      }
   }

   /**
    * anchor is 1-based: anchor 3 with lineOffsets[2] = 120 gives scrollOffset = -120. The item is expanded
    * before its offset is read.
    */
   private void scrollToItem(int anchor) {
      positionPending = false;
      if (loader != null  &&  loader.contentHeight > viewHeight  &&
          loader.lineOffsets != null  &&  anchor > 0  &&  anchor <= loader.lineCount) {
         if (!loader.isVisible(anchor)) {
            loader.setExpanded(anchor, true);
         }
         // Math.max keeps the view from passing the bottom: view 200, content 500 and a line at
         // 400 give max(-300, -400) = -300.
         scrollOffset = Math.max(viewHeight - loader.contentHeight, -loader.lineOffsets[anchor - 1]);
         setCurrentItem(firstShownItem());
         canvas.refresh();
      }
   }

   /**
    * Scrolls the least needed to show the current item whole, then clamps to the page. Returns
    * true only when scrollOffset changed.
    */
   private boolean adjustScrollOffset() {
      if (loader != null  &&  loader.lineHeights != null  &&  loader.lineOffsets != null) {
         int line;
         // Only runs for an item whose line is known.
         if ((line = loader.findLine(currentItem)) >= 0  &&  line <= loader.lineHeights.length) {
            int height = itemHeight(currentItem);
            if (line == -1) {
               return false;
            }
            int top;
            // Example: view 200, scrollOffset -100, item top 350 and height 30 give bottom 380. That is
            // past 300, so scrollOffset becomes -(380 - 200) = -180.
            int bottom = (top = loader.lineOffsets[line] - loader.lineHeights[line]) + height;
            int offset = Math.abs(scrollOffset);
            int previous = scrollOffset;
            // An item above the view is aligned to its top: top 50 with offset -100 gives -50.
            if (top < offset  &&  line != -1) {
               scrollOffset = -top;
            } else if (bottom > offset + viewHeight  &&  line != -1) {
               scrollOffset = -(bottom - viewHeight);
            }
            // Pages shorter than the view are not clamped.
            if (loader.contentHeight > viewHeight) {
               // Clamps scrollOffset to viewHeight - contentHeight..0. With content 500 and view 200
               // that is -300..0.
               scrollOffset = Math.min(0, Math.max(scrollOffset, viewHeight - loader.contentHeight));
            }
            if (previous != scrollOffset) {
               return true;
            }
            return false;
         }
         return false;
      }
      return false;
   }

   /**
    * Moves the selection one item up (direction 0) or down. Fully visible items are selected at
    * once; partly visible ones are selected and scrolled into view; without a visible target the
    * page scrolls by step. Block-selection pages wrap from one end to the other.
    */
   private void moveFocus(int direction, int step) {
      if (loader == null) {
         return;
      }
      positionPending = false;
      // A restored history selection no longer applies once the user moves.
      focusedItem = -2;
      // A selection that has scrolled out of view is dropped, so the search starts from the
      // visible edge.
      if (!isTagVisible(currentItem, 1)) {
         currentItem = -1;
      }
      // -1 when no item lies in that direction.
      int next = findPosition(direction);
      // At the top going up, or at the bottom going down, with nothing further there is nothing to
      // do on non-block pages.
      if (!loader.blockSelection  &&  next == -1  &&  (direction == 0  &&  scrollOffset == 0  ||
          direction == directionDown  &&  scrollOffset == viewHeight - loader.contentHeight)) {
         return;
      }
      boolean scrolled = false;
      boolean adjusted = false;
      // wrap around at the top or the bottom of the page
      if (loader.blockSelection  &&  !isTagVisible(next, 1)  &&  (scrollOffset == 0  &&  direction == 0  ||
          scrollOffset == viewHeight - loader.contentHeight  &&  direction == directionDown)) {
         if (direction == 0) {
            scrollToBottom();
         } else {
            scrollToTop();
         }
         setCurrentItem(next);
         scrolled = true;
      }
      // Items taller than the view are scrolled by step instead of being aligned.
      int height = itemHeight(next);
      // Mode 0 means wholly visible and mode 1 partly visible.
      if (isTagVisible(next, 0)) {
         setCurrentItem(next);
      } else if (isTagVisible(next, 1)) {
         setCurrentItem(next);
         if (height > viewHeight) {
            scrolled = scrolled  ||  scroll(direction, step, false);
         } else {
            adjusted = adjustScrollOffset();
         }
      } else {
         scrolled = scrolled  ||  scroll(direction, step, false);
      }
      // A change of scroll offset needs a full refresh; otherwise only the band of the old and new
      // selection is repainted.
      paintSelection(scrolled  ||  adjusted);
   }

   /**
    * Items with tag 90 are indented by 19 pixels; all others by none.
    */
   private int indentForItem() {
      if (loader.tagAt(currentItem) == 90) {
         return 19;
      }
      return 0;
   }

   /**
    * Overwrites the current history entry with the current selection and scroll offset, in the
    * layout appendHistory uses. Nothing is saved for flagged loads, type-2 pages, "eula:" pages or
    * an index outside history.
    */
   private void saveCurrentItem() {
      if (loader != null  &&  loader.pageType != 2  &&  !flagged  &&
          currentIndex > -1  &&  currentIndex < history.size()) {
         String location;
         if ((location = loader.getLocation(true)) == null) {
            return;
         }
         if (PageLoader.normalize(location).startsWith("eula:")) {
            return;
         }
         // entry layout: selected item, scroll offset, url length, encoded url
         char[] chars;
         byte[] entry;
         // The first encodeUtf call has a null target, and its result is used only to size the
         // array. The array is 6 header bytes plus the encoded characters, with the characters
         // starting at offset 6.
         if ((entry = new byte[4 + encodeUtf(chars = location.toCharArray(), 0, location.length(), null, 6, true) + 2]) != null
             &&  entry.length >= 4) {
            writeShort((short) activeLink, entry, 0);
            writeShort((short) scrollOffset, entry, 2);
            encodeUtf(chars, 0, location.length(), entry, 6, false);
            writeShort((short) location.length(), entry, 4);
            // Replaces the entry in place; unlike appendHistory, the list length does not change.
            history.setElementAt(entry, currentIndex);
         }
      }
   }

   /**
    * Handles one key action: menu shortcuts first while the menu is shown, then scrolling, focus
    * moves and activation of the selected item by its tag. Any Throwable ends in recover(2) for
    * out of memory, or in text 63 and resetState for anything else.
    */
   public final void handleKey(int action, int keyCode) {
      // keyCode is 0 or less when the call does not come from a real key, for example from
      // editFocused; LEFT and RIGHT then scroll smoothly in full screen.
      boolean isPositive = keyCode > 0;
      // Codes beyond dragThreshold scroll by bottomIndex instead of moving the focus, except on
      // block-selection pages.
      boolean largeStep = keyCode > dragThreshold  &&  loader != null  &&  !loader.blockSelection;
      try {
         // Up, down, left and right keep the menu open in the menu view. Any other action closes it.
         if (canvas.menuVisible) {
            if (this != canvas.menuView  ||  action != Canvas.UP  &&  action != Canvas.DOWN  &&  action != Canvas.LEFT  &&  action != Canvas.RIGHT) {
               canvas.menuVisible = false;
               if (canvas.menuDrawn) {
                  canvas.hideMenu();
               }
            }
            // Becomes true for any key without a menu action, which then goes on to the normal
            // handling below.
            boolean unhandled = false;
            canvas.menuHandled = true;
            canvas.lastMenuKey = (byte) action;
            // Keys that are not game keys come as their key codes. '*' is handled
            // but only closes the menu.
            switch (action) {
               case Canvas.KEY_POUND:
                  canvas.currentView.editFocused();
                  break;
               case Canvas.KEY_STAR:
                  break;
               case Canvas.KEY_NUM0:
                  canvas.navigate(localUrl(84));
                  break;
               case Canvas.KEY_NUM1:
                  canvas.showGoto(null);
                  break;
               case Canvas.KEY_NUM2:
                  canvas.navigate(localUrl(97));
                  break;
               // Cycles the view: from the bottom back to the top, past the marked line to the
               // bottom, above it to the marked line, and without one to the bottom.
               case Canvas.KEY_NUM3: {
                  int offset = Math.abs(canvas.currentView.scrollOffset);
                  if (canvas.currentView.loader != null  &&  canvas.currentView.loader.lineOffsets != null) {
                     int anchor = canvas.currentView.loader.markedLine;
                     if (offset == canvas.currentView.loader.contentHeight - canvas.currentView.viewHeight) {
                        canvas.currentView.scrollToTop();
                        break;
                     }
                     // anchor is 1-based, so the marked line's offset is lineOffsets[anchor - 1].
                     if (anchor > 0  &&  offset >= canvas.currentView.loader.lineOffsets[anchor - 1]) {
                        canvas.currentView.scrollToBottom();
                        break;
                     }
                     if (anchor > 0  &&  offset >= 0) {
                        canvas.currentView.scrollToItem(anchor);
                        break;
                     }
                     if (anchor <= 0  &&  offset >= 0) {
                        canvas.currentView.scrollToBottom();
                     }
                  }
                  break;
               }
               case Canvas.KEY_NUM4:
                  canvas.navigate(homeUrl);
                  break;
               case Canvas.KEY_NUM5:
                  canvas.navigate(localUrl(87));
                  break;
               case Canvas.KEY_NUM6:
                  // Local pages 77 and 90 are opened only while the shown page is not loading.
                  if (loader != null  &&  !canvas.currentView.loader.isLoading()) {
                     canvas.navigate(localUrl(77));
                  }
                  break;
               case Canvas.KEY_NUM7:
                  if (loader != null  &&  !canvas.currentView.loader.isLoading()) {
                     canvas.navigate(localUrl(90));
                  }
                  break;
               case Canvas.KEY_NUM8:
                  canvas.navigate(localUrl(73));
                  break;
               default:
                  unhandled = true;
                  break;
            }
            // A handled shortcut hides the menu, repaints, and schedules HintTask 22 after 50 ms.
            canvas.menuHandled = !unhandled;
            if (!unhandled) {
               if (canvas.menuDrawn) {
                  canvas.hideMenu();
               }
               canvas.repaint();
               canvas.timer.schedule(new HintTask(canvas, 22), 50);
               return;
            }
         }

         // digit keys open the input of a focused text field
         if (action >= Canvas.KEY_NUM0  &&  action <= Canvas.KEY_NUM9  &&
             (loader.tagAt(currentItem) == 120  ||  loader.tagAt(currentItem) == 112)) {
            action = Canvas.FIRE;
         }
         switch (action) {
            case Canvas.UP:
               // At the top, up always moves the focus.
               if (scrollOffset == 0) {
                  largeStep = false;
               }
               if (largeStep) {
                  scroll(0, bottomIndex, true);
                  return;
               }
               moveFocus(0, lineStep);
               return;
            // Left and right page by pageStep.
            case Canvas.LEFT:
               if (!isPositive  &&  fullScreen) {
                  smoothScroll(0, pageStep);
                  return;
               }
               scroll(0, pageStep, true);
               return;
            case Canvas.RIGHT:
               if (!isPositive  &&  fullScreen) {
                  smoothScroll(directionDown, pageStep);
                  return;
               }
               scroll(directionDown, pageStep, true);
               return;
            case Canvas.DOWN:
               // When the bottom is already shown, down moves the focus instead of scrolling by a
               // large step.
               if (loader != null  &&  loader.contentHeight <= Math.abs(scrollOffset) + viewHeight) {
                  largeStep = false;
               }
               if (largeStep) {
                  scroll(directionDown, bottomIndex, true);
                  return;
               }
               moveFocus(directionDown, lineStep);
               return;
            case Canvas.FIRE: {
               if (loader == null) {
                  return;
               }
               if (!isTagVisible(currentItem, 1)) {
                  return;
               }
               int tag = loader.tagAt(currentItem);
               if (currentItem < 0) {
                  return;
               }
               // Links: tag 76, and tag 90 whose target starts after a '\0'-ended title.
               if (tag == 76  ||  tag == 90) {
                  String link = loader.linkTarget(currentItem);
                  // The part up to the first '\0' is the title that paintLine shows in the hint
                  // box.
                  if (tag == 90  &&  link != null) {
                     link = link.substring(link.indexOf(0) + 1);
                  }
                  String query = null;
                  if (link != null) {
                     // "javascript:" links carry the whole form as their query.
                     if (PageLoader.normalize(link).startsWith("javascript:")) {
                        query = buildQuery(loader.attributes, null);
                     }
                     // A secure request is flagged only when secureMode is on and the link opens
                     // local page 81.
                     canvas.secureRequest = secureMode  &&  action == Canvas.FIRE  &&  specialPageId(link) == 81;
                     // "#name" scrolls to the named anchor and records it in history without
                     // loading.
                     if (link.startsWith("#")) {
                        saveCurrentItem();
                        scrollToItem(loader.findName(link.substring(1)));
                        canvas.serviceRepaints();
                        appendHistory(link);
                        return;
                     }
                     // Local page 80 clears every server answer, the score and the level, saves
                     // settings, and runs HintTask 9 on its own thread.
                     if (specialPageId(link) == 80) {
                        for (int k = 0; k < serverAnswers.length; k++) {
                           serverAnswers[k] = 0;
                           expandedFlags[k] = false;
                        }
                        nextScore = 0;
                        nextLevel = 0;
                        applySettings();
                        runInThread(new HintTask(canvas, 9));
                        return;
                     }
                     // "0/togglefold:" is 13 characters long. "0/togglefold:A,B" opens region A
                     // and closes region B; "0/togglefold:N" flips region N.
                     if (link.startsWith("0/togglefold:")) {
                        int indexOf;
                        // 44 is ','. For "0/togglefold:2,5", opened is 2 and closed is 5.
                        if ((indexOf = link.indexOf(44)) >= 1) {
                           int opened = Integer.parseInt(link.substring(13, indexOf));
                           int closed;
                           int target;
                           // When the closed region comes later, the item before it is found
                           // first, so the selection lands on the first item after it once region
                           // A is open.
                           if ((closed = Integer.parseInt(link.substring(indexOf + 1))) > opened) {
                              loader.setExpanded(loader.regionFirstLine[closed], false);
                              target = findPosition(0);
                              loader.setExpanded(loader.regionFirstLine[opened], true);
                              if (target >= 0) {
                                 setCurrentItem(target);
                                 target = findPosition(directionDown);
                              }
                           } else {
                              loader.setExpanded(loader.regionFirstLine[closed], false);
                              loader.setExpanded(loader.regionFirstLine[opened], true);
                              target = findPosition(directionDown);
                           }
                           setCurrentItem(target);
                           if (target >= 0  &&  isTagVisible(target, 1)) {
                              adjustScrollOffset();
                              paintSelection(false);
                              return;
                           }
                           return;
                        }
                        // 13 skips the prefix, so "0/togglefold:4" flips region 4.
                        int fold = Integer.parseInt(link.substring(13));
                        int foldItem = loader.regionFirstLine[fold];
                        loader.setExpanded(foldItem, !loader.isVisible(foldItem));
                        return;
                     }
                     if (link != null  &&  loader.url() != null  &&  loader.url().startsWith(localUrl(118))
                         &&  !link.startsWith(localUrl(118))) {
                        Attribute target = null;
                        PageLoader parentDoc = currentPage;
                        if (link.startsWith("fcb://")) {
                           int start = link.indexOf("//") + 2;
                           int lastIndexOf = link.lastIndexOf(47);
                           int attributeIndex = Integer.parseInt(link.substring(start, lastIndexOf));
                           int choice = Integer.parseInt(link.substring(lastIndexOf + 1));
                           (target = parentDoc.attributes[attributeIndex]).reset();
                           target.choices[choice] = true;
                           target.selected = target.choices;
                           target.cachedText = null;
                        }
                        // The attribute being edited is released before the form is shown again.
                        currentAttribute = null;
                        goBack(false);
                        onFieldChanged(target, parentDoc);
                        return;
                     }
                     // The pending load stops first, so only the followed link keeps loading.
                     abortPending(false);
                     canvas.followLink(link, loader.baseUrl, query);
                     return;
                  }
                  return;
               } else if (tag == 87  ||  tag == 80) {
                  String link;
                  if ((link = loader.linkTarget(currentItem)) != null) {
                     canvas.phoneUrl = link;
                     loadUrl(localUrl(104), false, false, null, null, null);
                  }
                  return;
               } else if (tag == 94) {
                  String link;
                  if ((link = loader.linkTarget(currentItem)) != null) {
                     canvas.phoneUrl = link;
                     runInThread(new HintTask(canvas, 7));
                  }
                  return;
               } else if (tag == 109) {
                  String link;
                  if ((link = loader.linkTarget(currentItem)) != null) {
                     // The target holds the recipient, subject and body, separated by '\0'.
                     if (sendSupported) {
                        // three parts separated by '\0'
                        canvas.composeTo = link.substring(0, link.indexOf(0));
                        // The rest begins after the recipient's '\0'.
                        String rest = link.substring(canvas.composeTo.length() + 1);
                        canvas.composeSubject = rest.substring(0, rest.indexOf(0));
                        canvas.smsText = rest.substring(canvas.composeSubject.length() + 1);
                        loadUrl(localUrl(105), false, false, null, null, null);
                        return;
                     }
                     canvas.showError(text(92));
                  }
                  return;
               } else if (tag == 117  ||  tag == 105) {
                  Attribute field = attributeAt(currentItem);
                  String formAction = null;
                  if (field != null) {
                     formAction = field.action;
                  }
                  // buildQuery with the field limits the query to that field's group and its own
                  // button.
                  String query = buildQuery(loader.attributes, field);
                  byte[] postData = packAttributes(loader.attributes);
                  loadUrl(formAction != null ? formAction : loader.baseUrl, false, true, loader.baseUrl, query, postData);
                  return;
               } else if (tag == 120  ||  tag == 112) {
                  Attribute field;
                  if ((field = attributeAt(currentItem)) != null  &&  !field.readOnly) {
                     if (restoreNormalScreen) {
                        canvas.setFullScreenMode(false);
                     }
                     String text = field.value != null ? field.value : "";
                     if (field.action != null  &&  field.action.equals("goto:///")) {
                        canvas.secureRequest = secureMode  &&  action == Canvas.FIRE;
                        canvas.gotoAttribute = field;
                        canvas.showGoto(text.equals("") ? "www." : text);
                        return;
                     }
                     InputBox inputBox = null;
                     // The default is 5524. A positive Display.maxInputSize replaces it;
                     // otherwise a longer existing text raises it to the text length.
                     int maxLength = 5524;
                     if (Display.maxInputSize > 0) {
                        maxLength = Display.maxInputSize;
                     } else if (text.length() > 5524) {
                        maxLength = text.length();
                     }
                     // shrink the size until the platform accepts the input box
                     while (maxLength > 255) {
                        // The text is cut to the current size, so the box never starts with more
                        // than it allows.
                        if (text.length() > maxLength) {
                           text = text.substring(0, maxLength);
                        }
                        try {
                           inputBox = new InputBox(field.getLabel(), text, maxLength, field.constraints, field);
                        } catch (Throwable e) {
                        }
                        if (inputBox != null) {
                           // The title shows the size the box accepted, such as "Name (5524)".
                           inputBox
                                 .setTitle(new StringBuffer().append(field.getLabel()).append(" (")
                                 .append(inputBox.getMaxSize()).append(")").toString());
                           inputBox.addCommand(Display.commands[10]);
                           inputBox.addCommand(Display.commands[11]);
                           attachScreen(inputBox);
                           canvas.secureRequest = secureMode  &&  action == Canvas.FIRE;
                           inputBox.setCommandListener(canvas);
                           canvas.display.setCurrent(inputBox);
                           return;
                        }
                        // Each failure cuts 10%: 5524, 4972, 4475 and so on. Once the size is at
                        // most 255, no box is shown.
                        maxLength -= maxLength / 10;
                     }
                  }
                  return;
               } else if (tag == 115) {
                  Attribute field = attributeAt(currentItem);
                  loader.freeMemory(field.optionCount * 6);
                  currentPage = loader;
                  currentAttribute = field;
                  canvas.navigate(localUrl(118));
                  return;
               } else if (tag == 37) {
                  canvas.navigate(localUrl(114));
                  return;
               } else if (tag == 99  ||  tag == 114) {
                  Attribute field;
                  if ((field = attributeAt(currentItem)) != null) {
                     // A checkbox toggle is mirrored into currentAttribute.selected at the
                     // field's index.
                     if (field.kind == 99) {
                        field.checked = !field.checked;
                        if (currentAttribute != null) {
                           currentAttribute.selected[field.index] = field.checked;
                        }
                        cacheValid = false;
                        canvas.refresh();
                     } else if (field.kind == 114  &&  !field.checked) {
                        field.checked = true;
                        // uncheck the other radio buttons of the same group
                        if (loader != null  &&  loader.attributes != null) {
                           int length = loader.attributes.length;
                           for (int k = 0; k < length; k++) {
                              Attribute other;
                              if ((other = loader.attributes[k]) instanceof Attribute
                                  &&  other != field  &&  other.kind == 114
                                  &&  other.name.equals(field.name)) {
                                 other.checked = false;
                              }
                           }
                        }
                        cacheValid = false;
                        canvas.refresh();
                     }
                     // The change is reported for both kinds, so the field's group can be drawn
                     // again.
                     onFieldChanged(field, loader);
                  }
                  return;
               } else if (tag == 85) {
                  Attribute field;
                  if ((field = attributeAt(currentItem)) != null) {
                     currentPage = loader;
                     canvas.camera = new Camera(canvas, field);
                     canvas.navigate(localUrl(117));
                  }
                  return;
               }
               return;
            }
            default:
               return;
         }
      } catch (Throwable e) {
         // Any OutOfMemoryError from handling the key is passed on as recover(2).
         if (e instanceof OutOfMemoryError) {
            canvas.recover(2);
            return;
         }
         // Any other failure shows text 63 and resets the display state.
         canvas.showError(text(63));
         canvas.resetState();
         if (!resourceLoaded) {
            canvas.showView();
         }
      }
   }
    public Display display;
    public byte[] dataBytes;
    public static byte[] scratchBytes;
    public static final String[] messages;
    public static Vector cacheList;
    public static long lastActionTime;
    public static int screenMode;
    public static byte[] keyBuffer;
    public static int requestCount;
    public static byte[] headerBytes;
    public static int defaultOffset;
    public static int layoutMode;
    public static boolean started;
    public static byte[] responseBytes;
    public static int lineHeight;
    public static String statusText;
    public static boolean lightOn;
    public static boolean vibrate;
    public static boolean soundOn;
    public static int noSelection;
    public static boolean frozen;
    public static boolean suppressed;
    public static int pendingEvent;
    public static String lastError;
    public String currentTitle;
    /* width of the scrollbar */
    public static int margin;
    public static int menuIndex;
    public static int[] colorTable;
    public static char[] inputChars;
    public static char[] keyChars;
    public int cachedScrollY;
    public int cachedSelected;
    public static final int[] lookupTable;
    public static int focusIndex;
    public int hoverIndex;
    public int drawX;
    /* height of the scrollbar thumb */
    public int thumbLength;
    /* position of the scrollbar thumb */
    public int thumbTop;
    public int dragStartY;
    public int anchorIndex;
    public int bufferedBytes;
    public int viewWidth;
    public int savedScrollOffset;
    public boolean hasScrollbar;
    /* rectangles of the drawn links: x, y, width, height, link */
    public Vector hitRegions;
    public static int pressMode;
    public int lastPointerY;
    public int drawY;
    public boolean draggingThumb;
    public static Graphics scratchGraphics;

    /**
     * For a visible field, draws the query of its group at the page's position.
     */
    public final void onFieldChanged(Attribute a, PageLoader l) {
        if ((a != null) && (l != null) && a.visible) {
            String val = buildQuery(l.attributes, a);
            this.display.drawText(l.position, l.position, val);
        }
    }

    /**
     * An item at offset i is its tag byte followed by a 16-bit attribute index: content[i + 1..i +
     * 2] = 00 05 selects attributes[5].
     */
    public final Attribute attributeAt(int i) {
        i = readShort(loader.content, i + 1);
        return loader.attributes[i];
    }

    /**
     * Scrolls in several steps with a repaint after each. With checked set and a load pending it
     * makes one step only.
     */
    private void smoothScroll(int amount, int distance) {
        if (checked && hasPendingLoad()) {
            scroll(amount, distance, true);
            return;
        }
        // The fast split is 1/6 + 1/3 + 1/6 + 1/6 + 1/12 + 1/12 of the distance. Integer division
        // can lose a few pixels: 100 moves 16 + 33 + 16 + 16 + 8 + 8 = 97.
        if (fastMode()) {
            scroll(amount, distance / 6, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 3, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 6, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 6, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 12, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 12, true);
            this.display.serviceRepaints();
        } else {
            // Otherwise 1/4 + 1/3 + 1/3 + 1/12; for 120 that is 30 + 40 + 40 + 10.
            scroll(amount, distance >> 2, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 3, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 3, true);
            this.display.serviceRepaints();
            scroll(amount, distance / 12, true);
            this.display.serviceRepaints();
        }
        // With checked set, the owner becomes the current displayable again.
        if (BrowserCanvas.checked) {
            this.display.display.setCurrent(this.display);
        }
    }

    /**
     * True when an earlier history entry exists.
     */
    public final boolean hasPrevious() {
        if (!history.isEmpty() && currentIndex > 0) return true;
        else return false;
    }

    /**
     * True when an entry after currentIndex exists.
     */
    public final boolean hasNext() {
        if (!history.isEmpty() && currentIndex + 1 < history.size()) return true;
        else return false;
    }

    /**
     * Loads the previous entry, or reloads the current one for type-2 pages and "sk:select". From
     * local pages 98 to 102 it goes to page 97, and with no entry it goes to homeUrl. skipHistory
     * makes requestPage restore the saved selection and offset.
     */
    public final void goBack(boolean isForward) {
        String l = null;
        command = currentIndex;
        // Local pages 98 to 102 always return to page 97.
        if ((loader != null) && (specialPageId(loader.url()) >= 98) && (specialPageId(loader.url()) <= 102)) {
            l = localUrl(97);
        } else if (loader != null && loader.pageType == 2) {
            flagged = true;
            l = historyUrl(currentIndex);
        } else if (!history.isEmpty()) {
            String url = "";
            if (loader != null) {
                url = loader.getLocation(true);
            }
            // On "sk:select" the current entry is loaded again instead of the previous one.
            if (!PageLoader.normalize(url).startsWith("sk:select"))
                command--;
            l = historyUrl(command);
        }
        // requestPage sees skipHistory and restores the entry stored at command.
        skipHistory = true;
        display.leftAligned = isForward;
        if (l != null) {
            loadUrl(l, false, false, null, null, null);
            return;
        }
        loadUrl(homeUrl, false, false, null, null, null);
    }

    /**
     * Loads the entry after currentIndex, with its saved position restored.
     */
    public final void goNext() {
        if (hasNext()) {
            command = currentIndex;
            command++;
            skipHistory = true;
            loadUrl(historyUrl(command), false, false, null, null, null);
        }
    }

    /**
     * Runs after a page has loaded: clears the display, restores or picks the selection, and
     * repaints. When checked it schedules HintTask 17 after 4 s, and with animation and a drag
     * over 64 it schedules HintTask 22 after 50 ms.
     */
    public final void pageLoaded() {
        // Type-2 pages keep images[2] and Display.pageImage.
        if (loader != null && loader.pageType != 2) {
            images[2] = null;
            Display.pageImage = null;
        }
        display.clear();
        selectFocused();
        focusedItem = -1;
        cacheValid = false;
        display.repaint();
        if (checked && (display.display != null) && (display.timer != null)) {
            HintTask task = new HintTask(display, 17);
            display.timer.schedule(task, 4000);
        }
        if (display.animate && display.dragDistance > 64) {
            display.timer.schedule(new HintTask(display, 22), 50);
            display.repaint();
        }
    }

    /**
     * Restores the selection saved in the history entry when it is in range and the positioning
     * mode is not noSelection. Otherwise, with nothing selected, it picks the item named by the
     * page header or the first shown item.
     */
    private void selectFocused() {
        // focusedItem is an index into itemOffsets, read from bytes 0 and 1 of the entry by
        // requestPage.
        if (loader != null && loader.itemOffsets != null && focusedItem > -1 && focusedItem < loader.itemOffsets.length && bufferedBytes != noSelection) {
            setCurrentItem(loader.itemOffsets[focusedItem]);
            return;
        }
        if (currentItem == -1) {
            // A new page starts on the item its header names (the chosen option or engine).
            if (loader != null && loader.pageId != focusIndex && loader.selectedIndex > 0 && loader.selectedIndex < loader.itemCount) {
                setCurrentItem(loader.itemOffsets[loader.selectedIndex]);
                adjustScrollOffset();
            } else {
                setCurrentItem(firstShownItem());
            }
        }
    }

    /**
     * Does nothing for pages no taller than the view; otherwise it jumps to offset 0 and selects
     * the first item shown there.
     */
    public final void scrollToTop() {
        positionPending = false;
        if (loader != null && loader.contentHeight > viewHeight) {
            scrollOffset = 0;
            setCurrentItem(firstShownItem());
            display.refresh();
        }
    }

    /**
     * Keeps scrollOffset within [viewHeight - contentHeight, 0]. Offset 0 scrolls toward the top, any
     * other value toward the bottom. Returns true only if scrollOffset changed, and false when already
     * at the limit or when a short page sits at the top.
     */
    private boolean scroll(int offset, int distance, boolean reportChange) {
        int previous = scrollOffset;
        positionPending = false;
        focusedItem = -2;
        if (loader != null) {
            int i = loader.contentHeight;
            // A page shorter than the view cannot scroll once it sits at the top.
            if (i < viewHeight && scrollOffset == 0) {
                return false;
            }
            // Up: for example, -50 moved by 100 stops at 0.
            if (offset == 0) {
                if (scrollOffset == 0) return false;
                scrollOffset = Math.min(scrollOffset + distance, 0);
            } else {
                // Already at the bottom limit, so there is no change.
                if (scrollOffset == viewHeight - i) return false;
                // View 200, content 500, offset -250, distance 100: 250 + 200 + 100 = 550 is not
                // below 500, so the offset is clamped to -300.
                if ((Math.abs(scrollOffset) + viewHeight + distance) < i) scrollOffset -= distance;
                else scrollOffset = viewHeight - i;
            }
        }
        // dragStartY is set by a press on the scrollbar track. Once the thumb has moved past the
        // press point, the repeat stops and a thumb drag begins.
        if (dragStartY >= 0) {
            int thumbY = display.top + thumbTop;
            if (((dragStartY > thumbY) && (offset == 0) || (dragStartY < thumbY + thumbLength) && (offset == directionDown))) {
                dragStartY = -1;
                display.refresh();
                draggingThumb = true;
            }
        }
        // The active-item mark is cleared by every scroll.
        flagOn = false;
        if (reportChange) { display.refresh(); }
        if (previous != scrollOffset) {
            return true;
        } else return false;
    }

    /**
     * Tells whether the item at content offset value is shown: mode 0 needs all of it in the view,
     * mode 1 any part. View 200 at offset -100 with an item from 250 to 280 passes both modes.
     */
    private boolean isTagVisible(int value, int mode) {
        if ((loader == null) || (loader.content == null) || (loader.lineHeights == null) || (loader.lineOffsets == null) || (loader.rowStarts == null) ||
        (value < 0) || (value > loader.content.length)) {
            return false;
        }
        int rangeStart = loader.findLine(value);
        if (!loader.isVisible(rangeStart)) return false;
        // A link-like tag whose end falls on the last byte before the next row counts as part of
        // the next line.
        if (loader.content[value] == 76 || loader.content[value] == 87
                || loader.content[value] == 94
                || loader.content[value] == 80 || loader.content[value] == 109 || loader.content[value] == 90) {
            // The 16-bit operand length plus its two bytes gives the offset where the tag ends.
            int alternateFormOffset = value + readShort(loader.content, value + 1) + 2;
            if ((rangeStart < loader.lineCount) && (alternateFormOffset == loader.rowStarts[rangeStart + 1] - 1)) {
                rangeStart++;
            }
        }
        if (rangeStart == -1) return false;
        int tagEndOffset = itemHeight(value);
        // lineOffsets holds the cumulative bottom of each line, so subtracting the line height
        // gives its top.
        int l1 = loader.lineOffsets[rangeStart] - loader.lineHeights[rangeStart];
        int l2 = tagEndOffset + l1;
        int l3 = Math.abs(scrollOffset);

        // The four flags compare the item's top and bottom with the view range [|scrollOffset|,
        // |scrollOffset| + viewHeight).
        boolean startAfterViewport = (l1 >= l3);
        boolean startPastBottom = (l1 < l3 + viewHeight);
        boolean endAfterViewport = (l2 >= l3);
        boolean endPastBottom = (l2 < l3 + viewHeight);
        switch (mode) {
            case 0:
                return startAfterViewport && startPastBottom && endAfterViewport && endPastBottom;
            case 1:
                return startPastBottom && endAfterViewport;
        }
        return false;
    }

    /**
     * A press in the scrollbar column starts a thumb drag, or pages by flingSpeed and starts a
     * held LEFT or RIGHT action when it lands above or below the thumb. Anywhere else it selects
     * the link under the press, or -2 when there is none.
     */
    public final void handlePointerPress(int x, int y) {
        draggingThumb = false;
        this.lastPointerY = y;
        int regionIdx = findRegion(x, y);
        // The scrollbar column is the last margin pixels of the view, and exists only while a
        // scrollbar is shown.
        if (x > drawX + viewWidth - (hasScrollbar ? margin : 0)) {
            int thumbY = display.top + thumbTop;
            if (((y > thumbY) && (y < thumbY + thumbLength))) draggingThumb = true;
            else if (y < thumbY) {
                // The press point is kept so scroll can stop the repeat once the thumb reaches it.
                dragStartY = y;
                this.display.holdAction(Canvas.LEFT);
                scroll(0, flingSpeed, true);
            } else if (y > thumbY + thumbLength) {
                dragStartY = y;
                this.display.holdAction(Canvas.RIGHT);
                scroll(directionDown, flingSpeed, true);
            }
        } else {
            // Element 4 of a region is the item offset that recordHit stored.
            if (regionIdx != -1) {
                setCurrentItem(((int[])hitRegions.elementAt(regionIdx))[4]);
            } else {
                setCurrentItem(-2);
            }
            if (!suppressed) {
                this.display.repaint();
            }
        }
    }

    /**
     * Returns the index of the first hit region containing (x, y) whose item still exists, or -1.
     */
    private int findRegion(int x, int y) {
        int n = 0;
        while (n < hitRegions.size()) {
            int r[] = (int[])hitRegions.elementAt(n);
            // The y range is inclusive at both ends, so a region h pixels tall covers h + 1 rows.
            if ((y >= r[1]) && (y <= r[1] + r[3])) {
                // With pointer events, fold toggles react anywhere in their row, whatever the x
                // position.
                if (((x >= r[0]) && (x <= r[0] + r[2])) || (display.hasPointerEvents() && (76 == loader.tagAt(r[4])) && loader.linkTarget(r[4]).startsWith("0/togglefold:"))) {
                    // Regions whose item is no longer found are skipped.
                    if (loader.findItemIndex(r[4]) != -1) {
                        return n;
                    }
                }
            }
            n++;
        }
        return -1;
    }

    /**
     * Paints the view within the intersection of the clip and the view area. It first positions a
     * freshly loaded page once, then draws the scrollbar, every visible line, the region markers
     * and finally the active link. The original clip is restored in all cases.
     */
    public final void paint(Graphics g) {
        // Right-to-left layouts recompute drawX from the owner and force a full repaint.
        if (display.rightToLeft) {
            dirty = true;
            drawX = display.originX;
            if (!display.leftAligned) drawX -= display.getWidth();
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipRight = clipX + clipW;
        int clipBottom = clipY + clipH;
        PageLoader page = loader;
        int drawClipX = drawX;
        try {
            // Intersection of the clip and the view; an empty one paints nothing.
            int xs = Math.max(clipX, drawClipX);
            int ys = Math.max(drawY, clipY);
            int xe = Math.min(clipRight, viewWidth + drawX);
            int ye = Math.min(clipBottom, viewHeight + drawY);

            if (xs < xe && ys < ye) {
                g.setClip(xs, ys, xe - xs, ye - ys);
            } else {
                return;
            }
            // A dirty view is cleared to white unless the page sets its own colours; the line
            // cache is then invalid.
            if ((loader != null && g != null && dirty && !loader.customColors) || (loader == null && g != null && dirty)) {
                int sx = g.getClipX();
                int sy = g.getClipY();
                int sw = g.getClipWidth();
                int sh = g.getClipHeight();
                g.setClip(drawX, drawY, viewWidth, viewHeight);
                int sc = g.getColor();
                fillArea(g, drawX, drawY, viewWidth, viewHeight, 16777215);
                g.setColor(sc);
                g.setClip(sx, sy, sw, sh);
                cacheValid = false;
            }
            dirty = false;
            // bufferedBytes selects the positioning. Equal to pressMode, the view jumps once to
            // the top of line anchorIndex - 1, provided the page is long enough. Equal to
            // defaultOffset, it restores the history entry's savedScrollOffset below.
            if (positionPending && (anchorIndex > 1) && (page != null) && (page.contentHeight > viewHeight) && (page.contentHeight - viewHeight > page.lineOffsets[anchorIndex]) && (bufferedBytes == pressMode)) {
                if (!page.isVisible(anchorIndex)) {
                    page.setExpanded(anchorIndex, true);
                }
                scrollOffset = -page.lineOffsets[anchorIndex - 1];
                positionPending = false;
                bufferedBytes = 0;
                anchorIndex = -1;
                currentItem = -1;
                focusedItem = -2;
            } else if (positionPending && !frozen && bufferedBytes == defaultOffset && page != null && page.pageId == focusIndex && (viewHeight - page.contentHeight <= savedScrollOffset || -savedScrollOffset <= viewHeight) && page.itemOffsets != null) {
                scrollOffset = Math.min(0, Math.max(viewHeight - page.contentHeight, savedScrollOffset));
                positionPending = false;
                bufferedBytes = 0;
            }
            // A hidden owner gets no scrollbar, and hasScrollbar keeps its earlier value.
            if (!display.hidden) {
                if (loader != null && loader.contentHeight > viewHeight && loader.contentHeight > 0) {
                    hasScrollbar = true;
                    int sc = g.getColor();
                    int sx = g.getClipX();
                    int sy = g.getClipY();
                    int trackHeight = viewHeight;
                    int trackX = Math.max(sx, viewWidth + drawX - margin);
                    int trackY = Math.max(sy, drawY);
                    int innerHeight = trackHeight - 2;
                    // Thumb height is the track share of the content plus 3, with at least an
                    // eighth of the view when pointer motion exists: view 200 and content 500 give
                    // (409 * 198 >> 10) + 3 = 82.
                    int thumbHeight = Math.max((1024 * trackHeight / loader.contentHeight * innerHeight >> 10) + 3,
                            display.hasPointerMotionEvents() ? viewHeight >> 3 : 0);
                    int scrollbarY;
                    // At the bottom the thumb is pinned to the end of the track: 198 - 82 + 1 =
                    // 116.
                    if ((Math.abs(scrollOffset) + viewHeight) >= loader.contentHeight) {
                        scrollbarY = innerHeight - thumbHeight + 1;
                    } else {
                        // Offset 150 of 300 gives 1024 * 150 / 300 = 512, and 512 * 118 >> 10 =
                        // 59.
                        scrollbarY = Math.min(1024 * Math.abs(scrollOffset) / (loader.contentHeight - trackHeight) * (trackHeight - thumbHeight) >> 10, innerHeight - thumbHeight + 1);
                    }
                    //Draw scrollbar track
                    g.setColor(colorTable[16]);
                    g.drawLine(trackX, trackY, trackX, trackY + trackHeight - 1);
                    g.drawLine(trackX + margin - 1, trackY, trackX + margin - 1, trackY + trackHeight - 1);
                    int sbShadow[] = new int[4];
                    sbShadow[0] = colorTable[21];
                    sbShadow[1] = colorTable[22];
                    sbShadow[2] = colorTable[23];
                    sbShadow[3] = colorTable[24];
                    for (int n = 0; n < 4; n++) {
                        g.setColor(sbShadow[n]);
                        g.drawLine(trackX + 1 + n, trackY, trackX + 1 + n, trackY + trackHeight - 1);
                    }
                    // The rest of the track is filled with the last shadow colour, which the loop
                    // above left set.
                    fillArea(g, trackX + 1 + 4, trackY, margin - 6, trackHeight, g.getColor());
                    // The thumb box runs from left to right, with a minimum height of 4 pixels.
                    int left = trackX + 1;
                    int top = scrollbarY + drawY;
                    int right = left + margin - 3;
                    int bottom = scrollbarY + drawY + Math.max(thumbHeight, 4);
                    //Draw scrollbar slider
                    g.setColor(colorTable[16]);
                    g.drawLine(left - 1, top, right + 1, top);
                    g.drawLine(left - 1, bottom, right + 1, bottom);
                    g.setColor(colorTable[17]);
                    g.drawLine(left, top + 1, left, bottom - 1);
                    g.drawLine(left, top + 1, right, top + 1);
                    g.setColor(colorTable[18]);
                    g.drawLine(left + 1, bottom - 1, right, bottom - 1);
                    g.drawLine(right, bottom - 1, right, top + 2);
                    fillArea(g, left + 1, top + 2, right - left - 1, bottom - top - 3, colorTable[19]);
                    g.setColor(colorTable[20]);
                    g.drawLine(right - 1, top + 3, right - 1, bottom - 2);
                    g.setColor(sc);
                    // Kept for the pointer code in handlePointerPress and scroll.
                    thumbLength = thumbHeight;
                    thumbTop = scrollbarY;
                } else hasScrollbar = false;
            }
            // Pages without content, or stopped pages, are always redrawn; otherwise the cache
            // holds only while the offset and the selection are unchanged.
            if (page != null && (page.noContent || page.stopped)) {
                cacheValid = false;
            } else if (!forceRedraw && cacheValid && cachedScrollY == scrollOffset && cachedSelected == currentItem) {
                cacheValid = true;
            } else {
                cacheValid = false;
            }
            PageLoader p = loader;
            hasHit = false;
            // Lines are drawn only when the cache is not valid.
            if ((p != null) && (p.content != null) && (p.lineHeights != null) && (p.lineOffsets != null) && (g != null)
                    && p.lineCount > 0 && !cacheValid) {
                int lineClipX = g.getClipX();
                int lineClipY = g.getClipY();
                int lineClipWidth = g.getClipWidth();
                int lineClipHeight = g.getClipHeight();
                if (p.contentHeight > viewHeight) {
                    int rightX = viewWidth - margin;
                    int sbWidth = margin;
                    int viewH = viewHeight;
                    // A clip reaching into the scrollbar column is narrowed so that lines do not
                    // paint over the scrollbar.
                    if (lineClipX + lineClipWidth >= rightX && lineClipY + lineClipHeight >= 0 && rightX + sbWidth >= lineClipX && viewH >= lineClipY) {
                        lineClipWidth = drawX + viewWidth - lineClipX - margin;
                    }
                    // The offset is clamped again in case the content height changed.
                    scrollOffset = Math.min(0, Math.max(scrollOffset, viewHeight - p.contentHeight));
                }
                // The first and last lines meeting the clip. A last index of -1 means the clip
                // goes past the end, and then every line through lineCount is drawn.
                int startBufIdx = p.lineIndex(scrollOffset - (lineClipY - drawY));
                int endBufIdx = p.lineIndex(scrollOffset - (lineClipY - drawY) - lineClipHeight);
                int firstLine = startBufIdx;
                int lastLine = endBufIdx;
                if (startBufIdx != -1) {
                    if (endBufIdx == -1) {
                        endBufIdx = p.lineCount;
                    }
                    // val is the y of the first drawn line relative to the view top.
                    int val = scrollOffset;
                    if (startBufIdx > 0) {
                        val += p.lineOffsets[startBufIdx - 1];
                    }
                    // Hit regions are rebuilt as the lines are drawn.
                    hitRegions.removeAllElements();
                    hoverIndex = -1;
                    // A page that has taken its restored position reapplies its saved selection
                    // here.
                    if (p.pageId == focusIndex) selectFocused();

                    //Draw all visible lines from top to bottom
                    g.setClip(lineClipX, lineClipY, lineClipWidth, lineClipHeight);
                    int ty = val + drawY;
                    int n = startBufIdx;
                    while (n <= endBufIdx) {
                        // Lines of collapsed regions are skipped and take no height.
                        if (!p.isVisible(n)) {
                            n++;
                            continue;
                        }
                        paintLine(g, n, drawX, ty, false, false);
                        ty += p.lineHeights[n];
                        n++;
                    }
                    //Clear the rest of the clip below the last line
                    if (ty < lineClipHeight + lineClipY) {
                        fillArea(g, 0, ty, viewWidth, lineClipHeight + lineClipY - ty, 16777215);
                    }
                    // The cache is trusted only when the lines filled the view, and never in
                    // right-to-left layouts.
                    if (ty > viewHeight) {
                        if (!display.rightToLeft) cacheValid = true;
                        cachedScrollY = scrollOffset;
                        cachedSelected = currentItem;
                    }
                    // The region markers use the clip's line range.
                    int rangeLast = lastLine >= 0 ? lastLine : endBufIdx;
                    int rangeFirst = firstLine;
                    //Mark the visible ranges in the left margin
                    for (int r = 0; r <= loader.regionCount; r++) {
                        // Regions expanded by the user (visible but not initially visible) that
                        // overlap the drawn lines get a bracket at x = 1: a 2-pixel bar with
                        // 4-pixel ticks at both ends.
                        if (loader.visible[r] && !loader.initiallyVisible[r] && loader.regionFirstLine[r] >= 0 && loader.regionFirstLine[r] < loader.lineHeights.length && loader.regionLastLine[r] < loader.lineHeights.length && ((loader.regionFirstLine[r] >= rangeFirst && loader.regionFirstLine[r] <= rangeLast) || (loader.regionLastLine[r] >= rangeFirst && loader.regionLastLine[r] <= rangeLast) || (loader.regionFirstLine[r] <= rangeFirst && loader.regionLastLine[r] >= rangeLast))) {
                            // The bracket's top is the top of the line after the region's first
                            // line.
                            int regionTop = scrollOffset + drawY + loader.lineOffsets[loader.regionFirstLine[r] + 1] - loader.lineHeights[loader.regionFirstLine[r] + 1];
                            int regionBottom = scrollOffset + drawY + loader.lineOffsets[loader.regionLastLine[r]];
                            fillArea(g, 1, regionTop + 2, 2, regionBottom - regionTop - 2, 0);
                            fillArea(g, 1, regionTop + 1, 4, 2, 0);
                            fillArea(g, 1, regionBottom - 1, 4, 2, 0);
                        }
                    }

                    //Update active link
                    if (!p.blockSelection && activeLink != -1) {
                        // The active link is drawn twice on its lines: first with focused true for
                        // focus frames and hints, then with focused false for highlighted text.
                        int activeStart = Math.max(startBufIdx, p.lineBegins[activeLink]);
                        int activeEnd = Math.min(endBufIdx, p.lineEnds[activeLink]);
                        int activeY = scrollOffset + drawY;

                        if (activeStart > 0) {
                            activeY += p.lineOffsets[activeStart - 1];
                        }
                        int focusY = activeY;
                        int line = activeStart;
                        while (line <= activeEnd) {
                            if (!p.isVisible(line)) {
                                line++;
                                continue;
                            }
                            // Focused pass: draws frames around active inputs and images.
                            paintLine(g, line, drawX, focusY, true, true);
                            focusY += p.lineHeights[line];
                            line++;
                        }
                        while (activeStart <= activeEnd) {
                            if (!p.isVisible(activeStart)) {
                                activeStart++;
                                continue;
                            }
                            // Second pass: draws the active text with its highlight.
                            paintLine(g, activeStart, drawX, activeY, true, false);
                            activeY += p.lineHeights[activeStart];
                            activeStart++;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Out of memory is passed on as a new OutOfMemoryError; every other Throwable ends the
            // paint quietly.
            if (e instanceof OutOfMemoryError) throw new OutOfMemoryError();
        } finally {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
	/**
	 * In the digest role h0 to h3, viewWidth, h5, leftMargin and contentWidth are the eight
	 * SHA-256 state words a to h; h7 is not used by that code.
	 */
	public int h3;
    public int h5;
    public int h7;
    public int extraFlags;
    /**
     * In the digest role, the 64-word SHA-256 message schedule. In a view, the stack of open link
     * offsets whose top is hoverIndex.
     */
    public int[] recentValues;
    /**
     * The 64 SHA-256 round constants, set in the static block.
     */
    public static int[] roundConstants;
    public static boolean closed;
    public static int counter2;
    public static Font font;
	

	// SHA-256 compression of the buffered block: expands the message schedule and runs 64 rounds
	private void processBlock(){
		// Words 16 to 63 are expanded from the 16 loaded words.
		for(int i=16;i<=63;i++){
			int x = recentValues[i-2];
			int rotr17 = (x >>> 17) | (x << 15);
			int rotr19 = (x >>> 19) | (x << 13);
			int shr10 = x >>> 10;
			int sig1 = (rotr17 ^ rotr19) ^ shr10;
			int x2 = recentValues[i-15];
			int rotr7 = (x2 >>> 7) | (x2 << 25);
			int rotr18 = (x2 >>> 18) | (x2 << 14);
			int shr3 = x2 >>> 3;
			int sig0 = (rotr7 ^ rotr18) ^ shr3;
			// w[i] = σ1(w[i-2]) + w[i-7] + σ0(w[i-15]) + w[i-16], wrapping modulo 2^32 like all
			// int arithmetic here.
			recentValues[i] = sig1 + recentValues[i-7] + sig0 + recentValues[i-16];
		}
		int a,b,c,d,e,f,g,h;
		// The eight working variables start from the current state words.
		a=h0;b=h1;c=h2;d=h3;e=viewWidth;f=h5;g=leftMargin;h=contentWidth;
		int t=0;
		// Eight passes of eight unrolled rounds make the 64 rounds; t indexes both the constants
		// and the schedule.
		for(int i=0;i<8;i++){
			int temp1 = sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
			temp1=sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
			temp1=sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
			temp1=sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
			temp1=sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
			temp1=sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
			temp1=sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
			temp1=sigma1Choose(e,f,g)+roundConstants[t]+recentValues[t++]+h;
			h=g;g=f;f=e;e=d+temp1;d=c;c=b;b=a;a=temp1+sigma0Majority(b,c,d);
		}
		// The block's result is added into the state words.
		h0+=a;h1+=b;h2+=c;h3+=d;viewWidth+=e;h5+=f;leftMargin+=g;contentWidth+=h;
		wordOffset=0;
		// Only words 0..15 are cleared, and wordOffset is reset, so the next block is filled from
		// an empty buffer.
		for(int x=0;x<16;x++) recentValues[x]=0;
	}
	/**
	 * Σ1(x) = x rotated right by 6, 11 and 25, XORed, plus Ch(x, y, z), which takes bits of y
	 * where x is 1 and of z where x is 0.
	 */
	private static int sigma1Choose(int x,int y,int z){
		int r6 = (x >>> 6) | (x << 26);
		int r11 = (x >>> 11) | (x << 21);
		int r25 = (x >>> 25) | (x << 7);
		int sigma1 = (r6 ^ r11) ^ r25;
		return sigma1+((x&y)^(~x&z));
	}
	/**
	 * Σ0(x) = x rotated right by 2, 13 and 22, XORed, plus Maj(x, y, z), the majority of each bit.
	 */
	private static int sigma0Majority(int x,int y,int z){
		int r2 = (x >>> 2) | (x << 30);
		int r13 = (x >>> 13) | (x << 19);
		int r22 = (x >>> 22) | (x << 10);
		int sigma0 = (r2 ^ r13) ^ r22;
		return sigma0+((x&y)^(x&z)^(y&z));
	}
    // Squares base, reduces by modulus, then multiplies by base and reduces again
    private static int[] copyArray(int[] base, int[] modulus) {
        // Computes base^3 mod modulus in big-endian words: base 2 with modulus 7 gives 4, then 8
        // mod 7 = 1. The result has as many words as modulus.
        int[] result = new int[modulus.length];
        // Twice the words, so the full product fits before reduction.
        int[] product = new int[modulus.length << 1];
        multiply(product, base, base);
        reduce(product, modulus);
	    // After reduction the remainder sits in the low (last) words.
	    System.arraycopy(product, product.length - result.length, result, 0, result.length);

        // multiply adds into the existing words of product, so it must be zeroed before the second
        // multiplication.
        for(int i = 0; i < product.length; ++i) {
            product[i] = 0;
        }

        multiply(product, result, base);
        reduce(product, modulus);
	    System.arraycopy(product, product.length - result.length, result, 0, result.length);
        return result;
    }

    /**
     * Joins the formatted attributes with '&'. With selected given, only its group counts. Kinds
     * 98, 117, 101 and 105 count only when they are selected itself, and kinds 99 and 114 only
     * when checked. null entries are skipped.
     */
    public static String buildQuery(Attribute[] attributes, Attribute selected) {
        StringBuffer buffer = new StringBuffer();
        Attribute[] list = attributes;

        for(int i = 0; i < list.length; ++i) {
            Attribute attr;
            // Example: two text fields and a checked checkbox of one group give "a=1&b=2&c=on"
            // when each format() returns those parts.
            if ((attr = list[i]) != null && (selected == null || attr.group == selected.group) && (attr.kind != 98 && attr.kind != 117 && attr.kind != 101 && attr.kind != 105 || attr == selected) && (attr.kind != 99 && attr.kind != 114 || attr.checked)) {
                if (buffer.length() > 0) {
                    buffer.append('&');
                }

                buffer.append(attr.format());
            }
        }

        return buffer.toString();
    }

    /**
     * Packs the data of every kind-85 attribute that has data. The header is "I=" followed by
     * "\1name\1length:" per attribute and a final '\0', then all data in the same order. One
     * attribute "pic" with 1000 bytes gives a 13-byte header then the bytes. Returns null when
     * there is none.
     */
    public static byte[] packAttributes(Attribute[] attributes) {
		byte[] result=null;
        StringBuffer header = new StringBuffer();
        int dataLength = 0;
        int j;
        int count = (j= 0);
        int i;
        byte[] headerBytes;
        if (attributes != null) {
            for(i = 0; i < attributes.length; ++i) {
                if (attributes[i] != null && attributes[i].kind == 85) {
					if (attributes[i].data != null) {
						// The "I=" prefix is written once, before the first attribute only.
						if (j++==0)
							header.append('I').append('=');
                        result = attributes[i].data;
						header.append('\1').append(attributes[i].name).append('\1').append(result.length).append(':');
						dataLength += result.length;
						count++;
                    }
                }
            }
        }
        // result is replaced here. With no data, it stays null.
        if (count > 0) {
            header.append('\0');
            // i becomes the write offset just past the header
            result = new byte[(i = (headerBytes = header.toString().getBytes()).length) + dataLength];
			System.arraycopy(headerBytes, 0, result, 0, headerBytes.length);

            // The data follows in the same order as the header entries, so the offsets line up.
            for(j = 0; j < attributes.length; ++j) {
                if (attributes[j] != null && attributes[j].kind == 85 && attributes[j].data != null) {
					System.arraycopy(attributes[j].data, 0, result, i, attributes[j].data.length);
                    i += attributes[j].data.length;
                }
            }
        }
        return result;
    }

    // Builds a binary decoding tree from code lengths; leaves hold the symbol with the high bit set
    public static void buildTable(byte[] lengths, int count, short[] table) {
        // Clears the whole table first, so no entries from an earlier tree remain.
        int bitLength;
        for(bitLength = 0; bitLength < table.length; ++bitLength) {
            table[bitLength] = 0;
        }

        // Codes are assigned canonically: by length, and within a length by symbol order. Lengths
        // {1, 2, 2} give 0, 10 and 11.
        int code = 0;
        bitLength = 1;

        short symbol;
        // Node pairs: the entries at n and n + 1 are the 0 and 1 children. Pair 0–1 is the root,
        // and new pairs start at 2. Lengths of 0 and above 16 are skipped.
        for(short nextNode = 2; bitLength <= 16; ++bitLength) {
            for(symbol = 0; symbol < count; ++symbol) {
                if (lengths[symbol] == bitLength) {
                    int node = 0;

                    // Bits go from the highest down; a 1 bit moves to the second entry of the
                    // pair.
                    for(int bit = bitLength - 1; bit >= 0; --bit) {
                        // For code 10, the first bit 1 selects entry 1 of the root pair.
                        if ((code & 1 << bit) != 0) {
                            ++node;
                        }

                        if (bit == 0) {
                            break;
                        }

                        // An empty entry gets a new child pair; an existing one is followed.
                        if (table[node] == 0) {
                            table[node] = nextNode;
                            node = nextNode;
                            nextNode += 2;
                        } else {
                            node = table[node];
                        }
                    }

                    // The leaf keeps the symbol in the low 15 bits with 0x8000 set: lengths {1, 2,
                    // 2} put 0x8000 at 0, 0x8001 at 2 and 0x8002 at 3.
                    table[node] = (short)(symbol | 32768);
                    ++code;
                }
            }

            // Moving to the next length doubles the code, as canonical ordering requires.
            code <<= 1;
        }
    }
    public Attribute currentElement;
    public static boolean[] switches;
    public byte[] data;
    public static byte[] sharedData;
    public static Image screenImage;
    public static int stage;
    public static int level;
    public static byte[] payload;
    public static int status;
    public static int position;
    public static byte[] packet;
    public static int total;
    public static boolean ready;
    public static boolean loading;
    public static boolean useDrawString;
    public static int step;
    public static long lastTime;
    public static int count;
    public static byte[] cache;
    public static int spacing;
    public int h1;
    public int h0;
    /**
     * Total bytes fed to the digest; digestInto turns it into the bit length.
     */
    public int byteTotal;
    /**
     * Number of schedule words filled in the current block; at 16 the block is processed.
     */
    public int wordOffset;
    /**
     * Bytes in cellBuffer not yet packed into a word.
     */
    public int bytesCount;
    public int contentWidth;
    public int leftMargin;
    /**
     * Generator state: 32 bytes that generateBytes advances on every call.
     */
    public byte[] innerKey;
    /**
     * Four bytes (one word) in the digest role; in the generator role, the 64-byte block that
     * absorb fills.
     */
    public byte[] cellBuffer;
    /**
     * The HMAC keyed by createInnerDigest; null until then.
     */
    public BrowserCanvas innerDigest;
    public static int[] rgbBuffer;
    public int h2;
    public int drawColor;
    public boolean pendingMark;

    // Pointer hit-region for the innermost enclosing link at (x, y, w, h) so a
    // touch can resolve to the same link as the OK key. Skipped when the phone
    // has no pointer events and when only the selection is being painted.
    private void recordHit(int x, int y, int w, int h, boolean selectionOnly) {
        // -1 means no enclosing link, and then no region is recorded.
        int link = -1;
        // Searches down from the top of the stack. Tags 80 and 90 are passed over, except at the
        // bottom entry.
        for (int i = hoverIndex; i >= 0; i--) {
            int tag = recentValues[i];
            if (i != 0 && (loader.tagAt(tag) == 80 || loader.tagAt(tag) == 90)) {
                continue;
            }
            link = tag;
            break;
        }
        // Regions are recorded only on a normal pass and only for devices with pointer events.
        if (link != -1 && !selectionOnly && canvas.hasPointerEvents()) {
            // 5-int layout: x, y, w, h, link
            int[] region = { x, y, w, h, link };
            hitRegions.addElement(region);
        }
    }

    // Reduces value modulo divisor in place.
    public static void reduce(int[] value, int[] divisor) {
        // Index of the first nonzero word of each number; an all-zero divisor has none.
        int valueStart = value.length - magnitudeLength(0, value);
        int divisorStart = divisor.length - magnitudeLength(0, divisor);
        // Difference in word count; the bit loop starts at shift * 32 and goes down to 0, so every
        // bit position is tried.
        int shift = value.length - valueStart - (divisor.length - divisorStart);
        // Large enough to hold the divisor shifted left by up to shift words.
        int[] shifted = new int[divisor.length - divisorStart + shift];
        // Long division by shift and subtract: for each bit position, the divisor shifted by that
        // many bits is subtracted while value is not below it. For example 100 mod 7 leaves 2.
        for (int bit = shift << 5; bit >= 0; bit--) {
            // shifted = divisor << bit
            int wordShift = bit >>> 5;
            int bitShift = bit & 0x1f;
            int length = divisor.length - divisorStart;
            if (bitShift == 0) {
                // word aligned case, use arraycopy
                System.arraycopy(divisor, divisorStart, shifted, shifted.length - length - wordShift, length);
            } else {
                int rShift = 32 - bitShift;
                int carry;
                // Bits shifted out of the top word need one extra leading word.
                if ((carry = divisor[divisorStart] >>> rShift) != 0) {
                    wordShift++;
                }
                int out = shifted.length - length - wordShift;
                if (carry != 0) {
                    shifted[out++] = carry;
                }
                int accum = divisor[divisorStart];
                for (int j = divisorStart + 1; j < length; j++) {
                    int next = divisor[j];
                    shifted[out++] = accum << bitShift | next >>> rShift;
                    accum = next;
                }
                shifted[out] = divisor[length + divisorStart - 1] << bitShift;
            }
            // First word of the shifted divisor, used for the comparison and as the lower bound of
            // the subtraction.
            int shiftedStart = shifted.length - length - wordShift;
            // Subtracts as long as value is at least the shifted divisor.
            while (true) {
                // stop once value < shifted
                int valueIndex = value.length - magnitudeLength(valueStart, value);
                int shiftedIndex = shifted.length - magnitudeLength(shiftedStart, shifted);
                if (value.length - valueIndex != shifted.length - shiftedIndex) {
                    if (value.length - valueIndex - (shifted.length - shiftedIndex) < 0) {
                        break;
                    }
                } else {
                    for (; valueIndex < value.length - 1 && value[valueIndex] == shifted[shiftedIndex]; valueIndex++, shiftedIndex++) {}
                    // The sign bit of the 64-bit difference of the unsigned words tells whether
                    // value's word is smaller.
                    if ((int) ((value[valueIndex] & 0xffffffffL) - (shifted[shiftedIndex] & 0xffffffffL) >> 63) < 0) {
                        break;
                    }
                }
                // value -= shifted
                int vi = value.length - 1;
                int si = shifted.length - 1;
                int borrow = 0;
                long difference;
                do {
                    difference = (value[vi] & 0xffffffffL) - (shifted[si--] & 0xffffffffL) + borrow;
                    value[vi--] = (int) difference;
                    // The borrow is -1 when the difference went below zero, and 0 otherwise.
                    borrow = (int) (difference >> 63);
                } while (si >= shiftedStart);
                // The borrow is carried into value's higher words until one of them does not go
                // below zero.
                while (vi >= valueStart && difference < 0L) {
                    difference = (value[vi] & 0xffffffffL) + borrow;
                    value[vi--] = (int) difference;
                }
            }
        }
    }

    /**
     * Big-endian schoolbook multiply, adding big2 * big3 into big1. big1 needs big2.length +
     * big3.length words, and it holds the product only when it starts out zero.
     */
    public static int[] multiply(int[] big1, int[] big2, int[] big3) {
        for (int i = big3.length - 1; i >= 0; i--) {
            long xBig3 = big3[i] & 0xffffffffL;
            long carry = 0L;
            for (int j = big2.length - 1; j >= 0; j--) {
                // Adds the existing word, so results accumulate into big1.
                long product = carry + (xBig3 * (big2[j] & 0xffffffffL) + (big1[i + j + 1] & 0xffffffffL));
                big1[i + j + 1] = (int) product;
                carry = product >>> 32;
            }
            // The carry becomes the next higher word of this row.
            big1[i] = (int) carry;
        }
        return big1;
    }

    /**
     * Repaints only the band between the old selection (previousIndex) and the new one, padded by
     * 3 pixels on non-block pages. It falls back to a full refresh after a scroll, on pointer
     * devices, or when either item's lines are unknown.
     */
    private synchronized void paintSelection(boolean mutated) {
        if (loader == null || loader.lineHeights == null || loader.lineOffsets == null) {
            return;
        }
        if (mutated || canvas.hasPointerEvents()) {
            canvas.refresh();
            return;
        }
        // Item indices of the new and old selection, from which the band of lines is taken.
        int start = loader.findItemIndex(currentItem);
        int end = loader.findItemIndex(previousIndex);
        int startY = Math.min(loader.getLineBegin(start), loader.getLineBegin(end));
        int endY = Math.max(loader.getLine(start), loader.getLine(end));
        if (startY < 0 || endY < 0) {
            canvas.refresh(); // full paint!
            return;
        }
        // 3 pixels of padding, or none on block-selection pages.
        int paddingY = (!loader.blockSelection ? 1 : 0) * 3;
        int pixelsAbove = loader.lineOffsets[startY] - loader.lineHeights[startY] - paddingY;
        int pixelsBelow = loader.lineOffsets[endY] + paddingY;
        int w = viewWidth;
        int x = (hasScrollbar ? margin : 0);
        // The band skips the scrollbar width on the right when a scrollbar is shown.
        canvas.repaintRegion(drawX, drawY + pixelsAbove + scrollOffset, w - x, pixelsBelow - pixelsAbove);
    }

    /**
     * Fills the line background across the view width, less the scrollbar. It also records the
     * colour in drawColor, because the glyph cache uses drawColor as the background (see applyColor
     * below).
     */
    private void paintLineBackground(int newBackColor, Graphics g, int newLeft, int y, int start) {
        int width = viewWidth;
        if (hasScrollbar) {
            width -= margin;
        }

        // The fill stops at the clip's bottom edge, so a line cut by the clip is not painted
        // further down.
        int newBottom = Math.min(loader.lineHeights[start], g.getClipY() + g.getClipHeight() - y);

        // paint the background
        this.drawColor = newBackColor;
        fillArea(g, newLeft, y, width, newBottom, newBackColor);
    }

    /**
     * Paints one laid-out line by walking its tagged byte stream. The walk runs from
     * rowStarts[line] up to rowStarts[line + 1], so rowStarts needs an entry past the last
     * line. recentValues works as a stack of open link offsets, with hoverIndex as its top.
     */
    private void paintLine(Graphics g, int line, int startX, int y, boolean partialPaint, boolean focused) {
        PageLoader page;
        if ((page = loader) == null || page.content == null || page.rowStarts == null) {
            return;
        }

        // Cancel any pending hint if the link it belongs to is no longer the
        // current selection.
        if (canvas.hintTask != null && canvas.hintTask.key != currentItem) {
            canvas.hintTask.cancel();
            canvas.hintTask = null;
            canvas.hintPending = false;
        }

        // The line's left edge, used by centred and right-aligned images.
        int lineLeft = startX;
        // -1 means no font set yet, so text drawn before a 'Y' or 'y' tag is skipped.
        int fontIndex = -1;
        // Painting starts at this line's first byte of content.
        int pos = page.rowStarts[line];

        // A full paint clears the line to white first, unless the page has its own colours.
        if (!partialPaint && !page.customColors) {
            paintLineBackground(0xFFFFFF, g, startX, y, line);
        }

        // Content starts after leftMargin plus the line's own indent.
        int x = startX + (leftMargin + page.lineIndents[line]);

        // Each pass reads one tag byte and its operands. The loop ends at rowStarts[line + 1], the
        // start of the next line.
        do {
            char tag = (char) page.content[pos];
            pos++;

            // flagOn marks bytes inside the active item: by byte range on normal pages, and by
            // whole lines with block selection.
            if (activeLink >= 0
                    && (!page.blockSelection && activeLink < loader.itemOffsets.length
                    && pos >= loader.itemOffsets[activeLink]
                    && pos <= loader.itemEnds[activeLink]
                    || page.blockSelection && line >= page.lineBegins[activeLink]
                    && line <= page.lineEnds[activeLink])) {
                this.hasHit = true;
                flagOn = true;
            } else {
                flagOn = false;
            }

            switch (tag) {
                // Form inputs carry a 2-byte attribute index.
                case '%':
                case 'U':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x': {
                    // form input
                    if (page.blockSelection && flagOn) {
                        paintLineBackground(page.backgroundColor, g, x - leftMargin, y, line);
                    }
                    int inputId = readShort(page.content, pos);
                    pos += 2;
                    Attribute ia = page.attributes[inputId];
                    // '%' inputs start one pixel further right.
                    if (tag == '%') {
                        x++;
                    }
                    // The focused pass draws only a focus frame; the full pass draws the input
                    // itself.
                    if (partialPaint) {
                        if (flagOn && focused) {
                            // An 'i' input takes its frame from the image that follows, through
                            // pendingMark.
                            if (tag == 'i') {
                                pendingMark = true;
                            } else {
                                drawFocusRect(g, x + 2, y + 2 + ia.offsetY, ia.width(true) - 4, ia.height() - 4, 0);
                            }
                        }
                    } else {
                        ia.draw(g, x, y, page.lineHeights[line]);
                    }
                    // The input's item offset goes on the hint stack. It is popped right after for
                    // most inputs, or after the following image for 'i'.
                    recentValues[++hoverIndex] = page.itemOffsets[ia.itemIndex];
                    if (tag == 'i') {
                        // the following image renders this input
                        currentElement = ia;
                        break;
                    }
                    recordHit(x, y, ia.width(false), page.lineHeights[line], partialPaint);
                    hoverIndex--;
                    x += ia.width(false);
                    flagOn = false;
                    break;
                }

                case 'D':
                    // background color
                    if (!partialPaint && !page.customColors) {
                        paintLineBackground(readInt(page.content, pos), g, drawX, y, line);
                    }
                    pos += 4;
                    break;

                // 'E' closes the innermost open link.
                case 'E':
                    flagOn = false;
                    // pop the hint stack so a sibling anchor after this one
                    // does not inherit our hint offset.
                    hoverIndex--;
                    // The stack never goes below empty, even for an unmatched 'E'.
                    if (hoverIndex < -1) {
                        hoverIndex = -1;
                    }
                    break;

                case 'F':
                    // Skips a 16-bit length, its data and one more byte: length 5 advances pos by
                    // 8.
                    pos += readShort(page.content, pos) + 2 + 1;
                    break;

                // 'I' and 'K' images: two skipped shorts, a frame id and an align byte. 'I' also
                // carries a length-prefixed map name followed by a 4-byte length and its areas.
                case 'I':
                case 'K': {
                    // (src), width, height, align
                    pos += 2;
                    pos += 2;

                    int frameId = readShort(page.content, pos);
                    pos += 2;

                    // Align bits: 1 centres within contentWidth, 2 pulls left by leftMargin, 4
                    // shows the image only while not active, 8 only while active, 0x10 aligns
                    // right and 0x20 aligns to the left margin.
                    byte align = page.content[pos];
                    pos++;

                    if (tag == 'I') {
                        // skip the map name and its areas
                        int k = readShort(page.content, pos);
                        pos += 2;
                        int areas = pos + k;
                        int l = readInt(page.content, areas);
                        areas += 4;
                        pos = areas + l;
                    }

                    // now render the image (if found)
                    Image image;
                    // A frame that is not loaded draws nothing and does not move x.
                    if ((image = page.getImageAt(frameId)) != null) {
                        if ((align & 1) != 0) {
                            x = lineLeft + (contentWidth - image.getWidth() >> 1);
                        } else if ((align & 2) != 0) {
                            x -= leftMargin;
                        }

                        // With bit 4 the image is skipped while active; with bit 8 it is skipped
                        // while not active.
                        if ((align & 4) != 0 ? flagOn : (align & 8) != 0 && !flagOn) {
                            break;
                        }

                        if ((align & 0x10) != 0) {
                            x = lineLeft + viewWidth - image.getWidth();
                        } else if ((align & 0x20) != 0) {
                            x = lineLeft + leftMargin;
                        }

                        int yWithoutExtra = y;
                        // Centred in the line: a 30-pixel line and a 20-pixel image give y + 5.
                        int yFinal = y + (page.lineHeights[line] - image.getHeight() >> 1);

                        // On normal pages the focused pass draws only the frame and hint, while
                        // the full pass below draws the image.
                        if (partialPaint && !page.blockSelection) {
                            // pendingMark carries the focus of a preceding 'i' input onto this
                            // image.
                            if (flagOn && focused || focused && pendingMark) {
                                drawFocusRect(g, x - 1, yFinal - 1, image.getWidth() + 2, image.getHeight() + 2,
                                        focusColor());
                                pendingMark = false;

                                // The hint is scheduled 2500 ms later and keyed to currentItem, so
                                // paintLine cancels it once the selection moves.
                                if (canvas.hintTask == null && page.tagAt(currentItem) == 90) {
                                    canvas.hintTask = new HintTask(canvas, 13);
                                    canvas.hintTask.key = currentItem;
                                    canvas.hintPending = true;
                                    canvas.timer.schedule(canvas.hintTask, 2500);
                                }
                                // The hint box shows only while a hint is pending and hints are
                                // not suppressed.
                                if (canvas.hintPending && !canvas.hintSuppressed && page.tagAt(currentItem) == 90) {
                                    try {
                                        String title = text(120);
                                        String hint;
                                        String subtitle = (hint = page.linkTarget(currentItem)).substring(0,
                                                hint.indexOf(0));
                                        int w = stringWidth(plainFont, title, true);
                                        int subtitleWidth;
                                        if ((subtitleWidth = stringWidth(plainFont, subtitle, true)) > w) {
                                            w = subtitleWidth;
                                        }
                                        // The box is right-aligned to the image's right edge and
                                        // ends at its bottom.
                                        int left = x + image.getWidth() - w;
                                        // two lines: the title and the sub-title
                                        int topY = yFinal + image.getHeight() - (textHeight(plainFont, true) << 1);
                                        // + binds before >>, so this is (left + x + width) / 2,
                                        // the centre of the box, since its right edge is x +
                                        // width.
                                        int centerX = left + x + image.getWidth() >> 1;
                                        int oldColor = g.getColor();
                                        int boxColor = colorTable[35];
                                        int textColor = colorTable[36];
                                        // A theme with equal box and text colours would hide the
                                        // text, so black on white is used instead.
                                        if (boxColor == textColor) {
                                            // Prevent printing in the same color
                                            boxColor = 0xFFFFFF;
                                            textColor = 0x000000;
                                        }
                                        fillArea(g, left, topY, w + 1, (textHeight(plainFont, true) << 1) + 1, boxColor);
                                        g.setColor(textColor);
                                        // Both lines centre on centerX.
                                        drawText(g, plainFont, title, centerX, topY, Graphics.HCENTER | Graphics.TOP, 11277844, true, true);
                                        drawText(g, plainFont, subtitle, centerX, topY + textHeight(plainFont, true), Graphics.HCENTER | Graphics.TOP,
                                                11277844, true, false);

                                        // restore the color to its actual value
                                        g.setColor(oldColor);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        } else if (image != null) {
                            g.drawImage(image, x, yFinal, Graphics.TOP | Graphics.LEFT);
                        }

                        // An image that renders an 'i' input records the input's size as its hit
                        // area and pops that input's stack slot.
                        if (currentElement != null) {
                            flagOn = false;
                            recordHit(x, yFinal, currentElement.width(false), currentElement.height(), partialPaint);
                            // pop the hint slot opened for this input.
                            hoverIndex--;
                            currentElement = null;
                        } else if (!page.blockSelection) {
                            recordHit(x, yFinal, image.getWidth(), image.getHeight(), partialPaint);
                        }

                        // The line advances by the image width; y is put back for the next
                        // element.
                        x += image.getWidth();
                        y = yWithoutExtra;
                    }
                    break;
                }

                // 'J' is a frame of the given size. Boxes over 38 pixels in either dimension are
                // centred within contentWidth.
                case 'J': {
                    // placeholder frame for an image that is not available
                    int boxWidth = readShort(page.content, pos);
                    pos += 2;
                    int boxHeight = readShort(page.content, pos);
                    pos += 2;
                    if (boxWidth > 38 || boxHeight > 38) {
                        x = lineLeft + (contentWidth - boxWidth >> 1);
                    }
                    g.setColor(colorTable[25]);
                    g.drawRect(x, y, boxWidth - 1, boxHeight - 1);
                    // Gets the same focus frame as an image, including a frame carried over from
                    // an 'i' input.
                    if (partialPaint && !page.blockSelection && (flagOn && focused || focused && pendingMark)) {
                        drawFocusRect(g, x - 1, y - 1, boxWidth + 2, boxHeight + 2, focusColor());
                        pendingMark = false;
                    }
                    if (currentElement != null) {
                        flagOn = false;
                        recordHit(x, y, currentElement.width(false), currentElement.height(), partialPaint);
                        hoverIndex--;
                        currentElement = null;
                    } else if (!page.blockSelection) {
                        recordHit(x, y, boxWidth, boxHeight, partialPaint);
                    }
                    x += boxWidth;
                    break;
                }

                // Link-opening tags carry a 16-bit operand length; their offset goes on the hint
                // stack until 'E'.
                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm': {
                    // the tag opened here becomes the active hint source for
                    // anything nested inside it
                    recentValues[++hoverIndex] = pos - 1;

                    // With block selection the whole item is one hit area, the view wide and as
                    // tall as all its lines together.
                    if (page.blockSelection) {
                        int index = page.findItemIndex(pos - 1);

                        // calculate the tag height
                        int calculatedTagHeight = 0;
                        // Index -1 (item not found) gives height 0.
                        if (index >= 0) {
                            for (int k = page.lineBegins[index]; k <= page.lineEnds[index]; k++) {
                                calculatedTagHeight += page.lineHeights[k];
                            }
                        }

                        recordHit(x - leftMargin, y, viewWidth, calculatedTagHeight, partialPaint);

                        // The active item is framed on custom-colour pages, and otherwise filled
                        // with the page's background colour.
                        if (flagOn) {
                            if (page.customColors) {
                                int tagWidth = viewWidth;
                                if (hasScrollbar) {
                                    tagWidth -= margin;
                                }
                                drawFrame(g, x - leftMargin, y, tagWidth, calculatedTagHeight, colorTable[7],
                                        colorTable[8]);
                            } else {
                                paintLineBackground(page.backgroundColor, g, x - leftMargin, y, line);
                            }
                        }
                    }

                    // Skips the operand and its 2-byte length.
                    pos += readShort(page.content, pos) + 2;
                    break;
                }

                // 'R' draws a 1-pixel rule in the given colour, one row down, to 2 pixels before
                // the right edge or before the scrollbar.
                case 'R': {
                    // horizontal rule
                    int color = readInt(page.content, pos);
                    pos += 4;
                    g.setColor(color);
                    g.drawLine(x, y + 1, hasScrollbar ? viewWidth - margin - 2 : viewWidth - 2, y + 1);
                    break;
                }

                case 'T': {
                    // text: width, byte length, characters
                    int width = readShort(page.content, pos);
                    pos += 2;

                    // k is the UTF-8 byte count of the text; len is the number of chars decoded
                    // into charBuffer.
                    int k = readShort(page.content, pos);
                    pos += 2;

                    // read into the shared temporary array
                    int len = decodeUtf(page.content, pos, k, charBuffer);
                    pos += k;

                    // Text is drawn only once a font has been set and that font exists.
                    if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null) {
                        g.setFont(page.fonts[fontIndex]);
                        g.setColor(page.fontColors[fontIndex]);
                        int txtHeight = textHeight(page.fonts[fontIndex], page.nativeFonts);

                        // A stored width of 255 or more means the width was not stored, so it is
                        // measured here.
                        if (width >= 255) {
                            width = charsWidth(page.fonts[fontIndex], charBuffer, 0, len, page.nativeFonts);
                        }

                        // text is centered to the line, not to the font
                        int yWithoutExtra = y;
                        // Centred on the line: a 24-pixel line and 18-pixel text give y + 3.
                        int yFinal = y + (page.lineHeights[line] - txtHeight >> 1);

                        // The full pass draws inactive text, and the partial unfocused pass draws
                        // active text; the focused pass draws none. Block selection draws on every
                        // pass.
                        if (partialPaint == flagOn && !focused || page.blockSelection) {
                            // save the drawColor as it can change in paintLineBackground.
                            int dcolor = this.drawColor;
                            if (flagOn) {
                                if (!page.blockSelection) {
                                    // Items with tag 80 get highlight colour 11, others 10; the
                                    // text uses colour 12.
                                    if (page.tagAt(currentItem) == 80) {
                                        this.drawColor = colorTable[11];
                                        fillArea(g, x - 1, yFinal, width + 2, txtHeight, colorTable[11]);
                                        g.setColor(colorTable[12]);
                                    } else {
                                        this.drawColor = colorTable[10];
                                        fillArea(g, x - 1, yFinal, width + 2, txtHeight, colorTable[10]);
                                        g.setColor(colorTable[12]);
                                    }
                                } else {
                                    if (!page.customColors) {
                                        paintLineBackground(page.backgroundColor, g, x - leftMargin, yFinal, line);
                                    }
                                    g.setColor(page.textColor);
                                }
                            }

                            // Glyph fonts draw with the current colour as foreground and drawColor
                            // as background.
                            if (bitmapFonts && !page.nativeFonts) {
                                // use cached glyphs
                                BrowserCanvas cc = instanceFor(page.fonts[fontIndex]);
                                int glyphX = x;
                                // applyColor stores its first argument, so the glyphs take g's
                                // current colour.
                                cc.applyColor(g.getColor(), this.drawColor);
                                for (int i = 0; i < len; i++) {
                                    glyphX += cc.drawChar(g, charBuffer[i], glyphX, yFinal);
                                }
                            } else if (useDrawString) {
                                // Both device paths move y down by the measured ascent for the
                                // bold font or the baseline for every other font.
                                g.drawString(new String(charBuffer, 0, len), x,
                                        yFinal + (page.fonts[fontIndex] == boldFont ? ascent : baseline), Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawChars(charBuffer, 0, len, x,
                                        yFinal + (page.fonts[fontIndex] == boldFont ? ascent : baseline), Graphics.TOP | Graphics.LEFT);
                            }
                            if (flagOn) {
                                // restore the drawColor to its original value
                                this.drawColor = dcolor;
                            }
                        }
                        // Text on block-selection pages gets no hit region of its own; its item's
                        // region was recorded at the link tag.
                        if (!page.blockSelection) {
                            recordHit(x, yFinal, width, txtHeight, partialPaint);
                        }

                        x += width;
                        y = yWithoutExtra;
                    }
                    break;
                }

                // 'Y' sets the font by a one-byte index; 'y' does the same with two bytes.
                case 'Y':
                    fontIndex = page.content[pos] & 0xff;
                    pos++;
                    break;

                // 'h' has a 2-byte operand that is skipped.
                case 'h':
                    pos += 2;
                    break;

                case 'y':
                    fontIndex = readShort(page.content, pos);
                    pos += 2;
                    break;

                case 'z':
                    // spacing
                    x += readShort(page.content, pos);
                    pos += 2;
                    break;

                default:
                    break;
            }
        } while (page != null && page.rowStarts != null && pos < page.rowStarts[line + 1]);
    }

    /**
     * Packs four bytes big-endian into the next schedule word; the sixteenth word completes the
     * block.
     */
    private void processWord(byte[] in, int inOff) {
        recentValues[wordOffset++] = (in[inOff] & 0xff) << 24 | (in[inOff + 1] & 0xff) << 16
                | (in[inOff + 2] & 0xff) << 8 | in[inOff + 3] & 0xff;
        if (wordOffset == 16) {
            processBlock();
        }
    }

    /**
     * Finishes the hash into out[outOff, outOff + 32) and resets the state. Hashing an empty
     * message pads with 0x80 into word 0 and stores a length of 0 in word 15.
     */
    private void digestInto(byte[] out, int outOff) {
        // The bit length is taken before padding, because updateByte counts the pad bytes as well.
        int bitLength = byteTotal << 3;

        // add the pad bytes.
        updateByte(-128);

        // Zero bytes are added until the current word is complete.
        while (bytesCount != 0) {
            updateByte(0);
        }

        // Word 14 is the high half of the 64-bit length and must stay zero, so a block already
        // filled to 15 words is flushed first.
        if (wordOffset > 14) {
            processBlock();
        }

        // Only the low 32 bits of the length are stored, in word 15.
        recentValues[15] = bitLength;

        processBlock();

        writeInt(h0, out, outOff);
        writeInt(h1, out, outOff + 4);
        writeInt(h2, out, outOff + 8);
        writeInt(h3, out, outOff + 12);
        writeInt(viewWidth, out, outOff + 16);
        writeInt(h5, out, outOff + 20);
        writeInt(leftMargin, out, outOff + 24);
        writeInt(contentWidth, out, outOff + 28);

        // After output the instance is ready for a new message.
        resetState();
    }

    /**
     * The HMAC is keyed with the 32 bytes of salt from offset length.
     */
    private void createInnerDigest(byte[] salt, int length) {
        innerDigest = new BrowserCanvas(salt, length);
    }

    /**
     * Sets the 64-byte block to key, zero-padded when shorter and cut at 64 bytes, then sets
     * innerKey to its MAC.
     */
    private void absorb(byte[] key, int length) {
        // Only bytes from length on are cleared; with length 64 or more, nothing is.
        for (int i = length; i < 64; i++) {
            cellBuffer[i] = 0;
        }

        System.arraycopy(key, 0, cellBuffer, 0, Math.min(64, length));
        innerDigest.encodeBytes(cellBuffer, 0, 64);
        innerDigest.finishDigest(innerKey, 0);
    }

    /**
     * Writes 32 bytes, the MAC of innerKey followed by the block, then replaces innerKey with the
     * MAC of innerKey, so every call gives different output.
     */
    private void generateBytes(byte[] out, int outOff) {
        innerDigest.encodeBytes(innerKey, 0, 32);
        innerDigest.encodeBytes(cellBuffer, 0, 64);
        innerDigest.finishDigest(out, outOff);
        innerDigest.encodeBytes(innerKey, 0, 32);
        innerDigest.finishDigest(innerKey, 0);
    }

    /**
     * reset the internal state to the initial hash values
     */
    private void resetState() {
        byteTotal = 0;

        bytesCount = 0;

        for (int i = 0; i < cellBuffer.length; i++) {
            // clear the data buffer
            cellBuffer[i] = 0;
        }

        wordOffset = 0;

        for (int i = 0; i < recentValues.length; i++) {
            // clear the word buffer
            recentValues[i] = 0;
        }

        // These are the SHA-256 initial state values, stored into the eight state fields.
        h0 = 1779033703;
        h1 = -1150833019;
        h2 = 1013904242;
        h3 = -1521486534;
        viewWidth = 1359893119;
        h5 = -1694144372;
        leftMargin = 528734635;
        contentWidth = 1541459225;
    }

    /**
     * Buffering mechanism with the information that must be encoded.
     *
     * @param bytes
     *            input data
     * @param bytesOffset
     *            offset of the first byte
     * @param len
     *            number of bytes
     */
    private void updateData(byte[] bytes, int bytesOffset, int len) {
        // First completes a word begun by earlier calls.
        while (bytesCount != 0 && len > 0) {
            updateByte(bytes[bytesOffset]);
            bytesOffset++;
            len--;
        }

        // Whole words go straight into the schedule; cellBuffer is 4 bytes in the digest role. len
        // 10 takes two words here and leaves 2 bytes for the loop below.
        while (len > cellBuffer.length) {
            processWord(bytes, bytesOffset);
            bytesOffset += cellBuffer.length;
            len -= cellBuffer.length;
            byteTotal += cellBuffer.length;
        }

        // Leftover bytes, up to one full word, go through updateByte.
        while (len > 0) {
            updateByte(bytes[bytesOffset]);
            bytesOffset++;
            len--;
        }
    }

	// ---- settings and state
	public static String appName = "Browser";
	public static String vendorTag = "";
	public static String channelTag = "";
	public static String versionString;
	public static String userAgent;
	public static String clientId = "";
	public static String platformId;
	public static String platformName;
	public static int buildNumber = 1;
	public static int deviceType;
	public static Vector bookmarks;
	public static String[] cachedImageKeys;
	public static Hashtable imageMap;
	public static boolean callSupported;
	public static boolean uploadSupported;
	public static boolean canGoBack;
	public static boolean connectedBefore;
	public static boolean sessionActive;
	public static boolean extraRetry;
	public static String feedbackUrl = "";
	public static boolean fixedServer;
	public static boolean fontLoaded;
	public static boolean forceJpeg;
	public static boolean hideLargeFont;
	public static boolean hurlGateway;
	public static Image[] icons = new Image[3];
	public static Font inputFont;
	public static Font titleFont;
	public static boolean installFlag;
	public static boolean kioskMode;
	public static int lastCommand;
	public static String lowMemoryUrl;
	/**
	 * The values compared with bufferedBytes to choose how a loaded page is positioned (see the
	 * static block).
	 */
	public static int modeList = 1;
	public static int modeMarked = 2;
	public static int modeFragment = 3;
	public static boolean noBold;
	public static boolean noTimeouts;
	public static Object pendingIcon;
	public static byte[] pendingUpload;
	public static HintTask photoTask;
	public static boolean pngSupported = true;
	public static boolean preloadPages;
	// The proxy servers on this machine, in pairs of (name address, numeric address). The socket
	// server, at 2, is the one used first and the fallback.
	public static String[] servers = { "http://localhost:8766/", "http://127.0.0.1:8766/",
			"socket://localhost:8765", "socket://127.0.0.1:8765" };
	/**
	 * Index into servers of the address in use.
	 */
	public static int serverIndex;
	public static long totalMemory, usedMemory;
	public static boolean serverSelectable = true;
	public static int setupStep;
	public static boolean showServer;
	public static boolean showSplash;
	public static boolean skipMemoryCheck;
	/**
	 * Slots for the feed shown first.
	 */
	public static Object[] startFeed = new Object[3];
	public static String supportContact = "";

	// ---- page reader header fields (readHeader)
	public int bufferSize, attributeTotal, imageTotal, selection, pageCount, cacheFlag;
	/**
	 * Insets read from the page header by readHeader.
	 */
	public int leftInset, rightInset;
	public Object[] editedBookmark;
	// the page being loaded for this view, until it replaces loader
	public PageLoader pendingLoader;
	// where the form of currentPage was scrolled to and its focused field
	private int formScroll, formItem;

	static {
		// Four values: index 0 and 1 are saved in the settings record.
		storedValues = new String[4];
		// All three names refer to the same array.
		menuLabels = messages = storedValues;
		// A single shared empty array for both names.
		offsets = lookupTable = new int[0];
		// The vendor's public modulus for the licence signature: the 64 words of SHA-256 over the
		// words "licence modulus" 0..7 chained, top bit set. Its factors are known to nobody, so no
		// signature for it can be made here.
		scratchInts = new int[64];
		// The 64 SHA-256 round constants, which processBlock indexes in round order.
		roundConstants = new int[] { 0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1,
				0x923f82a4, 0xab1c5ed5, 0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe,
				0x9bdc06a7, 0xc19bf174, 0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa,
				0x5cb0a9dc, 0x76f988da, 0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147,
				0x06ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb,
				0x81c2c92e, 0x92722c85, 0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624,
				0xf40e3585, 0x106aa070, 0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a,
				0x5b9cca4f, 0x682e6ff3, 0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb,
				0xbef9a3f7, 0xc67178f2 };
		byte[] word = new byte[32];
		// Eight chained hashes give the 64 words of the modulus.
		for (int i = 0; i < 8; i++) {
			// A fresh SHA-256 instance for each round of the chain.
			BrowserCanvas digest = new BrowserCanvas(0, 0);
			byte[] seed = ("licence modulus " + i).getBytes();
			digest.updateData(word, 0, 32);
			digest.updateData(seed, 0, seed.length);
			digest.digestInto(word, 0);
			for (int j = 0; j < 8; j++) {
				scratchInts[i * 8 + j] = readInt(word, j * 4);
			}
		}
		scratchInts[0] |= 0x80000000;
		// The entropy digest starts with no input at all, and seedClock and mixClock feed it
		// later.
		entropyDigest = new BrowserCanvas(0, 0);
		// hashCipher has no innerDigest until seedDigest runs. openSession uses it only once
		// encryptedBlob exists, and validateExpiry builds that right after seedDigest.
		hashCipher = new BrowserCanvas();
		// Buffers the data written through the stream that openStream returns.
		byteBuffer = new ByteBuffer();
		// Allocated at the 32 and 16 bytes that saveSettings, loadState and clearKeys assume.
		seedKey = new byte[32];
		keyBytes = new byte[16];
		// Empty key material, so validateExpiry clears keys until setKeys supplies some.
		cachedKey = new byte[0];
		primaryKeys = secondaryKeys = new int[0];
		// Empty strings, because saveSettings writes these with writeUTF, which throws on null.
		themeName = baseUrl2 = searchName = "";
		// The default server is the numeric socket address at index 3.
		serverUrl = servers[3];
		// the wizard's result for each server: 1 where one answers
		serverAnswers = new int[servers.length];
		// One flag per server address, cleared together with serverAnswers.
		expandedFlags = new boolean[servers.length];
		showImages = defaultSearch = true;
		// -1 marks that no logo or theme record has been stored.
		logoLarge = logoSmall = themeRecord = -1;
		lock = new Object();
		charBuffer = new char[512];
		bookmarks = new Vector();
		searchEngines = new Vector();
		// Indices used by the painting code: 7 and 8 for block-selection frames, 10 to 12 for
		// highlighted text, 14 for focus frames, 16 to 24 for the scrollbar, 25 for image
		// placeholders, and 35 and 36 for the hint box.
		colorTable = new int[] { 0x000000, 0xffffff, 0x0049aa, 0x808080, 0x999999, 0xdd0000, 0x00dd00, 0xffffff,
				0x000000, 0x000000, 0x0049aa, 0x00aa00, 0xffffff, 0xe0e0e0, 0x0049aa, 0xffffff, 0x808080, 0xffffff,
				0x606060, 0xc0c8d8, 0xa0a8b8, 0xd8d8d8, 0xe0e0e0, 0xe8e8e8, 0xf0f0f0, 0x000000, 0x0049aa, 0xd0e0ff,
				0x000000, 0xffffff, 0x3060a0, 0xffffff, 0x808080, 0x000000, 0xffffff, 0x0049aa, 0xffffff, 0x000000,
				0xffffff, 0x000000 };
		// Slot 2 is cleared by pageLoaded.
		images = new Image[3];
		// Width in pixels of the scrollbar column.
		margin = 8;
		// view positioning modes: the history list keeps no selection, a #fragment scrolls to its
		// anchor, a history move restores the saved offset
		noSelection = modeList;
		// Compared with bufferedBytes in paint to decide the positioning of a loaded page.
		pressMode = modeFragment;
		// requestPage sets bufferedBytes to this for history moves, and paint then restores
		// savedScrollOffset.
		defaultOffset = 4;
		// A page whose pageId equals this has taken its restored position. requestPage marks it
		// with the negative value until loading completes.
		focusIndex = 1;
		// Passed as the direction for moving down; 0 means up.
		directionDown = Canvas.DOWN;
		// The home page is local page 65, "o:A".
		homeUrl = localUrl(65);
	}

	/** A view of pages on the main canvas. */
	public BrowserCanvas(Display owner) {
		// canvas and display are the same owner object.
		canvas = display = owner;
		history = new Vector();
		historyStack = new Vector();
		hitRegions = new Vector();
		// The hint stack has 64 slots, so links can nest up to 64 deep.
		recentValues = new int[64];
		// -1: no history entry yet, no pending move, nothing selected.
		currentIndex = -1;
		command = -1;
		currentItem = -1;
		focusedItem = -1;
		activeLink = -1;
		// The first paint clears the whole view.
		dirty = true;
	}

	// ---- roles: the digest, the HMAC, the key-stream generator, the stream cipher, the glyph font

	/** A SHA-256 digest; the arguments carry nothing. */
	public BrowserCanvas(int unused, int unused2) {
		// One word at a time is collected before it goes into the schedule.
		cellBuffer = new byte[4];
		recentValues = new int[64];
		// Loads the SHA-256 initial values.
		resetState();
	}

	/** HMAC-SHA256 keyed with the 32 bytes of key from off. */
	public BrowserCanvas(byte[] key, int off) {
		// baseUrl is the inner and outer SHA-256 of this HMAC.
		baseUrl = new BrowserCanvas(0, 0);
		buffer = new byte[64];
		charWidths = new byte[64];
		for (int i = 0; i < 64; i++) {
			// Key bytes past 32, or past the end of key, count as zero, padding the key to the
			// 64-byte block.
			byte k = i < 32 && off + i < key.length ? key[off + i] : 0;
			// buffer gets the outer pad (XOR 0x5c) and charWidths the inner pad (XOR 0x36), used
			// by finishDigest.
			buffer[i] = (byte) (k ^ 0x5c);
			charWidths[i] = (byte) (k ^ 0x36);
		}
		// The inner hash is primed at once, so encodeBytes can be called directly.
		baseUrl.updateData(charWidths, 0, 64);
	}

	/** The key-stream generator (an HMAC-based generator); innerDigest is set by createInnerDigest. */
	public BrowserCanvas() {
		// 64-byte block for absorb and generateBytes.
		cellBuffer = new byte[64];
		innerKey = new byte[32];
	}

	/** A stream cipher keyed with key (RC4 schedule over the whole key). */
	public BrowserCanvas(byte[] key) {
		// widths is the RC4 permutation, starting as the identity 0 to 255.
		widths = new byte[256];
		for (int i = 0; i < 256; i++) {
			widths[i] = (byte) i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// The bytes are signed, but every sum is masked with 0xff, so the arithmetic stays
			// modulo 256. An empty key makes i % 0 throw.
			j = (j + widths[i] + key[i % key.length]) & 0xff;
			byte t = widths[i];
			widths[i] = widths[j];
			widths[j] = t;
		}
		// h0 and h1 are the stream indices i and j.
		h0 = h1 = 0;
	}

	/** XORs len bytes at off with the key stream, in place. */
	public void transform(byte[] data, int off, int len) {
		// The same call encrypts and decrypts, because XOR with the same stream undoes itself.
		for (int n = off; n < off + len; n++) {
			h0 = (h0 + 1) & 0xff;
			h1 = (h1 + widths[h0]) & 0xff;
			byte t = widths[h0];
			widths[h0] = widths[h1];
			widths[h1] = t;
			// The key byte is the permutation entry at (S[i] + S[j]) mod 256, XORed into data.
			data[n] ^= widths[(widths[h0] + widths[h1]) & 0xff];
		}
	}

	/** A glyph font drawn from the device font, bold or plain. */
	public BrowserCanvas(boolean bold) {
		// The font must be set before construction, so applySettings has to run before
		// initBitmapFonts.
		Font font = bold ? boldFont : plainFont;
		charWidths = new byte[256];
		for (int c = 0; c < 256; c++) {
			// One width per code 0 to 255; codes below 32 take the width of '?'.
			charWidths[c] = (byte) font.charWidth(c < 32 ? '?' : (char) c);
		}
	}

	/**
	 * Only the colour is kept; mode is not used.
	 */
	public void applyColor(int color, int mode) {
		drawColor = color;
	}

	/**
	 * Draws c with the device font of the glyph instance's weight, moved down by the plain
	 * baseline, and returns the advance.
	 */
	public int drawChar(Graphics g, char c, int x, int y) {
		g.setFont(this == instance ? boldFont : plainFont);
		g.setColor(drawColor);
		g.drawChar(c, x, y + baseline, 0);
		// The advance is the glyph width plus bottomIndex as spacing.
		return charWidths[toGlyphIndex(c)] + bottomIndex;
	}

	/**
	 * Big-endian counterpart of readInt.
	 */
	public static void writeInt(int value, byte[] out, int off) {
		out[off] = (byte) (value >> 24);
		out[off + 1] = (byte) (value >> 16);
		out[off + 2] = (byte) (value >> 8);
		out[off + 3] = (byte) value;
	}

	/**
	 * Adds one byte to the current word; every fourth byte completes a word.
	 */
	public void updateByte(int b) {
		cellBuffer[bytesCount++] = (byte) b;
		if (bytesCount == cellBuffer.length) {
			processWord(cellBuffer, 0);
			bytesCount = 0;
		}
		// Counted for the length that digestInto writes.
		byteTotal++;
	}

	/** The number of significant words of x from start on, or 0 when they are all zero. */
	public static int magnitudeLength(int start, int[] x) {
		// Example: {0, 0, 5, 1} from start 0 gives 2.
		for (int i = start; i < x.length; i++) {
			if (x[i] != 0) {
				return x.length - i;
			}
		}
		return 0;
	}

	// ---- the page reader

	/** Reads a writeUTF string of the page stream into dst and returns its char count. */
	public int toChars(char[] dst) throws IOException {
		// The 2-byte length prefix of writeUTF, then that many bytes into buffer.
		int n = input.readUnsignedShort();
		input.readFully(buffer, 0, n);
		return decodeUtf(buffer, 0, n, dst);
	}

	/** Reads the page header that follows the '2' or '3' tag. */
	public void readHeader() throws IOException {
		// The header fields are read in fixed order, and the three unnamed reads skip fields that
		// are not used.
		bufferSize = input.readInt();
		anchorIndex = input.readUnsignedShort();
		attributeTotal = input.readUnsignedShort();
		viewHeight = input.readUnsignedShort();
		imageTotal = input.readUnsignedShort();
		input.readUnsignedShort();
		input.readInt();
		leftInset = input.readUnsignedShort();
		// Signed, unlike the neighbouring unsigned fields.
		viewWidth = input.readShort();
		pageCount = input.readShort();
		rightInset = input.readUnsignedShort();
		// An empty name makes 'c' and 'r' tags carry a short index (see readTag).
		tagName = input.readUTF();
		// Chooses the positioning mode of the page, compared with pressMode and the other modes in
		// paint.
		bufferedBytes = input.readUnsignedShort();
		selection = input.readUnsignedByte();
		input.readUnsignedShort();
		cacheFlag = input.readUnsignedShort();
		input.readUnsignedShort();
	}

	// ---- texts, local pages and resources

	/** The UI text with the given id: segment 0 of the resources holds them as a count and UTFs. */
	public static String text(int id) {
		// The table is read once. A failure leaves labels null, so a later call tries again.
		if (labels == null) {
			try {
				DataInputStream in = openStream(0);
				String[] table = new String[in.readUnsignedShort()];
				for (int i = 0; i < table.length; i++) {
					table[i] = in.readUTF();
				}
				labels = table;
			} catch (Exception e) {
				return "";
			}
		}
		// An id outside the table gives an empty string.
		return id >= 0 && id < labels.length ? labels[id] : "";
	}

	/** The address of a local page; its id is the character after "o:". */
	public static String localUrl(int id) {
		// For example, id 65 gives "o:A".
		return "o:" + (char) id;
	}

	/**
	 * Returns the char code after "o:": "o:A" gives 65, while "o:" alone or null gives -1.
	 */
	public static int specialPageId(String url) {
		return url != null && url.length() > 2 && url.startsWith("o:") ? url.charAt(2) : -1;
	}

	public static InputStream openResource(String path) {
		return BrowserCanvas.class.getResourceAsStream(path);
	}

	/** All records of a store in id order; empty when there is none. */
	public static Vector readRecords(String name) {
		// Record ids are tried from 1 up to the next id, so the vector is in id order.
		Vector records = new Vector();
		RecordStore store = null;
		try {
			// create false: a missing store throws, which leaves the vector empty.
			store = RecordStore.openRecordStore(name, false);
			// Deleted ids throw and are skipped.
			for (int id = 1; id < store.getNextRecordID(); id++) {
				try {
					records.addElement(store.getRecord(id));
				} catch (RecordStoreException gone) {
				}
			}
		} catch (Exception e) {
		}
		closeQuietly(store);
		return records;
	}

	/**
	 * Opens the store with create and closes it again; failures are ignored.
	 */
	public static void ensureRecordStore(String name) {
		try {
			closeQuietly(RecordStore.openRecordStore(name, true));
		} catch (Exception e) {
		}
	}

	/**
	 * null stored values become empty strings, which writeUTF accepts.
	 */
	public static String sessionValue(int index) {
		return storedValues[index] == null ? "" : storedValues[index];
	}

	public static byte[] newBuffer(int size) {
		return new byte[size];
	}

	/**
	 * An out-of-range index gives null.
	 */
	public static Object[] bookmarkAt(int index) {
		return index >= 0 && index < bookmarks.size() ? (Object[]) bookmarks.elementAt(index) : null;
	}

	/**
	 * A missing property gives "" rather than null.
	 */
	public static String getProperty(String name) {
		String value = System.getProperty(name);
		return value == null ? "" : value;
	}

	/**
	 * Line breaks become spaces, and leading and trailing blanks are removed.
	 */
	public static String displayText(String s) {
		return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim();
	}

	/**
	 * Rounds to the nearest kB: 1536 gives "2 kB", and 1000 gives "1000 B".
	 */
	public static String formatSize(long bytes) {
		return bytes < 1024 ? bytes + " B" : (bytes + 512) / 1024 + " kB";
	}

	public static boolean hasParam(String query, String name) {
		return Display.getParam(query, name) != null;
	}

	/** One colour channel of color laid over background with the given alpha (0 to 255). */
	public static int blend(int alpha, int color, int background) {
		// Example: alpha 128, colour 255 over 0 gives 128.
		return background + (color - background) * alpha / 255;
	}

	/**
	 * Writes the low 8 bits of c as '%' and two uppercase hex digits: ' ' gives "%20".
	 */
	public static void appendEscape(StringBuffer out, int c) {
		out.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 15)).append("0123456789ABCDEF".charAt(c & 15));
	}

	public static void fillArea(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/**
	 * w - 1 and h - 1, so the outline covers exactly w by h pixels.
	 */
	public static void drawFocusRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Top and left edges in light, bottom and right in dark.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int light, int dark) {
		g.setColor(light);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(dark);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	/**
	 * Colour 14 of colorTable.
	 */
	public int focusColor() {
		return colorTable[14];
	}

	/** Applies the settings that live in fields to the fonts and the search engine. */
	public static void applySettings() {
		// Both fonts follow fontSize, and titles and inputs use the bold font.
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
		titleFont = inputFont = boldFont;
		// searchIndex is taken only when it names an existing engine.
		if (searchIndex >= 0 && searchIndex < searchEngines.size()) {
			selectedSearch = searchIndex;
		}
		// Every settings change is saved right away.
		saveSettings();
	}

	public int parseIndex(String url) {
		try {
			return Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// ---- the view

	/**
	 * Starts loading a page for this view. A move through the history (skipHistory) brings back
	 * the entry's selection and scroll offset; any other load is recorded after the current entry.
	 */
	public boolean requestPage(String url, boolean reload, boolean submit, String baseUrl, String query,
			byte[] postData) {
		// Any Exception or OutOfMemoryError returns false, so loadUrl can retry.
		try {
			int shown = loader == null ? -1 : specialPageId(loader.url());
			// Going back from the photo page (117) or the options page (118) shows the kept form
			// again, with its offset and selection, without loading.
			if (skipHistory && currentPage != null && (shown == 117 || shown == 118)) {
				// back from the options or photo page to the form kept in currentPage
				loader = currentPage;
				currentPage = null;
				flagged = skipHistory = false;
				scrollOffset = formScroll;
				setCurrentItem(formItem);
				dirty = true;
				cacheValid = false;
				canvas.repaint();
				return true;
			}
			// Leaving the form page remembers where it was scrolled to and its selected item.
			if (currentPage == loader && loader != null) {
				formScroll = scrollOffset;
				formItem = currentItem;
			}
			PageLoader page = new PageLoader(canvas, this, url, baseUrl, query, postData);
			// Only one load is pending at a time; an earlier one is stopped.
			if (pendingLoader != null) {
				pendingLoader.stop();
			}
			pendingLoader = page;
			// 0 leaves positioning to the page header unless a history move sets it below.
			bufferedBytes = 0;
			positionPending = true;
			focusedItem = -1;
			// A normal load remembers the current position, and updateHistory appends after it.
			if (!skipHistory) {
				command = currentIndex;
			} else if (command >= 0 && command < history.size()) {
				// The entry's first two shorts give the item to select and the scroll offset to
				// restore.
				byte[] entry = (byte[]) history.elementAt(command);
				focusedItem = readShort(entry, 0);
				savedScrollOffset = readShort(entry, 2);
				bufferedBytes = defaultOffset;
				// the offset is put back once the whole page is laid out (state 8)
				page.pageId = -focusIndex;
				if (loader != null) {
					// the page still shown, if it came from the history too, does not take the offset
					loader.pageId = 0;
				}
			}
			// Loading goes on in the PageLoader, which reports through stateChanged.
			page.load(reload);
			return true;
		} catch (OutOfMemoryError e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/** Progress of a page: the page being loaded replaces the shown one once its header is read. */
	public void stateChanged(PageLoader page) {
		// Only the page loaded for this view changes its state; reports from any other page just
		// repaint.
		if (page == pendingLoader) {
			// State 5: the new page replaces the shown one, starting at the top with nothing
			// selected.
			if (page.state == 5) {
				loader = page;
				scrollOffset = 0;
				currentItem = -1;
				dirty = true;
				cacheValid = false;
			} else if (page.state == 8) {
				// State 8: loading has ended and the page is recorded in history.
				pendingLoader = null;
				// A page marked by requestPage now takes its restored position in paint.
				if (page.pageId == -focusIndex) {
					page.pageId = focusIndex;
				}
				updateHistory(false);
			} else if (page.state >= 9 && page.state <= 10) {
				// States 9 and 10 end the load without recording it.
				pendingLoader = null;
			}
		}
		// Every report repaints.
		canvas.repaint();
	}

	public boolean hasPendingLoad() {
		return pendingLoader != null;
	}

	/**
	 * Devices without pointer events use the fast step split in smoothScroll.
	 */
	public boolean fastMode() {
		return !canvas.hasPointerEvents();
	}

	/** Loads the shown page again; one that the history does not hold yet is not saved over its slot. */
	public void reload(boolean submit) {
		// A page already held by history is reloaded through loadUrl, which saves its entry and
		// retries.
		if (loader != null && loader.getLocation(true).equals(historyUrl(currentIndex))) {
			loadUrl(loader.url(), true, submit, loader.baseUrl, loader.query(), null);
		} else if (loader != null) {
			// Otherwise one attempt is made, without touching the history.
			requestPage(loader.url(), true, submit, loader.baseUrl, loader.query(), null);
		}
	}

	/**
	 * Selects the item at content offset offset and keeps the old one in previousIndex for
	 * paintSelection.
	 */
	public void setCurrentItem(int offset) {
		previousIndex = currentItem;
		currentItem = offset;
		// activeLink is the item index, or -1 when there is no page or the offset is not an item.
		activeLink = loader == null ? -1 : loader.findItemIndex(offset);
	}

	/** The first item whose line is shown, or -1. */
	public int firstShownItem() {
		// Without a laid-out page there is nothing to select.
		if (loader == null || loader.lineOffsets == null) {
			return -1;
		}
		// Items are tried in order; the first one wholly in view wins.
		for (int pos = loader.nextItem(-1, false); pos != -1; pos = loader.nextItem(pos, false)) {
			if (isTagVisible(pos, 0)) {
				return pos;
			}
		}
		return -1;
	}

	public int findPosition(int direction) {
		if (loader == null) {
			return -1;
		}
		int from = currentItem;
		// With nothing selected the search starts at the edge of what is shown: after the bottom line
		// going up, before the top line going down.
		int line = loader.lineOffsets == null ? -1 : loader.lineIndex(direction == 0 ? scrollOffset - viewHeight : scrollOffset);
		// Starting from the row boundary lets previousItem and nextItem find items on the edge
		// line itself.
		if (from == -1 && line >= 0) {
			// Going up starts at the start of the next row, and going down just before this row.
			from = direction == 0 ? loader.rowStarts[line + 1] : loader.rowStarts[line] - 1;
		} else if (from == -1 && direction == 0 && loader.content != null) {
			// With no line found going up, the search starts from the end of the content.
			from = loader.content.length;
		}
		// Block-selection pages step by whole blocks.
		return direction == 0 ? loader.previousItem(from, loader.blockSelection)
				: loader.nextItem(from, loader.blockSelection);
	}

	/** The height in pixels of the item at the given offset. */
	public int itemHeight(int offset) {
		// An item that is not found gives height 0.
		int item = loader.findItemIndex(offset);
		int height = 0;
		if (item >= 0) {
			// Only the visible lines count, so collapsed regions add nothing.
			for (int line = loader.getLineBegin(item); line >= 0 && line <= loader.getLine(item); line++) {
				if (loader.isVisible(line)) {
					height += loader.lineHeights[line];
				}
			}
		}
		return height;
	}

	/** The address stored in history entry index, or null. */
	public String historyUrl(int index) {
		// Out of range or no history gives null.
		if (history == null || index < 0 || index >= history.size()) {
			return null;
		}
		byte[] entry = (byte[]) history.elementAt(index);
		// The char count is stored at bytes 4 and 5, and the UTF-8 text from byte 6.
		char[] chars = new char[readShort(entry, 4)];
		// The trailing zero bytes of the entry end the decoding, because 0 decodes to a NUL char
		// only while dst has room.
		int n = decodeUtf(entry, 6, entry.length - 6, chars);
		return new String(chars, 0, n);
	}

	/**
	 * Stops and forgets the pending load, if any.
	 */
	public void abortPending(boolean repaint) {
		if (pendingLoader != null) {
			pendingLoader.stop();
			pendingLoader = null;
		}
	}

	public boolean canEdit() {
		int tag = loader == null ? -1 : loader.tagAt(currentItem);
		// Tags 120 and 112 are the editable text fields.
		return tag == 120 || tag == 112;
	}

	public void attachScreen(InputBox box) {
	}

	/** Edits the focused text field, as its select key does. */
	public void editFocused() {
		// FIRE with key code 0 runs the text-field branch of handleKey.
		if (canEdit()) {
			handleKey(Canvas.FIRE, 0);
		}
	}
}
