package sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends on its own thread, started by the first send; later sends wake it again.
 */
public final class SmsSender implements Runnable {
	public boolean started;
	private SmsListener listener;
	private String number, text;

	public SmsSender(SmsListener listener) {
		this.listener = listener;
	}

	/**
	 * start true creates a new thread; otherwise notify wakes the waiting one.
	 */
	public final synchronized void send(String number, String text, boolean start) {
		this.number = number;
		this.text = text;
		if (start) {
			started = true;
			new Thread(this).start();
		} else
			notify();
	}

	public final void run() {
		while (true) {
			String to, body;
			synchronized (this) {
				// The loop guards against wakeups with no new number.
				while (number == null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				to = number;
				body = text;
				// Clearing the number under the lock lets the next send be seen. A second send
				// before the worker takes the first overwrites it.
				number = null;
			}
			listener.awaitResult();
			MessageConnection connection = null;
			try {
				connection = (MessageConnection) Connector.open("sms://" + to);
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(body);
				connection.send(message);
				listener.recordSent();
			} catch (Throwable e) {
				listener.cancelSend();
			}
			// Closed in its own try, because a failed open leaves connection null.
			try {
				connection.close();
			} catch (Throwable e) {
			}
		}
	}
}
