/*
 * Each call is routed first by sURIMatcher and then by whether the URI names one of the app's own
 * messages. The app's reads go to the pdu or part table of the app's database and come back
 * wrapped in TMWrapperCursor; other reads are re-addressed to the phone's authority by
 * queryNative. Every write needs an app message and throws UnsupportedOperationException for any
 * other URI. After a message row changes, its thread is recomputed through
 * TMMsgDatabaseHelper.updateThread, and notifyChange then alerts the message and conversation
 * URIs.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TablePart;
import com.tm.mms.TeleMessageClientApp.data.database.TablePdu;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The app's multimedia message provider (the ".mms" authority that UriChooser gives the phone's
 * content://mms URIs). As TMSmsProvider does, it reads the app's own pdu table for the app's
 * messages (the IP parameter, or an offset id) and hands the rest on to the phone's provider.
 * Paths: the root, inbox, sent, drafts, outbox (msg_box 1, 2, 3, 4), one message by id, the
 * parts of a message (#/part) and one part (part/#), whose file is opened through openFile.
 * As the phone's provider does, a part other than text keeps its bytes in a file of its own
 * (its _data). Inserted rows are given back by offset id.
 */
public class TMMmsProvider extends ContentProvider {

	private static final String TAG = "TMMmsProvider";

	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.mms";
	/**
	 * Also the authority of the URIs that insert hands back, where the offset id marks them as the
	 * app's rows.
	 */
	private static final String NATIVE_AUTHORITY = "mms";

