/*
 * sendMessage checks the request, moves the stored message to the outbox and encodes the request
 * with makeSendReqPdu. It writes the PDU to a cache file named after the outbox row id, then
 * passes SmsManager a file-provider Uri and a PendingIntent for MmsSentReceiver that carries the
 * outbox Uri and the file path. All encoding helpers append to a ByteArrayOutputStream: the
 * headers go in a fixed order, then comes a multipart body in which each part is prefixed by its
 * header and data lengths. A failure after the move deletes the file and is thrown as
 * MmsException, and the moved row stays in the outbox.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pdu.EncodedStringValue;
import com.tm.mms.TeleMessageClientApp.pdu.PduBody;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a stored MMS through SmsManager (Android 5.1 and later): the message moves to the outbox,
 * its m-send-req PDU is written to a file and handed over through the app's file provider, since
 * the phone's MMS service can not read the app's files itself; MmsSentReceiver then marks it sent
 * and deletes the file.
 */
public class MmsMessageSenderNew {

	private static final String TAG = "MmsMessageSenderNew";

	/**
	 * The file provider that serves the PDU files in the cache folder.
	 */
	static final String PDU_FILES_AUTHORITY = "com.tm.mms.TeleMessageClientApp.transaction.pdufiles";

	/**
	 * Header field codes and values of the MMS encapsulation (WAP-209).
	 */
	private static final int HEADER_CONTENT_TYPE = 0x84;
	private static final int HEADER_DATE = 0x85;
	private static final int HEADER_DELIVERY_REPORT = 0x86;
	private static final int HEADER_FROM = 0x89;
	private static final int HEADER_MESSAGE_CLASS = 0x8A;
	private static final int HEADER_MESSAGE_TYPE = 0x8C;
	private static final int HEADER_MMS_VERSION = 0x8D;
	private static final int HEADER_PRIORITY = 0x8F;
	private static final int HEADER_READ_REPORT = 0x90;
	private static final int HEADER_SUBJECT = 0x96;
	private static final int HEADER_TO = 0x97;
	private static final int HEADER_TRANSACTION_ID = 0x98;

	private static final int MESSAGE_TYPE_SEND_REQ = 0x80;
	private static final int MMS_VERSION_1_2 = 0x92;
	private static final int INSERT_ADDRESS_TOKEN = 0x81;
	private static final int MESSAGE_CLASS_PERSONAL = 0x80;
	private static final int VALUE_NO = 0x81;
	private static final int PRIORITY_NORMAL = 0x81;

	/**
	 * Part headers and well-known content types (WSP).
	 */
	private static final int PART_CONTENT_LOCATION = 0x8E;
	private static final int PART_CONTENT_ID = 0xC0;
	private static final int PARAM_CHARSET = 0x81;
	private static final int PARAM_NAME = 0x85;
	private static final int CONTENT_TYPE_TEXT_PLAIN = 0x83;
	private static final int CONTENT_TYPE_MULTIPART_MIXED = 0xA3;

	private final Context mContext;
	private final SendReq mSendReq;
	private final Uri mMessageUri;

	/**
	 * @param messageUri where sendReq is stored (PduPersister.persist)
	 */
	public MmsMessageSenderNew(Context context, SendReq sendReq, Uri messageUri) {
		mContext = context;
		mSendReq = sendReq;
		mMessageUri = messageUri;
	}

	/**
	 * @return true when SmsManager took the message; the result comes to MmsSentReceiver
	 */
	public boolean sendMessage() throws MmsException {
		// Both checks run before the move, so a rejected request leaves the stored message where
		// it was.
		if (mMessageUri == null || mSendReq == null) {
			throw new MmsException("Null message uri or request.");
		}
		EncodedStringValue[] to = mSendReq.getTo();
		if (to == null || to.length == 0) {
			throw new MmsException("No recipient.");
		}

		Uri outboxUri = PduPersister.getPduPersister(mContext).move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);
		// The outbox row id names the file and is the PendingIntent request code, so messages in
		// flight get separate files and intents; for example, row 42 gives send.42.dat.
		long msgId = ContentUris.parseId(outboxUri);

