/*
 * Feeds a CDMA emergency alert into the app as an SMS_DELIVER broadcast, then checks it in the
 * app's CMAS table and in MainActivity's conversation list. alertPdu builds the PDU: Bits packs
 * the bearer data field by field, most significant bit first, and a DataOutputStream wraps it with
 * the envelope and a bearer-data length prefix. After the broadcast, the main looper must idle and
 * QueuedWork must run SmsReceiverService before the provider query and the screen can see the
 * alert.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.QueuedWork;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.SmsReceiverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import messagingserver.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class CmasAlertTest {

    private static final String ME = "+12025550100";
    /**
     * This alert class is written into the PDU both in the envelope and in the CMAS record. It is
     * expected back in class_type and shown with the cmas_extreme label.
     */
    private static final int EXTREME_ALERT = 0x1001;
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

    /** A CDMA emergency alert arrives as an SMS: its alert record is kept, and the conversation list shows it. */
    @Test
    public void cellBroadcastAlertShowsInTheConversationList() throws Exception {
        Context context = TestSupport.context();
        // The app is made the default SMS package and its SMS preference is switched on, both
        // before the delivery broadcast is sent.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        PrefManager.setBooleanPref(context, R.string.pref_key_sms_turn_on, true);
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] {alertPdu(EXTREME_ALERT, "Flood warning")}).putExtra("format", "3gpp2"));
        shadowOf(Looper.getMainLooper()).idle();
        // run returns the number of queued jobs it ran, so 1 means exactly the job queued by this
        // broadcast.
        assertEquals(1, QueuedWork.run(SmsReceiverService.class));

        try (Cursor c = context.getContentResolver().query(TMAppContentProvider.CMAS_CONTENT_URI,
                new String[] {"class_type", "alert_text"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(EXTREME_ALERT, c.getInt(0));
            assertEquals("Flood warning", c.getString(1));
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RecyclerView list = main.findViewById(R.id.ConversationListView);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // The row's from field shows the alert's label instead of an address, and its subject
        // shows the alert text.
        assertEquals(main.getString(R.string.cmas_extreme), ((TextView) list.getChildAt(0).findViewById(R.id.from)).getText().toString());
        assertEquals("Flood warning", ((TextView) list.getChildAt(0).findViewById(R.id.subject)).getText().toString());
    }

    /**
     * A CDMA broadcast SMS (3GPP2 C.S0015) as the phone serializes it: the envelope, then bearer
     * data with the message id and the CMAS user data (alert text and an expiry in 2099), whose
     * field count is that of all its octets: the protocol version and the records.
     */
    private static byte[] alertPdu(int alertClass, String text) throws IOException {
        Bits bearer = new Bits();
        // This is the message-id subparameter with a declared length of 3. Its fields of 4 + 16 +
        // 1 + 3 = 24 bits fill exactly those 3 octets.
        bearer.put(8, 0).put(8, 3).put(4, 2).put(16, 0x1234).put(1, 0).put(3, 0);
        // Latin-1 gives one octet per character, and String.getBytes replaces characters outside
        // it with '?'.
        byte[] latin = text.getBytes(StandardCharsets.ISO_8859_1);
        // userDataBytes counts the whole user-data subparameter: 13 bits of encoding and count,
        // then 16 + len octets of protocol version and records, then the 3 padding bits that
        // toBytes adds, 144 + 8·len bits in all. For "Flood warning" (13 octets) that is 31, with
        // a field count of 29.
        int userDataBytes = 18 + latin.length;
        bearer.put(8, 1).put(8, userDataBytes).put(5, 0).put(8, userDataBytes - 2).put(8, 0);
        // Record 0 declares len + 1 octets. These cover the 5-bit encoding, the len text octets,
        // and the 3 padding bits written after the loop.
        bearer.put(8, 0).put(8, latin.length + 1).put(5, 8);
        for (byte b : latin) {
            bearer.put(8, b & 0xFF);
        }
        bearer.put(3, 0);
        // Record 2 declares 10 octets: the 16-bit field (2 octets), the alert class, and seven
        // expiry octets.
        bearer.put(8, 2).put(8, 10).put(16, 1).put(8, alertClass & 0xFF).put(8, 99).put(8, 12).put(8, 31)
                .put(8, 0).put(8, 0).put(8, 0).put(8, 0);
        byte[] bearerData = bearer.toBytes();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes each int as 4 big-endian bytes. The third int repeats
        // alertClass.
        out.writeInt(1);
        out.writeInt(4098);
        out.writeInt(alertClass);
        out.write(new byte[] {0, 0, 0, 0, 0});
        out.writeInt(0);
        out.write(new byte[] {0, 0, 0});
        // The length prefix tells the reader where the bearer data ends.
        out.writeInt(bearerData.length);
        out.write(bearerData);
        return bytes.toByteArray();
    }

    /** Bits written most significant first. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        /**
         * Appends the low `bits` bits of value, highest first, and ignores any higher bits. For
         * example, put(4, 2) adds 0, 0, 1, 0. Every eighth bit flushes current as one byte.
         */
        Bits put(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        /**
         * A partial last byte is padded with zero bits. For example, 3 pending bits get put(5, 0),
         * which completes the byte. With no pending bits, nothing is added.
         */
        byte[] toBytes() {
            if (count > 0) {
                put(8 - count, 0);
            }
            return out.toByteArray();
        }
    }
}
