/*
 * Drives a read receipt end to end against a local MessagingServer. Each test gets a fresh server
 * with ME signed in. It seeds the app's tables as a send would have left them, marks the message
 * read on the server and hands a "Message Operation" push to the FCM listener. The single
 * CommunicateWithServerService job that push schedules is then run, and the test reads back the
 * status and sent rows.
 */
package com.tm.mms.TeleMessageClientApp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import messagingserver.MessagingServer;

/**
 * Read and delivery receipts: what the server holds for the user's sent messages reaches the
 * app's message status table through the folder update request.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStatusTest {

    private static final String ME = "+12025550100";
    private static final String BOB = "+12025550122";
    /**
     * Fresh for every test: setUp creates it and tearDown stops it.
     */
    private MessagingServer server;

    @Before
    public void setUp() {
        // signIn is given the running server, so the server has to be started first.
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void aReadReceiptReachesTheMessageStatusOfTheSentMessage() {
        ContentResolver resolver = TestSupport.context().getContentResolver();
        // The id the server assigns is the key that joins everything: the local sent row carries
        // it as server_msg_id, the status row as msg_id, and markRead below uses it too.
        long serverId = server.sendMessage(ME, BOB, "are you there?");
        // the sent message as the send left it: a sent row with the server's id, a status row for Bob
        ContentValues sent = new ContentValues();
        sent.put("address", BOB);
        sent.put("body", "are you there?");
        sent.put("read", 1);
        sent.put("server_msg_id", serverId);
        sent.put("tm_msg_type", 2);
        // The sent row starts at status 1, so the final assertion of 3 shows that the receipt
        // changed the row and did not just find it that way.
        sent.put("tm_ip_msg_status", 1);
        // The same IP-tagged "sent" URI is used for the query at the end, so both look at the same
        // rows.
        resolver.insert(CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, "sent")), sent);
        ContentValues status = new ContentValues();
        status.put("msg_id", serverId);
        status.put("device_value", BOB);
        // One status row per recipient, keyed by msg_id and device_value (the recipient's number),
        // the two columns the check below filters on.
        resolver.insert(TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, status);

        server.markRead(BOB, serverId);
        // Builds the push payload by hand and calls onMessageReceived directly, as FCM would on
        // delivery.
        Robolectric.buildService(TMFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage(Collections.singletonMap("Type", "Message Operation"), RemoteMessage.PRIORITY_HIGH));
        // Exactly one job must be scheduled and run. A second job, or none, fails here before the
        // table checks.
        assertEquals(1, TestSupport.runScheduledJobs(CommunicateWithServerService.class).size());

        Cursor statusRow = resolver.query(TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, null,
                "msg_id = ? AND device_value = ?", new String[] {Long.toString(serverId), BOB}, null);
        assertTrue(statusRow.moveToFirst());
        // Only a positive read date is required, not an exact time.
        assertTrue(statusRow.getLong(statusRow.getColumnIndex("msg_status_read_date")) > 0);
        Cursor sentRow = resolver.query(CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, "sent")),
                null, "server_msg_id = ?", new String[] {Long.toString(serverId)}, null);
        assertTrue(sentRow.moveToFirst());
        assertEquals(3, sentRow.getInt(sentRow.getColumnIndex("tm_ip_msg_status")));
    }
}
