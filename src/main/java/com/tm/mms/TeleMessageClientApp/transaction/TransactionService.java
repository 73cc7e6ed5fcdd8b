/*
 * Each start intent is queued as a Message on one worker HandlerThread, with the intent in obj and
 * the startId in arg1, and handleMessage dispatches it. retrieve reads the message's content
 * location, marks it downloading, and asks SmsManager to download into a cache file. The
 * PendingIntent it passes restarts this service with ACTION_DOWNLOADED, the message Uri and the
 * file path. handleDownloaded parses that file with RetrieveConf and writes the header columns,
 * the sender address and every kept part into the mms provider, then updates the new-message
 * indicator. mPending counts queued intents, and the service stops itself when the count drops to
 * zero.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pdu.EncodedStringValue;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Runs MMS transactions one at a time: downloading a received MMS (type 1, the message Uri in
 * "uri") through SmsManager and storing its content, and sending a stored one (type 2).
 */
public class TransactionService extends Service {

	private static final String TAG = "TransactionService";

	public static final String EXTRA_URI = "uri";
	public static final String EXTRA_TYPE = "type";

	public static final int TYPE_RETRIEVE = 1;
	public static final int TYPE_SEND = 2;

	/**
	 * SmsManager's download result comes back to this service with this action.
	 */
	private static final String ACTION_DOWNLOADED = "com.tm.mms.TeleMessageClientApp.transaction.MMS_DOWNLOADED";
	/**
	 * Set by retrieve on the download-result intent and read back by handleDownloaded to find the
	 * cache file.
	 */
	private static final String EXTRA_FILE_PATH = "file_path";

	/**
	 * Values of the pdu column st while downloading, and of m_type.
	 */
	private static final int STATUS_DOWNLOADING = 0x81;
	private static final int STATUS_TRANSIENT_FAILURE = 0x82;
	private static final int STATUS_PERMANENT_FAILURE = 0x87;
	private static final int MESSAGE_TYPE_RETRIEVE_CONF = 132;
	private static final int ADDRESS_TYPE_FROM = 137;

	/**
	 * Created in onCreate on its own HandlerThread, so downloads, parsing and provider writes stay
	 * off the main thread.
	 */
	private ServiceHandler mServiceHandler;
	/**
	 * Intents queued but not yet handled. onStartCommand (main thread) and handleMessage (worker
	 * thread) both change it, so each change holds the service's monitor.
	 */
	private int mPending = 0;

