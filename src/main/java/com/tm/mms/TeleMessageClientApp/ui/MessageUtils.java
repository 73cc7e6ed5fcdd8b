package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Debug;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.model.VCalModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message helpers shared by the screens, the receiver and the senders: reading messages back,
 * addresses, attachment lengths and viewing, the sign-up password SMS, port-directed SMS.
 */
public class MessageUtils {

	private static final String TAG = "MessageUtils";

	public static final Uri SMS_INBOX_CONTENT_URI = Telephony.Sms.Inbox.CONTENT_URI;
	public static final Uri MMS_INBOX_CONTENT_URI = Telephony.Mms.Inbox.CONTENT_URI;

	/**
	 * Start of a port-directed (secure) SMS: the prefix, optionally the server message id and a
	 * colon, then the text. Example: "//SECMSG:1234:Hello".
	 */
	public static final String PORT_PREFIX = "//SECMSG:";

	/**
	 * The sign-up SMS carries the password after this label ("Password: 123456"); the SEM one
	 * also carries the user name ("User Name: ...").
	 */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("Password:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern USER_NAME_PATTERN = Pattern.compile("User Name:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Longest side of an image after resizeImage.
	 */
	private static final int RESIZE_MAX_SIDE = 640;
	private static final int RESIZE_JPEG_QUALITY = 80;

	private static final String[] SMS_PROJECTION = new String[] { "_id", "thread_id", "address", "body", "date",
			"type", "locked" };

	private MessageUtils() {
	}

	/**
	 * A resized image as JPEG bytes.
	 */
	public static class ResizedImage {
		private final byte[] mData;

		ResizedImage(byte[] data) {
			mData = data;
		}

		public byte[] getData() {
			return mData;
		}
	}

	// ---------------------------------------------------------------- port-directed SMS

	public static boolean isPortDirectedMessage(String body) {
		return body != null && body.startsWith(PORT_PREFIX);
	}

	/**
	 * The server message id right after the port prefix, or "" when there is none.
	 */
	public static String getServerMsgIdFromBody(String body) {
		if (!isPortDirectedMessage(body)) {
			return "";
		}
		String rest = body.substring(PORT_PREFIX.length());
		int colon = rest.indexOf(':');
		if (colon <= 0) {
			return "";
		}
		String id = rest.substring(0, colon);
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isDigit(id.charAt(i))) {
				return "";
			}
		}
		return id;
	}

	// ---------------------------------------------------------------- sign-up password SMS

	/**
	 * Stores the password of a sign-up SMS (signin_sms_password_key), where the sign-up screen
	 * looks for it.
	 *
	 * @return true when the message carried a password
	 */
	public static boolean storeIpSigninPassword(Context context, SmsMessage smsMessage) {
		String password = findValue(PASSWORD_PATTERN, smsMessage.getMessageBody());
		if (password == null) {
			return false;
		}
		Log.d(TAG, "storeIpSigninPassword: password received");
		PrefManager.setStringPref(context, R.string.signin_sms_password_key, password);
		return true;
	}

	/**
	 * Stores the user name and password of an SEM sign-up SMS.
	 *
	 * @return true when both were found
	 */
	public static boolean storeSEMSigninPassword(Context context, SmsMessage smsMessage) {
		String body = smsMessage.getMessageBody();
		String userName = findValue(USER_NAME_PATTERN, body);
		String password = findValue(PASSWORD_PATTERN, body);
		if (userName == null || password == null) {
			return false;
		}
		Log.d(TAG, "storeSEMSigninPassword: credentials received");
		TMCredentialsStore.getInstance().setUserName(context, userName);
		PrefManager.setStringPref(context, R.string.signin_sms_password_key, password);
		return true;
	}

	private static String findValue(Pattern pattern, String body) {
		if (body == null) {
			return null;
		}
		Matcher m = pattern.matcher(body);
		return m.find() ? m.group(1) : null;
	}

	// ---------------------------------------------------------------- reading messages

	/**
	 * The SMS with this id, or null.
	 */
	public static MessageItem getSmsMsgById(Context context, long msgId) {
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
				ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId), SMS_PROJECTION, null, null, null);
		return firstSmsItem(context, c, false);
	}

	/**
	 * The IP message with this (local) id, as the app shows it (an offset id), or null.
	 */
	public static MessageItem getIPMsgById(Context context, String msgId) {
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
				CommonUtils.appendIPParameter(Telephony.Sms.CONTENT_URI), SMS_PROJECTION, "_id = ?",
				new String[] { String.valueOf(CommonUtils.revertOffsetID(Long.parseLong(msgId))) }, null);
		return firstSmsItem(context, c, true);
	}

	/**
	 * The newest SMS with this body from this address (numbers compared as phone numbers), or
	 * null. A positive type limits the search to that box (1 inbox, 2 sent...).
	 */
	public static MessageItem getSmsMsgByBodyAndAdress(Context context, String body, String address, int type) {
		String selection = "body = ?";
		String[] args = new String[] { body };
		if (type > 0) {
			selection += " AND type = ?";
			args = new String[] { body, String.valueOf(type) };
		}
		// The phone's SMS only: through the app's provider the app's own messages would match too.
		Cursor c = SqliteWrapper.queryFixed(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI,
				SMS_PROJECTION, selection, args, "date DESC");
		if (c == null) {
			return null;
		}
		try {
			while (c.moveToNext()) {
				if (address == null || PhoneNumberUtils.compare(address, c.getString(c.getColumnIndex("address")))) {
					return smsItem(context, c, false);
				}
			}
		} finally {
			c.close();
		}
		return null;
	}

	private static MessageItem firstSmsItem(Context context, Cursor c, boolean isIp) {
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? smsItem(context, c, isIp) : null;
		} finally {
			c.close();
		}
	}

	private static MessageItem smsItem(Context context, Cursor c, boolean isIp) {
		// By name: the app's SMS provider answers its merged queries with all its columns.
		long id = c.getLong(c.getColumnIndex("_id"));
		MessageItem item = new MessageItem(context, "sms", id, c.getInt(c.getColumnIndex("type")),
				c.getString(c.getColumnIndex("address")), c.getString(c.getColumnIndex("body")),
				c.getLong(c.getColumnIndex("date")));
		long threadId = c.getLong(c.getColumnIndex("thread_id"));
		if (isIp) {
			item.setTmMsgType(2);
			if (threadId > 0 && !CommonUtils.isOffsetID(threadId)) {
				threadId = CommonUtils.changeToOffsetID(threadId);
			}
		}
		item.setThreadId((int) threadId);
		item.mLocked = c.getInt(c.getColumnIndex("locked")) != 0;
		item.setmMessageUri(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id));
		return item;
	}

	/**
	 * Before KitKat the platform stores received SMS itself: this finds that copy, received at
	 * or after currentTime less a minute, with this body, from address (or from the callback
	 * number). Returns "id threadId date body ", or null when it is not stored yet.
	 */
	public static String getMsgAndThreadId(Context context, SmsMessage sms, String address, long currentTime,
			String messageBody, String callback) {
		String from = address != null ? address : sms.getOriginatingAddress();
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
				new String[] { "_id", "thread_id", "date", "address", "body" }, "date >= ?",
				new String[] { String.valueOf(currentTime - DateUtils.MINUTE_IN_MILLIS) }, "date DESC");
		if (c == null) {
			return null;
		}
		try {
			while (c.moveToNext()) {
				String rowAddress = c.getString(3);
				String rowBody = c.getString(4);
				boolean sameSender = (from != null && PhoneNumberUtils.compare(from, rowAddress))
						|| (!TextUtils.isEmpty(callback) && PhoneNumberUtils.compare(callback, rowAddress));
				if (sameSender && rowBody != null && (rowBody.equals(messageBody) || messageBody == null
						|| messageBody.startsWith(rowBody) || rowBody.startsWith(messageBody))) {
					return c.getLong(0) + " " + c.getLong(1) + " " + c.getLong(2) + " " + rowBody + " ";
				}
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * A text column that may be stored with a character set column beside it (MMS subjects,
	 * snippets). The provider returns the text decoded, so the text is returned as it is; a
	 * missing column gives "".
	 */
	public static String extractEncStrFromCursor(Cursor cursor, int columnRawBytes, int columnCharset) {
		if (columnRawBytes < 0) {
			return "";
		}
		String raw = cursor.getString(columnRawBytes);
		return raw == null ? "" : raw;
	}

	/**
	 * Runs callback once the message needs no read report: MMS read reports are not sent by this
	 * app, so an unread message is marked read first.
	 */
	public static void handleReadReport(final Context context, final long msgId, final int status,
			final Runnable callback) {
		ContentValues values = new ContentValues(1);
		values.put("read", 1);
		SqliteWrapper.update(context, context.getContentResolver(),
				ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId), values, "read = 0", null);
		Log.d(TAG, "handleReadReport: message " + msgId + " status " + status);
		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * Adds the "new chat" label to an empty conversation, so it exists before the compose screen
	 * opens on it.
	 */
	public static void insertNewChatMessage(Context context, Conversation conv) {
		Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
		CommonUtils.appendIPParameter(builder);
		long threadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
		String body = context.getString(R.string.new_chat);
		long date = ServerTimeManager.get(context).getAsyncServerTime();
		Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(), builder.build(),
				conv.getDisplayNames(), body, null, date, true, false, threadId, 73, 0, 0L);
	}

	// ---------------------------------------------------------------- addresses

	/**
	 * An alias: 2 to 48 characters, a letter first, then letters, digits or dots.
	 */
	public static boolean isAlias(String string) {
		if (TextUtils.isEmpty(string)) {
			return false;
		}
		int len = string.length();
		if (len < 2 || len > 48) {
			return false;
		}
		if (!Character.isLetter(string.charAt(0))) {
			return false;
		}
		for (int i = 1; i < len; i++) {
			char c = string.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '.')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An address an MMS can go to: an email address, a phone number (separators ignored) or an
	 * alias.
	 */
	public static boolean isValidMmsAddress(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		if (Telephony.Mms.isEmailAddress(address)) {
			return true;
		}
		String stripped = PhoneNumberUtils.stripSeparators(address);
		if (!TextUtils.isEmpty(stripped) && PhoneNumberUtils.isWellFormedSmsAddress(stripped)) {
			return true;
		}
		return isAlias(address);
	}

	/**
	 * The numbers without a leading "+".
	 */
	public static String[] removePlusPrefix(String[] numbers) {
		if (numbers == null) {
			return null;
		}
		String[] result = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			String n = numbers[i];
			result[i] = (n != null && n.startsWith("+")) ? n.substring(1) : n;
		}
		return result;
	}

	/**
	 * The URLs of the link spans.
	 */
	public static ArrayList<String> extractUris(URLSpan[] spans) {
		ArrayList<String> uris = new ArrayList<String>();
		if (spans != null) {
			for (URLSpan span : spans) {
				uris.add(span.getURL());
			}
		}
		return uris;
	}

	// ---------------------------------------------------------------- dates and lengths

	/**
	 * The time for today, the day and month for this year, the full date otherwise.
	 */
	public static String formatTimeStampString(Context context, long when) {
		Time then = new Time();
		then.set(when);
		Time now = new Time();
		now.setToNow();

		int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;
		if (then.year != now.year) {
			formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (then.yearDay != now.yearDay) {
			formatFlags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			formatFlags |= DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(context, when, formatFlags);
	}

	/**
	 * The playing time of the media at uri in milliseconds, as text; "0" when unknown.
	 */
	public static String getDuration(Context context, Uri uri) {
		if (uri == null) {
			return "0";
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, IPMultimedia.getMultimediaUri(uri));
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? "0" : duration;
		} catch (Exception e) {
			Log.w(TAG, "getDuration: " + uri + ": " + e);
			return "0";
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}

	/**
	 * The playing time, in milliseconds as text, of the first audio or video part of the MMS at
	 * msgUri; "0" when it has none.
	 */
	public static String getMmsLength(Context context, Uri msgUri) {
		Uri part = findMediaPart(context, msgUri, true);
		return part == null ? "0" : getDuration(context, part);
	}

	/**
	 * Milliseconds as text to "m:ss".
	 */
	public static String getLengthFormate(String durationMs) {
		long seconds = getLongDuration(durationMs) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Milliseconds as text to a number; 0 when not a number.
	 */
	public static long getLongDuration(String durationMs) {
		if (TextUtils.isEmpty(durationMs)) {
			return 0;
		}
		try {
			return Long.parseLong(durationMs.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The playing time as "m:ss", or null when unknown. For an IP message uri is the attachment
	 * itself; otherwise it is the MMS message.
	 */
	public static String getMultimediaLength(Context context, Uri uri, String contentType, boolean isIP) {
		if (uri == null) {
			return null;
		}
		if (contentType != null && !contentType.startsWith("audio/") && !contentType.startsWith("video/")) {
			return null;
		}
		String duration = isIP ? getDuration(context, uri) : getMmsLength(context, uri);
		if (getLongDuration(duration) <= 0) {
			return null;
		}
		return getLengthFormate(duration);
	}

	// ---------------------------------------------------------------- attachments

	/**
	 * Opens the attachment: a picture full screen in the app's Viewer, a vCalendar event in
	 * ShowAppointmentActivity, anything else in the app registered for its type.
	 */
	public static void showMultiMedia(Context context, Uri uri, String contentType) {
		if (uri == null) {
			return;
		}
		Uri viewUri = IPMultimedia.getMultimediaUri(uri);
		String type = contentType;
		if (TextUtils.isEmpty(type)) {
			type = context.getContentResolver().getType(viewUri);
		}
		if (MultimediaSupportedTypes.isImageType(type)) {
			context.startActivity(new Intent(context, Viewer.class).putExtra("uri", viewUri)
					.putExtra(Viewer.TYPE, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		}
		if ("text/x-vcalendar".equalsIgnoreCase(type)) {
			try {
				VCalModel vcal = new VCalModel(context, type, viewUri.getLastPathSegment(),
						SlideshowModel.readAll(context, viewUri));
				context.startActivity(new Intent(context, ShowAppointmentActivity.class)
						.putExtra(ShowAppointmentActivity.VCAL_LIST, vcal.getPropertiesList())
						.putExtra(ShowAppointmentActivity.VCAL_DATA, vcal.getVCalData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			} catch (MmsException e) {
				Log.w(TAG, "showMultiMedia: " + e.getMessage());
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (TextUtils.isEmpty(type)) {
			intent.setData(viewUri);
		} else {
			intent.setDataAndType(viewUri, type);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "showMultiMedia: no viewer for " + type);
			Toast.makeText(context, R.string.cant_open_document, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the attachment of an MMS: the first media part of the message at msgUri, or, without
	 * a Uri, the media of the first slide.
	 */
	public static void viewMmsMessageAttachment(Context context, Uri msgUri, SlideshowModel slideshow) {
		Uri part = null;
		String type = null;
		if (msgUri != null) {
			part = findMediaPart(context, msgUri, false);
		} else if (slideshow != null && slideshow.size() > 0) {
			SlideModel slide = slideshow.get(0);
			if (slide.hasImage()) {
				part = slide.getImage().getUri();
				type = "image/*";
			} else if (slide.hasVideo()) {
				part = slide.getVideo().getUri();
				type = "video/*";
			} else if (slide.hasAudio()) {
				part = slide.getAudio().getUri();
				type = "audio/*";
			} else if (slide.hasVcard()) {
				part = slide.getVcard().getUri();
				type = "text/x-vCard";
			}
		}
		if (part == null) {
			Toast.makeText(context, R.string.cant_open_document, Toast.LENGTH_SHORT).show();
			return;
		}
		String resolved = context.getContentResolver().getType(IPMultimedia.getMultimediaUri(part));
		showMultiMedia(context, part, resolved != null ? resolved : type);
	}

	/**
	 * The first part of the MMS that is not text or SMIL (audio or video only when
	 * playableOnly), or null.
	 */
	private static Uri findMediaPart(Context context, Uri msgUri, boolean playableOnly) {
		if (msgUri == null) {
			return null;
		}
		long msgId;
		try {
			msgId = ContentUris.parseId(msgUri);
		} catch (Exception e) {
			return null;
		}
		if (msgId < 0) {
			return null;
		}
		Uri partsUri = Uri.parse("content://mms/" + msgId + "/part");
		if (CommonUtils.isIPParameter(msgUri)) {
			partsUri = CommonUtils.appendIPParameter(partsUri);
		}
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), partsUri,
				new String[] { "_id", "ct" }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			while (c.moveToNext()) {
				String ct = c.getString(1);
				if (ct == null || ct.startsWith("text/plain") || ct.equals("application/smil")) {
					continue;
				}
				if (playableOnly && !ct.startsWith("audio/") && !ct.startsWith("video/")) {
					continue;
				}
				return Uri.parse("content://mms/part/" + c.getLong(0));
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * The image at uri scaled down to at most 640 pixels on its longest side, as JPEG.
	 */
	public static ResizedImage resizeImage(Context context, Uri uri) {
		InputStream input = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			input = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, bounds);
			input.close();

			int sample = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / sample > RESIZE_MAX_SIDE) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			input = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			if (bitmap == null) {
				return null;
			}
			int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (longest > RESIZE_MAX_SIDE) {
				float scale = (float) RESIZE_MAX_SIDE / longest;
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
				if (scaled != bitmap) {
					bitmap.recycle();
					bitmap = scaled;
				}
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, RESIZE_JPEG_QUALITY, os);
			bitmap.recycle();
			return new ResizedImage(os.toByteArray());
		} catch (Exception e) {
			Log.e(TAG, "resizeImage failed for " + uri, e);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					// nothing more to do
				}
			}
		}
	}

	/**
	 * Offers a received contact card to the contacts app: as a new contact, or to be added to an
	 * existing one.
	 */
	public static void addAsContactConfirmed(Context context, List<VCardContact> contactInfo, byte[] photo,
			boolean newContact) {
		Intent intent;
		if (newContact) {
			intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		} else {
			intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		}

		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		if (contactInfo != null) {
			for (VCardContact contact : contactInfo) {
				String key = contact.getKey();
				String value = contact.getValue();
				if (key == null || contact.isImage()) {
					continue;
				}
				ContentValues row = new ContentValues();
				if (key.equals(context.getString(R.string.vcard_name))) {
					intent.putExtra(ContactsContract.Intents.Insert.NAME, value);
					continue;
				} else if (key.equals(context.getString(R.string.vcard_phone))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.Phone.NUMBER, value);
					row.put(CommonDataKinds.Phone.TYPE, phoneType(contact.getType()));
				} else if (key.equals(context.getString(R.string.vcard_email))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.Email.ADDRESS, value);
					row.put(CommonDataKinds.Email.TYPE, emailType(contact.getType()));
				} else if (key.equals(context.getString(R.string.vcard_organization))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.Organization.COMPANY, value);
				} else if (key.equals(context.getString(R.string.vcard_organization_location))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.Organization.TITLE, value);
				} else if (key.equals(context.getString(R.string.vcard_notes))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.Note.NOTE, value);
				} else if (key.equals(context.getString(R.string.vcard_nickname))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.Nickname.NAME, value);
				} else if (key.equals(context.getString(R.string.vcard_url))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.Website.URL, value);
				} else if (key.equals(context.getString(R.string.vcard_address))) {
					row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
					row.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, value);
				} else {
					continue;
				}
				data.add(row);
			}
		}
		if (photo != null && photo.length > 0) {
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			row.put(CommonDataKinds.Photo.PHOTO, photo);
			data.add(row);
		}
		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "addAsContactConfirmed: no contacts app", e);
			Toast.makeText(context, R.string.failed_add_contacts, Toast.LENGTH_SHORT).show();
		}
	}

	private static int phoneType(String type) {
		if (type == null) {
			return CommonDataKinds.Phone.TYPE_OTHER;
		}
		String t = type.toLowerCase(Locale.US);
		if (t.equals("cell") || t.equals("mobile")) {
			return CommonDataKinds.Phone.TYPE_MOBILE;
		} else if (t.equals("home") || t.equals("voice")) {
			return CommonDataKinds.Phone.TYPE_HOME;
		} else if (t.contains("fax")) {
			return CommonDataKinds.Phone.TYPE_FAX_HOME;
		} else if (t.contains("work")) {
			return CommonDataKinds.Phone.TYPE_WORK;
		} else if (t.equals("car")) {
			return CommonDataKinds.Phone.TYPE_CAR;
		} else if (t.equals("company")) {
			return CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
		}
		return CommonDataKinds.Phone.TYPE_OTHER;
	}

	private static int emailType(String type) {
		if (type == null) {
			return CommonDataKinds.Email.TYPE_OTHER;
		}
		String t = type.toLowerCase(Locale.US);
		if (t.equals("cell") || t.equals("mobile")) {
			return CommonDataKinds.Email.TYPE_MOBILE;
		} else if (t.equals("home")) {
			return CommonDataKinds.Email.TYPE_HOME;
		} else if (t.equals("work")) {
			return CommonDataKinds.Email.TYPE_WORK;
		}
		return CommonDataKinds.Email.TYPE_OTHER;
	}

	/**
	 * After an OutOfMemoryError: a heap dump in the app's cache folder, for a later report.
	 */
	public static void writeHprofDataToFile() {
		try {
			Context context = TeleMessageAppBase.getTeleMessageAppContext();
			File file = new File(context.getCacheDir(), "oom_hprof_data");
			Debug.dumpHprofData(file.getAbsolutePath());
			Log.i(TAG, "writeHprofDataToFile: " + file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "writeHprofDataToFile failed", e);
		}
	}
}
