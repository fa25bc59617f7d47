/*
 * Stand-in for the phone's SMS service (WMA, JSR 120), which can't be had on a desktop.
 * MicroEmulator's Connector loads this class for "sms://" addresses; the build puts it ahead of
 * the empty one in microemu-jsr-120. An address without a phone number is refused, as a phone's
 * service does. A sent message goes to an outbox the user can see: one line
 * "SMS to <address>: <text>" on standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!name.matches("sms://\\+?[0-9]+(:[0-9]+)?")) {
			throw new IllegalArgumentException("no phone number in " + name);
		}
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("no incoming messages");
	}

	public void send(Message message) throws IOException {
		if (address == null) {
			throw new IOException("connection closed");
		}
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("no incoming messages");
	}

	public void close() throws IOException {
		address = null;
	}

	/** A text message addressed to one number. */
	private static final class Text implements TextMessage {

		private String address;

		private String text;

		private final Date timestamp = new Date();

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
