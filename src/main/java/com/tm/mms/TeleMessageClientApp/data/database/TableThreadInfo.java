/*
 * Defines the thread_info table of per-thread settings (sound, mute, hide, lock and block flags
 * and a number), storing both a thread id and a native thread id. It creates the table, or drops
 * and recreates it, on an SQLCipher database.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.provider.BaseColumns;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 *
 * Table holding per-thread settings
 */
public class TableThreadInfo {

	public static final String TABLE_THREADS_INFO = "thread_info";

	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_NATIVE_THREAD_ID = "native_thread_id";
	public static final String COLUMN_THREAD_LOCKED = "thread_locked";
	public static final String COLUMN_SOUND = "thread_sound";
	public static final String COLUMN_MUTE = "thread_mute";
	public static final String COLUMN_NUMBER = "thread_number";
	public static final String COLUMN_HIDE = "thread_hide";
	public static final String COLUMN_BLOCK_NUMBER = "block_number";


	/**
	 * Lists eight columns and leaves out _id, so a query using this projection returns the
	 * settings without the row key.
	 */
	public static final String [] TABLE_THREAD_INFO_ALL_COLUMNS =
		 	{COLUMN_THREAD_ID,COLUMN_NATIVE_THREAD_ID, COLUMN_SOUND,
				COLUMN_MUTE,COLUMN_NUMBER,
				COLUMN_HIDE,COLUMN_THREAD_LOCKED, COLUMN_BLOCK_NUMBER};


	/**
	 * Defaults fill unset values on insert: a new row is locked (1), unmuted, unhidden and
	 * unblocked (0), with native_thread_id 0. There is no if-not-exists clause, so onCreate fails
	 * if the table already exists.
	 */
	private static final String DATABASE_CREATE =	"create table " +
		TABLE_THREADS_INFO  + "(" + COLUMN_ID + " integer primary key autoincrement , " + COLUMN_THREAD_ID + " integer , "
		+ COLUMN_NATIVE_THREAD_ID + " integer " + "default 0, " + COLUMN_THREAD_LOCKED + " integer " + "default 1, "
		+ COLUMN_SOUND + 	" TEXT, " + COLUMN_MUTE + " integer default " + "0,  "
		+ COLUMN_HIDE + " integer default 0,  "+ COLUMN_BLOCK_NUMBER + " integer default 0,  "
		+ COLUMN_NUMBER + " TEXT " + ");";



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
		database.execSQL("DROP TABLE IF EXISTS " +  TABLE_THREADS_INFO);
		onCreate(database);
	}
}
