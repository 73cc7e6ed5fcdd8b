/*
 * Defines and creates the split_msgs table, where each row holds a thread id, a body and two text
 * columns for message ids and timestamps.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.provider.BaseColumns;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSplitMsgs {

	public static final String TABLE_SPLIT_MSGS = "split_msgs";

	public static final String COLUMN_ID = BaseColumns._ID;// BaseColumns enumerate
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_MESSAGES_IDS = "msgs_ids";
	public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";

	public static final String [] TABLE_SPLIT_MESSAGES_ALL_COLUMNS =
	 	{COLUMN_ID, COLUMN_THREAD_ID, COLUMN_BODY, COLUMN_MESSAGES_IDS, COLUMN_MESSAGES_TS};

	/**
	 * The id and timestamp columns are plain text, so any list kept in them is one string whose
	 * format is fixed by the code that writes it.
	 */
	private static final String DATABASE_CREATE =	"create table " + TABLE_SPLIT_MSGS  +
			"(" +
			COLUMN_ID + " integer primary key, " +
			COLUMN_THREAD_ID + " integer, " +
			COLUMN_BODY + " text, " +
			COLUMN_MESSAGES_IDS + " text, " +
			COLUMN_MESSAGES_TS + " text" +
			");";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion)
	{
		Log.w(TableAddr.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// The drop must come first because the create statement has no if-not-exists clause and
		// would fail on an existing table; every stored row is lost.
		database.execSQL("DROP TABLE IF EXISTS " +  TABLE_SPLIT_MSGS);
		onCreate(database);
	}
}
