/*
 * Defines the SQLite schema for the split_sms_msg_intel table. Each row ties a thread id and a
 * body to message ids and timestamps stored as text, plus an integer date and an unread count.
 * onUpgrade drops the table and recreates it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSmsSplitMsgIntel {

    public static final String TABLE_SPLIT_MSGS = "split_sms_msg_intel";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_MESSAGES_IDS = "msgs_ids";
    public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";
    public static final String COLUMN_FIRST_MESSAGES_TS = "date";
    public static final String COLUMN_UNREAD_COUNT = "unread_count";

    /**
     * There is no "if not exists", so onCreate throws if the table already exists. msgs_ids and
     * msgs_timestamps are text columns, so each row keeps its ids as one string and its timestamps
     * as another, in whatever format the code writing them uses.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SPLIT_MSGS
            + "( "
            + COLUMN_ID + " integer primary key"
            + ", " + COLUMN_THREAD_ID + " integer"
            + ", " + COLUMN_BODY + " text"
            + ", " + COLUMN_MESSAGES_IDS + " text"
            + ", " + COLUMN_MESSAGES_TS + " text"
            + "," + COLUMN_FIRST_MESSAGES_TS + " integer"
            + ", " + COLUMN_UNREAD_COUNT + " integer"
            + " );";

    /**
     * A query with this projection returns these six columns in this order; the date column is not
     * part of it and has to be named separately to be read.
     */
    public static final String[] TABLE_SPLIT_MESSAGES_ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_THREAD_ID,
            COLUMN_BODY,
            COLUMN_MESSAGES_IDS,
            COLUMN_MESSAGES_TS,
            COLUMN_UNREAD_COUNT
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSGS);
        onCreate(database);
    }
}
