import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Builds the program's resources from src/main/resources-src: the bundled file "/v" and "/r", the
 * body of record 1 of store "r" (a 4-byte length and the raw-deflated resource table). Both are a
 * table of 16-bit offsets followed by the segments, as BrowserCanvas.openStream reads them.
 * Run as: java tools/Pack.java SOURCE-FOLDER OUTPUT-FOLDER
 */
public class Pack {
	public static void main(String[] args) throws IOException {
		File src = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		byte[][] r = { strings(new File(src, "strings.txt")), list(new File(src, "bookmarks.txt")),
				list(new File(src, "engines.txt")), read(src, "arrow-up.png"), read(src, "arrow-down.png"),
				read(src, "image.png"), new byte[0], new byte[0], read(src, "icon.png") };
		byte[][] v = { new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], read(src, "banner.png"),
				read(src, "logo-large.png"), read(src, "logo-small.png") };
		Files.write(new File(out, "v").toPath(), table(v));
		byte[] plain = table(r);
		Deflater deflater = new Deflater(9, true);
		deflater.setInput(plain);
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		new DataOutputStream(packed).writeInt(plain.length);
		byte[] chunk = new byte[4096];
		while (!deflater.finished()) {
			packed.write(chunk, 0, deflater.deflate(chunk));
		}
		Files.write(new File(out, "r").toPath(), packed.toByteArray());
	}

	static byte[] read(File dir, String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	/** Entry i is the start of segment i, counted from 2*i+4; entry n closes the last segment. */
	static byte[] table(byte[][] segments) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		int start = 2 * (segments.length + 1);
		for (int i = 0; i <= segments.length; i++) {
			data.writeShort(start - (2 * i + 4));
			start += i < segments.length ? segments[i].length : 0;
		}
		for (byte[] segment : segments) {
			data.write(segment);
		}
		return bytes.toByteArray();
	}

	static List<String> lines(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
		lines.removeIf(line -> line.startsWith("#") || line.isEmpty());
		return lines;
	}

	/** The texts by id: a count, then one UTF each (empty where the id has none). */
	static byte[] strings(File file) throws IOException {
		String[] texts = new String[150];
		for (String line : lines(file)) {
			String[] parts = line.split("\t", 2);
			texts[Integer.parseInt(parts[0])] = parts[1];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(texts.length);
		for (String text : texts) {
			data.writeUTF(text == null ? "" : text);
		}
		return bytes.toByteArray();
	}

	/** A list as PageLoader.loadList reads it: a count, then name, title, icon and flags. */
	static byte[] list(File file) throws IOException {
		List<String> entries = lines(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(entries.size());
		for (String entry : entries) {
			String[] parts = entry.split("\t", 2);
			data.writeUTF(parts[0]);
			data.writeUTF(parts[1]);
			data.writeShort(0);
			data.writeByte(0);
		}
		return bytes.toByteArray();
	}
}
