/*
 * Defines the groups table and offers two deletes on it. onCreate and onUpgrade work directly on a
 * SQLCipher database handle, with onUpgrade dropping every group row before rebuilding, while the
 * delete helpers go through the ContentResolver and SqliteWrapper against the content provider's
 * groups URI. Each row ties a group_id to a thread_id, a text list of phone numbers, an admin flag
 * and name, a picture blob with its id, and two integer times.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import net.sqlcipher.database.SQLiteDatabase;

public class TableGroup {

	// Database table
	public static final String TABLE_GROUPS = "groups";

	// table columns
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_PHONE_NUMBERS = "phone_numbers";
	public static final String COLUMN_IS_ADMIN = "is_admin";
	public static final String COLUMN_ADMIN_NAME = "admin_name";
	public static final String COLUMN_GROUP_NAME = "group_name";
	public static final String COLUMN_GROUP_PICTURE = "group_picture";
	public static final String COLUMN_GROUP_PICTURE_ID = "group_picture_id";
	public static final String COLUMN_LAST_UPDATE_TIME = "last_update_time";
	public static final String COLUMN_CREATION_TIME = "create_time";

	/**
	 * Projection in the same column order as DATABASE_CREATE; group_picture is stored as a BLOB,
	 * and group_picture_id defaults to 0 when an insert leaves it out.
	 */
	public static final String[] TABLE_GROUP_ALL_COLUMNS = { COLUMN_GROUP_ID, COLUMN_IS_ADMIN, COLUMN_THREAD_ID,
			COLUMN_PHONE_NUMBERS, COLUMN_ADMIN_NAME, COLUMN_GROUP_NAME, COLUMN_GROUP_PICTURE, COLUMN_GROUP_PICTURE_ID,
			COLUMN_LAST_UPDATE_TIME, COLUMN_CREATION_TIME };

	// table creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_GROUPS + "(" + COLUMN_GROUP_ID
                                                  + " integer primary key, " + COLUMN_IS_ADMIN + " integer, "
                                                  + COLUMN_THREAD_ID + " integer, " + COLUMN_PHONE_NUMBERS + " text, "
                                                  + COLUMN_ADMIN_NAME + " text, " + COLUMN_GROUP_NAME + " text, "
                                                  + COLUMN_GROUP_PICTURE + " BLOB, " + COLUMN_GROUP_PICTURE_ID
                                                  + " integer" + " default 0," + COLUMN_LAST_UPDATE_TIME + " integer,"
                                                  + COLUMN_CREATION_TIME + " integer);";

	/**
	 * Fails if the groups table already exists, as the statement has no if-not-exists clause.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		onCreate(database);
	}

	/**
	 * Removes the row whose group_id equals groupID, passing the id as a bound selection argument
	 * rather than in the SQL text; for groupID 42 the selection is group_id = ? with the argument
	 * "42".
	 */
	public static void deleteThreadFromGroupsTable(long groupID, Context context) {
		SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
				COLUMN_GROUP_ID + " = ?", new String[] { Long.toString(groupID) });
	}

	/**
	 * Removes every group row whose thread_id equals threadID, which can be several rows when more
	 * than one group shares that thread.
	 */
	public static void deleteThreadFromGroupsTableByThreadId(long threadID, Context context) {
		SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
				COLUMN_THREAD_ID + " = ?", new String[] { Long.toString(threadID) });
	}
}
