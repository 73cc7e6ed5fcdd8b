/*
 * Tests the popup that a received message opens while no screen of the app is in front. Each test
 * has the test server send a message to the signed-in user and then runs receive, which delivers
 * the server's "Get Inbox" push and runs the jobs it schedules. The popup's intent is then taken
 * from the activities the application started. Further intents are passed to the open popup
 * through newIntent, which is how the tests check that messages join one popup. Results reach the
 * server only when the service's jobs run, so read state is checked after another
 * runScheduledJobs.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppMessages;
import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import messagingserver.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private static final String BOB = "+12025550122";
    private static final String CAROL = "+12025550133";
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
        // The phone store is installed after sign-in, before any message is received.
        PhoneMessageStore.install();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    /** A new message while the app is not in front pops up; delete asks first; closing the popup marks it read, on the server too. */
    @Test
    public void newMessagePopupShowsSenderAndTextAndCloseMarksItRead() {
        // No screen of the app is in front (an earlier test's screens went with its process).
        ActivityHelperBase.isAppOnForeground = false;
        server.sendMessage(ALICE, ME, "lunch at noon?");
        // Receiving starts the popup activity without creating it, so the test builds it from the
        // recorded intent.
        receive();

        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The popup names its message by id in this extra; appending that id to the TMSms URI
        // gives the row whose read flag is checked later.
        Uri message = ContentUris.withAppendedId(UriDeclarationsMsg.TMSms.CONTENT_URI, popup.getLongExtra("com.tm.mmssms.EXTRAS_MESSAGE_ID", 0));
        assertEquals(MultiPopUpActivity.class.getName(), popup.getComponent().getClassName());
        // The controller is kept so the test can later drive the popup's pause step itself.
        ActivityController<MultiPopUpActivity> controller = Robolectric.buildActivity(MultiPopUpActivity.class, popup).setup();
        MultiPopUpActivity activity = controller.get();
        assertEquals(ALICE, ((TextView) activity.findViewById(R.id.ContactPhoneNumTV)).getText().toString());
        assertEquals("lunch at noon?", ((TextView) activity.findViewById(R.id.MsgContentTV)).getText().toString());

        activity.findViewById(R.id.deleteMsg).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm.findViewById(R.id.skip));
        // The negative button dismisses the delete confirmation, so the message remains and can
        // still be marked read.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.CloseIV).performClick();
        assertTrue(activity.isFinishing());
        // The read flag is asserted only after pause, the lifecycle step that follows finishing
        // the activity.
        controller.pause();
        assertEquals(1, AppMessages.getLong(message, "read"));
        // Running the service's jobs carries the read state to the server; before this, only the
        // local flag is set.
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
        assertTrue(server.messagesFor(ME).get(0).isRead());
    }

    /** Each message of a push pops up; one arriving while the popup is open joins it; none while another screen is in front. */
    @Test
    public void newMessagesReachTheOpenPopupButNotAnotherScreen() {
        ActivityHelperBase.isAppOnForeground = false;
        server.sendMessage(ALICE, ME, "lunch at noon?");
        server.sendMessage(BOB, ME, "running late");
        receive();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<MultiPopUpActivity> popup = Robolectric.buildActivity(MultiPopUpActivity.class, app.getNextStartedActivity()).setup();
        // Each message in the push starts its own intent; passing the second one to the open popup
        // makes both messages share it.
        popup.newIntent(app.getNextStartedActivity());
        // The popup shows the message it was last given, so the counter reads "2 of 2"; the left
        // arrow then steps back to "1 of 2".
        assertEquals("2 of 2", shown(popup, R.id.messageCounter));
        popup.get().findViewById(R.id.arrowLeft).performClick();
        assertEquals("1 of 2", shown(popup, R.id.messageCounter));

        server.sendMessage(CAROL, ME, "table for three");
        receive();
        // A later push also joins the open popup, moving it to the new, third message.
        popup.newIntent(app.getNextStartedActivity());
        assertEquals(CAROL, shown(popup, R.id.ContactPhoneNumTV));
        assertEquals("3 of 3", shown(popup, R.id.messageCounter));

        popup.pause();
        // Once the main screen is built and in front, the next message must start no popup.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The popup setting is turned on explicitly, so the null below is caused by the screen in
        // front, not by the setting being off.
        PrefManager.setBooleanPref(TestSupport.context(), R.string.pref_enable_popup_key, true);
        server.sendMessage(CAROL, ME, "or four");
        receive();
        assertNull(app.getNextStartedActivity());
    }

    /** A reply typed into the popup enables its send button (the counter setting off, as installed), and goes to the sender. */
    @Test
    public void replyTypedInThePopupIsSentToTheSender() {
        server.addUser(ALICE, "alice");
        // Alice is added and her device registered on the server, so the reply has someone to be
        // delivered to.
        server.registerDevice(ALICE);
        ActivityHelperBase.isAppOnForeground = false;
        server.sendMessage(ALICE, ME, "lunch at noon?");
        receive();
        MultiPopUpActivity activity = Robolectric.buildActivity(MultiPopUpActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        ((TextView) activity.findViewById(R.id.ReplyEditText)).setText("on my way");
        View send = activity.findViewById(R.id.SendBtn);
        assertTrue(send.isEnabled());
        send.performClick();
        // The send runs asynchronously, so the test polls the server until the reply arrives.
        TestSupport.waitFor(() -> server.messagesFor(ALICE).size() == 1);
        assertEquals("on my way", server.messagesFor(ALICE).get(0).text);
    }

    /** A text of the message the popup shows, once it has shown the last one asked for. */
    private static String shown(ActivityController<MultiPopUpActivity> popup, int id) {
        // Idling the main looper runs the updates the popup has posted, so the text read next
        // belongs to the latest message.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) popup.get().findViewById(id)).getText().toString();
    }

    /** The "Get Inbox" push and the server job it schedules. */
    private static void receive() {
        TestSupport.push("Get Inbox");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
    }
}
