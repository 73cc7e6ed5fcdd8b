/*
 * Declares the callback table, keyed by msg_id, with a thread id, an integer timestamp and a text
 * callback number, and creates or recreates it on a SQLCipher database. onUpgrade ignores the
 * version numbers: it logs a warning, drops the table with all its rows and runs onCreate again.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * This class implements behavior of callback table
 * 
 * Every table has onCreate and onUpgrade methods 
 * 
 */
public class TableCallback {
	
	// Database table
	public static final String TABLE_CALLBACK = "callback";
	
	// table columns
	

	public static final String COLUMN_MESSAGE_ID = "msg_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_MESSAGE_TS = "timestamp";
	public static final String COLUMN_CALLBACK_NUMBER = "callback_number";
	
	public static final String[] TABLE_CALLBACK_ALL_COLUMNS = {
		COLUMN_MESSAGE_ID,
		COLUMN_THREAD_ID,
		COLUMN_MESSAGE_TS,
		COLUMN_CALLBACK_NUMBER
	  };
	
	/////////////////////////////
	// table creation sql statement
	
	private static final String DATABASE_CREATE = "create table " 
			+ TABLE_CALLBACK +"("
			+ COLUMN_MESSAGE_ID + " integer primary key, "
			+ COLUMN_THREAD_ID + " integer, "
			+ COLUMN_MESSAGE_TS + " integer, "
			+ COLUMN_CALLBACK_NUMBER + " text);";
	
	  /**
	   * The create statement has no if-not-exists clause, so this throws when the callback table
	   * is already present; onUpgrade drops it first for that reason.
	   */
	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(TableAddr.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLBACK);
	    onCreate(database);
	  }
	
	  
	
}
