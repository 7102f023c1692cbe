import javax.microedition.lcdui.TextBox;

/** The text box that edits a form field. */
public final class InputBox extends TextBox {
	public Attribute field;

	public InputBox(String title, String text, int maxSize, int constraints, Attribute field) {
		super(title, text, maxSize, constraints);
		this.field = field;
	}
}
