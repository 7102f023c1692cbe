import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BrowserCanvas
{
    public ResourceLoader resourceLoader;

    public int previousIndex;

    public int currentItem;

    public int anchorIndex2;

    public String text;

    public String currentUrl2;

    public boolean hasHit;

    public int currentIndex;

    public InputStream rawInput;

    public DataInputStream input;

    public char[] charBuffer;

    public byte[] buffer;

    public int flingSpeed;

    public int lastSelected;

    public boolean dirty;

    public int bottomIndex;

    public boolean flagOn;

    private static int blockCounter;

    public BrowserCanvas(InputStream inputStream)
        throws IOException
    {
        dirty = true;
        buffer = new byte[1536];
        rawInput = inputStream;
        input = new DataInputStream(inputStream);
        // The stream's first byte is skipped.
        input.readUnsignedByte();
        charBuffer = new char[512];
    }

    // Reads the next tag byte and the operands that belong to it.
    public final void readTag()
        throws IOException
    {
        // These are cleared first so a tag never keeps operands from the one before it.
        flagged = false;
        hasHit = false;
        text = null;
        currentUrl2 = null;
        DataInputStream stream = input;
        int tag;
        try {
            tag = stream.readUnsignedByte();
        }
        catch(IOException ioexception) {
            // End of stream is reported as tag 0, and dirty goes false as it does for 'Q'.
            lastSelected = 0;
            dirty = false;
            return;
        }
        lastSelected = (char)tag;
        switch(lastSelected) {
        case 37: // '%'
        case 97: // 'a'
        case 98: // 'b'
        case 101: // 'e'
        case 104: // 'h'
        case 105: // 'i'
        case 112: // 'p'
        case 117: // 'u'
            break;

        case 43: // '+'
            // The nested call clears flagged and hasHit, so the flag is set only after it returns;
            // the flag marks the tag that follows.
            readTag();
            flagged = true;
            return;

        case 48: // '0'
            currentIndex = input.readUnsignedByte();
            return;

        case 50: // '2'
            cursorX = input.readInt();
            // From here every read goes through the LimitedInputStream wrapper.
            rawInput = new LimitedInputStream(rawInput);
            input = new DataInputStream(rawInput);
            return;

        case 51: // '3'
            cursorX = input.readInt();
            return;

        case 64: // '@'
            currentIndex = input.readUnsignedByte();
            previousIndex = input.readUnsignedByte();
            text = input.readUTF();
            return;

        case 65: // 'A'
            currentUrl2 = input.readUTF();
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
            flingSpeed = toChars(charBuffer);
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
            flingSpeed = toChars(charBuffer);
            return;

        case 77: // 'M'
            currentUrl2 = input.readUTF();
            // falls through

        case 78: // 'N'
        case 85: // 'U'
            text = input.readUTF();
            return;

        case 81: // 'Q'
            dirty = false;
            InputStream stream1 = rawInput;
            if(stream1 instanceof LimitedInputStream)
            {
                // One more byte is consumed when the wrapper is in state -1.
                if(((LimitedInputStream)stream1).state == -1)
                    input.readByte();
            }
            return;

        default:
            // Unknown tags read no operands.
            return;

        case 83: // 'S'
            bottomIndex = input.readByte();
            anchorIndex2 = input.readInt();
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

        case 99: // 'c'
        case 114: // 'r'
            // The short index is present only when tagName is empty.
            if(tagName.length() == 0)
                currentIndex = input.readShort();
            text = input.readUTF();
            currentUrl2 = input.readUTF();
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
            currentUrl2 = input.readUTF();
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

        case 120: // 'x'
            // A negative byte becomes a large char value, e.g. -1 gives 65535.
            currentIndex = (char)input.readByte();
            break;

        case 121: // 'y'
            currentItem = input.readUnsignedShort();
            return;

        case 122: // 'z'
            currentIndex = input.readUnsignedShort();
            return;
        }
        // Tags that reach here carry text followed by a URL.
        text = input.readUTF();
        currentUrl2 = input.readUTF();
    }

    public boolean flagged;

    public static Hashtable imageCache;

    public static Image loadImage(String name, byte[] data)
    {
        if(imageCache != null && imageCache.containsKey(name))
            return (Image)imageCache.get(name);
        // Null or empty data is replaced by fallbackBytes(5).
        if(data == null || data.length == 0)
            data = fallbackBytes(5);
        // The cache gets its own decoded Image, not the one returned.
        Image image = Image.createImage(data, 0, data.length);
        if(imageCache != null)
            imageCache.put(name, Image.createImage(data, 0, data.length));
        return image;
    }

    public static long startTime;

    public static String recordTag;

    public int cursorX;

    public Object[] slotValues;

    public static int counter;

    public static DataOutputStream outputStream;

    public static ByteBuffer byteBuffer;

    public static void flushBuffer(boolean flag)
        throws IOException
    {
        writeChunk(byteBuffer.getBuffer(), 0, byteBuffer.size());
        byteBuffer.reset();
        if(flag)
            outputStream.flush();
    }

    public static Image[] cachedImages;

    public static byte[] cachedData;

    public static boolean checked;

    public static boolean isMonochrome;

    public static long expiryTime;

    public static BrowserCanvas plainInstance;

    public static BrowserCanvas instance;

    public static boolean skipProbe;

    // Finishes the inner pass, runs the outer pass over it and primes the next inner pass.
    public final void finishDigest(byte abyte0[], int i)
    {
        // The inner digest lands in abyte0 at i, then is hashed again after the 64 bytes in
        // buffer; the final 32 bytes replace it there.
        baseUrl.digestInto(abyte0, i);
        baseUrl.updateData(buffer, 0, 64);
        baseUrl.updateData(abyte0, i, 32);
        baseUrl.digestInto(abyte0, i);
        baseUrl.updateData(charWidths, 0, 64);
    }

    public final void encodeBytes(byte[] data, int offset, int length)
    {
        baseUrl.updateData(data, offset, length);
    }

    public Vector history;

    public String tagName;

    public static byte seedKey[];

    public BrowserCanvas baseUrl;

    public byte[] charWidths;

    public static Font plainFont;

    public static int plainPadTop;

    public static Font boldFont;

    public static int boldPadTop;

    public static byte keyBytes[];

    private static int primaryKeys[];

    private static int secondaryKeys[];

    public static Vector recordList;

    public static byte encryptedBlob[];

    private static int nextId;

    private static BrowserCanvas hashCipher;

    public static BrowserCanvas headerCipher;

    public static BrowserCanvas tailCipher;

    public static int sequence;

    public static BrowserCanvas dataCipher;

    public static BrowserCanvas footerCipher;

    public static BrowserCanvas entropyDigest;

    public static int baseline;

    public static int plainOffset;

    public static int ascent;

    public static int boldOffset;

    public static String labels[];

    public static byte cachedKey[];

    public static int mode;

    public static final int scratchInts[];

    public static boolean cacheEnabled2;

    public static boolean busy;

    public static Object lockObject;

    public int currentIndex2;

    public static int flagCount;

    public static int blockIndex;

    public static boolean flushed;

    public static boolean paused;

    public static boolean cacheEnabled;

    public static int[] workInts;

    public static byte[] loadRecord(int i, String s)
    {
        RecordStore recordstore = null;
        byte record[];
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            record = recordstore.getRecord(i);
            // Record 1 of store "r" holds a 4-byte length and then a body read back through
            // LimitedInputStream.
            if(i == 1 && s.equals("r"))
            {
            	int length = readInt(record, 0);
                InputStream stream = new LimitedInputStream(new ByteArrayInputStream(record, 4, record.length - 4));
                record = new byte[length];
                stream.read(record, 0, length);
                stream.close();
            }
        }
        catch(Throwable throwable)
        {
            closeStore(recordstore);
            return null;
        }
        closeStore(recordstore);
        return record;
    }

    public static final synchronized int saveRecord(int index, byte[] data, String name, boolean create)
    {
        if(create) {
			ensureRecordStore(name);
        }
        RecordStore stuff = null;
        int _a;
        try {
			stuff = RecordStore.openRecordStore(name, true);
            // An index of -1 appends and returns the new record id; any other index is overwritten
            // with recordTagBytes(data). Returns -1 on any failure.
            if(index == -1)
				_a = addRecord(stuff, data);
			else {
				_a = index;
				data = recordTagBytes(data);
                stuff.setRecord(index, data, 0, data.length);
			}
        } catch (Throwable wtf) {
            closeStore(stuff);
            return -1;
        }
        closeStore(stuff);
        return _a;
    }

    // Renders the text off-screen and scans it to find how far the glyphs reach above and below.
    public static void measureFont(boolean bold, String s)
    {
        Font font = bold ? boldFont : plainFont;
        int width = font.stringWidth(s);
        // s must not be empty.
        int firstCharWidth = font.charWidth(s.charAt(0));
        // Ten spare rows above the text, which is drawn at y = 10, catch glyphs that reach above
        // the font height.
        int height = font.getHeight() + 10;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        int row[] = new int[width];
        drawBox(graphics, 0, 0, width, height, 0xffffff);
        // The background is read back rather than assumed to be 0xffffff, since the device may
        // store the fill as a slightly different colour.
        image.getRGB(row, 0, 1, 0, 0, 1, 1);
        int background = row[0];
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(s, 0, 10, 0);
		int bottom = 0;
		int top = 0;
		boolean topFound = false;
        boolean pastFirstChar = false;
        // Scanning runs bottom-up, so top comes from the lowest inked row: with height 30 and ink
        // down to row 27, top is -2. bottom ends at minus the highest inked row.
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
                    top = y + 1 - height;
                }
                pastFirstChar = x >= firstCharWidth;
                bottom = -y;
            }
        }
        // pastFirstChar reflects only the last inked pixel found; if it lies past the first
        // character, bottom grows by one.
        if(pastFirstChar)
			bottom++;
        if(bold)
        {
			boldPadTop = Math.max(top, boldPadTop);
			ascent = Math.max(ascent, bottom + 10);
			return;
        }
		plainPadTop = Math.max(plainPadTop, top);
		baseline = Math.max(baseline, bottom + 10);
    }

    public static int lineHeight(Font font, boolean flag)
    {
        // Bitmap fonts use a fixed 11-pixel line.
        if(cacheEnabled2 && !flag)
            return 11;
        int i = font.getHeight();
        if(font == boldFont)
            return (short)(i + (ascent + boldPadTop));
        else
            return (short)(i + (baseline + plainPadTop));
    }

    public static BrowserCanvas instanceFor(Font font)
    {
        if(font.isBold())
			return instance;
        return plainInstance;
    }

    public static void startThread(Runnable runnable)
    {
        new Thread(runnable).start();
    }

    public static int[] growArray(int[] values, int size)
    {
        if(values != null && size >= 0)
        {
            // size must be at least values.length or arraycopy throws; null or a negative size
            // returns values unchanged.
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

    public static final void detectMonochrome()
    {
        isMonochrome = false;
        if(skipProbe)
            return;
        try
        {
            Image image = loadImageResource(8);
            // A width of 1 for resource 8 marks the display as monochrome; any failure leaves it
            // false.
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

    private void pushHistory(String s)
    {
        currentIndex++;
        // History keeps at most 30 entries by dropping the oldest.
        if(currentIndex >= 30 && history.size() > 0)
        {
            history.removeElementAt(0);
            currentIndex--;
        }
        char[] chars = s.toCharArray();
        // Entry layout: currentIndex2 at 0, cursorX at 2, character count at 4, encoded chars from
        // 6, plus 2 spare bytes. The first encodeChars call, with a null target, only measures.
        byte[] entry = new byte[4 + encodeChars(chars, 0, s.length(), null, 6, true) + 2];
        writeShort((short)currentIndex2, entry, 0);
        writeShort((short)cursorX, entry, 2);
        encodeChars(chars, 0, s.length(), entry, 6, false);
        writeShort((short)s.length(), entry, 4);
        if(currentIndex > -1 && currentIndex < history.size())
            history.setElementAt(entry, currentIndex);
        else
            history.addElement(entry);
        // Entries after the new position are dropped, so a new page cuts off the forward history.
        for(int i = history.size() - 1; i > currentIndex; i--)
            history.removeElementAt(i);
        lastSelected = currentIndex;
    }

    // Falls back to the device fonts when the bitmap fonts do not fit in memory.
    public static void initBitmapFonts()
    {
        if(cacheEnabled2)
        {
            try
            {
                if(plainInstance == null)
                    plainInstance = new BrowserCanvas(false);
                if(instance != null)
                    return;
                instance = new BrowserCanvas(true);
                return;
            }
            catch(OutOfMemoryError e) { }
            System.gc();
            cacheEnabled2 = false;
        }
    }

    public static int charsWidth(Font font, char[] chars, int offset, int length, boolean forceNative)
    {
        if(cacheEnabled2 && !forceNative)
        {
            BrowserCanvas glyphs = instanceFor(font);
            int width = 0;
            int end = offset + length;
            for(int i = offset; i < end; i++)
                width += glyphs.charWidths[glyphIndex(chars[i])] + glyphs.bottomIndex;
            return width;
        }
        return font.charsWidth(chars, offset, length);
    }

    public static boolean resourceExists(String name, String type)
    {
        if(ResourceLoader.find(name, type) != null)
            return true;
        return false;
    }

    public static int stringWidth(Font font, String s, boolean forceNative)
    {
        if(cacheEnabled2 && !forceNative)
            return instanceFor(font).textWidth(s);
        return font.stringWidth(s);
    }

    public static void drawString(Graphics graphics, Font font, String s, int x, int y, int anchor, int colorMode,
            boolean forceNative, boolean alternateOffset)
    {
        if(cacheEnabled2 && !forceNative)
        {
            BrowserCanvas glyphs = instanceFor(font);
            int length = s.length();
            if(length != 0)
            {
                // Bit 1 is Graphics.HCENTER; the text is moved left by half its width.
                if((anchor & 1) != 0)
                    x -= glyphs.textWidth(s) >> 1;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                glyphs.applyColor(graphics.getColor(), colorMode);
                int index = 0;
                while(index < length)
                {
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
        if(font == plainFont)
        {
            graphics.drawString(s, x, y + (alternateOffset ? plainOffset : baseline), anchor);
            return;
        }
        graphics.drawString(s, x, y + (alternateOffset ? boldOffset : ascent), anchor);
    }

    public static int byteAt(int i, int j)
    {
        // E.g. byteAt(0x12345678, 8) is 0x56.
        return i >> j & 0xff;
    }

    public static Object cachedItem(int i, int j)
    {
        // An out-of-range row or a missing row gives null; j is not range-checked.
        if(recordList == null || i < 0 || i >= recordList.size())
            return null;
        Object aobj[] = (Object[])recordList.elementAt(i);
        if(aobj == null)
            return null;
        else
            return aobj[j];
    }

    public static void notifyOn(Object obj)
    {
        synchronized(obj)
        {
            obj.notify();
        }
    }

    private static byte[] toBytes(int[] values)
    {
        byte[] bytes = new byte[values.length << 2];
        int index = bytes.length;
        while(--index >= 0)
            bytes[index] = (byte)(values[index >> 2] >> 8 * (3 - index % 4));
        return bytes;
    }

    public static void seedClock()
    {
		mixClock((int)System.currentTimeMillis());
    }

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

    public static int[] bytesToInts(byte[] bytes, int length)
    {
        // Trailing bytes past a multiple of four are ignored, e.g. length 10 gives 2 ints.
        int[] values = new int[length >> 2];
        int index = values.length;
        while(--index >= 0)
        {
            values[index] = bytes[index << 2] << 24 | (bytes[(index << 2) + 1] & 0xff) << 16
                    | (bytes[(index << 2) + 2] & 0xff) << 8 | bytes[(index << 2) + 3] & 0xff;
        }
        return values;
    }

    private static synchronized void clearKeys()
    {
        secondaryKeys = new int[0];
        primaryKeys = new int[0];
        encryptedBlob = null;
        // keyBytes goes back to the first 16 bytes of seedKey.
        System.arraycopy(seedKey, 0, keyBytes, 0, 16);
    }

    public static synchronized void setKeys(byte[] key, int[] primary, int[] secondary, long expiry)
    {
        clearKeys();
        cachedKey = key;
        primaryKeys = primary;
        secondaryKeys = secondary;
        expiryTime = expiry;
    }

    public static synchronized int openSession()
    {
        // With no session block there is no session; openStream treats -1 as the plain, unkeyed
        // mode.
        if(encryptedBlob == null) {
			return -1;
		} else {
			byte abyte4[];
			abyte4 = new byte[1024];
			abyte4[0] = (byte)(nextId >> 16);
			abyte4[1] = (byte)(nextId & 0xff);
			// All four ciphers come from one hashCipher output stream in a fixed order, so
			// reordering these calls changes every derived key.
			hashCipher.absorb(abyte4, 2);
			hashCipher.generateBytes(abyte4, 0);
			headerCipher = new BrowserCanvas(abyte4, 0);
			hashCipher.generateBytes(abyte4, 0);
			tailCipher = new BrowserCanvas(abyte4, 0);
			hashCipher.generateBytes(abyte4, 0);
			dataCipher = new BrowserCanvas(abyte4);
			dataCipher.transform(abyte4, 0, 1024);
			hashCipher.generateBytes(abyte4, 0);
			footerCipher = new BrowserCanvas(abyte4);
			footerCipher.transform(abyte4, 0, 1024);
			sequence = 0;
			int i = nextId++;
			// Returns the id before the increment, truncated to 16 bits.
			return (short)i;
		}
    }

    // Writes one block: 3-byte header, payload and a 32-byte trailer, all encrypted.
    public static void writeChunk(byte abyte0[], int i, int j)
        throws IOException
    {
		if(j != 0) {
			// Payloads over 2048 bytes are split recursively, e.g. 5000 bytes become blocks of
			// 2048, 2048 and 904; a zero length writes nothing.
			if(j > 2048) {
				writeChunk(abyte0, i, 2048);
				writeChunk(abyte0, i + 2048, j - 2048);
			} else {
				byte abyte1[] = new byte[32];
				// The sequence number goes into the digest with the header but is never written,
				// so each block's trailer depends on its position in the stream.
				abyte1[0] = (byte)(sequence >> 24);
				abyte1[1] = (byte)(sequence >> 16);
				abyte1[2] = (byte)(sequence >> 8);
				abyte1[3] = (byte)sequence;
				sequence++;
				// Only bytes 4 to 6 are sent: a type byte of 4 and the payload length as two
				// big-endian bytes.
				abyte1[4] = 4;
				abyte1[5] = (byte)(j >> 8);
				abyte1[6] = (byte)j;
				headerCipher.encodeBytes(abyte1, 0, 7);
				dataCipher.transform(abyte1, 4, 3);
				outputStream.write(abyte1, 4, 3);
				headerCipher.encodeBytes(abyte0, i, j);
				// Encrypts the caller's buffer in place, so its contents are lost after the write;
				// flushBuffer resets it right away.
				dataCipher.transform(abyte0, i, j);
				outputStream.write(abyte0, i, j);
				// The 32-byte trailer overwrites abyte1 from index 0, which the sequence bytes no
				// longer need.
				headerCipher.finishDigest(abyte1, 0);
				dataCipher.transform(abyte1, 0, 32);
				outputStream.write(abyte1);
			}
		}
    }

    public static void waitOn(Object obj, int i)
    {
        synchronized(obj)
        {
            try
            {
                obj.wait(i);
            }
            catch(InterruptedException _ex) { }
        }
    }

    public static void seedDigest(byte[] data)
    {
        // The counter makes two calls in the same millisecond still add different input.
        mixClock(blockCounter++);
        entropyDigest.digestInto(data, 0);
        entropyDigest.updateData(data, 0, 32);
        hashCipher.createInnerDigest(data, 0);
        // Needs cachedKey to be set by setKeys first.
        hashCipher.absorb(cachedKey, cachedKey.length);
        hashCipher.generateBytes(data, 0);
    }

    public static DataOutputStream openStream(DataOutputStream stream)
        throws IOException
    {
        outputStream = stream;
        byteBuffer.reset();
        int session = openSession();
        if(session < 0)
        {
            // Without a session a 0 byte and 16 key bytes are written and null is returned, so
            // callers must not write through the result.
            stream.write(0);
            seedDigest(seedKey);
            System.arraycopy(seedKey, 0, keyBytes, 0, 16);
            stream.write(keyBytes);
            return null;
        }
        // Sized 32 bytes beyond the header so the same array can later hold the 32-byte trailer.
        byte[] header = new byte[32 + cachedKey.length];
        // Layout: 1, seedKey at 1 to 16, cachedKey from 17, then the session id as two big-endian
        // bytes.
        header[0] = 1;
        System.arraycopy(seedKey, 0, header, 1, 16);
        System.arraycopy(cachedKey, 0, header, 17, cachedKey.length);
        header[17 + cachedKey.length] = (byte)(session >> 8);
        header[18 + cachedKey.length] = (byte)session;
        // Both digests take keyBytes, the header and the blob in the same order; keyBytes goes
        // into the digests but is not written in this branch.
        headerCipher.encodeBytes(keyBytes, 0, 16);
        tailCipher.encodeBytes(keyBytes, 0, 16);
        headerCipher.encodeBytes(header, 0, 19 + cachedKey.length);
        tailCipher.encodeBytes(header, 0, 19 + cachedKey.length);
        stream.write(header, 0, 19 + cachedKey.length);
        headerCipher.encodeBytes(encryptedBlob, 0, encryptedBlob.length);
        tailCipher.encodeBytes(encryptedBlob, 0, encryptedBlob.length);
        stream.write(encryptedBlob, 0, encryptedBlob.length);
        headerCipher.finishDigest(header, 0);
        dataCipher.transform(header, 0, 32);
        stream.write(header, 0, 32);
        return new DataOutputStream(byteBuffer);
    }

    // Checks the licence window and signature, then builds the encrypted session key block.
    public static synchronized void validateExpiry()
    {
		// The licence holds only while expiryTime is in the future and at most 1814400000 ms (21
		// days) ahead of now, and only if secondaryKeys is not empty; any other case clears all
		// keys.
		if(expiryTime >= System.currentTimeMillis() && expiryTime - 1814400000L <= System.currentTimeMillis() && secondaryKeys.length != 0) {
			if(primaryKeys.length > 0) {
				BrowserCanvas obj = new BrowserCanvas(0, 0);
				byte abyte0[] = toBytes(copyArray(primaryKeys, scratchInts));
				// The decoded block must start with bytes 0 and 1, have 0xFF filler and a zero
				// byte just before its last 32 bytes; any other shape clears the keys.
				if(abyte0[0] != 0 || abyte0[1] != 1 || abyte0[(abyte0.length - 32) - 1] != 0) {
					clearKeys();
					return;
				}
				for(int i = 2; i < (abyte0.length - 32) - 2; i++) {
					if(abyte0[i] != -1) {
						clearKeys();
						return;
					}
				}
				obj.updateData(intToBytes((int)(expiryTime >> 32)), 0, 4);
				obj.updateData(intToBytes((int)expiryTime), 0, 4);
				obj.updateData(toBytes(secondaryKeys), 0, secondaryKeys.length << 2);
				// The digest of the expiry (high word, then low word) and secondaryKeys is written
				// over the front of the block, which was already checked, and must match the
				// block's last 32 bytes.
				obj.digestInto(abyte0, 0);
				for(int i = 0; i < 32; i++) {
					if(abyte0[i] != abyte0[i + abyte0.length - 32]) {
						clearKeys();
						return;
					}
				}
				// Emptying primaryKeys makes the signature check run once; later calls go straight
				// to building the session block.
				primaryKeys = new int[0];
			}
			// Builds a block of secondaryKeys.length * 4 bytes: 0, 2, nonzero random filler, a
			// zero separator, then 32 random bytes.
			if(encryptedBlob == null && secondaryKeys.length > 0) {
				seedDigest(seedKey);
				byte abyte1[] = new byte[secondaryKeys.length << 2];
				seedDigest(abyte1);
				abyte1[0] = 0;
				abyte1[1] = 2;
				for(int i = 2; i < (abyte1.length - 32); i++) {
					// A filler byte may not be zero, because the first zero after the filler marks
					// where it ends; zero bytes are regenerated until they are not.
					while(abyte1[i] == 0) {
						hashCipher.generateBytes(abyte1, i);
					}
				}
				abyte1[(abyte1.length - 32) - 1] = 0;
				hashCipher.generateBytes(abyte1, abyte1.length - 32);
				hashCipher.createInnerDigest(abyte1, abyte1.length - 32);
				encryptedBlob = toBytes(copyArray(bytesToInts(abyte1, abyte1.length), secondaryKeys));
				// Session ids start again from 0 for each new blob.
				nextId = 0;
			}
			return;
		}
		clearKeys();
    }
}
