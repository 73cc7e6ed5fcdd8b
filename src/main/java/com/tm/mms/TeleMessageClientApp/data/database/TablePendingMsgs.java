/*
 * Defines the SQLite schema for the pending_msgs table. Each row holds a proto type, a message id
 * and type, an error type and code, a retry index, a due time and a last-try time, all as
 * integers. onCreate builds the table if it is absent; onUpgrade drops it with all its rows and
 * then calls onCreate.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePendingMsgs {

    public static final String TABLE_PENDING_MSGS = "pending_msgs";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROTO_TYPE = "proto_type";
    public static final String COLUMN_MSG_ID = "msg_id";
    public static final String COLUMN_MSG_TYPE = "msg_type";
    public static final String COLUMN_ERR_TYPE = "err_type";
    public static final String COLUMN_ERR_CODE = "err_code";
    public static final String COLUMN_RETRY_INDEX = "retry_index";
    public static final String COLUMN_DUE_TIME = "due_time";
    public static final String COLUMN_LAST_TRY = "last_try";

    /**
     * retry_index defaults to 0, so a row inserted without it starts at 0, and _id, as an integer
     * primary key, gets a rowid when none is given. No other column has a default, so any other
     * column left out of an insert reads back null.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_PENDING_MSGS
            + "("
            + COLUMN_ID + " integer primary key"
            + ", " + COLUMN_PROTO_TYPE + " integer"
            + ", " + COLUMN_MSG_ID + " integer"
            + ", " + COLUMN_MSG_TYPE + " integer"
            + ", " + COLUMN_ERR_TYPE + " integer"
            + ", " + COLUMN_ERR_CODE + " integer"
            + ", " + COLUMN_RETRY_INDEX + " integer default 0"
            + ", " + COLUMN_DUE_TIME + " integer"
            + ", " + COLUMN_LAST_TRY + " integer"
            + ");";

    /**
     * Lists the names in create-statement order, so cursor positions from this projection match
     * the table's columns.
     */
    public static final String[] TABLE_PENDING_MSGS_ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_PROTO_TYPE,
            COLUMN_MSG_ID,
            COLUMN_MSG_TYPE,
            COLUMN_ERR_TYPE,
            COLUMN_ERR_CODE,
            COLUMN_RETRY_INDEX,
            COLUMN_DUE_TIME,
            COLUMN_LAST_TRY
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TablePendingMsgs.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDING_MSGS);
        onCreate(database);
    }
}
