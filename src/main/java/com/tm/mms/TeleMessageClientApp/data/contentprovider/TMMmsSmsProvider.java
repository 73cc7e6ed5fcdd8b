package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableCanonicalAddresses;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreads;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The threads of the app's messages database (UriChooser sends content://mms-sms here). A URI
 * with the IP parameter reaches the app's threads and canonical addresses as stored. Without it
 * the thread list is the phone's threads (content://mms-sms) and the app's together, newest first,
 * the app's with offset ids (TMWrapperCursor) and their unread counts; local_thread_id asks for one
 * of the app's threads. A thread with a phone id is the phone's, and on delete local_thread_id
 * names the app's thread joined to it.
 */
public class TMMmsSmsProvider extends ContentProvider {

	private static final String TAG = "TMMmsSmsProvider";

	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.mms-sms";

	private static final int CONVERSATIONS = 1;
	private static final int CONVERSATIONS_ID = 2;
	private static final int CANONICAL_ADDRESSES = 3;

	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURLMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
		sURLMatcher.addURI(AUTHORITY, "conversations/#", CONVERSATIONS_ID);
		sURLMatcher.addURI(AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
	}

	/**
	 * The app's threads as the thread list reads them.
	 */
	private static final String[] THREAD_LIST_PROJECTION = {
		TableThreads.COLUMN_ID, TableThreads.COLUMN_DATE, TableThreads.COLUMN_MESSAGE_COUNT,
		TableThreads.COLUMN_RECIPIENT_IDS, TableThreads.COLUMN_SNIPPET, TableThreads.COLUMN_SNIPPET_CS,
		TableThreads.COLUMN_READ, TableThreads.COLUMN_TYPE, TableThreads.COLUMN_ERROR,
		TableThreads.COLUMN_HAS_ATTACHMENT, TableThreads.COLUMN_GROUP_ID, TableThreads.COLUMN_BROADCAST_ID,
		TableThreads.COLUMN_BROADCAST_NAME, TableThreads.COLUMN_TM_RECIPIENTS_ID,
		"(SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id AND sms.read = 0 AND sms.type = 1)"
				+ " + (SELECT COUNT(*) FROM pdu WHERE pdu.thread_id = threads._id AND pdu.read = 0 AND pdu.msg_box = 1)"
				+ " AS unread_message_count",
		"0 AS is_snippet_sms"
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean local = CommonUtils.isIPParameter(url);
		Cursor ret;
		switch (sURLMatcher.match(url)) {
			case CONVERSATIONS: {
				if (local) {
					return db().query(TableThreads.TABLE_THREADS, projection, selection, selectionArgs, null, null, sortOrder);
				}
				String localThreadId = url.getQueryParameter("local_thread_id");
				if (!TextUtils.isEmpty(localThreadId)) {
					// One of the app's threads (a group's or a broadcast's), by its offset id.
					ret = new TMWrapperCursor(db().query(TableThreads.TABLE_THREADS,
							projection == null ? THREAD_LIST_PROJECTION : projection, TableThreads.COLUMN_ID + "=?",
							new String[] { Long.toString(CommonUtils.revertOffsetID(Long.parseLong(localThreadId))) },
							null, null, null));
					break;
				}
				Cursor localCursor = new TMWrapperCursor(db().query(TableThreads.TABLE_THREADS,
						projection == null ? THREAD_LIST_PROJECTION : projection, selection, selectionArgs, null, null,
						sortOrder));
				Cursor nativeCursor = SqliteWrapper.queryFixed(getContext(), getContext().getContentResolver(),
						switchToNative(url), projection, selection, selectionArgs, sortOrder);
				if (nativeCursor == null || nativeCursor.getCount() == 0 || localCursor.getCount() == 0) {
					if (nativeCursor != null && nativeCursor.getCount() > 0) {
						localCursor.close();
						ret = nativeCursor;
					} else {
						if (nativeCursor != null) {
							nativeCursor.close();
						}
						ret = localCursor;
					}
				} else {
					ret = TMMergeCursor.getMergeCursor(nativeCursor, localCursor, TableThreads.COLUMN_DATE, true);
				}
				break;
			}
			case CANONICAL_ADDRESSES: {
				if (!local) {
					return SqliteWrapper.queryFixed(getContext(), getContext().getContentResolver(),
							switchToNative(url), projection, selection, selectionArgs, sortOrder);
				}
				return db().query(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, projection, selection,
						selectionArgs, null, null, sortOrder);
			}
			default:
				Log.e(TAG, "Invalid request: " + url);
				return null;
		}
		ret.setNotificationUri(getContext().getContentResolver(), url);
		return ret;
	}