	/**
	 * Only MMS_ALL_ID, MMS_MSG_PARTS and MMS_PART_ID carry an id in the path.
	 */
	private static final int MMS_ALL = 0;
	private static final int MMS_ALL_ID = 1;
	private static final int MMS_INBOX = 2;
	private static final int MMS_SENT = 3;
	private static final int MMS_DRAFTS = 4;
	private static final int MMS_OUTBOX = 5;
	private static final int MMS_MSG_PARTS = 6;
	private static final int MMS_PART_ID = 7;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, null, MMS_ALL);
		sURIMatcher.addURI(AUTHORITY, "#", MMS_ALL_ID);
		sURIMatcher.addURI(AUTHORITY, "inbox", MMS_INBOX);
		sURIMatcher.addURI(AUTHORITY, "sent", MMS_SENT);
		sURIMatcher.addURI(AUTHORITY, "drafts", MMS_DRAFTS);
		sURIMatcher.addURI(AUTHORITY, "outbox", MMS_OUTBOX);
		// In #/part the id belongs to the message and comes first; in part/# it belongs to the
		// part and comes last.
		sURIMatcher.addURI(AUTHORITY, "#/part", MMS_MSG_PARTS);
		sURIMatcher.addURI(AUTHORITY, "part/#", MMS_PART_ID);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = sURIMatcher.match(uri);
		String where;
		switch (match) {
			case MMS_ALL:
				where = null;
				break;
			case MMS_ALL_ID: {
				long id = Long.parseLong(uri.getLastPathSegment());
				// A plain id without the IP parameter is the phone's message. An offset id or the
				// IP parameter selects the app's row, with the id reverted to its pdu _id.
				if (!CommonUtils.isOffsetID(id) && !CommonUtils.isIPParameter(uri)) {
					return queryNative(uri, projection, selection, selectionArgs, sortOrder);
				}
				where = TablePdu.COLUMN_ID + "=" + CommonUtils.revertOffsetID(id);
				break;
			}
			case MMS_INBOX:
				where = TablePdu.COLUMN_MESSAGE_BOX + "=1";
				break;
			case MMS_SENT:
				where = TablePdu.COLUMN_MESSAGE_BOX + "=2";
				break;
			case MMS_DRAFTS:
				where = TablePdu.COLUMN_MESSAGE_BOX + "=3";
				break;
			case MMS_OUTBOX:
				where = TablePdu.COLUMN_MESSAGE_BOX + "=4";
				break;
			case MMS_MSG_PARTS:
			case MMS_PART_ID:
				// Parts of an app message are read with the path key as the first argument, ahead
				// of the caller's arguments.
				if (!isAppMessage(uri)) {
					return queryNative(uri, projection, selection, selectionArgs, sortOrder);
				}
				return new TMWrapperCursor(TMMsgDatabaseHelper.getInstance(getContext()).getReadableDatabase().query(TablePart.TABLE_PART,
						projection, withSelection(partWhere(match), selection), withArg(partKey(uri, match), selectionArgs),
						null, null, sortOrder));
			default:
				// Unlike insert, update and delete, an unknown URI gives null here rather than an
				// exception.
				Log.e(TAG, "query: unknown URI " + uri);
				return null;
		}
		// The root and the boxes stay with the phone's provider unless the IP parameter is set;
		// MMS_ALL_ID was settled above.
		if (match != MMS_ALL_ID && !CommonUtils.isIPParameter(uri)) {
			return queryNative(uri, projection, selection, selectionArgs, sortOrder);
		}
		// The box and id filters embed their values, so selectionArgs still line up with the
		// caller's placeholders.
		if (!TextUtils.isEmpty(selection)) {
			where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
		}
		SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext()).getReadableDatabase();
		return new TMWrapperCursor(db.query(TablePdu.TABLE_PDU, projection, where, selectionArgs, null, null, sortOrder));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sURIMatcher.match(uri);
		SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
		// Works on a copy, so the columns added below never reach the caller's ContentValues.
		ContentValues row = new ContentValues(values);
		long id;
		if (match == MMS_MSG_PARTS && isAppMessage(uri)) {
			row.put(TablePart.COLUMN_MESSAGE_ID, partKey(uri, match));
			// A part without text gets a path in the app's private parts directory, named by
			// System.nanoTime. The file is not created here; openFile opens that path.
			if (!row.containsKey(TablePart.COLUMN_TEXT)) {
				File dir = getContext().getDir("parts", Context.MODE_PRIVATE);
				row.put(TablePart.COLUMN_DATA, new File(dir, "PART_" + System.nanoTime()).getPath());
			}
			id = db.insert(TablePart.TABLE_PART, null, row);
			// db.insert gives -1 on failure, so null means no row. Otherwise the part is addressed
			// as part/ plus its offset id under the phone's authority.
			return id <= 0 ? null : Uri.parse("content://" + NATIVE_AUTHORITY + "/part/" + CommonUtils.changeToOffsetID(id));
		}
		// The box comes from the path: sent gives 2 and the root gives 0. A part insert for a
		// phone message also arrives here with 0 and is rejected below.
		int box = match == MMS_INBOX ? 1 : match == MMS_SENT ? 2 : match == MMS_DRAFTS ? 3 : match == MMS_OUTBOX ? 4 : 0;
		if ((match != MMS_ALL && box == 0) || !CommonUtils.isIPParameter(uri)) {
			throw new UnsupportedOperationException("URI " + uri + " not supported");
		}
		if (box > 0) {
			row.put(TablePdu.COLUMN_MESSAGE_BOX, box);
		}
		// Dates default to the current time in seconds; for example, 5,999 ms gives 5.
		if (!row.containsKey(TablePdu.COLUMN_DATE)) {
			row.put(TablePdu.COLUMN_DATE, System.currentTimeMillis() / 1000);
		}
		id = db.insert(TablePdu.TABLE_PDU, null, row);
		if (id <= 0) {
			Log.e(TAG, "insert: failed " + uri);
			return null;
		}
		// The thread is recomputed before notifying, so observers that read the thread list see it
		// with the new message.
		updateThreadOf(db, id);
		Uri inserted = Uri.parse("content://" + NATIVE_AUTHORITY + "/" + CommonUtils.changeToOffsetID(id));
		notifyChange(uri);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sURIMatcher.match(uri);
		// The table is picked before the check. MMS_PART_ID writes to the part table, and only
		// MMS_ALL_ID writes to pdu.
		String table = match == MMS_ALL_ID ? TablePdu.TABLE_PDU : TablePart.TABLE_PART;
		if ((match != MMS_ALL_ID && match != MMS_PART_ID) || !isAppMessage(uri)) {
			throw new UnsupportedOperationException("URI " + uri + " not supported");
		}
		long id = CommonUtils.revertOffsetID(Long.parseLong(uri.getLastPathSegment()));
		SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
		// The path id is the first argument, followed by the caller's; both tables are keyed by
		// _id here.
		int count = db.update(table, values, withSelection("_id=?", selection), withArg(id, selectionArgs));
		if (match == MMS_ALL_ID) {
			updateThreadOf(db, id);
		}
		notifyChange(uri);
		return count;
	}

	/**
	 * A message goes with its parts and their files; parts go with their files.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sURIMatcher.match(uri);
		if ((match != MMS_ALL_ID && match != MMS_MSG_PARTS && match != MMS_PART_ID) || !isAppMessage(uri)) {
			throw new UnsupportedOperationException("URI " + uri + " not supported");
		}
		SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
		String partWhere;
		String[] partArgs;
		int count = 0;
		if (match == MMS_ALL_ID) {
			long id = CommonUtils.revertOffsetID(Long.parseLong(uri.getLastPathSegment()));
			// The thread id is read before the row is removed, since threadOf finds nothing once
			// the row is deleted.
			long threadId = threadOf(db, id);
			count = db.delete(TablePdu.TABLE_PDU, withSelection(TablePdu.COLUMN_ID + "=?", selection), withArg(id, selectionArgs));
			TMMsgDatabaseHelper.updateThread(db, threadId);
			// The caller's selection narrows only the pdu row; all of the message's parts are
			// removed by message id.
			partWhere = TablePart.COLUMN_MESSAGE_ID + "=?";
			partArgs = new String[] { String.valueOf(id) };
		} else {
			partWhere = withSelection(partWhere(match), selection);
			partArgs = withArg(partKey(uri, match), selectionArgs);
		}
		// Files are removed before the rows that hold their paths. A null _data is skipped, and a
		// failed file delete is not reported.
		Cursor files = db.query(TablePart.TABLE_PART, new String[] { TablePart.COLUMN_DATA }, partWhere, partArgs,
				null, null, null);
		try {
			while (files.moveToNext()) {
				if (files.getString(0) != null) {
					new File(files.getString(0)).delete();
				}
			}
		} finally {
			files.close();
		}
		int parts = db.delete(TablePart.TABLE_PART, partWhere, partArgs);
		notifyChange(uri);
		// A message delete returns the count of pdu rows, and a part delete returns the count of
		// part rows.
		return match == MMS_ALL_ID ? count : parts;
	}

	/**
	 * The file of one of the app's parts (part/#), for reading or writing its bytes.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (sURIMatcher.match(uri) != MMS_PART_ID || !isAppMessage(uri)) {
			throw new FileNotFoundException("URI " + uri + " not supported");
		}
		Cursor c = TMMsgDatabaseHelper.getInstance(getContext()).getReadableDatabase().query(TablePart.TABLE_PART,
				new String[] { TablePart.COLUMN_DATA }, partWhere(MMS_PART_ID), withArg(partKey(uri, MMS_PART_ID), null),
				null, null, null);
		try {
			// No row, or a part with no file (for example one inserted with text), ends in
			// FileNotFoundException.
			if (!c.moveToFirst() || c.getString(0) == null) {
				throw new FileNotFoundException("no file for " + uri);
			}
			// ParcelFileDescriptor.parseMode turns the mode string, such as "r" or "rw", into open
			// flags.
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}

	/**
	 * The app's own message or part: the IP parameter, or an offset id.
	 */
	private static boolean isAppMessage(Uri uri) {
		int match = sURIMatcher.match(uri);
		// The id is read from where its path puts it: "5/part" gives 5 from the first segment, and
		// "5" and "part/5" give 5 from the last. Other paths give 0.
		long id = match == MMS_MSG_PARTS ? Long.parseLong(uri.getPathSegments().get(0))
				: match == MMS_ALL_ID || match == MMS_PART_ID ? Long.parseLong(uri.getLastPathSegment()) : 0;
		return CommonUtils.isIPParameter(uri) || CommonUtils.isOffsetID(id);
	}

	/**
	 * As the sms provider does: the message lists and thread lists read through the mms-sms
	 * provider watch its URI.
	 */
	private void notifyChange(Uri uri) {
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);
		resolver.notifyChange(UriDeclarationsMsg.TMMmsSms.CONTENT_URI, null);
		resolver.notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
	}

	/**
	 * The thread of a message follows it (count, date, snippet, read), as the sms triggers do.
	 */
	private static void updateThreadOf(SQLiteDatabase db, long pduId) {
		long threadId = threadOf(db, pduId);
		if (threadId > 0) {
			TMMsgDatabaseHelper.updateThread(db, threadId);
		}
	}

	private static long threadOf(SQLiteDatabase db, long pduId) {
		Cursor c = db.query(TablePdu.TABLE_PDU, new String[] { TablePdu.COLUMN_THREAD_ID }, TablePdu.COLUMN_ID + "=?",
				withArg(pduId, null), null, null, null);
		try {
			// Gives 0 when the pdu row does not exist, which updateThreadOf takes as no thread.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The parts of a message (#/part) go by their message id; one part (part/#) by its own.
	 */
	private static String partWhere(int match) {
		return (match == MMS_MSG_PARTS ? TablePart.COLUMN_MESSAGE_ID : TablePart.COLUMN_ID) + "=?";
	}

	private static long partKey(Uri uri, int match) {
		// Example: 5/part and part/5 both read 5, which is then reverted from its offset form.
		String id = match == MMS_MSG_PARTS ? uri.getPathSegments().get(0) : uri.getLastPathSegment();
		return CommonUtils.revertOffsetID(Long.parseLong(id));
	}

	/**
	 * The where of the path first, then the caller's selection; withArg gives their arguments in
	 * that order.
	 */
	private static String withSelection(String where, String selection) {
		return TextUtils.isEmpty(selection) ? where : "(" + where + ") AND (" + selection + ")";
	}

	private static String[] withArg(long id, String[] selectionArgs) {
		// Example: id 12 with ["x"] gives ["12", "x"]; with null it gives ["12"].
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(id);
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private Cursor queryNative(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return SqliteWrapper.queryFixed(getContext(), getContext().getContentResolver(),
				uri.buildUpon().authority(NATIVE_AUTHORITY).build(), projection, selection, selectionArgs, sortOrder);
	}
}
