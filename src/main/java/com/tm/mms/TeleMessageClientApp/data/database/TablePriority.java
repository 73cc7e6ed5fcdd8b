/*
 * Defines the SQLite schema for the priority table, which maps a message id to a thread id and a
 * priority value. onUpgrade drops the table and recreates it empty through onCreate.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePriority {

    public static final String TABLE_PRIORITY = "priority";

    public static final String COLUMN_MESSAGE_ID = "msg_id";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_PRIORITY_NUMBER = "priority_num";

    /**
     * msg_id is the primary key, so each message id has at most one row, and a plain second insert
     * of the same id fails. priority_num is declared text. With no "if not exists", onCreate
     * throws if the table already exists.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PRIORITY
            + "(" + COLUMN_MESSAGE_ID + " integer primary key"
            + ", " + COLUMN_THREAD_ID + " integer"
            + ", " + COLUMN_PRIORITY_NUMBER + " text"
            + ");";

    public static final String[] TABLE_PRIORITY_ALL_COLUMNS = {
            COLUMN_MESSAGE_ID,
            COLUMN_THREAD_ID,
            COLUMN_PRIORITY_NUMBER
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIORITY);
        onCreate(database);
    }
}
