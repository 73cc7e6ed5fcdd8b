package com.tm.mms.TeleMessageClientApp.data.splitmsg;

/**
 * One received part of a split SMS, as it is staged in the prepared split messages table until
 * all parts of its message are there.
 */
public class PartSplitMsg {

	public String body;
	public long messageId;
	public int partIndex;
	public long threadId;
	public long time;

	public PartSplitMsg(String body, long messageId, int partIndex, long threadId, long time) {
		this.body = body;
		this.messageId = messageId;
		this.partIndex = partIndex;
		this.threadId = threadId;
		this.time = time;
	}
}
