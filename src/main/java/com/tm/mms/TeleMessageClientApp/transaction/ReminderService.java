/*
 * Runs the unread-message reminder as a JobScheduler job. startService packs a command id into the
 * job extras, and onStartJob passes it to handleJob, which either arms or cancels an AlarmManager
 * alarm that broadcasts to ReminderBroadcastReceiver after the configured interval. A counter kept
 * in preferences, reset by START_SERVICE, limits how many reminders are armed before the alarm is
 * cancelled. A SCHEDULE_NEXT job also shows the notification and stays open until a ReminderEvent
 * arrives on EventBus.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReminderService extends JobService {

    public static final String TAG = "ReminderService";
    public static final int START_SERVICE = 10;
    public static final int SCHEDULE_NEXT = 11;
    public static final int STOP = 12;
    public static final int INTENT_ID = 11221;
    public static final String EXTRA_DATA = "extra";
    /**
     * 10 * 1000 = 10000 ms. Used as the override deadline, so the job runs no later than ten
     * seconds after it is scheduled.
     */
    private static final long MAX_DELEAY = 10 * 1000; // make sure there is start task. 10 second as soon as possible
    /**
     * The request code INTENT_ID and the receiver class are what let the cancel in cancelAlarm
     * match the alarm set in scheduleNextRemind.
     */
    private PendingIntent mPendingIntent;
    /**
     * Holds the parameters only while a SCHEDULE_NEXT job is open, so onMessageEvent can finish
     * that job; it is null otherwise.
     */
    private JobParameters jobParameters;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");

        // EventBus rejects a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        Log.d(TAG, "Destroying service");
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job it stops early.
        return false;
    }

    /**
     * Nothing is scheduled while reminders are switched off, except STOP, so a cancel still goes
     * through after the user disables reminders.
     */
    public static void startService(Context context, int id) {
        boolean reminder_notifications = PrefManager.getBooleanPref(context,
                R.string.pref_reminder_cb_key);
        if (reminder_notifications || id == STOP) {
            if (id == START_SERVICE){
                PrefManager.setIntPref(context, R.string.pref_reminder_index, 0);
            }
            ComponentName componentName = new ComponentName(context, ReminderService.class);
            JobInfo.Builder builder = new JobInfo.Builder(CommonUtils.getServiceId(), componentName);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            // Persisted so the pending job survives a device reboot.
            builder.setPersisted(true);
            builder.setOverrideDeadline(MAX_DELEAY);
            PersistableBundle pb = new PersistableBundle();
            pb.putInt(EXTRA_DATA, id);
            builder.setExtras(pb);
            JobInfo jobInfo = builder.build();
            JobScheduler jobScheduler;
            if (CommonUtils.IsApi23AndAbove()) {
                jobScheduler = context.getSystemService(JobScheduler.class);
            } else {
                jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

            }
            jobScheduler.schedule(jobInfo);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob");
        // A missing extra gives 0, which falls to the default branch of handleJob and only
        // schedules the next reminder.
        int id = params.getExtras().getInt(EXTRA_DATA, 0);
        boolean reschedule = false;
        if (id == SCHEDULE_NEXT) {
            // true tells JobScheduler the work is still running. jobParameters is kept so that
            // onMessageEvent can call jobFinished later.
            reschedule = true;
            jobParameters = params;
            handleJob(id);
        } else {
            handleJob(id);
        }
        return reschedule;
    }

    public void handleJob(int id) {
        Log.v(TAG, "onStartCommand ;");
        switch (id) {
            case START_SERVICE:
                Log.v(TAG, "START_SERVICE ;");
                scheduleNextRemind();
                break;
            case SCHEDULE_NEXT:
                // get msg an send notification

                Log.v(TAG, "start notification ;");
                scheduleNextRemind();
                MessagingNotification.updateNewMessageIndicator(this, true, false, true,
                        new ArrayList<>());
                break;
            case STOP:
                Log.v(TAG, "STOP reminder ;");
                cancelAlarm();
                break;
            default:
                scheduleNextRemind();
                break;
        }
    }

    /**
     * Arms one alarm per call and counts it. With interval "5" and repeat count "3": calls reading
     * index 0, 1 and 2 each arm an alarm 5 * 60 * 1000 = 300000 ms ahead and store 1, 2 and 3. The
     * call that reads 3 stores 0 and cancels instead.
     */
    private void scheduleNextRemind() {
        // check if and alarm need start again or schedule
        boolean reminder_notifications = PrefManager.getBooleanPref(this,
                R.string.pref_reminder_cb_key);
        Log.d(TAG, " start scheduleNextRemind");
        if (reminder_notifications) {

            int index = PrefManager.getIntPref(this, R.string.pref_reminder_index, 0);
            int repeatTime = -1;


            try {
                // If the preference is missing or not a number, the exception is swallowed and
                // repeatTime stays -1, which means no limit.
                repeatTime = Integer.parseInt(PrefManager.getStringPref(this, R.string.pref_reminder_num_list_key));
            } catch (Exception e) {
            }
            Log.d(TAG, "index = " + index + " repeatTime=" + repeatTime);

            if (index < repeatTime || repeatTime == -1) {

                int reminder_interval_temp = Integer.parseInt(
                        PrefManager.getStringPref(this,
                                R.string.pref_reminder_interval_list_key, "5"));

                // in milliseconds
                final long reminder_interval = reminder_interval_temp * 60 * 1000;

                long triggerTime = System.currentTimeMillis()
                        + reminder_interval;

                Log.d(TAG, "reminder_interval = " + reminder_interval
                        + " System.currentTimeMillis()="
                        + System.currentTimeMillis());
                Intent i = new Intent(this, ReminderBroadcastReceiver.class);
                i.putExtra("action", 1);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                mPendingIntent = PendingIntent.getBroadcast(this, INTENT_ID, i, 0);
                // Any earlier alarm for this intent is removed first, so only one reminder alarm
                // is pending.
                am.cancel(mPendingIntent);

                // From Lollipop on, the alarm-clock alarm fires once at triggerTime. Older
                // versions use a repeating alarm with the same interval.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, mPendingIntent),
                            mPendingIntent);
                } else {
                    am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, reminder_interval,
                            mPendingIntent);
                }
                index++;
            } else {
                index = 0;
                cancelAlarm();
            }



            // Stored in both branches, so the next call sees either the incremented count or the
            // reset.
            PrefManager.setIntPref(this, R.string.pref_reminder_index, index);
        } else {
            PrefManager.setIntPref(this, R.string.pref_reminder_index, 0);
            cancelAlarm();
        }
    }

    private void cancelAlarm() {
        // get the pending intent from the current alarm and cancel it - not
        // schedule new alarm
        Intent i = new Intent(this, ReminderBroadcastReceiver.class);
        // PendingIntent matching ignores extras, so this intent matches the one built in
        // scheduleNextRemind despite its different extra.
        i.putExtra(ReminderService.EXTRA_DATA, ReminderService.SCHEDULE_NEXT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mPendingIntent = PendingIntent.getBroadcast(this, INTENT_ID, i, 0);
        am.cancel(mPendingIntent);
    }


    /**
     * Closes an open SCHEDULE_NEXT job without asking for a reschedule. An event that arrives with
     * no open job does nothing.
     */
    @Subscribe
    public void onMessageEvent(ReminderEvent event) {
        Log.d(TAG, "get onMessageEvent");
        if (jobParameters != null) {
            jobFinished(jobParameters, false);
            jobParameters = null;
        }
    }
}
