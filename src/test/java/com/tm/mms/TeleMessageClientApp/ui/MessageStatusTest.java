/*
 * Tests the message status screen, which is fed by status rows inserted into the app's content
 * provider and keyed by the message's server id. Each test inserts recipient rows with read and
 * delivered dates, where 0 means no date, and then opens the screen with an intent built the way
 * the conversation's details entry builds it. Adding a group id gives the grouped view, with
 * recipients under status titles; adding an address gives the one-to-one view, with dated read and
 * delivered rows. In both tests, child 0 of the list is skipped in the comparison.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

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
public class MessageStatusTest {

    private static final String ME = "+12025550100";
    /**
     * The status rows' msg_id and the intent's server_id must both be this value, or the screen
     * would find no status for the message.
     */
    private static final long SERVER_ID = 5001;
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
        PhoneMessageStore.install();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    /** A group message's status rows, as the send and the folder updates leave them: read, delivered, sent. */
    @Test
    public void groupMessageStatusShowsEachRecipientUnderItsStatus() {
        long now = System.currentTimeMillis();
        // The three recipients cover read and delivered, delivered only, and neither, so each
        // status title has its own case.
        status("+12025550111", now - 1000, now - 2000);
        status("+12025550122", 0, now - 2000);
        status("+12025550133", 0, 0);

        // The group id is what makes the screen show the grouped view; the one-to-one test passes
        // an address instead.
        MessageStatusDetailsActivity activity = open(details(now).putExtra("group_id", 7L));
        ListView list = activity.findViewById(R.id.msg_read_delivered_list);
        // The list fills asynchronously; more than one child means rows beyond the skipped first
        // child have appeared.
        TestSupport.waitFor(() -> list.getChildCount() > 1);

        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView status = row.findViewById(R.id.msg_list_status);
            // A row with a status view is a section title; any other row is read for its contact
            // name, so titles and recipients land in one ordered list.
            rows.add(status != null ? status.getText().toString()
                    : ((TextView) row.findViewById(R.id.msg_list_contact_name)).getText().toString());
        }
        // "+12025550111" has both dates but is expected only under the read title, as the
        // recipient is listed under its latest status.
        assertEquals(List.of(activity.getString(R.string.read_by_title), "+12025550111",
                activity.getString(R.string.delivered_to_title), "+12025550122", activity.getString(R.string.sent_to_title)), rows);
    }

    /** A one-to-one message's status: a read row and a delivered row with their dates. */
    @Test
    public void oneToOneMessageStatusShowsReadAndDeliveredDates() {
        long now = System.currentTimeMillis();
        // Only a delivered date is set, so the read row has no date to show.
        status("+12025550111", 0, now - 2000);

        MessageStatusDetailsActivity activity = open(details(now).putExtra("address", "+12025550111"));
        ListView list = activity.findViewById(R.id.msg_read_delivered_list);
        // The screen is expected to show exactly three children: the skipped first one plus the
        // read and delivered rows.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.msg_list_status)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.msg_list_contact_date)).getText());
        }
        // A missing read date is shown as "----", while the delivered date goes through the
        // screen's own getDisplayDate, so the expected text does not depend on the date format.
        assertEquals(List.of(activity.getString(R.string.read_status) + " ----", activity.getString(R.string.deliverd_status)
                + " " + MessageStatusDetailsActivity.getDisplayDate(activity, now - 2000)), rows);
    }

    /** The intent the conversation's message details entry starts the status screen with. */
    private static Intent details(long now) {
        // Only server_id is matched against the inserted status rows; the other extras fill in the
        // rest of the message the screen shows.
        return new Intent(TestSupport.context(), MessageStatusDetailsActivity.class)
                .putExtra("message_id", 1000001L).putExtra("server_id", SERVER_ID).putExtra("box_id", 2)
                .putExtra("body", "meeting moved").putExtra("time_stamp", now - 3000).putExtra("type", "sms")
                .putExtra("tm_ip_send_status", 2).putExtra("thread_id", 1000001L);
    }

    private static MessageStatusDetailsActivity open(Intent intent) {
        return Robolectric.buildActivity(MessageStatusDetailsActivity.class, intent).setup().get();
    }

    private static void status(String recipient, long readDate, long deliveredDate) {
        ContentValues values = new ContentValues();
        values.put("msg_id", SERVER_ID);
        values.put("device_value", recipient);
        values.put("msg_status_read_date", readDate);
        values.put("msg_status_delivered_date", deliveredDate);
        // The rows go into the app's own status table through its content provider, the same URI
        // the screen reads them from.
        TestSupport.context().getContentResolver().insert(TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, values);
    }
}
