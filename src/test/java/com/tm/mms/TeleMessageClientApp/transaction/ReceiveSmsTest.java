/*
 * Checks that incoming SMS reach the app when it is the phone's SMS app with SMS turned on. Each
 * message is built as a raw GSM deliver PDU by deliverPdu and broadcast as the phone would send
 * it. The main looper is then idled so the receiver queues its work, and SmsReceiverService's
 * queued job is run. The test then reads the inbox through the app's provider to check each sender
 * got its own thread and a notification keyed by that thread's id.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.QueuedWork;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import messagingserver.MessagingServer;

/**
 * Each test starts a messaging server and signs in as ME, then stops the server and ends the app
 * process afterwards, so no state carries over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveSmsTest {

    private static final String ME = "+12025550100";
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

    @Test
    public void smsFromTwoNumbersAreStoredInTheirThreadsAndNotified() {
        Context context = TestSupport.context();
        // The user made the app the phone's SMS app and turned SMS on in its settings.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        // Both conditions are set before any delivery; the default-package call alone does not
        // turn the app's SMS handling on.
        PrefManager.setBooleanPref(context, R.string.pref_key_sms_turn_on, true);

        deliver(context, "+12025550111", "hello from alice");
        deliver(context, "+12025550122", "hello from bob");

        // Keys join address and body, so each of the two messages gets its own entry even if both
        // landed in one thread.
        Map<String, Long> threads = new HashMap<>();
        try (Cursor c = context.getContentResolver().query(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI,
                null, null, null, null)) {
            while (c.moveToNext()) {
                threads.put(c.getString(c.getColumnIndexOrThrow("address")) + ":" + c.getString(c.getColumnIndexOrThrow("body")),
                        c.getLong(c.getColumnIndexOrThrow("thread_id")));
            }
        }
        // Exactly two inbox rows: one per delivered SMS, with no duplicates from the receiver or
        // the job.
        assertEquals(2, threads.size());
        long alice = threads.get("+12025550111:hello from alice");
        long bob = threads.get("+12025550122:hello from bob");
        // Different senders must map to different thread ids.
        assertNotEquals(alice, bob);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted with the thread id, cast to int, as their id, so each thread's
        // notification carries its own latest text.
        assertEquals("hello from alice", shadowOf(nm).getNotification((int) alice).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("hello from bob", shadowOf(nm).getNotification((int) bob).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The phone delivers the SMS: the receiver queues it for SmsReceiverService, whose job then runs. */
    private static void deliver(Context context, String from, String body) {
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] {deliverPdu(from, body)})
                .putExtra("format", "3gpp"));
        // The receiver only runs once the main looper is idled, and it is the receiver that queues
        // the work.
        shadowOf(Looper.getMainLooper()).idle();
        // Each delivery must queue exactly one work item, which is run here synchronously.
        assertEquals(1, QueuedWork.run(SmsReceiverService.class));
        // Idled again so anything the job posts back to the main thread, such as the notification,
        // has been handled before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) with a UCS-2 body and no service centre. */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // The first octet is the service-centre length; zero means the PDU has no service-centre
        // address, as the Javadoc says.
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes: "+12025550111" gives 11.
        out.write(digits.length());
        // Type-of-address octet: the international form when the number starts with "+", the
        // unknown/ISDN form otherwise.
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two per byte with the second digit in the high nibble, and 0xF pads an
        // odd count. For 12025550111 this gives 21 20 55 05 11 F1.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        // The protocol identifier is zero, and the next byte selects UCS-2, which matches the
        // UTF-16BE encoding of the body below.
        out.write(0x00);
        out.write(0x08);
        // Seven fixed octets fill the field that comes after the coding byte, so the user-data
        // length lands where a parser expects it.
        out.write(new byte[] {0x62, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length is in bytes, so it is twice the character count: "hello from alice" is 16
        // characters and gives 32. Only the low byte is written, so the body must fit in 255
        // bytes.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
