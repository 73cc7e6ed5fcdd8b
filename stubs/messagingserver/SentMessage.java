/*
 * Stand-in for the app's messaging server, which can't be had: a message it holds for one recipient.
 * The copies of one send, one per recipient, share its server id.
 */
package messagingserver;

import java.util.List;

public final class SentMessage {
	public final long id;
	public final String from;
	public final String to;
	public final String subject;
	public final String text;
	/** The group the message was sent to, 0 for a one-to-one message. */
	public final long groupId;
	public final long date;
	/** Seconds the message may live, -1 for no limit. */
	final long ttl;
	final List<Store.FilePart> files;
	/** It also went to the recipient as an SMS. */
	boolean hadSmsFallback;
	boolean confirmed;
	long readDate;

	SentMessage(long id, String from, String to, String subject, String text, long groupId, long date, long ttl,
			List<Store.FilePart> files) {
		this.id = id;
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.text = text;
		this.groupId = groupId;
		this.date = date;
		this.ttl = ttl;
		this.files = files;
	}

	/** True once the recipient's inbox request confirmed it; it is not returned again. */
	public boolean isConfirmed() {
		synchronized (Store.class) {
			return confirmed;
		}
	}

	/** True once the recipient sent the read operation for it. */
	public boolean isRead() {
		synchronized (Store.class) {
			return readDate != 0;
		}
	}
}
