package com.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's copy of the platform's Telephony provider contract: the phone's message providers
 * (content://sms, content://mms, content://mms-sms) and the helpers the app uses with them. The
 * helpers that write messages go through SqliteWrapper, so with IP messaging they reach the app's
 * own providers (see UriChooser). Threads also finds and makes the threads of the app's own
 * database (TMMsgDatabaseHelper).
 */
public final class Telephony {

	private Telephony() {
	}

	/**
	 * Text messages.
	 */
	public static final class Sms {
		public static final Uri CONTENT_URI = Uri.parse("content://sms");

		private static final int MESSAGE_TYPE_INBOX = 1;
		private static final int MESSAGE_TYPE_SENT = 2;
		private static final int MESSAGE_TYPE_DRAFT = 3;
		private static final int MESSAGE_TYPE_OUTBOX = 4;
		private static final int MESSAGE_TYPE_FAILED = 5;
		private static final int MESSAGE_TYPE_QUEUED = 6;

		private static final int STATUS_PENDING = 32;

		private Sms() {
		}

		/**
		 * The package name of the default SMS app, or null when there is none.
		 */
		public static String getDefaultSmsPackage(Context context) {
			return android.provider.Telephony.Sms.getDefaultSmsPackage(context);
		}

		/**
		 * Adds a text message to the box of uri (e.g. content://sms/sent).
		 *
		 * @param threadId the thread of the message, or -1 to have the provider find it by address
		 * @return the new message's URI, or null when the insert failed
		 */
		public static Uri addMessageToUri(Context context, ContentResolver resolver, Uri uri,
				String address, String body, String subject, Long date, boolean read,
				boolean deliveryReport, long threadId) {
			ContentValues values = messageValues(address, body, subject, date, read, deliveryReport, threadId);
			return SqliteWrapper.insert(context, resolver, uri, values);
		}

		/**
		 * addMessageToUri for an IP message, with the app's columns.
		 *
		 * @param tmMsgType the app's kind of message (tm_msg_type)
		 * @param tmMsgTypeOfSentMsg how the message was sent (tm_msg_type_of_sent_msg)
		 * @param replyToServerMsgId the server id of the message this one answers, or 0
		 */
		public static Uri addIPMessageToUri(Context context, ContentResolver resolver, Uri uri,
				String address, String body, String subject, Long date, boolean read,
				boolean deliveryReport, long threadId, int tmMsgType, int tmMsgTypeOfSentMsg,
				long replyToServerMsgId) {
			return addIPMessageToUri(context, resolver, uri, address, body, subject, date, read,
					deliveryReport, threadId, tmMsgType, tmMsgTypeOfSentMsg, replyToServerMsgId, null);
		}

		/**
		 * addIPMessageToUri with the message's unique key (tm_sms_uniq_key), which identifies it
		 * when it is sent again.
		 */
		public static Uri addIPMessageToUri(Context context, ContentResolver resolver, Uri uri,
				String address, String body, String subject, Long date, boolean read,
				boolean deliveryReport, long threadId, int tmMsgType, int tmMsgTypeOfSentMsg,
				long replyToServerMsgId, String uniqKey) {
			ContentValues values = messageValues(address, body, subject, date, read, deliveryReport, threadId);
			values.put("tm_msg_type", tmMsgType);
			values.put("tm_msg_type_of_sent_msg", tmMsgTypeOfSentMsg);
			values.put("reply_to_server_msg_id", replyToServerMsgId);
			if (uniqKey != null) {
				values.put("tm_sms_uniq_key", uniqKey);
			}
			return SqliteWrapper.insert(context, resolver, uri, values);
		}

		private static ContentValues messageValues(String address, String body, String subject,
				Long date, boolean read, boolean deliveryReport, long threadId) {
			ContentValues values = new ContentValues(7);
			values.put("address", address);
			if (date != null) {
				values.put("date", date);
			}
			values.put("read", read ? Integer.valueOf(1) : Integer.valueOf(0));
			values.put("subject", subject);
			values.put("body", body);
			if (deliveryReport) {
				values.put("status", STATUS_PENDING);
			}
			if (threadId != -1L) {
				values.put("thread_id", threadId);
			}
			return values;
		}

		/**
		 * Moves the message of uri to folder (the type of its box: 1 inbox, 2 sent, 3 draft, 4 outbox,
		 * 5 failed, 6 queued). A message moved to the outbox or sent box is marked read, one moved
		 * to failed or queued unread.
		 *
		 * @return true when the message was moved
		 */
		public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
			if (uri == null) {
				return false;
			}

			boolean markAsUnread = false;
			boolean markAsRead = false;
			switch (folder) {
			case MESSAGE_TYPE_INBOX:
			case MESSAGE_TYPE_DRAFT:
				break;
			case MESSAGE_TYPE_OUTBOX:
			case MESSAGE_TYPE_SENT:
				markAsRead = true;
				break;
			case MESSAGE_TYPE_FAILED:
			case MESSAGE_TYPE_QUEUED:
				markAsUnread = true;
				break;
			default:
				return false;
			}

			ContentValues values = new ContentValues(2);
			values.put("type", folder);
			if (markAsUnread) {
				values.put("read", Integer.valueOf(0));
			} else if (markAsRead) {
				values.put("read", Integer.valueOf(1));
			}

			return 1 == SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
		}

		public static final class Inbox {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");
		}

		public static final class Sent {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/sent");
		}

		public static final class Outbox {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/outbox");
		}

		public static final class Conversations {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/conversations");
		}
	}

	/**
	 * Multimedia messages.
	 */
	public static final class Mms {
		public static final Uri CONTENT_URI = Uri.parse("content://mms");

		/**
		 * "Name <address>": group 2 is the address.
		 */
		private static final Pattern NAME_ADDR_EMAIL_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

		private Mms() {
		}

		/**
		 * The address part of "Name <address>", or the whole text when it has no such form.
		 */
		private static String extractAddrSpec(String address) {
			Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);
			if (match.matches()) {
				return match.group(2);
			}
			return address;
		}

		public static boolean isEmailAddress(String address) {
			if (TextUtils.isEmpty(address)) {
				return false;
			}
			String s = extractAddrSpec(address);
			Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
			return match.matches();
		}

		public static boolean isPhoneNumber(String number) {
			if (TextUtils.isEmpty(number)) {
				return false;
			}
			Matcher match = Patterns.PHONE.matcher(number);
			return match.matches();
		}

		public static final class Inbox {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
		}

		public static final class Sent {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/sent");
		}

		public static final class Draft {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/drafts");
		}

		public static final class Outbox {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/outbox");
		}
	}

	/**
	 * Text and multimedia messages together.
	 */
	public static final class MmsSms {
		private static final Uri CONTENT_URI = Uri.parse("content://mms-sms/");

		public static final Uri CONTENT_LOCKED_URI = Uri.parse("content://mms-sms/locked");

		private MmsSms() {
		}

		/**
		 * Messages waiting to be sent again.
		 */
		public static final class PendingMessages {
			public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "pending");
		}
	}

	/**
	 * Conversation threads.
	 */
	public static final class Threads {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "conversations");

		public static final Uri OBSOLETE_THREADS_URI = Uri.withAppendedPath(CONTENT_URI, "obsolete");

		private Threads() {
		}

		/**
		 * The id of the thread with this one recipient, made if there is none: in the app's
		 * database when localDb is true, else in the phone's.
		 */
		public static long getOrCreateThreadId(Context context, String recipient, boolean localDb) {
			Set<String> recipients = new HashSet<String>();
			recipients.add(recipient);
			return getOrCreateThreadId(context, recipients, localDb);
		}

		/**
		 * The id of the thread with exactly these recipients, made if there is none: in the app's
		 * database when localDb is true, else in the phone's. A thread of the app's database is
		 * given as the app shows it: with IP messaging, as an offset id.
		 */
		public static long getOrCreateThreadId(Context context, Set<String> recipients, boolean localDb) {
			if (!localDb) {
				return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipients);
			}
			return toAppThreadId(context,
					TMMsgDatabaseHelper.getInstance(context).getOrCreateThreadId(recipients, null, 0));
		}

		/**
		 * The app's thread of the group groupId, made with these recipients if there is none.
		 */
		public static long getOrCreateGroupId(Context context, Set<String> recipients, long groupId) {
			return toAppThreadId(context,
					TMMsgDatabaseHelper.getInstance(context).getOrCreateThreadId(recipients, "group_id", groupId));
		}

		/**
		 * The app's thread of the broadcast broadcastId, made with these recipients if there is none.
		 */
		public static long getOrCreateBroadcast(Context context, Set<String> recipients, long broadcastId) {
			return toAppThreadId(context,
					TMMsgDatabaseHelper.getInstance(context).getOrCreateThreadId(recipients, "broadcast_id", broadcastId));
		}

		/**
		 * The app's thread with this one recipient, or null when there is none.
		 */
		public static Long getLocalThreadId(Context context, String recipient) {
			if (TextUtils.isEmpty(recipient)) {
				return null;
			}
			long threadId = TMMsgDatabaseHelper.getInstance(context).getThreadId(recipient);
			if (threadId <= 0) {
				return null;
			}
			return Long.valueOf(toAppThreadId(context, threadId));
		}

		private static long toAppThreadId(Context context, long threadId) {
			if (threadId > 0 && CommonUtils.getInstance(context).getSupportIpMessaging()) {
				return CommonUtils.changeToOffsetID(threadId);
			}
			return threadId;
		}
	}

	/**
	 * The carriers' access point settings.
	 */
	public static final class Carriers {
		public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
	}
}
