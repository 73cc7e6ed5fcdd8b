/*
 * Covers the inbox path from push to storage. Before each test, setUp starts a server, signs ME in
 * and leaves one message from Alice and one from Bob waiting. pushGetInbox stands in for FCM plus
 * JobScheduler: it hands the listener a "Get Inbox" push and runs the one
 * CommunicateWithServerService job. The tests then check the provider rows, the server's confirmed
 * flags and the notifications Robolectric recorded. One test also uses the group push to make a
 * group and mutes a thread before a second push.
 */
package com.tm.mms.TeleMessageClientApp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.google.firebase.messaging.RemoteMessage;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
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
import java.util.HashMap;
import java.util.Map;

import messagingserver.MessagingServer;
import messagingserver.SentMessage;

/**
 * IP messages reach the app through a "Get Inbox" push, the scheduled job that talks to the server
 * and the inbox request, which stores them in the app's SMS provider and confirms them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessagesTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private static final String BOB = "+12025550122";
    private MessagingServer server;

    @Before
    public void setUp() {
        // The server has to run before signIn, and both messages are queued before any test
        // pushes, so each test's first inbox request sees two.
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
        server.sendMessage(ALICE, ME, "hello from alice");
        server.sendMessage(BOB, ME, "hello from bob");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void getInboxPushStoresTheMessagesInTheirThreadsNotifiesAndConfirmsThem() {
        pushGetInbox();
        // A message counts as confirmed on the server only once the app acknowledged it, so this
        // shows that the confirm step ran and did not only store the message.
        assertTrue(server.messagesFor(ME).stream().allMatch(SentMessage::isConfirmed));

        Map<String, String> bodies = new HashMap<>();
        Map<String, Long> threads = new HashMap<>();
        // Keys the maps by sender, so a second row from the same sender would overwrite the first.
        // The body checks rely on one row per sender.
        for (Cursor inbox = inbox(); inbox.moveToNext(); ) {
            String from = inbox.getString(inbox.getColumnIndex("address"));
            bodies.put(from, inbox.getString(inbox.getColumnIndex("body")));
            threads.put(from, inbox.getLong(inbox.getColumnIndex("thread_id")));
        }
        assertEquals("hello from alice", bodies.get(ALICE));
        assertEquals("hello from bob", bodies.get(BOB));
        // Different senders must land in different threads.
        assertNotEquals(threads.get(ALICE), threads.get(BOB));

        NotificationManager notifications = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The per-thread notification is looked up with the thread id narrowed to int as its
        // notification id.
        Notification notification = shadowOf(notifications).getNotification(threads.get(ALICE).intValue());
        assertEquals("hello from alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A notification number of 1 means one unread message counted for Alice's thread.
        assertEquals(1, notification.number);
    }

    @Test
    public void aFailedInboxAnswerIsAskedAgainAndTheMessagesArrive() {
        // Only the next inbox call answers with status 500. pushGetInbox still runs a single job,
        // so the two messages below must arrive with no second push.
        server.failNext("getInboxMessagesAndConfirm", 500);
        pushGetInbox();
        assertEquals(2, inbox().getCount());
        assertTrue(server.messagesFor(ME).stream().allMatch(SentMessage::isConfirmed));
    }

    @Test
    public void aGroupMessageIsNotifiedUnderTheGroupsName() {
        // Bob owns the group, ME and Alice are members, and there is no picture (null). The
        // returned id is passed with Alice's message later.
        long club = server.addGroup(BOB, "Bar Book Club", null, ME, ALICE);
        // Runs the group push and its job first so the app knows the group before a message for it
        // arrives.
        TestSupport.push("dialogGroupUpdate");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
        // Alice's own chat is muted, the group's is not.
        pushGetInbox();
        Cursor alice = TestSupport.context().getContentResolver().query(CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI),
                new String[] { "thread_id" }, "address = ?", new String[] { ALICE }, null);
        alice.moveToFirst();
        ThreadsStorage.getInstance(TestSupport.context()).updateMuteThread(TestSupport.context(), alice.getLong(0), 0, ALICE, true);
        alice.close();
        // The fourth argument sends the message into the group rather than to ME directly.
        server.sendMessage(ALICE, ME, "chapter three tonight", club);
        pushGetInbox();

        NotificationManager notifications = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Finds the group message's notification by its text among all those posted. get() fails
        // the test if none matches.
        Notification group = shadowOf(notifications).getAllNotifications().stream().filter(n -> "chapter three tonight"
                .equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
        assertEquals("Bar Book Club", group.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Alice's own thread is muted, but the group notification must not use the silent channel,
        // so muting does not carry over from sender to group.
        assertNotEquals("messages_silent", group.getChannelId());
    }

    /** The push the server sends when messages wait, and the job it schedules, run as Android would. */
    private void pushGetInbox() {
        // Same push shape as in the other tests, built by hand with high priority.
        Robolectric.buildService(TMFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage(Collections.singletonMap("Type", "Get Inbox"), RemoteMessage.PRIORITY_HIGH));
        assertEquals(1, TestSupport.runScheduledJobs(CommunicateWithServerService.class).size());
    }

    /** The app's inbox; its provider answers null when it holds nothing. */
    private Cursor inbox() {
        Cursor inbox = TestSupport.context().getContentResolver().query(
                CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI), null, null, null, null);
        // Falls back to an empty one-column cursor, so callers can call getCount or moveToNext
        // without a null check. For example, an empty inbox counts as 0.
        return inbox != null ? inbox : new MatrixCursor(new String[] {"_id"});
    }
}