		File file = new File(mContext.getCacheDir(), "send." + msgId + ".dat");
		FileOutputStream fos = null;
		try {
			byte[] pdu = makeSendReqPdu(mContext, mSendReq, msgId);
			fos = new FileOutputStream(file);
			fos.write(pdu);
		} catch (IOException e) {
			Log.e(TAG, "sendMessage: cannot write the PDU of " + outboxUri, e);
			// The file may be partly written; deleting it leaves nothing stale in the cache.
			file.delete();
			throw new MmsException("Cannot write the PDU: " + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}

		Intent sent = new Intent(MmsSentReceiver.MMS_SENT, null, mContext, MmsSentReceiver.class);
		sent.putExtra(MmsSentReceiver.EXTRA_CONTENT_URI, outboxUri.toString());
		sent.putExtra(MmsSentReceiver.EXTRA_FILE_PATH, file.getPath());
		// Distinct request codes keep the intents of different messages apart, and
		// FLAG_UPDATE_CURRENT refreshes the extras when an id comes again. FLAG_MUTABLE lets the
		// system add the result extras to the broadcast.
		PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, (int) msgId, sent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		try {
			// The two nulls are the location URL and the config overrides, so the carrier defaults
			// apply.
			SmsManager.getDefault().sendMultimediaMessage(mContext,
					FileProvider.getUriForFile(mContext, PDU_FILES_AUTHORITY, file), null, null, sentIntent);
		} catch (Exception e) {
			Log.e(TAG, "sendMessage: SmsManager refused " + outboxUri, e);
			// Once SmsManager refuses, MmsSentReceiver will never get the file, so it is deleted
			// here.
			file.delete();
			throw new MmsException("SmsManager refused the message: " + e.getMessage());
		}
		Log.d(TAG, "sendMessage: " + outboxUri + " handed to SmsManager");
		return true;
	}

	/**
	 * Encodes the request as an m-send-req PDU with a multipart/mixed body.
	 */
	static byte[] makeSendReqPdu(Context context, SendReq req, long msgId) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		out.write(HEADER_MESSAGE_TYPE);
		out.write(MESSAGE_TYPE_SEND_REQ);
		out.write(HEADER_TRANSACTION_ID);
		// The transaction id is "T", the current time in hex and the row id; for example, time
		// 0x1a2b and id 42 give "T1a2b42".
		writeTextString(out, "T" + Long.toHexString(System.currentTimeMillis()) + msgId);
		out.write(HEADER_MMS_VERSION);
		out.write(MMS_VERSION_1_2);

		// The stored date is in seconds, so a missing (zero) date is replaced by the current time
		// converted to seconds.
		long date = req.getDate() > 0 ? req.getDate() : System.currentTimeMillis() / 1000L;
		out.write(HEADER_DATE);
		writeLongInteger(out, date);

		// The network fills in the sender.
		out.write(HEADER_FROM);
		// 1 is the value length of From, which holds only the insert-address token.
		out.write(1);
		out.write(INSERT_ADDRESS_TOKEN);

		EncodedStringValue[] to = req.getTo();
		if (to != null) {
			for (EncodedStringValue v : to) {
				String address = v.getString();
				// Empty recipients are skipped, not encoded.
				if (TextUtils.isEmpty(address)) {
					continue;
				}
				if (!Telephony.Mms.isEmailAddress(address)) {
					// Phone numbers get the type suffix, so "+15551234567" becomes
					// "+15551234567/TYPE=PLMN"; e-mail addresses are sent unchanged.
					address = address + "/TYPE=PLMN";
				}
				out.write(HEADER_TO);
				writeEncodedString(out, new EncodedStringValue(address));
			}
		}
		if (req.getSubject() != null) {
			out.write(HEADER_SUBJECT);
			writeEncodedString(out, req.getSubject());
		}
		out.write(HEADER_MESSAGE_CLASS);
		out.write(MESSAGE_CLASS_PERSONAL);
		out.write(HEADER_PRIORITY);
		out.write(PRIORITY_NORMAL);
		out.write(HEADER_DELIVERY_REPORT);
		out.write(VALUE_NO);
		out.write(HEADER_READ_REPORT);
		out.write(VALUE_NO);

		// Content-Type comes last; the body follows it.
		out.write(HEADER_CONTENT_TYPE);
		out.write(CONTENT_TYPE_MULTIPART_MIXED);

