package com.tm.mms.TeleMessageClientApp.data;

/**
 * The fields of a CDMA SMS transport envelope, in the order SMSPduDataManager reads them from a
 * received PDU.
 */
public class SmsEnvelope {

	/**
	 * 0 point-to-point, 1 broadcast, 2 acknowledge.
	 */
	public int messageType;

	public int teleService;

	/**
	 * For broadcast messages, the service category (CMAS alert class).
	 */
	public int serviceCategory;

	public int bearerReply;

	public byte replySeqNo;

	public byte errorClass;

	public byte causeCode;

	/**
	 * The bearer data: a run of subparameters, each an 8-bit id, an 8-bit length and its body.
	 */
	public byte[] bearerData;

	public SmsEnvelope() {
	}
}
