/*
 * Serves SMS rows through the ContentProvider interface, backed by a local SQLCipher database from
 * TMMsgDatabaseHelper. Every call first maps its URI to one of the integer codes registered in
 * sURLMatcher, and a switch on that code picks the table, the WHERE clause and the order. When
 * CommonUtils reports IP messaging support, an id for which CommonUtils.isOffsetID is false is
 * forwarded to the platform SMS provider through switchToNative and SqliteWrapper. An offset id is
 * turned back into a local row id with revertOffsetID. Box queries merge native and local rows by
 * date, and a new local row's id is turned into an offset id before it is returned. Inserts,
 * deletes and updates then notify content observers.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableSms;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * The Class TMSmsProvider.
 */
public class TMSmsProvider extends ContentProvider {
    /**
     * Index of the contact "_id" column in CONTACT_QUERY_PROJECTION, read from the phone-lookup
     * cursor when insert fills in "person" for an inbox message.
     */
    private static final int PERSON_ID_COLUMN = 0;
    private static final String TAG = "SmsProvider";
    private static final String LOG_TAG = "TMSmsProvider";

    private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.sms";
    /**
     * Attached to cursors returned by query, and only when the READ_SMS permission check passes.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://sms");
    /**
     * Stored as "read" on every non-inbox SMS that insert writes locally.
     */
    private static final Integer ONE = Integer.valueOf(1);

    /**
     * Single-column projection for the contacts phone lookup, whose column 0 PERSON_ID_COLUMN
     * reads back.
     */
    private static final String[] CONTACT_QUERY_PROJECTION = { "_id" };

    /**
     * The Constant TABLE_SMS.
     */
    static final String TABLE_SMS = "sms";

    /**
     * The Constant VND_ANDROID_SMS.
     */
    private static final String VND_ANDROID_SMS = "vnd.android.cursor.item/sms";

    /**
     * The Constant VND_ANDROID_SMSCHAT.
     */
    private static final String VND_ANDROID_SMSCHAT = "vnd.android.cursor.item/sms-chat";

    /**
     * The Constant VND_ANDROID_DIR_SMS.
     */
    private static final String VND_ANDROID_DIR_SMS = "vnd.android.cursor.dir/sms";

    /**
     * The URI matcher.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * The Constant SMS_ALL.
     */
    private static final int SMS_ALL = 0;
    /**
     * The Constant SMS_ALL_ID.
     */
    private static final int SMS_ALL_ID = 1;
    /**
     * The Constant SMS_INBOX.
     */
    private static final int SMS_INBOX = 2;
    /**
     * The Constant SMS_INBOX_ID.
     */
    private static final int SMS_INBOX_ID = 3;
    /**
     * The Constant SMS_SENT.
     */
    private static final int SMS_SENT = 4;
    /**
     * The Constant SMS_SENT_ID.
     */
    private static final int SMS_SENT_ID = 5;
    /**
     * The Constant SMS_DRAFT.
     */
    private static final int SMS_DRAFT = 6;
    /**
     * The Constant SMS_DRAFT_ID.
     */
    private static final int SMS_DRAFT_ID = 7;
    /**
     * The Constant SMS_OUTBOX.
     */
    private static final int SMS_OUTBOX = 8;
    /**
     * The Constant SMS_OUTBOX_ID.
     */
    private static final int SMS_OUTBOX_ID = 9;
    /**
     * The Constant SMS_CONVERSATIONS.
     */
    private static final int SMS_CONVERSATIONS = 10;
    /**
     * The Constant SMS_CONVERSATIONS_ID.
     */
    private static final int SMS_CONVERSATIONS_ID = 11;
    /**
     * The Constant SMS_ATTACHMENT.
     */
    private static final int SMS_ATTACHMENT = 16;
    /**
     * The Constant SMS_ATTACHMENT_ID.
     */
    private static final int SMS_ATTACHMENT_ID = 17;
    /**
     * The Constant SMS_NEW_THREAD_ID.
     */
    private static final int SMS_NEW_THREAD_ID = 18;
    /**
     * The Constant SMS_QUERY_THREAD_ID.
     */
    private static final int SMS_QUERY_THREAD_ID = 19;
    /**
     * The Constant SMS_STATUS_ID.
     */
    private static final int SMS_STATUS_ID = 20;
    /**
     * The Constant SMS_FAILED.
     */
    private static final int SMS_FAILED = 24;
    /**
     * The Constant SMS_FAILED_ID.
     */
    private static final int SMS_FAILED_ID = 25;
    /**
     * The Constant SMS_QUEUED.
     */
    private static final int SMS_QUEUED = 26;
    /**
     * The Constant SMS_UNDELIVERED.
     */
    private static final int SMS_UNDELIVERED = 27;
    /**
     * Column map for the SMS_CONVERSATIONS query: each requested column name is rewritten to the
     * SQL expression on the right, which reads from the sms table or from the "groups" subquery.
     */
    private static final HashMap<String, String> sConversationProjectionMap = new HashMap<String, String>();
    /**
     * Projection used for SMS_QUERY_THREAD_ID when the caller passes a null projection.
     */
    private static final String[] sIDProjection = { "_id" };

