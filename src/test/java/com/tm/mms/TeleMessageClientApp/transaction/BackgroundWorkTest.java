/*
 * Runs background work against a local server with ME signed in, the application loaded lazily and
 * any previous app state forgotten first. receive and poll drive the real inbox request to store a
 * message from FRIEND. The reminder tests then follow alarms through the shadow AlarmManager, the
 * main looper and the reminder services. The split-SMS and duplicate tests install a fake phone
 * SMS provider (PhoneSms) and check what the app's provider and the phone store hold afterwards.
 * Services are built with Robolectric and their onHandleWork is called directly, so each step
 * finishes before the next assertion.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import static com.tm.mms.TeleMessageClientApp.TestSupport.runScheduledJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tm.mms.TeleMessageClientApp.PhoneSms;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;

import messagingserver.MessagingServer;

/**
 * Background work around received messages: reminders of unread messages, split SMS put back
 * together, and a message that came both by IP and by SMS kept once.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BackgroundWorkTest {

    private static final String ME = "+15551230000";
    private static final String FRIEND = "+15557650000";

    private MessagingServer server;
    private Context context;

    @Before
    public void start() {
        // Clears what an earlier test left before the server starts and ME signs in.
        TestSupport.forgetPreviousApp();
        server = TestSupport.startServer();
        context = TestSupport.context();
        TestSupport.signIn(server, ME, "secret1");
    }

    @After
    public void stop() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void unreadMessageIsRemindedAsThePrefsSayUntilItsThreadIsRead() {
        PrefManager.setBooleanPref(context, R.string.pref_reminder_cb_key, true);
        // The interval is a string of minutes, as the assertion below shows: "10" leads to an
        // alarm about 10 * 60000 = 600000 ms ahead.
        PrefManager.setStringPref(context, R.string.pref_reminder_interval_list_key, "10");
        // Allows a single reminder, so after it fires no further alarm may be set.
        PrefManager.setStringPref(context, R.string.pref_reminder_num_list_key, "1");
        receive("are you there?");
        runScheduledJobs(ReminderService.class); // START, from the new message's notification
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The 2000 ms tolerance covers the time between scheduling and reading the clock here.
        assertEquals(10 * 60000, alarm.triggerAtTime - System.currentTimeMillis(), 2000);

        alarms().fireAlarm(alarm); // the reminder: posted, and with one reminder in the prefs no next one
        // Drains the main looper so the fired alarm's broadcast is actually delivered before the
        // job queue is run.
        shadowOf(Looper.getMainLooper()).idle();
        runScheduledJobs(ReminderService.class);
        Notification reminder = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(MessagingNotification.REMINDER_NOTIFICATION_ID);
        assertEquals(context.getString(R.string.one_unread_message), reminder.extras.getString(Notification.EXTRA_TEXT));
        assertNull(alarms().peekNextScheduledAlarm());

        long threadId = receive("hello?");
        // A new unread message arms a fresh reminder alarm.
        runScheduledJobs(ReminderService.class);
        assertNotNull(alarms().peekNextScheduledAlarm());
        Conversation.get(context, threadId, true).markAsReadNonThreaded(); // the conversation screen reads it
        // Once the thread is read, the reminder job leaves no alarm set.
        runScheduledJobs(ReminderService.class);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void emergencyReminderRepeatsAsItsSettingsSayWhileTheMessageIsUnread() {
        PrefManager.setBooleanPref(context, R.string.pref_emg_reminder_cb_key, true);
        PrefManager.setStringPref(context, R.string.pref_emg_reminder_interval_list_key, "2");
        // The count is written under the raw key "pref_emg_reminder_num_list" in the default
        // shared preferences and not through PrefManager. Interval "2" gives alarms 2 * 60000 =
        // 120000 ms apart.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_emg_reminder_num_list", "2").commit();
        long threadId = receive("come now");
        long id;
        // Takes the first row of the whole table. The message just received is the only one in
        // this test, so it is the one to remind about.
        try (Cursor c = context.getContentResolver().query(UriDeclarationsMsg.TMSms.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex("_id"));
        }
        ReminderReceiver.scheduleReminderEMG(context, MessageUtils.getIPMsgById(context, String.valueOf(id)));
        // Each of the two rounds must find the next alarm 120000 ms ahead, fire it and leave the
        // reminder notification posted.
        for (int reminder = 1; reminder <= 2; reminder++) {
            assertEquals(2 * 60000, alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 2000);
            fireEmergencyReminder();
            assertNotNull(shadowOf(context.getSystemService(NotificationManager.class))
                    .getNotification(MessagingNotification.REMINDER_NOTIFICATION_ID));
        }
        assertNull(alarms().peekNextScheduledAlarm()); // two reminders, as the settings say

        ReminderReceiver.scheduleReminderEMG(context, MessageUtils.getIPMsgById(context, String.valueOf(id)));
        // Re-armed, then read before firing, so the fired reminder must not schedule another one.
        Conversation.get(context, threadId, true).markAsReadNonThreaded();
        fireEmergencyReminder();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /** The alarm reaches ReminderReceiver, which hands it to ReminderReceiverService. */
    private void fireEmergencyReminder() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // A pending job with id 1907 shows that the receiver handed the work on to the scheduler
        // rather than doing it inline.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(1907));
        ReminderReceiverService service = Robolectric.buildService(ReminderReceiverService.class).create().get();
        // Copies the alarm's saved intent, points it at ReminderReceiverService and runs
        // onHandleWork synchronously, in place of the scheduler running the job.
        service.onHandleWork(new Intent(shadowOf(alarm.operation).getSavedIntent()).setClass(context, ReminderReceiverService.class));
    }

    @Test
    public void splitSmsReceivedOutOfOrderIsPutBackTogetherAndDeletedOnRequest() {
        PhoneSms.install();
        long now = System.currentTimeMillis();
        // Part 2 is dated 1000 ms before part 1, so the parts arrive out of order. The first
        // argument, 5, is also passed to the later lookup at the end.
        long second = PhoneSms.add(5, FRIEND, "(2/2) at the usual place.", now);
        long first = PhoneSms.add(5, FRIEND, "(1/2) Meet me at five", now + 1000);
        SplitMessageService service = Robolectric.buildService(SplitMessageService.class).create().get();
        // SEARCH_MESSAGES scans the phone's SMS and writes reassembled messages to the
        // split-messages table.
        service.onHandleWork(new Intent(Intent.ACTION_SYNC).putExtra(SplitMessageService.ACTION_TO_DO, SplitMessageService.SEARCH_MESSAGES));

        try (Cursor c = context.getContentResolver().query(TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The "(n/2)" prefixes are stripped and the parts joined in part order with a space,
            // regardless of arrival order.
            assertEquals("Meet me at five at the usual place.", c.getString(c.getColumnIndex("body")));
            // The ids are listed in part order, first then second, not by date.
            assertEquals(first + "," + second, c.getString(c.getColumnIndex("msgs_ids")));
            assertEquals(2, c.getInt(c.getColumnIndex("unread_count")));
        }
        Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The first broadcast sent carries ENABLE_REASSEMBLY in its "EXTRA" value.
        assertEquals(IActivity.ENABLE_REASSEMBLY, done.getIntExtra("EXTRA", 0));

        service.onHandleWork(new Intent(Intent.ACTION_SYNC).putExtra(SplitMessageService.ACTION_TO_DO, SplitMessageService.DELETE_MESSAGES));
        assertEquals(0, count(TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI));
        // After DELETE_MESSAGES, looking up the same ids finds no split message.
        assertNull(SplitMsgStorage.getInstance().getSplitMsgObjByIds(5, first, context));
    }

    @Test
    public void messageArrivingByIpAndBySmsIsKeptOnce() {
        PhoneSms.install();
        poll(); // the first retrieval, after which fallbacks are unified
        // The same text from FRIEND exists in the phone's SMS store and on the server, where
        // setSmsFallback marks the IP copy.
        long sms = PhoneSms.add(9, FRIEND, "meet at 5", System.currentTimeMillis());
        long ip = server.sendMessage(FRIEND, ME, "meet at 5");
        server.setSmsFallback(ip);
        poll();
        // the unifier's last step: no message left to retry
        TestSupport.waitFor(() -> "[]".equals(PrefManager.getStringPref(context, R.string.tm_fallback_messages_ids_not_deleted)));
        // The phone's SMS copy must be deleted.
        assertEquals(0, count(Uri.parse("content://sms/" + sms)));

        try (Cursor c = context.getContentResolver().query(UriDeclarationsMsg.TMSms.CONTENT_URI, null, "body = ?",
                new String[] { "meet at 5" }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The one copy left is the IP one, identified by the server's id.
            assertEquals(ip, c.getLong(c.getColumnIndex("server_msg_id")));
        }
    }

    private int count(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // Some providers answer a query with null, which counts as zero rows.
            return c == null ? 0 : c.getCount();
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** A message from FRIEND reaches the server and the app's inbox request stores it; returns its thread. */
    private long receive(String text) {
        // Polls right after sending so the inbox request stores the message before the lookup. The
        // lookup asserts that a row with this text exists.
        server.sendMessage(FRIEND, ME, text);
        poll();
        try (Cursor c = context.getContentResolver().query(UriDeclarationsMsg.TMSms.CONTENT_URI, null, "body = ?",
                new String[] { text }, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex("thread_id"));
        }
    }

    /** The app's inbox request, as a push of new messages starts it. */
    private void poll() {
        // A one-element array, so the anonymous callback can set the flag that waitFor reads.
        boolean[] done = { false };
        // Both callbacks end the wait, so a failed request does not hang the test. The caller's
        // own checks catch a missing message instead.
        TMNetworkManager.getInstance().getInboxRequest(context, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object res) {
                done[0] = true;
            }

            @Override
            public void onFailure(TMRequest request, Object reason) {
                done[0] = true;
            }
        });
        TestSupport.waitFor(() -> done[0]);
    }
}
