import java.io.OutputStream;

/** A growing byte array to write into; getBytes gives the array itself, valid up to size(). */
public class ByteBuffer extends OutputStream {
	private byte[] bytes;
	private int count;

	public ByteBuffer() {
		this(new byte[256]);
	}

	public ByteBuffer(byte[] initial) {
		bytes = initial;
	}

	public void write(int b) {
		if (count == bytes.length) {
			byte[] grown = new byte[bytes.length * 2 + 16];
			System.arraycopy(bytes, 0, grown, 0, count);
			bytes = grown;
		}
		bytes[count++] = (byte) b;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int size() {
		return count;
	}

	public void reset() {
		count = 0;
	}
}
