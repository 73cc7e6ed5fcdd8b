/*
 * Drives sign-up, activation and the login check of BillingManager against a MessagingServer
 * started fresh for each test, whose paid flag decides whether the server lets the user in. setUp
 * points the app at that server before anything sends a request. tearDown stops it and calls
 * TestSupport.endProcess, so that credentials and singletons left by one test do not reach the
 * next. Two helpers carry each test. One types the number into TMSignUpActivity, reads the
 * password the server generated, and stores it where the activation SMS would. The other calls
 * checkLogin and passes the listener's answer to onCheckActivationFinish.
 */
package com.tm.mms.TeleMessageClientApp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.TMSignUpActivity;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import messagingserver.MessagingServer;

/**
 * Sign-up and activation against the server stand-in, whose billing side has not been paid until
 * the test pays it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivationTest {

    /**
     * Every test signs up or signs in with this one number; the server keys its users and
     * generated passwords by it.
     */
    private static final String ME = "+12025550100";
    private MessagingServer server;

    @Before
    public void setUp() {
        // startServer writes the server's URL into the base_url setting and Definitions, so this
        // must run before any screen or BillingManager is created and sends a request.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Drops TMCredentialsStore and the other singletons and waits for the app's threads, so
        // the stored user and password do not leak into the next test.
        TestSupport.endProcess();
    }

    @Test
    public void activationIsRefusedUntilPaidThenStoresTheCredentials() {
        Context context = TestSupport.context();
        TMSignUpActivity screen = Robolectric.buildActivity(TMSignUpActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.signup_status);

        // First attempt while the server is still unpaid: it must be refused.
        String refusedPassword = signUpWithTheSmsPassword(screen);
        // The button becomes enabled again once the refused attempt has finished, so the
        // assertions after this see its final state.
        TestSupport.waitFor(() -> screen.findViewById(R.id.signup_activate_button).isEnabled());
        assertEquals(context.getString(R.string.sign_in_contact_operator), status.getText().toString());
        assertFalse(new BillingManager(context).isApplicationActivated());
        assertNull(TMCredentialsStore.getInstance().password(context));

        // From here the same number is activated; nothing else is reset between the two attempts.
        server.setPaid(true);
        String password = signUpWithTheSmsPassword(screen);
        TestSupport.waitFor(() -> new BillingManager(context).isApplicationActivated());
        // The server makes a new password for each sign-up, so the stored one must be the second,
        // not the refused one.
        assertTrue(!password.equals(refusedPassword));
        assertEquals(ME, TMCredentialsStore.getInstance().userName(context));
        assertEquals(password, TMCredentialsStore.getInstance().password(context));
        // A successful activation leaves the screen having started CongratulationActivity.
        assertEquals(CongratulationActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidCheckLoginKeepsTheUserWithin45DaysThenWipesTheCredentials() {
        Context context = TestSupport.context();
        TestSupport.signIn(server, ME, "secret");

        // The server is unpaid, yet the last successful authentication is recent, so the answer is
        // a connection error and the user stays activated.
        assertEquals(BillingManager.NO_CONNECTION_ERROR, checkLoginAsTheConversationListDoes());
        assertTrue(new BillingManager(context).isApplicationActivated());

        // 46 days back is 46 × 86,400,000 = 3,974,400,000 ms, one day past the 45-day limit; the
        // 46L keeps this from overflowing int, whose maximum is 2,147,483,647.
        PrefManager.setLongPref(context, R.string.signin_last_authentication_success_key,
                System.currentTimeMillis() - 46L * 24 * 60 * 60 * 1000);
        // Past the limit the same unpaid answer blocks the user: activation is cleared and the
        // stored password wiped.
        assertEquals(BillingManager.STATUS_BLOCK_USER_AUTHENTICATION, checkLoginAsTheConversationListDoes());
        assertFalse(new BillingManager(context).isApplicationActivated());
        assertNull(TMCredentialsStore.getInstance().password(context));
    }

    @Test
    public void checkLoginWhileOfflineIsANoConnectionErrorAndKeepsTheUser() {
        Context context = TestSupport.context();
        TestSupport.signIn(server, ME, "secret");
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Offline gives the same code as the unpaid answer, but the user and the password "secret"
        // are kept.
        assertEquals(BillingManager.NO_CONNECTION_ERROR, checkLoginAsTheConversationListDoes());
        assertTrue(new BillingManager(context).isApplicationActivated());
        assertEquals("secret", TMCredentialsStore.getInstance().password(context));
    }

    /** checkLogin with the stored credentials; its answer goes through onCheckActivationFinish. */
    private int checkLoginAsTheConversationListDoes() {
        // Holds the listener's answer so the waitFor lambda can poll for it while waitFor runs the
        // main looper.
        AtomicReference<BillingResponseObj> answer = new AtomicReference<>();
        BillingManager billing = new BillingManager(TestSupport.context(), new BillingListener() {
            @Override
            public void onBillingCheckLoginFinished(BillingResponseObj responseObj) {
                answer.set(responseObj);
            }
        });
        // Uses the credentials signIn stored; the answer arrives later through
        // onBillingCheckLoginFinished.
        billing.checkLogin(billing.getUserName(), billing.getPassword());
        TestSupport.waitFor(() -> answer.get() != null);
        // onCheckActivationFinish turns the answer into the status code, and it is this call whose
        // effects (keeping or wiping the credentials) the tests check afterwards.
        return billing.onCheckActivationFinish(answer.get());
    }

    /**
     * Empty bodies for every callback, so the anonymous subclass above overrides only the one it
     * needs.
     */
    private static class BillingListener implements IBillingRequestsListener {
        public void onBillingSignUpFinished(BillingResponseObj responseObj) { }
        public void onBillingCheckLoginFinished(BillingResponseObj responseObj) { }
        public void onBillingUpdateFinished(BillingResponseObj responseObj) { }
        public void onBillingSilentUpdatePasswordFinished(BillingResponseObj responseObj) { }
        public void onBillingResetPasswordFinished(BillingResponseObj responseObj) { }
        public void onBillingActivateUserFinished(BillingResponseObj responseObj) { }
    }

    /** Sends the number; the password the server made arrives as the activation SMS stores it. */
    private String signUpWithTheSmsPassword(TMSignUpActivity screen) {
        ((EditText) screen.findViewById(R.id.signup_phone_number)).setText(ME);
        // Sends the sign-up request for the typed number.
        screen.findViewById(R.id.signup_activate_button).performClick();
        TextView status = screen.findViewById(R.id.signup_status);
        // This status means the server has answered and generated a password for the number.
        TestSupport.waitFor(() -> status.getText().toString().equals(screen.getString(R.string.signup_waiting_for_password)));
        String password = server.lastSignupPassword(ME);
        // The same preference the activation SMS writes its password to.
        PrefManager.setStringPref(TestSupport.context(), R.string.signin_sms_password_key, password);
        // Advances the main looper's clock by one second and runs the tasks due in that time;
        // callers then wait for the outcome of the activation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return password;
    }
}
