package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Receives the reminder alarm that ReminderService sets, and has the service post the reminder
 * and schedule the next one.
 */
public class ReminderBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive ; action = " + intent.getIntExtra("action", 0));
        ReminderService.startService(context, ReminderService.SCHEDULE_NEXT);
    }
}
