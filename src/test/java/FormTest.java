import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
	private static final int DOWN = -2, FIRE = -5;
	private static ProxyStub proxy;
	private static Display canvas;
	private static BrowserCanvas view;

	@BeforeClass
	public static void startProxy() throws Exception {
		proxy = new ProxyStub(0, new File("stubs/site")).start();
		canvas = Emulator.start();
		view = canvas.currentView;
		BrowserCanvas.serverUrl = "socket://127.0.0.1:" + proxy.port();
	}

	@AfterClass
	public static void stopProxy() throws Exception {
		proxy.stop();
	}

	/** Moves the focus down to the field with the given name and kind. */
	static Attribute focus(String name, int kind) {
		for (int i = 0; i < 100; i++) {
			int item = view.currentItem;
			if (item >= 0 && view.loader.tagAt(item) == kind && view.attributeAt(item).name.equals(name)) {
				return view.attributeAt(item);
			}
			canvas.keyPressed(DOWN);
		}
		throw new AssertionError("no field " + name);
	}

	/** Types into the input box that the select key opened for the focused field, and presses OK. */
	static void type(String text) throws InterruptedException {
		Attribute field = view.attributeAt(view.currentItem);
		for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof InputBox
				&& ((InputBox) canvas.display.getCurrent()).field == field); i++) {
			Thread.sleep(20);
		}
		TextBox box = (TextBox) canvas.display.getCurrent();
		box.setString(text);
		canvas.commandAction(Display.commands[10], box);
	}

	@Test
	public void filledFieldsAreSentAndEchoed() throws Exception {
		ProxyPageTest.open("127.0.0.1/form", "http://127.0.0.1/form");
		focus("name", 120);
		canvas.keyPressed(FIRE);
		type("Ann Lee");
		assertEquals("Ann Lee", view.attributeAt(view.currentItem).value);
		focus("age", 120);
		canvas.keyPressed(FIRE);
		type("42");
		focus("agree", 99);
		canvas.keyPressed(FIRE);
		focus("color", 114);
		canvas.keyPressed(DOWN);
		Attribute blue = focus("color", 114);
		canvas.keyPressed(FIRE);
		assertTrue(blue.checked);
		focus("size", 115);
		canvas.keyPressed(FIRE);
		Emulator.waitFor(BrowserCanvas.localUrl(118));
		canvas.keyPressed(DOWN);
		canvas.keyPressed(DOWN);
		canvas.keyPressed(FIRE);
		Emulator.waitFor("http://127.0.0.1/form");
		focus("go", 117);
		canvas.keyPressed(FIRE);
		String echoed = ProxyPageTest.words(Emulator.waitFor("http://127.0.0.1/echo"));
		for (String line : new String[] { "name: Ann Lee", "age: 42", "secret: ", "from: form-page", "agree: yes",
				"color: blue", "size: l", "langs: en", "go: Send" }) {
			assertTrue(line + " in " + echoed, echoed.indexOf(line + "\n") != -1);
		}
		assertFalse(echoed, echoed.indexOf("color: red") != -1);
	}

	@Test
	public void photoIsTakenAndUploaded() throws Exception {
		ProxyPageTest.open("127.0.0.1/form", "http://127.0.0.1/form");
		Attribute upload = focus("photo", 85);
		canvas.keyPressed(FIRE);
		Emulator.waitFor(BrowserCanvas.localUrl(117));
		for (int i = 0; i < 100 && BrowserCanvas.icons[2] == null; i++) {
			Thread.sleep(20);
		}
		assertEquals(64, BrowserCanvas.icons[2].getWidth());
		canvas.commandAction(Display.commands[10], canvas);
		Emulator.waitFor("http://127.0.0.1/form");
		assertEquals(canvas.camera.data, upload.data);
		focus("pic", 105);
		canvas.keyPressed(FIRE);
		String echoed = ProxyPageTest.words(Emulator.waitFor("http://127.0.0.1/echo"));
		assertTrue(echoed, echoed.indexOf("photo: " + upload.data.length + " bytes uploaded") != -1);
		assertTrue(echoed, echoed.indexOf("pic: ") != -1);
	}
}
