package com.tm.mms.TeleMessageClientApp.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import messagingserver.MessagingServer;
import messagingserver.SentMessage;

/**
 * The messaging server can't be reached because the phone is offline: an IP message is kept in
 * the outbox, marked for resending, and NetworkService sends it once the phone is online again.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSendTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
        server.addUser(ALICE, "alice");
        server.registerDevice(ALICE);
        PhoneMessageStore.install();
        // messages go over IP only, as when the app is not the phone's SMS app
        CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void aMessageSentOfflineIsKeptAndSentWhenTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:" + ALICE))
                .putExtra(Intent.EXTRA_TEXT, "on my way");
        Robolectric.buildService(QuickResponseService.class).create().get().onHandleWork(respond);

        // the contact check can't reach the server; the message waits in the outbox, marked
        TestSupport.waitFor(() -> pendingStatus("on my way") == 1);
        assertTrue(server.messagesFor(ALICE).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertEquals(1, TestSupport.runScheduledJobs(NetworkService.class).size());
        TestSupport.waitFor(() -> server.messagesFor(ALICE).size() == 1);
        SentMessage sent = server.messagesFor(ALICE).get(0);
        assertEquals("on my way", sent.text);
        TestSupport.waitFor(() -> serverId("on my way") == sent.id);
    }

    /** The outbox row's tm_pending_status, -1 while there is no such row. */
    private static int pendingStatus(String body) {
        try (Cursor c = query("outbox", body)) {
            return c != null && c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("tm_pending_status")) : -1;
        }
    }

    /** The server id of the app's sent message with this text, 0 while it has none. */
    private static long serverId(String body) {
        try (Cursor c = query("sent", body)) {
            return c != null && c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("server_msg_id")) : 0;
        }
    }

    private static Cursor query(String box, String body) {
        Uri uri = CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, box));
        return TestSupport.context().getContentResolver().query(uri, null, "body = ?", new String[] {body}, null);
    }
}
