package sms;

public interface SmsListener {
	/** Called on the sender's thread before the message goes out. */
	public void awaitResult();

	/**
	 * Called after the message went out; cancelSend on any failure.
	 */
	public void recordSent();

	public void cancelSend();
}