		PduBody body = req.getBody();
		// A null body gives zero parts, so the PDU ends with an empty multipart.
		int count = body == null ? 0 : body.getPartsNum();
		writeUintvar(out, count);
		for (int i = 0; i < count; i++) {
			writePart(context, out, body.getPart(i));
		}
		return out.toByteArray();
	}

	/**
	 * The part headers are built in their own stream because their length must be written before
	 * them. Each part is written as header length, data length, headers, then data.
	 */
	private static void writePart(Context context, ByteArrayOutputStream out, PduBody.Part part) throws IOException {
		String contentType = part.contentType == null ? "application/octet-stream" : part.contentType;
		ByteArrayOutputStream headers = new ByteArrayOutputStream();

		// Content type, with the charset of text and the name of others.
		ByteArrayOutputStream ct = new ByteArrayOutputStream();
		if ("text/plain".equals(contentType)) {
			ct.write(CONTENT_TYPE_TEXT_PLAIN);
			// A text part without a charset is labelled UTF-8.
			int charset = part.charset == 0 ? EncodedStringValue.CHARSET_UTF8 : part.charset;
			ct.write(PARAM_CHARSET);
			writeInteger(ct, charset);
		} else {
			writeTextString(ct, contentType);
			if (!TextUtils.isEmpty(part.name)) {
				ct.write(PARAM_NAME);
				writeTextString(ct, part.name);
			}
		}
		// The content type may carry a parameter, so it is written as a value length followed by
		// the type and the parameter.
		writeValueLength(headers, ct.size());
		ct.writeTo(headers);

		// The content location falls back to the part name, which is skipped when both are empty.
		String location = part.contentLocation != null ? part.contentLocation : part.name;
		if (!TextUtils.isEmpty(location)) {
			headers.write(PART_CONTENT_LOCATION);
			writeTextString(headers, location);
		}
		if (!TextUtils.isEmpty(part.contentId)) {
			headers.write(PART_CONTENT_ID);
			headers.write('"');
			// The id is wrapped in angle brackets unless it already starts with "<". It follows
			// the quote byte and ends with a 0 byte.
			String cid = part.contentId.startsWith("<") ? part.contentId : "<" + part.contentId + ">";
			headers.write(cid.getBytes("ISO-8859-1"));
			headers.write(0);
		}

		byte[] data = readPartData(context, part);
		writeUintvar(out, headers.size());
		writeUintvar(out, data.length);
		headers.writeTo(out);
		out.write(data);
	}

	private static byte[] readPartData(Context context, PduBody.Part part) throws IOException {
		// Inline data takes precedence over dataUri; a part with neither is written with zero
		// bytes of data.
		if (part.data != null) {
			return part.data;
		}
		if (part.dataUri == null) {
			return new byte[0];
		}
		InputStream is = context.getContentResolver().openInputStream(part.dataUri);
		// openInputStream may return null; turning that into IOException makes sendMessage report
		// it as MmsException.
		if (is == null) {
			throw new IOException("No data at " + part.dataUri);
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				data.write(buffer, 0, len);
			}
			return data.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * This writes 7 bits per byte, most significant group first, with the high bit set on every
	 * byte but the last. For example, 300 gives 0x82 0x2C, and values below 128 take a single
	 * byte.
	 */
	static void writeUintvar(ByteArrayOutputStream out, long value) {
		int shift = 0;
		long v = value;
		while ((v >>> 7) != 0) {
			v >>>= 7;
			shift += 7;
		}
		while (shift > 0) {
			out.write((int) (((value >>> shift) & 0x7F) | 0x80));
			shift -= 7;
		}
		out.write((int) (value & 0x7F));
	}

	private static void writeValueLength(ByteArrayOutputStream out, int length) {
		// Lengths 0 to 30 fit one byte; 31 says a uintvar follows, so 200 gives 31, 0x81, 0x48.
		if (length < 31) {
			out.write(length);
		} else {
			out.write(31);
			writeUintvar(out, length);
		}
	}

	private static void writeTextString(ByteArrayOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		// Text that starts with a byte of 0x80 or above gets a 0x7F prefix so it is not read as a
		// code. Every string ends with a 0 byte.
		if (bytes.length > 0 && (bytes[0] & 0xFF) >= 0x80) {
			out.write(0x7F);
		}
		out.write(bytes);
		out.write(0);
	}

	/**
	 * A short integer below 128, otherwise a long integer.
	 */
	private static void writeInteger(ByteArrayOutputStream out, long value) {
		// A short integer is the value with its high bit set, so 3 becomes 0x83.
		if (value < 0x80) {
			out.write((int) (value | 0x80));
		} else {
			writeLongInteger(out, value);
		}
	}

	private static void writeLongInteger(ByteArrayOutputStream out, long value) {
		// A byte count comes first, then the value's bytes big-endian without leading zero bytes.
		// For example, 0x1234 gives 02 12 34, and zero still takes one byte.
		int size = 0;
		long v = value;
		do {
			v >>>= 8;
			size++;
		} while (v != 0);
		out.write(size);
		for (int i = size - 1; i >= 0; i--) {
			out.write((int) ((value >>> (i * 8)) & 0xFF));
		}
	}

	/**
	 * Plain text when it is ASCII in UTF-8, otherwise the charset and the text.
	 */
	private static void writeEncodedString(ByteArrayOutputStream out, EncodedStringValue value) throws IOException {
		byte[] text = value.getTextString();
		boolean ascii = true;
		for (byte b : text) {
			if ((b & 0xFF) >= 0x80) {
				ascii = false;
				break;
			}
		}
		// Only ASCII text marked UTF-8 goes as a plain text string. Everything else is written as
		// value length, charset, an optional 0x7F prefix, the text and a 0 byte.
		if (ascii && value.getCharacterSet() == EncodedStringValue.CHARSET_UTF8) {
			writeTextString(out, new String(text, "US-ASCII"));
			return;
		}
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		writeInteger(encoded, value.getCharacterSet());
		if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
			encoded.write(0x7F);
		}
		encoded.write(text);
		encoded.write(0);
		writeValueLength(out, encoded.size());
		encoded.writeTo(out);
	}
}
