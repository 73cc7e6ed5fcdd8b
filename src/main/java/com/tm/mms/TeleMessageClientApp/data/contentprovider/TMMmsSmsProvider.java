package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import static com.tm.mms.TeleMessageClientApp.data.contentprovider.TMSmsProvider.appendSelectionArg;
import static com.tm.mms.TeleMessageClientApp.data.contentprovider.TMSmsProvider.concatenateSelection;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableAddr;
import com.tm.mms.TeleMessageClientApp.data.database.TableCanonicalAddresses;
import com.tm.mms.TeleMessageClientApp.data.database.TablePart;
import com.tm.mms.TeleMessageClientApp.data.database.TablePdu;
import com.tm.mms.TeleMessageClientApp.data.database.TablePendingMsgs;
import com.tm.mms.TeleMessageClientApp.data.database.TableSms;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreads;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The Class TMMmsSmsProvider: threads and the messages of both kinds together, as the phone's
 * content://mms-sms serves them, over the app's messages database.
 *
 * With IP messaging a URI with the IP parameter (local_db) names the app's own store only; without
 * it the phone's provider answers too: an offset thread id is the app's thread, any other the
 * phone's (its paired app thread comes as the local_thread_id parameter), and the thread list is
 * both lists with each phone thread joined to its app thread. Without IP messaging only the app's
 * store is used. Canonical addresses and complete_thread are always the app's: they are what the
 * app's own threads' recipient_ids refer to.
 */
public class TMMmsSmsProvider extends ContentProvider {
    private static final String TAG = "MmsSmsProvider";

    private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.mms-sms";

    /**
     * getType returns this for the two conversation URIs only.
     */
    private static final String VND_ANDROID_DIR_MMS_SMS = "vnd.android-dir/mms-sms";

    /**
     * Short names for the table constants used when building SQL; the SQL fragments below still
     * spell the sms and pdu table names literally.
     */
    private static final String TABLE_THREADS = TableThreads.TABLE_THREADS;
    private static final String TABLE_SMS = TableSms.TABLE_SMS;
    private static final String TABLE_PDU = TablePdu.TABLE_PDU;

    /**
     * pending_msgs.proto_type of the "protocol" parameter's values.
     */
    private static final int SMS_PROTO = 0;
    /**
     * The pending query maps "sms" to SMS_PROTO and any other non-empty protocol value to this
     * one.
     */
    private static final int MMS_PROTO = 1;

    /**
     * The URI matcher.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * All threads: the list (simple=true), else the messages of every thread.
     */
    private static final int URI_CONVERSATIONS = 0;
    /**
     * One thread's messages.
     */
    private static final int URI_CONVERSATIONS_MESSAGES = 1;
    /**
     * Threads left without messages.
     */
    private static final int URI_OBSOLETE_THREADS = 2;
    /**
     * Used by query and insert only; delete and update reject it.
     */
    private static final int URI_CANONICAL_ADDRESSES = 3;
    /**
     * The app's threads table row as it is.
     */
    private static final int URI_COMPLETE_THREAD = 4;
    /**
     * Used by query and update; delete rejects it.
     */
    private static final int URI_PENDING_MSG = 5;

    /**
     * A thread's incoming messages not read yet.
     */
    private static final String UNREAD_COUNT = "(SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id"
            + " AND sms.read = 0 AND sms.type = 1) + (SELECT COUNT(*) FROM pdu WHERE pdu.thread_id = threads._id"
            + " AND pdu.read = 0 AND pdu.msg_box = 1)";
    /**
     * 1 when a thread's latest message is a text message.
     */
    private static final String SNIPPET_IS_SMS = "(SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id"
            + " AND sms.date >= IFNULL((SELECT MAX(pdu.date) * 1000 FROM pdu WHERE pdu.thread_id = threads._id), 0)) > 0";

    /**
     * A thread row without messages.
     */
    private static final String NO_MESSAGES = "NOT EXISTS (SELECT 1 FROM sms WHERE sms.thread_id = threads._id)"
            + " AND NOT EXISTS (SELECT 1 FROM pdu WHERE pdu.thread_id = threads._id)";

    /**
     * The columns of the app's thread list rows.
     */
    private static final String[] THREAD_LIST_PROJECTION = { "*",
            UNREAD_COUNT + " AS unread_message_count", SNIPPET_IS_SMS + " AS is_snippet_sms" };

    /**
     * buildMessagesSelect checks each projection column against these sets, so a column missing
     * from one table comes out as NULL for that table's rows instead of failing the UNION.
     */
    private static final Set<String> SMS_COLUMNS = new HashSet<String>(
            Arrays.asList(TableSms.TABLE_SMS_ALL_COLUMNS));
    private static final Set<String> PDU_COLUMNS = new HashSet<String>(
            Arrays.asList(TablePdu.TABLE_PDU_ALL_COLUMNS));

