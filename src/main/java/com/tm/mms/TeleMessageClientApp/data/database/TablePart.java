/*
 * Defines the SQLite schema for the "part" table: column-name constants, a create statement and a
 * projection array. onCreate runs the create statement on the database it is given. onUpgrade
 * drops the table and calls onCreate, so any upgrade leaves an empty table of the current shape.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePart {

    public static final String TABLE_PART = "part";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_ID = "mid";
    public static final String COLUMN_SEQ = "seq";
    public static final String COLUMN_CT = "ct";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CHEST = "chset";
    public static final String COLUMN_CD = "cd";
    public static final String COLUMN_FN = "fn";
    public static final String COLUMN_CID = "cid";
    public static final String COLUMN_CL = "cl";
    public static final String COLUMN_CTT_S = "ctt_s";
    public static final String COLUMN_CTT_T = "ctt_t";
    public static final String COLUMN_DATA = "_data";
    public static final String COLUMN_TEXT = "text";

    /**
     * Because of "if not exists", onCreate does nothing to a table that already exists, and that
     * table keeps its old columns even if this definition has since changed. _id is an integer
     * primary key, which makes it the rowid, so an insert without an _id gets one assigned.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_PART
            + "("
            + COLUMN_ID + " integer primary key"
            + ", " + COLUMN_MESSAGE_ID + " integer"
            + ", " + COLUMN_SEQ + " integer default 0"
            + ", " + COLUMN_CT + " text"
            + ", " + COLUMN_NAME + " text"
            + ", " + COLUMN_CHEST + " integer"
            + ", " + COLUMN_CD + " text"
            + ", " + COLUMN_FN + " text"
            + ", " + COLUMN_CID + " text"
            + ", " + COLUMN_CL + " text"
            + ", " + COLUMN_CTT_S + " integer"
            + ", " + COLUMN_CTT_T + " text"
            + ", " + COLUMN_DATA + " text"
            + ", " + COLUMN_TEXT + " text"
            + ");";

    /**
     * Lists the names in the same order as the create statement, so cursor positions 0 to 13 from
     * this projection match the table's columns.
     */
    public static final String[] TABLE_PDU_ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_MESSAGE_ID,
            COLUMN_SEQ,
            COLUMN_CT,
            COLUMN_NAME,
            COLUMN_CHEST,
            COLUMN_CD,
            COLUMN_FN,
            COLUMN_CID,
            COLUMN_CL,
            COLUMN_CTT_S,
            COLUMN_CTT_T,
            COLUMN_DATA,
            COLUMN_TEXT
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * oldVersion and newVersion only feed the log message; every call takes the same
     * drop-and-create path, whatever the versions are.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TablePart.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PART);
        onCreate(database);
    }
}
