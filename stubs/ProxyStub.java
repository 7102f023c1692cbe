import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the browser's proxy server (the real one is outside this program). It listens on
 * 127.0.0.1 for the socket:// path: a request is a 4-byte length and the fields "c=value\0", the
 * answer is one page in the page format. Pages come from the small markup files of the site folder
 * (one directive a line, see stubs/site/index.txt) and from what the request carries.
 * Run: java stubs/ProxyStub.java [port] [site folder]
 */
public final class ProxyStub implements Runnable {
	private final ServerSocket server;
	private final File site;
	private HttpServer http;
	/** How many key offers the HTTP side has made. */
	public int refusals;
	/** Whether each request is printed (when run on its own). */
	private boolean log;
	/** The page served last: the base of a relative address that comes without one. */
	private String lastUrl;
	/** The feeds subscribed to in this run, by name (feed:subscribe and feed:unsubscribe change it). */
	private final Set<String> subscribed = new LinkedHashSet<String>();
	/** The requests answered so far, as field maps (for tests and the log). */
	public final List<Map<Character, String>> requests = new ArrayList<Map<Character, String>>();

	public ProxyStub(int port, File site) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		this.site = site;
	}

	public int port() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		ProxyStub stub = new ProxyStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
				new File(args.length > 1 ? args[1] : "stubs/site"));
		stub.startHttp(args.length > 2 ? Integer.parseInt(args[2]) : 8766);
		stub.log = true;
		System.out.println("proxy stand-in on socket://127.0.0.1:" + stub.port() + " and http://127.0.0.1:"
				+ stub.http.getAddress().getPort() + "/");
		stub.run();
	}

	/**
	 * The HTTP side: a client there must hold a licence first, and this stand-in has none to give.
	 * It answers every request with a key offer (1, a key, a signature, a server key, an expiry a day
	 * ahead) whose signature is random, so the client's check always refuses it.
	 */
	public ProxyStub startHttp(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 10);
		http.createContext("/", exchange -> {
			while (exchange.getRequestBody().read() != -1) {
				// the request is read and not looked at
			}
			ByteArrayOutputStream offer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(offer);
			java.util.Random random = new java.util.Random();
			out.write(1);
			out.write(16);
			for (int i = 0; i < 16; i++) {
				out.write(random.nextInt(256));
			}
			for (int k = 0; k < 2; k++) {
				out.writeShort(64);
				for (int i = 0; i < 64; i++) {
					out.writeInt(random.nextInt());
				}
			}
			out.writeLong(System.currentTimeMillis() + 86400000L);
			byte[] answer = offer.toByteArray();
			synchronized (requests) {
				refusals++;
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		return this;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Starts the stand-in on a thread of its own. */
	public ProxyStub start() {
		Thread thread = new Thread(this, "proxy stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
		if (http != null) {
			http.stop(0);
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				OutputStream out = socket.getOutputStream();
				out.write(answer(request));
				out.flush();
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.err.println("proxy stand-in: " + e);
				}
			}
		}
	}

	/** Splits a request into its fields; the upload data after field 'I' goes under '\1'. */
	static Map<Character, String> fields(byte[] request) throws UnsupportedEncodingException {
		Map<Character, String> fields = new LinkedHashMap<Character, String>();
		int pos = 0;
		while (pos + 1 < request.length && request[pos + 1] == '=') {
			char id = (char) request[pos];
			int end = pos + 2;
			while (end < request.length && request[end] != 0) {
				end++;
			}
			fields.put(id, new String(request, pos + 2, end - pos - 2, "UTF-8"));
			pos = end + 1;
			if (id == 'I') {
				fields.put('\1', new String(request, pos, request.length - pos, "ISO-8859-1"));
				break;
			}
		}
		return fields;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The address asked for, resolved against the base the link came from, else the last page. */
	static String address(Map<Character, String> fields, String last) {
		String url = decode(fields.getOrDefault('u', "/obml/"));
		url = url.startsWith("/obml/") ? url.substring(6) : url;
		int slash = url.indexOf('/');
		if (slash > 0 && url.substring(0, slash).matches("[0-9]+")) {
			url = url.substring(slash + 1);
		}
		if (url.matches("(se|feed|eula|pu):.*")) {
			return url;
		}
		String base = fields.get('f') == null ? last : fields.get('f');
		if (url.indexOf("://") == -1 && base != null && base.indexOf("://") != -1) {
			int root = base.indexOf('/', base.indexOf("://") + 3);
			if (url.startsWith("/")) {
				url = (root == -1 ? base : base.substring(0, root)) + url;
			} else if (!url.matches("[\\w-]+[.:][^/]*(/.*)?")) {
				url = base.substring(0, base.lastIndexOf('/') + 1) + url;
			}
		}
		return url.indexOf("://") == -1 ? "http://" + url : url;
	}

	byte[] answer(byte[] request) throws IOException {
		Map<Character, String> fields = fields(request);
		synchronized (requests) {
			requests.add(fields);
		}
		String url = lastUrl = address(fields, lastUrl);
		// An address that holds its query (from the history or a reload) is answered from that query.
		if (fields.get('j') == null && url.indexOf('?') != -1 && url.contains("://")) {
			fields.put('j', url.substring(url.indexOf('?') + 1));
			url = url.substring(0, url.indexOf('?'));
		}
		String asked = fields.get('j') == null ? url : url + "?" + fields.get('j');
		if (log) {
			System.out.println("asked for " + asked + ("1".equals(fields.get('x')) ? " (reload)" : ""));
		}
		String path = url.substring(url.indexOf("://") + 3);
		path = path.indexOf('/') == -1 ? "" : path.substring(path.indexOf('/') + 1);
		path = path.replaceAll("[?#].*", "").replaceAll("[^\\w/-]", "");
		path = url.startsWith("pu:") ? "upload" : url.startsWith("feed:") ? "feeds" : path;
		File file = new File(site, (path.isEmpty() || path.endsWith("/") ? path + "index" : path) + ".txt");
		// The terms' accept link comes with the terms page's address, the page first asked for, as its
		// base: that address comes back, so the client loads it again. After a held upload (asked for
		// at pu:) the accept link's own address stays, and the client sends the upload.
		String base = fields.getOrDefault('f', ""), shown = url.startsWith("feed:") ? "feed:start" : asked;
		boolean accept = url.startsWith("eula:");
		Page page = new Page(accept && !base.isEmpty() && !base.startsWith("pu:") ? base : shown, fields);
		if (url.startsWith("feed:subscribe?")) {
			subscribed.add(url.substring(15));
		} else if (url.startsWith("feed:unsubscribe?")) {
			subscribed.remove(url.substring(17));
		}
		if (accept) {
			page.out.write('*');
			page.title("Terms accepted");
		} else if ("1".equals(fields.get('l'))) {
			page.render(Files.readAllLines(new File(site, "terms.txt").toPath()));
		} else if (url.startsWith("search:")) {
			search(page);
		} else if (url.startsWith("se:")) {
			page.title("Search engines");
			for (String line : Files.readAllLines(new File(site, "engines.list").toPath())) {
				String[] engine = line.split(" ", 3);
				byte[] icon = Files.readAllBytes(new File(site, engine[1]).toPath());
				page.out.write('g');
				page.out.writeShort(icon.length);
				page.out.write(icon);
				page.out.writeUTF(engine[0]);
				page.out.writeUTF(engine[2]);
			}
			page.out.write('#');
		} else if (file.isFile()) {
			page.render(Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8));
		} else {
			page.title("Not found");
			page.text(1, "No page at this address");
			page.text(0, url);
		}
		return page.bytes();
	}

	/** A result page built from the query "q" of the search form. */
	void search(Page page) throws IOException {
		String query = page.fields.getOrDefault('j', "");
		String words = decode(query.replaceAll("(^|.*&)q=([^&]*).*", "$2"));
		String engine = page.url.replaceAll("^[^?]*/([^/?]*).*$", "$1");
		page.title("Search: " + words);
		page.text(1, "Results for " + words);
		page.text(4, "Engine " + engine);
		for (String word : words.split(" ")) {
			page.link("http://127.0.0.1/" + word, word);
		}
	}

	/** One answer being written: the body tags, then the header and the stream around them. */
	final class Page {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(body);
		final String url;
		final Map<Character, String> fields;
		boolean compress;
		int images, regions, anchors, lines = 2;
		/** The screen width the client lays the page out in. */
		final int width;
		final Map<String, Integer> imageIndex = new LinkedHashMap<String, Integer>();

		Page(String url, Map<Character, String> fields) {
			this.url = url;
			this.fields = fields;
			width = Integer.parseInt(fields.getOrDefault('d', "w:176").replaceAll("^w:(\\d+).*", "$1"));
		}

		/**
		 * A text of at most 512 chars. It is laid out in a line or more: as a char is at most 12 pixels
		 * wide and a word that is wrapped leaves less than the line behind, two lines hold more than
		 * the width.
		 */
		void str(String s) throws IOException {
			lines += 1 + 2 * Math.min(s.length(), 512) * 12 / width;
			out.writeUTF(s.length() > 512 ? s.substring(0, 512) : s);
		}

		void title(String title) throws IOException {
			out.write('+');
			out.write('T');
			str(title);
		}

		void text(int font, String text) throws IOException {
			out.write('Y');
			out.write(font);
			out.write('T');
			str(text);
			out.write('B');
		}

		void link(String target, String text) throws IOException {
			link('L', target, text);
		}

		/** A link of the given kind: 'L' a page, 'P' a phone number, 'm' a message, '^' for the phone. */
		void link(int kind, String target, String text) throws IOException {
			out.write(kind);
			str(target);
			out.write('Y');
			out.write(7);
			out.write('T');
			str(text);
			out.write('E');
			out.write('B');
		}

		void image(String name) throws IOException {
			Integer earlier = imageIndex.get(name);
			byte[] png = Files.readAllBytes(new File(site, name).toPath());
			int w = (png[18] & 255) << 8 | png[19] & 255, h = (png[22] & 255) << 8 | png[23] & 255;
			if (earlier != null) {
				out.write('K');
				out.writeShort(w);
				out.writeShort(h);
				out.writeShort(earlier);
				return;
			}
			imageIndex.put(name, images++);
			out.write('I');
			out.writeShort(w);
			out.writeShort(h);
			out.writeShort(png.length);
			str(name);
			out.write(png);
		}

		/** A field that an input directive makes: tag, name and value, after its label. */
		void input(int tag, String name, String value) throws IOException {
			out.write(tag);
			if (tag == 'x') {
				out.write(0);
			}
			out.writeUTF(name);
			out.writeUTF(value);
		}

		void render(List<String> lines) throws IOException {
			for (String line : lines) {
				this.lines += 2;
				String[] w = line.trim().split(" ", 2);
				String rest = w.length > 1 ? w[1] : "";
				String[] a = rest.split(" ");
				switch (w[0]) {
					case "title": title(rest); break;
					case "text": text(0, rest); break;
					case "bold": text(1, rest); break;
					case "grey": text(4, rest); break;
					case "red": text(10, rest); break;
					case "link": link(a[0], rest.substring(a[0].length()).trim()); break;
					case "call": link('P', "tel:" + a[0], rest.substring(a[0].length()).trim()); break;
					case "sms": link('m', a[0] + "\0" + a[1] + "\0" + a[2].replace('_', ' '), "Send an SMS"); break;
					case "phone": link('^', a[0], rest.substring(a[0].length()).trim()); break;
					case "anchor": out.write('A'); out.writeUTF(rest); anchors++; break;
					case "rule": out.write('R'); out.writeInt(0x808080); break;
					case "space": out.write('V'); break;
					case "background": out.write('D'); out.writeInt(Integer.parseInt(rest, 16)); break;
					case "image": image(rest); out.write('B'); break;
					case "region":
						link("0/togglefold:" + regions++, rest);
						out.write('(');
						break;
					case "end": out.write(')'); out.write('B'); break;
					case "form":
						out.write('F');
						out.writeUTF(a[0]);
						out.write(a.length > 1 && a[1].equals("post") ? 1 : 0);
						out.writeUTF("");
						break;
					case "endform": out.write('f'); out.write('B'); break;
					case "label": out.write('Y'); out.write(0); out.write('T'); str(rest); out.write('>'); break;
					case "input": input('x', a[0], a.length > 1 ? a[1] : ""); break;
					case "number": out.write('x'); out.write(1); out.writeUTF(a[0]); out.writeUTF(""); break;
					case "password": input('p', a[0], ""); out.write('B'); break;
					case "hidden": input('h', a[0], a[1]); break;
					case "check":
					case "radio":
						out.write(w[0].equals("check") ? 'c' : 'r');
						out.writeUTF(a[0]);
						out.writeUTF(a[1]);
						out.write(a.length > 2 ? 1 : 0);
						text(0, " " + a[1]);
						break;
					case "select":
					case "multi":
						out.write('s');
						out.writeUTF(a[0]);
						out.write(w[0].equals("multi") ? 1 : 0);
						out.writeShort(a.length - 1);
						for (int i = 1; i < a.length; i++) {
							String[] option = a[i].split("=");
							out.write('o');
							out.writeUTF(option[0].replace("*", ""));
							out.writeUTF(option[1]);
							out.write(option[0].endsWith("*") ? 1 : 0);
						}
						out.write('B');
						break;
					case "submit": input('u', a[0], rest.substring(a[0].length()).trim()); out.write('B'); break;
					case "imagesubmit": input('i', a[0], ""); image(a[1]); out.write('B'); break;
					case "upload": out.write('U'); out.writeUTF(a[0]); out.write('B'); break;
					case "value": out.write('k'); out.write(Integer.parseInt(a[0])); out.writeUTF(a[1]); break;
					case "softkey":
						out.write('@');
						out.write(Integer.parseInt(a[0]));
						out.write(Integer.parseInt(a[1]));
						out.writeUTF(a.length > 2 ? a[2] : "");
						break;
					case "secure":
						out.write('&');
						out.write(Integer.parseInt(a[0]));
						out.writeUTF(rest.substring(a[0].length()).trim());
						for (int i = 0; i < 5; i++) {
							out.writeUTF("");
						}
						break;
					case "logo": {
						byte[] png = Files.readAllBytes(new File(site, a[1]).toPath());
						out.write('w');
						out.writeUTF(a[0]);
						out.write(1);
						for (int i = 0; i < 2; i++) {
							out.writeShort(png.length);
							out.write(png);
						}
						break;
					}
					case "theme": {
						out.write('n');
						out.writeUTF(a[0]);
						out.write(1);
						out.writeShort((a.length - 1) * 4);
						for (int i = 1; i < a.length; i++) {
							out.writeInt((int) Long.parseLong(a[i], 16));
						}
						break;
					}
					case "feed":
						String name = rest.substring(a[0].length() + a[1].length() + 2);
						if (subscribed.contains(a[0])) {
							link(a[1], name);
							link("feed:unsubscribe?" + a[0], "Unsubscribe");
						} else {
							text(4, name);
							link("feed:subscribe?" + a[0], "Subscribe");
						}
						break;
					case "compress": compress = true; break;
					case "echo": echo(); break;
					default: break;
				}
			}
		}

		/** The query and the uploads of the request, one line each. */
		void echo() throws IOException {
			String query = fields.get('j');
			if (query != null && !query.isEmpty()) {
				for (String pair : query.split("&")) {
					String[] nv = pair.split("=", 2);
					text(0, decode(nv[0]) + ": " + (nv.length > 1 ? decode(nv[1]) : ""));
				}
			}
			String uploads = fields.get('I');
			if (uploads != null) {
				String[] parts = uploads.split("\1");
				for (int i = 1; i + 1 < parts.length; i += 2) {
					text(0, parts[i] + ": " + parts[i + 1].replace(":", "") + " bytes uploaded");
				}
			}
			if (query == null && uploads == null) {
				text(4, "Nothing was submitted.");
			}
		}

		byte[] bytes() throws IOException {
			out.write('Q');
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(16000);
			h.writeShort(64);
			h.writeShort(32);
			h.writeShort(Math.max(16, regions + 1));
			h.writeShort(64);
			h.writeShort(3000);
			h.writeInt(16000);
			h.writeShort(lines);
			h.writeShort(1);
			h.writeShort(1);
			h.writeShort(0);
			h.writeUTF(url);
			h.writeShort(Math.max(16, anchors + 1));
			h.write(0);
			h.writeShort(0);
			h.writeShort(2);
			h.writeShort(0);
			header.write(body.toByteArray());
			byte[] content = header.toByteArray();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(stream);
			s.write(0x1d);
			if (compress) {
				Deflater deflater = new Deflater(9, true);
				deflater.setInput(content);
				deflater.finish();
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				while (!deflater.finished()) {
					packed.write(chunk, 0, deflater.deflate(chunk));
				}
				content = packed.toByteArray();
			}
			s.write(compress ? '2' : '3');
			s.writeInt(content.length);
			s.write(content);
			return stream.toByteArray();
		}
	}
}
