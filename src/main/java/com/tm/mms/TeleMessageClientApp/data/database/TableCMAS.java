/*
 * Defines the schema of the cmas table and creates or rebuilds it on a SQLCipher database. The
 * column constants are shared with code that queries the table, and TABLE_CMAS_ALL_COLUMNS gives
 * them as one projection. onUpgrade ignores the version numbers: it drops the table and calls
 * onCreate, so every stored row is lost on any version change.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * This class implements behavior of cmas table
 * 
 * Every table has onCreate and onUpgrade methods 
 * 
 */
public class TableCMAS {
	
	// Database table
	public static final String TABLE_CMAS = "cmas";
	
	// table columns
	public static final String COLUMN_MSG_ID = "msg_id";
	public static final String COLUMN_CLASS_NAME = "class_name";
	public static final String COLUMN_CLASS_TYPE = "class_type";
	public static final String COLUMN_ARRIVAL_DATE = "arrival_date";
	public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
	public static final String COLUMN_EXPIRATION_TS = "expiration_ts";
	public static final String COLUMN_SERVICE_CATEGORY = "service_category";
	public static final String COLUMN_RESPONSE_TYPE = "response_type";
	public static final String COLUMN_SEVERITY = "severity";
	public static final String COLUMN_URGENCY = "urgency";
	public static final String COLUMN_CERTINTY = "certinty";
	public static final String COLUMN_ALERT_TEXT = "alert_text";
	public static final String COLUMN_CMAS_MSG_ID = "cmas_msg_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	
	/**
	 * Projection with every column, in the same order as the create statement; a column added to
	 * DATABASE_CREATE must also be added here for code using this array to read it back.
	 */
	public static final String[] TABLE_CMAS_ALL_COLUMNS = {
		COLUMN_MSG_ID,
		COLUMN_CLASS_NAME,
		COLUMN_CLASS_TYPE,
		COLUMN_ARRIVAL_DATE,
		COLUMN_EXPIRATION_DATE,
		COLUMN_EXPIRATION_TS,
		COLUMN_SERVICE_CATEGORY,
		COLUMN_RESPONSE_TYPE,
		COLUMN_SEVERITY,
		COLUMN_URGENCY,
		COLUMN_CERTINTY,
		COLUMN_ALERT_TEXT,
		COLUMN_CMAS_MSG_ID,
		COLUMN_THREAD_ID
	  };
	
	/////////////////////////////
	// table creation sql statement
	private static final String DATABASE_CREATE = "create table " 
			+ TABLE_CMAS +"("
			+ COLUMN_MSG_ID + " integer primary key, "
			+ COLUMN_CLASS_NAME + " text, "
			+ COLUMN_CLASS_TYPE + " integer, "
			+ COLUMN_ARRIVAL_DATE + " integer" + " default -1, "
			+ COLUMN_EXPIRATION_DATE + " text, "
			+ COLUMN_EXPIRATION_TS + " integer, "
			+ COLUMN_SERVICE_CATEGORY + " text, "
			+ COLUMN_RESPONSE_TYPE + " text, "
			+ COLUMN_SEVERITY + " text, "
			+ COLUMN_URGENCY + " text, "
			+ COLUMN_CERTINTY + " text, "
			+ COLUMN_ALERT_TEXT + " text, "
			+ COLUMN_CMAS_MSG_ID + " integer, "
			+ COLUMN_THREAD_ID + " integer"
			+ ");";
	
	  /**
	   * The statement is a plain create table, so it fails if the table already exists; it needs a
	   * fresh schema or the drop that onUpgrade runs first. msg_id is an integer primary key and
	   * therefore stands for the SQLite rowid, and arrival_date falls back to -1 when an insert
	   * leaves it out.
	   */
	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(TableAddr.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_CMAS);
	    onCreate(database);
	  }
}
