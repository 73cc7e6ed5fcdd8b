package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppMessages;
import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import messagingserver.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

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
        TestSupport.endProcess();
    }

    /** A new message while the app is not in front pops up; delete asks first; closing the popup marks it read. */
    @Test
    public void newMessagePopupShowsSenderAndTextAndCloseMarksItRead() {
        // No screen of the app is in front (an earlier test's screens went with its process).
        ActivityHelperBase.isAppOnForeground = false;
        Uri message = AppMessages.add("inbox", ALICE, "lunch at noon?", System.currentTimeMillis(), 0);
        ArrayList<Long> threads = new ArrayList<>(List.of(AppMessages.getLong(message, "thread_id")));
        MessagingNotification.updateNewMessageIndicator(TestSupport.context(), false, true, true, threads);

        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MultiPopUpActivity.class.getName(), popup.getComponent().getClassName());
        MultiPopUpActivity activity = Robolectric.buildActivity(MultiPopUpActivity.class, popup).setup().get();
        assertEquals(ALICE, ((TextView) activity.findViewById(R.id.ContactPhoneNumTV)).getText().toString());
        assertEquals("lunch at noon?", ((TextView) activity.findViewById(R.id.MsgContentTV)).getText().toString());

        activity.findViewById(R.id.deleteMsg).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm.findViewById(R.id.skip));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.CloseIV).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, AppMessages.getLong(message, "read"));
    }
}
