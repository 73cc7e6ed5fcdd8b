/*
 * Checks TMContentProvider through its two users. ServerSettings writes the enterprise-number flag
 * and the TTL, and the test then reads the TTL back both through ServerSettings and straight from
 * the settings table. The TTL service's insert work must add a message_conf row for the given
 * message and thread, and must set an alarm for when that row expires. The insert runs on a worker
 * thread that the test waits for, as a job's work would run.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import messagingserver.MessagingServer;

/**
 * The settings provider (TMContentProvider): the server's settings (settings table) and the
 * messages' expiry (message_conf), written and read as ServerSettings and the TTL service do.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsProviderTest {

    private MessagingServer server;

    @Before
    public void start() {
        // forgetPreviousApp runs first so the flag and TTL start unset for this test.
        TestSupport.forgetPreviousApp();
        server = TestSupport.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void serverSettingsAndMessageExpiryAreKept() {
        Context context = TestSupport.context();
        ServerSettings settings = ServerSettings.getInstance(context);
        // Nothing has set the enterprise number yet in the fresh app.
        assertFalse(settings.wasEnterpriseNumberSet(context));
        settings.setHasEnterpriseNumber(context, true);
        settings.setTTLMs(context, 30000);
        settings.setTTLMs(context, 60000); // updates the same row
        assertTrue(settings.wasEnterpriseNumberSet(context));
        // getTTLMs takes no context, so it returns the value ServerSettings holds after the last
        // set.
        assertEquals(60000, settings.getTTLMs());
        // The TTL row is named by the ttl_minutes string resource, and its value is stored as
        // text, so 60000 reads back as "60000".
        try (Cursor c = context.getContentResolver().query(TMContentProvider.SETTINGS_CONTENT_URI, new String[] { "value" },
                "name = ?", new String[] { context.getString(R.string.ttl_minutes) }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("60000", c.getString(0));
        }

        // the TTL service keeps a new message's expiry and sets the alarm for the earliest one
        TTLServiceIP service = Robolectric.buildService(TTLServiceIP.class).create().get();
        // The message and thread ids are only values for the provider to store; no such message
        // exists.
        Intent insert = new Intent().putExtra(TTLServiceIP.TTLService_OPERATION, TTLServiceIP.INSERT_NEW_MESSAGE)
                .putExtra(TTLServiceIP.MSG_ID, 1000005L).putExtra(TTLServiceIP.THREAD_ID, 1000003L)
                .putExtra(TTLServiceIP.TTL, 60000L);
        Thread worker = new Thread(() -> service.onHandleWork(insert)); // a job's work runs off the main thread
        worker.start();
        TestSupport.waitFor(() -> !worker.isAlive());

        // The thread_id query parameter restricts the rows to thread 1000003.
        try (Cursor c = context.getContentResolver().query(TMContentProvider.MESSAGE_CONF_CONTENT_URI.buildUpon()
                .appendQueryParameter("thread_id", "1000003").build(), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1000005L, c.getLong(c.getColumnIndex("message_id")));
            // The expiry date is the received date plus the 60 000 ms TTL.
            assertEquals(60000L, c.getLong(c.getColumnIndex("ttd_date")) - c.getLong(c.getColumnIndex("received_date")));
            // A newly inserted row is not yet marked expired.
            assertEquals(0, c.getInt(c.getColumnIndex("is_expired")));
        }
        // peekNextScheduledAlarm reads the alarm without removing it.
        long trigger = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        // The alarm is on the elapsed-realtime clock, one minute ahead, with two seconds allowed
        // for the time the worker took.
        assertTrue(Math.abs(trigger - SystemClock.elapsedRealtime() - 60000) < 2000);
    }
}
