/*
 * Defines the SQLite schema for the prepared_split_sms_msg_intel table, whose rows each hold a
 * part index, a thread id, a text body and an integer timestamp. onUpgrade drops the table and
 * rebuilds it empty through onCreate.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePreparedForSplit {

    public static final String TABLE_PREPARED_SPLIT = "prepared_split_sms_msg_intel";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_PART_INDEX = "part_index";
    public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";

    /**
     * There is no "if not exists" here, so onCreate must only run when the table is absent; on an
     * existing table execSQL throws.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PREPARED_SPLIT
            + "(" + COLUMN_ID + " INTEGER PRIMARY KEY  "
            + ", " + COLUMN_PART_INDEX + " integer "
            + ", " + COLUMN_THREAD_ID + " integer"
            + ", " + COLUMN_BODY + " text"
            + ", " + COLUMN_MESSAGES_TS + " integer"
            + ");";

    /**
     * The table stores part_index second, but this array lists it fourth, after body. Cursor
     * positions from this projection therefore differ from the table's column order.
     */
    public static final String[] TABLE_PREPARED_SPLIT_MESSAGES_ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_THREAD_ID,
            COLUMN_BODY,
            COLUMN_PART_INDEX,
            COLUMN_MESSAGES_TS
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PREPARED_SPLIT);
        onCreate(database);
    }
}