	@Override
	public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		if (sURLMatcher.match(url) == CONVERSATIONS_ID) {
			return updateThreadMessages(url, values, selection, selectionArgs);
		}
		if (sURLMatcher.match(url) != CONVERSATIONS || !CommonUtils.isIPParameter(url)) {
			Log.e(TAG, "Invalid update: " + url);
			return 0;
		}
		int count = db().update(TableThreads.TABLE_THREADS, values, selection, selectionArgs);
		if (count > 0) {
			notifyChange(url);
		}
		return count;
	}

	/**
	 * Updates a thread's messages that match the selection (e.g. read=1 for "read=0"): a phone
	 * thread's, and those of the app's thread that local_thread_id joins to it.
	 */
	private int updateThreadMessages(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		long threadId = Long.parseLong(url.getPathSegments().get(1));
		int count = 0;
		if (!CommonUtils.isOffsetID(threadId)) {
			count = Math.max(0, SqliteWrapper.updateFixed(getContext(), getContext().getContentResolver(),
					switchToNative(url.buildUpon().clearQuery().build()), values, selection, selectionArgs));
			String localThreadId = url.getQueryParameter("local_thread_id");
			if (TextUtils.isEmpty(localThreadId)) {
				notifyChange(url);
				return count;
			}
			threadId = Long.parseLong(localThreadId);
		}
		String where = threadWhere(selection);
		String[] args = threadArgs(CommonUtils.revertOffsetID(threadId), selectionArgs);
		count += db().update("sms", values, where, args) + db().update("pdu", values, where, args);
		notifyChange(url);
		return count;
	}

	/**
	 * Deletes a thread's messages that match the selection (e.g. "locked=0"), and the thread once
	 * it has none left.
	 */
	@Override
	public int delete(Uri url, String selection, String[] selectionArgs) {
		if (sURLMatcher.match(url) != CONVERSATIONS_ID) {
			Log.e(TAG, "Invalid delete: " + url);
			return 0;
		}
		long threadId = Long.parseLong(url.getPathSegments().get(1));
		int count = 0;
		if (!CommonUtils.isOffsetID(threadId)) {
			count = SqliteWrapper.deleteFixed(getContext(), getContext().getContentResolver(),
					switchToNative(url.buildUpon().clearQuery().build()), selection, selectionArgs);
			String localThreadId = url.getQueryParameter("local_thread_id");
			if (TextUtils.isEmpty(localThreadId)) {
				notifyChange(url);
				return Math.max(count, 0);
			}
			threadId = Long.parseLong(localThreadId);
		}
		count = Math.max(count, 0) + deleteLocalThread(CommonUtils.revertOffsetID(threadId), selection, selectionArgs);
		notifyChange(url);
		return count;
	}

	private int deleteLocalThread(long threadId, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		String where = threadWhere(selection);
		String[] args = threadArgs(threadId, selectionArgs);
		int count = db.delete("sms", where, args) + db.delete("pdu", where, args);
		db.delete("part", "mid NOT IN (SELECT _id FROM pdu)", null);
		TMMsgDatabaseHelper.updateThread(db, threadId);
		db.delete(TableThreads.TABLE_THREADS, TableThreads.COLUMN_ID + "=? AND " + TableThreads.COLUMN_MESSAGE_COUNT
				+ "=0", new String[] { Long.toString(threadId) });
		return count;
	}

	/**
	 * The selection limited to one thread (its id is the first argument).
	 */
	private static String threadWhere(String selection) {
		return TextUtils.isEmpty(selection) ? "thread_id=?" : "thread_id=? AND (" + selection + ")";
	}

	private static String[] threadArgs(long threadId, String[] selectionArgs) {
		String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
		args[0] = Long.toString(threadId);
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		return args;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		Log.e(TAG, "Invalid insert: " + url);
		return null;
	}

	@Override
	public String getType(Uri url) {
		return null;
	}

	private SQLiteDatabase db() {
		return TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
	}

	/**
	 * The same URI on the phone's provider.
	 */
	private static Uri switchToNative(Uri uri) {
		return Uri.parse(uri.toString().replace("content://" + AUTHORITY, "content://mms-sms"));
	}

	private void notifyChange(Uri uri) {
		try {
			ContentResolver cr = getContext().getContentResolver();
			cr.notifyChange(uri, null);
			cr.notifyChange(UriDeclarationsMsg.TMMmsSms.CONTENT_URI, null);
			cr.notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
		} catch (Exception ex) {
			Log.d(TAG, "notifyChange failed ", ex);
		}
	}
}
