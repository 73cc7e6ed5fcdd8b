/*
 * Defines the SQLite schema for the rate table, whose rows each hold only an integer sent_time;
 * onUpgrade drops the table and rebuilds it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableRate {

    public static final String TABLE_RATE = "rate";

    public static final String COLUMN_SENT_TIME = "sent_time";

    /**
     * There is no key and no uniqueness rule, so every insert adds a new row and the same time can
     * be stored any number of times.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_RATE
            + "("
            + COLUMN_SENT_TIME + " integer"
            + ");";

    public static final String[] TABLE_RATE_ALL_COLUMNS = {
            COLUMN_SENT_TIME
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableRate.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_RATE);
        onCreate(database);
    }
}
