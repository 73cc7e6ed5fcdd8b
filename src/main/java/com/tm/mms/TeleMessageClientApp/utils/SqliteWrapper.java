package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * ContentResolver calls that don't throw on a database error: the error is logged (see
 * checkSQLiteException) and the call returns null, or -1 for update and delete. query, insert,
 * update and delete first pass the URI through UriChooser, so a phone message URI reaches the app's
 * provider when the app uses its own; the ...Fixed variants use the URI as given (the app's
 * providers use them to reach the phone's providers).
 */
public final class SqliteWrapper {
	private static final String TAG = "SqliteWrapper";
	private static final String SQLITE_EXCEPTION_DETAIL_MESSAGE = "unable to open database file";

	private SqliteWrapper() {
	}

	/**
	 * A database that can't be opened (low storage) is only logged; any other error is thrown on.
	 */
	public static void checkSQLiteException(Context context, SQLiteException e) {
		if (isLowMemory(e)) {
			Log.e(TAG, "low storage: " + e.getMessage(), e);
		} else {
			throw e;
		}
	}

	private static boolean isLowMemory(SQLiteException e) {
		return e.getMessage() != null && e.getMessage().equals(SQLITE_EXCEPTION_DETAIL_MESSAGE);
	}

	public static Cursor query(Context context, ContentResolver resolver, Uri uri,
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return queryFixed(context, resolver, UriChooser.getUri(uri), projection, selection,
				selectionArgs, sortOrder);
	}

	public static Cursor queryFixed(Context context, ContentResolver resolver, Uri uri,
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			Log.e(TAG, "Catch a SQLiteException when query: ", e);
			checkSQLiteException(context, e);
			return null;
		}
	}

	public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
		return insertFixed(context, resolver, UriChooser.getUri(uri), values);
	}

	public static Uri insertFixed(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
		try {
			return resolver.insert(uri, values);
		} catch (SQLiteException e) {
			Log.e(TAG, "Catch a SQLiteException when insert: ", e);
			checkSQLiteException(context, e);
			return null;
		}
	}

	public static int update(Context context, ContentResolver resolver, Uri uri,
			ContentValues values, String where, String[] selectionArgs) {
		return updateFixed(context, resolver, UriChooser.getUri(uri), values, where, selectionArgs);
	}

	public static int updateFixed(Context context, ContentResolver resolver, Uri uri,
			ContentValues values, String where, String[] selectionArgs) {
		try {
			return resolver.update(uri, values, where, selectionArgs);
		} catch (SQLiteException e) {
			Log.e(TAG, "Catch a SQLiteException when update: ", e);
			checkSQLiteException(context, e);
			return -1;
		}
	}

	public static int delete(Context context, ContentResolver resolver, Uri uri,
			String where, String[] selectionArgs) {
		return deleteFixed(context, resolver, UriChooser.getUri(uri), where, selectionArgs);
	}

	public static int deleteFixed(Context context, ContentResolver resolver, Uri uri,
			String where, String[] selectionArgs) {
		try {
			return resolver.delete(uri, where, selectionArgs);
		} catch (SQLiteException e) {
			Log.e(TAG, "Catch a SQLiteException when delete: ", e);
			checkSQLiteException(context, e);
			return -1;
		}
	}
}
