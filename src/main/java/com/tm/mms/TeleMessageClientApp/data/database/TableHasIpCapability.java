/*
 * Defines table_has_ip_capability, storing per phone number an integer capability flag and an
 * integer last update time, and creates or rebuilds it on a SQLCipher database; onUpgrade drops
 * all rows and recreates the table.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class implements behavior of hasIpCapability table.
 */
public class TableHasIpCapability {

	// Database table
	public static final String TABLE_HAS_IP_CAPABILITY = "table_has_ip_capability";
		
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_HAS_IP_CAPABILITY = "has_ip_capability";
	public static final String COLUMN_PHONE_NUMBER = "phone_number";
	
	public static final String COLUMN_LAST_UPDATE_TIME = "last_update_time";
	
	/**
	 * The table declares no id column, so the projection selects SQLite's implicit rowid under the
	 * alias _id, giving cursors the _id column Android adapters require.
	 */
	public static final String[] TABLE_HAS_IP_CAPABILITY_ALL_COLUMNS = { 
			"rowid AS " + COLUMN_ID, 
			COLUMN_HAS_IP_CAPABILITY, 
			COLUMN_PHONE_NUMBER,
			COLUMN_LAST_UPDATE_TIME };

	// table creation sql statement
	private static final String DATABASE_CREATE = " create table if not exists " + TABLE_HAS_IP_CAPABILITY + "(" 
												  + COLUMN_HAS_IP_CAPABILITY + " integer, " 
												  + COLUMN_PHONE_NUMBER + " text, "
												  + COLUMN_LAST_UPDATE_TIME + " integer);";

	/**
	 * The if-not-exists clause lets this run on a database that already has the table without
	 * error.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TableSettings.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_HAS_IP_CAPABILITY);
		onCreate(database);
	}
	
}
