/*
 * Describes distribution_members, a link table pairing a distribution id with a server contact id,
 * and creates or rebuilds it on a SQLCipher database. No primary key or unique constraint is
 * declared, so the same pair can be stored more than once. onUpgrade drops the table with its rows
 * and calls onCreate.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * This class implements behavior of distribution members table
 * 
 * Every table has onCreate and onUpgrade methods 
 * 
 */
public class TableDistributionMembers {
	
	public static final String COLUMN_DISTRIBUTION_ID = "distribution_id";
	public static final String COLUMN_SERVER_CONTACT_ID = "server_contact_id";
	
	
	public static final String TABLE_DISTRIBUTION_MEMBERS = "distribution_members";
	
	public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS = {
		COLUMN_DISTRIBUTION_ID,
		COLUMN_SERVER_CONTACT_ID
	};
	
	
	/**
	 * The if-not-exists clause makes a repeated onCreate leave an existing table and its rows in
	 * place.
	 */
	private static final String DATABASE_CREATE = "create table if not exists " 
			+ TABLE_DISTRIBUTION_MEMBERS +"("
			+ COLUMN_DISTRIBUTION_ID + " integer, "
			+ COLUMN_SERVER_CONTACT_ID + " integer);";
	
	  

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(TableSettings.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRIBUTION_MEMBERS);
	    onCreate(database);
	  }
	
}
