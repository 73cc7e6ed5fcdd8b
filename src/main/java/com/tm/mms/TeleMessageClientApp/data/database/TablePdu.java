/*
 * Defines the SQLite schema for the "pdu" table: column-name constants, a create statement, a
 * projection array and three schema operations. onCreate builds the table if it is absent, and
 * onUpgrade drops it and rebuilds it empty. upgardeToAutoincrement rebuilds the table in place
 * while keeping its rows: it creates a scratch table, copies every row into it, drops the original
 * and renames the scratch table to the original name. That copy only works when the old table has
 * the same columns in the same order as the new definition.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePdu {

    public static final String TABLE_PDU = "pdu";
    /**
     * Name of the scratch table used only inside upgardeToAutoincrement; once a rebuild completes,
     * the rename at its end removes this name again.
     */
    public static final String TEMP_TABLE_PDU = "temp_pdu";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_MESSAGE_BOX = "msg_box";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_MESSAGE_ID = "m_id";
    public static final String COLUMN_SUBJECT = "sub";
    public static final String COLUMN_SUBJECT_CHARSET = "sub_cs";
    public static final String COLUMN_CONTENT_TYPE = "ct_t";
    public static final String COLUMN_CONTENT_LOCATION = "ct_l";
    public static final String COLUMN_EXPIRY = "exp";
    public static final String COLUMN_MESSAGE_CLASS = "m_cls";
    public static final String COLUMN_MESSAGE_TYPE = "m_type";
    public static final String COLUMN_MMS_VERSION = "v";
    public static final String COLUMN_MESSAGE_SIZE = "m_size";
    public static final String COLUMN_PRIORITY = "pri";
    public static final String COLUMN_READ_REPORT = "rr";
    public static final String COLUMN_REPORT_ALLOWED = "rpt_a";
    public static final String COLUMN_RESPONSE_STATUS = "resp_st";
    public static final String COLUMN_STATUS = "st";
    public static final String COLUMN_TRANSACTION_ID = "tr_id";
    public static final String COLUMN_RETRIEVE_STATUS = "retr_st";
    public static final String COLUMN_RETRIEVE_TEXT = "retr_txt";
    public static final String COLUMN_RETRIEVE_TEXT_CHARSET = "retr_txt_cs";
    public static final String COLUMN_READ_STATUS = "read_status";
    public static final String COLUMN_CONTENT_CLASS = "ct_cls";
    public static final String COLUMN_RESPONSE_TEXT = "resp_txt";
    public static final String COLUMN_D_TM = "d_tm";
    public static final String COLUMN_DELIVERY_REPORT = "d_rpt";
    public static final String COLUMN_LOCKED = "locked";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_TM_MSG_TYPE = "tm_msg_type";
    public static final String COLUMN_TM_MSG_TYPE_OF_SENT_MSG = "tm_msg_type_of_sent_msg";
    public static final String COLUMN_TM_IP_MSG_STATUS = "tm_ip_msg_status";
    public static final String COLUMN_TM_PENDING_STATUS = "tm_pending_status";
    public static final String COLUMN_TM_MMS_UNIQ_KEY = "tm_mms_uniq_key";
    public static final String COLUMN_TM_REPLY_TO_SERVER_ID = "tm_reply_to_server_id";
    public static final String COLUMN_SERVER_MSG_ID = "server_msg_id";

    /**
     * The autoincrement key stops SQLite from reusing an _id, even one freed by deleting the
     * highest row, because the largest id ever issued is tracked in sqlite_sequence. The columns
     * from locked onward default to 0, so a row inserted without them reads back 0 rather than
     * null. Because of "if not exists", onCreate leaves an existing table unchanged, even one that
     * lacks columns added here.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_PDU
            + "("
            + COLUMN_ID + " integer primary key autoincrement"
            + ", "+COLUMN_THREAD_ID+" integer"
            + ", "+COLUMN_DATE+" integer"
            + ", "+COLUMN_MESSAGE_BOX+" integer"
            + ", "+COLUMN_READ+" integer default 0"
            + ", "+COLUMN_MESSAGE_ID+" text"
            + ", "+COLUMN_SUBJECT+" text"
            + ", "+COLUMN_SUBJECT_CHARSET+" integer"
            + ", "+COLUMN_CONTENT_TYPE+" text"
            + ", "+COLUMN_CONTENT_LOCATION+" text"
            + ", "+COLUMN_EXPIRY+" integer"
            + ", "+COLUMN_MESSAGE_CLASS+" text"
            + ", "+COLUMN_MESSAGE_TYPE+" integer"
            + ", "+COLUMN_MMS_VERSION+" integer"
            + ", "+COLUMN_MESSAGE_SIZE+" integer"
            + ", "+COLUMN_PRIORITY+" integer"
            + ", "+COLUMN_READ_REPORT+" integer"
            + ", "+COLUMN_REPORT_ALLOWED+" integer"
            + ", "+COLUMN_RESPONSE_STATUS+" integer"
            + ", "+COLUMN_STATUS+" integer"
            + ", "+COLUMN_TRANSACTION_ID+" text"
            + ", "+COLUMN_RETRIEVE_STATUS+" integer"
            + ", "+COLUMN_RETRIEVE_TEXT+" text"
            + ", "+COLUMN_RETRIEVE_TEXT_CHARSET+" integer"
            + ", "+COLUMN_READ_STATUS+" integer"
            + ", "+COLUMN_CONTENT_CLASS+" integer"
            + ", "+COLUMN_RESPONSE_TEXT+" text"
            + ", "+COLUMN_D_TM+" integer"
            + ", "+COLUMN_DELIVERY_REPORT+" integer"
            + ", "+COLUMN_LOCKED+" integer default 0"
            + ", "+COLUMN_SEEN+" integer default 0"
            + ", "+COLUMN_TM_MSG_TYPE+" integer default 0"
            + ", "+COLUMN_TM_MSG_TYPE_OF_SENT_MSG+" integer default 0"
            + ","+COLUMN_SERVER_MSG_ID+" integer default 0"
            + ", "+COLUMN_TM_IP_MSG_STATUS+" integer default 0"
            +","+COLUMN_TM_REPLY_TO_SERVER_ID+" integer default 0"
            +","+COLUMN_TM_MMS_UNIQ_KEY+" text"
            +","+COLUMN_TM_PENDING_STATUS+" integer default 0"
            + ");";

    /**
     * Cursor columns come back in this array's order, not the table's, and the two differ at the
     * tail. The create statement ends with server_msg_id, tm_ip_msg_status, tm_reply_to_server_id,
     * tm_mms_uniq_key, tm_pending_status. Here tm_pending_status comes before
     * tm_reply_to_server_id, and tm_mms_uniq_key is last. So in a cursor from this projection,
     * index 35 is tm_pending_status, while the table's 36th column is tm_reply_to_server_id.
     */
    public static final String[] TABLE_PDU_ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_THREAD_ID,
            COLUMN_DATE,
            COLUMN_MESSAGE_BOX,
            COLUMN_READ,
            COLUMN_MESSAGE_ID,
            COLUMN_SUBJECT,
            COLUMN_SUBJECT_CHARSET,
            COLUMN_CONTENT_TYPE,
            COLUMN_CONTENT_LOCATION,
            COLUMN_EXPIRY,
            COLUMN_MESSAGE_CLASS,
            COLUMN_MESSAGE_TYPE,
            COLUMN_MMS_VERSION,
            COLUMN_MESSAGE_SIZE,
            COLUMN_PRIORITY,
            COLUMN_READ_REPORT,
            COLUMN_REPORT_ALLOWED,
            COLUMN_RESPONSE_STATUS,
            COLUMN_STATUS,
            COLUMN_TRANSACTION_ID,
            COLUMN_RETRIEVE_STATUS,
            COLUMN_RETRIEVE_TEXT,
            COLUMN_RETRIEVE_TEXT_CHARSET,
            COLUMN_READ_STATUS,
            COLUMN_CONTENT_CLASS,
            COLUMN_RESPONSE_TEXT,
            COLUMN_D_TM,
            COLUMN_DELIVERY_REPORT,
            COLUMN_LOCKED,
            COLUMN_SEEN,
            COLUMN_TM_MSG_TYPE,
            COLUMN_TM_MSG_TYPE_OF_SENT_MSG,
            COLUMN_SERVER_MSG_ID,
            COLUMN_TM_IP_MSG_STATUS,
            COLUMN_TM_PENDING_STATUS,
            COLUMN_TM_REPLY_TO_SERVER_ID,
            COLUMN_TM_MMS_UNIQ_KEY
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version numbers only go into the log message; every call drops the table and all its
     * rows, then recreates it through onCreate.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TablePdu.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PDU);
        onCreate(database);
    }

    // Rebuilds the table with an autoincrement key, copying the existing rows over.
    public static void upgardeToAutoincrement(SQLiteDatabase database)
    {
        // Must keep the same columns, types, defaults and order as DATABASE_CREATE. The INSERT
        // below copies with SELECT *, which pairs columns by position, so a change to one
        // definition has to be made to the other in the same place.
        String DATABASE_CREATE_NEW_TABLE = "create table if not exists "
                + TEMP_TABLE_PDU
                + "("
                + COLUMN_ID + " integer primary key autoincrement"
                + ", "+COLUMN_THREAD_ID+" integer"
                + ", "+COLUMN_DATE+" integer"
                + ", "+COLUMN_MESSAGE_BOX+" integer"
                + ", "+COLUMN_READ+" integer default 0"
                + ", "+COLUMN_MESSAGE_ID+" text"
                + ", "+COLUMN_SUBJECT+" text"
                + ", "+COLUMN_SUBJECT_CHARSET+" integer"
                + ", "+COLUMN_CONTENT_TYPE+" text"
                + ", "+COLUMN_CONTENT_LOCATION+" text"
                + ", "+COLUMN_EXPIRY+" integer"
                + ", "+COLUMN_MESSAGE_CLASS+" text"
                + ", "+COLUMN_MESSAGE_TYPE+" integer"
                + ", "+COLUMN_MMS_VERSION+" integer"
                + ", "+COLUMN_MESSAGE_SIZE+" integer"
                + ", "+COLUMN_PRIORITY+" integer"
                + ", "+COLUMN_READ_REPORT+" integer"
                + ", "+COLUMN_REPORT_ALLOWED+" integer"
                + ", "+COLUMN_RESPONSE_STATUS+" integer"
                + ", "+COLUMN_STATUS+" integer"
                + ", "+COLUMN_TRANSACTION_ID+" text"
                + ", "+COLUMN_RETRIEVE_STATUS+" integer"
                + ", "+COLUMN_RETRIEVE_TEXT+" text"
                + ", "+COLUMN_RETRIEVE_TEXT_CHARSET+" integer"
                + ", "+COLUMN_READ_STATUS+" integer"
                + ", "+COLUMN_CONTENT_CLASS+" integer"
                + ", "+COLUMN_RESPONSE_TEXT+" text"
                + ", "+COLUMN_D_TM+" integer"
                + ", "+COLUMN_DELIVERY_REPORT+" integer"
                + ", "+COLUMN_LOCKED+" integer default 0"
                + ", "+COLUMN_SEEN+" integer default 0"
                + ", "+COLUMN_TM_MSG_TYPE+" integer default 0"
                + ", "+COLUMN_TM_MSG_TYPE_OF_SENT_MSG+" integer default 0"
                + ","+COLUMN_SERVER_MSG_ID+" integer default 0"
                + ", "+COLUMN_TM_IP_MSG_STATUS+" integer default 0"
                +","+COLUMN_TM_REPLY_TO_SERVER_ID+" integer default 0"
                +","+COLUMN_TM_MMS_UNIQ_KEY+" text"
                +","+COLUMN_TM_PENDING_STATUS+" integer default 0"
                + ");";

        // The scratch table is expected to be absent here. A leftover one would be kept with its
        // rows because of "if not exists", and copied rows whose _id is already present would make
        // the insert fail.
        database.execSQL(DATABASE_CREATE_NEW_TABLE);
        // Copies each row with its _id, so ids stay the same and the autoincrement counter
        // continues above the largest copied id. SELECT * requires the old table to have exactly
        // as many columns as the new one. If the counts differ, SQLite rejects the statement,
        // execSQL throws, and the drop and rename below never run.
        database.execSQL(
                "INSERT INTO " + TEMP_TABLE_PDU +
                        " SELECT * FROM " + TABLE_PDU +";");
        // The original has to be dropped before the rename, because renaming to a name that is
        // still in use fails.
        database.execSQL("DROP TABLE " + TABLE_PDU + " ;");
        database.execSQL("ALTER TABLE " + TEMP_TABLE_PDU + " RENAME TO " + TABLE_PDU +" ;");
    }
}
