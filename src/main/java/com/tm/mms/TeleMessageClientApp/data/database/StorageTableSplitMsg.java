/*
 * Defines the split_msg table on a SQLCipher database, holding a message id and thread id keyed by
 * a message indicator. onCreate creates the table, and onUpgrade drops and recreates it, which
 * discards all stored rows.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class StorageTableSplitMsg {

	public static final String TABLE_SPLITMSG = "split_msg";
	public static final String COLUMN_MESSAGE_INDICATOR = "msg_indicator";
	public static final String COLUMN_MESSAGE_ID = "msg_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	
	/**
	 * As an INTEGER PRIMARY KEY, msg_indicator is SQLite's rowid alias, so an insert without it is
	 * assigned one.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_SPLITMSG + "(" + COLUMN_MESSAGE_INDICATOR + " integer primary key" + ", " + COLUMN_MESSAGE_ID + " integer, " + COLUMN_THREAD_ID + " integer" + ");";

	public static final String[] TABLE_PRIORITY_ALL_COLUMNS = { COLUMN_MESSAGE_INDICATOR, COLUMN_MESSAGE_ID, COLUMN_THREAD_ID };

	public static void onCreate(SQLiteDatabase database) {

		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLITMSG);
		onCreate(database);
	}
}
