/*
 * Drives the app's sending paths that bypass the compose screen, each ending in a check on the
 * mock messaging server and the app's own store. A quick response to a recipient with a registered
 * device goes over IP, and its sent row then gains the server's message id. A quick response to a
 * number without one goes out through the radio, and the test returns the radio's sent report. A
 * reply typed into a message notification is sent only when non-empty, and a text to a two-member
 * broadcast list must reach each member exactly once. Sending is asynchronous, so the tests poll
 * with TestSupport.waitFor instead of asserting right away.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;

import com.tm.mms.TeleMessageClientApp.AppMessages;
import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.QueuedWork;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateBroadcast;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.stream.Collectors;

import messagingserver.MessagingServer;
import messagingserver.SentMessage;

/** Sending from outside the compose screen, whose sending this flavour turns off. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private static final String BOB = "+12025550122";
    private static final String CAROL = "+12025550133";
    /**
     * A fresh server is started for each test by setUp and stopped in tearDown.
     */
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
        // Only ALICE gets a registered device, which is what sends BOB's message down the SMS
        // path. CAROL is added only by the broadcast test.
        server.addUser(ALICE, "alice");
        server.registerDevice(ALICE);
        PhoneMessageStore.install();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    /** RESPOND_VIA_MESSAGE, as the phone app starts the service with it. */
    @Test
    public void quickResponseGoesToTheServerAndLandsInSentWithItsServerId() {
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:" + ALICE))
                .putExtra(Intent.EXTRA_TEXT, "on my way");
        // The service is created with the intent and started with flags 0 and start id 1, as the
        // system would start it.
        Robolectric.buildService(QuickResponseService.class, respond).create().startCommand(0, 1);

        TestSupport.waitFor(() -> server.messagesFor(ALICE).size() == 1);
        SentMessage sent = server.messagesFor(ALICE).get(0);
        assertEquals("on my way", sent.text);
        // The sent row is first stored without a server id and gains one once the server answers,
        // so the id is polled until it equals the server's.
        TestSupport.waitFor(() -> sentServerId("on my way") == sent.id);
    }

    /** Without an IP device the recipient gets an SMS: the radio sends it, and reports it sent. */
    @Test
    public void withoutAnIpDeviceTheQuickResponseGoesOutAsSmsAndLandsInSent() {
        Context context = TestSupport.context();
        // the default SmsManager is one object for the JVM: its shadow keeps an earlier test's last SMS
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        radio.clearLastSentMultipartTextMessageParams();
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:" + BOB))
                .putExtra(Intent.EXTRA_TEXT, "call me");
        Robolectric.buildService(QuickResponseService.class, respond).create().startCommand(0, 1);

        // The radio is called from background work, so the test waits until the shadow records a
        // multipart send.
        TestSupport.waitFor(() -> radio.getLastSentMultipartTextMessageParams() != null);
        assertEquals(BOB, radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(List.of("call me"), radio.getLastSentMultipartTextMessageParams().getParts());
        // The first sent PendingIntent's saved intent is the delivery report the app asked the
        // radio to fire.
        Intent sent = shadowOf(radio.getLastSentMultipartTextMessageParams().getSentIntents().get(0)).getSavedIntent();
        // It is broadcast as ordered with RESULT_OK, as the radio would on success; the receiver
        // reads that result code.
        context.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The report must queue exactly one SmsReceiverService job, and that job stores the
        // message as sent.
        assertEquals(1, QueuedWork.run(SmsReceiverService.class));

        // A type of 2 is the sent box in the SMS provider's type column.
        try (Cursor c = context.getContentResolver().query(UriDeclarationsMsg.TMSms.CONTENT_URI, null,
                "address = ? AND type = 2", new String[] {BOB}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("call me", c.getString(c.getColumnIndexOrThrow("body")));
        }
        // Nothing for BOB reaches the server, so the text went only by SMS.
        assertEquals(0, server.messagesFor(BOB).size());
    }

    @Test
    public void notificationReplyIsSentAndAnEmptyOneIsNot() throws Exception {
        Context context = TestSupport.context();
        // Seeds an incoming message from ALICE and keeps the thread id the store gave it, which is
        // also the notification's id.
        long threadId = AppMessages.getLong(AppMessages.add("inbox", ALICE, "coming?", System.currentTimeMillis(), 0), "thread_id");
        MessagingNotification.updateNewMessageIndicator(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification((int) threadId);
        assertNotNull(notification);

        reply(context, notification, "");
        // An empty reply must queue no work, so nothing is sent.
        assertEquals(0, QueuedWork.run(NotificationIntentSender.class));
        reply(context, notification, "see you soon");
        assertEquals(1, QueuedWork.run(NotificationIntentSender.class));

        TestSupport.waitFor(() -> server.messagesFor(ALICE).size() == 1);
        // Joining every server message for ALICE into one string checks the count, the sender and
        // the text in a single assert.
        assertEquals(ME + ": see you soon", server.messagesFor(ALICE).stream().map(m -> m.from + ": " + m.text)
                .collect(Collectors.joining()));
        TestSupport.waitFor(() -> sentServerId("see you soon") == server.messagesFor(ALICE).get(0).id);
    }

    /** A text to a broadcast list of two app users reaches each of them once. */
    @Test
    public void broadcastTextReachesEachMemberOnce() {
        server.addUser(CAROL, "carol");
        server.registerDevice(CAROL);
        // Builds a broadcast list named "Friends" with ALICE and CAROL, and returns its thread id.
        long threadId = CreateBroadcast.createBroadcast(TestSupport.context(),
                List.of(Contact.get(ALICE, true), Contact.get(CAROL, true)), List.of(), "Friends", "");
        // Queues a send of the text to the broadcast thread, as a notification reply would.
        NotificationIntentSender.startEventService(TestSupport.context(), "hello both", threadId);
        assertEquals(1, QueuedWork.run(NotificationIntentSender.class));

        TestSupport.waitFor(() -> server.messagesFor(ALICE).size() > 0 && server.messagesFor(CAROL).size() > 0);
        // After both have one message, the test waits two more seconds so a late duplicate would
        // arrive before the counts are checked.
        long settled = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(1, server.messagesFor(ALICE).size());
        assertEquals(1, server.messagesFor(CAROL).size());
    }

    /** The text typed into the notification's reply action, as the system hands it on. */
    private static void reply(Context context, Notification notification, String text) throws Exception {
        // Only the first action that takes remote input is used, and only its first input is
        // filled.
        for (Notification.Action action : notification.actions) {
            if (action.getRemoteInputs() != null) {
                Bundle results = new Bundle();
                results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
                Intent fillIn = new Intent();
                // The typed text goes into the fill-in intent the same way the system adds
                // remote-input results, so the app reads it with the platform's own API.
                RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
                action.actionIntent.send(context, 0, fillIn);
                // The PendingIntent's receiver runs on the main looper, so the reply is handled
                // before the caller counts queued work.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no reply action");
    }

    /** The server id of the app's sent message with this text, 0 while it has none. */
    private static long sentServerId(String body) {
        // The sent box is read through the IP form of the app's SMS URI, which is where the IP
        // sends in these tests are stored.
        Uri sent = CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, "sent"));
        try (Cursor c = TestSupport.context().getContentResolver().query(sent, null, "body = ?", new String[] {body}, null)) {
            // Only the first row with a matching body is read.
            return c != null && c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("server_msg_id")) : 0;
        }
    }
}
