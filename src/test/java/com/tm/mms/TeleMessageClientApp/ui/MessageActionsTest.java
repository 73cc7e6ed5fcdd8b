package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
        PhoneMessageStore.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void starAndCopyInTheConversationThenUnstarInStarredMessages() {
        long now = System.currentTimeMillis();
        Uri one = AppMessages.add("inbox", ALICE, "one", now - 3000, 0);
        Uri two = AppMessages.add("inbox", ALICE, "two", now - 2000, 0);
        Uri three = AppMessages.add("inbox", ALICE, "three", now - 1000, 0);
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(TestSupport.context(), AppMessages.getLong(one, "thread_id"))).setup().get();
        ListView list = compose.findViewById(R.id.history);
        TestSupport.waitFor(() -> list.getChildCount() == 3);

        // A long press selects a message; the menu then acts on it.
        select(compose, list, 0, R.id.compose_menu_star);
        TestSupport.waitFor(() -> AppMessages.getLong(one, "locked") == 1 && compose._selectedItems == 0);
        select(compose, list, 2, R.id.compose_menu_star);
        TestSupport.waitFor(() -> AppMessages.getLong(three, "locked") == 1 && compose._selectedItems == 0);
        select(compose, list, 1, R.id.compose_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) compose.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, AppMessages.getLong(two, "locked"));

        // Starred messages, as the main screen's menu opens them: every conversation's.
        Intent intent = new Intent(TestSupport.context(), ViewStaredMessageActivity.class)
                .putExtra(ViewStaredMessageActivity.THREAD_ID, -1L).putExtra(ViewStaredMessageActivity.LOCAL_THREAD_ID, -1L);
        ViewStaredMessageActivity starred = Robolectric.buildActivity(ViewStaredMessageActivity.class, intent).setup().get();
        ListView starredList = starred.findViewById(R.id.stared_message_list);
        TestSupport.waitFor(() -> texts(starredList).equals(List.of("three", "one")));
        select(starred, starredList, 0, R.id.stared_menu_star_message);
        TestSupport.waitFor(() -> texts(starredList).equals(List.of("one")));
        assertEquals(0, AppMessages.getLong(three, "locked"));
    }

    private static void select(Activity activity, ListView list, int row, int menuItem) {
        list.getChildAt(row).performLongClick();
        shadowOf(activity).clickMenuItem(menuItem);
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }
}