	private final class ServiceHandler extends Handler {
		ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			// Any failure is logged and swallowed, so the decrement below still runs and the
			// service can stop.
			try {
				// The action is checked first because a download result carries EXTRA_URI but no
				// EXTRA_TYPE and would otherwise fall to the unknown-type branch.
				if (ACTION_DOWNLOADED.equals(intent.getAction())) {
					handleDownloaded(intent);
				} else {
					int type = intent.getIntExtra(EXTRA_TYPE, -1);
					String uri = intent.getStringExtra(EXTRA_URI);
					if (TextUtils.isEmpty(uri)) {
						Log.e(TAG, "no message uri");
					} else if (type == TYPE_RETRIEVE) {
						retrieve(Uri.parse(uri));
					} else if (type == TYPE_SEND) {
						send(Uri.parse(uri));
					} else {
						Log.e(TAG, "unknown transaction type " + type);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "transaction failed", e);
			}
			// Two queued intents: the first finished one leaves mPending at 1 and nothing stops;
			// the second brings it to 0 and calls stopSelf with its startId. Android ignores that
			// call if a newer start was delivered.
			synchronized (TransactionService.this) {
				mPending--;
				if (mPending <= 0) {
					stopSelf(msg.arg1);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		mServiceHandler = new ServiceHandler(thread.getLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no work and is never counted in mPending, so it stops at once with
		// its own startId.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Counted before posting, so the worker's decrement cannot reach zero before this intent
		// is handled.
		synchronized (this) {
			mPending++;
		}
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Ends the worker thread; any messages still queued are dropped.
		mServiceHandler.getLooper().quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void send(Uri uri) throws Exception {
		// Loads the stored PDU at uri and hands it, with the uri, to MmsMessageSenderNew.
		PduPersister persister = PduPersister.getPduPersister(this);
		new MmsMessageSenderNew(this, persister.load(uri), uri).sendMessage();
	}

	/**
	 * Asks SmsManager to download the MMS from its content location into a file, which the phone's
	 * MMS service writes through the app's file provider.
	 */
	private void retrieve(Uri uri) {
		String location = null;
		Cursor c = SqliteWrapper.query(this, getContentResolver(), uri, new String[] { "ct_l" }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					location = c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		// Without a content location nothing can be fetched, so this is marked as a permanent
		// failure.
		if (TextUtils.isEmpty(location)) {
			Log.e(TAG, "retrieve: no content location for " + uri);
			setStatus(uri, STATUS_PERMANENT_FAILURE);
			return;
		}
		setStatus(uri, STATUS_DOWNLOADING);

		long msgId = ContentUris.parseId(uri);
		// One file per message id, e.g. id 42 gives download.42.dat. A leftover from an earlier
		// attempt is deleted so it is not read as this result.
		File file = new File(getCacheDir(), "download." + msgId + ".dat");
		file.delete();
		Intent downloaded = new Intent(this, TransactionService.class);
		downloaded.setAction(ACTION_DOWNLOADED);
		downloaded.putExtra(EXTRA_URI, uri.toString());
		downloaded.putExtra(EXTRA_FILE_PATH, file.getPath());
		// The message id as request code keeps each message's PendingIntent distinct, so
		// FLAG_UPDATE_CURRENT only refreshes extras of the same message. FLAG_MUTABLE lets
		// SmsManager add its result extras.
		PendingIntent pi = PendingIntent.getService(this, (int) msgId, downloaded,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		try {
			SmsManager.getDefault().downloadMultimediaMessage(this, location,
					FileProvider.getUriForFile(this, MmsMessageSenderNew.PDU_FILES_AUTHORITY, file), null, pi);
			Log.d(TAG, "retrieve: downloading " + uri);
		} catch (Exception e) {
			Log.e(TAG, "retrieve: SmsManager refused " + uri, e);
			// A refused request is marked transient rather than permanent.
			setStatus(uri, STATUS_TRANSIENT_FAILURE);
		}
	}

	/**
	 * Stores the downloaded m-retrieve-conf in the message: sender, subject, date and parts.
	 */
	private void handleDownloaded(Intent intent) throws IOException {
		Uri uri = Uri.parse(intent.getStringExtra(EXTRA_URI));
		File file = new File(intent.getStringExtra(EXTRA_FILE_PATH));
		byte[] pdu = readFile(file);
		// The file is deleted right after reading, whether or not its contents parse.
		file.delete();
		// A missing or empty file means the download produced nothing; marked transient.
		if (pdu == null || pdu.length == 0) {
			Log.e(TAG, "handleDownloaded: nothing downloaded for " + uri);
			setStatus(uri, STATUS_TRANSIENT_FAILURE);
			return;
		}
		RetrieveConf conf;
		try {
			// Bytes that fail to parse would fail again, so this case is marked permanent.
			conf = RetrieveConf.parse(pdu);
		} catch (Exception e) {
			Log.e(TAG, "handleDownloaded: bad PDU for " + uri, e);
			setStatus(uri, STATUS_PERMANENT_FAILURE);
			return;
		}

		long msgId = ContentUris.parseId(uri);
		ContentValues values = new ContentValues();
		// The row becomes a retrieve-conf (132), st 0 replaces the downloading status, and read 0
		// leaves it unread.
		values.put("m_type", MESSAGE_TYPE_RETRIEVE_CONF);
		values.put("st", 0);
		values.put("read", 0);
		if (conf.subject != null) {
			values.put("sub", conf.subject);
			// readEncodedString has already decoded the subject into a Java string, so UTF-8 is
			// recorded as its charset.
			values.put("sub_cs", EncodedStringValue.CHARSET_UTF8);
		}
		// A date of 0 means the PDU had no Date header, and the row keeps its existing date.
		if (conf.date > 0) {
			values.put("date", conf.date);
		}
		values.put("ct_t", conf.contentType);
		SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);

		// The sender is added as one address row of type 137 under this message.
		if (conf.from != null) {
			ContentValues addr = new ContentValues(3);
			addr.put("address", conf.from);
			addr.put("charset", EncodedStringValue.CHARSET_UTF8);
			addr.put("type", ADDRESS_TYPE_FROM);
			SqliteWrapper.insert(this, getContentResolver(), Uri.parse("content://mms/" + msgId + "/addr"), addr);
		}

		Uri partsUri = Uri.parse("content://mms/" + msgId + "/part");
		for (RetrieveConf.Part part : conf.parts) {
			ContentValues pv = new ContentValues();
			// Every part is stored with seq 0.
			pv.put("seq", 0);
			pv.put("ct", part.contentType);
			if (part.name != null) {
				pv.put("name", part.name);
			}
			if (part.contentLocation != null) {
				pv.put("cl", part.contentLocation);
			}
			if (part.contentId != null) {
				pv.put("cid", part.contentId);
			}
			// Plain-text parts are decoded with their own charset into the text column; all other
			// parts have their raw bytes written to the part's stream. A parameterised type like
			// "text/plain; x" still matches.
			boolean isText = part.contentType.startsWith("text/plain");
			if (isText) {
				pv.put("chset", part.charset);
				pv.put("text", new EncodedStringValue(part.charset, part.data).getString());
			}
			Uri partUri = SqliteWrapper.insert(this, getContentResolver(), partsUri, pv);
			// If the insert returned no Uri, that part's bytes are not written.
			if (!isText && partUri != null) {
				OutputStream os = getContentResolver().openOutputStream(partUri);
				if (os != null) {
					try {
						os.write(part.data);
					} finally {
						os.close();
					}
				}
			}
		}

		// Read after storing, for the notification; stays 0 if the row is not found.
		long threadId = 0;
		Cursor c = SqliteWrapper.query(this, getContentResolver(), uri, new String[] { "thread_id" }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					threadId = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		Log.d(TAG, "handleDownloaded: " + uri + " stored with " + conf.parts.size() + " part(s)");
		ArrayList<Long> threads = new ArrayList<Long>();
		threads.add(threadId);
		MessagingNotification.updateNewMessageIndicator(this, false, true, true, threads);
	}

	private void setStatus(Uri uri, int status) {
		ContentValues values = new ContentValues(1);
		values.put("st", status);
		SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);
	}

	/**
	 * Returns null for a missing file or a read error; handleDownloaded treats both like an empty
	 * download.
	 */
	private static byte[] readFile(File file) {
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "readFile failed", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	/**
	 * The fields of an m-retrieve-conf PDU this app keeps (WAP-209 / WSP encoding).
	 */
	static final class RetrieveConf {

		/**
		 * Defaults apply when a part's headers omit them: octet-stream type and UTF-8 charset.
		 */
		static final class Part {
			String contentType = "application/octet-stream";
			String name;
			String contentLocation;
			String contentId;
			int charset = EncodedStringValue.CHARSET_UTF8;
			byte[] data;
		}

		String from;
		String subject;
		long date;
		/**
		 * Kept when the headers end without a Content-Type.
		 */
		String contentType = "application/vnd.wap.multipart.related";
		final ArrayList<Part> parts = new ArrayList<Part>();

		private static final int HEADER_CONTENT_TYPE = 0x84;
		private static final int HEADER_DATE = 0x85;
		private static final int HEADER_FROM = 0x89;
		private static final int HEADER_SUBJECT = 0x96;
		private static final int PART_CONTENT_LOCATION = 0x8E;
		private static final int PART_CONTENT_ID = 0xC0;
		private static final int PARAM_CHARSET = 0x81;
		private static final int PARAM_NAME = 0x85;
		private static final int PARAM_NAME_1_4 = 0x97;

		/**
		 * WSP well-known content types, by code.
		 */
		private static final String[] CONTENT_TYPES = {
				"*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
				"text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
				"text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
				"multipart/byteranges", "multipart/alternative", "application/*", "application/java-vm",
				"application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
				"application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
				"application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
				"application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
				"application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
				"image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
				"application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
				"application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
				"application/xml", "text/xml", "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
				"application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
				"application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
				"application/vnd.wap.coc", "application/vnd.wap.multipart.related",
				"application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
				"application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
				"application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
				"application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
				"text/css", "application/vnd.wap.mms-message", "application/vnd.wap.rollover-certificate",
				"application/vnd.wap.locc+wbxml", "application/vnd.wap.loc+xml",
				"application/vnd.syncml.dm+wbxml", "application/vnd.syncml.dm+xml",
				"application/vnd.syncml.notification", "application/vnd.wap.xhtml+xml",
				"application/vnd.wv.csp.cir", "application/vnd.oma.dd+xml", "application/vnd.oma.drm.message",
				"application/vnd.oma.drm.content", "application/vnd.oma.drm.rights+xml",
				"application/vnd.oma.drm.rights+wbxml" };

		/**
		 * mPos is the shared cursor: every read method advances it, so calls must follow the byte
		 * order of the PDU.
		 */
		private final byte[] mPdu;
		private int mPos;

		private RetrieveConf(byte[] pdu) {
			mPdu = pdu;
		}

		/**
		 * parseBody starts at the byte right after the Content-Type value, where parseHeaders
		 * stops.
		 */
		static RetrieveConf parse(byte[] pdu) {
			RetrieveConf conf = new RetrieveConf(pdu);
			conf.parseHeaders();
			conf.parseBody();
			return conf;
		}

		/**
		 * Returns 0 to 255. Running past the end throws IllegalArgumentException, which
		 * handleDownloaded treats as a bad PDU.
		 */
		private int read() {
			if (mPos >= mPdu.length) {
				throw new IllegalArgumentException("PDU ends early");
			}
			return mPdu[mPos++] & 0xFF;
		}

		private int peek() {
			if (mPos >= mPdu.length) {
				throw new IllegalArgumentException("PDU ends early");
			}
			return mPdu[mPos] & 0xFF;
		}

		/**
		 * Seven bits per byte, and a set high bit means another byte follows. Example: 0x81 0x00
		 * gives (1 << 7) | 0 = 128.
		 */
		private long readUintvar() {
			long value = 0;
			int b;
			do {
				b = read();
				value = (value << 7) | (b & 0x7F);
			} while ((b & 0x80) != 0);
			return value;
		}

		/**
		 * A leading quote or 0x7F is left out, and the string runs to its zero byte, which is
		 * consumed but not returned. Example: 'a' 'b' 0 gives "ab", with mPos just past the zero.
		 */
		private String readText() {
			int start = mPos;
			if (peek() == 0x7F || peek() == '"') {
				start++;
			}
			while (read() != 0) {
				// to the terminating zero
			}
			try {
				return new String(mPdu, start, mPos - 1 - start, "UTF-8");
			} catch (IOException e) {
				return new String(mPdu, start, mPos - 1 - start);
			}
		}

		/**
		 * Skips one value: a short integer, a text string or a length-prefixed value.
		 */
		private void skipValue() {
			// Bytes 0x80 and up are one-byte short integers, 32 to 127 start text, and lower bytes
			// start a value length whose bytes are skipped.
			int b = peek();
			if (b >= 0x80) {
				mPos++;
			} else if (b >= 32) {
				readText();
			} else {
				mPos += readValueLength();
			}
		}

		private int readValueLength() {
			// Lengths 0 to 30 sit in the byte itself; a larger byte is followed by a uintvar.
			// Example: 0x1F 0x81 0x00 gives 128.
			int b = read();
			if (b < 31) {
				return b;
			}
			return (int) readUintvar();
		}

		/**
		 * A count byte, then that many big-endian bytes. Example: 0x02 0x01 0x00 gives 256.
		 */
		private long readLongInteger() {
			int size = read();
			long value = 0;
			for (int i = 0; i < size; i++) {
				value = (value << 8) | read();
			}
			return value;
		}

		/**
		 * A text value, plain or with a charset before it.
		 */
		private String readEncodedString() {
			int b = peek();
			if (b >= 32 && b < 0x80) {
				return readText();
			}
			// The general form is a length, a charset (a masked short integer or a long integer,
			// otherwise UTF-8), then the text. A leading 0x7F and a trailing zero are dropped, and
			// mPos always ends at the value's end.
			int length = readValueLength();
			int end = mPos + length;
			int charset = EncodedStringValue.CHARSET_UTF8;
			if (peek() >= 0x80) {
				charset = read() & 0x7F;
			} else if (peek() < 31) {
				charset = (int) readLongInteger();
			}
			int start = mPos;
			if (mPos < end && (mPdu[mPos] & 0xFF) == 0x7F) {
				start++;
			}
			int textEnd = end;
			if (textEnd > start && mPdu[textEnd - 1] == 0) {
				textEnd--;
			}
			byte[] text = new byte[Math.max(0, textEnd - start)];
			System.arraycopy(mPdu, start, text, 0, text.length);
			mPos = end;
			return new EncodedStringValue(charset, text).getString();
		}

		private void parseHeaders() {
			// Headers stop at Content-Type, because in this PDU it is the last header and the
			// multipart body follows it.
			while (mPos < mPdu.length) {
				int header = read();
				if (header == HEADER_CONTENT_TYPE) {
					contentType = readContentType(null);
					return;
				}
				// Codes below 0x80 begin an application header's name, so the cursor steps back to
				// reread the name as text.
				if (header < 0x80) {
					// An application header: name and value as text.
					mPos--;
					readText();
					readText();
					continue;
				}
				switch (header) {
					case HEADER_FROM: {
						// From is a value length, then the token 0x80 and an encoded address. Any
						// other token leaves from null, and mPos jumps to end either way.
						// "123/TYPE=PLMN" becomes "123".
						int length = readValueLength();
						int end = mPos + length;
						if (read() == 0x80) {
							from = readEncodedString();
							int slash = from.indexOf("/TYPE=");
							if (slash > 0) {
								from = from.substring(0, slash);
							}
						}
						mPos = end;
						break;
					}
					case HEADER_SUBJECT:
						subject = readEncodedString();
						break;
					case HEADER_DATE:
						date = readLongInteger();
						break;
					default:
						// Unhandled headers are skipped by the shape of their value.
						skipValue();
						break;
				}
			}
		}

		/**
		 * A content type value; the parameters found go into part when given.
		 */
		private String readContentType(Part part) {
			// Three forms: a well-known short code, a text string, or a length-prefixed value with
			// parameters. For example 0x83 gives code 3, "text/plain".
			int b = peek();
			if (b >= 0x80) {
				return wellKnown(read() & 0x7F);
			}
			if (b >= 32) {
				return readText();
			}
			int length = readValueLength();
			int end = mPos + length;
			String type;
			b = peek();
			if (b >= 0x80) {
				type = wellKnown(read() & 0x7F);
			} else if (b >= 32) {
				type = readText();
			} else {
				type = wellKnown((int) readLongInteger());
			}
			// Only the charset and name parameters are kept, and only when a part is given; all
			// others are skipped.
			while (mPos < end) {
				int param = read();
				if (param == PARAM_CHARSET) {
					int charset = peek() >= 0x80 ? (read() & 0x7F) : (int) readLongInteger();
					if (part != null) {
						part.charset = charset;
					}
				} else if (param == PARAM_NAME || param == PARAM_NAME_1_4) {
					String name = readText();
					if (part != null) {
						part.name = name;
					}
				} else if (param >= 0x80) {
					skipValue();
				} else {
					// An untyped parameter: name and value as text.
					mPos--;
					readText();
					skipValue();
				}
			}
			// Jumping to end keeps any unread parameter bytes from shifting what follows.
			mPos = end;
			return type;
		}

		/**
		 * Codes outside the table become octet-stream. Byte 0xB3 masks to 51,
		 * "application/vnd.wap.multipart.related".
		 */
		private static String wellKnown(int code) {
			return code >= 0 && code < CONTENT_TYPES.length ? CONTENT_TYPES[code] : "application/octet-stream";
		}

		private void parseBody() {
			if (mPos >= mPdu.length) {
				return;
			}
			// A uintvar part count, then for each part a headers length, a data length, the
			// content type and headers, and the data.
			long count = readUintvar();
			for (long i = 0; i < count; i++) {
				int headersLength = (int) readUintvar();
				int dataLength = (int) readUintvar();
				int headersEnd = mPos + headersLength;
				Part part = new Part();
				part.contentType = readContentType(part);
				while (mPos < headersEnd) {
					int header = read();
					if (header == PART_CONTENT_LOCATION) {
						part.contentLocation = readText();
					} else if (header == PART_CONTENT_ID) {
						part.contentId = readText();
					} else if (header >= 0x80) {
						skipValue();
					} else {
						mPos--;
						readText();
						readText();
					}
				}
				// Jumping to headersEnd skips whatever the header loop did not consume.
				mPos = headersEnd;
				part.data = new byte[dataLength];
				// A data length that runs past the PDU makes arraycopy throw, and the PDU is
				// treated as bad.
				System.arraycopy(mPdu, mPos, part.data, 0, dataLength);
				mPos += dataLength;
				// Only an exact "application/smil" part is left out; every other part is stored.
				if (!"application/smil".equals(part.contentType)) {
					parts.add(part);
				}
			}
		}
	}
}
