package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Handles, in the background, the reminder alarms of ReminderReceiver: while the message is
 * still unread, posts the reminder notification and sets the next alarm, until the number of
 * reminders from the prefs is reached ("-1" keeps repeating).
 */
public class ReminderReceiverService extends JobIntentService {

    private static final String TAG = "ReminderReceiverService";

    /**
     * Job id of this class; 1900 to 1906 belong to the other job intent services.
     */
    private static final int JOB_ID = 1907;

    public static final String ACTION_REMIND = "net.everythingandroid.smspopup.ACTION_REMIND";
    public static final String ACTION_REMIND_EMG = "net.everythingandroid.smspopup.ACTION_REMIND_EMG";

    /**
     * Keys of the message extras, as MessageItem.toBundle puts them.
     */
    private static final String EXTRAS_FROM_ADDRESS = "com.tm.mmssms.EXTRAS_FROM_ADDRESS";
    private static final String EXTRAS_MESSAGE_BODY = "com.tm.mmssms.EXTRAS_MESSAGE_BODY";
    private static final String EXTRAS_MESSAGE_ID = "com.tm.mmssms.EXTRAS_MESSAGE_ID";
    private static final String EXTRAS_THREAD_ID = "com.tm.mmssms.EXTRAS_THREAD_ID";
    private static final String EXTRAS_IS_SMS = "com.tm.mmssms.EXTRAS_IS_SMS";
    private static final String EXTRAS_MESSAGE_TIMESTAMP = "com.tm.mmssms.EXTRAS_MESSAGE_TIMESTAMP";
    private static final String EXTRAS_SERVER_MESSAGE_ID = "com.tm.mmssms.EXTRAS_SERVER_MESSAGE_ID";
    private static final String EXTRAS_REMINDER_COUNT = "com.tm.mmssms.EXTRAS_REMINDER_COUNT";

    /**
     * Number of emergency reminders; the key EmgReminderSettings shows.
     */
    private static final String PREF_EMG_REMINDER_NUM = "pref_emg_reminder_num_list";

    /**
     * Queues the intent (ReminderReceiver sets its component to this class; the extras are the
     * message's).
     */
    public static void beginStartingService(Context context, Intent intent) {
        enqueueWork(context, ReminderReceiverService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onHandleWork ; action = " + action);
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(EXTRAS_MESSAGE_ID)) {
            return;
        }
        if (ACTION_REMIND.equals(action)) {
            processReminder(extras, false);
        } else if (ACTION_REMIND_EMG.equals(action)) {
            processReminder(extras, true);
        }
    }

    private void processReminder(Bundle extras, boolean isEmg) {
        boolean enabled = PrefManager.getBooleanPref(this,
                isEmg ? R.string.pref_emg_reminder_cb_key : R.string.pref_reminder_cb_key);
        if (!enabled) {
            Log.d(TAG, "processReminder ; reminders are off");
            return;
        }

        long msgId = extras.getLong(EXTRAS_MESSAGE_ID);
        boolean isSms = extras.getBoolean(EXTRAS_IS_SMS, true);
        if (!isUnread(msgId, isSms)) {
            Log.d(TAG, "processReminder ; message " + msgId + " is read or gone");
            return;
        }

        MessagingNotification.updateNewMessageIndicator(this, true, false, true, null);

        int reminderCount = extras.getInt(EXTRAS_REMINDER_COUNT, 0);
        int maxReminders = getMaxReminders(isEmg);
        Log.d(TAG, "processReminder ; count = " + reminderCount + " max = " + maxReminders + " emg = " + isEmg);
        if (maxReminders != -1 && reminderCount >= maxReminders) {
            return;
        }

        MessageItem item = new MessageItem(this, isSms ? "sms" : "mms", msgId, 1,
                extras.getString(EXTRAS_FROM_ADDRESS), extras.getString(EXTRAS_MESSAGE_BODY),
                extras.getLong(EXTRAS_MESSAGE_TIMESTAMP), extras.getLong(EXTRAS_SERVER_MESSAGE_ID));
        item.setThreadId((int) extras.getLong(EXTRAS_THREAD_ID));
        // Scheduling counts one more, so the next alarm carries reminderCount + 1.
        for (int i = 0; i < reminderCount; i++) {
            item.incrementReminderCount();
        }
        if (isEmg) {
            ReminderReceiver.scheduleReminderEMG(this, item);
        } else {
            ReminderReceiver.scheduleReminder(this, item);
        }
    }

    /**
     * The number of reminders from the prefs; -1 (also for a missing or bad value) means no limit.
     */
    private int getMaxReminders(boolean isEmg) {
        String value;
        if (isEmg) {
            value = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_EMG_REMINDER_NUM, "-1");
        } else {
            value = PrefManager.getStringPref(this, R.string.pref_reminder_num_list_key);
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True while the message still exists and is not read.
     */
    private boolean isUnread(long msgId, boolean isSms) {
        Uri uri = ContentUris.withAppendedId(isSms ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, msgId);
        if (!isSms && CommonUtils.isOffsetID(msgId)) {
            uri = CommonUtils.appendIPParameter(uri);
        }
        boolean unread = false;
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(this, getContentResolver(), uri, new String[] { "read" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                unread = cursor.getInt(0) == 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "isUnread ; msgId = " + msgId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unread;
    }
}
