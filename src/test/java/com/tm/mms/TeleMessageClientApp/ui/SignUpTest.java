/*
 * Tests first-run sign-up against a local messaging server. On launch, the main screen hands on to
 * the sign-up screen, where an empty number is refused locally. A real number makes the server
 * issue a password, and a crafted SMS carrying that password goes through the app's receiver and
 * service. An unpaid account ends with the contact-operator status and stays unactivated. A paid
 * account is activated, moves to the congratulation screen and on to the main pager. deliverPdu
 * builds the raw PDU bytes that the broadcast carries.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.transaction.SmsReceiverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import messagingserver.MessagingServer;

/**
 * First start: the launcher hands on to sign-up, the number goes to the server, the password comes
 * by SMS and activates the user only when the account has paid.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private static final String NUMBER = "+12025550100";
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void unpaidAccountIsRefusedAndEmptyNumberIsNotSent() throws Exception {
        TMSignUpActivity signUp = startFromLauncher(TMSignUpActivity.class);
        TextView status = signUp.findViewById(R.id.signup_status);
        signUp.findViewById(R.id.signup_activate_button).performClick();
        // The empty-number check runs with no server call, so the status is already set when
        // performClick returns.
        assertEquals(signUp.getString(R.string.signup_empty_phone_number), status.getText().toString());

        signUpAndReceivePassword(signUp);
        // The server's answer to the password arrives later, so the status text is polled. The
        // activate button stays enabled so the user can try again.
        TestSupport.waitFor(() -> signUp.getString(R.string.sign_in_contact_operator).equals(status.getText().toString()));
        assertFalse(new BillingManager(signUp).isApplicationActivated());
        assertTrue(signUp.findViewById(R.id.signup_activate_button).isEnabled());
    }

    @Test
    public void paidAccountIsActivatedByThePasswordSms() throws Exception {
        // The paid flag is set before sign-up starts, so the server treats the account as paid
        // when the password comes back.
        server.setPaid(true);
        TMSignUpActivity signUp = startFromLauncher(TMSignUpActivity.class);
        signUpAndReceivePassword(signUp);
        // Activation happens after the SMS is handled, so it is polled rather than checked once.
        TestSupport.waitFor(() -> new BillingManager(signUp).isApplicationActivated());
        assertEquals(NUMBER, new BillingManager(signUp).getUserName());

        // The congratulation screen is the next start recorded by the sign-up screen after
        // activation.
        Intent next = shadowOf(signUp).getNextStartedActivity();
        assertEquals(CongratulationActivity.class.getName(), next.getComponent().getClassName());
        CongratulationActivity congratulation = Robolectric.buildActivity(CongratulationActivity.class, next).setup().get();
        congratulation.findViewById(R.id.start_messaging_button).performClick();
        Intent main = shadowOf(congratulation).getNextStartedActivity();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse(mainActivity.isFinishing());
        assertNotNull(mainActivity.findViewById(R.id.main_pager));
    }

    /** Starts the launcher and the activity it hands on to. */
    private <T extends Activity> T startFromLauncher(Class<T> expected) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Sends the number, then delivers the server's password SMS as the phone would. */
    private void signUpAndReceivePassword(TMSignUpActivity signUp) throws Exception {
        ((EditText) signUp.findViewById(R.id.signup_phone_number)).setText(NUMBER);
        // The wait below needs both the password on the server and the waiting status on screen.
        // Only then is the SMS delivered, so the screen is already waiting for it.
        signUp.findViewById(R.id.signup_activate_button).performClick();
        TestSupport.waitFor(() -> server.lastSignupPassword(NUMBER) != null
                && signUp.getString(R.string.signup_waiting_for_password).equals(
                ((TextView) signUp.findViewById(R.id.signup_status)).getText().toString()));

        // The intent has the shape of the platform's SMS_RECEIVED broadcast: a pdus array of raw
        // PDUs plus the 3gpp format used to parse them.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("+12025550199", "Your Password: " + server.lastSignupPassword(NUMBER))})
                .putExtra("format", "3gpp");
        signUp.sendBroadcast(sms);
        // Idling runs the registered receiver, which queues work for SmsReceiverService.
        shadowOf(Looper.getMainLooper()).idle();
        // JobIntentService's work reaches no job here: the service gets the intent the receiver queued.
        SmsReceiverService service = Robolectric.buildService(SmsReceiverService.class).create().get();
        // onHandleWork is protected, so it is reached through reflection. It is handed the same
        // broadcast intent, retargeted at the service class.
        Method onHandleWork = SmsReceiverService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, sms.setClass(signUp, SmsReceiverService.class));
        // One second of looper time lets delayed posts from the service reach the sign-up screen
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The address field holds digits only; whether there was a leading plus goes into the
        // type-of-address byte written next.
        String digits = from.replace("+", "");
        out.write(0x00); // no service centre
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes, so an 11-digit number writes 11 even though
        // it packs into 6 bytes.
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two per byte with the first digit in the low nibble. An odd count pads
        // the last high nibble with F, so digits 1,2 give 0x21 and a lone final 9 gives 0xF9.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0x00); // protocol id
        out.write(0x08); // UCS-2
        // This fixed seven-byte block fills the timestamp field of the PDU.
        out.write(new byte[] {0x62, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // UCS-2 stores each character as two big-endian bytes, so UTF-16BE gives the same bytes
        // for these characters. The length byte is the byte count: a 17-character body writes 34.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
