package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TablePdu;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The app's multimedia message provider (the ".mms" authority that UriChooser gives the phone's
 * content://mms URIs). As TMSmsProvider does, it reads the app's own pdu table for the app's
 * messages (the IP parameter, or an offset id) and hands the rest on to the phone's provider.
 * Paths: the root, inbox, sent, drafts, outbox (msg_box 1, 2, 3, 4) and one message by id.
 */
public class TMMmsProvider extends ContentProvider {

	private static final String TAG = "TMMmsProvider";

	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.mms";
	private static final String NATIVE_AUTHORITY = "mms";

	private static final int MMS_ALL = 0;
	private static final int MMS_ALL_ID = 1;
	private static final int MMS_INBOX = 2;
	private static final int MMS_SENT = 3;
	private static final int MMS_DRAFTS = 4;
	private static final int MMS_OUTBOX = 5;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, null, MMS_ALL);
		sURIMatcher.addURI(AUTHORITY, "#", MMS_ALL_ID);
		sURIMatcher.addURI(AUTHORITY, "inbox", MMS_INBOX);
		sURIMatcher.addURI(AUTHORITY, "sent", MMS_SENT);
		sURIMatcher.addURI(AUTHORITY, "drafts", MMS_DRAFTS);
		sURIMatcher.addURI(AUTHORITY, "outbox", MMS_OUTBOX);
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
			default:
				Log.e(TAG, "query: unknown URI " + uri);
				return null;
		}
		if (match != MMS_ALL_ID && !CommonUtils.isIPParameter(uri)) {
			return queryNative(uri, projection, selection, selectionArgs, sortOrder);
		}
		if (!TextUtils.isEmpty(selection)) {
			where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
		}
		SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext()).getReadableDatabase();
		return new TMWrapperCursor(db.query(TablePdu.TABLE_PDU, projection, where, selectionArgs, null, null, sortOrder));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("URI " + uri + " not supported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("URI " + uri + " not supported");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("URI " + uri + " not supported");
	}

	private Cursor queryNative(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return SqliteWrapper.queryFixed(getContext(), getContext().getContentResolver(),
				uri.buildUpon().authority(NATIVE_AUTHORITY).build(), projection, selection, selectionArgs, sortOrder);
	}
}
