/*
 * Fills both the app's SMS store and the phone's SMS store, then checks that MainActivity's
 * conversation list merges them by sender, newest thread first, with unread counts and a tab
 * total. It then drives the list with real touch events through touch(): a tap opens the thread in
 * ComposeMessageActivity, while a long press, the delete menu item and the dialog's positive
 * button remove one thread from the app's thread table. receive() inserts unread rows,
 * threadCount() queries the app's thread table, and assertRow() reads a row's sender, snippet and
 * unread counter.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import messagingserver.MessagingServer;

/**
 * Signed in, the launcher shows the conversation list of the app's message store.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private static final String BOB = "+12025550122";
    private static final String CAROL = "+12025550133";
    private MessagingServer server;

    @Before
    public void setUp() {
        PhoneMessageStore.install();
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void listsThreadsNewestFirstOpensOneAndDeletesOne() {
        long now = System.currentTimeMillis();
        // The URI with the IP parameter addresses the app's own store, while plain
        // Telephony.Sms.Inbox below addresses the phone's store.
        Uri app = CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI);
        receive(app, ALICE, "old one", now - 60000);
        receive(app, BOB, "new one", now - 1000);
        receive(app, BOB, "newer one", now);
        // Alice's phone SMS is older than her app message, so her row's snippet is "old one" and
        // her unread count of 2 adds both stores. Carol has only a phone message.
        receive(Telephony.Sms.Inbox.CONTENT_URI, ALICE, "an sms", now - 70000);
        receive(Telephony.Sms.Inbox.CONTENT_URI, CAROL, "sms only", now - 80000);
        long aliceThread = Telephony.Threads.getLocalThreadId(TestSupport.context(), ALICE);
        long bobThread = Telephony.Threads.getLocalThreadId(TestSupport.context(), BOB);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RecyclerView list = main.findViewById(R.id.ConversationListView);
        // The expected three rows are Bob, Alice and Carol. Bob's count of 2 is his two app
        // messages.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        assertRow(list.getChildAt(0), BOB, "newer one", "2");
        assertRow(list.getChildAt(1), ALICE, "old one", "2");
        assertRow(list.getChildAt(2), CAROL, "sms only", "1");
        TabLayout.Tab chats = ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0);
        // The "(3)" suffix must disappear once everything is marked read, which the last wait
        // checks.
        assertEquals(main.getString(R.string.chats) + " (3)", chats.getText().toString());

        // A hold of 0 ms is a tap. touch() still idles 50 ms between down and up.
        touch(list, list.getChildAt(0), 0);
        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(bobThread, compose.getLongExtra("thread_id", 0));

        // A hold of 1000 ms passes the 500 ms long-press mark, which selects Alice's row for the
        // menu action.
        touch(list, list.getChildAt(1), 1000);
        shadowOf(main).clickMenuItem(R.id.exit_and_delete_group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete completes asynchronously, so this polls until Alice's thread is gone from the
        // store and the list is down to 2 rows.
        TestSupport.waitFor(() -> threadCount(aliceThread) == 0 && list.getChildCount() == 2);
        assertEquals(1, threadCount(bobThread));
        // Once the delete is done, the action bar title is back to the app label.
        assertEquals(main.getString(R.string.app_label), main.getSupportActionBar().getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.conversation_list_mark_all_as_read);
        TestSupport.waitFor(() -> main.getString(R.string.chats).equals(chats.getText().toString()));
    }

    private static void receive(Uri box, String from, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", date);
        // read = 0 makes each inserted row count toward its thread's unread counter.
        values.put("read", 0);
        TestSupport.context().getContentResolver().insert(box, values);
    }

    private static int threadCount(long threadId) {
        // The id from getLocalThreadId goes through CommonUtils.revertOffsetID before it is
        // matched against _id in the app's thread table.
        Cursor c = TestSupport.context().getContentResolver().query(
                CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI), null, "_id=?",
                new String[] {Long.toString(CommonUtils.revertOffsetID(threadId))}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static void assertRow(View row, String from, String snippet, String unread) {
        assertEquals(from, ((TextView) row.findViewById(R.id.from)).getText().toString());
        assertEquals(snippet, ((TextView) row.findViewById(R.id.subject)).getText().toString());
        assertEquals(unread, ((TextView) row.findViewById(R.id.unread_counter)).getText().toString());
    }

    /** A finger on the row for holdMillis: a tap, or a long press from 500 ms. */
    private static void touch(RecyclerView list, View row, long holdMillis) {
        // getLeft and getTop are relative to the list, so this point is the row's centre in the
        // coordinates that the list's dispatchTouchEvent receives.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Both events carry the same downTime, which makes them one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper advances holdMillis plus 50 ms, for example 1050 ms for a 1000 ms hold, so a
        // long-press callback due at the threshold has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis + 50));
        // eventTime is read after the idle, so the up event arrives holdMillis + 50 ms after the
        // down.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the click or long-click callbacks posted by the up event run before the
        // caller checks their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
