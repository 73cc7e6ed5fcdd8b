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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The threads of the app's messages database (UriChooser sends content://mms-sms here). A URI
 * with the IP parameter reaches the app's threads and canonical addresses as stored. Without it
 * the thread list is the phone's threads (content://mms-sms) and the app's together, newest first,
 * the app's with offset ids (TMWrapperCursor) and their unread counts; local_thread_id asks for one
 * of the app's threads. A thread with a phone id is the phone's, and on delete local_thread_id
 * names the app's thread joined to it.
 * <p>
 * The messages of a thread (conversations/#), and without simple=true those of every thread, are
 * both kinds in one list (transport_type "sms" or "mms"), oldest first unless sorted otherwise:
 * the app's with offset ids, the phone's handed on to it, local_thread_id adding the app's thread
 * joined to a phone thread.
 */
public class TMMmsSmsProvider extends ContentProvider {

	private static final String TAG = "TMMmsSmsProvider";

	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.mms-sms";

	private static final int CONVERSATIONS = 1;
	private static final int CONVERSATIONS_ID = 2;
	private static final int CANONICAL_ADDRESSES = 3;

	private static final String TYPE_COLUMN = UriDeclarationsMsg.TMMmsSms.TYPE_DISCRIMINATOR_COLUMN;
	private static final String NORMALIZED_DATE = "normalized_date";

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
				if (!"true".equals(url.getQueryParameter("simple"))) {
					return merge(SqliteWrapper.queryFixed(getContext(), getContext().getContentResolver(),
							switchToNative(url), projection, selection, selectionArgs, sortOrder),
							queryLocalMessages(-1, projection, selection, selectionArgs, sortOrder), sortOrder);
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
			case CONVERSATIONS_ID: {
				long threadId = Long.parseLong(url.getPathSegments().get(1));
				if (CommonUtils.isOffsetID(threadId)) {
					return queryLocalMessages(threadId, projection, selection, selectionArgs, sortOrder);
				}
				Cursor nativeCursor = SqliteWrapper.queryFixed(getContext(), getContext().getContentResolver(),
						switchToNative(url.buildUpon().clearQuery().build()), projection, selection, selectionArgs,
						sortOrder);
				String localThreadId = url.getQueryParameter("local_thread_id");
				if (TextUtils.isEmpty(localThreadId) || Long.parseLong(localThreadId) <= 0) {
					return nativeCursor;
				}
				return merge(nativeCursor, queryLocalMessages(Long.parseLong(localThreadId), projection, selection,
						selectionArgs, sortOrder), sortOrder);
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
			return updateMessages(url, values, selection, selectionArgs);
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
	 * Updates a thread's messages that match the selection (e.g. read): the phone's, and the
	 * app's of an offset id or of local_thread_id.
	 */
	private int updateMessages(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		long threadId = Long.parseLong(url.getPathSegments().get(1));
		int count = 0;
		if (!CommonUtils.isOffsetID(threadId)) {
			count = Math.max(0, SqliteWrapper.updateFixed(getContext(), getContext().getContentResolver(),
					switchToNative(url.buildUpon().clearQuery().build()), values, selection, selectionArgs));
			String localThreadId = url.getQueryParameter("local_thread_id");
			threadId = TextUtils.isEmpty(localThreadId) ? 0 : Long.parseLong(localThreadId);
		}
		if (threadId > 0) {
			String where = "thread_id=?";
			if (!TextUtils.isEmpty(selection)) {
				where += " AND (" + selection + ")";
			}
			String[] args = prepend(Long.toString(CommonUtils.revertOffsetID(threadId)), selectionArgs);
			SQLiteDatabase db = db();
			count += db.update("sms", values, where, args) + db.update("pdu", values, where, args);
		}
		if (count > 0) {
			notifyChange(url);
		}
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
		String where = "thread_id=?";
		if (!TextUtils.isEmpty(selection)) {
			where += " AND (" + selection + ")";
		}
		String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
		args[0] = Long.toString(threadId);
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		int count = db.delete("sms", where, args) + db.delete("pdu", where, args);
		db.delete("part", "mid NOT IN (SELECT _id FROM pdu)", null);
		TMMsgDatabaseHelper.updateThread(db, threadId);
		db.delete(TableThreads.TABLE_THREADS, TableThreads.COLUMN_ID + "=? AND " + TableThreads.COLUMN_MESSAGE_COUNT
				+ "=0", new String[] { Long.toString(threadId) });
		return count;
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

	/**
	 * The app's messages of one thread (an offset id), or of every thread (threadId -1): its sms and
	 * pdu rows in one list with the projection's columns (a column one kind lacks is null), ids as
	 * offset ids, in normalized_date order (multimedia dates are in seconds).
	 */
	private Cursor queryLocalMessages(long threadId, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = db();
		List<String> smsColumns = columnsOf(db, "sms");
		List<String> pduColumns = columnsOf(db, "pdu");
		Set<String> columns = new LinkedHashSet<String>();
		columns.add(TYPE_COLUMN);
		columns.addAll(smsColumns);
		columns.addAll(pduColumns);
		if (projection != null) {
			columns.addAll(Arrays.asList(projection));
		}
		columns.add(NORMALIZED_DATE);

		String where = threadId > 0 ? " WHERE thread_id = ?" : "";
		String sql = "SELECT " + (projection != null ? TextUtils.join(", ", projection) : "*") + " FROM ("
				+ selectPart(columns, smsColumns, "sms", "date") + " FROM sms" + where + " UNION ALL "
				+ selectPart(columns, pduColumns, "mms", "date * 1000") + " FROM pdu" + where + ")"
				+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
				+ " ORDER BY " + (TextUtils.isEmpty(sortOrder) ? NORMALIZED_DATE : sortOrder);
		String[] args = selectionArgs == null ? new String[0] : selectionArgs;
		if (threadId > 0) {
			String stored = Long.toString(CommonUtils.revertOffsetID(threadId));
			args = prepend(stored, prepend(stored, args));
		}
		return new TMWrapperCursor(db.rawQuery(sql, args));
	}

	private static String selectPart(Set<String> columns, List<String> tableColumns, String type, String normalizedDate) {
		List<String> parts = new ArrayList<String>();
		for (String column : columns) {
			if (TYPE_COLUMN.equals(column)) {
				parts.add("'" + type + "' AS " + column);
			} else if (NORMALIZED_DATE.equals(column)) {
				parts.add(normalizedDate + " AS " + column);
			} else if (tableColumns.contains(column)) {
				parts.add(column);
			} else {
				parts.add("NULL AS " + column);
			}
		}
		return "SELECT " + TextUtils.join(", ", parts);
	}

	private static List<String> columnsOf(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		try {
			return Arrays.asList(c.getColumnNames());
		} finally {
			c.close();
		}
	}

	/**
	 * The phone's rows and the app's in one list by date, in the sort order's direction (oldest
	 * first when there is none).
	 */
	private static Cursor merge(Cursor nativeCursor, Cursor localCursor, String sortOrder) {
		if (nativeCursor == null || nativeCursor.getCount() == 0) {
			if (nativeCursor != null) {
				nativeCursor.close();
			}
			return localCursor;
		}
		if (localCursor.getCount() == 0) {
			localCursor.close();
			return nativeCursor;
		}
		boolean desc = sortOrder != null && sortOrder.trim().toUpperCase().endsWith("DESC");
		return TMMergeCursor.getMergeCursor(nativeCursor, localCursor, "date", desc);
	}

	private static String[] prepend(String first, String[] rest) {
		String[] args = new String[(rest == null ? 0 : rest.length) + 1];
		args[0] = first;
		if (rest != null) {
			System.arraycopy(rest, 0, args, 1, rest.length);
		}
		return args;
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