    static {
        sURLMatcher.addURI(AUTHORITY, null, SMS_ALL);
        sURLMatcher.addURI(AUTHORITY, "#", SMS_ALL_ID);
        sURLMatcher.addURI(AUTHORITY, "inbox", SMS_INBOX);
        sURLMatcher.addURI(AUTHORITY, "inbox/#", SMS_INBOX_ID);
        sURLMatcher.addURI(AUTHORITY, "sent", SMS_SENT);
        sURLMatcher.addURI(AUTHORITY, "sent/#", SMS_SENT_ID);
        sURLMatcher.addURI(AUTHORITY, "draft", SMS_DRAFT);
        sURLMatcher.addURI(AUTHORITY, "draft/#", SMS_DRAFT_ID);
        sURLMatcher.addURI(AUTHORITY, "outbox", SMS_OUTBOX);
        sURLMatcher.addURI(AUTHORITY, "outbox/#", SMS_OUTBOX_ID);
        sURLMatcher.addURI(AUTHORITY, "undelivered", SMS_UNDELIVERED);
        sURLMatcher.addURI(AUTHORITY, "failed", SMS_FAILED);
        sURLMatcher.addURI(AUTHORITY, "failed/#", SMS_FAILED_ID);
        sURLMatcher.addURI(AUTHORITY, "queued", SMS_QUEUED);
        sURLMatcher.addURI(AUTHORITY, "conversations", SMS_CONVERSATIONS);
        sURLMatcher.addURI(AUTHORITY, "conversations/*", SMS_CONVERSATIONS_ID);
        sURLMatcher.addURI(AUTHORITY, "attachments", SMS_ATTACHMENT);
        sURLMatcher.addURI(AUTHORITY, "attachments/#", SMS_ATTACHMENT_ID);
        sURLMatcher.addURI(AUTHORITY, "threadID", SMS_NEW_THREAD_ID);
        sURLMatcher.addURI(AUTHORITY, "threadID/*", SMS_QUERY_THREAD_ID);
        sURLMatcher.addURI(AUTHORITY, "status/#", SMS_STATUS_ID);

        // The snippet comes from the body of the message that the SMS_CONVERSATIONS join selects
        // as the newest in its thread.
        sConversationProjectionMap.put("snippet",
                "sms.body AS snippet");
        sConversationProjectionMap
                .put("thread_id",
                        "sms.thread_id AS thread_id");
        // msg_count comes from the grouped subquery that SMS_CONVERSATIONS joins under the alias
        // "groups".
        sConversationProjectionMap
                .put("msg_count",
                        "groups.msg_count AS msg_count");
        sConversationProjectionMap.put("delta",
                null);
    }

