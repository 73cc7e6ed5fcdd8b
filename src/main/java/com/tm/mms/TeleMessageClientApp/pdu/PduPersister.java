/*
 * Stores outgoing messages in the MMS provider and reads them back. persist first inserts the pdu
 * row into a box Uri, then adds one addr row per recipient and one part row per body part, writing
 * non-text content into the new part's stream. load rebuilds a SendReq from those same three
 * tables, and move only rewrites msg_box. getPduPersister hands out one shared instance built on
 * the application context, and box Uris map to msg_box numbers through a static table keyed by
 * their string form.
 */
package com.tm.mms.TeleMessageClientApp.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes outgoing MMS messages to the MMS provider and reads them back: the pdu row, its
 * addresses (content://mms/ID/addr) and its parts (content://mms/ID/part).
 */
public class PduPersister {

	private static final String TAG = "PduPersister";

	/**
	 * Values of the pdu columns m_type, v, pri and of the addr column type.
	 */
	public static final int MESSAGE_TYPE_SEND_REQ = 128;
	private static final int MMS_VERSION_1_2 = 18;
	private static final int PRIORITY_NORMAL = 129;
	private static final int ADDRESS_TYPE_TO = 151;
	/**
	 * Stored as ct_t on every persisted message, whatever parts its body holds.
	 */
	private static final String CONTENT_TYPE_MULTIPART_RELATED = "application/vnd.wap.multipart.related";

	/**
	 * Keyed by the exact Uri string, so a lookup must use the same form; getMessageBox strips the
	 * query to get it.
	 */
	private static final HashMap<String, Integer> MESSAGE_BOX_MAP = new HashMap<String, Integer>();

	static {
		MESSAGE_BOX_MAP.put(Telephony.Mms.Inbox.CONTENT_URI.toString(), 1);
		MESSAGE_BOX_MAP.put(Telephony.Mms.Sent.CONTENT_URI.toString(), 2);
		MESSAGE_BOX_MAP.put(Telephony.Mms.Draft.CONTENT_URI.toString(), 3);
		MESSAGE_BOX_MAP.put(Telephony.Mms.Outbox.CONTENT_URI.toString(), 4);
	}

	/**
	 * Created lazily under the class lock in getPduPersister and reused afterwards.
	 */
	private static PduPersister sPersister;

	private final Context mContext;
	private final ContentResolver mContentResolver;

	private PduPersister(Context context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	public static synchronized PduPersister getPduPersister(Context context) {
		if (sPersister == null) {
			// The application context keeps the shared instance from holding on to the caller's
			// shorter-lived context.
			sPersister = new PduPersister(context.getApplicationContext());
		}
		return sPersister;
	}

	/**
	 * The msg_box value of a box Uri (inbox 1, sent 2, drafts 3, outbox 4), or null when the Uri
	 * is not one of them. Query parameters are ignored.
	 */
	public static Integer getMessageBox(Uri uri) {
		if (uri == null) {
			return null;
		}
		String plain = uri.buildUpon().clearQuery().build().toString();
		return MESSAGE_BOX_MAP.get(plain);
	}

	/**
	 * Stores the request as a new message in the box of uri and returns the message Uri under
	 * that box.
	 */
	public Uri persist(SendReq sendReq, Uri uri) throws MmsException {
		// Checked before any insert, so a bad destination leaves the provider untouched.
		Integer msgBox = getMessageBox(uri);
		if (msgBox == null) {
			throw new MmsException("Bad destination, must be one of content://mms/inbox, content://mms/sent, "
					+ "content://mms/drafts, content://mms/outbox.");
		}

		ContentValues values = new ContentValues();
		values.put("m_type", MESSAGE_TYPE_SEND_REQ);
		values.put("v", MMS_VERSION_1_2);
		values.put("ct_t", CONTENT_TYPE_MULTIPART_RELATED);
		values.put("msg_box", msgBox);
		values.put("pri", PRIORITY_NORMAL);
		values.put("read", 1);
		values.put("seen", 1);
		long date = sendReq.getDate();
		// The date is in seconds; with no positive date in the request, the current milliseconds
		// divided by 1000 are used.
		values.put("date", date > 0 ? date : System.currentTimeMillis() / 1000L);

		EncodedStringValue subject = sendReq.getSubject();
		if (subject != null) {
			values.put("sub", subject.getString());
			values.put("sub_cs", subject.getCharacterSet());
		}

		// The set drops duplicates and empty addresses, so the thread lookup sees each recipient
		// once; the addr rows below still come from the full array.
		Set<String> recipients = new HashSet<String>();
		EncodedStringValue[] to = sendReq.getTo();
		if (to != null) {
			for (EncodedStringValue v : to) {
				if (v != null && !TextUtils.isEmpty(v.getString())) {
					recipients.add(v.getString());
				}
			}
		}
		if (!recipients.isEmpty()) {
			values.put("thread_id", Telephony.Threads.getOrCreateThreadId(mContext, recipients, false));
		}

		// The pdu row must exist first, because its id forms the addr and part Uris used below.
		Uri res = SqliteWrapper.insert(mContext, mContentResolver, uri, values);
		if (res == null) {
			throw new MmsException("persist() failed: return null.");
		}
		long msgId = ContentUris.parseId(res);
		// parseId gives -1 when the returned Uri does not end in a number.
		if (msgId < 0) {
			throw new MmsException("persist() failed: no message id in " + res);
		}

		// Every non-null entry gets an addr row, empty strings and duplicates included; insert
		// results are not checked here.
		if (to != null) {
			Uri addrUri = Uri.parse("content://mms/" + msgId + "/addr");
			for (EncodedStringValue v : to) {
				if (v == null) {
					continue;
				}
				ContentValues addr = new ContentValues(3);
				addr.put("address", v.getString());
				addr.put("charset", v.getCharacterSet());
				addr.put("type", ADDRESS_TYPE_TO);
				SqliteWrapper.insert(mContext, mContentResolver, addrUri, addr);
			}
		}

		PduBody body = sendReq.getBody();
		if (body != null) {
			// Parts are written in body order; a failing part throws and leaves the rows already
			// inserted in place.
			for (int i = 0; i < body.getPartsNum(); i++) {
				persistPart(body.getPart(i), msgId);
			}
		}

		return ContentUris.withAppendedId(uri, msgId);
	}

	private void persistPart(PduBody.Part part, long msgId) throws MmsException {
		Uri partUri = Uri.parse("content://mms/" + msgId + "/part");
		String contentType = part.contentType == null ? "application/octet-stream" : part.contentType;

		ContentValues values = new ContentValues(8);
		values.put("seq", 0);
		values.put("ct", contentType);
		if (part.name != null) {
			values.put("name", part.name);
		}
		if (part.contentId != null) {
			values.put("cid", part.contentId);
		}
		if (part.contentLocation != null) {
			values.put("cl", part.contentLocation);
		}
		// 0 means no charset, so the chset column is left out.
		if (part.charset != 0) {
			values.put("chset", part.charset);
		}
		// The match is exact, so a type such as "text/plain; charset=utf-8" is handled as non-text
		// and streamed by writePartData.
		boolean isText = "text/plain".equals(contentType);
		if (isText && part.data != null) {
			// The text column holds decoded text; a charset of 0 decodes the bytes as UTF-8.
			values.put("text", new EncodedStringValue(part.charset == 0
					? EncodedStringValue.CHARSET_UTF8 : part.charset, part.data).getString());
		}

		Uri res = SqliteWrapper.insert(mContext, mContentResolver, partUri, values);
		if (res == null) {
			throw new MmsException("Failed to persist part, return null.");
		}
		// A text part keeps its content only in the text column; other content goes into the new
		// part's stream, which exists only after the row insert.
		if (!isText) {
			writePartData(part, res);
		}
	}

	private void writePartData(PduBody.Part part, Uri partUri) throws MmsException {
		OutputStream os = null;
		InputStream is = null;
		try {
			os = mContentResolver.openOutputStream(partUri);
			if (os == null) {
				throw new MmsException("No output stream for " + partUri);
			}
			// Held data wins over dataUri; with neither, the stream is opened and closed with
			// nothing written.
			if (part.data != null) {
				os.write(part.data);
			} else if (part.dataUri != null) {
				is = mContentResolver.openInputStream(part.dataUri);
				if (is == null) {
					throw new MmsException("No input stream for " + part.dataUri);
				}
				byte[] buffer = new byte[8192];
				int len;
				// Copying in 8 KB chunks means the content is never held whole in memory.
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to write part data to " + partUri, e);
			throw new MmsException(e.getMessage());
		} finally {
			// Both streams are closed on every path, whether the copy ended normally or threw.
			closeQuietly(os);
			closeQuietly(is);
		}
	}

	/**
	 * Moves a message to another box (its msg_box changes) and returns its Uri under that box.
	 */
	public Uri move(Uri from, Uri to) throws MmsException {
		// Only the id of from is used; its current box is not checked.
		long msgId = ContentUris.parseId(from);
		if (msgId == -1L) {
			throw new MmsException("Error! ID of the message: -1.");
		}
		Integer msgBox = getMessageBox(to);
		if (msgBox == null) {
			throw new MmsException("Bad destination, must be one of content://mms/inbox, content://mms/sent, "
					+ "content://mms/drafts, content://mms/outbox.");
		}
		ContentValues values = new ContentValues(1);
		values.put("msg_box", msgBox);
		// The update result is not checked, so the returned Uri is built even if no row changed.
		SqliteWrapper.update(mContext, mContentResolver, from, values, null, null);
		return ContentUris.withAppendedId(to, msgId);
	}

	/**
	 * Reads a stored message back as a send request. Text parts keep their text as data, other
	 * parts point at their part Uri.
	 */
	public SendReq load(Uri uri) throws MmsException {
		long msgId = ContentUris.parseId(uri);
		if (msgId == -1L) {
			throw new MmsException("Error! ID of the message: -1.");
		}
		SendReq req = new SendReq();

		Cursor c = SqliteWrapper.query(mContext, mContentResolver, uri,
				new String[] { "sub", "sub_cs", "date" }, null, null, null);
		if (c == null) {
			throw new MmsException("Bad uri: " + uri);
		}
		try {
			if (!c.moveToFirst()) {
				throw new MmsException("Bad uri: " + uri);
			}
			String subject = c.getString(0);
			if (!TextUtils.isEmpty(subject)) {
				// The subject is rebuilt as UTF-8 from the decoded text, so the stored sub_cs is
				// not carried back.
				req.setSubject(new EncodedStringValue(subject));
			}
			req.setDate(c.getLong(2));
		} finally {
			c.close();
		}

		Cursor addr = SqliteWrapper.query(mContext, mContentResolver,
				Uri.parse("content://mms/" + msgId + "/addr"), new String[] { "address" },
				"type = ?", new String[] { String.valueOf(ADDRESS_TYPE_TO) }, null);
		if (addr != null) {
			try {
				// The array is sized from the row count and filled in cursor order; with no rows,
				// encodeStrings returns null and the request gets no recipients.
				String[] numbers = new String[addr.getCount()];
				int i = 0;
				while (addr.moveToNext()) {
					numbers[i++] = addr.getString(0);
				}
				req.setTo(EncodedStringValue.encodeStrings(numbers));
			} finally {
				addr.close();
			}
		}

		PduBody body = new PduBody();
		Cursor parts = SqliteWrapper.query(mContext, mContentResolver,
				Uri.parse("content://mms/" + msgId + "/part"),
				new String[] { "_id", "ct", "name", "cid", "cl", "chset", "text" }, null, null, null);
		if (parts != null) {
			try {
				while (parts.moveToNext()) {
					PduBody.Part part = new PduBody.Part();
					part.contentType = parts.getString(1);
					part.name = parts.getString(2);
					part.contentId = parts.getString(3);
					part.contentLocation = parts.getString(4);
					part.charset = parts.isNull(5) ? 0 : parts.getInt(5);
					// Text parts come back as UTF-8 bytes with charset 106, whatever chset was
					// stored; a null text gives empty data.
					if ("text/plain".equals(part.contentType)) {
						String text = parts.getString(6);
						part.charset = EncodedStringValue.CHARSET_UTF8;
						part.data = new EncodedStringValue(text == null ? "" : text).getTextString();
					} else {
						part.dataUri = Uri.parse("content://mms/part/" + parts.getLong(0));
					}
					body.addPart(part);
				}
			} finally {
				parts.close();
			}
		}
		req.setBody(body);
		return req;
	}

	/**
	 * Called from finally blocks, so a failing close never replaces the exception already thrown.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
