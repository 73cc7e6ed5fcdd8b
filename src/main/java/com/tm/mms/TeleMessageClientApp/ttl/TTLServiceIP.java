/*
 * Tracks when messages reach their time-to-live and removes them once they have. The static
 * helpers build an intent that carries an operation code and ids, and queue it as work;
 * onHandleWork reads the extras back and passes them to handleOperation. A refresh walks the rows
 * of the message config table by ascending ttd_date, deletes every row whose time has passed by
 * server time together with its SMS or MMS row, and arms one alarm for the first row still
 * pending. The static fields _messageID, _firstTtd and _pendingIntent describe that scheduled row
 * and persist across calls, so inserts and deletes can decide whether the alarm must be rebuilt.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;

public class TTLServiceIP extends TTLService {
    private static final String TAG = "TTLService";
    // Intent extra key selecting which operation this service runs
    public static final String TTLService_OPERATION = "ttl_operation";
    /**
     * Extra keys under which the helpers store, and onHandleWork reads, the message id, thread id,
     * id array and ttl.
     */
    public static final String MSG_ID = "MSG_ID";
    public static final String THREAD_ID = "THREAD_ID";
    public static final String MSG_IDS = "MSG_IDS";
    public static final String TTL = "ttl";

    /*
    Operations supported by this service
     */
    public static final int DELETE_MESSAGE = 1;
    public static final int REFRESH_MESSAGES = 2;
    public static final int INSERT_NEW_MESSAGE = 3;
    public static final int DELETE_ALL_MESSAGES = 4;

    /**
     * Id of the row the current alarm targets, which is the last row a refresh read; a refresh
     * resets it to 0 before scanning, and DELETE_MESSAGE compares it to decide whether to
     * reschedule.
     */
    private static long _messageID = 0;
    /**
     * ttd_date of the row read last by a refresh, in server-time units; INSERT_NEW_MESSAGE
     * compares a new expiry against it.
     */
    public static long _firstTtd = 0;
    /**
     * The alarm currently armed, or null when none is; cancelPreviosAlarm cancels it and clears
     * this field.
     */
    private static PendingIntent _pendingIntent = null;

    static void enqueueWork(Context context, Intent work) {
    	// Passes this class, a fixed job id and the intent on to the inherited enqueueWork
    	// overload.
    	enqueueWork(context, TTLServiceIP.class, 1904, work);
    }

    @Override
    protected void enqueueStart(Intent work) {
        // Routes starts coming through the base class into the same queue as the static helpers.
        enqueueWork(this, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Gets data from the incoming Intent
        long msgID = intent.getLongExtra(MSG_ID, 0);
        long threadID = intent.getLongExtra(THREAD_ID, 0);
        long messageTTL = intent.getLongExtra(TTL, 0);
        handleOperation(intent.getIntExtra(TTLService_OPERATION, 0), msgID, intent.getLongArrayExtra(MSG_IDS),
                threadID, messageTTL);

    }

    /**
     * The ttl is added to server time to form ttd_date, so it must be in the same unit as
     * getServerTime.
     */
    public static void insertNewMessage(Context context, long msgId, long threadID, long messageTTL) {
        Intent i = new Intent(context, TTLServiceIP.class);
        i.putExtra(TTLService_OPERATION, INSERT_NEW_MESSAGE);
        i.putExtra(MSG_ID, msgId);
        i.putExtra(THREAD_ID, threadID);
        i.putExtra(TTL, messageTTL);
        enqueueWork(context, i);
    }

    /**
     * Queues a full refresh, which deletes overdue messages and re-arms the alarm from the table.
     */
    public static void startService(Context context) {
        Intent i = new Intent(context, TTLServiceIP.class);
        i.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
        enqueueWork(context, i);
    }

    /**
     * Each id in msgIds loses its config row; if one is the scheduled row, the alarm is rebuilt.
     */
    public static void deleteMessage(Context context, long[] msgIds) {
        Intent i = new Intent(context, TTLServiceIP.class);
        i.putExtra(TTLService_OPERATION, DELETE_MESSAGE);
        i.putExtra(MSG_IDS, msgIds);
        enqueueWork(context, i);
    }

    /**
     * Queues removal of every config row after the pending alarm is cancelled.
     */
    public static void deletAllMessage(Context context) {
        Intent i = new Intent(context, TTLServiceIP.class);
        i.putExtra(TTLService_OPERATION, DELETE_ALL_MESSAGES);
        enqueueWork(context, i);
    }

    private void handleOperation(int operation, long msgID, long[] msgIds, long threadID, long ttl) {
        Log.e(TAG, "Thread.currentThread().getId() = " + Thread.currentThread().getId() + " operation = " + operation);
        switch (operation) {
        // Example: the alarm targets id 42 and msgIds is {7, 42}; both rows are deleted, 42
        // matches _messageID, so the old alarm is cancelled and a refresh schedules the next
        // earliest row.
        case DELETE_MESSAGE: {
            boolean refreshAlarm = false;
            for (Long messageId : msgIds) {
                String where = "message_id = " + messageId;
                int i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                Log.e(TAG, "DELETE_MESSAGE i = " + i);
                if (_messageID == messageId) {
                    refreshAlarm = true;
                }
            }
            if (refreshAlarm) {
                cancelPreviosAlarm();
                handleOperation(REFRESH_MESSAGES, 0, null, 0, 0);
            }
        }
        break;
        case REFRESH_MESSAGES: {
            // Ascending ttd_date makes the first row not yet expired the earliest one pending.
            Cursor cursor = SqliteWrapper.query(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null,
                    null, "ttd_date ASC");
            // Cleared before the scan, so an empty table leaves no scheduled id or alarm recorded.
            _messageID = 0;
            _pendingIntent = null;

            // Expired rows are handled and skipped with continue; the first pending row arms the
            // alarm and ends the loop. Example: ttd_date 100 and 200 with server time 150 gives
            // pass -50 for the first row, which is removed, and pass 50 for the second, which is
            // scheduled 50 from now.
            while (cursor != null && cursor.moveToNext()) {
                _firstTtd = cursor.getLong(cursor.getColumnIndex("ttd_date"));

                long pass = _firstTtd - ServerTimeUtil.get(this).getServerTime() ;
                // The sign of the id picks the path: a positive id takes the SMS branch, while the
                // MMS uri is built from the absolute value.
                _messageID = cursor.getInt(cursor.getColumnIndex("message_id"));
                if (pass <= 0) {
                    Uri messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, _messageID);
                    Uri messageUri1 =
                            CommonUtils.appendIPParameter(
                                    ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, _messageID < 0 ? _messageID * -1 : _messageID));
                    String where = "message_id = " + _messageID;
                    String[] projection = new String[] { "is_expired" };
                    Cursor c = SqliteWrapper.query(getApplicationContext(), getContentResolver(),
                            TMContentProvider.MESSAGE_CONF_CONTENT_URI, projection, where, null, null);

                    // Acts only while is_expired is still 0; the config row is deleted first so a
                    // later scan does not process it again.
                    if (c!=null && c.moveToNext()){
                        long isExpired = c.getLong(c.getColumnIndex("is_expired"));
                        if (isExpired == 0){
                            ContentValues values = new ContentValues(1);
                            values.put("is_expired", 1);
                            where = "message_id = " + _messageID;
                            SqliteWrapper.delete(getApplicationContext(), getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI,
                                     where, null);
                                String[] projectionMMS = {
                                        "thread_id",
                                        "date",
                                        "ct_t"
                                };
                            // Runs for either sign of the id; the MMS branch below runs whenever
                            // this query returns a row.
                            Cursor crsrMms = SqliteWrapper.query(getApplicationContext(), getContentResolver(), messageUri1, projectionMMS, null, null, null);
                            if (_messageID > 0){
                                Cursor cSMS = SqliteWrapper.query(getBaseContext(), getContentResolver(), Telephony.Sms.CONTENT_URI,
                                        null, "_id =?", new String[] {Long.toString(CommonUtils.revertOffsetID(_messageID))}, null);
                                if (cSMS != null && cSMS.moveToFirst()){
                                    long threadId = CommonUtils.revertOffsetID(cSMS.getLong(cSMS.getColumnIndex("thread_id")));
                                    String address = cSMS.getString(cSMS.getColumnIndex("address"));
                                    long replyToServerMsgId = cSMS.getLong(cSMS.getColumnIndex("reply_to_server_msg_id"));
                                    // When this is the only message left on the thread, a sent IP
                                    // message with the cleared_chat text is added to that thread
                                    // before the original is deleted.
                                    int totalMessages = getMessageCountOnThread(threadId);
                                    if (totalMessages == 1){
                                        Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
                                        CommonUtils.appendIPParameter(builder);
                                        Telephony.Sms.addIPMessageToUri(getApplicationContext(), getContentResolver(), builder.build(),
                                                address, getString(R.string.cleared_chat), null,
                                                System.currentTimeMillis(), true, false,
                                                threadId, 73, 0, replyToServerMsgId);
                                    }
                                    SqliteWrapper.delete(getApplicationContext(), getContentResolver(), messageUri,
                                            null, null);
                                    }
                                // Queues a separate DELETE_MESSAGE for this id that runs after the
                                // current work; the config row is already gone, so it only
                                // triggers another refresh if _messageID still equals this id at
                                // that time.
                                TTLServiceIP.deleteMessage(getApplicationContext(), new long[] { _messageID });
                                if (cSMS != null)
                                    cSMS.close();

                            }
                            if (crsrMms != null && crsrMms.moveToNext()){
                                // Same single-message check as the SMS path, but read from the MMS
                                // row, using its ct_t column as the address.
                                long threadId = CommonUtils.revertOffsetID(crsrMms.getLong(crsrMms.getColumnIndex("thread_id")));
                                String address = crsrMms.getString(crsrMms.getColumnIndex("ct_t"));
                                int totalMessages = getMessageCountOnThread(threadId);
                                if (totalMessages == 1){
                                    final Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
                                    CommonUtils.appendIPParameter(builder);
                                    Telephony.Sms.addIPMessageToUri(getApplicationContext(), getContentResolver(), builder.build(),
                                            address, getString(R.string.cleared_chat), null,
                                            System.currentTimeMillis(), true, false,
                                            threadId, 73, 0, 0L);
                                    }
                                // Negating turns a negative MMS id into the positive key used to
                                // drop the cached item and preview bitmap.
                                long id = _messageID * -1;
                                CommonUtils.getInstance(getApplicationContext()).removeIPMsgItem(id);
                                CommonUtils.getInstance(getApplicationContext()).removePreviewBitmap(id);
                                SqliteWrapper.delete(getApplicationContext(), getContentResolver(), messageUri1,
                                        null, null);
                                    TTLServiceIP.deleteMessage(getApplicationContext(), new long[] { _messageID });
                            }
                            if (crsrMms != null)
                                crsrMms.close();
                            }
                }
                    if (c != null)
                        c.close();
                    // Expired rows do not stop the scan; the next row is examined at once.
                    continue;
                }

                // Schedule a refresh for when the earliest pending message expires
                long trigger = SystemClock.elapsedRealtime() + pass;

                Intent i = new Intent(this, TTLServiceIP.class);
                i.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);

                // The alarm starts this service with a REFRESH_MESSAGES intent;
                // PendingIntent.getService returns the existing PendingIntent when an equal one is
                // already registered.
                _pendingIntent = PendingIntent.getService(this, 02, i, 0);

                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, _pendingIntent);
                // Only the earliest pending row gets an alarm; when it fires, the refresh removes
                // that row and schedules the next one.
                break;
            }
            if (cursor != null)
                cursor.close();
            }
            break;
            case INSERT_NEW_MESSAGE: {
                long timeDate = ServerTimeUtil.get(this).getServerTime() ;
                // Example: server time 1,000,000 and ttl 60,000 store a ttd_date of 1,060,000.
                long ttdDate = timeDate + ttl;
                ContentValues cVals = new ContentValues();
                cVals.put("message_id", msgID);
                cVals.put("received_date", timeDate);
                cVals.put("ttl", ttl);
                cVals.put("ttd_date", ttdDate);
                cVals.put("thread_id", threadID);

                SqliteWrapper.insert(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, cVals);
                if (threadID == ComposeMessageActivity.getCurrentConversationThreadId()) {
                    // Only when the thread is the conversation open in ComposeMessageActivity is a
                    // background-event broadcast with EXTRA 15 sent.
                    Intent updateIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
                    updateIntent.putExtra("EXTRA", 15);
                    TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(updateIntent);
                }

                // With no alarm armed, a refresh always runs; with one armed, it runs only if the
                // new message expires earlier. Example: _firstTtd 1,100,000 and ttdDate 1,060,000
                // cancel the alarm and refresh, while ttdDate 1,200,000 keeps it.
                boolean needRefresh = true;
                if (_pendingIntent != null) {
                    if (_firstTtd > ttdDate)
                        cancelPreviosAlarm();
                    else
                        needRefresh = false;
                }

                if (needRefresh) {
                    handleOperation(REFRESH_MESSAGES, 0, null, 0, 0);

                }
            }
            break;
            case DELETE_ALL_MESSAGES: {
                // Cancelled before the table is emptied; no refresh follows because no row remains
                // to schedule.
                cancelPreviosAlarm();
                int i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null);
                Log.e(TAG, "DELETE_ALL_MESSAGES  i = " + i);
            }
            break;
        }
    	
    }

    /**
     * Does nothing when no alarm is recorded; clearing the field afterwards lets
     * INSERT_NEW_MESSAGE see that none is armed.
     */
    private void cancelPreviosAlarm() {
        if (_pendingIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(_pendingIntent);
            _pendingIntent = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }

    /**
     * Counts SMS rows plus MMS rows whose thread_id equals revertOffsetID(threadId); the MMS uri
     * carries the IP parameter and local_db=true, and a null cursor adds nothing.
     */
    private int getMessageCountOnThread(long threadId){
        int count = 0;
        Uri uri = Telephony.Mms.CONTENT_URI;
        final Uri.Builder builder = uri.buildUpon();
        CommonUtils.appendIPParameter(builder);
        builder.appendQueryParameter("local_db", "true");
        Cursor cSMSCount = SqliteWrapper.query(getBaseContext(), getContentResolver(), Telephony.Sms.CONTENT_URI,
                null, "thread_id =?",
                new String[] {Long.toString(CommonUtils.revertOffsetID(threadId))}, null);
        Cursor crsrMmsCount = SqliteWrapper.query(getApplicationContext(), getContentResolver(), builder.build(), null,
                "thread_id =?",
                new String[] {Long.toString(CommonUtils.revertOffsetID(threadId))}, null);
        if (cSMSCount != null){
            count = count + cSMSCount.getCount();
            cSMSCount.close();
        }
        if (crsrMmsCount != null){
            count = count + crsrMmsCount.getCount();
            crsrMmsCount.close();
        }

        return count;
    }

    private void handleDeleteMessage(long messageId) {
        // The deletion work is posted to the main looper rather than run on the worker thread.
        Handler mainHandler = new Handler(getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "handleDeleteMessage messageId = " + messageId);
                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                String[] projection = {"thread_id"};
                Cursor cursor = SqliteWrapper.query(TTLServiceIP.this, getContentResolver(), uri, projection, null, null, null);
                boolean splitMessage = false;
                if (cursor != null && cursor.moveToNext()){
                    int index = cursor.getColumnIndex("thread_id");
                    long threadId = cursor.getLong(index);
                    // When the message belongs to a split message, every part's SMS row, config
                    // row and priority entry is deleted instead of the single message.
                    SplitMgObj splitMsgObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, messageId, TTLServiceIP.this);
                    if (splitMsgObj != null){
                        splitMessage = true;
                        ArrayList<Long> messageIds = splitMsgObj.getMessagesIds();
                        for (Long msgId: messageIds) {
                            String where = "message_id = " + msgId;
                            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
                            int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), uri, null, null);
                            Log.e(TAG, "handleDeleteMessage splitMsgObj delete sms  i = " + i + "messageId = " + messageId);
                            SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                            PriorityStorage.deletePriorityByMsgId(msgId,TTLServiceIP.this);
                        }
                    }
                }

                if (cursor != null)
                    cursor.close();

                // Without a split match, uri still points at the original SMS, so only that
                // message and its priority entry are deleted.
                if (!splitMessage){
                    int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), uri, null, null);
                    Log.e(TAG, "handleDeleteMessage delete sms  i = " + i + "messageId = " + messageId);
                    PriorityStorage.deletePriorityByMsgId(messageId,TTLServiceIP.this);
                }
                // Runs on both paths, after the SMS rows have been deleted.
                MessagingNotification.updateNewMessageIndicator(TTLServiceIP.this);
            }
        };
        mainHandler.post(myRunnable);
    }

}
