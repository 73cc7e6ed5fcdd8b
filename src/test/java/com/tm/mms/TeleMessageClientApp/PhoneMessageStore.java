/*
 * Serves SMS data from one in-memory SQLite database under the sms, mms-sms and mms authorities.
 * insert fills in a missing type from the box in the path, a date, and a thread. threadId and
 * addressId create thread and canonical-address rows the first time they are needed. Triggers on
 * sms keep each thread's message count, date, snippet and read flag in step with its messages.
 * query chooses by authority and first path segment. where turns box and id path segments into a
 * selection, which concat joins with the caller's.
 */
package com.tm.mms.TeleMessageClientApp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's own message store (the platform's telephony provider, content://sms,
 * content://mms-sms and content://mms), which Robolectric has not got. A small in-memory version
 * of what the platform keeps: text messages by box, their threads and canonical addresses; no
 * multimedia messages (content://mms answers with none). As the default SMS app the app writes received SMS here; its own providers hand the
 * phone's ids on to this store.
 */
public class PhoneMessageStore extends ContentProvider {

    /**
     * The index of each name is its sms type value, so "sent" gives type 2; index 0 is blank so
     * that a box test of indexOf greater than 0 skips it.
     */
    private static final String[] BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    /**
     * The sms table's columns, used by messages() as the default projection and to tell which
     * requested columns really exist.
     */
    private static final String[] SMS_COLUMNS = {"_id", "thread_id", "address", "person", "date", "date_sent",
            "protocol", "read", "seen", "status", "type", "reply_path_present", "subject", "body", "service_center",
            "locked", "error_code"};

    private SQLiteDatabase db;

    /** Registers the store for the phone's authorities. */
    public static PhoneMessageStore install() {
        ProviderInfo info = new ProviderInfo();
        // One provider instance answers all three authorities, listed with semicolons between
        // them.
        info.authority = "sms;mms-sms;mms";
        return Robolectric.buildContentProvider(PhoneMessageStore.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, which lasts only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0, type INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
        // Recomputes a thread from its messages. For example, messages dated 10 and 20 with one
        // unread give count 2, date 20, the body dated 20 as snippet, and read 0; COALESCE keeps
        // the old date once no messages remain.
        String update = "UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id),"
                + " date = COALESCE((SELECT MAX(date) FROM sms WHERE thread_id = threads._id), date),"
                + " snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC LIMIT 1),"
                + " read = CASE (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND read = 0) WHEN 0 THEN 1 ELSE 0 END";
        // Refreshes the message's thread after every insert, update or delete; the delete trigger
        // uses old.thread_id because no new row exists.
        db.execSQL("CREATE TRIGGER sms_insert AFTER INSERT ON sms BEGIN " + update + " WHERE _id = new.thread_id; END");
        db.execSQL("CREATE TRIGGER sms_update AFTER UPDATE ON sms BEGIN " + update + " WHERE _id = new.thread_id; END");
        db.execSQL("CREATE TRIGGER sms_delete AFTER DELETE ON sms BEGIN " + update + " WHERE _id = old.thread_id; END");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("mms".equals(uri.getAuthority())) {
            // Multimedia queries get an empty cursor with the requested columns, or just _id when
            // none are given.
            return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
        }
        if ("mms-sms".equals(uri.getAuthority())) {
            String first = path.isEmpty() ? "" : path.get(0);
            if ("threadID".equals(first)) {
                // Recipients come from repeated "recipient" query parameters; the answer is one
                // row with one _id column, and the thread is created if it did not exist.
                return db.rawQuery("SELECT " + threadId(uri.getQueryParameters("recipient")) + " AS _id", null);
            }
            if ("canonical-addresses".equals(first)) {
                return db.query("canonical_addresses", projection, selection, selectionArgs, null, null, sortOrder);
            }
            if ("conversations".equals(first) && "true".equals(uri.getQueryParameter("simple"))) {
                // With simple=true the threads table is read as is.
                return db.query("threads", projection, selection, selectionArgs, null, null, sortOrder);
            }
            if ("conversations".equals(first)) {
                // conversations/7 limits the query to thread 7, while a bare conversations path
                // reads every message; the default order is oldest first.
                String thread = path.size() == 2 ? "thread_id = " + Long.parseLong(path.get(1)) : null;
                return messages(projection, concat(thread, selection), selectionArgs, sortOrder == null ? "date" : sortOrder);
            }
            // Any other mms-sms path gets no cursor.
            return null;
        }
        // Plain sms paths default to newest first.
        return db.query("sms", projection, concat(where(path), selection), selectionArgs, null, null,
                sortOrder == null ? "date DESC" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        // Works on a copy, so the caller's values are not changed by the defaults added below.
        ContentValues values = new ContentValues(initial);
        List<String> path = uri.getPathSegments();
        int box = path.isEmpty() ? 1 : Arrays.asList(BOXES).indexOf(path.get(0));
        if (!values.containsKey("type")) {
            values.put("type", box);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        // A missing or non-positive thread_id is replaced by the thread of the message's single
        // address.
        if (values.getAsLong("thread_id") == null || values.getAsLong("thread_id") <= 0) {
            values.put("thread_id", threadId(List.of(values.getAsString("address"))));
        }
        long id = db.insert("sms", null, values);
        // Observers of the URI that was written to are told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if ("mms-sms".equals(uri.getAuthority())) {
            List<String> path = uri.getPathSegments();
            // The second path segment is the thread, so conversations/7 updates only thread 7's
            // messages.
            return db.update("sms", values, concat("thread_id = " + Long.parseLong(path.get(1)), selection), selectionArgs);
        }
        return db.update("sms", values, concat(where(uri.getPathSegments()), selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if ("mms-sms".equals(uri.getAuthority()) && uri.getPathSegments().contains("obsolete")) {
            // the threads left without messages, as the platform cleans them up
            return db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms)", null);
        }
        return db.delete("sms", concat(where(uri.getPathSegments()), selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    /** The rows of content://sms[/box][/id] and content://sms/conversations/#. */
    private static String where(List<String> path) {
        // Each box or numeric segment adds a clause. For example, sms/inbox/5 gives (type = 1) AND
        // (_id = 5), and sms/conversations/3 gives thread_id = 3. A path with neither kind of
        // segment gives null, meaning every row.
        String where = null;
        for (String segment : path) {
            int box = Arrays.asList(BOXES).indexOf(segment);
            if (box > 0) {
                where = concat(where, "type = " + box);
            } else if (TextUtils.isDigitsOnly(segment)) {
                where = concat(where, (path.contains("conversations") ? "thread_id = " : "_id = ") + Long.parseLong(segment));
            }
        }
        return where;
    }

    /**
     * Builds the select list column by column, so any projection can be served.
     */
    private Cursor messages(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns = new ArrayList<>();
        for (String column : projection == null ? SMS_COLUMNS : projection) {
            if ("transport_type".equals(column)) {
                columns.add("'sms' AS transport_type");
            } else {
                // For example, _id, transport_type and m_type become _id, 'sms' AS transport_type,
                // NULL AS m_type; the cursor then has every column asked for.
                columns.add(Arrays.asList(SMS_COLUMNS).contains(column) ? column : "NULL AS " + column);
            }
        }
        return db.rawQuery("SELECT " + TextUtils.join(", ", columns) + " FROM sms"
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + " ORDER BY " + sortOrder, selectionArgs);
    }

    /** The thread with exactly these recipients, made with their canonical addresses if there is none. */
    private long threadId(List<String> recipients) {
        List<Long> ids = new ArrayList<>();
        for (String address : recipients) {
            ids.add(addressId(address));
        }
        // Sorting the address ids makes the key independent of recipient order: addresses with ids
        // 5 and 2 both give "2 5".
        ids.sort(null);
        String recipientIds = TextUtils.join(" ", ids);
        // A thread matches only on the exact, space-joined id list.
        try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[] {recipientIds})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        // The new thread's row id becomes its thread id.
        return db.insert("threads", null, values);
    }

    private long addressId(String address) {
        // Addresses match only as exact strings, so differently written forms of one number get
        // separate ids.
        try (Cursor c = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address = ?", new String[] {address})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    /**
     * A null or empty side yields the other one unchanged, so two nulls give null; two real
     * clauses are each parenthesised and joined with AND.
     */
    private static String concat(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }
}
