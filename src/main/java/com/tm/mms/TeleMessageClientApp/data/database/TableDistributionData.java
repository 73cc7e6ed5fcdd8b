/*
 * Describes the distribution_data table, which maps an integer _id to a distribution name, and
 * creates or rebuilds it on a SQLCipher database. The create statement uses if not exists, so
 * onCreate has no effect on an existing table, while onUpgrade drops all rows before recreating
 * it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * This class implements behavior of distribution data table
 * 
 * Every table has onCreate and onUpgrade methods 
 * 
 */
public class TableDistributionData {
	
	public static final String COLUMN_DISTRIBUTION_ID = "_id";
	public static final String COLUMN_DISTRIBUTION_NAME = "distribution_name";
	
	
	public static final String TABLE_DISTRIBUTION_DATA = "distribution_data";
	
	/**
	 * Query projection with both columns of this table, _id first, then distribution_name.
	 */
	public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS = {
		COLUMN_DISTRIBUTION_ID,
		COLUMN_DISTRIBUTION_NAME,
	};
	
	
	private static final String DATABASE_CREATE = "create table if not exists " 
			+ TABLE_DISTRIBUTION_DATA +"("
			+ COLUMN_DISTRIBUTION_ID + " integer primary key, "
			+ COLUMN_DISTRIBUTION_NAME + " text);";
	
	  

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(TableSettings.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRIBUTION_DATA);
	    onCreate(database);
	  }
	
}