    static {
        // UriMatcher's # matches digits only, so "conversations/obsolete" cannot be taken for a
        // thread id by the next pattern.
        sURLMatcher.addURI(AUTHORITY, "conversations", URI_CONVERSATIONS);
        sURLMatcher.addURI(AUTHORITY, "conversations/obsolete", URI_OBSOLETE_THREADS);
        sURLMatcher.addURI(AUTHORITY, "conversations/#", URI_CONVERSATIONS_MESSAGES);
        sURLMatcher.addURI(AUTHORITY, "canonical-addresses", URI_CANONICAL_ADDRESSES);
        sURLMatcher.addURI(AUTHORITY, "complete_thread", URI_COMPLETE_THREAD);
        sURLMatcher.addURI(AUTHORITY, "pending", URI_PENDING_MSG);
    }

    /**
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Nothing to set up: each call fetches the database through
        // TMMsgDatabaseHelper.getInstance.
        return true;
    }

    /**
     * Convert to the native AOSP provider content URI
     *
     * @param uri The content URI
     * @return The native AOSP provider content URI
     */
    private Uri switchToNative(Uri uri) {
        String uriString = uri.toString();
        uriString = uriString.replace(
                "content://" + AUTHORITY,
                "content://mms-sms");

        return Uri.parse(uriString);
    }

    /**
     * Only the app's store answers: without IP messaging, or with the IP parameter.
     */
    private boolean isLocalOnly(Uri url) {
        // True when IP messaging is off (the phone's provider is never asked) or when the URI
        // carries the IP parameter.
        return !CommonUtils.getInstance(getContext()).getSupportIpMessaging()
                || CommonUtils.isIPParameter(url);
    }

    /**
     * Cursors of the app's store carry offset ids with IP messaging.
     */
    private Cursor wrap(Cursor cursor) {
        // Only wrapped with IP messaging, since only then do app thread ids have to be told apart
        // from the phone's by their offset.
        if (cursor != null && CommonUtils.getInstance(getContext()).getSupportIpMessaging()) {
            return new TMWrapperCursor(cursor);
        }
        return cursor;
    }

