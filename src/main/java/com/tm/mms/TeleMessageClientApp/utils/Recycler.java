/*
 * Trims threads to a per-type message limit. Two lazily created singletons, one for text and one
 * for multimedia messages, supply the preference key, the default limit and the URIs of the
 * phone's store and the app's own. The shared deleteOldMessagesByThreadId reads the thread's
 * unlocked messages newest first, takes the first one past the limit as the cut-off, and removes
 * it and everything older in a single delete.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.settings.PreferencesMainActivity;

/**
 * Deletes the oldest messages of a thread once it holds more than the limit the user set (one limit
 * for text messages, one for multimedia ones). Locked messages are never deleted and don't count.
 * Nothing is deleted while auto-delete is off.
 */
public abstract class Recycler {

	private static final String TAG = "Recycler";

	private static SmsRecycler sSmsRecycler;
	private static MmsRecycler sMmsRecycler;

	/**
	 * Created on first use under the class lock, so every caller shares one instance.
	 */
	public static synchronized Recycler getSmsRecycler() {
		if (sSmsRecycler == null) {
			sSmsRecycler = new SmsRecycler();
		}
		return sSmsRecycler;
	}

	public static synchronized Recycler getMmsRecycler() {
		if (sMmsRecycler == null) {
			sMmsRecycler = new MmsRecycler();
		}
		return sMmsRecycler;
	}

	public static boolean isAutoDeleteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PreferencesMainActivity.AUTO_DELETE, false);
	}

	/**
	 * The number of messages a thread keeps; the stored limit, or the default.
	 */
	public int getMessageLimit(Context context) {
		// The limit is kept as a string under the key getLimitKey supplies; an empty or unparsable
		// value falls back to the subclass default, so an absent SMS limit gives 500.
		String limit = PrefManager.getStringPref(context, getLimitKey(), "");
		if (!TextUtils.isEmpty(limit)) {
			try {
				return Integer.parseInt(limit.trim());
			} catch (NumberFormatException e) {
				Log.e(TAG, "bad limit " + limit);
			}
		}
		return getDefaultMessageLimit();
	}

	public void setMessageLimit(Context context, int limit) {
		PrefManager.setStringPref(context, getLimitKey(), String.valueOf(limit));
	}

	/**
	 * Deletes the thread's oldest unlocked messages beyond the limit. An offset thread id is a
	 * thread of the app's own store.
	 */
	public void deleteOldMessagesByThreadId(Context context, long threadId) {
		if (threadId <= 0 || !isAutoDeleteEnabled(context)) {
			return;
		}
		int limit = getMessageLimit(context);
		Uri uri;
		long storedThreadId;
		// An offset id names one of the app's local threads: the query goes to the local store
		// with the IP parameter, and its rows hold the id without the offset.
		if (CommonUtils.isOffsetID(threadId)) {
			uri = CommonUtils.appendIPParameter(getLocalUri());
			storedThreadId = CommonUtils.revertOffsetID(threadId);
		} else {
			uri = getNativeUri();
			storedThreadId = threadId;
		}
		String selection = "thread_id=? AND locked=0";
		String[] selectionArgs = new String[] { Long.toString(storedThreadId) };

		Cursor cursor = null;
		try {
			// Newest first, with _id breaking ties between equal dates, so position limit is the
			// newest message beyond those kept.
			cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
					new String[] { "_id", "date" }, selection, selectionArgs, "date DESC, _id DESC");
			if (cursor == null) {
				return;
			}
			int count = cursor.getCount();
			// Example: with limit 50 and 53 unlocked rows, position 50 is the 51st newest, and it
			// plus the two older rows are deleted.
			if (count <= limit) {
				return;
			}
			// The newest message that goes: the one right after the last kept.
			cursor.moveToPosition(limit);
			long latestDate = cursor.getLong(cursor.getColumnIndex("date"));
			long latestId = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();
			// Nulled so the finally block does not close the cursor a second time.
			cursor = null;

			// Matches exactly the rows sorted at or after the cut-off: those with an older date,
			// or the same date and an id no higher. A row locked after the query is still kept by
			// the locked=0 term.
			int deleted = SqliteWrapper.delete(context, context.getContentResolver(), uri,
					"thread_id=? AND locked=0 AND (date<? OR (date=? AND _id<=?))",
					new String[] { Long.toString(storedThreadId), Long.toString(latestDate),
							Long.toString(latestDate), Long.toString(latestId) });
			Log.d(TAG, "deleteOldMessagesByThreadId " + threadId + ": " + count + " messages, limit "
					+ limit + ", deleted " + deleted);
		} catch (Exception e) {
			Log.e(TAG, "deleteOldMessagesByThreadId: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected abstract int getLimitKey();

	protected abstract int getDefaultMessageLimit();

	protected abstract Uri getNativeUri();

	protected abstract Uri getLocalUri();

	private static class SmsRecycler extends Recycler {
		private static final int DEFAULT_SMS_MESSAGE_LIMIT = 500;

		@Override
		protected int getLimitKey() {
			return R.string.pref_key_sms_delete_limit;
		}

		@Override
		protected int getDefaultMessageLimit() {
			return DEFAULT_SMS_MESSAGE_LIMIT;
		}

		@Override
		protected Uri getNativeUri() {
			return Telephony.Sms.CONTENT_URI;
		}

		@Override
		protected Uri getLocalUri() {
			return UriDeclarationsMsg.TMSms.CONTENT_URI;
		}
	}

	private static class MmsRecycler extends Recycler {
		private static final int DEFAULT_MMS_MESSAGE_LIMIT = 50;

		@Override
		protected int getLimitKey() {
			return R.string.pref_key_mms_delete_limit;
		}

		@Override
		protected int getDefaultMessageLimit() {
			return DEFAULT_MMS_MESSAGE_LIMIT;
		}

		@Override
		protected Uri getNativeUri() {
			return Telephony.Mms.CONTENT_URI;
		}

		@Override
		protected Uri getLocalUri() {
			return UriDeclarationsMsg.TMMms.CONTENT_URI;
		}
	}
}
