/*
 * Checks that ComposeMessageActivity, both for an existing thread and for a new message, hides the
 * bottom panel, the text editor and the send button, and shows no visible options-menu item. The
 * thread comes from a message added straight to the app's inbox store, so the server sends
 * nothing; it is only started and signed in to.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.Menu;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.AppMessages;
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

/**
 * Attaching starts from the compose box; this flavour turns sending off, so the compose screen
 * offers no compose box and no menu entry to add anything.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeAttachTest {

    private static final String ME = "+15551230000";
    private static final String DANA = "+15557650000";
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void composeScreenOffersNoComposeBoxNorAttachEntry() {
        Uri received = AppMessages.add("inbox", DANA, "send me the photo", System.currentTimeMillis(), 0);
        // The thread id is read back from the inserted row's URI.
        long threadId = AppMessages.getLong(received, "thread_id");

        // an open conversation and a new message alike
        for (long thread : new long[] { threadId, 0 }) {
            ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                    ComposeMessageActivity.createIntent(TestSupport.context(), thread)).setup().get();
            assertEquals(View.GONE, compose.findViewById(R.id.bottom_panel).getVisibility());
            assertFalse(compose.findViewById(R.id.embedded_text_editor).isShown());
            assertFalse(compose.findViewById(R.id.send_button).isShown());

            // Requiring a non-empty menu ensures the empty result below comes from hidden items,
            // not from a menu that was never built.
            Menu menu = shadowOf(compose).getOptionsMenu();
            assertTrue(menu.size() > 0);
            List<CharSequence> offered = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    offered.add(menu.getItem(i).getTitle());
                }
            }
            // Comparing with List.of() makes a failure list the titles that are still visible.
            assertEquals(List.of(), offered);
        }
    }
}
