import javax.microedition.lcdui.Font;

public final class BrowserCanvas{
	public int h3;
    public int h5;
    public int h7;
    public int extraFlags;
    public DisplayManager display;
    public int viewHeight;
    public int cachedSelected;
    public int anchorIndex;
    public int viewWidth;
    public int cachedScrollY;
    public int[] recentValues;
    public static int[] roundConstants;
    public static int pending;
    public static boolean closed;
    public static int directionDown;
    public static boolean paused2;
    public static int counter2;
    public static Font font;
	

	// SHA-256 compression of the buffered block: expands the message schedule and runs 64 rounds
	private void compressBlock(){
		// Expands words 0..15 into the 64-word schedule, so recentValues needs at least 64 entries
		// and its first 16 must already hold the block. Each (x >>> n) | (x << 32-n) pair is a
		// 32-bit right rotation.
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
			recentValues[i] = sig1 + recentValues[i-7] + sig0 + recentValues[i-16];
		}
		int a,b,c,d,e,f,g,h;
		// Working variables a..h come from these fields in this order, and line 61 adds them back
		// in the same order.
		a=cachedSelected;b=cachedScrollY;c=h7;d=viewHeight;e=viewWidth;f=h5;g=h3;h=extraFlags;
		int t=0;
		// Eight passes of eight unrolled rounds give 64 rounds, with t running 0..63.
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
		// Additions wrap modulo 2^32, which the hash requires.
		cachedSelected+=a;cachedScrollY+=b;h7+=c;viewHeight+=d;viewWidth+=e;h5+=f;h3+=g;extraFlags+=h;
		anchorIndex=0;
		// Only words 0..15 are cleared, and anchorIndex is reset, so the next block is filled from
		// an empty buffer.
		for(int x=0;x<16;x++) recentValues[x]=0;
	}
	private static int sigma1Choose(int x,int y,int z){
		int r6 = (x >>> 6) | (x << 26);
		int r11 = (x >>> 11) | (x << 21);
		int r25 = (x >>> 25) | (x << 7);
		int sigma1 = (r6 ^ r11) ^ r25;
		return sigma1+((x&y)^(~x&z));
	}
	private static int sigma0Majority(int x,int y,int z){
		int r2 = (x >>> 2) | (x << 30);
		int r13 = (x >>> 13) | (x << 19);
		int r22 = (x >>> 22) | (x << 10);
		int sigma0 = (r2 ^ r13) ^ r22;
		return sigma0+((x&y)^(x&z)^(y&z));
	}
    // Squares base, reduces by modulus, then multiplies by base and reduces again
    private static int[] combine(int[] base, int[] modulus) {
        int[] result = new int[modulus.length];
        int[] product = new int[modulus.length << 1];
        multiply(product, base, base);
        reduce(product, modulus);
	    // Keeps the trailing modulus.length words of the double-width product.
	    System.arraycopy(product, product.length - result.length, result, 0, result.length);

        for(int i = 0; i < product.length; ++i) {
            product[i] = 0;
        }

        multiply(product, result, base);
        reduce(product, modulus);
	    System.arraycopy(product, product.length - result.length, result, 0, result.length);
        return result;
    }

    public static String buildQueryString(Attribute[] attributes, Attribute selected) {
        StringBuffer buffer = new StringBuffer();
        Attribute[] list = attributes;

        for(int i = 0; i < list.length; ++i) {
            Attribute attr;
            // Kinds 'b', 'u', 'e' and 'i' are kept only when they are the selected attribute, and
            // 'c' and 'r' only when enabled. A null selected matches every group.
            if ((attr = list[i]) != null && (selected == null || attr.group == selected.group) && (attr.kind != 98 && attr.kind != 117 && attr.kind != 101 && attr.kind != 105 || attr == selected) && (attr.kind != 99 && attr.kind != 114 || attr.enabled)) {
                if (buffer.length() > 0) {
                    buffer.append('&');
                }

                buffer.append(attr.format());
            }
        }

        return buffer.toString();
    }

    /**
     * Layout is "I=", then "\1key\1len:" per 'U' attribute with data, then '\0', then the data in
     * that same order. Returns null when nothing qualifies.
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
						if (j++==0)
							header.append('I').append('=');
                        result = attributes[i].data;
						header.append('\1').append(attributes[i].key).append('\1').append(result.length).append(':');
						dataLength += result.length;
						count++;
                    }
                }
            }
        }
        if (count > 0) {
            header.append('\0');
            // i becomes the write offset just past the header
            result = new byte[(i = (headerBytes = header.toString().getBytes()).length) + dataLength];
			System.arraycopy(headerBytes, 0, result, 0, headerBytes.length);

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
        int bitLength;
        for(bitLength = 0; bitLength < table.length; ++bitLength) {
            table[bitLength] = 0;
        }

        int code = 0;
        bitLength = 1;

        short symbol;
        for(short nextNode = 2; bitLength <= 16; ++bitLength) {
            for(symbol = 0; symbol < count; ++symbol) {
                if (lengths[symbol] == bitLength) {
                    int node = 0;

                    for(int bit = bitLength - 1; bit >= 0; --bit) {
                        if ((code & 1 << bit) != 0) {
                            ++node;
                        }

                        if (bit == 0) {
                            break;
                        }

                        if (table[node] == 0) {
                            table[node] = nextNode;
                            node = nextNode;
                            nextNode += 2;
                        } else {
                            node = table[node];
                        }
                    }

                    table[node] = (short)(symbol | 32768);
                    ++code;
                }
            }

            code <<= 1;
        }
    }
}
