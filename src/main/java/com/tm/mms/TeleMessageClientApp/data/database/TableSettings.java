/*
 * Defines the SQLite schema for the settings table, a store of text name-value pairs. onCreate
 * builds the table if it is absent; onUpgrade drops it, losing every stored value, and then
 * rebuilds it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSettings {

    public static final String TABLE_SETTINGS = "settings";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";

    /**
     * name is the primary key, so each name holds a single value. A plain insert of a name that
     * already exists fails, so changing a value takes an update or a replacing insert.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_SETTINGS
            + "("
            + COLUMN_NAME + " text primary key"
            + ", "+COLUMN_VALUE+" text"
            + ");";

    public static final String[] TABLE_SETTINGS_ALL_COLUMNS = {
            COLUMN_NAME,
            COLUMN_VALUE
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableSettings.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        onCreate(database);
    }
}
