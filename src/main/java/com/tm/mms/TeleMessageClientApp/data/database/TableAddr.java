package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Schema for the addr table: the addresses of a multimedia message, one row per address, keyed
 * to its pdu row by msg_id. type tells the sender (137) from the recipients (151 to, 130 cc, 129
 * bcc).
 */
public class TableAddr {

    public static final String TABLE_ADDR = "addr";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_ID = "msg_id";
    public static final String COLUMN_CONTACT_ID = "contact_id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CHARSET = "charset";

    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_ADDR
            + "("
            + COLUMN_ID + " integer primary key"
            + ", " + COLUMN_MESSAGE_ID + " integer"
            + ", " + COLUMN_CONTACT_ID + " integer"
            + ", " + COLUMN_ADDRESS + " text"
            + ", " + COLUMN_TYPE + " integer"
            + ", " + COLUMN_CHARSET + " integer"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The versions are only logged. The table is dropped and recreated empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDR);
        onCreate(database);
    }
}
