/*
 * Turns pages into a tag-coded byte stream and lays that stream out into line, item and region
 * tables that the browser view draws and navigates. Local pages are written by load() through the
 * write* helpers into a buffer begun by writeHeader() and closed by finish(). Remote pages are
 * fetched by run() on its own thread, where fetch() posts zero-separated request fields and wraps
 * the reply in a BrowserCanvas reader. render() passes either reader to parse(), which sizes the
 * tables in allocate() and feeds every tag to processCommand(), whose output flushLine() divides
 * into lines; status reaches browser.stateChanged through setState().
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class PageLoader implements Runnable {

	/** Index of the line currently being laid out. */
	public int lineCount;
	/**
	 * Line index recorded when a 36 tag arrives; updateLayout hands it to browser.anchorIndex when
	 * the view's bufferedBytes equals BrowserCanvas.modeMarked.
	 */
	public int markedLine;
	public int tag;
	/**
	 * Time of the last layout refresh; parse lays out a loading remote page again only when more
	 * than 500 ms have passed since then.
	 */
	private long lastTime;
	public Display display;
	public BrowserCanvas browser;

	/** True to stop loading. */
	public boolean stopped;

	/**
	 * Writer over buffer; writeHeader and allocate each replace both, so anything written before
	 * the later call is discarded.
	 */
	private DataOutputStream out;
	/**
	 * Opened by fetch for non-socket servers and closed, together with both input streams, by
	 * cancel().
	 */
	private HttpConnection connection;
	/**
	 * Read from a 38 tag; the page info page shows a yes answer and the strings in fields[7] and
	 * fields[8] only when it is above zero.
	 */
	public int securityLevel;
	public InputStream input;
	/**
	 * Wraps the HTTP input; its bytesRead drives getProgress while state is 6.
	 */
	public LimitedInputStream limitedInput;
	/**
	 * Ten times the operand of a 48 header tag; getProgress eases its counter toward this value.
	 */
	public int progressTarget;

	/** Visibility of each region. */
	public boolean[] visible;

	/**
	 * Tallest item seen on each line, plus lineSpacing, which flushLine adds once.
	 */
	public int[] lineHeights;
	/**
	 * Left offset of each line, computed by flushLine from alignment and the region indent.
	 */
	public int[] lineIndents;

	/** Y-offset of each line. */
	public int[] lineOffsets;

	/**
	 * Lazily decoded page images, indexed like imageOffsets; getImageAt fills slots and
	 * releaseImages clears half of them.
	 */
	public Image[] images;
	/**
	 * Anchor names, paired by index with anchorRows; findName scans them linearly.
	 */
	public String[] anchorNames;
	/**
	 * Length taken from the reply header; it is the progress maximum in state 6 and is shown
	 * formatted on the page info page.
	 */
	public int contentLength;
	/**
	 * Line on which each item starts, set when addItem records it.
	 */
	public int[] lineBegins;

	/** End offset in the code array of each item. */
	public int[] itemEnds;

	/**
	 * Width a new line starts at: 6 on indented region lines, otherwise 0; writeChars drops a
	 * leading space only while lineWidth still equals it.
	 */
	public int lineIndentStart;
	/**
	 * Last line of each region; Integer.MAX_VALUE until the matching 41 tag closes it, so
	 * findRegion treats an open region as reaching to the end.
	 */
	public int[] regionLastLine;
	/**
	 * Total height of visible lines, equal to lineOffsets[lineCount] after updateLayout or
	 * setExpanded.
	 */
	public int contentHeight;
	/**
	 * Width used on the current line. flushLine does nothing while it is 0, which is why the
	 * blank-line tags 82, 86 and 118 add 1 before flushing.
	 */
	public int lineWidth;

	/** The code array that makes up the page content. */
	public byte[] content;

	/**
	 * True while the newest region came from a 123 tag; it decides whether the region shows a line
	 * count when it closes and keeps its heading line unwrapped.
	 */
	public boolean collapsibleRegion;

	/** Offset in the code array at which each line starts. */
	public int[] rowStarts;

	public boolean smsPage;
	/**
	 * Code offset of each image's 73 tag; getImageAt reads the image size and data back from those
	 * offsets.
	 */
	private int[] imageOffsets;
	/**
	 * First line of each region.
	 */
	public int[] regionFirstLine;
	/**
	 * Starting visibility of each region, set alongside visible.
	 */
	public boolean[] initiallyVisible;
	public Command rightCommand;

	/** Location of each item in the code array. */
	public int[] itemOffsets;

	/**
	 * Shared work buffer for encoding text and link targets and for copying image bytes in chunks
	 * of at most 1536.
	 */
	private byte[] scratch = new byte[1536];
	public boolean internalPage;
	public int pendingIndex = -1;
	/**
	 * When false, flushFont writes the current font tag; it is cleared on each new line and each
	 * font change, so a line always restates its font.
	 */
	private boolean sameFont;
	/**
	 * Input attribute from a 105 element waiting for the next image; that image's size becomes the
	 * attribute's image size and closes its item.
	 */
	private Attribute pendingInput;
	/**
	 * True from a region start until its 41 tag.
	 */
	public boolean inRegion;
	/**
	 * Number of region slots allocated from the header.
	 */
	public int regionCapacity;
	/**
	 * Next free slot in attributes, also written after each element tag as its id.
	 */
	private int attributeCount;
	/**
	 * Top index of linkStack; -1 means no link is open.
	 */
	private int linkDepth = -1;
	/**
	 * Index of the latest region; it starts at -1 and is raised before each new region is stored.
	 */
	public int regionCount = -1;
	/**
	 * Counts lines holding an item since the last 40 region began; shown as " [n]" when a
	 * collapsible region closes.
	 */
	public int regionItemCount;
	public int[] anchorRows;
	public int[] lineEnds;
	/**
	 * Whether the current line holds text or an element; flushLine adds such lines to
	 * regionItemCount.
	 */
	public boolean lineHasItem;
	/**
	 * Set when the heading line of a collapsible region runs out of room; writeChars then drops
	 * text until flushLine clears it.
	 */
	public boolean regionTruncated;
	/**
	 * Status last passed to setState; isLoading treats 1 to 6 and 12 as loading, and stop()
	 * cancels I/O only in 1, 2 and 3.
	 */
	public int state;
	/**
	 * Sent as request field 120 ("1" or "0"); a reload also keeps a matching anchor from becoming
	 * fragmentLine.
	 */
	public boolean reload;
	public boolean infoPage;
	/**
	 * Referrer passed to the constructor, sent as request field 102.
	 */
	public String baseUrl;
	/**
	 * Font slot where the 13 built-in styles start; it is 0 while a local page is written,
	 * allocate sets it to page.rightInset for every page it lays out, and writeTxt offsets every
	 * style number by it.
	 */
	private int fontBase;
	public boolean nativeFonts;
	/**
	 * Growing byte store behind out; finish() and updateLayout read its bytes.
	 */
	private ByteBuffer buffer;
	/**
	 * Slot count for images, grown by 10 when a page sends more images than its header announced.
	 */
	public int imageCap;
	/**
	 * Slot for the next font defined by an 83 tag: 0 when the page reserves slots below fontBase,
	 * otherwise 13, just past the built-in styles.
	 */
	private int nextFont;
	/**
	 * Font slot in use; -1 until one is chosen, and measureString returns 0 then.
	 */
	private int fontIndex = -1;
	/**
	 * Value of the last 68 tag; flushLine repeats it at the start of every line, and allocate sets
	 * its starting value.
	 */
	private int currentColor = -1;
	/**
	 * Alignment of the font last used for text: 0 left, 1 centered, 2 right, as flushLine computes
	 * the indents.
	 */
	private int alignment;
	public int itemCount;
	public Image iconImage;
	public Attribute[] attributes;
	/**
	 * Page record shared with history and bookmarks. Slots used here: 0 url(), 1 title text from a
	 * flagged 84 tag, 2 page icon bytes, 3 query(), 4 title(), 5 and 6 Short page number and page
	 * count, 7 and 8 strings from the 38 tag, 13 pendingData().
	 */
	public Object[] fields = new Object[14];
	public int counter;
	/**
	 * Target of the open form; null means none is open, so writeForm(false) writes a 102 only when
	 * one is.
	 */
	private String formAction;
	private int formMethod;
	/**
	 * Forms seen so far; each Attribute gets it as its form number.
	 */
	private int formCount;
	/**
	 * Images stored so far, also the index written into each 73 tag.
	 */
	private int imageCount;
	/**
	 * Index of the last image requested; releaseImages clears a window starting a quarter of the
	 * array beyond it.
	 */
	private int lastImage;
	/**
	 * Counter getProgress advances while the reply is read; it never decreases.
	 */
	private int progress;
	/**
	 * Item most recently added by addItem, whose end the element code closes.
	 */
	private int lastItem;
	/**
	 * Anchors stored so far.
	 */
	private int anchorCount;
	/**
	 * Line of the anchor matching fragment, or -1; updateLayout hands it to the view in fragment
	 * mode.
	 */
	private int fragmentLine = -1;
	/**
	 * Item indices of open links, 20 deep; deeper links still raise linkDepth but are neither
	 * recorded nor closed.
	 */
	private int[] linkStack = new int[20];

	/** Page fragment anchor string. */
	public String fragment;

	public boolean customColors;
	public int backgroundColor;
	public int textColor;
	public boolean marked;
	public boolean blockSelection;
	/**
	 * Page icon from an 88 tag, four bytes per pixel for 144 pixels, turned into iconImage by
	 * getIcon.
	 */
	private byte[] iconData;
	/**
	 * Redirect target from the reply header; when set it replaces url() and feeds fragment and
	 * imageUrl().
	 */
	public String redirectUrl;
	/**
	 * True for pages built locally; parse then skips freeing memory, the loading states,
	 * incremental redraws and the final settings save.
	 */
	public boolean finished;
	public boolean noTopPadding;
	public boolean messagePage;
	public int pageType;
	public boolean dialogPage;
	public Command leftCommand;
	public boolean callPage;
	public boolean noticePage;
	public boolean quick;
	/**
	 * Width available per line: the view width minus both browser insets and BrowserCanvas.margin.
	 */
	public int lineLimit;
	public int maxLineWidth;
	/**
	 * Extra height flushLine adds to every line.
	 */
	public int lineSpacing;
	/**
	 * Step at which fetch failed; run() picks the error message from it and includes it in the
	 * detail text.
	 */
	public int errorCode;
	/**
	 * Entries used in BrowserCanvas.cachedImageKeys, at most 100; past that emitImage writes icons
	 * inline.
	 */
	public int cachedImageCount;
	/**
	 * Written into the page header; allocate copies it from the reply, and buildOptionsPage and
	 * the search engine page set it to the entry to focus.
	 */
	public int selectedIndex;
	public boolean formPage;
	public int responseCode;
	/**
	 * Keeps a 120 text input from ending its line; the start page sets it so its goto field shares
	 * a line.
	 */
	public boolean noBreakAfterInput;
	/**
	 * Set while load() builds pages only to fill the image cache; those builders then skip setting
	 * soft keys and page flags.
	 */
	private boolean preloading;

	/** Request fields, separated by zero characters. */
	private StringBuffer params;

	/** Search engine entries received for the "se" list. */
	private Vector searchList;

	/**
	 * Font for each style slot; fontColors and fontAlignments share the same indices.
	 */
	public Font[] fonts;
	public int[] fontColors;
	private int[] fontAlignments;

	/**
	 * Adds a system property as a request field, skipping it when the name is null or the property
	 * is missing or empty.
	 */
	private void appendParam(int id, String name) {
		if (name == null) {
			return;
		}
		String value;
		if ((value = BrowserCanvas.getProperty(name)) != null && value.length() != 0) {
			appendField(id, value);
		}
	}

	/**
	 * Appends one field as the character with code id, '=', the value and a zero character, so
	 * appendField(120, "1") adds four characters; null or empty values add nothing.
	 */
	private void appendField(int id, String value) {
		if (value != null && value.length() != 0) {
			if (params == null) {
				params = new StringBuffer();
			}
			params.append((char) id).append('=').append(value).append('\0');
		}
	}

	/**
	 * Emits a small icon either as a reference into the shared image cache or as inline bytes. A
	 * ref not yet cached is decoded once and stored under ref, with resource 5 used when data is
	 * null or empty.
	 */
	private void emitImage(String ref, byte[] data) throws IOException {
		if (BrowserCanvas.imageMap == null || !BrowserCanvas.imageMap.containsKey(ref)) {
			if (data == null || data.length == 0) {
				data = BrowserCanvas.loadResource(5);
			}
			if (BrowserCanvas.imageMap != null) {
				BrowserCanvas.imageMap.put(ref, Image.createImage(data, 0, data.length));
			}
		}
		// cachedImageKeys holds 100 entries, so only the first 100 icons are referenced; later
		// ones fall back to inline bytes.
		if (BrowserCanvas.imageMap != null && cachedImageCount < 100) {
			BrowserCanvas.cachedImageKeys[cachedImageCount] = ref;
			// Cache slot n is written as index n - 100; writeImageRef adds 32764, so slot 3
			// becomes 32667, which getImageAt maps back to cachedImageKeys[3].
			writeImageRef(cachedImageCount - 100, 12, 12, 0);
			cachedImageCount++;
			return;
		}
		writeImg(data, 12, 12, 0);
	}

	/** Writes a shaded three-line separator. */
	private void writeSeparator(boolean startPage, int before, int after) throws IOException {
		// Each 118 tag becomes one line of height 1 in processCommand; before and after add plain
		// ones, and each of the three middle lines is preceded by a break and a writeInt color
		// tag.
		for (int i = 0; i < before; i++) {
			writeByte(118);
		}
		if (startPage) {
			writeBreak();
			writeInt(14606046);
			writeByte(118);
			writeBreak();
			writeInt(9737364);
			writeByte(118);
			writeBreak();
			writeInt(15658734);
			writeByte(118);
		} else {
			writeBreak();
			writeInt(11842740);
			writeByte(118);
			writeBreak();
			writeInt(14606046);
			writeByte(118);
			writeBreak();
			writeInt(15658734);
			writeByte(118);
		}
		// Every separator ends by writing this same color tag value.
		writeInt(16777215);
		for (int i = 0; i < after; i++) {
			writeByte(118);
		}
	}

	/**
	 * Decodes every page image in order through getImageAt, which also leaves lastImage at the
	 * last index.
	 */
	public final void loadAllImages() {
		for (int i = 0; i < imageCount; i++) {
			getImageAt(i);
		}
	}

	/**
	 * Flushes the line when an item of the given size would overflow it, or always when either
	 * side exceeds 38; a true result tells the caller to end the line after the item too. Example:
	 * lineWidth 100, lineLimit 120 and a 30 by 20 item flush first and return false.
	 */
	private boolean checkFlush(int nextHeight, int nextWidth) throws IOException {
		boolean breakWrap = nextHeight > 38 || nextWidth > 38;
		if (lineWidth + nextWidth > lineLimit || breakWrap) {
			flushLine();
		}
		return breakWrap;
	}

	/**
	 * Frees half of the decoded images when more than 10 slots exist. The window starts a quarter
	 * of the array past lastImage and wraps; if that start is beyond the end, it starts at 0. With
	 * 40 slots and lastImage 5, slots 15 to 34 are cleared; with lastImage 35 the start 45 is too
	 * far, so slots 0 to 19 go.
	 */
	public final void releaseImages() {
		if (images != null && images.length > 10) {
			int firstImage;
			int index;
			if ((firstImage = lastImage + (images.length >> 1 >> 1)) < images.length) {
				index = firstImage;
			} else {
				firstImage = 0;
				index = 0;
			}
			for (; index < firstImage + (images.length >> 1); index++) {
				images[index % images.length] = null;
			}
		}
	}

	/**
	 * Sends the page request to proxy and returns a reader over the reply, or null when stopped or
	 * failed quietly. max is how often an I/O failure is retried, each retry calling fetch with
	 * max - 1; a negative max only sends the request. maxStale is the budget for a retry the reply
	 * asks for. fetchDoc makes states 12, 1, 2 and 3 reported. Each failing step sets errorCode
	 * before rethrowing.
	 */
	public final BrowserCanvas fetch(String url, int max, int maxStale, boolean fetchDoc, String proxy)
			throws IOException {
		// Until BrowserCanvas.fontLoaded is set, validateExpiry runs first, and a stop during it
		// ends the fetch.
		if (!BrowserCanvas.fontLoaded) {
			if (fetchDoc) {
				setState(12);
			}
			BrowserCanvas.validateExpiry();
			if (stopped) {
				return null;
			}
		}
		// With hurlGateway set and no session active, HintTask 25 runs twice, each time followed
		// by waits of up to 30 s and 5 s on BrowserCanvas.lock, which opening the connection below
		// notifies.
		if (BrowserCanvas.hurlGateway && !BrowserCanvas.sessionActive && max >= 0) {
			HintTask gatewayTask;
			BrowserCanvas.runInThread(gatewayTask = new HintTask(display, 25));
			BrowserCanvas.waitOn(BrowserCanvas.lock, 30000);
			BrowserCanvas.waitOn(BrowserCanvas.lock, 5000);
			BrowserCanvas.runInThread(gatewayTask);
			BrowserCanvas.waitOn(BrowserCanvas.lock, 30000);
			BrowserCanvas.waitOn(BrowserCanvas.lock, 5000);
		}
		// Task 11, scheduled for 240 s, holds this loader only before fontLoaded and when no data
		// is pending; the finally block cancels it and drops the reference on every exit, and each
		// retry schedules its own.
		HintTask timeoutTask = new HintTask(display, 11);
		if (!BrowserCanvas.fontLoaded && pendingData() == null) {
			timeoutTask.loader = this;
			display.timer.schedule(timeoutTask, 240000L);
		}
		try {
			if (fetchDoc) {
				setState(1);
			}
			boolean noConnection = proxy.startsWith("socket://") || proxy.startsWith("ssl://");
			if (!noConnection) {
				boolean timeouts = !BrowserCanvas.noTimeouts;
				try {
					// The third argument asks Connector for timeout exceptions unless
					// BrowserCanvas.noTimeouts is set.
					connection = (HttpConnection) Connector.open(proxy, Connector.READ_WRITE, timeouts);
					BrowserCanvas.notifyOn(BrowserCanvas.lock);
				} catch (SecurityException e) {
					errorCode = 1;
					throw e;
				} catch (ConnectionNotFoundException e) {
					errorCode = 2;
					throw e;
				} catch (InterruptedIOException e) {
					errorCode = 16;
					throw e;
				} catch (IOException e) {
					errorCode = 3;
					throw e;
				} catch (IllegalArgumentException e) {
					errorCode = 4;
					throw e;
				} catch (Throwable t) {
					errorCode = 5;
					return null;
				}
			}
			// A retry re-enters fetch, so the field buffer is cleared to keep fields of an earlier
			// attempt out.
			params = null;
			if (!noConnection) {
				try {
					connection.setRequestMethod("POST");
				} catch (IOException e) {
					errorCode = 6;
					throw e;
				}
			}
			boolean noPng = !BrowserCanvas.pngSupported;
			try {
				if (BrowserCanvas.forceJpeg || noPng) {
					appendField(107, "image/jpeg");
				}
				if (!noConnection) {
					connection.setRequestProperty("Content-Type", "application/xml");
				}
				if (reload) {
					appendField(120, "1");
				} else {
					appendField(120, "0");
				}
				// These literal fields are always appended, so params is never null when it is
				// turned into bytes below.
				appendField(90, "1");
				appendField(111, String.valueOf(285));
				appendField(117, BrowserCanvas.convertUrl(new StringBuffer().append("/obml/").append(url).toString(),
						false, true));
				appendField(113, BrowserCanvas.platformId);
				appendField(118, BrowserCanvas.userAgent);
				appendField(105, BrowserCanvas.clientId);
				appendField(115, String.valueOf(BrowserCanvas.buildNumber));
				appendField(71, BrowserCanvas.searchName);
				if (BrowserCanvas.defaultSearch) {
					appendField(72, "1");
				}
				if (BrowserCanvas.showServer) {
					appendField(109, "1");
				}
				appendParam(65, "microedition.configuration");
				appendParam(66, "microedition.profiles");
				appendParam(67, "microedition.platform");
				appendParam(68, "microedition.locale");
				appendParam(69, "microedition.encoding");
				// Screen and option summary; the "i" entry is 1 when images are shown and 2
				// otherwise, from (show ? 1 : 0) * -1 + 2.
				appendField(100, new StringBuffer().append("w:").append(display.getWidth())
						.append(";h:").append(display.getHeight()).append(";c:")
						.append(display.display.numColors()).append(";m:")
						.append(BrowserCanvas.totalMemory - BrowserCanvas.usedMemory).append(";i:")
						.append((BrowserCanvas.showImages ? 1 : 0) * -1 + 2).append(";q:")
						.append(BrowserCanvas.wrapLines ? 1 : 0).append(";f:")
						.append(BrowserCanvas.smallFontMode ? 1 : 0).append(";l:")
						.append(display.display.numAlphaLevels()).append(";F:")
						.append(BrowserCanvas.loadImagesLater ? 1 : 0).toString());
				// Field 99 goes out only before fontLoaded is set and only when the reply will be
				// read.
				if (!BrowserCanvas.fontLoaded && max >= 0) {
					appendField(99, BrowserCanvas.sessionValue(1));
				}
				appendField(104, BrowserCanvas.sessionValue(0));
				appendField(97, BrowserCanvas.sessionValue(2));
				appendField(102, baseUrl);
				appendField(106, query());
				appendField(103, "1");
				appendField(98, BrowserCanvas.vendorTag);
				appendField(121, BrowserCanvas.channelTag);
				appendField(116, String.valueOf(BrowserCanvas.deviceType));
				appendField(119, new StringBuffer().append(BrowserCanvas.connectedBefore ? "1" : "0").append(";")
						.append(BrowserCanvas.sessionActive ? "1" : "0").toString());
				// The install flag is sent once and then cleared.
				if (BrowserCanvas.installFlag) {
					appendField(114, "1");
					BrowserCanvas.installFlag = false;
				}
				appendField(101, "def");
				if (BrowserCanvas.uploadSupported) {
					appendField(75, "1");
				}
				if (!BrowserCanvas.eulaAccepted) {
					appendField(108, "1");
				}
			} catch (IOException e) {
				errorCode = 7;
				throw e;
			}
			if (stopped) {
				return null;
			}
			// Fields become bytes in the platform's default encoding.
			byte[] req = params.toString().getBytes();
			params = null;
			byte[] dataImagesReq;
			// Pending data follows the fields. Before the EULA is accepted, with no upload already
			// parked, it is parked in BrowserCanvas.pendingUpload and removed from fields[13]; a
			// later 42 tag on the EULA page resends it through the "pu:" page.
			if ((dataImagesReq = pendingData()) != null) {
				if (!BrowserCanvas.eulaAccepted && BrowserCanvas.pendingUpload == null) {
					BrowserCanvas.pendingUpload = dataImagesReq;
					fields[13] = null;
				} else {
					byte[] combined = new byte[req.length + dataImagesReq.length];
					System.arraycopy(req, 0, combined, 0, req.length);
					System.arraycopy(dataImagesReq, 0, combined, req.length, dataImagesReq.length);
					req = combined;
				}
			}
			// The body starts with a 0 byte; after fontLoaded a second 0 and the raw fields
			// follow, before it a 1 and the fields written through BrowserCanvas.openStream, then
			// flushBuffer. Errors here only set code 3; reading the reply decides the outcome.
			if (!noConnection) {
				try {
					DataOutputStream stream;
					(stream = connection.openDataOutputStream()).writeByte(0);
					if (BrowserCanvas.fontLoaded) {
						stream.writeByte(0);
						stream.write(req);
					} else {
						stream.writeByte(1);
						OutputStream nextOutput;
						if ((nextOutput = BrowserCanvas.openStream(stream)) != null) {
							nextOutput.write(req);
						}
						BrowserCanvas.flushBuffer(false);
					}
					stream.close();
				} catch (Exception e) {
					errorCode = 3;
				}
			}
			try {
				if (!noConnection) {
					input = connection.openInputStream();
				} else {
					input = new ByteBodyStream();
					((ByteBodyStream) input).send(req, proxy);
				}
			} catch (InterruptedIOException e) {
				// An interrupted read gets code 8, for which run() shows no message, and the null
				// result stops the loader.
				errorCode = 8;
				cancel();
				return null;
			} catch (IOException e) {
				errorCode = 3;
				// Other I/O errors close everything and retry while max is above 0.
				if (max > 0) {
					cancel();
					return fetch(url, max - 1, maxStale, fetchDoc, proxy);
				}
				throw e;
			}
			// A negative max sends the request without reading a page.
			if (max < 0) {
				cancel();
				return null;
			}
			if (!noConnection) {
				try {
					responseCode = connection.getResponseCode();
				} catch (IOException e) {
					errorCode = 9;
					throw e;
				}
			}
			if (stopped) {
				return null;
			}
			if (fetchDoc) {
				setState(2);
			}
			BrowserCanvas page;
			try {
				if (!noConnection) {
					limitedInput = new LimitedInputStream(input, 0);
					// Before fontLoaded, the reply may ask for a retry. It is retried with
					// maxStale as the new max and -1 as maxStale, so a second request throws
					// Display.retryException, which run() reports with text 143 when errorCode is
					// 0.
					if (BrowserCanvas.fontLoaded || !limitedInput.retryRequested()) {
						page = new BrowserCanvas(limitedInput);
					} else {
						cancel();
						if (maxStale < 0) {
							// rethrow throws the stored exception unchanged; the throw keyword
							// only completes the statement for the compiler.
							throw rethrow(Display.retryException);
						}
						return fetch(url, maxStale, -1, fetchDoc, proxy);
					}
				} else {
					page = new BrowserCanvas(input);
				}
			} catch (IOException e) {
				errorCode = 3;
				if (max > 0) {
					cancel();
					return fetch(url, max - 1, maxStale, fetchDoc, proxy);
				}
				throw e;
			}
			// These session flags go out in field 119 of later requests.
			BrowserCanvas.sessionActive = true;
			BrowserCanvas.connectedBefore = true;
			if (stopped) {
				return null;
			}
			if (fetchDoc) {
				setState(3);
			}
			return page;
		} finally {
			// Runs on every exit, including each recursive retry.
			timeoutTask.cancel();
			timeoutTask.loader = null;
		}
	}

	/**
	 * Builds the version and user-agent strings, the 13 built-in styles at fontBase 0, and
	 * lineLimit from browser's view width and insets, so browser is read here. Slots 0, 3 and 13
	 * of fields take url, query and pageData.
	 */
	public PageLoader(Display display, BrowserCanvas browser, String url, String referrer, String query,
			byte[] pageData) {
		BrowserCanvas.versionString = new StringBuffer().append(BrowserCanvas.appName).append(" hifi")
				.append(BrowserCanvas.vendorTag.length() > 0 ? " " : "").append(BrowserCanvas.vendorTag)
				.append(BrowserCanvas.channelTag.length() > 0 ? " " : "").append(BrowserCanvas.channelTag)
				.append(" v. 3.1.7248, 20070306").toString();
		BrowserCanvas.userAgent = new StringBuffer().append(BrowserCanvas.appName).append("/3.1.7248/hifi/")
				.append(BrowserCanvas.vendorTag).append("/").append(BrowserCanvas.channelTag).toString();
		initFonts(13);
		this.display = display;
		this.browser = browser;
		this.baseUrl = referrer;
		this.quick = true;
		fields[0] = url;
		fields[3] = query;
		fields[13] = pageData;
		this.lineLimit = browser.viewWidth - browser.leftMargin - browser.rightInset - BrowserCanvas.margin;
	}

	/** Builds a local page or starts loading a remote one in a new thread. */
	public final void load(boolean reload) throws Exception {
		this.reload = reload;
		BrowserCanvas page = null;
		String url;
		// A missing or empty url opens homeUrl; in kiosk mode page 65 is replaced by homeUrl too.
		if ((url = url()) == null || url.length() == 0) {
			url = BrowserCanvas.homeUrl;
		}
		if (BrowserCanvas.kioskMode && BrowserCanvas.specialPageId(url) == 65) {
			url = BrowserCanvas.homeUrl;
		}
		// Id -1 means a remote page, fetched by run() on a new maximum-priority thread; every
		// other id is built here synchronously with finished set and handed to render().
		int id = BrowserCanvas.specialPageId(url);
		// With preloading enabled, the first load creates the image cache and builds the
		// bookmarks, history and search engine pages once, only so emitImage fills the cache; the
		// pages themselves are discarded.
		if (BrowserCanvas.preloadPages && BrowserCanvas.imageMap == null) {
			BrowserCanvas.imageMap = new Hashtable();
			BrowserCanvas.cachedImageKeys = new String[100];
			preloading = true;
			buildBookmarksPage();
			buildHistoryPage();
			buildSearchEnginesPage();
		}
		// The cache is emptied once it holds more than 100 images.
		if (BrowserCanvas.imageMap != null && BrowserCanvas.imageMap.size() > 100) {
			BrowserCanvas.imageMap.clear();
		}
		if (id == -1) {
			Thread thread;
			(thread = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
			thread.start();
			return;
		}
		// Local pages are complete once written, so render and parse treat them as finished.
		this.finished = true;
		quick = false;
		try {
			// Start page: a goto form with a URL-type field, the logo, a search form, a selectable
			// search form for the chosen engine, a start-feed entry with the speed-dial bookmarks,
			// and up to three historyStack entries.
			if (id == 65) {
				writeHeader(false);
				writeTitle(BrowserCanvas.appName);
				// Keeps the goto field and the following 102 on one line.
				noBreakAfterInput = true;
				writeByte(70);
				writeUTF("goto:///");
				writeByte(0);
				writeUTF("");
				writeByte(120);
				writeByte(3);
				writeUTF("q");
				writeUTF("");
				writeByte(102);
				writeSeparator(true, 5, 3);
				int titleHeight = BrowserCanvas.textHeight(BrowserCanvas.titleFont, nativeFonts);
				// The logo is chosen once and cached in icons[0]; readSearchLogo and a font change
				// clear it. A stored logo is preferred, the large record when the title font is
				// taller than 16; if it cannot be loaded both records are dropped and the search
				// name and defaultSearch reset, and a built-in resource is used instead.
				if (BrowserCanvas.icons[0] == null) {
					Image logo = null;
					if (BrowserCanvas.logoSmall != -1) {
						int record = BrowserCanvas.logoSmall;
						if (titleHeight > 16) {
							record = BrowserCanvas.logoLarge;
						}
						logo = BrowserCanvas.loadStoredImage(record);
						if (logo == null) {
							BrowserCanvas.logoLarge = -1;
							BrowserCanvas.logoSmall = -1;
							BrowserCanvas.searchName = "google";
							BrowserCanvas.defaultSearch = true;
						}
					}
					if (logo == null) {
						int resource = 71;
						if (titleHeight > 16) {
							resource = 70;
						}
						logo = BrowserCanvas.loadImage(resource);
					}
					BrowserCanvas.icons[0] = logo;
				}
				// Index 0 refers to icons[0]; the height is at least the title font height.
				writeImageRef(0, BrowserCanvas.icons[0].getWidth(),
						Math.max(titleHeight, BrowserCanvas.icons[0].getHeight()), 32);
				writeBreak();
				writeByte(118);
				writeByte(118);
				writeSearchForm(-1, false);
				writeSeparator(true, 5, 4);
				writeSearchForm(BrowserCanvas.selectedSearch, true);
				writeByte(118);
				writeByte(86);
				writeBookmarkList(true);
				if (browser != null) {
					// historyStack elements 0 to 2 at most.
					int size = browser.historyStack.size();
					int count = Math.min(3, size);
					if (size > 0) {
						writeByte(118);
						writeByte(118);
						writeByte(118);
						writeHeading(new StringBuffer().append(BrowserCanvas.text(17)).append("...").toString(),
								BrowserCanvas.localUrl(87));
						for (int i = 0; i < count; i++) {
							writeEntry((Object[]) browser.historyStack.elementAt(i), false, 32, true);
						}
						writeBreak();
					}
				}
				page = finish();
			} else if (id == 114) {
				page = buildSearchEnginesPage();
			} else if (id == 66) {
				// Main menu of six linked entries; writeMenuItem takes the page id, the text id
				// and the key byte.
				initMenuPage();
				writeMenuItem(81, 42, 49, false);
				writeMenuItem(65, 49, 52, false);
				writeMenuItem(97, 7, 50, false);
				writeMenuItem(120, 35, 95, false);
				writeMenuItem(67, 37, 95, false);
				writeMenuItem(79, 10, 95, false);
				page = finish();
			} else if (id == 68) {
				// Actions for the bookmark focused in the current view. Entries 102 and 100 are
				// disabled without a focused bookmark or when it has flag 2; 98 is disabled for
				// the first entry or none, and 99 for the last or none.
				initMenuPage();
				formPage = true;
				writeMenuItem(101, 47, 32, false);
				int index = display.currentView.loader.findItemIndex(display.currentView.currentItem);
				boolean fixed = index != -1 && checkFlag(BrowserCanvas.bookmarkAt(index), 2);
				writeMenuItem(102, 16, 32, index == -1 || fixed);
				writeMenuItem(100, 15, 32, index == -1 || fixed);
				writeMenuItem(98, 31, 32, index == 0 || index == -1);
				writeMenuItem(99, 32, 32, BrowserCanvas.bookmarks != null && index == BrowserCanvas.bookmarks.size() - 1
						|| index == -1);
				page = finish();
			} else if (id == 67) {
				// Entries 77, 90 and 84 appear only while the current view's loader holds an
				// ordinary page; 83 appears only when the view can edit.
				initMenuPage();
				if (display.currentView.canEdit()) {
					writeMenuItem(83, 33, 35, false);
				}
				if (display.currentView != null && display.currentView.loader != null
						&& !display.currentView.loader.isSpecialPage()) {
					writeMenuItem(77, 48, 54, display.currentView.loader.isSpecialPage());
					writeMenuItem(90, 8, 55, false);
					writeMenuItem(84, 5, 48, false);
				}
				writeMenuItem(87, 17, 53, false);
				writeMenuItem(73, 9, 56, false);
				writeMenuItem(74, 36, 95, false);
				page = finish();
			} else if (id == 70) {
				// Message page. The text is split at runs of CR and LF, each line written in style
				// 3 with a break; trim() keeps a break off the end, so the inner skip loop always
				// stops on a text character.
				writeHeader(false);
				messagePage = true;
				writeInt(BrowserCanvas.colorTable[7]);
				writeTxt(display.messageTitle, 6);
				writeBreak();
				writeInt(15132390);
				display.messageText = display.messageText.trim();
				int start = 0;
				for (int i = 0; i < display.messageText.length(); i++) {
					if (display.messageText.charAt(i) == '\n' || display.messageText.charAt(i) == '\r') {
						writeTxt(display.messageText.substring(start, i), 3);
						writeBreak();
						for (; display.messageText.charAt(i) == '\n' || display.messageText.charAt(i) == '\r'; i++) {
						}
						start = i;
					}
				}
				writeTxt(display.messageText.substring(start), 3);
				writeBreak();
				page = finish();
			} else {
				// Every remaining id builds a dialog page.
				dialogPage = true;
				if (id == 89) {
					page = buildAboutPage();
				} else if (id == 88) {
					leftCommand = Display.commands[8];
					rightCommand = Display.commands[4];
					String number;
					// With a tno query the number is dialed when longer than two characters and
					// the loader goes back; page stays null, so render() stops it. Without one,
					// the number form is shown.
					if ((number = Display.getParam(query(), "tno")) != null) {
						if (number.length() > 2) {
							new PhoneCall(display, BrowserCanvas.convertUrl(number, true, false),
									BrowserCanvas.text(103), false).start();
						}
						browser.goBack(false);
						page = null;
					} else {
						writeHeader(false);
						writeTitle(BrowserCanvas.text(102));
						writeTxt(BrowserCanvas.text(104), 0);
						writeByte(70);
						writeUTF(BrowserCanvas.localUrl(88));
						writeByte(0);
						writeUTF("");
						writeBreak();
						writeTxt(new StringBuffer().append(BrowserCanvas.text(105)).append(": ").toString(), 2);
						writeByte(120);
						writeByte(2);
						writeUTF("tno");
						writeUTF("");
						writeByte(102);
						writeBreak();
						page = finish();
					}
				} else if (id == 74) {
					leftCommand = Display.commands[17];
					rightCommand = Display.commands[4];
					internalPage = true;
					writeHeader(false);
					writeTitle(BrowserCanvas.text(36));
					writeLink(BrowserCanvas.localUrl(75), BrowserCanvas.text(61));
					writeBreak();
					writeLink(BrowserCanvas.localUrl(76), BrowserCanvas.text(30));
					writeBreak();
					if (BrowserCanvas.supportContact != null && BrowserCanvas.supportContact.length() > 0) {
						writeLink(BrowserCanvas.supportContact, BrowserCanvas.text(19));
						writeBreak();
					}
					// The feedback link carries screen size, free memory, device type, platform,
					// the latest non-local history URL and the device model, each passed through
					// convertUrl.
					if (BrowserCanvas.feedbackUrl != null && BrowserCanvas.feedbackUrl.length() > 0) {
						// the last visited page that is not a local one
						String lastUrl = "";
						int index = browser.currentIndex;
						// Walks back from the current history entry to the first that is not a
						// local page; lastUrl stays empty if there is none.
						while (index >= 0) {
							if (BrowserCanvas.specialPageId(browser.historyUrl(index)) != -1) {
								index--;
								continue;
							}
							lastUrl = browser.historyUrl(index);
							break;
						}
						long memory = BrowserCanvas.totalMemory - BrowserCanvas.usedMemory;
						StringBuffer feedback;
						(feedback = new StringBuffer(BrowserCanvas.feedbackUrl)).append("?w=")
								.append(display.getWidth()).append("&h=")
								.append(display.getHeight()).append("&m=").append(memory)
								.append("&ma=").append(BrowserCanvas.deviceType).append("&pl=")
								.append(BrowserCanvas.convertUrl(BrowserCanvas.platformName, true, true))
								.append("&url=").append(BrowserCanvas.convertUrl(lastUrl, true, true)).append("&mo=")
								.append(BrowserCanvas.convertUrl(new StringBuffer().append("device.model: ")
										.append(BrowserCanvas.getProperty("device.model")).toString(), true, true));
						writeLink(feedback.toString(), BrowserCanvas.text(79));
						writeBreak();
					}
					writeLink(BrowserCanvas.localUrl(89), BrowserCanvas.text(2));
					page = finish();
				} else if (id == 75) {
					leftCommand = Display.commands[17];
					rightCommand = Display.commands[4];
					writeHeader(false);
					writeTitle(BrowserCanvas.text(61));
					writeSupportInfo();
					page = finish();
				} else if (id == 76) {
					// In the menu view the shortcuts page is a compact dial without title or soft
					// keys, using native fonts; each list appears there only when its display flag
					// is set.
					boolean dial = browser == display.menuView;
					blockSelection = dial;
					noTopPadding = dial;
					this.nativeFonts = dial;
					writeHeader(false);
					if (!dial) {
						leftCommand = Display.commands[17];
						rightCommand = Display.commands[4];
						writeTitle(BrowserCanvas.text(30));
					}
					if (!dial || display.showHashShortcuts) {
						writeShortcut(35, 49, 42, null, dial);
						writeShortcut(35, 50, 7, null, dial);
						writeShortcut(35, 51, 60, null, dial);
						writeShortcut(35, 52, 49, null, dial);
						writeShortcut(35, 53, 17, null, dial);
						writeShortcut(35, 54, 48, null, dial);
						writeShortcut(35, 55, 8, null, dial);
						writeShortcut(35, 56, 9, null, dial);
						writeShortcut(35, 48, 5, null, dial);
						writeShortcut(35, 35, 33, null, dial);
					}
					writeBreak();
					if (!dial || display.showStarShortcuts) {
						writeShortcut(42, 48, 35, null, dial);
						char shortcut = '\0';
						for (int i = 0; i < BrowserCanvas.bookmarks.size(); i++) {
							Object[] bookmark;
							// Speed-dial bookmarks get the character with code 48 plus a running
							// count starting at 1, labelled by title or else by link.
							if (checkFlag(bookmark = BrowserCanvas.bookmarkAt(i), 1)) {
								String title = (String) bookmark[1];
								String link = (String) bookmark[0];
								String label = BrowserCanvas.displayText(title != null && title.length() != 0 ? title : link);
								writeShortcut(42, (char) (48 + ++shortcut), 0, label, dial);
							}
						}
						writeShortcut(42, 42, 59, null, dial);
					}
					writeBreak();
					page = finish();
				} else if (id == 77) {
					leftCommand = Display.commands[17];
					rightCommand = Display.commands[4];
					// Reports on the loader of the page in the view, not on this one.
					PageLoader current = browser.loader;
					Object[] info = browser.loader.fields;
					writeHeader(false);
					writeTitle(BrowserCanvas.text(48));
					writeHeading(BrowserCanvas.text(119), null);
					writeLink(new StringBuffer().append("<imgs>").append(current.imageUrl()).toString(),
							BrowserCanvas.text(118));
					writeHeading(BrowserCanvas.text(73), null);
					writeLabelValue(BrowserCanvas.text(87), (String) info[1]);
					writeLabelValue(BrowserCanvas.text(82), current.imageUrl());
					byte[] icon = (byte[]) info[2];
					writeTxt(new StringBuffer().append(BrowserCanvas.text(74)).append(": ").toString(), 1);
					if (icon != null) {
						writeImg(icon, 12, 12, 0);
					} else {
						writeTxt("-", 0);
					}
					writeBreak();
					writeLabelValue(BrowserCanvas.text(75), BrowserCanvas.formatSize(current.contentLength));
					writeLabelValue(BrowserCanvas.text(76),
							new StringBuffer().append(info[5]).append("/").append(info[6]).toString());
					writeHeading(BrowserCanvas.text(77), null);
					if (current.securityLevel > 0) {
						writeYesNo(BrowserCanvas.text(78), true);
						writeLabelValue(BrowserCanvas.text(53), (String) info[7]);
						String issuer;
						if ((issuer = (String) info[8]).length() != 0) {
							writeTxt(issuer, 0);
							writeBreak();
						}
					} else {
						writeYesNo(BrowserCanvas.text(78), false);
					}
					page = finish();
				} else if (id == 97) {
					page = buildBookmarksPage();
				} else if (id == 90) {
					// Bookmark form prefilled from the current page's record.
					page = buildBookmarkEditPage(browser.loader.fields, -1);
				} else if (id == 101) {
					Object[] bookmark = null;
					// Form prefilled from the record buildBookmarksPage kept in editedBookmark.
					if (browser.loader != null && browser.editedBookmark != null) {
						bookmark = browser.editedBookmark;
					}
					page = buildBookmarkEditPage(bookmark, -1);
				} else if (id == 102) {
					// A query means the form was submitted; otherwise the focused bookmark and its
					// index prefill it.
					if (query() != null) {
						page = buildBookmarkEditPage(null, -1);
					} else {
						int index;
						page = buildBookmarkEditPage(
								BrowserCanvas.bookmarkAt(index = browser.loader.findItemIndex(browser.currentItem)), index);
					}
				} else if (id == 87) {
					page = buildHistoryPage();
				} else if (id == 73) {
					page = buildSettingsPage();
				} else if (id == 78) {
					// The saved page text is re-read as code through its default-encoding bytes.
					if (display.savedPage != null) {
						page = new BrowserCanvas(new ByteArrayInputStream(display.savedPage.getBytes(), 0,
								display.savedPage.getBytes().length));
					} else {
						page = null;
					}
				} else if (id == 103) {
					noticePage = true;
					page = buildNoticePage();
				} else if (id == 106) {
					infoPage = true;
					page = buildNoticePage();
				} else if (id == 104) {
					callPage = true;
					leftCommand = Display.commands[5];
					rightCommand = Display.commands[6];
					writeHeader(false);
					writeTitle(BrowserCanvas.appName);
					// tel: URLs show the number after the colon; substring(0, 4) needs at least
					// four characters.
					if (display.phoneUrl.substring(0, 4).equals("tel:")) {
						writeTxt(BrowserCanvas.format(81, display.phoneUrl.substring(display.phoneUrl.indexOf(':') + 1)), 0);
					} else {
						writeTxt(BrowserCanvas.text(88), 0);
					}
					writeBreak();
					page = finish();
				} else if (id == 105) {
					smsPage = true;
					leftCommand = Display.commands[5];
					rightCommand = Display.commands[6];
					writeHeader(false);
					writeTitle("SMS");
					writeHeading("SMS", null);
					writeTxt(display.smsText, 0);
					writeBreak();
					page = finish();
				} else if (id == 72) {
					// Setup page; once setup is done it shows the closing texts and both soft keys
					// take command 17.
					pageType = 2;
					formPage = true;
					this.nativeFonts = true;
					leftCommand = Display.commands[10];
					rightCommand = BrowserCanvas.canGoBack ? Display.commands[11] : Display.commands[13];
					if (BrowserCanvas.setupDone) {
						leftCommand = Display.commands[17];
						rightCommand = Display.commands[17];
						writeHeader(false);
						writeTitle(BrowserCanvas.appName);
						writeTxt(BrowserCanvas.text(141), 0);
						writeByte(86);
						writeTxt(BrowserCanvas.text(142), 0);
					} else {
						writeHeader(false);
						writeTitle(BrowserCanvas.text(67));
						if (BrowserCanvas.setupStep == 3) {
							writeTxt(BrowserCanvas.text(136), 1);
							writeByte(86);
						}
						writeTxt(BrowserCanvas.text(139), 0);
						writeByte(86);
						writeByte(86);
						writeTxt(BrowserCanvas.text(140), 12);
					}
					page = finish();
				} else if (id == 118) {
					page = buildOptionsPage(browser.currentAttribute, BrowserCanvas.text(44));
				} else if (id == 108) {
					// Traffic counters are reset and saved, then the about page is shown.
					BrowserCanvas.trafficReceived = 0L;
					BrowserCanvas.trafficSent = 0L;
					BrowserCanvas.saveSettings();
					page = buildAboutPage();
				} else if (id == 117) {
					page = buildPhotoPage();
				} else if (id == 80) {
					// Server setup: step 1 shows probe progress as position/total; step 2 picks
					// the last server with answer 1, or else falls back to servers[2] when
					// serverUrl is empty, then saves.
					pageType = 2;
					formPage = true;
					this.nativeFonts = true;
					leftCommand = Display.commands[BrowserCanvas.setupStep != 1 ? 10 : 17];
					rightCommand = Display.commands[17];
					writeHeader(false);
					writeTitle(BrowserCanvas.text(67));
					int active = -1;
					if (BrowserCanvas.setupStep == 1) {
						writeByte(86);
						writeTxt(BrowserCanvas.text(129), 0);
						writeBreak();
						writeTxt(BrowserCanvas.text(130), 0);
						writeBreak();
						writeByte(86);
						writeBreak();
						writeByte(86);
						writeByte(86);
						writeTxt(BrowserCanvas.format(131, new StringBuffer().append("")
								.append(BrowserCanvas.serverIndex + 1).append("/").append(BrowserCanvas.servers.length)
								.toString()), 12);
					} else if (BrowserCanvas.setupStep == 2) {
						for (int i = 0; i < BrowserCanvas.serverAnswers.length; i++) {
							if (BrowserCanvas.serverAnswers[i] == 1) {
								active = i;
							}
						}
						if (active > -1) {
							BrowserCanvas.serverUrl = BrowserCanvas.servers[active];
							writeByte(86);
							writeTxt(BrowserCanvas.text(132), 1);
							writeBreak();
							writeByte(86);
							writeTxt(BrowserCanvas.text(133), 0);
							writeByte(86);
							writeHeading(BrowserCanvas.text(61), null);
							writeSupportInfo();
						} else {
							leftCommand = Display.commands[17];
							rightCommand = BrowserCanvas.canGoBack ? Display.commands[10] : Display.commands[13];
							if (BrowserCanvas.serverUrl == null || BrowserCanvas.serverUrl.length() == 0) {
								BrowserCanvas.serverUrl = BrowserCanvas.servers[2];
							}
							writeByte(86);
							writeTxt(BrowserCanvas.text(134), 1);
							writeBreak();
							writeByte(86);
							writeTxt(BrowserCanvas.format(135, BrowserCanvas.supportContact), 0);
						}
						BrowserCanvas.saveSettings();
					}
					page = finish();
				}
			}
		} catch (IOException e) {
			// A write failure leaves the page unbuilt and unrendered.
			return;
		}
		try {
			// Out of memory during layout reports state 9, clears caches and tables, and stop()
			// then reports 10 unless the loader was already stopped.
			render(page, this.finished);
		} catch (OutOfMemoryError e) {
			setState(9);
			display.clearCache();
			release();
			stop();
			System.gc();
		}
	}

	/** Builds the option list of a select field. */
	private BrowserCanvas buildOptionsPage(Attribute field, String title) throws IOException {
		pageType = 2;
		if (field.multiple) {
			leftCommand = Display.commands[10];
		} else {
			leftCommand = Display.commands[1];
		}
		rightCommand = Display.commands[4];
		selectedIndex = 0;
		for (int i = 0; i < field.optionCount; i++) {
			if (field.selected[i]) {
				selectedIndex = (byte) i;
				break;
			}
		}
		internalPage = true;
		customColors = true;
		backgroundColor = 13421772;
		textColor = 0;
		lineSpacing = 4;
		writeHeader(false);
		writeTitle(title);
		for (int i = 0; i < field.optionCount && i <= 370; i++) {
			String label = field.optionLabels[i];
			if (label == null || label.length() == 0) {
				label = "-";
			}
			if (field.multiple) {
				writeByte(99);
				writeShort((short) i);
				writeUTF(label);
				writeUTF(field.optionValues[i]);
				writeByte(field.selected[i] ? 1 : 0);
				writeTxt(label, 0);
				writeBreak();
			} else {
				writeByte(76);
				writeUTF(new StringBuffer().append("fcb://").append(field.id).append("/").append(i).toString());
				writeTxt(label, 0);
				writeByte(69);
				writeBreak();
			}
		}
		return finish();
	}

	/**
	 * Tests a bit of the flags in entry[3], which must hold a Byte.
	 */
	public static boolean checkFlag(Object[] entry, int flag) {
		if ((((Byte) entry[3]).byteValue() & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only for ordinary pages once the EULA is accepted.
	 */
	public final boolean canAutoContinue() {
		if (!isSpecialPage() && BrowserCanvas.eulaAccepted) {
			return true;
		}
		return false;
	}

	public final String title() {
		return (String) fields[4];
	}

	public final String url() {
		return (String) fields[0];
	}

	public final byte[] pendingData() {
		return (byte[]) fields[13];
	}

	/**
	 * Closes input, limitedInput and connection through HintTask 20 on another thread rather than
	 * the caller's; fields still null are queued as they are.
	 */
	public final void cancel() {
		HintTask cancelTask;
		(cancelTask = new HintTask(display, 20)).closables.addElement(input);
		cancelTask.closables.addElement(limitedInput);
		cancelTask.closables.addElement(connection);
		BrowserCanvas.runInThread(cancelTask);
	}

	/**
	 * Acts once; I/O is cancelled only in states 1 to 3, set between connecting and building the
	 * reader, and state 10 is reported.
	 */
	public final void stop() {
		if (!stopped) {
			stopped = true;
			if (state == 2 || state == 1 || state == 3) {
				cancel();
			}
			setState(10);
		}
	}

	/**
	 * Prefers the redirect target, stripped of a leading "digits/" part.
	 */
	private String imageUrl() {
		return normalize(redirectUrl != null && redirectUrl.length() > 0 ? redirectUrl : url());
	}

	private void writeYesNo(String label, boolean yes) throws IOException {
		writeLabelValue(label, yes ? BrowserCanvas.text(11) : BrowserCanvas.text(12));
	}

	public final String query() {
		return (String) fields[3];
	}

	/**
	 * Rebuilds the address from url(), fragment and query(). Example: url "a/b#x", query "q=1" and
	 * includeFragment false give "a/b", then "/" is added because neither side has one, giving
	 * "a/b/q=1".
	 */
	public final String getLocation(boolean includeFragment) {
		String location = url();
		if (!includeFragment && location != null && location.indexOf('#') != -1) {
			location = location.substring(0, location.indexOf('#'));
		}
		if (includeFragment && fragment != null && location != null && location.indexOf('#') == -1) {
			location = new StringBuffer().append(location).append("#").append(fragment).toString();
		}
		String queryPart = query();
		if (location != null && queryPart != null) {
			if (!location.endsWith("/") && !queryPart.startsWith("/")) {
				location = new StringBuffer().append(location).append("/").toString();
			}
			return new StringBuffer().append(location).append(queryPart).toString();
		}
		return location;
	}

	/** Returns the page title, including the number of pages. */
	public final String displayTitle() {
		// Example: title "News" with fields[5] = 2 and fields[6] = 3 gives "News (2/3)"; a single
		// page or a null title returns the title alone.
		String title = (String) fields[1];
		if (fields[6] != null && ((Short) fields[6]).shortValue() > 1 && fields[1] != null) {
			return new StringBuffer().append(title).append(" (").append(fields[5]).append("/").append(fields[6])
					.append(")").toString();
		}
		return title;
	}

	/** Returns true if this is a local or internal page rather than a normally loaded one. */
	public final boolean isSpecialPage() {
		// A page is ordinary only when it is not finished, neither the redirect nor the url is a
		// local page id, neither url() nor title() starts with one of the listed prefixes, and
		// fields[5] is not -1.
		String start = normalize(url());
		String previous = title();
		String link = start == null ? "" : start;
		String origin = previous == null ? "" : previous;
		if (!finished && BrowserCanvas.specialPageId(redirectUrl) == -1 && BrowserCanvas.specialPageId(link) == -1
				&& !link.startsWith("se:") && !link.startsWith("sk:") && !link.startsWith("<imgs>")
				&& !link.startsWith("eula:") && !link.startsWith("pu:") && !link.startsWith("feed:")
				&& !origin.startsWith("se:") && !origin.startsWith("sk:") && !origin.startsWith("<imgs>")
				&& !origin.startsWith("eula:") && !origin.startsWith("pu:") && !origin.startsWith("feed:")
				&& (fields == null || fields[5] == null || ((Short) fields[5]).shortValue() != -1)) {
			return false;
		}
		return true;
	}

	/**
	 * Fills one style slot: bit 2 gives bold unless BrowserCanvas.noBold, bit 0x10 centered and
	 * 0x20 right alignment; all slots use the proportional face at BrowserCanvas.fontSize. Flags
	 * 18 are 0x12, so style 12 is bold and centered.
	 */
	private void setFontSpec(int flags, int color, int index) {
		fontColors[index] = color;
		int fontStyle = Font.STYLE_PLAIN;
		if ((flags & 2) != 0 && !BrowserCanvas.noBold) {
			fontStyle = Font.STYLE_BOLD;
		}
		fontAlignments[index] = 0;
		if ((flags & 0x10) != 0) {
			fontAlignments[index] = 1;
		} else if ((flags & 0x20) != 0) {
			fontAlignments[index] = 2;
		}
		fonts[index] = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, BrowserCanvas.fontSize);
	}

	/** Notifies status observers of a status change. */
	private void setState(int state) {
		// Reaching state 6, 8, 9 or 10 while title() equals homeUrl turns off the splash flag.
		if (title() != null && title().equals(BrowserCanvas.homeUrl)
				&& (state == 10 || state == 8 || state == 6 || state == 9)) {
			BrowserCanvas.showSplash = false;
		}
		this.state = state;
		if (browser != null) {
			browser.stateChanged(this);
		}
	}

	/**
	 * States 3 and 5 use a synthetic scale whose counter stops at 1250, and state 6 measures bytes
	 * against contentLength; other states report 0.
	 */
	public final int getProgressMaximum() {
		if (state != 3 && state != 5) {
			if (state == 6) {
				return contentLength;
			}
			return 0;
		}
		return 4375;
	}

	public final int getProgress() {
		if (state != 3 && state != 5) {
			if (state == 6) {
				if (input instanceof ByteBodyStream) {
					return ((ByteBodyStream) input).bytesRead;
				}
				if (limitedInput != null) {
					return limitedInput.bytesRead;
				}
				return 0;
			}
			return 0;
		}
		// Each call moves progress a fifth of the way to progressTarget and adds 4 while below
		// 1000, then reports it plus 250. Example: progress 0 and target 500 give 100, then 104,
		// so the call returns 354.
		if (progress < progressTarget) {
			progress += (progressTarget - progress) / 5;
		}
		if (progress < 1000) {
			progress += 4;
		}
		return Math.min(progress, 1000) + 250;
	}

	/**
	 * Background fetch. A socket server and BrowserCanvas.extraRetry each add one retry, used for
	 * both I/O errors and requested retries. Exceptions show a message chosen by errorCode, unless
	 * the loader is already stopped, and then stop it.
	 */
	public final void run() {
		try {
			if (stopped) {
				return;
			}
			try {
				String url = url();
				if (!BrowserCanvas.eulaAccepted) {
					pageType = 2;
				}
				// Cleared before every remote fetch, so fetch starts in its not-fontLoaded mode.
				BrowserCanvas.fontLoaded = false;
				String proxy = BrowserCanvas.serverUrl;
				int retries = 0;
				if (BrowserCanvas.serverUrl.startsWith("socket")) {
					retries++;
				}
				if (BrowserCanvas.extraRetry) {
					retries++;
				}
				render(fetch(url, retries, retries, true, proxy), false);
			} catch (Exception e) {
				if (!stopped) {
					// Detail text "(error: code.response.n)", where n is the index of the first
					// colon in serverUrl.
					String detail = new StringBuffer().append("(error: ").append(errorCode).append(".")
							.append(responseCode).append(".").append(BrowserCanvas.serverUrl.indexOf(":")).append(")")
							.toString();
					switch (errorCode) {
						case 0:
							if (e == Display.retryException) {
								display.showError(BrowserCanvas.text(143));
							}
							break;
						case 1:
							display.showError(BrowserCanvas.text(39));
							break;
						case 2:
							display.showError(new StringBuffer().append(BrowserCanvas.text(64)).append(" ").append(detail)
									.toString());
							break;
						case 8:
							break;
						default:
							display.showError(new StringBuffer()
									.append(BrowserCanvas.format(100, new StringBuffer().append(BrowserCanvas.text(37))
											.append(" > ").append(BrowserCanvas.text(9)).toString()))
									.append(" ").append(detail).toString());
							break;
					}
					stop();
				}
			} catch (Throwable t) {
				// Errors and other throwables stop the loader; after out of memory state 9 is set,
				// but the finally block reports 10 again because stopped is true.
				stop();
				if (t instanceof OutOfMemoryError) {
					setState(9);
					display.recover(1);
				}
				display.repaint();
			}
		} finally {
			if (stopped) {
				setState(10);
			}
		}
	}

	/**
	 * Writes a 68 tag and an int, the same form processCommand uses for a 68 tag and flushLine for
	 * each line's color.
	 */
	private void writeInt(int value) throws IOException {
		out.write(68);
		out.writeInt(value);
	}

	/**
	 * Raw short without a tag.
	 */
	private void writeShort(int value) throws IOException {
		out.writeShort(value);
	}

	/** Ends the generated page and returns it as a readable page. */
	private BrowserCanvas finish() throws IOException {
		// Ends the page with tag 81 and re-reads the written bytes, limited to buffer.size(), as a
		// received page.
		writeByte(81);
		return new BrowserCanvas(new ByteArrayInputStream(buffer.getBytes(), 0, buffer.size()));
	}

	/**
	 * Photo page. With no photo yet and a player present, it captures one; a failure closes the
	 * camera, goes back and shows the error. Otherwise the photo is shown from icons[2] with its
	 * size and dimensions, or a placeholder when it cannot be decoded.
	 */
	private BrowserCanvas buildPhotoPage() throws IOException {
		pageType = 2;
		display.fullRepaint = true;
		leftCommand = Display.commands[10];
		rightCommand = Display.commands[11];
		writeHeader(false);
		if (display.camera == null) {
			display.camera = new Camera(display, new Attribute(85, "photo", "", "pu:", 0, 0, 0));
		}
		if (display.camera.data == null && Display.player != null) {
			writeTitle(BrowserCanvas.text(125));
			try {
				display.repaint();
				display.camera.capture();
			} catch (Exception e) {
				display.camera.close();
				display.camera = null;
				browser.goBack(false);
				display.showError(e.getMessage());
				return null;
			}
		} else {
			writeTitle(BrowserCanvas.text(126));
			// A conversion starts only while photoTask is null; the reference is cleared at the
			// end of any build that reaches the caption.
			if (BrowserCanvas.icons[2] == null && BrowserCanvas.photoTask == null) {
				// not a PNG image yet, so have it converted first
				if (display.camera.data == null || display.camera.data[0] != -119) {
					BrowserCanvas.photoTask = new HintTask(display, 23);
					BrowserCanvas.runInThread(BrowserCanvas.photoTask);
					writeByte(86);
					writeTxt(BrowserCanvas.text(128), 0);
					return finish();
				}
				try {
					BrowserCanvas.icons[2] = Image.createImage(display.camera.data, 0, display.camera.data.length);
				} catch (Exception e) {
				}
			}
			if (BrowserCanvas.icons[2] != null) {
				writeImageRef(2, BrowserCanvas.icons[2].getWidth(), BrowserCanvas.icons[2].getHeight(), 1);
			} else {
				writeByte(86);
				writeTxt(new StringBuffer().append("[").append(BrowserCanvas.text(127)).append("]").toString(), 12);
				writeByte(86);
			}
			writeTxt(new StringBuffer().append(BrowserCanvas.formatSize(display.camera.data.length))
					.append(display.camera.width != 0 ? new StringBuffer().append(", ").append(display.camera.width)
							.append("x").append(display.camera.height).toString() : "")
					.toString(), 12);
			writeBreak();
			BrowserCanvas.photoTask = null;
		}
		writeBreak();
		return finish();
	}

	/**
	 * Bookmark list. Unless preloading, the current ordinary page's record is kept in
	 * browser.editedBookmark for page 101.
	 */
	private BrowserCanvas buildBookmarksPage() throws IOException {
		if (!preloading) {
			lineSpacing = 1;
			internalPage = true;
			if (browser.loader != null && !browser.loader.isSpecialPage()) {
				browser.editedBookmark = browser.loader.fields;
			} else {
				browser.editedBookmark = null;
			}
			leftCommand = Display.commands[2];
			rightCommand = Display.commands[4];
		}
		writeHeader(false);
		writeTitle(BrowserCanvas.text(7));
		writeBookmarkList(false);
		return finish();
	}

	/**
	 * About page with version, license link, sent and received traffic and a reset link to page
	 * 108; the server URL appears only when BrowserCanvas.showServer is set.
	 */
	private BrowserCanvas buildAboutPage() throws IOException {
		pageType = 2;
		leftCommand = Display.commands[17];
		rightCommand = Display.commands[4];
		writeHeader(false);
		writeTitle(BrowserCanvas.text(2));
		writeBreak();
		writeImg(BrowserCanvas.loadResource(69), 98, 24, 1);
		writeBreak();
		writeByte(86);
		writeTxt(BrowserCanvas.versionString, 0);
		writeBreak();
		writeByte(86);
		writeTxt("Copyright (c) 2005-2007 ", 0);
		writeLink("http://www.vendor.example/", "Example Mobile Ltd ");
		writeTxt(". All rights reserved.", 0);
		writeBreak();
		writeByte(86);
		writeLink("server:license", BrowserCanvas.text(121));
		writeByte(86);
		writeTxt(new StringBuffer().append(BrowserCanvas.text(98)).append(" ").toString(), 1);
		writeTxt(BrowserCanvas.formatSize(BrowserCanvas.trafficSent), 0);
		writeBreak();
		writeTxt(new StringBuffer().append(BrowserCanvas.text(99)).append(" ").toString(), 1);
		writeTxt(BrowserCanvas.formatSize(BrowserCanvas.trafficReceived), 0);
		writeBreak();
		writeLink(BrowserCanvas.localUrl(108),
				new StringBuffer().append("[").append(BrowserCanvas.text(20)).append("]").toString());
		writeBreak();
		if (BrowserCanvas.showServer) {
			writeLabelValue("P", BrowserCanvas.serverUrl);
		}
		return finish();
	}

	/** Applies the submitted settings, or builds the settings form. */
	private BrowserCanvas buildSettingsPage() throws IOException {
		// Settings page. A query means the form was submitted: values are applied and saved and
		// null is returned, so render() stops this loader. Without a query the form is written.
		pageType = 2;
		leftCommand = Display.commands[7];
		rightCommand = Display.commands[11];
		internalPage = true;
		String query;
		if ((query = query()) != null) {
			BrowserCanvas.showImages = BrowserCanvas.hasParam(query, "I");
			boolean fontChanged = false;
			String fontParam;
			if ((fontParam = Display.getParam(query, "F")) != null) {
				// Font choice: 4 selects small mode with size 8; 0, 8 and 16 are taken as they
				// are; any other value gives 8. Example: F=16 sets size 16 and clears small mode.
				int value = Integer.parseInt(fontParam);
				boolean small = value == 4;
				int size = 8;
				if (value == 0 || value == 8 || value == 16) {
					size = value;
				}
				if (BrowserCanvas.fontSize != size || BrowserCanvas.smallFontMode != small) {
					fontChanged = true;
					BrowserCanvas.fontSize = size;
					BrowserCanvas.smallFontMode = small;
				}
			}
			String server;
			if ((server = BrowserCanvas.convertUrl(Display.getParam(query, "c"), true, false)) != null
					&& !server.equals("") && !server.equals(BrowserCanvas.serverUrl)) {
				// A new server also resets ByteBodyStream's server state.
				BrowserCanvas.serverUrl = server;
				ByteBodyStream.resetServer();
			}
			BrowserCanvas.fullScreen = BrowserCanvas.hasParam(query, "2");
			String zone;
			if ((zone = Display.getParam(query, "Z")) != null) {
				try {
					// the zone value counts half hours
					int value = Integer.parseInt(zone);
					// Example: value 26 at 10:40 gives hours 13 - 10 = 3; the value is even and
					// the minute is 40, so minutes become 30 and hours drop to 2. Value 27 at
					// 10:40 gives 3 hours and 0 minutes.
					int hour = Display.calendar(false, false).get(Calendar.HOUR_OF_DAY);
					int minute = Display.calendar(false, false).get(Calendar.MINUTE);
					BrowserCanvas.timeZoneHours = (value >> 1) - hour;
					if ((value & 1) == 0 && minute < 30 || (value & 1) == 1 && minute >= 30) {
						BrowserCanvas.timeZoneMinutes = 0;
					} else {
						BrowserCanvas.timeZoneMinutes = 30;
						if (minute >= 30) {
							BrowserCanvas.timeZoneHours--;
						}
					}
				} catch (NumberFormatException e) {
				}
			}
			BrowserCanvas.wrapLines = BrowserCanvas.hasParam(query, "H");
			BrowserCanvas.cacheEnabled = BrowserCanvas.hasParam(query, "A");
			BrowserCanvas.applySettings();
			display.updateTheme();
			BrowserCanvas.loadImagesLater = BrowserCanvas.hasParam(query, "l");
			BrowserCanvas.saveSettings();
			display.refreshLayout();
			// A font change drops cached pages, the history position and the logo, restarts the
			// display and opens the home page; in kiosk mode the splash is shown and task 6 runs
			// after 500 ms instead.
			if (fontChanged) {
				display.clearCache();
				browser.currentIndex = 0;
				browser.command = 0;
				BrowserCanvas.icons[0] = null;
				browser.loader.leftCommand = Display.commands[17];
				browser.loader.rightCommand = Display.commands[17];
				display.resetView();
				display.restart();
				if (BrowserCanvas.kioskMode) {
					BrowserCanvas.showSplash = true;
					display.repaint();
					display.currentView.flagged = true;
					HintTask task = new HintTask(display, 6);
					display.timer.schedule(task, 500);
					return null;
				}
				display.navigate(BrowserCanvas.homeUrl);
				return null;
			}
			browser.goBack(false);
			return null;
		}
		writeHeader(false);
		writeTitle(BrowserCanvas.text(9));
		writeHeading(BrowserCanvas.text(115), null);
		writeByte(70);
		writeUTF(BrowserCanvas.localUrl(73));
		writeByte(0);
		writeUTF("");
		writeCheckbox("I", 14, BrowserCanvas.showImages);
		writeByte(86);
		writeCheckbox("H", 83, BrowserCanvas.wrapLines);
		writeTxt(BrowserCanvas.text(84), 4);
		writeByte(86);
		writeCheckbox("l", 13, BrowserCanvas.loadImagesLater);
		writeByte(86);
		writeCheckbox("A", 112, BrowserCanvas.cacheEnabled);
		// four font size choices, one per byte; 255 hides a choice
		int sizes = 268437508;
		// With hideLargeFont the lowest byte becomes 255; when small and medium system fonts are
		// equally tall the two highest bytes become 255, hiding those choices.
		if (BrowserCanvas.hideLargeFont) {
			sizes = 0x10000804 | 0xff;
		}
		if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() == Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) {
			sizes |= 0xffff0000;
		}
		if (sizes != -63233) {
			writeByte(86);
			writeTxt(new StringBuffer().append(BrowserCanvas.text(117)).append(": ").toString(), 0);
			writeByte(62);
			writeByte(115);
			writeUTF("F");
			writeByte(0);
			writeShort(4);
			// Bytes are taken lowest first, so choice i pairs with text 108 + i; the shift is
			// arithmetic, which keeps 255 in the upper bytes of a negative value. In small mode
			// only the first choice is selected.
			for (int i = 0; i < 4; i++) {
				int size = sizes & 0xff;
				sizes >>= 8;
				if (size == 255) {
					continue;
				}
				writeByte(111);
				writeUTF(BrowserCanvas.text(108 + i));
				writeUTF(String.valueOf(size));
				if (BrowserCanvas.smallFontMode) {
					writeByte(i == 0 ? 1 : 0);
					continue;
				}
				writeByte(BrowserCanvas.fontSize == size ? 1 : 0);
			}
			writeBreak();
		}
		writeByte(86);
		writeHeading(BrowserCanvas.text(52), null);
		writeByte(86);
		writeLink(BrowserCanvas.localUrl(80), new StringBuffer().append(BrowserCanvas.text(67)).append("...").toString());
		// Server list. When the character after the last dot of serverUrl is a digit, odd-indexed
		// servers are listed, otherwise even ones; the announced count is half the array.
		if (BrowserCanvas.serverSelectable && !BrowserCanvas.fixedServer && BrowserCanvas.deviceType != 7) {
			writeByte(86);
			writeTxt(new StringBuffer().append(BrowserCanvas.text(58)).append(": ").toString(), 0);
			writeByte(62);
			writeByte(115);
			writeUTF("c");
			writeByte(0);
			writeShort((short) (BrowserCanvas.servers.length >> 1));
			boolean numeric = false;
			String current = BrowserCanvas.serverUrl;
			try {
				numeric = Character.isDigit(current.charAt(current.lastIndexOf('.') + 1));
			} catch (Exception e) {
			}
			int i;
			if (numeric) {
				i = 1;
			} else {
				i = 0;
			}
			for (; i < BrowserCanvas.servers.length; i += 2) {
				String server = BrowserCanvas.servers[i];
				writeByte(111);
				writeUTF(server.startsWith("socket://") ? "Socket" : "HTTP");
				writeUTF(server);
				writeByte(server.equals(BrowserCanvas.serverUrl) ? 1 : 0);
			}
			writeBreak();
		}
		writeByte(86);
		writeHeading(BrowserCanvas.text(116), null);
		writeByte(86);
		writeCheckbox("2", 26, BrowserCanvas.fullScreen);
		writeByte(86);
		writeTxt(new StringBuffer().append(BrowserCanvas.text(85)).append(" ").toString(), 0);
		writeByte(62);
		writeByte(115);
		writeUTF("Z");
		writeByte(0);
		// 48 time-zone choices, two per hour. Each pair takes labels from the plain and half-hour
		// calendars, swapped when the minute is 30 or more; a choice is selected when its label
		// equals the current time text.
		writeShort(48);
		String now = Display.formatTime(-1, true, null);
		int minute = Display.calendar(false, false).get(Calendar.MINUTE);
		Calendar calendar = Display.calendar(false, false);
		Calendar halfHour = Display.calendar(true, false);
		for (int i = 0; i < 48; i += 2) {
			String label = Display.formatTime(i >> 1, false, minute >= 30 ? halfHour : calendar);
			writeByte(111);
			writeUTF(label);
			writeUTF(String.valueOf(i));
			writeByte(label.equals(now) ? 1 : 0);
			String nextLabel = Display.formatTime(i >> 1, false, minute >= 30 ? calendar : halfHour);
			writeByte(111);
			writeUTF(nextLabel);
			writeUTF(String.valueOf(i + 1));
			writeByte(nextLabel.equals(now) ? 1 : 0);
		}
		writeBreak();
		writeByte(102);
		writeBreak();
		return finish();
	}

	/**
	 * Notice or info page, titled by whichever flag load() set.
	 */
	private BrowserCanvas buildNoticePage() throws IOException {
		pageType = 2;
		leftCommand = Display.commands[5];
		rightCommand = Display.commands[6];
		writeHeader(false);
		if (noticePage) {
			writeTitle(BrowserCanvas.text(56));
			writeHeading(BrowserCanvas.text(57), null);
		} else if (infoPage) {
			writeTitle(BrowserCanvas.text(27));
			writeHeading(BrowserCanvas.text(28), null);
		}
		writeBreak();
		return finish();
	}

	/** Saves the submitted bookmark, or builds the bookmark form. */
	private BrowserCanvas buildBookmarkEditPage(Object[] bookmark, int index) throws IOException {
		// Bookmark form. With a query it saves: the title falls back to text 107, f sets
		// speed-dial flag 1, and BrowserCanvas.pendingIcon supplies the icon kept when the form
		// was built. An "i" index replaces that slot, growing the list with nulls if needed;
		// otherwise the link is added only when not yet present. Either way it goes back and
		// returns null.
		pageType = 2;
		formPage = true;
		leftCommand = Display.commands[7];
		rightCommand = Display.commands[11];
		String query;
		if ((query = query()) != null) {
			String position = Display.getParam(query, "i");
			String title = Display.getParam(query, "t");
			String link = Display.getParam(query, "u");
			int speedDial = BrowserCanvas.hasParam(query, "f") ? 1 : 0;
			if (link != null) {
				String name;
				if (title != null && title.length() != 0) {
					name = BrowserCanvas.convertUrl(title, true, false);
				} else {
					name = BrowserCanvas.text(107);
				}
				String address = BrowserCanvas.convertUrl(link, true, false);
				Object[] entry;
				(entry = new Object[4])[0] = address;
				entry[1] = name;
				entry[2] = BrowserCanvas.pendingIcon;
				entry[3] = new Byte((byte) speedDial);
				BrowserCanvas.pendingIcon = null;
				if (position != null) {
					int slot = Integer.parseInt(position);
					if (BrowserCanvas.bookmarks != null) {
						if (slot + 1 > BrowserCanvas.bookmarks.size()) {
							BrowserCanvas.bookmarks.setSize(slot + 1);
						}
						BrowserCanvas.bookmarks.setElementAt(entry, slot);
						Display.saveBookmarks();
					}
				} else if (BrowserCanvas.bookmarks != null && entry != null
						&& BrowserCanvas.indexOfUrl((String) entry[0], BrowserCanvas.bookmarks, 1) == -1) {
					BrowserCanvas.bookmarks.addElement(entry);
					Display.saveBookmarks();
				}
			}
			browser.goBack(false);
			return null;
		}
		writeHeader(false);
		writeTitle(BrowserCanvas.text(86));
		String title = bookmark != null && bookmark[1] != null ? (String) bookmark[1] : "";
		String link = bookmark != null && bookmark[0] != null ? normalize((String) bookmark[0]) : "www.";
		byte[] icon = bookmark != null && bookmark[2] != null ? (byte[]) bookmark[2] : null;
		int speedDial = bookmark != null && bookmark[3] != null && index != -1 ? checkFlag(bookmark, 1) ? 1 : 0 : 0;
		writeHeading(BrowserCanvas.text(87), null);
		writeByte(70);
		writeUTF(BrowserCanvas.localUrl(101));
		writeByte(0);
		writeUTF("");
		// The index travels in a 104 field, which processCommand does not record as an item.
		if (index != -1) {
			writeByte(104);
			writeUTF("i");
			writeUTF(String.valueOf(index));
		}
		writeByte(120);
		writeByte(0);
		writeUTF("t");
		writeUTF(title);
		// Links to local pages keep their address in a 104 field instead of a 120 text field with
		// its heading.
		if (BrowserCanvas.specialPageId(link) == -1) {
			writeHeading(BrowserCanvas.text(82), null);
			writeByte(120);
			writeByte(0);
		} else {
			writeByte(104);
		}
		writeUTF("u");
		writeUTF(link);
		if (!BrowserCanvas.kioskMode) {
			writeBreak();
			writeByte(86);
			writeTxt(new StringBuffer().append(BrowserCanvas.text(89)).append(": ").toString(), 1);
			writeByte(99);
			writeShort(0);
			writeUTF("f");
			writeUTF("1");
			writeByte(speedDial);
			writeByte(102);
			writeBreak();
			// The hint text is written only without pointer events.
			if (!display.hasPointerEvents()) {
				writeByte(86);
				writeTxt(BrowserCanvas.text(25), 4);
				writeBreak();
			}
			writeByte(86);
		}
		BrowserCanvas.pendingIcon = icon;
		return finish();
	}

	/**
	 * Support text block with the contact formatted into text 66.
	 */
	private void writeSupportInfo() throws IOException {
		writeTxt(new StringBuffer().append(BrowserCanvas.text(68)).append(" ").append(BrowserCanvas.text(69)).toString(), 0);
		writeByte(86);
		writeTxt(BrowserCanvas.text(55), 0);
		writeByte(86);
		writeTxt(BrowserCanvas.format(66, BrowserCanvas.supportContact), 0);
	}

	private void writeSearchForm(int engine, boolean selectable) throws IOException {
		writeByte(70);
		writeUTF(new StringBuffer().append("search:///").append(engine).toString());
		writeByte(0);
		writeUTF("");
		if (selectable) {
			writeByte(62);
		}
		writeByte(120);
		writeByte(0);
		writeUTF("q");
		writeUTF("");
		if (engine != -1) {
			writeByte(37);
			writeUTF("q");
			writeUTF("");
		}
		writeByte(102);
	}

	/**
	 * Opening writes 70, the action and the method byte; closing writes 102 only when a form is
	 * open and forgets its action. A second open without a close replaces the action.
	 */
	private void writeForm(boolean open) throws IOException {
		if (open && formAction != null) {
			out.write(70);
			out.writeUTF(formAction);
			out.write(formMethod);
			return;
		}
		if (!open && formAction != null) {
			out.write(102);
			formAction = null;
		}
	}

	/**
	 * Lays out the page and tells the browser; a null page stops the loader. cancel() runs on
	 * every path. Out of memory is rethrown after a collection; an IOException whose message names
	 * one particular platform shows the error and calls run() again, and others show it and stop.
	 */
	private void render(BrowserCanvas page, boolean finished) {
		this.finished = finished;
		try {
			if (page == null) {
				stop();
			} else {
				parse(page);
				if (!stopped) {
					browser.pageLoaded();
				}
			}
		} catch (Throwable t) {
			try {
				if (t instanceof OutOfMemoryError) {
					System.gc();
					throw (OutOfMemoryError) t;
				}
				if (t instanceof IOException && t.getMessage() != null && t.getMessage().indexOf("SymbianOS") != -1) {
					display.showError(BrowserCanvas.text(63));
					run();
				} else {
					display.showError(BrowserCanvas.text(63));
					stop();
				}
			} finally {
				cancel();
			}
			return;
		}
		cancel();
	}

	/** Starts a new code buffer and writes the page header. */
	private void writeHeader(boolean menu) throws IOException {
		// Builders call this first; it discards any earlier output. Menu and ordinary pages write
		// different size shorts: on page 97 the first and fourth follow the bookmark count, and
		// page 73 raises the third to 25.
		buffer = new ByteBuffer(BrowserCanvas.newBuffer(6000));
		out = new DataOutputStream(buffer);
		out.write(285);
		out.write(51);
		out.writeInt(10000);
		out.writeInt(3000);
		if (menu) {
			out.writeShort(30);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(20);
			out.writeShort(3000);
			out.writeInt(15000);
			out.writeShort(20);
		} else {
			int items = 30;
			int links = 20;
			if (BrowserCanvas.specialPageId(url()) == 97 && BrowserCanvas.bookmarks != null) {
				items = BrowserCanvas.bookmarks.size();
			}
			if (BrowserCanvas.specialPageId(url()) == 73) {
				links = 25;
			}
			out.writeShort(items);
			out.writeShort(5);
			out.writeShort(links);
			out.writeShort(items);
			out.writeShort(3000);
			out.writeInt(15000);
			out.writeShort(400);
		}
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		// selectedIndex is written as a single byte.
		out.write(selectedIndex);
		out.writeShort(0);
		out.writeShort(2);
		out.writeShort(0);
	}

	/** Writes a reference to a built-in image (index counts from 32764). */
	private void writeImageRef(int index, int width, int height, int flags) throws IOException {
		// Tag 75 with width, height and index + 32764; case 75 in processCommand reads one further
		// byte from the input only on local pages.
		out.write(75);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(32764 + index);
		out.writeByte(flags);
	}

	private BrowserCanvas buildHistoryPage() throws IOException {
		// History list; sets the view's bufferedBytes to modeList before listing every
		// historyStack entry with shortcut byte 32.
		pageType = 2;
		if (!preloading) {
			leftCommand = Display.commands[9];
			rightCommand = Display.commands[4];
			internalPage = true;
		}
		writeHeader(false);
		writeTitle(BrowserCanvas.text(17));
		if (browser != null) {
			browser.bufferedBytes = BrowserCanvas.modeList;
			int size = browser.historyStack.size();
			for (int i = 0; i < size; i++) {
				writeEntry((Object[]) browser.historyStack.elementAt(i), true, 32, true);
			}
		}
		return finish();
	}

	/** Writes text in chunks of at most 512 characters. */
	private void writeTxt(String text, int style) throws IOException {
		// Example: 1200 characters go out as 512, 512 and 176, each with its own 89 style tag and
		// 84 text tag; 512 characters stay well under writeUTF's 65535-byte limit.
		if (text == null) {
			text = "";
		}
		for (; text.length() > 512; text = text.substring(512)) {
			writeTxt(text.substring(0, 512), style);
		}
		out.write(89);
		// Style numbers are relative to fontBase.
		out.write(style + fontBase);
		out.write(84);
		out.writeUTF(text);
	}

	private void writeUTF(String value) throws IOException {
		out.writeUTF(value);
	}

	private void writeImg(byte[] data, int width, int height, int flags) throws IOException {
		// Tag 73 with width, height, byte length as a short, a zero short, flags and the raw
		// bytes.
		out.write(73);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(data.length);
		out.writeShort(0);
		out.writeByte(flags);
		out.write(data);
	}

	/** Writes one line of the key shortcuts page. */
	private void writeShortcut(int key, int digit, int textId, String label, boolean dial) throws IOException {
		// textId 0 keeps the label argument. The dial form shows the digit in style 10 and the
		// label cut to the width left after it in style 9; the list form shows "key, digit: " in
		// style 3 and the label in style 0.
		if (textId != 0) {
			label = BrowserCanvas.text(textId);
		}
		if (dial) {
			writeTxt(new StringBuffer().append((char) digit).append(" ").toString(), 10);
		} else {
			writeTxt(new StringBuffer().append((char) key).append(", ").append((char) digit).append(": ").toString(), 3);
		}
		writeTxt(dial ? BrowserCanvas.truncate(fonts[9 + fontBase], label,
				browser.viewWidth - BrowserCanvas.margin - browser.rightInset - browser.leftMargin
						- fonts[10 + fontBase].stringWidth(new StringBuffer().append((char) digit).append(" ").toString()),
				nativeFonts, null) : label, (dial ? 1 : 0) * 9);
		writeBreak();
	}

	private void writeByte(int value) throws IOException {
		out.write(value);
	}

	private void writeTitle(String title) throws IOException {
		// A 43 byte, the same byte processCommand writes before a flagged command, then an 84 text
		// tag; parse stores the text of a flagged 84 as fields[1].
		writeByte(43);
		out.write(84);
		out.writeUTF(title);
	}

	private void writeCheckbox(String key, int textId, boolean checked) throws IOException {
		// Checkbox with index 0, the key as name and "1" as value; buildSettingsPage tests the
		// same keys with hasParam.
		writeByte(99);
		writeShort(0);
		writeUTF(key);
		writeUTF("1");
		writeByte(checked ? 1 : 0);
		writeTxt(BrowserCanvas.text(textId), 0);
		writeBreak();
	}

	private void writeSpace(int width) throws IOException {
		// processCommand adds the width of a 122 tag to lineWidth.
		writeByte(122);
		out.writeShort(width);
	}

	private void writeLink(String url, String label) throws IOException {
		// 76 opens the link item and 69 closes it.
		writeByte(76);
		writeUTF(url);
		writeTxt(label, 7);
		writeByte(69);
	}

	public final int getLineBegin(int itemIndex) {
		// Line on which the item starts, or -1 outside 0 to itemCount.
		if (itemIndex <= itemCount && itemIndex >= 0) {
			return lineBegins[itemIndex];
		}
		return -1;
	}

	private int measureString(char[] chars, int offset, int length) {
		// Width of chars in the current font; 0 while no font is selected.
		if (fontIndex != -1 && fonts != null && fonts[fontIndex] != null) {
			return BrowserCanvas.charsWidth(fonts[fontIndex], chars, offset, length, nativeFonts);
		}
		return 0;
	}

	private void writeBreak() throws IOException {
		// processCommand writes the 66 tag and ends the line.
		writeByte(66);
	}

	/** Returns the 12x12 page icon, blended onto the title background. */
	public final Image getIcon() {
		// Each pixel takes four bytes: the first weights the blend of bytes 1 to 3 against the
		// title gradient. The gradient row starts (titleHeight - 12) / 2 down and moves one row
		// per 12 pixels, so with titleHeight 20 pixel 30 blends with gradient[6]. On failure
		// nothing is cached and the next call tries again.
		if (iconImage == null && iconData != null) {
			Image image;
			try {
				int[] rgb = new int[144];
				int pos = 0;
				int row = display.titleHeight - 12 >> 1;
				for (int i = 0; i < 144; i++) {
					int background = display.gradient[row + i / 12];
					rgb[i] = BrowserCanvas.blend(iconData[pos] & 0xff, iconData[pos + 1] & 0xff, background >> 16 & 0xff) << 16
							| BrowserCanvas.blend(iconData[pos] & 0xff, iconData[pos + 2] & 0xff, background >> 8 & 0xff) << 8
							| BrowserCanvas.blend(iconData[pos] & 0xff, iconData[pos + 3] & 0xff, background & 0xff);
					pos += 4;
				}
				image = Image.createRGBImage(rgb, 12, 12, false);
			} catch (Throwable t) {
				return iconImage;
			}
			iconImage = image;
		}
		return iconImage;
	}

	/**
	 * Writes the current font as 89 with one byte for slots up to 255, else 121 with a short, once
	 * per change.
	 */
	private void flushFont() throws IOException {
		if (fontIndex != -1 && !sameFont) {
			if (fontIndex <= 255) {
				out.write(89);
				out.writeByte(fontIndex);
			} else {
				out.write(121);
				out.writeShort(fontIndex);
			}
			sameFont = true;
		}
	}

	/**
	 * Records an item at the given offset on the current line. The four item arrays grow by 10
	 * together, so they keep one length; lineEnds is provisional until the item is closed.
	 */
	private void addItem(int offset) {
		if (itemCount >= itemOffsets.length) {
			itemOffsets = BrowserCanvas.grow(itemOffsets, itemOffsets.length + 10);
			lineBegins = BrowserCanvas.grow(lineBegins, lineBegins.length + 10);
			lineEnds = BrowserCanvas.grow(lineEnds, lineEnds.length + 10);
			itemEnds = BrowserCanvas.grow(itemEnds, itemEnds.length + 10);
		}
		itemOffsets[itemCount] = offset;
		lineBegins[itemCount] = lineCount;
		lineEnds[itemCount] = lineCount;
		lastItem = itemCount;
		itemCount = (short) (itemCount + 1);
	}

	/**
	 * First region whose line range contains the line, or -1; an open region extends to
	 * Integer.MAX_VALUE.
	 */
	private int findRegion(int lineIndex) {
		for (int i = 0; i <= regionCount; i++) {
			if (lineIndex >= regionFirstLine[i] && lineIndex <= regionLastLine[i]) {
				return i;
			}
		}
		return -1;
	}

	private void updateLineHeight(int height) {
		lineHeights[lineCount] = Math.max(lineHeights[lineCount], (short) height);
	}

	/**
	 * Writes one bookmark or history entry: a one-pixel space, the icon, a four-pixel space, the
	 * shortcut byte key + 192, and the title, or the link when the title is empty, as a link cut
	 * to lineLimit - 28. Entries with a null link or title are skipped; slots 5 and 6 are read
	 * only when showPages is set.
	 */
	private void writeEntry(Object[] entry, boolean allowLineEdit, int key, boolean showPages) throws IOException {
		String link = (String) entry[0];
		String title = (String) entry[1];
		if (link != null && title != null) {
			if (showPages && entry[5] != null && ((Short) entry[5]).shortValue() > 1) {
				title = new StringBuffer().append(title).append(" (").append(entry[5]).append("/").append(entry[6])
						.append(")").toString();
			}
			writeSpace(1);
			emitImage(link, (byte[]) entry[2]);
			writeSpace(4);
			int style = 7;
			// Style 8 when the display has an edit box for the link.
			if (allowLineEdit && display.getEditBox(link, link) != null) {
				style = 8;
			}
			writeByte(key + 128 + 64);
			writeByte(76);
			writeUTF(link);
			writeTxt(BrowserCanvas.truncate(fonts[style + fontBase],
					BrowserCanvas.displayText(title.length() == 0 ? link : title), lineLimit - 12 - 12 - 4, false, null),
					style);
			writeByte(69);
			writeBreak();
		}
	}

	/**
	 * Creates count style slots and fills the 13 built-in ones from fontBase; slots below fontBase
	 * stay empty for page fonts.
	 */
	private void initFonts(int count) {
		fontColors = new int[count];
		fontAlignments = new int[count];
		fonts = new Font[count];
		setFontSpec(0, 0, fontBase);
		setFontSpec(2, 0, 1 + fontBase);
		setFontSpec(0, 0, 2 + fontBase);
		setFontSpec(2, 0, 3 + fontBase);
		setFontSpec(0, 8421504, 4 + fontBase);
		setFontSpec(0, 10066329, 5 + fontBase);
		setFontSpec(2, 16777215, 6 + fontBase);
		setFontSpec(0, 18858, 7 + fontBase);
		setFontSpec(2, 18858, 8 + fontBase);
		setFontSpec(0, 16777215, 9 + fontBase);
		setFontSpec(2, 16711680, 10 + fontBase);
		setFontSpec(2, 56576, 11 + fontBase);
		setFontSpec(18, 0, 12 + fontBase);
	}

	private void writeLabelValue(String label, String value) throws IOException {
		writeTxt(new StringBuffer().append(label).append(": ").toString(), 1);
		writeTxt(value, 0);
		writeBreak();
	}

	/** Drops the layout data of this page. */
	public final void release() {
		// After this nextItem reports -1, since itemEnds is null.
		buffer = null;
		out = null;
		itemEnds = null;
		lineBegins = null;
		lineEnds = null;
		anchorNames = null;
		anchorRows = null;
		attributes = null;
		images = null;
		imageOffsets = null;
		rowStarts = null;
		lineHeights = null;
		lineOffsets = null;
		visible = null;
		initiallyVisible = null;
		System.gc();
	}

	/** Removes a leading "digits/" prefix from the url. */
	public static String normalize(String url) {
		int slash;
		if (url != null && (slash = url.indexOf('/')) != -1 && Character.isDigit(url.charAt(0))) {
			return url.substring(slash + 1);
		}
		return url;
	}

	/**
	 * With showTitle a linked heading, a start-feed entry with a time-stamped URL and only
	 * speed-dial bookmarks are written, the first nine of them with shortcut bytes 49 + i.
	 * Otherwise every bookmark is written with shortcut byte 32.
	 */
	private void writeBookmarkList(boolean showTitle) throws IOException {
		if (showTitle) {
			writeHeading(new StringBuffer().append(BrowserCanvas.text(7)).append("...").toString(),
					BrowserCanvas.localUrl(97));
		}
		writeBreak();
		int i = 0;
		if (showTitle) {
			BrowserCanvas.startFeed[0] = new StringBuffer().append("feed:start//").append(System.currentTimeMillis())
					.toString();
			BrowserCanvas.startFeed[1] = BrowserCanvas.text(35);
			writeEntry(BrowserCanvas.startFeed, false, 48, false);
		}
		for (int cnt = 0; cnt < BrowserCanvas.bookmarks.size(); cnt++) {
			Object[] bookmark;
			boolean speedDial = checkFlag(bookmark = BrowserCanvas.bookmarkAt(cnt), 1);
			if (!showTitle || showTitle && speedDial) {
				writeEntry(bookmark, false, speedDial && i < 9 ? 49 + i : 32, false);
				if (speedDial) {
					i++;
				}
			}
		}
	}

	/**
	 * Line on which the item ends, or -1.
	 */
	public final int getLine(int itemIndex) {
		if (itemIndex <= itemCount && itemIndex >= 0) {
			return lineEnds[itemIndex];
		}
		return -1;
	}

	/**
	 * Menu line: a key byte key + 128, a link unless disabled, and the text in style 5 when
	 * disabled or 2 otherwise (disabled * 3 + 2). Page 67 gets two small images, and 69 closes
	 * only an opened link.
	 */
	private void writeMenuItem(int id, int textId, int key, boolean disabled) throws IOException {
		writeByte(key + 128);
		if (!disabled) {
			String link;
			if (id == 65) {
				link = BrowserCanvas.homeUrl;
			} else if (id == 120) {
				link = new StringBuffer().append("feed:start//").append(System.currentTimeMillis()).toString();
			} else {
				link = BrowserCanvas.localUrl(id);
			}
			writeByte(76);
			writeUTF(link);
		}
		writeTxt(BrowserCanvas.text(textId), (disabled ? 1 : 0) * 3 + 2);
		if (id == 67) {
			writeImg(BrowserCanvas.loadResource(3), 4, 7, 20);
			writeImg(BrowserCanvas.loadResource(4), 4, 7, 24);
		}
		if (!disabled) {
			writeByte(69);
		}
		writeBreak();
	}

	/**
	 * Menu page setup: header with menu sizes, page colors from colorTable, native fonts, block
	 * selection and a first color tag.
	 */
	private void initMenuPage() throws IOException {
		writeHeader(true);
		pageType = 2;
		customColors = true;
		nativeFonts = true;
		noTopPadding = true;
		backgroundColor = BrowserCanvas.colorTable[7];
		textColor = BrowserCanvas.colorTable[9];
		lineSpacing = 4;
		blockSelection = true;
		internalPage = true;
		writeInt(15132390);
	}

	private BrowserCanvas buildSearchEnginesPage() throws IOException {
		if (!preloading) {
			selectedIndex = (byte) BrowserCanvas.selectedSearch;
			leftCommand = Display.commands[1];
			rightCommand = Display.commands[4];
			customColors = true;
			internalPage = true;
			backgroundColor = 13421772;
			this.textColor = 0;
			lineSpacing = 4;
		}
		writeHeader(false);
		writeTitle(BrowserCanvas.text(44));
		for (int i = 0; i < BrowserCanvas.searchEngines.size(); i++) {
			writeByte(76);
			String link = new StringBuffer().append("setsrh:///").append(i).toString();
			writeUTF(link);
			writeSpace(1);
			emitImage(link, (byte[]) BrowserCanvas.searchEngineField(i, 2));
			writeSpace(5);
			writeTxt((String) BrowserCanvas.searchEngineField(i, 1), 0);
			writeByte(69);
			writeBreak();
		}
		writeBreak();
		writeByte(86);
		writeLink("se:", BrowserCanvas.text(114));
		return finish();
	}

	/** Writes a section heading, linked if a url is given. */
	private void writeHeading(String text, String url) throws IOException {
		// 160 is 32 + 128, the key byte form writeMenuItem uses, written before a linked heading.
		writeByte(86);
		writeBreak();
		if (url != null) {
			writeByte(160);
			writeByte(76);
			writeUTF(url);
			writeTxt(text, 8);
			writeByte(69);
		} else {
			writeTxt(text, 1);
		}
		writeSeparator(false, 0, 2);
	}

	/**
	 * Stores a theme sent as name, version byte and length-prefixed data in the record store. If
	 * storing fails, text 147 is shown and nothing else changes; otherwise settings are saved and
	 * the display reset. Any throwable leaves themeRecord at -1.
	 */
	private void readTheme(DataInput input) {
		try {
			String name = input.readUTF();
			byte version = input.readByte();
			int length;
			byte[] data = new byte[length = input.readUnsignedShort()];
			input.readFully(data, 0, length);
			BrowserCanvas.themeRecord = BrowserCanvas.storeRecord(BrowserCanvas.themeRecord, data, "b", false);
			if (BrowserCanvas.themeRecord == -1) {
				display.showError(BrowserCanvas.text(147));
				return;
			}
			BrowserCanvas.themeName = name;
			Display.themeVersion = version;
			BrowserCanvas.saveSettings();
			display.resetView();
			display.updateSkin();
			display.repaint();
			display.restart();
		} catch (Throwable t) {
			BrowserCanvas.themeRecord = -1;
		}
	}

	/** Recomputes the line offsets and hands the code written so far to the view. */
	private void updateLayout() {
		int y = 0;
		for (int i = 0; i <= lineCount; i++) {
			if (isVisible(i)) {
				y += lineHeights[i];
			}
			lineOffsets[i] = y;
		}
		contentHeight = lineOffsets[lineCount];
		// The view reads content, so it can draw a page that is still loading.
		content = buffer.getBytes();
		if (browser != null && browser.bufferedBytes == BrowserCanvas.modeMarked) {
			browser.anchorIndex = markedLine;
		} else if (browser != null && browser.bufferedBytes == BrowserCanvas.modeFragment) {
			browser.anchorIndex = fragmentLine;
		}
		display.repaint();
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Stores a large and then a small search logo, each length-prefixed, reusing the first array
	 * when the second fits. Both must be stored; otherwise both records are dropped and the
	 * default engine is restored. Success clears icons[0] so the start page reloads its logo.
	 */
	private static void readSearchLogo(DataInput input) {
		try {
			String name = input.readUTF();
			byte version = input.readByte();
			int length;
			byte[] data = new byte[length = input.readUnsignedShort()];
			input.readFully(data, 0, length);
			BrowserCanvas.logoLarge = BrowserCanvas.storeRecord(BrowserCanvas.logoLarge, data, "b", false);
			int smallLength;
			if ((smallLength = input.readUnsignedShort()) > data.length) {
				data = new byte[smallLength];
			}
			input.readFully(data, 0, smallLength);
			BrowserCanvas.logoSmall = BrowserCanvas.storeRecord(BrowserCanvas.logoSmall, data, "b", false);
			if (BrowserCanvas.logoSmall == -1 || BrowserCanvas.logoLarge == -1) {
				throw new Exception();
			}
			BrowserCanvas.searchName = name;
			BrowserCanvas.searchVersion = version;
			BrowserCanvas.saveSettings();
			BrowserCanvas.defaultSearch = false;
			BrowserCanvas.icons[0] = null;
		} catch (Throwable t) {
			BrowserCanvas.defaultSearch = true;
			BrowserCanvas.logoSmall = -1;
			BrowserCanvas.logoLarge = -1;
		}
	}

	/** Writes an empty line. */
	private void addEmptyLine(BrowserCanvas canvas) throws IOException {
		// Reuses the reader as an 86 tag, overwriting its command and flag.
		canvas.command = 86;
		canvas.flagged = false;
		processCommand(canvas);
	}

	/**
	 * Resolves an index in one of three ranges: 32764 and above for icons, 32664 to 32763 for
	 * cached keys, and 0 to imageCap - 1 for page images decoded from content.
	 */
	public final Image getImageAt(int index) {
		lastImage = index;
		if (index >= 32764) {
			return BrowserCanvas.icons[index - 32764];
		}
		if (index >= 32664) {
			String url = BrowserCanvas.cachedImageKeys[index - 32664];
			return (Image) BrowserCanvas.imageMap.get(url);
		}
		if (index >= 0 && index < imageCap) {
			if (images == null) {
				images = new Image[imageCap];
			}
			if (images[index] != null) {
				return images[index];
			}
			try {
				// After a 73 tag, width, height, index and flags take 7 bytes; the next two zero
				// bytes are read as a name length, so the size int sits at offset 10 and the data
				// at 14.
				int nameLength = BrowserCanvas.readShort(content, imageOffsets[index] + 1 + 7);
				int sizeOffset = imageOffsets[index] + 1 + 7 + 2 + nameLength;
				int size = BrowserCanvas.readInt(content, sizeOffset);
				int location;
				if ((location = imageOffsets[index] + 1 + 7 + 2 + nameLength + 4) < 0 || size < 1
						|| location + size >= content.length) {
					return null;
				}
				images[index] = HintTask.decodeImage(content, location, size);
				// A failed decode is retried after unloading other pages and starting a fresh
				// array, then again after clearing the cache.
				if (images[index] == null || images[index].getHeight() == 0) {
					display.unloadPage(null, true);
					images = new Image[imageCap];
					System.gc();
					images[index] = HintTask.decodeImage(content, location, size);
					if (images[index] == null || images[index].getHeight() == 0) {
						display.clearCache();
						images[index] = HintTask.decodeImage(content, location, size);
					}
				}
			} catch (Throwable t) {
				// Out of memory frees half the images and unloads this page; the image stays null.
				if (t instanceof OutOfMemoryError) {
					releaseImages();
					display.unloadPage(this, true);
					display.releaseMemory(5);
				}
				return null;
			}
			return images[index];
		}
		return null;
	}

	/** Translates one command of the received page into the layout code. */
	private void processCommand(BrowserCanvas cmd) throws IOException {
		// Under 15000 free bytes, a finished page whose url differs from the last one recorded
		// only records it and collects; otherwise cached data is released until that much is free.
		if (!BrowserCanvas.skipMemoryCheck && Runtime.getRuntime().freeMemory() < 15000 && browser != null) {
			String url;
			if ((url = url()) == null) {
				url = "";
			}
			if (finished && !url.equals(BrowserCanvas.lowMemoryUrl)) {
				BrowserCanvas.lowMemoryUrl = url;
				System.gc();
			} else {
				freeMemory(15000);
			}
		}
		if (buffer == null || out == null || cmd == null) {
			return;
		}
		// A flagged command keeps its 43 prefix in the output.
		if (cmd.flagged) {
			out.write(43);
		}
		int constraints = TextField.ANY;
		boolean element = false;
		boolean region = false;
		switch (cmd.command) {
			// End of the search engine list built from 103 tags: it replaces
			// BrowserCanvas.searchEngines, is saved as "se", empties the image cache and goes
			// back. An empty list sets selectedSearch to -2.
			case 35: {
				if (searchList == null) {
					searchList = new Vector();
				}
				BrowserCanvas.searchEngines = searchList;
				if (BrowserCanvas.searchEngines.size() == 0) {
					BrowserCanvas.selectedSearch = -2;
					BrowserCanvas.saveSettings();
				}
				searchList = null;
				saveList("se", BrowserCanvas.searchEngines);
				if (BrowserCanvas.imageMap != null) {
					BrowserCanvas.imageMap.clear();
				}
				browser.goBack(false);
				break;
			}
			case 36:
				markedLine = lineCount;
				break;
			case 37:
			case 85:
			case 99:
			case 104:
			case 105:
			case 114:
			case 115:
			case 117:
				element = true;
				break;
			// The four strings after the two kept ones are read only to stay aligned with the
			// stream.
			case 38: {
				securityLevel = cmd.input.readByte();
				fields[7] = cmd.input.readUTF();
				fields[8] = cmd.input.readUTF();
				cmd.input.readUTF();
				cmd.input.readUTF();
				cmd.input.readUTF();
				cmd.input.readUTF();
				break;
			}
			case 40:
				region = true;
				break;
			// Closes the region; a collapsible one shows its line count as " [n]", in style 6 when
			// both the red and green bytes of the current color are below 128, else style 1. The
			// stored width is measured in the current font.
			case 41:
				regionLastLine[regionCount] = lineCount;
				if (collapsibleRegion) {
					// item count shown after a collapsible region
					String count = new StringBuffer().append(" [").append(regionItemCount).append("]").toString();
					out.write(89);
					if ((currentColor & 0xff0000) < 8388608 && (currentColor & 0xff00) < 32768) {
						out.write(6 + fontBase);
					} else {
						out.write(1 + fontBase);
					}
					out.write(84);
					out.writeShort(measureString(count.toCharArray(), 0, count.length()));
					out.writeUTF(count);
				}
				inRegion = false;
				break;
			// Accepting the EULA on a received page of type 2 either sends the parked upload, when
			// the url ends with the given EULA path, or reloads the redirect target as an ordinary
			// page.
			case 42:
				BrowserCanvas.eulaAccepted = true;
				if (!finished && pageType == 2) {
					if (url().endsWith("eula:2d5mgdfk") && BrowserCanvas.pendingUpload != null) {
						browser.loadUrl("pu:", false, true, "", "", BrowserCanvas.pendingUpload);
						BrowserCanvas.pendingUpload = null;
					} else {
						pageType = 0;
						fields[4] = redirectUrl;
						fields[0] = redirectUrl;
						fields[3] = null;
						browser.reload(false);
					}
				}
				break;
			// Soft key: previousIndex picks the command and currentIndex 1 means the right key,
			// anything else the left; type 3 also keeps cmd.text as the phone URL.
			case 64: {
				Command command;
				switch (cmd.previousIndex) {
					case 1:
						command = Display.commands[7];
						break;
					case 2:
						command = Display.commands[11];
						break;
					case 3:
						command = Display.commands[5];
						callPage = true;
						display.phoneUrl = cmd.text;
						break;
					case 4:
						command = Display.commands[6];
						break;
					default:
						command = Display.commands[17];
						break;
				}
				if (cmd.currentIndex == 1) {
					rightCommand = command;
				} else {
					leftCommand = command;
				}
				break;
			}
			// A name equal to fragment records its line unless reloading, and puts the view in
			// fragment mode only when its mode was 0.
			case 65:
				anchorRows[anchorCount] = lineCount;
				anchorNames[anchorCount] = cmd.label;
				if (cmd.label != null && browser != null && cmd.label.equals(fragment) && !reload) {
					fragmentLine = lineCount;
					if (browser.bufferedBytes == 0) {
						browser.bufferedBytes = BrowserCanvas.modeFragment;
					}
				}
				anchorCount = (short) (anchorCount + 1);
				break;
			case 66:
				out.write(66);
				flushLine();
				break;
			case 68:
				out.write(68);
				out.writeInt(cmd.currentIndex);
				currentColor = cmd.currentIndex;
				break;
			// Closes the innermost link: its end line drops by one when the current line is still
			// empty, and its end offset is the current size.
			case 69:
				out.write(69);
				if (linkDepth >= 0 && linkDepth < linkStack.length) {
					lineEnds[linkStack[linkDepth]] = lineCount;
					if (lineWidth == 0) {
						lineEnds[linkStack[linkDepth]]--;
					}
					itemEnds[linkStack[linkDepth]] = buffer.size();
					linkDepth--;
				}
				break;
			case 70:
				formAction = cmd.text;
				formMethod = cmd.currentIndex;
				formCount++;
				writeForm(true);
				break;
			// 71 and 103 share one layout; only 103 keeps the entry in searchList, 71 is read to
			// stay aligned.
			case 71:
			case 103: {
				byte[] icon = new byte[cmd.input.readUnsignedShort()];
				cmd.input.readFully(icon);
				String link = cmd.input.readUTF();
				String name = cmd.input.readUTF();
				Object[] engine;
				(engine = new Object[4])[2] = icon;
				engine[1] = name;
				engine[0] = link;
				if (cmd.command == 103) {
					if (searchList == null) {
						searchList = new Vector();
					}
					searchList.addElement(engine);
				}
				break;
			}
			// Images: 73 carries data and 74 only a size. checkFlush may end the line before, and
			// a true result ends it after. lineStart is 1 when lineWidth is 0 and no link is open.
			case 73:
			case 74: {
				int height = cmd.previousIndex;
				int width = cmd.currentIndex;
				try {
					int wrap = checkFlush(height, width) ? 1 : 0;
					int lineStart = lineWidth == 0 && linkDepth < 0 ? 1 : 0;
					if (pendingInput != null) {
						pendingInput.imageWidth = cmd.currentIndex;
						pendingInput.imageHeight = cmd.previousIndex;
						lineEnds[pendingInput.itemIndex] = lineCount;
						itemEnds[pendingInput.itemIndex] = buffer.size();
						pendingInput = null;
					}
					if (cmd.command == 73) {
						byte extra = 0;
						if (BrowserCanvas.specialPageId(url()) != -1) {
							extra = cmd.input.readByte();
						}
						// Grows the image arrays by 10 when the header's count was too small.
						if (imageCount >= images.length || imageCount >= imageOffsets.length) {
							imageCap += 10;
							Image[] grown = new Image[imageCap];
							System.arraycopy(images, 0, grown, 0, images.length);
							images = grown;
							imageOffsets = BrowserCanvas.grow(imageOffsets, imageCap);
						}
						imageOffsets[imageCount] = buffer.size();
						// A flagged 73 is the page icon: its data goes to fields[2] with only the
						// index counted, and the method returns before the line is measured or
						// lastCommand is updated.
						if (!cmd.flagged) {
							out.write(73);
							out.writeShort(cmd.currentIndex);
							out.writeShort(cmd.previousIndex);
							out.writeShort(imageCount);
							// Flags byte: bit 0 the wrap flag, bit 1 lineStart, plus the extra
							// byte read on local pages.
							out.write(wrap | lineStart << 1 | extra);
							BrowserCanvas.writeShort(0, scratch, 0);
							out.write(scratch, 0, 2);
							out.writeInt(cmd.currentItem);
						}
						if (cmd.flagged) {
							byte[] data = new byte[cmd.currentItem];
							cmd.input.readFully(data);
							fields[2] = data;
							imageCount++;
							return;
						}
						// The data is copied through scratch in chunks of up to 1536 bytes.
						int read;
						for (int remaining = cmd.currentItem; remaining > 0; remaining -= read) {
							read = cmd.input.read(scratch, 0, Math.min(remaining, scratch.length));
							out.write(scratch, 0, read);
						}
						imageCount++;
					} else {
						out.write(74);
						out.writeShort(cmd.currentIndex);
						out.writeShort(cmd.previousIndex);
					}
					updateLineHeight((short) cmd.previousIndex);
					// An image at a line start adds its width minus browser.leftMargin.
					lineWidth += cmd.currentIndex - (lineStart != 0 ? browser.leftMargin : 0);
					if (wrap != 0) {
						flushLine();
					}
				} catch (Throwable t) {
					// Out of memory releases one unit of cached memory; any throwable drops the
					// rest of the image.
					if (t instanceof OutOfMemoryError) {
						display.releaseMemory(1);
					}
				}
				break;
			}
			// Reference to a built-in or cached image. Width counts plus 4, without the 4 at a
			// line start: a 12 wide reference adds 16 mid-line and 12 first.
			case 75: {
				byte extra = 0;
				if (BrowserCanvas.specialPageId(url()) != -1) {
					extra = cmd.input.readByte();
				}
				int wrap = checkFlush(cmd.previousIndex, cmd.currentIndex) ? 1 : 0;
				out.write(75);
				out.writeShort(cmd.currentIndex);
				out.writeShort(cmd.previousIndex);
				out.writeShort(cmd.currentItem);
				int lineStart = lineWidth == 0 && linkDepth < 0 ? 1 : 0;
				updateLineHeight((short) cmd.previousIndex);
				lineWidth += cmd.currentIndex + 4 + lineStart * -4;
				out.write(wrap | lineStart << 1 | extra);
				if (wrap != 0) {
					flushLine();
				}
				break;
			}
			// Link-type items are pushed on linkStack, recorded as items and written with a short
			// byte length and the UTF-encoded target, which linkTarget reads back.
			case 76:
			case 80:
			case 87:
			case 90:
			case 94:
			case 109: {
				linkDepth++;
				if (linkDepth >= 0 && linkDepth < linkStack.length) {
					linkStack[linkDepth] = itemCount;
				}
				addItem(buffer.size());
				out.write(cmd.command);
				int length;
				BrowserCanvas.writeShort(
						(short) (length = BrowserCanvas.encodeUtf(cmd.chars, 0, cmd.flingSpeed, scratch, 2, false)),
						scratch, 0);
				out.write(scratch, 0, length + 2);
				break;
			}
			case 77:
				display.storeValue(1, cmd.text, cmd.label);
				break;
			case 81:
				out.write(81);
				break;
			// Rule: forced onto its own line of height 3; lineWidth++ keeps flushLine from
			// skipping it.
			case 82:
				flushLine();
				out.write(82);
				out.writeInt(cmd.currentIndex);
				lineWidth++;
				updateLineHeight(3);
				flushLine();
				break;
			// Defines a font in the next slot and selects it.
			case 83:
				setFontSpec(cmd.bottomIndex, cmd.styleColor, nextFont);
				fontIndex = nextFont;
				sameFont = false;
				nextFont++;
				break;
			case 84:
				writeChars(cmd.command, cmd.chars, 0, cmd.flingSpeed, true);
				break;
			// Empty line of height 5: ends the current line first, then adds one.
			case 86:
				flushLine();
				lineWidth++;
				updateLineHeight(5);
				flushLine();
				break;
			case 88: {
				byte[] data = new byte[cmd.currentItem];
				cmd.input.readFully(data);
				iconData = data;
				break;
			}
			// Selects a slot only when it exists.
			case 89:
			case 121:
				if (cmd.currentItem < fonts.length) {
					fontIndex = cmd.currentItem;
					sameFont = false;
				}
				break;
			case 102:
				writeForm(false);
				break;
			// Stores a value; indexes 0 and 1 are saved at once, and out-of-range indexes are
			// ignored.
			case 107: {
				int index = cmd.currentIndex;
				String value = cmd.text;
				if (index < 0 || index >= BrowserCanvas.storedValues.length) {
					break;
				}
				if (BrowserCanvas.storedValues[index] == null || !BrowserCanvas.storedValues[index].equals(value)) {
					BrowserCanvas.storedValues[index] = value;
					if (index < 2) {
						BrowserCanvas.saveSettings();
					}
				}
				break;
			}
			// Adds an option to the latest attribute, so an element must come first.
			case 111:
				attributes[attributeCount - 1].addOption(cmd.text, cmd.label, cmd.flagOn);
				break;
			case 112:
				constraints = TextField.PASSWORD;
				element = true;
				break;
			// Thin line: unlike 86 it does not end the line first, so on a line with content it
			// only gives that line at least height 1 and ends it.
			case 118:
				lineWidth++;
				updateLineHeight(1);
				flushLine();
				break;
			case 120:
				switch (cmd.currentIndex) {
					case 0:
						constraints = TextField.ANY;
						break;
					case 1:
						constraints = TextField.NUMERIC;
						break;
					case 2:
						constraints = TextField.PHONENUMBER;
						break;
					case 3:
						constraints = TextField.URL;
						break;
					default:
						break;
				}
				element = true;
				break;
			case 122:
				lineWidth += cmd.currentIndex;
				writeSpace(cmd.currentIndex);
				break;
			// Collapsible region: if the previous region ended on this line, the line is ended
			// first. Room for " [mmmm]" in the bold style is reserved for the count written at 41.
			case 123:
				if (regionCount >= 0 && lineCount == regionLastLine[regionCount]) {
					if (lineWidth < 1) {
						lineWidth = 1;
					}
					flushLine();
				}
				lineWidth += BrowserCanvas.charsWidth(fonts[fontBase + 1], " [mmmm]".toCharArray(), 0, 7, nativeFonts);
				region = true;
				break;
			default:
				out.write(cmd.command);
				break;
		}
		// Starting a region raises regionCount, opens it to Integer.MAX_VALUE and adds 6 to the
		// line width.
		if (region) {
			regionCount++;
			regionFirstLine[regionCount] = lineCount;
			regionLastLine[regionCount] = Integer.MAX_VALUE;
			// only collapsible regions start out visible
			boolean collapsible = cmd.command == 123;
			visible[regionCount] = collapsible;
			initiallyVisible[regionCount] = collapsible;
			collapsibleRegion = collapsible;
			inRegion = true;
			if (cmd.command == 40) {
				regionItemCount = 0;
			}
			lineWidth += 6;
		}
		if (element) {
			// Upload fields are dropped without upload support, before lastCommand is updated.
			if (cmd.command == 85 && !BrowserCanvas.uploadSupported) {
				return;
			}
			// These inputs start a new line unless the previous command was 62 or 60;
			// BrowserCanvas.lastCommand is static, shared by all loaders.
			if ((cmd.command == 120 || cmd.command == 115 || cmd.command == 85) && BrowserCanvas.lastCommand != 62
					&& BrowserCanvas.lastCommand != 60) {
				flushLine();
			}
			// A label wider than what is left ends the line; otherwise its width is counted.
			if ((cmd.command == 120 || cmd.command == 117) && BrowserCanvas.lastCommand != 62) {
				Font font;
				int labelWidth = (font = BrowserCanvas.inputFont) != null && cmd.label != null
						? font.stringWidth(cmd.label) : 0;
				if (lineWidth + labelWidth <= lineLimit) {
					lineWidth += labelWidth;
				} else {
					flushLine();
				}
			}
			// After a 62 with more than half the line left, the field may use the rest. Example:
			// lineLimit 200 and lineWidth 60 leave 140, above 100, so 140 is available; otherwise
			// the whole 200 is.
			int remaining = lineLimit - lineWidth;
			int available = BrowserCanvas.lastCommand == 62 && remaining > lineLimit >> 1 ? remaining : lineLimit;
			Attribute attribute;
			if (cmd.command != 99 && cmd.command != 114) {
				if (cmd.command == 115) {
					attribute = new Attribute(cmd.command, cmd.text, cmd.label, formAction, formCount, available,
							cmd.flagOn, cmd.currentIndex);
				} else {
					attribute = new Attribute(cmd.command, cmd.text, cmd.label, formAction, formCount, available, constraints);
				}
			} else {
				attribute = new Attribute(cmd.command, cmd.text, cmd.label, formAction, cmd.flagOn, formCount,
						available, (short) cmd.currentIndex);
			}
			attribute.inputFormat = cmd.hasHit;
			if (lineWidth + attribute.width(false) > lineLimit && lineWidth > 0) {
				flushLine();
			}
			if (cmd.command == 105) {
				pendingInput = attribute;
			}
			// An attribute of kind 104 gets no item.
			if (attribute.kind != 104) {
				attribute.itemIndex = itemCount;
				addItem(buffer.size());
			}
			if (attributeCount >= attributes.length) {
				Attribute[] grown = new Attribute[attributes.length + 10];
				System.arraycopy(attributes, 0, grown, 0, attributes.length);
				attributes = grown;
			}
			attributes[attributeCount] = attribute;
			// The id is the attribute's slot and follows the tag as a short.
			attribute.id = attributeCount;
			out.write(cmd.command);
			out.writeShort(attributeCount);
			attributeCount++;
			updateLineHeight(attribute.height());
			lineWidth += attribute.width(false);
			// Text inputs end their line unless noBreakAfterInput is set.
			if (cmd.command == 120 && !noBreakAfterInput) {
				flushLine();
			}
			if (attribute.kind != 104) {
				lineEnds[lastItem] = lineCount;
				itemEnds[lastItem] = buffer.size();
			}
			if (cmd.command != 104) {
				lineHasItem = true;
			}
		}
		BrowserCanvas.lastCommand = cmd.command;
	}

	/** Ends the current line and starts a new one. */
	private void flushLine() throws IOException {
		// Ends the current line if it has width. Lines after the first of the newest region get a
		// 6 indent while they lie in it and it spans more than one line.
		if (lineWidth == 0) {
			return;
		}
		int indent = 0;
		int startWidth = 0;
		int regionFirst = regionCount >= 0 ? regionFirstLine[regionCount] : Integer.MAX_VALUE;
		int regionLast = regionCount >= 0 ? regionLastLine[regionCount] : -1;
		if (lineCount > regionFirst && lineCount <= regionLast && regionFirst != regionLast) {
			indent = 6;
			startWidth = 6;
		}
		if (lineWidth > maxLineWidth) {
			maxLineWidth = lineWidth;
		}
		sameFont = false;
		lineHeights[lineCount] += lineSpacing;
		// Alignment is skipped only for the first line of a region still open. Example: lineLimit
		// 200, lineWidth 100 and no indent give 50 centered and 100 right-aligned.
		if (!inRegion || lineCount > regionFirst) {
			switch (alignment) {
				case 0:
					lineIndents[lineCount] = indent;
					break;
				case 1:
					lineIndents[lineCount] = (short) (lineLimit - lineWidth - indent >> 1) + indent;
					break;
				case 2:
					lineIndents[lineCount] = (short) (lineLimit - lineWidth);
					break;
				default:
					break;
			}
		}
		lineIndentStart = startWidth;
		lineWidth = lineIndentStart;
		// For a collapsible region beginning on this line, the previous region's first line takes
		// this line's height: h += cur - h leaves h equal to cur.
		if (regionCount > 0 && lineCount == regionFirstLine[regionCount] && collapsibleRegion) {
			lineHeights[regionFirstLine[regionCount - 1]] += lineHeights[lineCount] - lineHeights[regionFirstLine[regionCount - 1]];
		}
		lineCount++;
		// The font and color tags written just after this offset keep items from starting exactly
		// at a later row start, which matters for findLine, which places an offset equal to a row
		// start on the line before.
		rowStarts[lineCount] = buffer.size();
		if (lineHasItem) {
			regionItemCount++;
		}
		lineHasItem = false;
		regionTruncated = false;
		flushFont();
		if (out != null) {
			out.write(68);
			out.writeInt(currentColor);
		}
	}

	/**
	 * Line of the first anchor with the name, or -1.
	 */
	public final int findName(String name) {
		int line = -1;
		if (name != null && name.length() > 0 && anchorNames != null && anchorRows != null) {
			for (int i = 0; i < anchorNames.length; i++) {
				if (name.equals(anchorNames[i])) {
					return anchorRows[i];
				}
			}
			return line;
		}
		return line;
	}

	/** Releases cached data until the given amount of memory is free. */
	public final void freeMemory(int bytes) {
		// Collects once, then releases one unit at a time until enough is free or releaseMemory
		// returns false.
		System.gc();
		long free = Runtime.getRuntime().freeMemory();
		for (boolean more = true; more && free < bytes; more = display.releaseMemory(1),
				free = Runtime.getRuntime().freeMemory()) {
		}
	}

	/** Reads the received page and lays it out. */
	private void parse(BrowserCanvas page) throws IOException {
		// Header phase: tags are read until 50 or 51; 48 sets progressTarget.
		boolean headerDone = false;
		while (!headerDone) {
			page.readTag();
			switch (page.command) {
				case 48:
					progressTarget = page.currentIndex * 10;
					break;
				case 50:
				case 51:
					headerDone = true;
					break;
				default:
					break;
			}
			if (stopped) {
				return;
			}
		}
		page.readHeader();
		// A redirect replaces url() with its target, keeps the old url in fields[4] and drops the
		// query.
		redirectUrl = page.tagName;
		if (redirectUrl != null && redirectUrl.length() > 0) {
			fields[4] = fields[0];
			fields[0] = redirectUrl;
			fields[3] = null;
		}
		setState(5);
		if (page.cacheFlag == 0) {
			quick = false;
		}
		String url = redirectUrl;
		int hash;
		if (url != null && (hash = url.indexOf('#')) != -1 && url.length() > hash + 1) {
			fragment = url.substring(hash + 1);
		}
		// the length operand of the '2' or '3' tag, which the reader keeps in scrollOffset
		contentLength = page.scrollOffset;
		// Remote pages free four times the announced buffer size before allocating.
		if (!finished) {
			freeMemory(page.bufferSize << 2);
		}
		if (!finished) {
			setState(6);
		}
		boolean allocated = false;
		// Up to four tries; after each failure the tables are released and the display recovers at
		// level 0 to 3.
		for (int i = 0; i <= 3 && !(allocated = allocate(page)); i++) {
			release();
			display.recover(i);
		}
		if (!allocated) {
			throw new OutOfMemoryError();
		}
		display.repaint();
		lastTime = System.currentTimeMillis();
		// A padding line goes first except on pages without top padding and message pages.
		if (!noTopPadding && !messagePage) {
			addEmptyLine(page);
		}
		while (page.dirty) {
			try {
				page.readTag();
			} catch (IOException e) {
				// A read error ends the body: EOF shows text 40, others text 41, nothing when
				// stopped; layout is still completed below.
				if (!stopped) {
					if (e instanceof EOFException) {
						display.showError(BrowserCanvas.text(40));
						break;
					}
					display.showError(BrowserCanvas.text(41));
				}
				break;
			} catch (OutOfMemoryError e) {
				// Out of memory while reading sets state 9 and moves on to the next tag.
				setState(9);
				continue;
			}
			if (stopped) {
				return;
			}
			// Tags handled here rather than laid out: a flagged 84 is the title, 110 a theme, 119
			// a search logo, and 126 makes the browser go back.
			if (page.flagged && page.command == 84) {
				fields[1] = new String(page.chars, 0, page.flingSpeed);
				continue;
			}
			if (page.command == 110) {
				readTheme(page.input);
				continue;
			}
			if (page.command == 119) {
				readSearchLogo(page.input);
				continue;
			}
			if (page.command == 126) {
				display.fullRepaint = true;
				browser.flagged = true;
				browser.goBack(false);
				continue;
			}
			if (page.command != 0) {
				try {
					processCommand(page);
				} catch (OutOfMemoryError e) {
					display.recover(0);
					setState(9);
					break;
				}
				// show the page while it is still loading
				if (System.currentTimeMillis() - lastTime > 500 && !finished) {
					updateLayout();
					lastTime = System.currentTimeMillis();
				}
			}
		}
		if (!noTopPadding) {
			addEmptyLine(page);
		}
		updateLayout();
		// End marker after the last line, so rowStarts holds one more entry than lines.
		rowStarts[lineCount + 1] = buffer.size();
		setState(8);
		if (!finished) {
			BrowserCanvas.saveSettings();
		}
	}

	/** Allocates the layout tables for the page; returns false if memory ran out. */
	private boolean allocate(BrowserCanvas page) {
		// Sizes every table from the header: items from anchorIndex + attributeTotal, lines from
		// leftInset, regions from viewHeight, anchors from bufferedBytes, images from imageTotal.
		// fontBase becomes rightInset, leaving that many slots below the built-in styles for page
		// fonts. Returns false on out of memory, with some tables assigned for parse to release.
		boolean result = false;
		if (page != null) {
			boolean[] initial;
			try {
				buffer = new ByteBuffer(BrowserCanvas.newBuffer(page.bufferSize));
				out = new DataOutputStream(buffer);
				int size = page.anchorIndex + page.attributeTotal;
				itemOffsets = new int[size];
				itemEnds = new int[size];
				lineBegins = new int[size];
				lineEnds = new int[size];
				selectedIndex = page.selection;
				attributes = new Attribute[page.attributeTotal];
				imageCap = page.imageTotal;
				images = new Image[imageCap];
				imageOffsets = new int[imageCap];
				anchorNames = new String[page.bufferedBytes];
				anchorRows = new int[page.bufferedBytes];
				rowStarts = new int[page.leftInset];
				lineHeights = new int[page.leftInset];
				lineIndents = new int[page.leftInset];
				lineOffsets = new int[page.leftInset];
				regionCapacity = page.viewHeight;
				visible = new boolean[regionCapacity];
				initial = new boolean[regionCapacity];
			} catch (OutOfMemoryError e) {
				return false;
			}
			initiallyVisible = initial;
			for (int i = 0; i < regionCapacity; i++) {
				visible[i] = false;
				initiallyVisible[i] = false;
			}
			try {
				regionFirstLine = new int[regionCapacity];
				regionLastLine = new int[regionCapacity];
				fields[5] = new Short((short) page.viewWidth);
				fields[6] = new Short((short) page.pageCount);
				fontBase = page.rightInset;
				initFonts(page.rightInset + 13);
				if (page.rightInset > 0) {
					nextFont = 0;
				} else {
					nextFont = 13;
				}
				rowStarts[0] = buffer.size();
			} catch (OutOfMemoryError e) {
				return false;
			}
			currentColor = 16777215;
			return true;
		}
		return result;
	}

	/** Writes text, wrapping it over as many lines as needed. */
	private void writeChars(int command, char[] chars, int offset, int length, boolean first) throws IOException {
		// stopAfter is 1 on the heading line of a collapsible region, where only one piece is
		// written.
		int stopAfter = collapsibleRegion && inRegion && lineCount == regionFirstLine[regionCount] ? 1 : 0;
		if (regionTruncated) {
			return;
		}
		// A line never begins with a space.
		if (lineWidth == lineIndentStart && chars[offset] == ' ') {
			offset++;
			length--;
		}
		int count = fitChars(chars, offset, length);
		if (count > 0) {
			lineHasItem = true;
		}
		if (count == 0) {
			// the heading line of a collapsible region is not wrapped
			if (stopAfter != 0) {
				regionTruncated = true;
				return;
			}
			flushLine();
		} else {
			if (fontIndex != -1 && fonts != null && fonts[fontIndex] != null) {
				updateLineHeight(BrowserCanvas.textHeight(fonts[fontIndex], nativeFonts));
				alignment = fontAlignments[fontIndex];
			}
			if (first) {
				flushFont();
			}
			// Text tag: command, short pixel width, short byte length and the UTF bytes, built in
			// scratch at offsets 0, 2 and 4.
			out.write(command);
			int encoded = BrowserCanvas.encodeUtf(chars, offset, count, scratch, 4, false);
			BrowserCanvas.writeShort((short) measureString(chars, offset, count), scratch, 0);
			BrowserCanvas.writeShort((short) encoded, scratch, 2);
			out.write(scratch, 0, encoded + 4);
			offset += count;
		}
		// The rest goes on following lines with first false, so no extra font tag is written;
		// flushLine already restates it.
		if (count < length && stopAfter == 0) {
			writeChars(command, chars, offset, length - count, false);
		}
	}

	/** Returns how many characters fit on the current line, adding their width to it. */
	private int fitChars(char[] chars, int offset, int length) {
		// Words end at a space or just after a hyphen, and a leading space belongs to the word.
		int remaining = length;
		int pos = offset;
		if (lineWidth >= lineLimit) {
			return 0;
		}
		while (remaining > 0) {
			int word;
			if (chars[pos] == ' ') {
				word = 1;
			} else {
				word = 0;
			}
			for (; word < remaining && chars[pos + word] != ' '; word++) {
				if (chars[pos + word] == '-') {
					word++;
					break;
				}
			}
			int wordWidth = measureString(chars, pos, word);
			lineWidth += wordWidth;
			if (lineWidth > lineLimit) {
				// A word wider than a whole line is split: the count is estimated in proportion,
				// then corrected one character at a time. Example: lineLimit 100 and a
				// 10-character word 250 wide give 10 * 40 / 100 = 4 characters to start with.
				if (lineIndentStart + wordWidth > lineLimit) {
					// the word is longer than a line, so it is split
					lineWidth -= wordWidth;
					int fit = word * (lineLimit * 100 / wordWidth) / 100;
					int fitWidth = measureString(chars, pos, fit);
					while (lineWidth + fitWidth < lineLimit) {
						fitWidth += measureString(chars, pos + fit, 1);
						fit++;
					}
					while (lineWidth + fitWidth > lineLimit) {
						fit--;
						fitWidth -= measureString(chars, pos + fit, 1);
					}
					lineWidth += fitWidth;
					return length - remaining + fit;
				}
				// Otherwise the word moves to the next line and only the characters before it
				// count.
				lineWidth -= wordWidth;
				return length - remaining;
			}
			remaining -= word;
			pos += word;
		}
		return length;
	}

	/**
	 * Target of a link-type tag at the offset, decoded from its length-prefixed UTF bytes into the
	 * shared charBuffer under its lock; any other tag gives null.
	 */
	public final String linkTarget(int offset) {
		if (content != null && offset >= 0 && offset < content.length && (content[offset] == 76 || content[offset] == 87
				|| content[offset] == 94 || content[offset] == 80 || content[offset] == 109 || content[offset] == 90)) {
			int textLength = BrowserCanvas.readShort(content, offset + 1);
			synchronized (BrowserCanvas.charBuffer) {
				int count = BrowserCanvas.decodeUtf(content, offset + 3, textLength, BrowserCanvas.charBuffer);
				return new String(BrowserCanvas.charBuffer, 0, count);
			}
		}
		return null;
	}

	/** Returns the line at the given y position. */
	public final int lineIndex(int y) {
		int position = Math.abs(y);
		int top = 0;
		for (int i = 0; i <= lineCount; i++) {
			int bottom = lineOffsets[i];
			if (position >= top && position <= bottom) {
				return i;
			}
			top = bottom;
		}
		return -1;
	}

	/** Returns the line that contains the given code offset. */
	public final int findLine(int offset) {
		int a = 0;
		int b = lineCount;
		while (b - a > 1) {
			int mid = b + a >>> 1;
			if (rowStarts[mid] < offset) {
				a = mid;
				continue;
			}
			b = mid;
		}
		if (rowStarts[b] < offset) {
			return b;
		}
		return a;
	}

	/**
	 * First item after pos on a visible line; wrapping searches once more from 0.
	 */
	public final int nextItem(int pos, boolean wrapping) {
		if (itemEnds == null) {
			return -1;
		}
		for (int i = 0; i < itemCount; i++) {
			int nextItem;
			if ((nextItem = itemOffsets[i]) > pos && isVisible(findLine(nextItem))) {
				return nextItem;
			}
		}
		if (wrapping) {
			return nextItem(0, false);
		}
		return -1;
	}

	/** Returns the index of the item at the given code offset, or -1. */
	public final int findItemIndex(int offset) {
		// Binary search for the last item at or before offset, relying on itemOffsets rising as
		// items are appended; only an exact match is returned.
		if (content != null && offset >= 0 && offset <= content.length) {
			int high = itemCount;
			int low = -1;
			while (high - low > 1) {
				int mid = high + low >>> 1;
				if (itemOffsets[mid] > offset) {
					high = mid;
					continue;
				}
				low = mid;
			}
			if (low != -1 && itemOffsets[low] == offset) {
				return low;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Last item before pos on a visible line; wrapping searches once more from the end of content.
	 */
	public final int previousItem(int pos, boolean wrapping) {
		for (int i = itemCount - 1; i >= 0; i--) {
			int previous;
			if ((previous = itemOffsets[i]) < pos && isVisible(findLine(previous))) {
				return previous;
			}
		}
		if (wrapping && content != null) {
			return previousItem(content.length, false);
		}
		return -1;
	}

	/**
	 * Lines outside every region are visible.
	 */
	public final boolean isVisible(int line) {
		int match;
		if ((match = findRegion(line)) == -1) {
			return true;
		}
		return visible[match];
	}

	/**
	 * Returns the tag byte as a signed value.
	 */
	public final int tagAt(int offset) {
		if (content != null && offset >= 0 && offset < content.length) {
			return content[offset];
		}
		return -1;
	}

	/** Shows or hides the region that contains the line. */
	public final void setExpanded(int offset, boolean show) {
		// offset is taken as a line index, as findRegion expects.
		int match;
		if ((match = findRegion(offset)) == -1) {
			return;
		}
		if (visible[match] == show) {
			return;
		}
		visible[match] = show;
		int maxLine = regionLastLine[match];
		int height = 0;
		for (int i = regionFirstLine[match]; i <= lineCount; i++) {
			if (i <= maxLine) {
				if (show) {
					height += lineHeights[i];
				} else {
					height += -lineHeights[i];
				}
			}
			lineOffsets[i] += height;
		}
		contentHeight = lineOffsets[lineCount];
		// After hiding, a view left beyond the shortened end is moved so the bottom fills it, or
		// to the top when the page is shorter than the view.
		if (!show) {
			int top = lineIndex(browser.scrollOffset);
			if (top < 0 || lineOffsets[lineCount] - lineOffsets[top] < browser.viewHeight) {
				if (contentHeight > browser.viewHeight) {
					browser.scrollOffset = browser.viewHeight - contentHeight;
				} else {
					browser.scrollOffset = 0;
				}
			}
		}
		browser.cacheValid = false;
		display.repaint();
	}

	/** Reads a list of entries from the record store or from a resource. */
	public static Vector loadList(boolean fromStore, String name, int resource) {
		// Store lists hold one record per entry: "eurls" records are single strings, others start
		// with an index byte that is skipped, and "h1" records are 14-slot entries with a string
		// in slot 3. Resource lists start with a count byte.
		Vector list = null;
		DataInputStream input = null;
		int extended = 0;
		Vector records = null;
		try {
			int count;
			if (fromStore) {
				if ((count = (records = BrowserCanvas.readRecords(name)).size()) == 0) {
					return null;
				}
				extended = name.equals("h1") ? 1 : 0;
			} else {
				count = (input = BrowserCanvas.openStream(resource)).readUnsignedByte();
			}
			list = new Vector(count);
			for (int i = 0; i < count; i++) {
				if (fromStore) {
					input = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
				}
				if (fromStore && name.equals("eurls")) {
					list.addElement(input.readUTF());
					continue;
				}
				if (fromStore) {
					input.read();
				}
				Object[] entry;
				(entry = new Object[extended * 10 + 4])[0] = input.readUTF();
				entry[1] = input.readUTF();
				byte[] icon = new byte[input.readShort()];
				input.readFully(icon);
				entry[2] = icon;
				if (extended != 0) {
					entry[3] = input.readUTF();
				} else {
					entry[3] = new Byte(input.readByte());
				}
				// Call and upload entries are kept only when supported, with their text replaced.
				if (entry[1].equals("o:X")) {
					if (!BrowserCanvas.callSupported) {
						continue;
					}
					entry[1] = BrowserCanvas.text(102);
				} else if (entry[0].equals("o:u")) {
					if (!BrowserCanvas.uploadSupported) {
						continue;
					}
					entry[1] = BrowserCanvas.text(146);
				}
				list.addElement(entry);
			}
			return list;
		} catch (IOException e) {
			// An I/O error returns the entries read so far.
			return list;
		} finally {
			BrowserCanvas.closeQuietly(input);
		}
	}

	/** Writes a list of entries to the record store, retrying once after freeing memory. */
	public static boolean saveList(String name, Vector list) {
		// Each entry is written as index byte, url, title or url, icon length and bytes, and slot
		// 3 as a string (empty for null) or byte. A failed save triggers recovery and one more
		// attempt, so at most two are made.
		boolean saved = false;
		if (name != null && list != null) {
			boolean retry = false;
			int attempts = 0;
			Vector records = new Vector(list.size());
			while (retry ? attempts < 2 : attempts < 1) {
				records.removeAllElements();
				try {
					for (int i = 0; i < list.size(); i++) {
						ByteBuffer record = new ByteBuffer();
						DataOutputStream output = new DataOutputStream(record);
						if (name.equals("eurls")) {
							output.writeUTF((String) list.elementAt(i));
						} else {
							Object[] entry = (Object[]) list.elementAt(i);
							output.write(i);
							output.writeUTF((String) entry[0]);
							output.writeUTF(entry[1] != null ? (String) entry[1] : (String) entry[0]);
							byte[] icon;
							if ((icon = (byte[]) entry[2]) == null) {
								output.writeShort(0);
							} else {
								output.writeShort(icon.length);
								output.write(icon);
							}
							if (entry[3] == null) {
								output.writeUTF("");
							} else if (entry[3] instanceof String) {
								output.writeUTF((String) entry[3]);
							} else {
								output.writeByte(((Byte) entry[3]).byteValue());
							}
						}
						records.addElement(record.getBytes());
					}
					if (!(saved = BrowserCanvas.saveRecords(name, null, records))) {
						retry = true;
						BrowserCanvas.mainCanvas.recover(1);
					}
					attempts++;
				} catch (IOException e) {
					retry = true;
					attempts++;
				}
			}
			return saved;
		}
		return false;
	}

	/** Throws any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the throwable is thrown unchanged whatever its type;
		// callers write throw rethrow(x) to end the statement.
		throw (T) thrown;
	}

	/** Whether the page is still being fetched or read. */
	public final boolean isLoading() {
		// States 1 to 6 cover the fetch and the reading of the page, and 12 the check before it.
		return state >= 1 && state <= 6 || state == 12;
	}

	/** Id of the page, compared with the view's saved focus; the layout of a page has none. */
	public int pageId;
	/** Where the view's last field message is drawn. */
	public int position;
	/** Whether the page has nothing to show yet. */
	public boolean noContent;
}
