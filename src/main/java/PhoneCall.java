import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Asks the phone to dial a number, or sends it a text message; a phone that cannot is reported. */
public final class PhoneCall extends Thread {
	private Display owner;
	private String number;
	private String message;
	private boolean sms;

	public PhoneCall(Display owner, String number, String message, boolean sms) {
		this.owner = owner;
		this.number = number;
		this.message = message;
		this.sms = sms;
	}

	public void run() {
		try {
			if (sms) {
				MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
				TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				text.setPayloadText(message);
				connection.send(text);
				connection.close();
			} else {
				owner.midlet.platformRequest("tel:" + number);
			}
		} catch (Exception e) {
			owner.showError(BrowserCanvas.text(92));
		}
	}
}
