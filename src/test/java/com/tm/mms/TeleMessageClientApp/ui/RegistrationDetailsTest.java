/*
 * Checks the registration details screen against a local messaging server, with a user signed in
 * before each test. A form submitted without a first name shows the mandatory-field error and
 * starts nothing. A complete form stores its fields in preferences, moves on to the congratulation
 * screen and reaches the server's user record. Each test has its own server, which is stopped and
 * the app process ended after it runs.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import messagingserver.MessagingServer;

/**
 * The registration details form of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationDetailsTest {

    private static final String ME = "+12025550100";
    private MessagingServer server;

    @Before
    public void setUp() {
        // Sign-in talks to this server, so the server has to be running before signIn is called.
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void emptyNameIsRefusedValidDetailsAreSavedAndSent() {
        TMRegistrationDetailsActivity details = Robolectric.buildActivity(TMRegistrationDetailsActivity.class).setup().get();
        ((TextView) details.findViewById(R.id.LastNameEditText)).setText("Levi");
        ((TextView) details.findViewById(R.id.EmailEditText)).setText("dana@example.com");
        details.findViewById(R.id.StartMessagingButton).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.errorLayout).getVisibility());
        // The expected text is the mandatory-field string, then two spaces, then the first-name
        // label, so any change to how the screen joins them breaks this check.
        assertEquals(details.getString(R.string.mandatory_field) + "  " + details.getString(R.string.first_name),
                ((TextView) details.findViewById(R.id.errorMessage)).getText().toString());
        // A refused form must not navigate, so the shadow has recorded no started activity after
        // the first click.
        assertNull(shadowOf(details).getNextStartedActivity());

        ((TextView) details.findViewById(R.id.FirstNameEditText)).setText("Dana");
        details.findViewById(R.id.StartMessagingButton).performClick();
        assertEquals("Dana", PrefManager.getStringPref(details, R.string.first_name, ""));
        assertEquals("dana@example.com", PrefManager.getStringPref(details, R.string.email, ""));
        assertEquals(CongratulationActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // The upload to the server does not finish within the click, so the test polls for the
        // email field before it reads the name fields, which are expected by then.
        TestSupport.waitFor(() -> "dana@example.com".equals(server.userField(ME, "EMAIL")));
        assertEquals("Dana", server.userField(ME, "FIRST_NAME"));
        assertEquals("Levi", server.userField(ME, "LAST_NAME"));
    }
}
