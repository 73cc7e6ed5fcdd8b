/*
 * Defines the schema of the split_msg_body table, which stores a text body and a thread id keyed
 * by a message indicator, and creates or rebuilds that table on an SQLCipher database.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSplitMsgBody {

	public static final String TABLE_SPLIT_MSG_BODY = "split_msg_body";
	public static final String COLUMN_MESSAGE_INDICATOR = "msg_indicator";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";

	public static final String [] TABLE_CALLBACK_ALL_COLUMNS = {COLUMN_MESSAGE_INDICATOR,COLUMN_THREAD_ID, COLUMN_BODY};

	/**
	 * msg_indicator is an integer primary key, so SQLite uses it as the rowid: each indicator maps
	 * to one row, and inserting a duplicate indicator violates the key.
	 */
	private static final String DATABASE_CREATE =	"create table " + TABLE_SPLIT_MSG_BODY  +
			"(" +
			COLUMN_MESSAGE_INDICATOR + " integer primary key, " +
			COLUMN_THREAD_ID + " integer, " +
			COLUMN_BODY + " text" +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(TableAddr.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSG_BODY);
		onCreate(database);
	}
}
