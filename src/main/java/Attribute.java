/*
 * Holds one form field's state and derives from it the query text it sends, the text it shows, its
 * size on the line and its drawing. The kind code picks the branch in each method. The option
 * constructor sizes the option arrays, and addOption fills them in order. Layout can call width
 * and height first, and draw then uses the same values.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A form field of a page: text, password, checkbox, radio, select, submit, hidden or upload. */
public final class Attribute {
	/**
	 * Selects the behaviour everywhere: 115 joins its chosen options, 112 shows stars, 99 and 114
	 * draw a box or circle, and 104 takes no room.
	 */
	public int kind;
	public String name;
	public String value;
	public String action;
	public int group;
	public int constraints;
	public boolean checked;
	public int index;
	public int id;
	public int itemIndex;
	public int imageWidth, imageHeight;
	public Object inputFormat;
	public boolean readOnly, visible;
	public int offsetY;
	public byte[] data;
	public boolean multiple;
	public int optionCount;
	public String[] optionLabels, optionValues;
	public boolean[] selected, choices;
	public String cachedText;
	/**
	 * Width that kinds with no rule of their own fill, less 2 and never under 20.
	 */
	private int maxWidth;

	public Attribute(int kind, String name, String value, String formAction, int form, int width, int constraints) {
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.action = formAction;
		this.group = form;
		this.maxWidth = width;
		this.constraints = constraints;
	}

	/**
	 * The optionCount parameter only sizes the arrays; the field starts at 0 and is counted up by
	 * addOption.
	 */
	public Attribute(int kind, String name, String label, String formAction, int form, int width, boolean multiple,
			int optionCount) {
		this(kind, name, label, formAction, form, width, 0);
		this.multiple = multiple;
		optionLabels = new String[optionCount];
		optionValues = new String[optionCount];
		selected = new boolean[optionCount];
	}

	public Attribute(int kind, String name, String value, String formAction, boolean checked, int form, int width,
			short index) {
		this(kind, name, value, formAction, form, width, 0);
		this.checked = checked;
		this.index = index;
	}

	public void addOption(String label, String value, boolean isSelected) {
		// More calls than the size given to the constructor overflow these arrays.
		optionLabels[optionCount] = label;
		optionValues[optionCount] = value;
		selected[optionCount++] = isSelected;
		cachedText = null;
	}

	/** A fresh, unselected choice list. */
	public void reset() {
		// Sized by the options added so far, so it belongs after the addOption calls.
		choices = new boolean[optionCount];
	}

	public String getLabel() {
		return name;
	}

	/** name=value for the query, both escaped; a select gives one pair per chosen option. */
	public String format() {
		// Options a and c chosen under name n give "n=a&n=c"; none chosen gives an empty string.
		if (kind == 115) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < optionCount; i++) {
				if (selected[i]) {
					b.append(b.length() == 0 ? "" : "&").append(BrowserCanvas.convertUrl(name, true, true)).append('=')
							.append(BrowserCanvas.convertUrl(optionValues[i], true, true));
				}
			}
			return b.toString();
		}
		// A null value still sends the pair, as "name=".
		return BrowserCanvas.convertUrl(name, true, true) + "=" + BrowserCanvas.convertUrl(value == null ? "" : value, true, true);
	}

	private String shown() {
		if (kind == 115) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < optionCount; i++) {
				if (selected[i]) {
					b.append(b.length() == 0 ? "" : ", ").append(optionLabels[i]);
				}
			}
			return cachedText = b.toString();
		}
		if (kind == 112) {
			StringBuffer stars = new StringBuffer();
			// Needs a non-null value, unlike the fallback below.
			for (int i = 0; i < value.length(); i++) {
				stars.append('*');
			}
			return stars.toString();
		}
		if (kind == 37) {
			// Shows field 1 of the selected search engine, or nothing when there is none.
			Object engine = BrowserCanvas.searchEngineField(BrowserCanvas.selectedSearch, 1);
			return engine == null ? "" : (String) engine;
		}
		return value == null ? "" : value;
	}

	/** The width on the line; a hidden field takes none, and an image submit that of its image. */
	public int width(boolean focus) {
		Font f = BrowserCanvas.plainFont;
		if (kind == 104 || kind == 105) {
			return kind == 104 ? 0 : imageWidth;
		}
		if (kind == 99 || kind == 114) {
			return f.getHeight() + 2;
		}
		if (kind == 117 || kind == 105) {
			return f.stringWidth(shown()) + 10;
		}
		if (kind == 85) {
			return f.stringWidth(name) + 10;
		}
		// A width of 100 gives 98, and one of 10 gives the floor of 20.
		return Math.max(20, maxWidth - 2);
	}

	public int height() {
		if (kind == 104 || kind == 105) {
			return kind == 104 ? 0 : imageHeight;
		}
		return BrowserCanvas.plainFont.getHeight() + 6;
	}

	public void draw(Graphics g, int x, int y, int lineHeight) {
		if (kind == 104 || kind == 105) {
			return;
		}
		Font f = BrowserCanvas.plainFont;
		int w = width(false);
		int h = height();
		y += lineHeight - h >> 1;
		g.setFont(f);
		if (kind == 99 || kind == 114) {
			int s = f.getHeight() - 2;
			g.setColor(0xffffff);
			g.fillRect(x + 2, y + 3, s, s);
			g.setColor(0x000000);
			if (kind == 99) {
				g.drawRect(x + 2, y + 3, s, s);
			} else {
				g.drawArc(x + 2, y + 3, s, s, 0, 360);
			}
			if (checked) {
				// Fills the mark 3 pixels inside the outline.
				g.fillRect(x + 5, y + 6, s - 5, s - 5);
			}
			return;
		}
		boolean button = kind == 117 || kind == 105 || kind == 85;
		g.setColor(button ? 0xd8d8d8 : 0xffffff);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0x808080);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(0x000000);
		// The clip is saved and put back, so long text stays inside the box and later drawing is
		// not cut.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x + 3, y, w - 6, h);
		g.drawString(kind == 85 ? name : shown(), x + (button ? 5 : 4), y + 3, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
}
