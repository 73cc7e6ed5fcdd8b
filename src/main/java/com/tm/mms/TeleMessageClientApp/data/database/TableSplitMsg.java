/*
 * Defines the SQLite schema for the split_msg table, which has three integer columns: _id, a
 * message id and a message timestamp. onUpgrade drops the table and rebuilds it empty through
 * onCreate.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSplitMsg {

    public static final String TABLE_SPLIT_MSG = "split_msg";

    public static final String COLUMN_MESSAGE_INDICATOR = "_id";
    public static final String COLUMN_MESSAGE_ID = "msg_id";
    public static final String COLUMN_MESSAGE_TS = "msg_timestamp";

    /**
     * _id here is a plain integer, not a primary key, so several rows can share one _id value, and
     * an insert that omits it leaves it null. With no "if not exists", onCreate throws on an
     * existing table.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SPLIT_MSG
            + "(" + COLUMN_MESSAGE_INDICATOR + " integer"
            + ", " + COLUMN_MESSAGE_ID + " integer"
            + ", " + COLUMN_MESSAGE_TS + " integer"
            + ");";

    public static final String[] TABLE_CALLBACK_ALL_COLUMNS = {
            COLUMN_MESSAGE_INDICATOR,
            COLUMN_MESSAGE_ID,
            COLUMN_MESSAGE_TS
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSG);
        onCreate(database);
    }
}
