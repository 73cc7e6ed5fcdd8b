package com.tm.mms.TeleMessageClientApp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's SMS provider (content://sms), which Robolectric does not have: one sms
 * table in an in-memory SQLite database, with the columns the app reads, served at content://sms
 * and content://sms/#. Tests seed it with {@link #add} as the phone's messaging would.
 */
public class PhoneSms extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the provider for the sms authority. */
	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = "sms";
		Robolectric.buildContentProvider(PhoneSms.class).create(info);
	}

	/** Adds a received (inbox, unread) SMS; returns its id. */
	public static long add(long threadId, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("type", 1);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://sms"), values));
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, server_msg_id INTEGER DEFAULT 0,"
				+ " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
				+ " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
				+ " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, tm_msg_type INTEGER DEFAULT 0,"
				+ " tm_msg_type_of_sent_msg INTEGER DEFAULT 0, tm_ip_msg_status INTEGER DEFAULT 0,"
				+ " reply_to_server_msg_id INTEGER DEFAULT 0, tm_pending_status INTEGER DEFAULT 0, tm_sms_uniq_key TEXT)");
		return true;
	}

	/** The selection with the id of a content://sms/# uri added. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().isEmpty()) {
			return selection;
		}
		String id = "_id = " + Long.parseLong(uri.getPathSegments().get(0));
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("sms", where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("sms", values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
