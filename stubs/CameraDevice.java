import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/** Stand-in for the phone's camera: each snapshot is a freshly drawn 64x48 PNG picture. */
public final class CameraDevice implements VideoControl {
	/** How many snapshots were taken: each one is drawn in another blue. */
	public static int taken;

	public byte[] getSnapshot(String encoding) {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | (taken * 40 & 255));
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		taken++;
		return png.toByteArray();
	}
}
