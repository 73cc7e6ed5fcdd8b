/*
 * Exercises the long-press menu of a conversation and the starred-messages screen on one thread of
 * three incoming messages, the middle one being a bare phone number. Each action is a long press
 * that selects a row followed by a menu item; the test polls the stored "locked" column, which is
 * where the star is kept, and the activity's selection count. It then taps the number inside the
 * text to reach the actions dialog and dials it. Finally, the starred screen is opened with both
 * thread ids set to -1, and one message is unstarred from there.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppMessages;
import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import messagingserver.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
        // Unlike some other tests, the phone store is installed here after sign-in; only messages
        // added later depend on it.
        PhoneMessageStore.install();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void starCopyAndCallInTheConversationThenUnstarInStarredMessages() {
        long now = System.currentTimeMillis();
        Uri one = AppMessages.add("inbox", ALICE, "one", now - 3000, 0);
        // The body is a phone number, so the same row can be both copied and tapped as a number.
        Uri two = AppMessages.add("inbox", ALICE, "+12025550199", now - 2000, 0);
        Uri three = AppMessages.add("inbox", ALICE, "three", now - 1000, 0);
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(TestSupport.context(), AppMessages.getLong(one, "thread_id"))).setup().get();
        ListView list = compose.findViewById(R.id.history);
        // The rows appear asynchronously; long-pressing by child index needs all three present.
        TestSupport.waitFor(() -> list.getChildCount() == 3);

        // A long press selects a message; the menu then acts on it.
        select(compose, list, 0, R.id.compose_menu_star);
        // Both conditions are awaited together: the star is written, and the selection count
        // returns to 0, showing the action has ended selection mode before the next long press.
        TestSupport.waitFor(() -> AppMessages.getLong(one, "locked") == 1 && compose._selectedItems == 0);
        select(compose, list, 2, R.id.compose_menu_star);
        TestSupport.waitFor(() -> AppMessages.getLong(three, "locked") == 1 && compose._selectedItems == 0);
        select(compose, list, 1, R.id.compose_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) compose.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+12025550199", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying must leave the message unstarred; only rows 0 and 2 were starred.
        assertEquals(0, AppMessages.getLong(two, "locked"));

        // A tap on the number in the text offers its actions, titled with the number; Call dials it.
        tap(list.getChildAt(1).findViewById(R.id.message_text));
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("+12025550199", ((TextView) actions.findViewById(R.id.title)).getText().toString());
        // Idling the main looper lets the dialog's list lay out its rows; without it,
        // getChildAt(0) would have nothing to return.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(actions.getListView().getChildAt(0).findViewById(R.id.action));
        ListAdapter items = actions.getListView().getAdapter();
        int call = 0;
        // The Call entry is located by its adapter item rather than a fixed position, so the order
        // of the actions can change without breaking the test.
        while (items.getItem(call) != MessageListActionsActivity.ACTIONS.CALL) {
            call++;
        }
        shadowOf(actions).clickOnItem(call);
        Intent dial = shadowOf(compose).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in; it does not start a call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12025550199", dial.getDataString());

        // Starred messages, as the main screen's menu opens them: all the starred ones, newest first.
        Intent intent = new Intent(TestSupport.context(), ViewStaredMessageActivity.class)
                .putExtra(ViewStaredMessageActivity.THREAD_ID, -1L).putExtra(ViewStaredMessageActivity.LOCAL_THREAD_ID, -1L);
        // With -1 for both thread ids, the screen lists starred messages from every conversation,
        // the way the main screen's menu opens it.
        ViewStaredMessageActivity starred = Robolectric.buildActivity(ViewStaredMessageActivity.class, intent).setup().get();
        ListView starredList = starred.findViewById(R.id.stared_message_list);
        // "three" is 2000 ms newer than "one", so newest-first puts it at row 0; row 0 is then the
        // message unstarred below.
        TestSupport.waitFor(() -> texts(starredList).equals(List.of("three", "one")));
        select(starred, starredList, 0, R.id.stared_menu_star_message);
        TestSupport.waitFor(() -> texts(starredList).equals(List.of("one")));
        assertEquals(0, AppMessages.getLong(three, "locked"));
    }

    /**
     * The row index is a child index of the list, which matches the message's position only while
     * every row is on screen.
     */
    private static void select(Activity activity, ListView list, int row, int menuItem) {
        list.getChildAt(row).performLongClick();
        shadowOf(activity).clickMenuItem(menuItem);
    }

    /**
     * Down and up events go straight to the view at point (2, 2), 50 ms apart, so the text's own
     * touch handling sees a tap on the number.
     */
    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // The loop stops once the adapter is null, so the method returns an empty list instead of
        // reading rows before the adapter exists.
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }
}