    /**
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Opens nothing here. Each operation fetches the database through
        // TMMsgDatabaseHelper.getInstance when it runs.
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
                "content://sms");

        return Uri.parse(uriString);
    }

    /**
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#query(android.net.Uri,
     *      java.lang.String[], java.lang.String, java.lang.String[],
     *      java.lang.String)
     */
    @Override
    public Cursor query(Uri url, String[] projectionIn, String selectionArg,
            String[] selectionArgs, String sortOrder) {
        // Generate the body of the query.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Extra condition built from the thread_id and tm_msg_type query parameters. It is ANDed
        // into selectionArg.
        String extraSelect = null;
        Cursor ret = null;
        // -1: no message box, 0: all, otherwise the message type
        int messageBox = -1;
        
        // Read once for the per-case forwarding decisions. The final choice of how to run the
        // query asks CommonUtils again.
        boolean isIPMessage = CommonUtils.getInstance(getContext()).getSupportIpMessaging();

        // Returns -1 (NO_MATCH) for an unregistered URI, which falls through to the default
        // branch.
        int match = sURLMatcher.match(url);
        switch (match) {
            case SMS_ALL:{
                // Box 0 sets the sms table with no type condition.
                constructQueryForBox(qb, 0);

                // An optional thread_id query parameter narrows the result to one thread. When it
                // is present, messageBox stays -1, so the native/local merge is skipped.
                String threadIdString = url
                        .getQueryParameter("thread_id");

                if (!TextUtils.isEmpty(threadIdString)) {
                    // The thread_id parameter must be a decimal long for this parse to succeed.
                    long threadId = Long.parseLong(threadIdString);

                    // not an offset id: the thread belongs to the native provider
                    if(isIPMessage && !CommonUtils.isOffsetID(threadId)){
                        // Forwarded unchanged, with the caller's own selection, arguments and
                        // sort. The local table is not consulted.
                        ret = SqliteWrapper.queryFixed(getContext(), 
                                getContext().getContentResolver(),
                                switchToNative(url), projectionIn,
                                selectionArg, selectionArgs, sortOrder);
                        
                        return ret;
                    }
                    
                    // An optional tm_msg_type parameter adds a bound type condition on top of the
                    // thread filter.
                    String tmMsgType = url
                            .getQueryParameter("tm_msg_type");

                    if (!TextUtils.isEmpty(tmMsgType)) {
                        // Example: caller selection "read=0", thread_id that reverts to 7,
                        // tm_msg_type=2 gives "((read=0) AND ((thread_id in (7)) AND
                        // (tm_msg_type=?)))". The caller's placeholders come first in the string,
                        // so appending "2" at the end of selectionArgs keeps positions aligned.
                        extraSelect = concatenateSelection(
                                "thread_id in (" + CommonUtils.revertOffsetID(threadId) + ")",
                                "tm_msg_type=?");
                        selectionArg = concatenateSelection(selectionArg,
                                extraSelect);
                        selectionArgs = appendSelectionArg(selectionArgs, tmMsgType);
                    }else{
                        // Without tm_msg_type, the reverted thread id is inlined as a plain
                        // equality, and no argument is added.
                        extraSelect = "thread_id=" + CommonUtils.revertOffsetID(threadId);
                        selectionArg = concatenateSelection(selectionArg,extraSelect);
                    }
                }else{
                    // Only the unfiltered SMS_ALL query sets box 0. That sends it to
                    // queryNativeAndLocal in IP mode, where box 0 adds no type condition for the
                    // native side.
                    messageBox = 0;
                }
                break;
            }
            case SMS_ALL_ID:{//change to revert id
                if(isIPMessage){
                    try {
                        long messageID = Long.parseLong(url.getPathSegments().get(0));
                        if(!CommonUtils.isOffsetID(messageID)){//use offset id to identify the local/net id
                            ret = SqliteWrapper.queryFixed(getContext(), 
                                    getContext().getContentResolver(),
                                    switchToNative(url), projectionIn,
                                    selectionArg, selectionArgs, sortOrder);
                            
                            return ret;
                        }
                        // An offset id is a row of the local table. revertOffsetID yields the
                        // local _id that is matched here.
                        qb.setTables(TABLE_SMS);
                        qb.appendWhere("(_id = " + CommonUtils.revertOffsetID(messageID)
                                + ")");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else{
                    // Without IP messaging, the path segment is inlined as the local _id with no
                    // conversion.
                    qb.setTables(TABLE_SMS);
                    qb.appendWhere("(_id = " + url.getPathSegments().get(0) + ")");
                }


                break;
            }
            case SMS_INBOX:{
                // messageBox 1 both restricts the local query to type=1 and tells
                // queryNativeAndLocal to add the same type condition for the native rows.
                messageBox = 1;
                constructQueryForBox(qb, 1);
                break;
            }
            // In these box/id URIs, such as inbox/42, the id is path segment 1. The box segment
            // itself adds no type condition.
            case SMS_INBOX_ID:
            case SMS_SENT_ID:
            case SMS_DRAFT_ID:
            case SMS_OUTBOX_ID:
            case SMS_FAILED_ID:{
                if(isIPMessage){
                    try {
                        // Any exception from parsing or from the native query is printed and
                        // swallowed.
                        String stringVal = url.getPathSegments().get(1);
                        
                        long messageID = Long.parseLong(stringVal);
                        if(!CommonUtils.isOffsetID(messageID)){
                            ret = SqliteWrapper.queryFixed(getContext(), 
                                    getContext().getContentResolver(),
                                    switchToNative(url), projectionIn,
                                    selectionArg, selectionArgs, sortOrder);
                            
                            return ret;
                        }
                        qb.setTables(TABLE_SMS);
                        qb.appendWhere("(_id = " + CommonUtils.revertOffsetID(messageID)
                                + ")");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else{
                    qb.setTables(TABLE_SMS);
                    qb.appendWhere("(_id = " + url.getPathSegments().get(1) + ")");
                }

                
                break;
            }            
            case SMS_SENT:{
                // Sent box is type 2, for both the local WHERE and the native filter in the merge.
                messageBox = 2;
                constructQueryForBox(qb, 2);
                break;
            }
            // Drafts set no messageBox, so even with IP messaging they are read only from the
            // local table and never merged with native rows.
            case SMS_DRAFT:{
                constructQueryForBox(qb, 3);
                break;
            }
            case SMS_OUTBOX:{
                // Outbox is type 4, for both the local WHERE and the native filter in the merge.
                messageBox = 4;
                constructQueryForBox(qb, 4);
                break;
            }
            case SMS_UNDELIVERED:{
                // In IP mode the undelivered, failed and queued lists come wholly from the native
                // provider.
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                // Without IP messaging, undelivered covers types 4, 5 and 6 in the local table.
                constructQueryForUndelivered(qb);
                break;
            }
            case SMS_FAILED:{
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                // Failed is type 5 and queued (below) is type 6 in the local table.
                constructQueryForBox(qb, 5);
                break;
            }
            case SMS_QUEUED:{
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                constructQueryForBox(qb, 6);
                break;
            }
            case SMS_CONVERSATIONS_ID:{
                long threadID;

                try {
                    // The segment is parsed as an int into a long. Text that is not an integer is
                    // logged and the query returns null instead of a cursor.
                    threadID = Integer.parseInt(url.getPathSegments().get(1));
                    if (Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
                        Log.d(TAG, "query conversations: threadID=" + threadID);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Bad conversation thread id: "
                            + url.getPathSegments().get(1));
                    return null;
                }

                if(isIPMessage){
                    try {
                        // A thread id that is not an offset id belongs to the native provider and
                        // is forwarded whole.
                        if(!CommonUtils.isOffsetID(threadID)){
                            ret = SqliteWrapper.queryFixed(getContext(), 
                                    getContext().getContentResolver(),
                                    switchToNative(url), projectionIn,
                                    selectionArg, selectionArgs, sortOrder);
                            
                            return ret;
                        }
                        // An offset thread id is turned back into the local thread_id value before
                        // it is inlined into the WHERE.
                        threadID = CommonUtils.revertOffsetID(threadID);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                qb.setTables(TABLE_SMS);
                qb.appendWhere("thread_id = " + threadID);
                break;
            }
            case SMS_CONVERSATIONS:{
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                // Joins each sms row with a per-thread summary of the latest date and the message
                // count, keeping rows whose date equals their thread's latest date. Example:
                // thread 7 with dates 10, 20 and 30 gives the group (7, 30, 3), so only the
                // message dated 30 survives, with snippet = its body and msg_count = 3. Two
                // messages that share the latest date would both appear.
                qb.setTables(TABLE_SMS + ", (SELECT thread_id AS "
                        + "group_thread_id, MAX(date)"
                        + "AS group_date," + "COUNT(*) AS msg_count " + "FROM "
                        + TABLE_SMS + " " + "GROUP BY thread_id) AS groups");
                qb.appendWhere("sms.thread_id = groups.group_thread_id AND "
                        + "sms.date =" + "groups.group_date");
                // Needed so "snippet", "thread_id" and "msg_count" resolve to the qualified
                // expressions instead of ambiguous columns of the join.
                qb.setProjectionMap(sConversationProjectionMap);
                break;
            }
            case SMS_ATTACHMENT:{
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                // Lists rows of the local attachments table.
                qb.setTables("attachments");
                break;
            }
            case SMS_ATTACHMENT_ID:{
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                qb.setTables("attachments");
                // For attachments/#, the number is matched against sms_id, so it selects every
                // attachment of one message, not an attachment row id.
                qb.appendWhere("(sms_id = " + url.getPathSegments().get(1)
                        + ")");
                break;
            }
            case SMS_STATUS_ID:{
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                // status/# selects the message by _id, taken from path segment 1.
                qb.setTables(TABLE_SMS);
                qb.appendWhere("(_id = " + url.getPathSegments().get(1) + ")");
                break;
            }
            case SMS_QUERY_THREAD_ID:{
                if(isIPMessage){
                    ret = SqliteWrapper.queryFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), projectionIn,
                            selectionArg, selectionArgs, sortOrder);
                    
                    return ret;
                }
                // Lists canonical_addresses. The text after "threadID/" plays no part in the
                // query.
                qb.setTables("canonical_addresses");

                if (projectionIn == null) {
                    projectionIn = sIDProjection;
                }

                break;
            }
            default:{
                // Unmatched URIs, including the insert-only "threadID", log and return null rather
                // than throwing.
                Log.e(TAG, "Invalid request: " + url);
                return null;
            }
        }
        // A sort given by the caller always wins. Otherwise "date DESC" is used only when the
        // table is exactly "sms". The joined conversations table, attachments and
        // canonical_addresses get no ORDER BY.
        String orderBy = null;

        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        } else if (qb.getTables().equals(TABLE_SMS)) {
            orderBy = "date DESC";
        }

        //only change the uri and return the wrapper cursor

        if(CommonUtils.getInstance(getContext()).getSupportIpMessaging() && messageBox != -1){
            ret = queryNativeAndLocal(url,qb,projectionIn,selectionArg,selectionArgs,orderBy,messageBox);
        }else if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()) {
            SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                    .getReadableDatabase();

            //just return IP uri
            ret = new TMWrapperCursor(qb.query(db, projectionIn, selectionArg,
                    selectionArgs, null, null, orderBy));
        }else{
            SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                    .getReadableDatabase();

            //just return SMS uri
            ret = qb.query(db, projectionIn, selectionArg, selectionArgs,
                    null, null, orderBy);
        }



        // The notification URI is attached only with READ_SMS. A failure is logged, and the cursor
        // is still returned.
        if (CommonUtils.checkPermission(getContext(), "android.permission.READ_SMS")) {
            try {
                ret.setNotificationUri(getContext().getContentResolver(),NOTIFICATION_URI);
            } catch (Exception e) {
                Log.e(TAG, "error setNotificationUri", e);
            }

        }
        return ret;
    }
    
    /**
     * Builds one cursor for a mailbox from both stores. If the msg_id query parameter holds an
     * offset id, only that local row is returned. Otherwise the native SMS provider is queried
     * with a type condition for the box, the local table is queried with the same selection, and
     * the two are combined by date, with empty or null sides dropped.
     */
    private Cursor queryNativeAndLocal(Uri uri,SQLiteQueryBuilder qb, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int messageBox){
        Cursor cursor = null;
        
        try {
            // A missing or non-numeric msg_id makes parseLong throw. The empty catch below turns
            // that into the normal merge path, as does a msg_id that is not an offset id.
            String msgIDString = uri.getQueryParameter("msg_id");//we are trying to get the value of id among this parameter
            
            long msgID = Long.parseLong(msgIDString);
            
            if(CommonUtils.isOffsetID(msgID)){
                msgIDString = String.valueOf(CommonUtils.revertOffsetID(msgID));
                SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                        .getReadableDatabase();
                
                // The caller's selection is replaced by the _id condition here, while the box type
                // already appended to qb still applies.
                Cursor c =  qb.query(db, projection, "_id="+msgIDString, selectionArgs,
                        null, null, sortOrder);
                
                cursor = new TMWrapperCursor(c);
                
                return cursor;
            }
        } catch (Exception ex) {
            
        }
        
        // Both sides are ordered by date, newest first, before the merge. The sortOrder argument
        // is used only by the single-message path above.
        String orderBy = "date DESC";
        Uri nativeUri = Telephony.Sms.CONTENT_URI;
        // The local side always uses the full TableSms column list, and the native side uses a
        // null projection, so the caller's projection is not applied to merged results.
        String[] localColumnsForTest = TableSms.TABLE_SMS_ALL_COLUMNS;     
        
        String nativeSelection;
        
        // Box 0 needs no type condition. Otherwise the native query goes to the all-messages URI,
        // so the box must be added as a type condition. Example: inbox with selection "read=0"
        // gives "((read=0) AND (type =1))".
        if(messageBox == 0){
            nativeSelection = selection;
        }else{
            nativeSelection = concatenateSelection(selection,"type =" + messageBox);
                    
        }
        
        cursor = SqliteWrapper.queryFixed(getContext(), 
                getContext().getContentResolver(),
                nativeUri,null, nativeSelection,
                selectionArgs, orderBy);
        
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getReadableDatabase();
        
        // This local query already carries the type=N condition that constructQueryForBox appended
        // to qb.
        Cursor localCursor =  qb.query(db, localColumnsForTest, selection, selectionArgs,
                null, null, orderBy);
                
        // An empty local result is closed, and the native cursor, which may be null, is returned
        // alone. An empty or null native side is replaced by the wrapped local cursor. Only when
        // both have rows are they merged.
        if(localCursor != null){
            if(localCursor.getCount() == 0){
                localCursor.close();
            }else{
                if(cursor == null){//if native return null
                    cursor = new TMWrapperCursor(localCursor);
                }else if(cursor.getCount() == 0){
                    // The empty native cursor is closed before it is replaced, so it is not left
                    // open.
                    cursor.close();
                    cursor = new TMWrapperCursor(localCursor);
                }else{
                    cursor = fillMergeCursor(cursor,new TMWrapperCursor(localCursor));
                }
            }
        }
                
        return cursor;
        
    }
    
    /**
     * Delegates to TMMergeCursor, naming "date" as the column to merge the two cursors by.
     */
    private Cursor fillMergeCursor(Cursor cursor1,Cursor cursor2){
        return TMMergeCursor.getMergeCursor(cursor1,cursor2,"date",true);      
    }

    /**
     * Construct query for box.
     *
     * @param qb
     *            the qb
     * @param type
     *            the type
     */
    private void constructQueryForBox(SQLiteQueryBuilder qb, int type) {
        // Always resets the table to sms. Example: type 2 appends "type=2", while type 0 leaves
        // every message type visible.
        qb.setTables(TABLE_SMS);

        if (type != 0) {
            qb.appendWhere("type=" + type);
        }
    }

    /**
     * Construct query for undelivered.
     *
     * @param qb
     *            the qb
     */
    private void constructQueryForUndelivered(SQLiteQueryBuilder qb) {
        qb.setTables(TABLE_SMS);
        // Undelivered covers types 4, 5 and 6, the same values query uses for outbox, failed and
        // queued.
        qb.appendWhere("(type=4 OR type=5 OR type=6)");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri url) {
        String type;
        // The MIME type comes from the shape of the path alone, not from sURLMatcher. Examples: no
        // segments gives the dir type, "42" gives the item type, "inbox" gives the dir type,
        // "inbox/5" gives the item type, "conversations/3" gives sms-chat, and three or more
        // segments give null.
        switch (url.getPathSegments().size()) {
            case 0:
                type = VND_ANDROID_DIR_SMS;
                break;
            case 1:
                try {
                    // The parsed value is discarded. The parse only tells a numeric id from a box
                    // name.
                    Integer.parseInt(url.getPathSegments().get(0));
                    type = VND_ANDROID_SMS;
                } catch (NumberFormatException ex) {
                    type = VND_ANDROID_DIR_SMS;
                }
                break;
            case 2:
                if (url.getPathSegments().get(0).equals("conversations")) {
                    type = VND_ANDROID_SMSCHAT;
                } else {
                    type = VND_ANDROID_SMS;
                }
                break;
            default:
                return null;
        }
        return type;
    }

    /**
     * Bulk insert into the attachments table.
     * @param uri Uri for the insert request
     * @param values array of ContentValues for the new rows
     * @return How many rows were inserted.
     */
    private int bulkInsertToAttachments(Uri uri, ContentValues[] values) {
        // Always writes to the local database. Column indexes are looked up once, and each row is
        // bound and executed inside one transaction, so an exception on any row ends the
        // transaction without marking it successful.
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        DatabaseUtils.InsertHelper inserter = 
            new DatabaseUtils.InsertHelper(db, "attachments");
        
        
            
        int column_sms_id = inserter.getColumnIndex("sms_id");
        int column_content_url = inserter.getColumnIndex("content_url");
        int column_offset = inserter.getColumnIndex("offset");
        
        // Every row's inserts share this single transaction. If an exception is thrown before
        // setTransactionSuccessful, none of the batch is committed.
        db.beginTransaction();
        int numInserted;

        try {
            int len = values.length;
            ContentValues val;
            for (int i = 0; i < len; i++) {
                val = values[i];
                
                long sms_id;
                String content_url;
                long offset;
                
                // Clears the previous row's bindings before binding this row's values.
                inserter.prepareForInsert();

                // sms_id and offset must be present as numbers. A missing key makes the
                // cast-and-unbox throw, which aborts the whole batch.
                sms_id = ((Number) val.get("sms_id")).longValue();
                inserter.bind(column_sms_id, sms_id);

                content_url = (String) val.get("content_url");
                inserter.bind(column_content_url, content_url);

                offset = ((Number) val.get("offset")).longValue();
                inserter.bind(column_offset, offset);
                
                inserter.execute();
            }
            // Reports values.length as the count once the loop completes.
            numInserted = len;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            inserter.close();
        }
        try {
            // Only the request URI is notified here, not the extra URIs that the private
            // notifyChange adds.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception ex) {
            Log.d(TAG, "notifyChange failed", ex);
        }

        return numInserted;
    }

    /**
     * Inserts the batch into the local sms table in one transaction, keeping the caller-supplied
     * _id of each row, then notifies the request URI.
     */
    private int bulkInsertToSms(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(
                db, TABLE_SMS);

        // Indexes are resolved once, outside the loop, and reused for every row.
        int column_id = inserter.getColumnIndex("_id");
        int column_thread_id = inserter.getColumnIndex("thread_id");
        int column_address = inserter.getColumnIndex("address");
        int column_person = inserter.getColumnIndex("person");
        int column_date = inserter.getColumnIndex("date");
        int column_protocol = inserter.getColumnIndex("protocol");
        int column_read = inserter.getColumnIndex("read");
        int column_status = inserter.getColumnIndex("status");
        int column_type = inserter.getColumnIndex("type");
        int column_reply_path_present = inserter.getColumnIndex("reply_path_present");
        int column_subject = inserter.getColumnIndex("subject");
        int column_body = inserter.getColumnIndex("body");
        int column_service_center = inserter.getColumnIndex("service_center");
        int column_locked = inserter.getColumnIndex("locked");

        // Every row's inserts share this single transaction. If an exception is thrown before
        // setTransactionSuccessful, none of the batch is committed.
        db.beginTransaction();
        int numInserted;
        try {
            int len = values.length;
            ContentValues val;
            for (int i = 0; i < len; i++) {
                val = values[i];

                long id;
                long thread_id;
                String address;
                long person;
                long date;
                long protocol;
                long read;
                long status;
                long type;
                long reply_path_present;
                String subject;
                String body;
                String service_center;
                long locked;

				// Resets bindings, so a row without "person" does not inherit the previous row's
				// value.
				inserter.prepareForInsert();

                // _id, thread_id, date, protocol, read, status, type, reply_path_present and
                // locked are required numbers. A missing one aborts the transaction for the whole
                // batch.
                id = ((Number) val.get("_id")).longValue();
                inserter.bind(column_id, id);

                thread_id = ((Number) val.get("thread_id")).longValue();
                inserter.bind(column_thread_id, thread_id);

                address = (String) val.get("address");
                inserter.bind(column_address, address);

                // "person" is the only optional numeric column. When it is absent, it is simply
                // not bound for this row.
                if (val.get("person") != null) {
                    person = ((Number) val.get("person")).longValue();
                    inserter.bind(column_person, person);
                }

                date = ((Number) val.get("date")).longValue();
                inserter.bind(column_date, date);

                protocol = ((Number) val.get("protocol")).longValue();
                inserter.bind(column_protocol, protocol);

                read = ((Number) val.get("read")).longValue();
                inserter.bind(column_read, read);

                status = ((Number) val.get("status")).longValue();
                inserter.bind(column_status, status);

                type = ((Number) val.get("type")).longValue();
                inserter.bind(column_type, type);

                reply_path_present = ((Number) val.get("reply_path_present")).longValue();
                inserter.bind(column_reply_path_present, reply_path_present);

                subject = (String) val.get("subject");
                inserter.bind(column_subject, subject);

                body = (String) val.get("body");
                inserter.bind(column_body, body);

                service_center = (String) val.get("service_center");
                inserter.bind(column_service_center, service_center);

                locked = ((Number) val.get("locked")).longValue();
                inserter.bind(column_locked, locked);
                
                inserter.execute();
                
            }
            // Reports values.length as the count once the loop completes.
            numInserted = len;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            inserter.close();
        }
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception ex) {
            Log.d(TAG, "notifyChange failed", ex);
        }

        return numInserted;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rows;
        // Only the all-messages URI and the attachments URI accept bulk inserts, both into the
        // local database whatever the IP messaging setting. Other URIs log an error and report 0
        // rows.
        int match = sURLMatcher.match(uri);
        switch (match) {
            case SMS_ALL:{
                rows =  bulkInsertToSms(uri, values);
                break;
            }
            case SMS_ATTACHMENT:{
                rows =  bulkInsertToAttachments(uri, values);
                break;
            }
            default:{
                Log.e(TAG, "Invalid request: " + uri);
                return 0;
            }
        }

        return rows;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#insert(android.net.Uri,
     *      android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {

        // In IP mode, URIs that CommonUtils.isIPParameter rejects are inserted into the native
        // provider, and that provider's URI is returned as is.
        if(CommonUtils.getInstance(getContext()).getSupportIpMessaging() && !CommonUtils.isIPParameter(url)){
            return SqliteWrapper.insertFixed(getContext(), 
                    getContext().getContentResolver(),
                    switchToNative(url), initialValues);
        }


        // Despite its name, this holds the message type implied by the URI (1 inbox, 2 sent, 3
        // draft, 4 outbox, 5 failed, 6 queued), or 0 for non-SMS tables.
        int thread_id;
        int match = sURLMatcher.match(url);
        Uri insertedUri = null;
        String table = TABLE_SMS;
        boolean addDate = false;
        boolean addType = false;
        
        switch (match) {
            case SMS_ALL:{
                // For the all-messages URI, the caller's "type" decides the box, and a missing
                // type means inbox.
                Integer typeObj = initialValues.getAsInteger("type");
                if (typeObj != null) {
                    thread_id = typeObj.intValue();
                } else {
                    // default to inbox
                    thread_id = 1;
                }
                break;
            }
            case SMS_INBOX:{
                thread_id = 1;
                break;
            }
            case SMS_FAILED:{
                thread_id = 5;
                break;
            }
            case SMS_QUEUED:{
                thread_id = 6;
                break;
            }
            case SMS_SENT:{
                thread_id = 2;
                break;
            }
            case SMS_DRAFT:{
                thread_id = 3;
                break;
            }
            case SMS_OUTBOX:{
                thread_id = 4;
                break;
            }
            case SMS_NEW_THREAD_ID:{//use local table
                table = "canonical_addresses";
                thread_id = 0;
                break;
            }
            case SMS_ATTACHMENT:{
                // Attachment rows go to their own table with no SMS defaults filled in.
                table = "attachments";
                thread_id = 0;
                break;
            }
            default:{
                Log.e(TAG, "Invalid request: " + url);
                return null;
            }
        }

        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();

        ContentValues values;
        long rowID;

        // Only sms rows get defaults: date, type, a thread id resolved from the address, draft
        // replacement, and the read/person fields.
        if (table.equals(TABLE_SMS)) {
            
            // fill default field
            if (initialValues == null) {
                values = new ContentValues(1);
                addDate = true;
                addType = true;
            } else {
                // Copies the caller's values so the defaults added below do not alter the caller's
                // object.
                values = new ContentValues(initialValues);
                if (!initialValues.containsKey("date")) {
                    addDate = true;
                }
                if (!initialValues.containsKey("type")) {
                    addType = true;
                }
            }

            if (addDate) {
                // A missing date becomes the current time in milliseconds.
                values.put("date",
                        Long.valueOf(System.currentTimeMillis()));
            }
            // A missing type is filled from the URI's box. The 0 of the non-SMS cases never
            // reaches this branch.
            if (addType && (thread_id != 0)) {
                values.put("type", Integer.valueOf(thread_id));
            }

            // thread_id
            Long threadId = values.getAsLong("thread_id");
            String address = values.getAsString("address");
            
            // A thread is looked up or created from the address only when thread_id is absent or 0
            // and an address is given. In IP mode the returned id is reverted with revertOffsetID
            // before it is stored.
            if ((threadId == null || threadId == 0) && (address != null)) {
                
                threadId = UriDeclarationsMsg.TMThreads.getOrCreateThreadId(getContext(), address, true);
                
                if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()){
                    threadId = CommonUtils.revertOffsetID(threadId);                   
                }

                values.put("thread_id", threadId);
            }

            // a new draft replaces the thread's previous draft
            if (values.getAsInteger("type") == 3) {
                // Runs before the insert, so the new draft is not removed along with the old one.
                db.delete(TABLE_SMS, "thread_id=? AND " + "type" + "=?",
                        new String[]{values.getAsString("thread_id"), Integer.toString(3)});
                
            }

            // person
            if (thread_id == 1) {
                Long personId = values.getAsLong("person");
                if ((personId == null) && !TextUtils.isEmpty(address)) {
                    Cursor cursor = null;
                    // The address is URI-encoded and looked up through the contacts phone filter.
                    // The first match's _id becomes "person".
                    Uri personUri = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
                    try {
                        cursor = getContext().getContentResolver().query(
                                personUri, CONTACT_QUERY_PROJECTION, null, null, null);

                        if (cursor.moveToFirst()) {
                            personId = Long.valueOf(cursor.getLong(PERSON_ID_COLUMN));
                            values.put("person", personId);
                        } 
                        
                    } catch (Exception e) {
                        // A failed lookup is logged, and the insert continues without a person.
                        Log.e(TAG, "insert: query contact uri " + personUri + " caught ", e);
                        // the person id is optional; insert without it
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            } else {
                // Every non-inbox message is stored as read, overriding any "read" value supplied
                // by the caller.
                values.put("read", ONE);
            }
        } else {
            if (initialValues == null) {
                values = new ContentValues(1);
            } else {
                // For non-SMS tables the caller's ContentValues object is inserted as given,
                // without a copy.
                values = initialValues;
            }
        }

        // "body" is passed as the null-column hack so that an empty ContentValues can still
        // produce an INSERT.
        rowID = db.insert(table, "body", values);

        // SQLiteDatabase.insert returns -1 on failure, so only positive ids build a result URI.
        if (rowID > 0) {
            if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()){
                // The new local id is reported as an offset id, so when it is passed back in a
                // URI, the id-based cases recognise it as local.
                rowID = CommonUtils.changeToOffsetID(rowID);                 
            }
            
            insertedUri = Uri.parse("content://" + table + "/" + rowID);
            if (Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
                Log.d(TAG, "insert " + insertedUri + " succeeded");
            }

            notifyChange(insertedUri);

        } else {
            Log.e(TAG, "insert: failed! " + values.toString());
        }

        return insertedUri;
    }

    /**
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#delete(android.net.Uri,
     *      java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;

        int match = sURLMatcher.match(url);
        // The writable database is opened before the URI is checked, even when the request is then
        // forwarded.
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();

        long threadID;

        switch (match) {
            case SMS_ALL:{
                // In IP mode, a bulk delete on the all-messages URI goes only to the native
                // provider, leaving local rows untouched.
                if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()){
                    return SqliteWrapper.deleteFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), where,whereArgs);
                }
                
                count = db.delete(TABLE_SMS, where, whereArgs);
                break;
            }
            case SMS_ALL_ID:{
                try {
                    // Integer.parseInt limits the id to int range. Any exception in this block,
                    // including one from a delete, is rethrown as a bad message id.
                    long message_id = Integer.parseInt(url.getPathSegments()
                            .get(0));
                    
                    if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()){
                        if(CommonUtils.isOffsetID(message_id)){
                            message_id = CommonUtils.revertOffsetID(message_id);
                        }else{// not an offset id: handled by the native provider
                            return SqliteWrapper.deleteFixed(getContext(), 
                                    getContext().getContentResolver(),
                                    switchToNative(url), where,whereArgs);
                        }
                    }
                    
                    // Replaces the request URI, so the change notification below is sent for the
                    // platform SMS URI with the local id appended.
                    url = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,
                            message_id);
                    // Removes the single local message through the helper, using the id cast to
                    // int.
                    count = TMMsgDatabaseHelper.deleteOneSms(db, (int)message_id);
                    
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Bad message id: "
                            + url.getPathSegments().get(0));
                }
                break;
            }
            case SMS_CONVERSATIONS_ID:{// offset thread ids belong to the local table
                try {
                    threadID = Integer.parseInt(url
                            .getPathSegments().get(1));
                } catch (Exception ex) {
                    throw new IllegalArgumentException(
                            "Bad conversation thread id: "
                                    + url.getPathSegments().get(1));
                }

                if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()){
                    if(CommonUtils.isOffsetID(threadID)){
                        threadID = CommonUtils.revertOffsetID(threadID);
                    }else{
                        // A thread id that is not an offset id is deleted through the native
                        // provider with the caller's where clause.
                        return SqliteWrapper.deleteFixed(getContext(), 
                                getContext().getContentResolver(),
                                switchToNative(url), where,whereArgs);
                    }
                }

                // delete the messages from the sms table
            String finalSelection = concatenateSelection("thread_id="
                    + threadID, where);
            count = db.delete(TABLE_SMS, finalSelection, whereArgs);

            // Called after the rows are gone, so the helper works on the thread's remaining
            // messages.
            TMMsgDatabaseHelper.updateThread(db, threadID);
                
                break;
            }
            default:{
                // Unlike query, delete throws for URIs it does not handle, including the box,
                // attachment and status URIs.
                throw new IllegalArgumentException("Unknown URL");
            }
        }

        // Observers are notified only when at least one row was removed.
        if (count > 0) {
            notifyChange(url);
        }

        return count;
    }

    /**
     * Concatenate selection.
     *
     * @param selectionA
     *            the selection a
     * @param selectionB
     *            the selection b
     * @return the string
     */
    static String concatenateSelection(String selectionA, String selectionB) {
        // Each non-empty clause is wrapped in parentheses so an OR inside one cannot bind across
        // the AND. Examples: ("a","b") gives "((a) AND (b))", ("a","") gives "a", (null,"b") gives
        // "b", and two empty inputs give "" rather than null.
        String concatSelection = "";
        if (!(TextUtils.isEmpty(selectionA) && TextUtils.isEmpty(selectionB))) {
            if (!TextUtils.isEmpty(selectionA)) {
                if (!TextUtils.isEmpty(selectionB)) {
                    concatSelection = "((" + selectionA + ") AND ("
                            + selectionB + "))";
                } else {
                    concatSelection = selectionA;
                }
            } else {
                concatSelection = selectionB;
            }
        }
        return concatSelection;
    }

    /**
     * Append one argument to the selection arguments.
     *
     * @param args
     *            the existing arguments, may be null
     * @param arg
     *            the argument to append
     * @return the new arguments array
     */
    static String[] appendSelectionArg(String[] args, String arg) {
        // Builds a new array and leaves the input unchanged. Example: (["0"], "2") gives ["0",
        // "2"], and (null, "2") gives ["2"].
        if (args == null) {
            return new String[] { arg };
        }
        String[] result = new String[args.length + 1];
        System.arraycopy(args, 0, result, 0, args.length);
        result[args.length] = arg;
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
        // Every update targets the local sms table, unless a case below forwards the request to
        // the native provider.
        String table = TABLE_SMS;
        String extraWhere = null;
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();

        switch (sURLMatcher.match(url)) {
            // Collection URIs add no condition of their own, so the caller's where alone picks
            // rows. The box URIs do not restrict by type here.
            case SMS_ALL://0
            case SMS_FAILED://24
            case SMS_QUEUED://26
            case SMS_INBOX://2
            case SMS_SENT://4
            case SMS_DRAFT://6
            case SMS_OUTBOX://8
            case SMS_CONVERSATIONS:{//10
                break;
            }
            case SMS_ALL_ID://1
            case SMS_INBOX_ID://3
            case SMS_FAILED_ID://25
            case SMS_SENT_ID://5
            case SMS_DRAFT_ID://7
            case SMS_OUTBOX_ID:{//9
                
                // Draft ids are never treated as offset ids. They fall to the branch below and are
                // used as local ids directly.
                if(CommonUtils.getInstance(getContext()).getSupportIpMessaging() && sURLMatcher.match(url) != SMS_DRAFT_ID){
                    try {
                        String stringVal = null;
                        if(sURLMatcher.match(url) == SMS_ALL_ID){
                            stringVal = url.getPathSegments().get(0);
                        }else{
                            stringVal = url.getPathSegments().get(1);
                        }
                        
                        long messageID = Long.parseLong(stringVal);
                        // A non-offset id is updated through the native provider with the caller's
                        // values and where clause.
                        if(!CommonUtils.isOffsetID(messageID)){
                            return SqliteWrapper.updateFixed(getContext(), 
                                    getContext().getContentResolver(),
                                    switchToNative(url), values,where, whereArgs);
                        }
                        messageID = CommonUtils.revertOffsetID(messageID);
                        extraWhere = "_id=" + messageID;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    
                    
                }else{
                    // Without IP conversion, the id is segment 0 for the bare-id URI and segment 1
                    // for box/id URIs.
                    if(sURLMatcher.match(url) == SMS_ALL_ID){
                        extraWhere = "_id=" + url.getPathSegments().get(0);
                    }else{
                        extraWhere = "_id=" + url.getPathSegments().get(1);
                    }
                }

                
                break;
            }                
            case SMS_CONVERSATIONS_ID:{
                // In IP mode every conversation update is forwarded, whether or not the thread id
                // is an offset id.
                if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()){// handled by the native provider
                    return SqliteWrapper.updateFixed(getContext(), 
                            getContext().getContentResolver(),
                            switchToNative(url), values,where, whereArgs);
                }
                String threadId = url.getPathSegments().get(1);

                try {
                    // The thread id must parse as an int before it is inlined as text.
                    Integer.parseInt(threadId);
                } catch (Exception ex) {
                    Log.e(TAG, "Bad conversation thread id: " + threadId);
                    break;
                }

                extraWhere = "thread_id=" + threadId;
                break;
            }
            case SMS_STATUS_ID:{
                if(CommonUtils.getInstance(getContext()).getSupportIpMessaging()){
                    try {
                        String stringVal = null;
                        
                        stringVal = url.getPathSegments().get(1);
                        
                        long messageID = Long.parseLong(stringVal);
                        if(!CommonUtils.isOffsetID(messageID)){
                            return SqliteWrapper.updateFixed(getContext(), 
                                    getContext().getContentResolver(),
                                    switchToNative(url), values,where, whereArgs);
                        }
                        extraWhere = "_id=" + CommonUtils.revertOffsetID(messageID);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Reached without IP messaging, or when the IP parse above failed. The raw segment
                // is then used as the local _id.
                if (extraWhere == null) {
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                }
                break;
            }
            default:{
                // Update rejects attachment, undelivered and thread-id URIs with an exception,
                // while query would serve them.
                throw new UnsupportedOperationException("URI " + url
                        + " not supported");
            }
        }

        // The URI-derived condition is ANDed with the caller's where, so either part may be empty
        // without breaking the SQL.
        String finalWhere = concatenateSelection(where, extraWhere);
        count = db.update(table, values, finalWhere, whereArgs);

        if (count > 0) {
            if (Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
                Log.d(TAG, "update " + url + " succeeded");
            }
            // Observers are notified only when at least one row changed.
            notifyChange(url);
        }
        return count;
    }

    /**
     * Notify the change.
     *
     * @param uri
     *            the uri
     */
    private void notifyChange(Uri uri) {
        // Besides the changed URI, notifies the combined TMMmsSms URI and the mms-sms
        // conversations URI, so both the conversation list and thread views refresh. Used by
        // insert, delete and update. The bulk inserts notify only their request URI. A failure is
        // logged rather than thrown.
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
