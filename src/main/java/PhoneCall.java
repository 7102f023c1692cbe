/** Asks the phone to dial a number; a phone that cannot is reported on the canvas. */
public final class PhoneCall extends Thread {
	private Display owner;
	private String number;
	private String message;

	public PhoneCall(Display owner, String number, String message, boolean unused) {
		this.owner = owner;
		this.number = number;
		this.message = message;
	}

	public void run() {
		try {
			owner.midlet.platformRequest("tel:" + number);
		} catch (Exception e) {
			owner.showError(message + " " + BrowserCanvas.text(92));
		}
	}
}
