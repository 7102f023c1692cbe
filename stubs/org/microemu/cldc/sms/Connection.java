package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS sending (MicroEmulator opens "sms://" through this class and has no
 * messaging of its own): it records each sent text message, as "address: text", and prints it.
 * On the run and test classpath only.
 */
public class Connection implements MessageConnection, ClosedConnection {
	/** Every message sent so far. */
	public static final List<String> sent = new ArrayList<String>();
	private String address;

	public javax.microedition.io.Connection open(String name) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		return new TextMessage() {
			private String text, address = to;

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String data) {
				text = data;
			}

			public String getAddress() {
				return address;
			}

			public void setAddress(String addr) {
				address = addr;
			}

			public Date getTimestamp() {
				return null;
			}
		};
	}

	public void send(Message message) throws IOException {
		String record = message.getAddress() + ": " + ((TextMessage) message).getPayloadText();
		synchronized (sent) {
			sent.add(record);
		}
		System.out.println("SMS sent to " + record);
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("this stand-in only sends");
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
