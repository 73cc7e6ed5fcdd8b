package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the reminder alarm that ReminderService sets, and has the service post the reminder
 * and schedule the next one.
 */
public class ReminderBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive ; action = " + intent.getIntExtra("action", 0));
        // The job left open by the previous reminder is done; the new one takes its place.
        EventBus.getDefault().post(new ReminderEvent());
        ReminderService.startService(context, ReminderService.SCHEDULE_NEXT);
    }
}
