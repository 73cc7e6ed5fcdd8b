/*
 * Defines the message_conf table, one row per message_id holding a received date, a real ttl, a
 * ttd date, a thread id and an is_expired flag, and creates or rebuilds it on a SQLCipher
 * database. onUpgrade drops the table with all its rows and calls onCreate.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * This class implements behavior of message conf table
 * 
 * Every table has onCreate and onUpgrade methods 
 * 
 */
public class TableMessageConf {
	
	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_RECEIVED_DATE = "received_date";
	public static final String COLUMN_TTD_DATE = "ttd_date";
	public static final String COLUMN_TTL = "ttl";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_IS_EXPIRED = "is_expired";
	
	
	public static final String TABLE_MESSAGE_CONF = "message_conf";
	
	/**
	 * Projection in create-statement order, where ttl comes before ttd_date, unlike the order of
	 * the constants above.
	 */
	public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS = {
		COLUMN_MESSAGE_ID,
		COLUMN_RECEIVED_DATE,
		COLUMN_TTL,
		COLUMN_TTD_DATE,
		COLUMN_THREAD_ID,
		COLUMN_IS_EXPIRED
	};
	
	
	/**
	 * Every column other than message_id and is_expired defaults to 0 when an insert omits it;
	 * is_expired has no default and is left NULL.
	 */
	private static final String DATABASE_CREATE = "create table if not exists " 
			+ TABLE_MESSAGE_CONF +"("
			+ COLUMN_MESSAGE_ID + " integer primary key, "
			+ COLUMN_RECEIVED_DATE + " integer" + " default 0, "
			+ COLUMN_TTL + " real" + " default 0, "
			+ COLUMN_TTD_DATE + " integer" + " default 0, "
			+ COLUMN_THREAD_ID + " integer" + " default 0,"
			+ COLUMN_IS_EXPIRED + " integer);";
	
	  

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(TableSettings.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_CONF);
	    onCreate(database);
	  }
	
}
