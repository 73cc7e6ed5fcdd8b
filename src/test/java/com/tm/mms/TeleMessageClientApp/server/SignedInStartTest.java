package com.tm.mms.TeleMessageClientApp.server;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messagingserver.MessagingServer;
import messagingserver.SentMessage;

/**
 * The start of a signed-in app (TeleMessageApp.onCreate): the IP messages left in the outbox are
 * sent again, and the user's details are asked for when the app keeps no own number.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
        server.addUser(ALICE, "alice");
        server.registerDevice(ALICE);
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void startSendsThePendingMessageAndFillsTheOwnNumber() {
        // an IP message the last run could not send (parked as pending), and no own number kept
        ContentValues pending = new ContentValues();
        pending.put("address", ALICE);
        pending.put("body", "sent while offline");
        pending.put("date", System.currentTimeMillis());
        pending.put("tm_msg_type", 2);
        pending.put("tm_pending_status", 1);
        TestSupport.context().getContentResolver().insert(box("outbox"), pending);
        PrefManager.setStringPref(TestSupport.context(), R.string.my_phone_number, "");

        // the next start of the app's process
        TestSupport.endProcess();
        ((TeleMessageApp) TestSupport.context()).onCreate();

        TestSupport.waitFor(() -> server.messagesFor(ALICE).size() == 1);
        SentMessage sent = server.messagesFor(ALICE).get(0);
        assertEquals(ME + ": sent while offline", sent.from + ": " + sent.text);
        TestSupport.waitFor(() -> sentServerId("sent while offline") == sent.id);
        TestSupport.waitFor(() -> ME.equals(PrefManager.getStringPref(TestSupport.context(), R.string.my_phone_number, "")));
    }

    private static Uri box(String box) {
        return CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, box));
    }

    /** The server id of the app's sent message with this text, 0 while it has none. */
    private static long sentServerId(String body) {
        try (Cursor c = TestSupport.context().getContentResolver().query(box("sent"), null, "body = ?", new String[] {body}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("server_msg_id")) : 0;
        }
    }
}
