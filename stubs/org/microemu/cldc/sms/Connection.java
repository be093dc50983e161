/*
 * Stand-in for the phone's SMS service, a device that can't be had here. MicroEmulator opens
 * "sms://" through this class; it must come before microemu-jsr-120 on the class path, whose own
 * class of this name does nothing. Each message sent is printed and kept in SENT for tests.
 * A number of six digits or fewer is a premium-rate short number (billing): the send fails as
 * unpaid unless a test's own call has set PAID.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	/** "number: text" of each message sent, oldest first. */
	public static final List<String> SENT = new Vector<>();
	public static volatile boolean PAID;

	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.number = name.substring(name.indexOf("//") + 2);
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, "sms://" + number);
	}

	public Message newMessage(String type, final String address) {
		return new TextMessage() {
			private String text, to = address;

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}

			public String getAddress() {
				return to;
			}

			public void setAddress(String address) {
				to = address;
			}

			public java.util.Date getTimestamp() {
				return null;
			}
		};
	}

	/**
	 * Always 1 here, whatever the text length. The messaging API gives the number of segments the
	 * message needs.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress().substring(message.getAddress().indexOf("//") + 2);
		if (to.length() <= 6 && !PAID)
			throw new IOException("unpaid: " + to);
		String line = to + ": " + ((TextMessage) message).getPayloadText();
		System.out.println("SMS " + line);
		SENT.add(line);
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
