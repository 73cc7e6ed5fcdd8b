/*
 * Checks that expired messages get deleted. The test receives messages, gives some an expiry
 * through the TTL service's INSERT_NEW_MESSAGE work, advances the clock 61 seconds, fires the
 * alarm the service set and runs the job that alarm starts. For the app's IP messages, only the
 * one-minute message must go, and a cleared-chat marker must appear in its thread. Its expiry row
 * and alarm are dropped while the later one stays. For phone SMS, the TTL comes from the server
 * settings, and deleting one part of a split message must also delete the part it was split with.
 * The run and fireAlarm helpers stand in for the job scheduler and the alarm system.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.tm.mms.TeleMessageClientApp.PhoneSms;
import com.tm.mms.TeleMessageClientApp.QueuedWork;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import messagingserver.MessagingServer;

/**
 * Messages with a time to live: the TTL service (TTLServiceIP for the app's own messages, TTLService
 * for the phone's SMS) keeps each one's expiry and, when the alarm it sets fires, deletes the
 * messages whose time has passed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MessageExpiryTest {

    private MessagingServer server;

    /**
     * forgetPreviousApp is called before the server starts and before any test touches the
     * context, which with lazy application loading creates the app.
     */
    @Before
    public void start() {
        TestSupport.forgetPreviousApp();
        server = TestSupport.startServer();
    }

    @After
    public void stop() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void ipMessagePastItsTimeIsDeletedAndItsChatMarkedCleared() throws Exception {
        Context context = TestSupport.context();
        long expiring = receiveIpSms(context, "+15550001", "see you soon");
        long staying = receiveIpSms(context, "+15550002", "see you later");
        // This message never gets an expiry, so it must survive the alarm.
        long withoutTtl = receiveIpSms(context, "+15550004", "keep this");
        // messages() maps each id to a one-element array holding its thread id.
        long expiringThread = messages(context).get(expiring)[0];

        TTLServiceIP service = Robolectric.buildService(TTLServiceIP.class).create().get();
        assertEquals(1, QueuedWork.run(TTLServiceIP.class)); // the refresh the app's start queued
        // A 60 000 ms TTL falls within the 61 seconds fireAlarm lets pass, so this message
        // expires.
        run(service, operation(TTLServiceIP.INSERT_NEW_MESSAGE).putExtra(TTLServiceIP.MSG_ID, expiring)
                .putExtra(TTLServiceIP.THREAD_ID, expiringThread).putExtra(TTLServiceIP.TTL, 60000L));
        // A 600 000 ms TTL stays in the future after 61 seconds, so this message and its alarm
        // remain.
        run(service, operation(TTLServiceIP.INSERT_NEW_MESSAGE).putExtra(TTLServiceIP.MSG_ID, staying)
                .putExtra(TTLServiceIP.THREAD_ID, messages(context).get(staying)[0]).putExtra(TTLServiceIP.TTL, 600000L));
        fireAlarm(context, TTLServiceIP.class);

        Map<Long, long[]> left = messages(context);
        // Three rows: the two surviving messages plus the cleared-chat marker inserted into the
        // expired message's thread, and the expired message itself is gone.
        assertEquals(3, left.size());
        assertTrue(left.containsKey(staying));
        assertTrue(left.containsKey(withoutTtl));
        try (Cursor c = context.getContentResolver().query(UriDeclarationsMsg.TMSms.CONTENT_URI, null, "body = ?",
                new String[] { context.getString(R.string.cleared_chat) }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(expiringThread, c.getLong(c.getColumnIndex("thread_id")));
        }
        // the message still to expire keeps its row and the alarm
        assertEquals(1, count(context, TMContentProvider.MESSAGE_CONF_CONTENT_URI, null));
        assertNotNull(alarms(context).peekNextScheduledAlarm());
    }

    @Test
    public void smsPastItsTimeIsDeletedWithItsSplitParts() throws Exception {
        Context context = TestSupport.context();
        PhoneSms.install();
        long now = System.currentTimeMillis();
        // Both parts are stored in phone thread 7, one second apart.
        long part1 = PhoneSms.add(7, "+15550003", "(1/2) Hello", now);
        long part2 = PhoneSms.add(7, "+15550003", "(2/2) world", now + 1000);
        // Registers both parts under one split message, with their ids, dates, thread 7 and a
        // count of 2. That link is what lets the expiry of part1 remove part2.
        SplitMsgStorage.getInstance().addSplitMsgToDataStorage(new SplitMgObj("Hello world",
                new ArrayList<>(Arrays.asList(part1, part2)), new ArrayList<>(Arrays.asList(now, now + 1000)), 7, 2), context);
        assertEquals(2, count(context, Uri.parse("content://sms"), null));
        // The insert below passes no TTL extra; this sets the server-settings TTL to one minute.
        ServerSettings.getInstance(context).setTTLMs(context, 60000);

        TTLService service = Robolectric.buildService(TTLService.class).create().get();
        // The refresh runs before the insert, as the app's start would queue it.
        run(service, operation(TTLService.REFRESH_MESSAGES));
        run(service, operation(TTLService.INSERT_NEW_MESSAGE).putExtra(TTLService.MSG_ID, part1).putExtra(TTLService.THREAD_ID, 7L));
        // Only part1 is given an expiry row; part2 has none of its own.
        assertEquals(1, count(context, TMContentProvider.MESSAGE_CONF_CONTENT_URI, null));
        fireAlarm(context, TTLService.class);

        // Both parts are gone, including part2, which had no expiry row.
        assertEquals(0, count(context, Uri.parse("content://sms"), null));
        assertEquals(0, count(context, TMContentProvider.MESSAGE_CONF_CONTENT_URI, null));
    }

    /**
     * TTLServiceIP is a subtype of TTLService, so this one operation key serves both services.
     */
    private static Intent operation(int operation) {
        return new Intent().putExtra(TTLService.TTLService_OPERATION, operation);
    }

    /** The service's work, off the main thread as a job's runs. */
    private static void run(TTLService service, Intent work) {
        // The work runs on its own thread, and the wait for it to end makes the call synchronous
        // for the test.
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        TestSupport.waitFor(() -> !worker.isAlive());
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** A minute passes; the service's alarm goes off, Android starts the service with its intent, and its job runs. */
    private static void fireAlarm(Context context, Class<? extends TTLService> service) throws Exception {
        // Advances the looper's clock 61 seconds, past the one-minute TTLs, so the alarm is due.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        // getNextScheduledAlarm takes the alarm off the shadow's list, unlike
        // peekNextScheduledAlarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(context).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the alarm's PendingIntent only records a started service; the service is not run
        // by it.
        alarm.operation.send();
        // The recorded start intent is handed to a freshly built service, as Android would start
        // it.
        Robolectric.buildService(service, shadowOf((Application) context).getNextStartedService()).create().startCommand(0, 1);
        // The alarm start must queue exactly one job, and running it does the deletions.
        assertEquals(1, QueuedWork.run(service));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An IP text message stored as the inbox request stores it; returns its id. */
    private static long receiveIpSms(Context context, String from, String text) {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("address", from);
        values.put("body", text);
        values.put("tm_msg_type", 2);
        return ContentUris.parseId(context.getContentResolver().insert(
                CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI), values));
    }

    /** The app's messages: id -> {thread id}. */
    private static Map<Long, long[]> messages(Context context) {
        Map<Long, long[]> messages = new HashMap<>();
        try (Cursor c = context.getContentResolver().query(UriDeclarationsMsg.TMSms.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                messages.put(c.getLong(c.getColumnIndex("_id")), new long[] { c.getLong(c.getColumnIndex("thread_id")) });
            }
        }
        return messages;
    }

    private static int count(Context context, Uri uri, String selection) {
        try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
            // A null cursor counts as zero rows.
            return c == null ? 0 : c.getCount();
        }
    }
}
