package com.tm.mms.TeleMessageClientApp.data.database;

import android.provider.BaseColumns;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Contacts from the server, the device address book or a group, told apart by the contact type
 * column.
 */
public class TableTMContacts {

	public static final String TABLE_TM_CONTACTS = "tm_contacts"; // name of table

	// declaring contact types
	public static final int TM_CONTACT_TYPE_SERVER = 1;
	/**
	 * These are the values stored in the contact_type column: 1 is server, 2 is the local device
	 * and 3 is a group contact.
	 */
	public static final int TM_CONTACT_TYPE_LOCAL_DB = 2;
	public static final int TM_CONTACT_TYPE_GROUP_CONTACT = 3;


	/*
	 * COLUMNS
	 */
	public static final String TM_CONTACT_ID = BaseColumns._ID;
	// Telmessage First Name
	public static final String TM_CONTACT_FIRST_NAME = "first_name";
	// Telmessage Last Name
	public static final String TM_CONTACT_LAST_NAME = "last_name";
	// Mobile
	public static final String TM_CONTACT_MOBILE = "mobile";
	// email
	public static final String TM_CONTACT_EMAIL = "email";
	// Display name
	public static final String TM_CONTACT_DISPLAY_NAME = "display_name";
	// Type representing Contact in TM Server, or in local device Address Book
	public static final String TM_CONTACT_TYPE = "contact_type";
	// The ID of the matching row in the device's address book
	public static final String TM_LOCAL_RAWDB_ID = "local_data_id";
	// The ID of the matching row in the device's address book
	public static final String TM_LOCAL_DATADB_ID = "local_raw_id";
	public static final String TM_UNIQUE = "local_raw_id";
	// Whether the contact has the application installed
	public static final String TM_HAS_IP_CAPABILITIES = "contact_has_application";

	/**
	 * Order here sets the column order of cursors built from this projection; readers that use
	 * fixed indexes depend on it.
	 */
	public static final String [] TABLE_TM_CONTACTS_ALL_COLUMNS = {
		TM_CONTACT_ID, TM_CONTACT_FIRST_NAME, TM_CONTACT_LAST_NAME, TM_CONTACT_MOBILE,
		TM_CONTACT_EMAIL, TM_CONTACT_DISPLAY_NAME, TM_CONTACT_TYPE,
		TM_LOCAL_RAWDB_ID, TM_LOCAL_DATADB_ID, TM_HAS_IP_CAPABILITIES};

	/**
	 * The two local id columns default to -1, so a row inserted without them holds -1 rather than
	 * null. The application flag defaults to 1, so a new contact counts as having it unless set to
	 * 0.
	 */
	private static final String DATABASE_CREATE =	"create table " + TABLE_TM_CONTACTS  +
			"(" +
			TM_CONTACT_ID + " integer primary key, " +
			TM_CONTACT_FIRST_NAME + " text, " + // first name
			TM_CONTACT_LAST_NAME + " text, " + // last name
			TM_CONTACT_MOBILE + " text, " +// mobile number
			TM_CONTACT_EMAIL + " text, " +
			TM_CONTACT_DISPLAY_NAME + " text, " +
			TM_CONTACT_TYPE + " integer, " + // server or device
			TM_LOCAL_RAWDB_ID + " integer default -1, " + // corresponding PhoneBook row
			TM_LOCAL_DATADB_ID + " integer default -1, " +
			TM_HAS_IP_CAPABILITIES + " integer default 1" +
			");";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops the table and recreates it, so every stored contact is lost; the app must fill it
	 * again afterwards.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion)
	{
		Log.w(TableAddr.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_TM_CONTACTS);
		onCreate(database);
	}
}
