package com.tm.mms.TeleMessageClientApp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's calendar provider (com.android.calendar), which Robolectric does not
 * have: calendars, events and reminders in an in-memory SQLite database, with the columns the app
 * queries (a calendar's name is read as "displayName"), served at content://com.android.calendar/
 * calendars, events, events/# and reminders.
 */
public class DeviceCalendar extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the provider for com.android.calendar. */
	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = CalendarContract.AUTHORITY;
		Robolectric.buildContentProvider(DeviceCalendar.class).create(info);
	}

	/** Adds a calendar as the phone's calendar app would; returns its id. */
	public static long addCalendar(String name) {
		ContentValues values = new ContentValues();
		values.put("displayName", name);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Calendars.CONTENT_URI, values));
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
				+ " description TEXT, eventLocation TEXT, organizer TEXT, dtstart INTEGER, dtend INTEGER,"
				+ " duration TEXT, rrule TEXT, allDay INTEGER, eventTimezone TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
				+ " method INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The selection with the id of a .../# uri added. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String id = "_id = " + Long.parseLong(uri.getPathSegments().get(1));
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
