package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/** Stand-in for the video control of the phone's camera (MicroEmulator has none). Test and run classpath only. */
public interface VideoControl extends Control {
	byte[] getSnapshot(String encoding) throws MediaException;
}
