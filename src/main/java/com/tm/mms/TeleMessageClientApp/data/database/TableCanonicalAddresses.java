/*
 * Holds the schema of the canonical_addresses table, an integer _id primary key paired with a text
 * address, and creates or rebuilds it on a SQLCipher database; upgrading drops the table with its
 * data and then recreates it through onCreate.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * This class implements behavior of canonical addresses table
 * 
 * Every table has onCreate and onUpgrade methods 
 * 
 */
public class TableCanonicalAddresses {
	
	// Database table
	public static final String TABLE_CANONICAL_ADDRESSES = "canonical_addresses";
	
	// table columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ADDRESS = "address";
	
	
	public static final String[] TABLE_CANONICAL_ADDRESSES_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_ADDRESS
	  };
	
	/////////////////////////////
	// table creation sql statement
	
	private static final String DATABASE_CREATE = "create table if not exists " 
			+ TABLE_CANONICAL_ADDRESSES +"("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_ADDRESS + " text);";
	
	
	  

	  /**
	   * The statement uses create table if not exists, so calling this on a database that already
	   * has the table leaves the table and its rows unchanged.
	   */
	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(TableCanonicalAddresses.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_CANONICAL_ADDRESSES);
	    onCreate(database);
	  }
	
	  
	
}
