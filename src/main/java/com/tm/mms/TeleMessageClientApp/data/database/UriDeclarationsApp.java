package com.tm.mms.TeleMessageClientApp.data.database;

import android.net.Uri;

/**
 * Content URIs and column names used by the TM application
 *
 */
public final class UriDeclarationsApp {

	public UriDeclarationsApp()
	{
		super();
	}

	/**
	 * Callback table holding the TEL number, message id and timestamp
	 * of a thread.
	 *
	 */
	public static final class TMCallback {
		/**
		 * Uses the ".app" authority, the same value as AUTHORITY below.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.data.contentprovider.app/callback");
		public static final String MSG_TS = "timestamp";
		public static final String MSG_ID = "msg_id";
		public static final String THREAD_ID = "thread_id";
		public static final String CALLBACK_NUMBER = "callback_number";
	}


	public static final class TMSmsSplitMsgIntel {
		/**
		 * This URI uses the authority without ".app", so it must be served by a different provider
		 * than the callback and split_msgs URIs.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.data.contentprovider/split_sms_msg_intel");
		public static final String _ID = "_id";
		// thread
		public static final String THREAD_ID = "thread_id";
		// message date
		public static final String DATE = "date";
		// message content
		public static final String BODY = "body";
		// unread messages count
		public static final String UNREAD_COUNT = "unread_count";
		// list of all messages ID
		public static final String MESSAGES_IDS = "msgs_ids";
		// list of all messages timestamp
		public static final String MESSAGES_TS = "msgs_timestamps";

	}


	/**
	 * Also uses the authority without ".app". Each row is one part of a split message, and its
	 * position is given by part_index.
	 */
	public static final class TMSmsSPreparedplitMsgIntel {
		public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.data.contentprovider/prepared_split_sms_msg_intel");
		public static final String _ID = "_id";
		// thread
		public static final String THREAD_ID = "thread_id";
		// messages timestamps
		public static final String MESSAGES_TS = "msgs_timestamps";
		// message content
		public static final String BODY = "body";
		// index of this part within the split message
		public static final String PART_INDEX = "part_index";

	}

	/**
	 * The column names match those of TableSplitMsgs, so this URI and that table can exchange rows
	 * by column name.
	 */
	public static final class TMSplitMsg {
		 public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.data.contentprovider.app/split_msgs");
		// primary key
		public static final String _ID = "_id";
		// thread
		public static final String THREAD_ID = "thread_id";
		// the concatenated body of all parts
		public static final String BODY = "body";
		// list of all messages ID
		public static final String MESSAGES_IDS = "msgs_ids";
		// list of all messages timestamp
		public static final String MESSAGES_TS = "msgs_timestamps";
	}

	/**
	 * Matches the authority of the TMCallback and TMSplitMsg URIs only. The split_sms URIs use a
	 * different one.
	 */
	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.app";
	private static final String TAG = "UriDeclarationsApp";
	private static final boolean DEBUG = true;
	private static final boolean LOCAL_LOGV = true;

}
