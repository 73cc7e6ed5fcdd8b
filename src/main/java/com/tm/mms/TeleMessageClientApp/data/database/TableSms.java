/*
 * Defines the SQLite schema for the sms table: column-name constants, a create statement, a
 * projection array and three schema operations. onCreate builds the table if it is absent, and
 * onUpgrade drops it and rebuilds it empty. upgardeToAutoincrement rebuilds the table with an
 * autoincrement key while keeping every row, going through the scratch table named by
 * TEMP_TABLE_THREADS. That copy relies on the old table having the same columns in the same order.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSms {

    public static final String TABLE_SMS = "sms";
    /**
     * Scratch table used only inside upgardeToAutoincrement; the rename at its end removes this
     * name again.
     */
    public static final String TEMP_TABLE_THREADS = "temp_sms";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_SERVER_MSG_ID = "server_msg_id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_PERSON = "person";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_DATE_SENT = "date_sent";
    public static final String COLUMN_PROTOCOL = "protocol";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_REPLY_PATH_PRESENT = "reply_path_present";
    public static final String COLUMN_SUBJECT = "subject";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_SERVICE_CENTER = "service_center";
    public static final String COLUMN_LOCKED = "locked";
    public static final String COLUMN_TM_MSG_TYPE = "tm_msg_type";
    public static final String COLUMN_TM_MSG_TYPE_OF_SENT_MSG = "tm_msg_type_of_sent_msg";
    public static final String COLUMN_TM_IP_MSG_STATUS = "tm_ip_msg_status";
    public static final String COLUMN_TM_PENDING_STATUS = "tm_pending_status";
    public static final String COLUMN_REPLY_TO_SERVER_MSG_ID = "reply_to_server_msg_id";
    public static final String COLUMN_TM_SMS_UNIQ_KEY = "tm_sms_uniq_key";

    /**
     * status defaults to -1 while every other defaulted column defaults to 0, so a row inserted
     * without a status reads back -1. The autoincrement key stops SQLite from reusing an _id after
     * rows are deleted. With "if not exists", onCreate leaves an existing table as it is.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_SMS
            + "("
            + COLUMN_ID + " integer primary key autoincrement"
            + ", "+COLUMN_THREAD_ID+" integer"
            + ", "+COLUMN_SERVER_MSG_ID+" integer default 0"
            + ", "+COLUMN_ADDRESS+" text"
            + ", "+COLUMN_PERSON+" integer"
            + ", "+COLUMN_DATE+" integer"
            + ", "+COLUMN_DATE_SENT+" integer default 0"
            + ", "+COLUMN_PROTOCOL+" integer"
            + ", "+COLUMN_READ+" integer default 0"
            + ", "+COLUMN_STATUS+" integer default -1"
            + ", "+COLUMN_TYPE+" integer"
            + ", "+COLUMN_REPLY_PATH_PRESENT+" integer"
            + ", "+COLUMN_SUBJECT+" text"
            + ", "+COLUMN_BODY+" text"
            + ", "+COLUMN_SERVICE_CENTER+" text"
            + ", "+COLUMN_LOCKED+" integer default 0"
            + ", "+COLUMN_TM_MSG_TYPE+" integer default 0"
            + ","+COLUMN_TM_MSG_TYPE_OF_SENT_MSG+" integer default 0"
            + ","+COLUMN_TM_IP_MSG_STATUS+" integer default 0"
            + ","+COLUMN_REPLY_TO_SERVER_MSG_ID+" integer default 0"
            +","+COLUMN_TM_PENDING_STATUS+" integer default 0"
            + ","+COLUMN_TM_SMS_UNIQ_KEY+" text "
            + ");";

    /**
     * Cursor order follows this array, which puts tm_pending_status before reply_to_server_msg_id,
     * the reverse of the table's order. With this projection, index 19 is tm_pending_status and
     * index 20 is reply_to_server_msg_id.
     */
    public static final String[] TABLE_SMS_ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_THREAD_ID,
            COLUMN_SERVER_MSG_ID,
            COLUMN_ADDRESS,
            COLUMN_PERSON,
            COLUMN_DATE,
            COLUMN_DATE_SENT,
            COLUMN_PROTOCOL,
            COLUMN_READ,
            COLUMN_STATUS,
            COLUMN_TYPE,
            COLUMN_REPLY_PATH_PRESENT,
            COLUMN_SUBJECT,
            COLUMN_BODY,
            COLUMN_SERVICE_CENTER,
            COLUMN_LOCKED,
            COLUMN_TM_MSG_TYPE,
            COLUMN_TM_MSG_TYPE_OF_SENT_MSG,
            COLUMN_TM_IP_MSG_STATUS,
            COLUMN_TM_PENDING_STATUS,
            COLUMN_REPLY_TO_SERVER_MSG_ID,
            COLUMN_TM_SMS_UNIQ_KEY
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * oldVersion and newVersion only appear in the log line; every call drops the table and its
     * rows.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableSms.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SMS);
        onCreate(database);
    }

    // Rebuilds the table with an autoincrement key, copying the existing rows over.
    public static void upgardeToAutoincrement(SQLiteDatabase database)
    {
        // Must match DATABASE_CREATE column for column and in the same order, because the copy
        // below uses SELECT * and pairs columns by position.
        String DATABASE_CREATE_NEW_TABLE = "create table if not exists "
                + TEMP_TABLE_THREADS
                + "("
                + COLUMN_ID + " integer primary key autoincrement"
                + ", "+COLUMN_THREAD_ID+" integer"
                + ", "+COLUMN_SERVER_MSG_ID+" integer default 0"
                + ", "+COLUMN_ADDRESS+" text"
                + ", "+COLUMN_PERSON+" integer"
                + ", "+COLUMN_DATE+" integer"
                + ", "+COLUMN_DATE_SENT+" integer default 0"
                + ", "+COLUMN_PROTOCOL+" integer"
                + ", "+COLUMN_READ+" integer default 0"
                + ", "+COLUMN_STATUS+" integer default -1"
                + ", "+COLUMN_TYPE+" integer"
                + ", "+COLUMN_REPLY_PATH_PRESENT+" integer"
                + ", "+COLUMN_SUBJECT+" text"
                + ", "+COLUMN_BODY+" text"
                + ", "+COLUMN_SERVICE_CENTER+" text"
                + ", "+COLUMN_LOCKED+" integer default 0"
                + ", "+COLUMN_TM_MSG_TYPE+" integer default 0"
                + ","+COLUMN_TM_MSG_TYPE_OF_SENT_MSG+" integer default 0"
                + ","+COLUMN_TM_IP_MSG_STATUS+" integer default 0"
                + ","+COLUMN_REPLY_TO_SERVER_MSG_ID+" integer default 0"
                + ","+COLUMN_TM_PENDING_STATUS+" integer default 0"
                +","+COLUMN_TM_SMS_UNIQ_KEY+" text "
                + ");";
        // The scratch table is expected to be absent here. A leftover one would be kept with its
        // rows because of "if not exists", and the copy could then hit duplicate _id values.
        database.execSQL(DATABASE_CREATE_NEW_TABLE);
        // Copies each row with its _id, so ids are preserved and later inserts continue above the
        // highest copied id. If the old table has a different number of columns, SQLite rejects
        // the statement and execSQL throws before anything is dropped.
        database.execSQL(
                "INSERT INTO " + TEMP_TABLE_THREADS +
                        " SELECT * FROM " + TABLE_SMS +";");
        // Dropping the original first frees its name, which the rename on the next line needs.
        database.execSQL("DROP TABLE " + TABLE_SMS + " ;");
        database.execSQL("ALTER TABLE " + TEMP_TABLE_THREADS + " RENAME TO " + TABLE_SMS +" ;");
    }
}
