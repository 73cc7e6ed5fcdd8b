/*
 * Keeps a table of expiry (ttd) dates for received messages and deletes each message once its date
 * has passed on the estimated server clock. The static helpers build an intent with an operation
 * code and start the service only in ENHANCED mode; onStartCommand routes the start into the job
 * queue, and onHandleWork unpacks the extras into handleOperation on the worker thread.
 * REFRESH_MESSAGES walks the rows earliest-first, deleting expired ones and arming one
 * elapsed-realtime alarm for the earliest remaining row; that alarm restarts the service with
 * REFRESH_MESSAGES. Insert and delete operations rerun the refresh when they change which row
 * expires first. Static fields remember the armed row and its alarm across calls within the
 * process, and the SMS deletion itself is posted to the main thread.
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
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;

public class TTLService extends JobIntentService
{
    private static final String TAG = "TTLService";

    static final int JOB_ID = 1333;
    /**
     * An intent without the operation extra reads as 0 in onHandleWork, which matches no case, so
     * nothing is done.
     */
    public static final int DELETE_MESSAGE = 1;
    public static final int REFRESH_MESSAGES = 2;
    public static final int INSERT_NEW_MESSAGE = 3;
    public static final int DELETE_ALL_MESSAGES = 4;
    public static final String TTLService_OPERATION = "ttl_operation";
    public static final String MSG_IDS = "MSG_IDS";
    public static final String MSG_ID = "MSG_ID";
    public static final String THREAD_ID = "THREAD_ID";

    /**
     * _messageID and _firstTtd describe the row the current alarm was armed for, 0 when none;
     * being static they outlive a service instance but not the process.
     */
    private static long _messageID = 0;
    public static long _firstTtd = 0;

    /**
     * Non-null only while this process has armed an alarm; INSERT_NEW_MESSAGE uses it to decide
     * whether a refresh is needed.
     */
    private static PendingIntent _pendingIntent = null;

    static void enqueueWork(Context context, Intent work) {
        // The job id comes from CommonUtils.getServiceId(), not from JOB_ID.
        enqueueWork(context, TTLService.class, CommonUtils.getServiceId(), work);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android 8 a start (startService, the expiry alarm) gives a JobIntentService no work:
        // it is handed on to this class's enqueueWork. Before Android 8 enqueueWork itself starts
        // the service, and super queues the work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enqueueStart(intent);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Queues a start's work with this class's own job (static enqueueWork does not override).
     */
    protected void enqueueStart(Intent work) {
        enqueueWork(this, work);
    }

    public static void insertNewMessage(Context context, long msgId, long threadID)
    {
        // A TTL of zero or below means messages never expire, so no row is queued for them.
        if(ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED &&
           ServerSettings.getInstance(context).getTTLMs() > 0) {
            Intent i = new Intent(context, TTLService.class);
            i.putExtra(TTLService_OPERATION, TTLService.INSERT_NEW_MESSAGE);
            i.putExtra(MSG_ID, (long)msgId);
            i.putExtra(THREAD_ID, threadID);
            context.startService(i);
        }
    }

    public static void startService(Context context)
    {
        if(ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
            Intent i = new Intent(context, TTLService.class);
            i.putExtra(TTLService_OPERATION, TTLService.REFRESH_MESSAGES);
            context.startService(i);
        }
    }

    public static void deleteMessage(Context context,long[] msgIds)
    {
        if(ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
            Intent i = new Intent(context, TTLService.class);
            i.putExtra(TTLService_OPERATION, TTLService.DELETE_MESSAGE);
            i.putExtra(MSG_IDS, msgIds);
            context.startService(i);
        }
    }

    public static void deletAllMessage(Context context)
    {
        if(ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
            Intent i = new Intent(context, TTLService.class);
            i.putExtra(TTLService_OPERATION, TTLService.DELETE_ALL_MESSAGES);
            context.startService(i);
        }
    }

    /**
     * DELETE_MESSAGE and INSERT_NEW_MESSAGE call this again with REFRESH_MESSAGES, and only the
     * refresh arms the alarm.
     */
    private void handleOperation(int operation,long msgId,long[] msgIds, long threadID) {

        long receivedServerTime, ttlMS, expirationDate;

        Log.e(TAG, "Thread.currentThread().getId() = " + Thread.currentThread().getId() + " operation = " + operation);
        switch (operation) {
            case DELETE_MESSAGE:
            {
                int i;
                boolean refreshAlarm = false;
                // Only the expiry rows are removed here; the SMS rows themselves are not touched
                // by this case.
                for (Long messageId : msgIds) {
                    String where = "message_id = " + messageId;
                    i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                    Log.e(TAG,"DELETE_MESSAGE i = " + i);

                    // Deleting the row the alarm was armed for makes that alarm stale, so it is
                    // cancelled and the next earliest row is scheduled.
                    if (_messageID == messageId) {
                        refreshAlarm = true;
                    }
                }
                if (refreshAlarm) {
                    cancelPreviosAlarm();
                    handleOperation(REFRESH_MESSAGES, 0, null, 0);
                }
                break;
            }
            case REFRESH_MESSAGES:
            {
                // Ascending ttd order lets the loop delete expired rows until it meets the first
                // future one, arm its alarm and stop.
                Cursor cursor = SqliteWrapper.query(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null, null, "ttd_date ASC");
                _messageID = 0;
                _pendingIntent = null;
                while (cursor != null && cursor.moveToNext()) {

                    _firstTtd = cursor.getLong(cursor.getColumnIndex("ttd_date"));
                    // Milliseconds left before expiry. Example: ttd 1,060,000 and server time
                    // 1,000,000 give 60,000, so the alarm fires 60,000 ms of elapsed realtime from
                    // now.
                    long pass = _firstTtd - ServerTimeUtil.get(this).getServerTime();
                    _messageID = cursor.getInt(cursor.getColumnIndex("message_id"));
                    if (pass <= 0)// delete all message passed TTD date
                    {
                        String where = "message_id = " + _messageID;
                        int i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                        Log.e(TAG,"REFRESH_MESSAGES i = " + i);

                        // The expiry row is already gone; deleting the SMS and its linked data is
                        // posted to the main thread.
                        handleDeleteMessage(_messageID);
                        continue;
                    }

                    long trigger = (SystemClock.elapsedRealtime()) + pass;
                    Intent i = new Intent(this, TTLService.class);
                    i.putExtra(TTLService_OPERATION, TTLService.REFRESH_MESSAGES);

                    // Same request code and intent each time, so the same PendingIntent comes
                    // back, and set() replaces any alarm already armed with it.
                    _pendingIntent = PendingIntent.getService(this, REFRESH_MESSAGES, i, 0);
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // The elapsed-realtime clock keeps the trigger unaffected by changes to the
                    // device clock, and the WAKEUP type wakes the device to run it.
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,trigger,_pendingIntent);

                    break;
                }
                // If no future row exists, _pendingIntent stays null and no alarm is armed.
                if (cursor != null) {
                    cursor.close();
                }

                break;
            }

            case INSERT_NEW_MESSAGE: {
                receivedServerTime = ServerTimeUtil.get(this).getServerTime();
                ttlMS = ServerSettings.getInstance(this).getTTLMs();
                expirationDate = receivedServerTime + ttlMS;

                ContentValues cVals = new ContentValues();
                cVals.put("message_id", msgId);
                cVals.put("received_date", receivedServerTime);
                cVals.put("ttl", ttlMS);
                cVals.put("ttd_date", expirationDate);
                cVals.put("thread_id", threadID);

                SqliteWrapper.insert(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, cVals);

                // With no alarm, or a new expiry earlier than the armed one, a refresh is run.
                // Example: armed at 2,000,000 and new at 1,500,000 gives cancel and refresh; a new
                // expiry equal to or later than the armed one keeps the current alarm.
                boolean needRefresh = true;
                if (_pendingIntent != null) {
                    if (_firstTtd > expirationDate) {
                        cancelPreviosAlarm();
                    } else {
                        needRefresh = false;
                    }
                }

                if (needRefresh) {
                    handleOperation(REFRESH_MESSAGES, 0, null, 0);
                }
                break;
            }

            case DELETE_ALL_MESSAGES:
            {
                // Cancelled first so the alarm cannot fire against the table being cleared.
                cancelPreviosAlarm();
                int i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null);
                Log.e(TAG,"DELETE_ALL_MESSAGES  i = " + i);

                break;
            }


        }
    }

    private void cancelPreviosAlarm()
    {
        if(_pendingIntent != null)
        {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(_pendingIntent);
            _pendingIntent = null;
        }
    }

    /**
     * Finds the message's thread, and if the message belongs to a split-message group deletes
     * every part's SMS, expiry row and priority; otherwise it deletes the single SMS and its
     * priority. The new-message indicator is updated afterwards.
     */
    private void handleDeleteMessage(long messageId)
    {
        // Posting to the main looper means the deletion runs after the current operation returns,
        // not within it.
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            long messageId;

            @Override
            public void run() {
                Log.e(TAG, "handleDeleteMessage messageId = " + messageId);
                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                String selection = null;
                String[] projection = new String[]{"thread_id"};
                Cursor cursor = SqliteWrapper.query(TTLService.this, getContentResolver(), uri, projection, selection, null, null);
                int i;
                boolean splitMessage = false;
                if (cursor != null && cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("thread_id");
                    long threadId = cursor.getLong(index);
                    SplitMgObj splitMsgObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, messageId, TTLService.this);
                    if (splitMsgObj != null) {
                        splitMessage = true;
                        ArrayList<Long> messageIds = splitMsgObj.getMessagesIds();
                        for (Long msgId : messageIds) {
                            selection = "message_id = " + msgId;
                            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
                            i = SqliteWrapper.delete(TTLService.this, getContentResolver(), uri, null, null);
                            Log.e(TAG, "handleDeleteMessage splitMsgObj delete sms  i = " + i + "messageId = " + msgId);
                            i = SqliteWrapper.delete(TTLService.this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, selection, null);
                            PriorityStorage.deletePriorityByMsgId(msgId, TTLService.this);
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

                // uri still points at this message here, because it is reassigned only in the
                // split branch; the delete also runs when the thread lookup found nothing.
                if (!splitMessage) {
                    i = SqliteWrapper.delete(TTLService.this, getContentResolver(), uri, null, null);
                    Log.e(TAG, "handleDeleteMessage delete sms  i = " + i + "messageId = " + messageId);
                    PriorityStorage.deletePriorityByMsgId(messageId, TTLService.this);
                }
                MessagingNotification.updateNewMessageIndicator(TTLService.this);
            }
            // Copies the id into the runnable's own field and returns the runnable, so the value
            // is fixed when it is created.
            public Runnable init(long msgId) {
                this.messageId = msgId;
                return(this);
            }
        }.init(messageId);

        mainHandler.post(myRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Missing extras read as 0, and a missing MSG_IDS reads as null.
        long msgID = intent.getLongExtra(TTLService.MSG_ID,0);
        long threadID = intent.getLongExtra(TTLService.THREAD_ID,0);
        handleOperation(intent.getIntExtra(TTLService.TTLService_OPERATION, 0), msgID, intent.getLongArrayExtra(TTLService.MSG_IDS),threadID);
    }
}
