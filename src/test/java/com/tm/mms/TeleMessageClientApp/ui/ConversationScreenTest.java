package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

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
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openConversationShowsItsMessagesInOrderWithTheirStatus() {
        long now = System.currentTimeMillis();
        Uri first = seed("inbox", ALICE, "hi there", now - 3000, 0);
        seed("sent", ALICE, "hello alice", now - 2000, 3);
        seed("inbox", ALICE, "how are you", now - 1000, 0);
        long threadId = threadOf(first);

        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(TestSupport.context(), threadId)).setup().get();
        ListView list = compose.findViewById(R.id.history);
        TestSupport.waitFor(() -> list.getChildCount() == 3);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView status = row.findViewById(R.id.status_text);
            rows.add(((TextView) row.findViewById(R.id.message_text)).getText() + "|"
                    + (list.getAdapter().getItemViewType(i) == CursorMsgListAdapter.INCOMING_ITEM_TYPE_SMS ? "in" : "out") + "|"
                    + (status.getVisibility() == View.VISIBLE ? status.getText() : ""));
        }
        assertEquals(List.of("hi there|in|", "hello alice|out|Read", "how are you|in|"), rows);
    }

    /** A message in the app's SMS provider, in its store of IP messages. */
    static Uri seed(String box, String address, String body, long date, int ipStatus) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("tm_msg_type", 2);
        values.put("tm_ip_msg_status", ipStatus);
        Uri uri = CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, box));
        return TestSupport.context().getContentResolver().insert(uri, values);
    }

    static long threadOf(Uri message) {
        try (android.database.Cursor c = TestSupport.context().getContentResolver().query(
                ContentUris.withAppendedId(UriDeclarationsMsg.TMSms.CONTENT_URI, ContentUris.parseId(message)),
                new String[] {"thread_id"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
