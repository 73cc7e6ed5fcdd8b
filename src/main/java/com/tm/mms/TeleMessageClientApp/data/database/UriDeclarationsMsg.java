package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;
import android.net.Uri;

import com.providers.Telephony;

/**
 * Content URIs and column names of the app's own message providers. They mirror the phone's
 * (com.providers.Telephony) under the app's authorities: ".sms" (TMSmsProvider), ".mms" and
 * ".mms-sms".
 */
public final class UriDeclarationsMsg {

	private static final String AUTHORITY_PREFIX = "com.tm.mms.TeleMessageClientApp.data.contentprovider.";

	private UriDeclarationsMsg() {
	}

	/**
	 * Text messages, served by TMSmsProvider.
	 */
	public static final class TMSms {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY_PREFIX + "sms");

		public static final String[] ID_PROJECTION = { "_id" };

		public static final class Inbox {
			public static final Uri CONTENT_URI = Uri.withAppendedPath(TMSms.CONTENT_URI, "inbox");
		}
	}

	/**
	 * Multimedia messages.
	 */
	public static final class TMMms {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY_PREFIX + "mms");

		public static final class Draft {
			public static final Uri CONTENT_URI = Uri.withAppendedPath(TMMms.CONTENT_URI, "drafts");
		}

		/**
		 * True for an email address, also in the form "Name <address>".
		 */
		public static boolean isEmailAddress(String address) {
			return Telephony.Mms.isEmailAddress(address);
		}
	}

	/**
	 * Text and multimedia messages together.
	 */
	public static final class TMMmsSms {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY_PREFIX + "mms-sms");

		/**
		 * The column of a message list row that tells an SMS ("sms") from an MMS ("mms").
		 */
		public static final String TYPE_DISCRIMINATOR_COLUMN = "transport_type";
	}

	/**
	 * Conversation threads.
	 */
	public static final class TMThreads {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(TMMmsSms.CONTENT_URI, "conversations");

		public static final Uri CONVERSATIONS_CONTENT_URI = Uri.withAppendedPath(TMMmsSms.CONTENT_URI, "conversations");

		/**
		 * The columns of a thread's message list: both kinds of message in one list, told apart by
		 * the type discriminator; ColumnsMap's default indexes are positions in this array.
		 */
		public static final String[] MESSAGES_PROJECTION = new String[] {
			TMMmsSms.TYPE_DISCRIMINATOR_COLUMN,
			"_id",
			"thread_id",
			// SMS
			"address",
			"body",
			"date",
			"date_sent",
			"read",
			"type",
			"status",
			"locked",
			"error_code",
			// MMS
			"sub",
			"sub_cs",
			"date",
			"date_sent",
			"read",
			"m_type",
			"msg_box",
			"d_rpt",
			"rr",
			"err_type",
			"locked",
			"st",
			"text_only",
			// both, the app's own
			"server_msg_id",
			"tm_msg_type",
			"tm_msg_type_of_sent_msg",
			"tm_ip_msg_status"
		};

		/**
		 * The id of the thread with this one recipient, made if there is none: in the app's
		 * database when localDb is true (with IP messaging as an offset id), else in the phone's.
		 */
		public static long getOrCreateThreadId(Context context, String recipient, boolean localDb) {
			return Telephony.Threads.getOrCreateThreadId(context, recipient, localDb);
		}
	}
}
