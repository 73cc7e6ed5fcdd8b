/*
 * Holds the schema for the dummy table on a SQLCipher database: the table and column names, and
 * the create statement run by onCreate. Its onUpgrade drops the table and creates it again, so
 * every stored row is lost on any version change.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class DummyTable {
	  // Database table
	  public static final String TABLE_DUMMY = "dummy";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_CATEGORY = "category";
	  public static final String COLUMN_SUMMARY = "summary";
	  public static final String COLUMN_DESCRIPTION = "description";

	  // Database creation SQL statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_DUMMY 
	      + "("
	      + COLUMN_ID + " integer primary key autoincrement, " 
	      + COLUMN_CATEGORY + " text not null, " 
	      + COLUMN_SUMMARY + " text not null,"
	      + COLUMN_DESCRIPTION + " text not null" + ");";

	  public static final String[] TABLE_DUMMY_ALL_COLUMNS = { 
		COLUMN_ID,
		COLUMN_CATEGORY,
		COLUMN_SUMMARY,
		COLUMN_DESCRIPTION 
	  };

	  /**
	   * Builds a new array on each call, so a caller may change the result without touching the
	   * shared TABLE_DUMMY_ALL_COLUMNS.
	   */
	  public static String[] getAllColumns
	  () {
		  return new String[] { 
				  COLUMN_ID,
				  COLUMN_CATEGORY,
				  COLUMN_SUMMARY,
				  COLUMN_DESCRIPTION };
	  }

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    Log.w(DummyTable.class.getName(), "Upgrading database from version " 
	        + oldVersion + " to " + newVersion + ", which will destroy all old data");
	    
	    // IF EXISTS lets the upgrade run even when the table was never created.
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_DUMMY);
	    onCreate(database);
	  }
}