    /**
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#query(android.net.Uri,
     *      java.lang.String[], java.lang.String, java.lang.String[],
     *      java.lang.String)
     */
    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sortOrder) {
        // One readable handle is used for every case, including those that end up asking only the
        // phone's provider.
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getReadableDatabase();
        boolean localOnly = isLocalOnly(url);
        Cursor ret;

        switch (sURLMatcher.match(url)) {
            case URI_CONVERSATIONS:{
                if (localOnly) {
                    // The raw threads table, without the computed unread_message_count and
                    // is_snippet_sms columns that queryThreadList adds.
                    ret = wrap(db.query(TABLE_THREADS, projectionIn, selection,
                            selectionArgs, null, null, sortOrder));
                } else if ("true".equals(url.getQueryParameter("simple"))) {
                    // simple=true asks for the thread list rather than messages.
                    ret = queryThreadList(url, db, projectionIn, selection, selectionArgs, sortOrder);
                } else {
                    // The phone gets the caller's sortOrder as is, even when null, while the app's
                    // own query falls back to normalized_date.
                    Cursor nativeCursor = SqliteWrapper.queryFixed(getContext(),
                            getContext().getContentResolver(), switchToNative(url),
                            projectionIn, selection, selectionArgs, sortOrder);
                    // desc only looks for DESC anywhere in the sort text, so "date DESC" and "date
                    // desc" both merge newest first.
                    ret = mergeNativeAndLocal(nativeCursor, wrap(queryAllMessages(db, projectionIn,
                            selection, selectionArgs, TextUtils.isEmpty(sortOrder) ? "normalized_date" : sortOrder)),
                            sortOrder != null && sortOrder.toUpperCase().contains("DESC"));
                }
                break;
            }
            case URI_CONVERSATIONS_MESSAGES:{
                // The matcher only lets digits through for this segment.
                long threadID = Long.parseLong(url.getPathSegments().get(1));
                boolean desc = sortOrder != null && sortOrder.toUpperCase().contains("DESC");

                // An offset id names an app thread; reverting it gives the id the threads and
                // message tables hold.
                if (localOnly || CommonUtils.isOffsetID(threadID)) {
                    ret = wrap(queryMessages(db, CommonUtils.revertOffsetID(threadID), projectionIn,
                            selection, selectionArgs, sortOrder));
                } else {
                    Cursor nativeCursor = SqliteWrapper.queryFixed(getContext(),
                            getContext().getContentResolver(), switchToNative(url),
                            projectionIn, selection, selectionArgs, sortOrder);
                    // The app thread paired with the phone thread; callers treat only values above
                    // 0 as a thread to read.
                    long localThreadID = getLocalThreadIdParameter(url);
                    Cursor localCursor = null;
                    if (localThreadID > 0) {
                        localCursor = wrap(queryMessages(db, localThreadID, projectionIn,
                                selection, selectionArgs, sortOrder));
                    }
                    // When no app thread is named, localCursor is null and the phone's cursor is
                    // returned by itself.
                    ret = mergeNativeAndLocal(nativeCursor, localCursor, desc);
                }
                break;
            }
            case URI_CANONICAL_ADDRESSES:{
                // the ids must stay as recipient_ids holds them, so no offset
                ret = db.query(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, projectionIn,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // The forwarded cursor is returned directly, so it skips the notification URI set at
            // the end.
            case URI_PENDING_MSG:{
                if (!localOnly) {
                    return SqliteWrapper.queryFixed(getContext(),
                            getContext().getContentResolver(), switchToNative(url),
                            projectionIn, selection, selectionArgs, sortOrder);
                }
                // Example: protocol=sms adds proto_type=? with "0"; protocol=mms, or any other
                // text, adds it with "1"; no protocol leaves the selection alone.
                String protocol = url.getQueryParameter("protocol");
                if (!TextUtils.isEmpty(protocol)) {
                    // The new clause is the second operand and its argument is appended, so
                    // placeholders and arguments stay in the same order.
                    selection = concatenateSelection(selection, TablePendingMsgs.COLUMN_PROTO_TYPE + "=?");
                    selectionArgs = appendSelectionArg(selectionArgs,
                            Integer.toString("sms".equals(protocol) ? SMS_PROTO : MMS_PROTO));
                }
                ret = db.query(TablePendingMsgs.TABLE_PENDING_MSGS, projectionIn, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            }
            default:{
                Log.e(TAG, "Invalid request: " + url);
                return null;
            }
        }

        // Every cursor that reaches here gets the app's mms-sms URI, so an update or delete
        // through this provider, which notifies that URI, makes it requery.
        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(),
                    UriDeclarationsMsg.TMMmsSms.CONTENT_URI);
        }
        return ret;
    }

    /**
     * The thread list: the phone's threads, each joined to its app thread, and the app's threads
     * that have no phone thread. The thread_id and local_thread_id parameters narrow it to one
     * thread. Rows carry local_id, the app's thread (offset id, 0 for none); a row of an app
     * thread alone has it as its _id too.
     */
    private Cursor queryThreadList(Uri url, SQLiteDatabase db, String[] projectionIn,
            String selection, String[] selectionArgs, String sortOrder) {
        // thread_id names a phone thread; a missing or non-numeric value parses to 0, which means
        // none.
        long nativeThreadID = parseId(url.getQueryParameter("thread_id"));
        long localThreadID = getLocalThreadIdParameter(url);
        // With either id the list is narrowed to that thread; with neither, every thread of both
        // stores is listed.
        boolean oneThread = nativeThreadID > 0 || localThreadID > 0;

        Cursor nativeCursor = null;
        // When only local_thread_id is given, the phone's provider is not asked at all.
        if (!oneThread || nativeThreadID > 0) {
            String nativeSelection = selection;
            String[] nativeArgs = selectionArgs;
            // The _id clause is the second operand and its argument is appended, keeping argument
            // order.
            if (nativeThreadID > 0) {
                nativeSelection = concatenateSelection(selection, "_id=?");
                nativeArgs = appendSelectionArg(selectionArgs, Long.toString(nativeThreadID));
            }
            nativeCursor = SqliteWrapper.queryFixed(getContext(),
                    getContext().getContentResolver(), switchToNative(url),
                    projectionIn, nativeSelection, nativeArgs, sortOrder);
        }

        Cursor localCursor = null;
        if (!oneThread || localThreadID > 0) {
            String localSelection = selection;
            String[] localArgs = selectionArgs;
            if (localThreadID > 0) {
                localSelection = concatenateSelection(selection, "_id=?");
                localArgs = appendSelectionArg(selectionArgs, Long.toString(localThreadID));
            }
            // Without a caller projection the app's rows get the computed unread count and snippet
            // flag, which joinThreads and joinThreadRows read.
            localCursor = db.query(TABLE_THREADS,
                    projectionIn != null ? projectionIn : THREAD_LIST_PROJECTION,
                    localSelection, localArgs, null, null, sortOrder);
        }

        // joinThreads copies every row into a MatrixCursor, so both source cursors can be closed
        // here whatever it returns or throws.
        try {
            // When listing one thread the named app thread is the partner for every phone row; -1
            // makes joinThreads look up each phone thread's partner through CommonUtils.
            return joinThreads(nativeCursor, localCursor, oneThread ? localThreadID : -1);
        } finally {
            if (nativeCursor != null) nativeCursor.close();
            if (localCursor != null) localCursor.close();
        }
    }

    /**
     * One list of the phone's threads and the app's. A phone thread is joined to its app thread:
     * pairedLocalThreadID when it is given (not -1), else the one CommonUtils pairs with it.
     */
    private Cursor joinThreads(Cursor nativeCursor, Cursor localCursor, long pairedLocalThreadID) {
        // The app cursor's columns win when both exist; phone rows are read into the same layout,
        // so phone-only columns are dropped and missing ones stay null.
        List<String> columns = new ArrayList<String>();
        Cursor first = localCursor != null ? localCursor : nativeCursor;
        if (first != null) {
            columns.addAll(Arrays.asList(first.getColumnNames()));
        }
        if (!columns.contains("local_id")) {
            columns.add("local_id");
        }
        // Any of these may be -1 when the chosen cursor lacks that column; the date and unread
        // steps below check for that.
        final int idIndex = columns.indexOf("_id");
        final int localIdIndex = columns.indexOf("local_id");
        final int dateIndex = columns.indexOf("date");
        final int unreadIndex = columns.indexOf("unread_message_count");

        // the app's threads by their id in the table
        LinkedHashMap<Long, Object[]> localRows = new LinkedHashMap<Long, Object[]>();
        // Rows are keyed by the table id, the same form the pairing lookup below produces, while
        // _id and local_id get the offset id callers see; the LinkedHashMap keeps the query's
        // order for the app threads left unpaired.
        if (localCursor != null) {
            int localId = localCursor.getColumnIndex("_id");
            while (localCursor.moveToNext()) {
                Object[] row = readRow(localCursor, columns);
                long threadID = localCursor.getLong(localId);
                row[idIndex] = CommonUtils.changeToOffsetID(threadID);
                row[localIdIndex] = CommonUtils.changeToOffsetID(threadID);
                localRows.put(threadID, row);
            }
        }

        List<Object[]> rows = new ArrayList<Object[]>();
        if (nativeCursor != null) {
            int nativeId = nativeCursor.getColumnIndex("_id");
            while (nativeCursor.moveToNext()) {
                Object[] row = readRow(nativeCursor, columns);
                // 0 marks a phone thread with no app thread; joinThreadRows overwrites it when a
                // partner is found.
                row[localIdIndex] = Long.valueOf(0);
                if (unreadIndex != -1) {
                    // the phone's thread rows carry no count of their unread messages
                    row[unreadIndex] = Long.valueOf(CommonUtils.unreadMessageCount(getContext(),
                            nativeCursor.getLong(nativeId)));
                }
                // Example: with pairedLocalThreadID -1 the partner is whatever
                // CommonUtils.getLocalThreadId returns for this phone _id, reverted to its table
                // id before the map lookup.
                long localThreadID = pairedLocalThreadID;
                if (localThreadID == -1) {
                    localThreadID = CommonUtils.revertOffsetID(CommonUtils.getInstance(getContext())
                            .getLocalThreadId(nativeCursor.getLong(nativeId)));
                }
                // Removing the partner makes each app thread join at most one phone row and keeps
                // it from being listed again on its own below.
                Object[] localRow = localRows.remove(localThreadID);
                if (localRow != null) {
                    joinThreadRows(row, localRow, columns);
                }
                rows.add(row);
            }
        }
        // With no phone rows the app's rows keep the order of the app's own query (the caller's
        // sortOrder); otherwise the combined list is re-sorted.
        boolean sort = !rows.isEmpty();
        // The unpaired app threads follow the phone rows before sorting.
        rows.addAll(localRows.values());

        if (sort && dateIndex != -1) {
            // newest first, as the list shows them
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    // A null date counts as 0, so such rows end up last.
                    long dateA = a[dateIndex] == null ? 0 : ((Number) a[dateIndex]).longValue();
                    long dateB = b[dateIndex] == null ? 0 : ((Number) b[dateIndex]).longValue();
                    // Descending: for dates 9 and 5, compare returns -1 for (9, 5), putting 9
                    // first; equal dates return 0 and keep their order, as Collections.sort is
                    // stable.
                    return dateA < dateB ? 1 : (dateA == dateB ? 0 : -1);
                }
            });
        }

        MatrixCursor ret = new MatrixCursor(columns.toArray(new String[columns.size()]), rows.size());
        for (Object[] row : rows) {
            ret.addRow(row);
        }
        return ret;
    }

    /**
     * Joins the app thread's row into its phone thread's row: the phone's id and recipients, the
     * app's own columns, both threads' counts, and the snippet and date of the newer.
     */
    private static void joinThreadRows(Object[] row, Object[] localRow, List<String> columns) {
        // Example: phone date 1000 and app date 2000 make localIsNewer true, so date, snippet and
        // snippet_cs come from the app row; equal dates keep the phone's.
        int dateIndex = columns.indexOf("date");
        boolean localIsNewer = dateIndex != -1
                && asLong(localRow[dateIndex]) > asLong(row[dateIndex]);
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            // The joined row keeps the phone thread's _id and recipients, so callers still address
            // the phone thread.
            if (column.equals("_id") || column.equals("recipient_ids")) {
                continue;
            }
            if (column.equals("message_count") || column.equals("unread_message_count")) {
                // Counts add up, with null or non-numeric as 0: 3 phone messages and 2 app
                // messages give 5.
                row[i] = asLong(row[i]) + asLong(localRow[i]);
            } else if (column.equals("read")) {
                // A missing phone value counts as read (1) but a missing app value as unread (0);
                // phone 1 and app 0 give 0, so either side unread makes the thread unread.
                row[i] = Math.min(row[i] == null ? 1 : asLong(row[i]), asLong(localRow[i]));
            } else if (column.equals("error") || column.equals("has_attachment")) {
                // A flag set on either side stays set in the joined row.
                row[i] = Math.max(asLong(row[i]), asLong(localRow[i]));
            } else if (column.equals("date") || column.equals("snippet")
                    || column.equals("snippet_cs")) {
                // Each of these three columns also takes the app value where the phone's is null,
                // even when the phone's date is newer.
                if (localIsNewer || row[i] == null) {
                    row[i] = localRow[i];
                }
            } else if (column.equals("local_id")) {
                // Records the app thread's offset id that readers use to reach it.
                row[i] = localRow[i];
            } else if (column.equals("is_snippet_sms")) {
                // 0 when the phone's date is the same or newer, since the flag describes only the
                // app thread's latest message.
                row[i] = localIsNewer ? localRow[i] : Long.valueOf(0);
            } else if (row[i] == null) {
                // Any other column keeps the phone value and only fills gaps from the app row.
                row[i] = localRow[i];
            }
        }
    }

    private static long asLong(Object value) {
        // Strings and nulls give 0, so a numeric value held as text does not count.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * The cursor's current row, in the order of columns (null where the cursor lacks one).
     */
    private static Object[] readRow(Cursor cursor, List<String> columns) {
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < row.length; i++) {
            // Columns the cursor lacks stay null in the row.
            int index = cursor.getColumnIndex(columns.get(i));
            if (index != -1) {
                row[i] = readValue(cursor, index);
            }
        }
        return row;
    }

    private static Object readValue(Cursor cursor, int index) {
        // SQL NULL and any other type come back as null.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return null;
        }
    }

    /**
     * The SELECT of one kind of message ("sms" or "mms") with the columns of projection: a column
     * the table lacks is NULL, the type discriminator names the kind. normalized_date, the date in
     * milliseconds, comes last.
     */
    private static String buildMessagesSelect(String[] projection, String kind, String where) {
        // Example: projection {"_id", "body", discriminator} and kind "sms" give "SELECT _id,
        // body, 'sms' AS <discriminator>, date AS normalized_date FROM sms WHERE …"; the pdu form
        // has the same column count, as the UNION ALL needs.
        boolean sms = kind.equals("sms");
        Set<String> tableColumns = sms ? SMS_COLUMNS : PDU_COLUMNS;
        StringBuilder sql = new StringBuilder("SELECT ");
        // Column names go into the SQL as given, without quoting.
        for (String column : projection) {
            if (column.equals(UriDeclarationsMsg.TMMmsSms.TYPE_DISCRIMINATOR_COLUMN)) {
                sql.append("'").append(kind).append("' AS ").append(column);
            } else if (tableColumns.contains(column)) {
                sql.append(column);
            } else {
                sql.append("NULL AS ").append(column);
            }
            sql.append(", ");
        }
        // pdu dates are multiplied by 1000 to match the sms dates in milliseconds, so
        // normalized_date sorts both kinds on one scale.
        sql.append(sms ? "date" : "date * 1000").append(" AS normalized_date FROM ")
                .append(sms ? TABLE_SMS : TABLE_PDU).append(" WHERE ").append(where);
        return sql.toString();
    }

    /**
     * The messages (drafts left out) of the selection in both tables, in one list.
     */
    private static Cursor queryAllMessages(SQLiteDatabase db, String[] projectionIn,
            String selection, String[] selectionArgs, String orderBy) {
        // Without a projection the default message projection of TMThreads is used.
        String[] projection = projectionIn != null ? projectionIn
                : UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION;
        // type<>3 and msg_box<>3 leave drafts out; these clauses have no placeholders, so they do
        // not shift the caller's arguments.
        String sql = buildMessagesSelect(projection, "sms", concatenateSelection("type<>3", selection))
                + " UNION ALL "
                + buildMessagesSelect(projection, "mms", concatenateSelection("msg_box<>3", selection))
                + " ORDER BY " + orderBy;
        // The selection appears once in each half of the union, so the arguments are given twice:
        // ["7"] becomes ["7", "7"].
        String[] args = null;
        if (selectionArgs != null) {
            args = new String[selectionArgs.length * 2];
            System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
            System.arraycopy(selectionArgs, 0, args, selectionArgs.length, selectionArgs.length);
        }
        return db.rawQuery(sql, args);
    }

    /**
     * One thread's messages, oldest first unless sortOrder says otherwise.
     */
    private static Cursor queryMessages(SQLiteDatabase db, long threadID, String[] projectionIn,
            String selection, String[] selectionArgs, String sortOrder) {
        // Example: thread 12 with selection "read=?" and ["0"] becomes "thread_id=? AND read=?"
        // style with ["12", "0"], doubled to ["12", "0", "12", "0"] for the union.
        return queryAllMessages(db, projectionIn,
                concatenateSelection("thread_id=?", selection),
                prependSelectionArg(selectionArgs, Long.toString(threadID)),
                TextUtils.isEmpty(sortOrder) ? "normalized_date" : sortOrder);
    }

    /**
     * The phone's cursor and the app's as one, by date (as TMSmsProvider merges them). Either may
     * be null or empty.
     */
    private static Cursor mergeNativeAndLocal(Cursor nativeCursor, Cursor localCursor, boolean desc) {
        // A null side hands back the other cursor as is, possibly null.
        if (localCursor == null) {
            return nativeCursor;
        }
        if (nativeCursor == null) {
            return localCursor;
        }
        // An empty side is closed here since it is dropped and the caller never sees it.
        if (localCursor.getCount() == 0) {
            localCursor.close();
            return nativeCursor;
        }
        if (nativeCursor.getCount() == 0) {
            nativeCursor.close();
            return localCursor;
        }
        // Both sides must carry a date column for this merge to interleave them.
        return TMMergeCursor.getMergeCursor(nativeCursor, localCursor, "date", desc);
    }

    /**
     * The app thread of the local_thread_id parameter, as the table keeps it; 0 when none.
     */
    private static long getLocalThreadIdParameter(Uri url) {
        // Callers act only on results above 0; a missing or non-numeric parameter first parses to
        // 0.
        return CommonUtils.revertOffsetID(parseId(url.getQueryParameter("local_thread_id")));
    }

    private static long parseId(String value) {
        // Empty, missing or non-numeric text gives 0, logged in the last case, rather than an
        // exception.
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Bad thread id: " + value);
            return 0;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri url) {
        // Every other URI, matched or not, has no type.
        switch (sURLMatcher.match(url)) {
            case URI_CONVERSATIONS:
            case URI_CONVERSATIONS_MESSAGES:
                return VND_ANDROID_DIR_MMS_SMS;
            default:
                return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#insert(android.net.Uri,
     *      android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Only canonical addresses can be inserted; no change is notified after the insert.
        switch (sURLMatcher.match(url)) {
            case URI_CANONICAL_ADDRESSES:{
                SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                        .getWritableDatabase();
                long rowID = db.insert(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, null,
                        initialValues);
                // SQLiteDatabase.insert returns -1 on failure, so the error is logged and null
                // returned instead of a URI.
                if (rowID <= 0) {
                    Log.e(TAG, "insert: failed! " + initialValues);
                    return null;
                }
                // The row URI is built on this provider's authority, not the phone's.
                return ContentUris.withAppendedId(
                        Uri.parse("content://" + AUTHORITY + "/canonical-addresses"), rowID);
            }
            default:{
                Log.e(TAG, "Invalid request: " + url);
                return null;
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#delete(android.net.Uri,
     *      java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // Both stores' deleted rows are added into one count, which decides whether to notify.
        int count = 0;
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();
        boolean localOnly = isLocalOnly(url);

        switch (sURLMatcher.match(url)) {
            case URI_CONVERSATIONS:{
                // where runs against the pdu and sms tables alike, so it should name columns both
                // have.
                count = deleteMessages(db, where, whereArgs);
                // the threads left without messages go too; without a selection, all of them
                count += db.delete(TABLE_THREADS, where == null ? null : NO_MESSAGES, null);
                // Counts and snippets of every remaining thread are recomputed after the bulk
                // delete.
                updateAllThreads(db);
                if (!localOnly) {
                    // The same selection also runs on the phone's provider.
                    count += SqliteWrapper.deleteFixed(getContext(),
                            getContext().getContentResolver(), switchToNative(url), where, whereArgs);
                }
                break;
            }
            case URI_CONVERSATIONS_MESSAGES:{
                long threadID;
                // Unlike query and update, a bad id here becomes an IllegalArgumentException
                // naming the segment.
                try {
                    threadID = Long.parseLong(url.getPathSegments().get(1));
                } catch (Exception ex) {
                    throw new IllegalArgumentException(
                            "Bad conversation thread id: "
                                    + url.getPathSegments().get(1));
                }
                // a cleared thread keeps its row (and settings)
                boolean saveThread = "true".equals(url.getQueryParameter("save_thread"));

                // Same routing as the query: an offset id or a local-only URI touches just the
                // app's tables.
                if (localOnly || CommonUtils.isOffsetID(threadID)) {
                    count = deleteConversation(db, CommonUtils.revertOffsetID(threadID), where,
                            whereArgs, saveThread);
                } else {
                    count = SqliteWrapper.deleteFixed(getContext(),
                            getContext().getContentResolver(), switchToNative(url), where, whereArgs);
                    // The paired app thread, if named, is cleared along with the phone thread.
                    long localThreadID = getLocalThreadIdParameter(url);
                    if (localThreadID > 0) {
                        count += deleteConversation(db, localThreadID, where, whereArgs, saveThread);
                    }
                }
                break;
            }
            case URI_OBSOLETE_THREADS:{
                // a group's or broadcast's thread stays until the group is deleted
                count = db.delete(TABLE_THREADS, NO_MESSAGES + " AND "
                        + TableThreads.COLUMN_GROUP_ID + "=0 AND "
                        + TableThreads.COLUMN_BROADCAST_ID + "=0", null);
                if (!localOnly) {
                    count += SqliteWrapper.deleteFixed(getContext(),
                            getContext().getContentResolver(), switchToNative(url), where, whereArgs);
                }
                break;
            }
            default:{
                throw new IllegalArgumentException("Unknown URL");
            }
        }

        // Nothing is notified when no row changed.
        if (count > 0) {
            notifyChange(url);
        }
        return count;
    }

    /**
     * Deletes the text and multimedia messages of the selection (a multimedia message with its
     * parts and addresses).
     *
     * @return the number of messages deleted
     */
    private static int deleteMessages(SQLiteDatabase db, String where, String[] whereArgs) {
        // Without a selection "1" matches every pdu row, so every part and address goes too.
        String pduWhere = TextUtils.isEmpty(where) ? "1" : where;
        // Parts and addresses are removed first because they are found through the pdu rows; after
        // the pdu delete the subquery would match nothing and leave them behind.
        db.delete(TablePart.TABLE_PART, TablePart.COLUMN_MESSAGE_ID + " IN (SELECT _id FROM pdu WHERE "
                + pduWhere + ")", whereArgs);
        db.delete(TableAddr.TABLE_ADDR, TableAddr.COLUMN_MESSAGE_ID + " IN (SELECT _id FROM pdu WHERE "
                + pduWhere + ")", whereArgs);
        // The returned count covers pdu and sms rows only; removed parts and addresses are not
        // counted.
        int count = db.delete(TABLE_PDU, where, whereArgs);
        count += db.delete(TABLE_SMS, where, whereArgs);
        return count;
    }

    /**
     * Deletes a thread's messages (of the selection) and then the thread itself, unless
     * saveThread or messages are left.
     */
    private static int deleteConversation(SQLiteDatabase db, long threadID, String where,
            String[] whereArgs, boolean saveThread) {
        // Only the thread's own id is bound in the thread delete, since NO_MESSAGES has no
        // placeholders.
        String[] threadArgs = new String[] { Long.toString(threadID) };
        // The thread clause comes first, so its id is prepended ahead of the caller's arguments.
        int count = deleteMessages(db, concatenateSelection("thread_id=?", where),
                prependSelectionArg(whereArgs, Long.toString(threadID)));
        // Refreshes the thread from what is left, whether or not the row is then deleted.
        TMMsgDatabaseHelper.updateThread(db, threadID);
        if (!saveThread) {
            // The row goes only when no message of either kind remains, so a selection that leaves
            // messages keeps the thread.
            count += db.delete(TABLE_THREADS, "_id=? AND " + NO_MESSAGES, threadArgs);
        }
        return count;
    }

    /**
     * Brings every thread's counts and snippet up to date.
     */
    private static void updateAllThreads(SQLiteDatabase db) {
        // Reads only the ids; each thread is then refreshed one by one.
        Cursor c = db.query(TABLE_THREADS, new String[] { TableThreads.COLUMN_ID }, null, null,
                null, null, null);
        // The cursor is closed even if a refresh throws.
        try {
            while (c.moveToNext()) {
                TMMsgDatabaseHelper.updateThread(db, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Put one argument before the selection arguments, for a selection put first.
     */
    private static String[] prependSelectionArg(String[] args, String arg) {
        // Example: args ["0"] and arg "12" give ["12", "0"]; null args give just ["12"].
        if (args == null) {
            return new String[] { arg };
        }
        String[] result = new String[args.length + 1];
        result[0] = arg;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    /**
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#update(android.net.Uri,
     *      android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();
        boolean localOnly = isLocalOnly(url);

        // conversations and complete_thread share the app threads-table update; only conversations
        // is ever forwarded.
        switch (sURLMatcher.match(url)) {
            case URI_CONVERSATIONS:
            case URI_COMPLETE_THREAD:{
                // The URI is matched again to tell the two cases apart; a forwarded update returns
                // at once and notifies no one from here.
                if (!localOnly && sURLMatcher.match(url) == URI_CONVERSATIONS) {
                    return SqliteWrapper.updateFixed(getContext(),
                            getContext().getContentResolver(),
                            switchToNative(url), values, where, whereArgs);
                }
                // The values are written to the app's threads table as given.
                count = db.update(TABLE_THREADS, values, where, whereArgs);
                break;
            }
            case URI_CONVERSATIONS_MESSAGES:{
                // A non-numeric segment cannot reach here, as the matcher only matches digits.
                long threadID = Long.parseLong(url.getPathSegments().get(1));
                if (localOnly || CommonUtils.isOffsetID(threadID)) {
                    count = updateConversation(db, CommonUtils.revertOffsetID(threadID), values,
                            where, whereArgs);
                } else {
                    // The phone thread is updated first, then the paired app thread when one is
                    // named.
                    count = SqliteWrapper.updateFixed(getContext(),
                            getContext().getContentResolver(),
                            switchToNative(url), values, where, whereArgs);
                    long localThreadID = getLocalThreadIdParameter(url);
                    if (localThreadID > 0) {
                        count += updateConversation(db, localThreadID, values, where, whereArgs);
                    }
                }
                break;
            }
            case URI_PENDING_MSG:{
                if (!localOnly) {
                    // A forwarded pending update returns without notifying.
                    return SqliteWrapper.updateFixed(getContext(),
                            getContext().getContentResolver(),
                            switchToNative(url), values, where, whereArgs);
                }
                count = db.update(TablePendingMsgs.TABLE_PENDING_MSGS, values, where, whereArgs);
                break;
            }
            default:{
                throw new UnsupportedOperationException("URI " + url
                        + " not supported");
            }
        }

        // Notifies only when rows changed, logging success only at verbose level.
        if (count > 0) {
            if (Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
                Log.d(TAG, "update " + url + " succeeded");
            }
            notifyChange(url);
        }
        return count;
    }

    /**
     * Updates the messages of a thread (of the selection) in both tables, and the thread after.
     */
    private static int updateConversation(SQLiteDatabase db, long threadID, ContentValues values,
            String where, String[] whereArgs) {
        // The thread clause goes first and its id is prepended, as in deleteConversation.
        String threadWhere = concatenateSelection("thread_id=?", where);
        String[] threadArgs = prependSelectionArg(whereArgs, Long.toString(threadID));
        // The same values go to both tables, so their keys should be columns that sms and pdu both
        // have.
        int count = db.update(TABLE_SMS, values, threadWhere, threadArgs);
        count += db.update(TABLE_PDU, values, threadWhere, threadArgs);
        // The thread's counts and snippet follow the changed messages, read state for example.
        TMMsgDatabaseHelper.updateThread(db, threadID);
        return count;
    }

    /**
     * Notify the change.
     *
     * @param uri
     *            the uri
     */
    private void notifyChange(Uri uri) {
        // Observers of the URI written, of the app's mms-sms URI and of the phone's conversations
        // URI are told in turn.
        try {
            ContentResolver cr = getContext().getContentResolver();
            cr.notifyChange(uri, null);
            cr.notifyChange(UriDeclarationsMsg.TMMmsSms.CONTENT_URI, null);
            cr.notifyChange(Uri
                    .parse("content://mms-sms/conversations/"), null);
        } catch (Exception ex) {
            Log.d(TAG, "notifyChange failed ", ex);
        }
    }
}
