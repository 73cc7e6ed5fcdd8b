package com.tm.mms.TeleMessageClientApp.pdu;

/**
 * An outgoing MMS (m-send-req): recipients, subject, date in seconds and the body.
 */
public class SendReq {

	private EncodedStringValue[] mTo;
	private EncodedStringValue mSubject;
	private long mDate;
	private PduBody mBody;

	public SendReq() {
	}

	public EncodedStringValue[] getTo() {
		return mTo;
	}

	public void setTo(EncodedStringValue[] to) {
		mTo = to;
	}

	public EncodedStringValue getSubject() {
		return mSubject;
	}

	public void setSubject(EncodedStringValue subject) {
		mSubject = subject;
	}

	/**
	 * Seconds since the epoch.
	 */
	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public PduBody getBody() {
		return mBody;
	}

	public void setBody(PduBody body) {
		mBody = body;
	}
}
