/** What the camera's video control gives: a picture in the asked encoding (null: the default, PNG). */
public interface Snapshot {
	byte[] getSnapshot(String encoding) throws Exception;
}
