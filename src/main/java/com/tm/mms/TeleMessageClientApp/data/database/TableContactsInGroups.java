/*
 * Defines table_group_members, a table of contacts with first, last and display names, a mobile
 * number and an integer counter, keyed by _id, and creates it on a SQLCipher database. onUpgrade
 * discards every row by dropping the table and then calls onCreate to rebuild the same empty
 * schema.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableContactsInGroups {
	// Database table
	public static final String TABLE_TM_GROUP_MEMBERS = "table_group_members";
	
	
	public static final String TM_GROUP_CONTACT_ID		  = "_id";
	public static final String TM_GROUP_CONTACT_FIRST_NAME = "first_name";
	public static final String TM_GROUP_CONTACT_LAST_NAME  = "last_name";
	public static final String TM_GROUP_CONTACT_MOBILE = "mobile";
	public static final String TM_CONTACT_DISPLAY_NAME = "display_name";
	public static final String TM_CONTACT_COUNTER    = "counter";
	
	
	/**
	 * Projection of all six columns in create-statement order; the _id key column is the name
	 * Android cursor adapters expect, so cursors from this projection can feed them directly.
	 */
	public static final String[] TABLE_TM_GROUP_CONTACTS_ALL_COLUMNS = {
		TM_GROUP_CONTACT_ID,
		TM_GROUP_CONTACT_FIRST_NAME,
		TM_GROUP_CONTACT_LAST_NAME,
		TM_GROUP_CONTACT_MOBILE,
		TM_CONTACT_DISPLAY_NAME,
		TM_CONTACT_COUNTER
	};

	// table creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_TM_GROUP_MEMBERS + "(" + TM_GROUP_CONTACT_ID
                                                  + " integer primary key, " + TM_GROUP_CONTACT_FIRST_NAME + " text, "
                                                  + TM_GROUP_CONTACT_LAST_NAME + " text, " + TM_GROUP_CONTACT_MOBILE
                                                  + " text, " + TM_CONTACT_DISPLAY_NAME + " text," + TM_CONTACT_COUNTER
                                                  + " integer);";
	
	/**
	 * Needs the table to be absent, because the create statement has no if-not-exists clause;
	 * onUpgrade drops it before calling this.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_TM_GROUP_MEMBERS);
		onCreate(database);
	}
}
