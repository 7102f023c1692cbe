/*
 * Fills in and sends the form page with key presses, then checks what the echo page shows. It also
 * covers the photo upload field: taking a photo, showing it, replacing it, uploading it and
 * converting a photo that is not PNG. The tests share one Display and view from Emulator.start.
 * The photo helpers go to local page 117 and poll icons[2], the image that page shows, and corner
 * reads a single pixel to tell two photos apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
	private static Display canvas;
	private static BrowserCanvas view;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
		view = canvas.currentView;
	}


	@Test
	public void filledFieldsAreSentAndEchoed() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		Emulator.focus("name", 120);
		Emulator.key(Emulator.FIRE);
		Emulator.type("Ann Lee");
		// The value is already in the field when type returns, because the command has run on the
		// event thread.
		assertEquals("Ann Lee", view.attributeAt(view.currentItem).value);
		Emulator.focus("age", 120);
		Emulator.key(Emulator.FIRE);
		Emulator.type("42");
		Emulator.focus("agree", 99);
		Emulator.key(Emulator.FIRE);
		Emulator.focus("color", 114);
		// Focus first lands on the first color radio, and DOWN moves to the next one, which FIRE
		// then checks.
		Emulator.key(Emulator.DOWN);
		Attribute blue = Emulator.focus("color", 114);
		Emulator.key(Emulator.FIRE);
		assertTrue(blue.checked);
		Emulator.focus("size", 115);
		Emulator.key(Emulator.FIRE);
		// Local page 118 lists the options. DOWN moves off the option chosen so far, and FIRE
		// picks the next one, l here, returning to the form.
		Emulator.waitFor(BrowserCanvas.localUrl(118));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("http://127.0.0.1/form");
		Emulator.focus("go", 117);
		Emulator.key(Emulator.FIRE);
		// The expected address keeps the fields in page order. Secret is sent empty, from keeps
		// its preset value, and the space in Ann Lee becomes %20.
		String echoed = Emulator.words(Emulator.waitFor("http://127.0.0.1/echo?name=Ann%20Lee&age=42&secret="
				+ "&from=form-page&agree=yes&color=blue&size=l&langs=en&go=Send"));
		for (String line : new String[] { "name: Ann Lee", "age: 42", "secret: ", "from: form-page", "agree: yes",
				"color: blue", "size: l", "langs: en", "go: Send" }) {
			assertTrue(line + " in " + echoed, echoed.indexOf(line + "\n") != -1);
		}
		// Only the checked radio of the color group is sent.
		assertFalse(echoed, echoed.indexOf("color: red") != -1);
	}

	@Test
	public void aChoiceListStartsOnTheChosenOption() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		Emulator.focus("size", 115);
		Emulator.key(Emulator.FIRE);
		PageLoader list = Emulator.waitFor(BrowserCanvas.localUrl(118));
		// The list starts focused on the option already chosen, whose link ends in /1.
		assertTrue(list.linkTarget(Emulator.focused()).endsWith("/1"));
	}

	@Test
	public void photoIsTakenAndUploaded() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		Attribute upload = Emulator.focus("photo", 85);
		assertEquals(64, photo().getWidth());
		byte[] photo = canvas.camera.data;
		// Command 10 hands the photo to the field and returns to the form. assertEquals on arrays
		// compares references, so the field must hold the very array that the camera had.
		Emulator.command(10, canvas);
		Emulator.waitFor("http://127.0.0.1/form");
		assertEquals(photo, upload.data);
		Emulator.focus("pic", 105);
		Emulator.key(Emulator.FIRE);
		// The address carries photo and pic empty, and the echo page reports the upload by its
		// byte count.
		String echoed = Emulator.words(Emulator.waitFor("http://127.0.0.1/echo?photo=&pic="));
		assertTrue(echoed, echoed.indexOf("photo: " + upload.data.length + " bytes uploaded") != -1);
		assertTrue(echoed, echoed.indexOf("pic: ") != -1);
	}

	/** Opens the photo page of the upload field and waits for the photo that it shows. */
	static Image photo() throws Exception {
		Emulator.focus("photo", 85);
		Emulator.key(Emulator.FIRE);
		return shownPhoto();
	}

	/** Waits for the photo page and the photo that it shows. */
	static Image shownPhoto() throws Exception {
		Emulator.waitFor(BrowserCanvas.localUrl(117));
		// icons[2] is filled once the image is ready, after up to 2 seconds of polling.
		for (int i = 0; i < 100 && BrowserCanvas.icons[2] == null; i++) {
			Thread.sleep(20);
		}
		return BrowserCanvas.icons[2];
	}

	static int corner(Image image) {
		int[] rgb = new int[1];
		// Only the top-left pixel is read, as an ARGB int.
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	@Test
	public void aSecondPhotoIsShownInsteadOfTheFirst() throws Exception {
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		Image first = photo();
		// Command 11 leaves the photo page for the form, and opening it again shows the camera's
		// current data.
		Emulator.command(11, canvas);
		Emulator.waitFor("http://127.0.0.1/form");
		Image second = photo();
		assertEquals(corner(Image.createImage(canvas.camera.data, 0, canvas.camera.data.length)), corner(second));
		assertTrue(corner(first) != corner(second));
		Emulator.command(11, canvas);
		Emulator.waitFor("http://127.0.0.1/form");
	}

	@Test
	public void thePhotoOfTheUploadBookmarkIsSentToThePhotoAddress() throws Exception {
		// Without a form field, sending from the photo page leads to the pu: address.
		canvas.navigate(BrowserCanvas.localUrl(117));
		shownPhoto();
		int size = canvas.camera.data.length;
		Emulator.command(10, canvas);
		String page = Emulator.words(Emulator.waitFor("pu:"));
		assertTrue(page, page.indexOf("photo: " + size + " bytes uploaded") != -1);
	}

	@Test
	public void aPhotoThatIsNotPngIsConvertedFirst() throws Exception {
		java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(picture, "jpg", jpeg);
		Emulator.open("127.0.0.1/form", "http://127.0.0.1/form");
		// A Camera tied to the photo field is given JPEG bytes from ImageIO, and icons[2] is
		// cleared so that the wait sees the new image.
		canvas.camera = new Camera(canvas, Emulator.focus("photo", 85));
		canvas.camera.data = jpeg.toByteArray();
		BrowserCanvas.icons[2] = null;
		canvas.navigate(BrowserCanvas.localUrl(117));
		shownPhoto();
		// Showing the photo replaced the camera data, whose first byte is now -119, while the 40
		// by 30 size is kept.
		assertEquals(-119, canvas.camera.data[0]);
		assertEquals(40, BrowserCanvas.icons[2].getWidth());
		assertEquals(30, canvas.camera.height);
		Emulator.command(11, canvas);
		Emulator.waitFor("http://127.0.0.1/form");
	}
}
