package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

/**
 * This class handles reminders for the notification.
 */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Holds only the most recently scheduled reminder, regular or EMG. It is null again after the
     * process restarts, and cancelReminder can then cancel nothing.
     */
    private static PendingIntent reminderPendingIntent = null;

    /**
     * Called when the reminder comes.
     *
     * @param context the Context in which the receiver is running.
     * @param intent  the Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Redirects the same intent so the message bundle extras reach the service.
        intent.setClass(context, ReminderReceiverService.class);
        ReminderReceiverService.beginStartingService(context, intent);
    }

    /**
     * Set a reminder alarm for the given message.
     *
     * @param context     Context to use.
     * @param messageItem The message which will be used for the reminder.
     */
    public static void scheduleReminder(Context context, MessageItem messageItem) {

        PreferenceManager.getDefaultSharedPreferences(context);

        boolean reminder_notifications = PrefManager.getBooleanPref(context, R.string.pref_reminder_cb_key);
        if (reminder_notifications) {
            // The interval is stored as a string of minutes, defaulting to "5". A non-numeric
            // value makes parseInt throw NumberFormatException.
            int reminder_interval = Integer.parseInt(PrefManager.getStringPref(context,R.string.pref_reminder_interval_list_key, "5"));

            reminder_interval *= 60; // Convert to seconds

            AlarmManager myAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Set an alarm to go off in "n" seconds to remind the user when the notification is long gone
            Intent reminderIntent = new Intent(context, ReminderReceiver.class);
            reminderIntent.setAction("net.everythingandroid.smspopup.ACTION_REMIND");
            // The count is incremented before bundling, so the alarm carries the new count.
            messageItem.incrementReminderCount();
            reminderIntent.putExtras(messageItem.toBundle());

            // FLAG_CANCEL_CURRENT replaces any pending reminder with the same action. The regular
            // and EMG actions differ, so they do not replace each other.
            reminderPendingIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The cast to long happens before multiplying. For example, 5 minutes gives 300 s,
            // which gives 300000 ms.
            long triggerTime = System.currentTimeMillis() + (((long) reminder_interval) * 1000);

            // On newer Android versions set() may deliver the alarm late, because the system
            // batches non-exact alarms.
            myAM.set(AlarmManager.RTC_WAKEUP, triggerTime, reminderPendingIntent);
        }
    }

    public static void scheduleReminderEMG(Context context, MessageItem messageItem) {
        boolean  reminder_notifications = PrefManager.getBooleanPref(context, R.string.pref_emg_reminder_cb_key);
        if (reminder_notifications) {
            // Same parsing rules as the regular reminder, read from the EMG interval preference.
            int reminder_interval = Integer.parseInt(PrefManager.getStringPref(context,R.string.pref_emg_reminder_interval_list_key, "5"));

            reminder_interval *= 60; // Convert to seconds

            AlarmManager myAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Set an alarm to go off in "n" seconds to remind the user when the notification is long gone
            Intent reminderIntent = new Intent(context, ReminderReceiver.class);
            reminderIntent.setAction("net.everythingandroid.smspopup.ACTION_REMIND_EMG");
            messageItem.incrementReminderCount();
            reminderIntent.putExtras(messageItem.toBundle());

            reminderPendingIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            long triggerTime = System.currentTimeMillis() + (((long) reminder_interval) * 1000);

            myAM.set(AlarmManager.RTC_WAKEUP, triggerTime, reminderPendingIntent);
        }
    }

    /**
     * Cancels only the reminder held in the static field, both from AlarmManager and the
     * PendingIntent itself.
     */
    public static void cancelReminder(Context context) {
        // Kill any pending reminder alarm
        if (reminderPendingIntent != null) {
            AlarmManager myAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            myAM.cancel(reminderPendingIntent);
            reminderPendingIntent.cancel();
            reminderPendingIntent = null;
        }
    }
}
