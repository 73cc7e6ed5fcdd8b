/*
 * Checks the conversation screen against one thread that mixes a message in the phone's SMS store
 * with three of the app's own messages. The test opens the thread by its id, waits for the list to
 * fill, reads each row back as text, direction and visible status, and compares the whole list at
 * once. It then has the server deliver a new message, reopens the thread, and waits for a
 * scheduled server job to run before checking that the server holds that message as read.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.AppMessages;
import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import messagingserver.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private MessagingServer server;

    @Before
    public void setUp() {
        // The phone's message store is installed before any message is written, so the SMS insert
        // below has a provider to go to.
        PhoneMessageStore.install();
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        // Ending the process after each test keeps state held by the app from carrying into the
        // next test.
        server.stop();
        TestSupport.endProcess();
    }

    /** Two unread IP messages and an unread SMS of the phone's; a later message is marked read on the next open. */
    @Test
    public void openConversationShowsItsMessagesInOrderWithTheirStatus() {
        long now = System.currentTimeMillis();
        ContentValues sms = new ContentValues();
        sms.put("address", ALICE);
        sms.put("body", "an sms");
        sms.put("date", now - 4000);
        // The SMS goes through the content resolver into the Telephony inbox, not through
        // AppMessages, so the conversation must merge two stores into one thread.
        TestSupport.context().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        // Dates fall 4000, 3000, 2000 and 1000 ms before now, so the expected row order is simply
        // insertion order, oldest first.
        Uri first = AppMessages.add("inbox", ALICE, "hi there", now - 3000, 0);
        AppMessages.add("sent", ALICE, "hello alice", now - 2000, 3);
        AppMessages.add("inbox", ALICE, "how are you", now - 1000, 0);
        // The thread id comes from the first message; the later test steps expect every message to
        // Alice to share it.
        long threadId = AppMessages.getLong(first, "thread_id");

        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(TestSupport.context(), threadId)).setup().get();
        ListView list = compose.findViewById(R.id.history);
        // The list fills asynchronously, so reading rows before the count reaches 4 would see a
        // partial list.
        TestSupport.waitFor(() -> list.getChildCount() == 4);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView status = row.findViewById(R.id.status_text);
            // Incoming IP rows also use the incoming view type, so "hi there" reads "in" like the
            // SMS; a status counts only when its view is visible.
            rows.add(((TextView) row.findViewById(R.id.message_text)).getText() + "|"
                    + (list.getAdapter().getItemViewType(i) == CursorMsgListAdapter.INCOMING_ITEM_TYPE_SMS ? "in" : "out") + "|"
                    + (status.getVisibility() == View.VISIBLE ? status.getText() : ""));
        }
        assertEquals(List.of("an sms|in|", "hi there|in|", "hello alice|out|Read", "how are you|in|"), rows);
        assertEquals("3 " + compose.getString(R.string.unread_messages),
                ((TextView) list.getChildAt(1).findViewById(R.id.unread_seperator)).getText().toString());
        // Opening the conversation marks the first message read, and this happens after the rows
        // appear, so it is polled.
        TestSupport.waitFor(() -> AppMessages.getLong(first, "read") == 1);
        compose.finish();

        server.sendMessage(ALICE, ME, "are you there?");
        TestSupport.push("Get Inbox");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
        Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(TestSupport.context(), threadId)).setup();
        // runScheduledJobs returns the jobs it ran; polling until it is non-empty waits for the
        // job that reopening the conversation schedules.
        TestSupport.waitFor(() -> !TestSupport.runScheduledJobs(CommunicateWithServerService.class).isEmpty());
        assertTrue(server.messagesFor(ME).get(0).isRead());
    }
}
