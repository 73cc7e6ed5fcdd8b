/*
 * Defines the threads table, one row per message conversation with its latest date, message count,
 * participants, snippet, read and error state, attachment flag, and broadcast and group data.
 * onCreate builds the table only if it is absent, onUpgrade drops it and rebuilds it empty, and
 * upgardeToAutoincrement rebuilds it in place while keeping its rows. The column list is written
 * twice, so a column change must be made both in DATABASE_CREATE and in the temporary table
 * definition.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.provider.BaseColumns;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 *
 * Table holding the message threads
 */
public class TableThreads {

	public static final String TABLE_THREADS = "threads";
	/**
	 * Name of the scratch table that upgardeToAutoincrement fills and then renames to threads; no
	 * other method here uses it.
	 */
	public static final String TEMP_TABLE_THREADS = "temp_threads";


	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_MESSAGE_COUNT = "message_count";
	public static final String COLUMN_RECIPIENT_IDS = "recipient_ids";
	public static final String COLUMN_SNIPPET = "snippet";
	public static final String COLUMN_SNIPPET_CS = "snippet_cs";
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ERROR = "error";
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_HAS_ATTACHMENT = "has_attachment";
	public static final String COLUMN_BROADCAST_ID = "broadcast_id";
	public static final String COLUMN_BROADCAST_NAME = "broadcast_name";
	public static final String COLUMN_TM_RECIPIENTS_ID = "tm_recipientsIds";
	public static final String COLUMN_TM_GLOBAL_GROUP_IDS = "global_groups_ids";

	/**
	 * Lists fourteen of the fifteen created columns; group_id is not in it, so queries with this
	 * projection do not read that column.
	 */
	public static final String [] TABLE_THREADS_ALL_COLUMNS = {
		COLUMN_ID, COLUMN_DATE, COLUMN_MESSAGE_COUNT, COLUMN_RECIPIENT_IDS,
		COLUMN_SNIPPET, COLUMN_SNIPPET_CS, COLUMN_READ, COLUMN_TYPE, COLUMN_ERROR,
		COLUMN_HAS_ATTACHMENT, COLUMN_BROADCAST_NAME, COLUMN_BROADCAST_ID,
		COLUMN_TM_RECIPIENTS_ID, COLUMN_TM_GLOBAL_GROUP_IDS};

	/**
	 * Because of if not exists, running this against a threads table that already exists changes
	 * nothing, even if that table's columns differ.
	 */
	private static final String DATABASE_CREATE =	"create table if not exists " + TABLE_THREADS
			+ "(" +
			COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_DATE + " integer default 0, " + // date of last message sent
			COLUMN_MESSAGE_COUNT + " integer default 0, " + // number of messages in the thread
			COLUMN_RECIPIENT_IDS + " text, " + // numbers of all participants to the thread
			COLUMN_SNIPPET + " text, " + // text of last message
			COLUMN_SNIPPET_CS + " integer default 0, " +
			COLUMN_READ + " integer default 1, " + // 0 if there is UNREAD message in the thread
			COLUMN_TYPE + " integer default 0, " +
			COLUMN_ERROR + " integer default 0, " +
			COLUMN_GROUP_ID + " integer default 0, " +
			COLUMN_BROADCAST_NAME + " text, " + // message broadcast title
			COLUMN_BROADCAST_ID + " integer default 0, " +
			COLUMN_HAS_ATTACHMENT + " integer default 0," + // true if any message in the thread has attachment
			COLUMN_TM_RECIPIENTS_ID + " text," +
			COLUMN_TM_GLOBAL_GROUP_IDS + " text" +
			");";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion)
	{
		Log.w(TableThreads.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " +  TABLE_THREADS);
		onCreate(database);
	}

	/**
	 * Rebuilds threads so that _id is autoincrement, which in SQLite stops the ids of deleted rows
	 * from being reused. The steps must run in this order: create the temp table, copy the rows,
	 * drop the old table, then rename.
	 */
	public static void upgardeToAutoincrement(SQLiteDatabase database) {
				String DATABASE_CREATE_NEW_TABLE =	"create table if not exists " + TEMP_TABLE_THREADS
						+ "(" +
						COLUMN_ID + " integer primary key autoincrement, " +
						COLUMN_DATE + " integer default 0, " + // date of last message sent
						COLUMN_MESSAGE_COUNT + " integer default 0, " + // number of messages in the thread
						COLUMN_RECIPIENT_IDS + " text, " + // numbers of all participants to the thread
						COLUMN_SNIPPET + " text, " + // text of last message
						COLUMN_SNIPPET_CS + " integer default 0, " +
						COLUMN_READ + " integer default 1, " + // 0 if unread
						COLUMN_TYPE + " integer default 0, " +
						COLUMN_ERROR + " integer default 0, " +
						COLUMN_GROUP_ID + " integer default 0, " +
						COLUMN_BROADCAST_NAME + " text, " +
						COLUMN_BROADCAST_ID + " integer default 0, " +
						COLUMN_HAS_ATTACHMENT + " integer default 0," + // true if any message in the thread has attachment
						COLUMN_TM_RECIPIENTS_ID + " text," +
						COLUMN_TM_GLOBAL_GROUP_IDS + " text" +
						");";
				database.execSQL(DATABASE_CREATE_NEW_TABLE);

				// SELECT * maps columns by position, so the old threads table must have the same
				// column count and order as the temp table; existing _id values are copied
				// unchanged.
				String INSERT_UPGRADE = "INSERT INTO " + TEMP_TABLE_THREADS + " SELECT * FROM " + TABLE_THREADS + ";";
				database.execSQL(INSERT_UPGRADE);

				// The old table must be dropped before the rename, since the rename fails while a
				// table named threads still exists.
				String DROP_OLD_TABLE = "DROP TABLE " + TABLE_THREADS +" ;";
				database.execSQL(DROP_OLD_TABLE);

				String RENAME_NEW_TABLE = "ALTER TABLE " + TEMP_TABLE_THREADS + " RENAME TO " + TABLE_THREADS + " ;";
				database.execSQL(RENAME_NEW_TABLE);
	}
}
