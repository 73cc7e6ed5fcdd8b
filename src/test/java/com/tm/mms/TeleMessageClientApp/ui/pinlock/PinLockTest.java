/*
 * Tests the PIN lock of a signed-in user against a local messaging server. The first test turns on
 * the PIN preference and walks the screens the main screen starts in turn: setting and confirming
 * a PIN, then choosing a hint question and answer. It then shows that, after a pause longer than
 * the inactivity time, the content is hidden and the PIN is asked for on resume. The second test
 * seeds a PIN and hint, then enters three wrong PINs to reach the hint question. Three wrong
 * answers follow, and their result is fed back to the PIN screen, which locks the app. next and
 * press drive the started screens and the keypad.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import messagingserver.MessagingServer;

/**
 * The PIN lock of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "+12025550100", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void pinAndHintSetThenAskedForAfterTheBackgroundTimeout() throws Exception {
        // What the PIN option of the security settings stores.
        PrefManager.setBooleanPref(TestSupport.context(), R.string.pref_user_enable_pincode, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The controller is kept, not just the activity, so the same main screen can be paused and
        // resumed later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();

        // With the preference on and no PIN stored, launching the main screen starts PIN entry
        // right away.
        PinCodeTextFieldActivity set = next(main.get(), PinCodeTextFieldActivity.class);
        press(set.findViewById(R.id.gridView), "1357");
        // Four digits on the first screen start a second PIN screen for confirmation. A matching
        // entry stores the PIN and finishes that screen.
        PinCodeTextFieldActivity confirm = next(set, PinCodeTextFieldActivity.class);
        press(confirm.findViewById(R.id.gridView), "1357");
        assertEquals("1357", ServerSettings.getInstance(confirm).getPINCode());
        assertTrue(confirm.isFinishing());

        // Hint setup is started only on the next resume, once a PIN exists.
        main.pause().resume();
        ChooseHintListActivity choose = next(main.get(), ChooseHintListActivity.class);
        ListView questions = choose.findViewById(R.id.list);
        // Position 2 is the third question. That index is what gets stored, and the answer screen
        // shows that question as its header.
        questions.getAdapter().getView(2, null, questions).performClick();
        HintProvideAnswer answer = next(choose, HintProvideAnswer.class);
        assertEquals("In which city were you born?", ((TextView) answer.findViewById(R.id.pinLockHeaderTextView)).getText());
        ((TextView) answer.findViewById(R.id.passwordEditText)).setText("Haifa");
        // The save handler is called directly, with no view passed.
        answer.rightButtonClick(null);
        assertEquals("Haifa", ServerSettings.getInstance(answer).getHint());
        assertEquals(2, ServerSettings.getInstance(answer).getChooseHintIndex());

        // A quick pause and resume, well inside the inactivity time, must start nothing.
        main.pause().resume();
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        // The test sleeps one second past INACTIVITY_TIME in real time, then idles the main looper
        // so the pending work runs. The content is hidden while the screen is in the background.
        Thread.sleep(ActivityHelperBase.INACTIVITY_TIME + 1000);
        shadowOf(Looper.getMainLooper()).idle();
        View content = main.get().findViewById(android.R.id.content);
        assertEquals(View.INVISIBLE, content.getVisibility());
        main.resume();
        // Resuming after the timeout starts the PIN screen. The right PIN finishes it and makes
        // the content visible again.
        PinCodeActivity pin = next(main.get(), PinCodeActivity.class);
        press(pin.findViewById(R.id.gridView), "1357");
        assertTrue(pin.isFinishing());
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void wrongPinsLeadToTheHintQuestionAndWrongAnswersToTheLock() {
        Context context = TestSupport.context();
        // The PIN, the hint answer and the question index are written directly, which skips the
        // setup screens.
        ServerSettings.getInstance(context).setPINCode(context, "1357");
        ServerSettings.getInstance(context).setHint(context, "Haifa");
        ServerSettings.getInstance(context).setChooseHintIndex(context, 2);
        PinCodeActivity pin = Robolectric.buildActivity(PinCodeActivity.class).setup().get();
        TextView attempts = pin.findViewById(R.id.pinLockAttempTextView);
        // Each wrong PIN changes the attempt text; the third wrong PIN starts the hint question
        // instead.
        press(pin.findViewById(R.id.gridView), "1111");
        assertEquals(pin.getString(R.string.falied_hint_attempt), attempts.getText().toString());
        press(pin.findViewById(R.id.gridView), "2222");
        assertEquals(pin.getString(R.string.falied_hint_attempt2), attempts.getText().toString());
        press(pin.findViewById(R.id.gridView), "3333");

        Intent hintIntent = shadowOf(pin).getNextStartedActivity();
        HintProvideAnswer hint = Robolectric.buildActivity(HintProvideAnswer.class, hintIntent).setup().get();
        assertEquals("In which city were you born?", ((TextView) hint.findViewById(R.id.pinLockHeaderTextView)).getText());
        // Three wrong answers end the hint screen with the incorrect-password result code.
        for (String wrong : new String[] {"Paris", "Rome", "Oslo"}) {
            ((TextView) hint.findViewById(R.id.passwordEditText)).setText(wrong);
            hint.rightButtonClick(null);
        }
        assertEquals(PinCodeActivity.PinCodeActivity_Incorrect_Password, shadowOf(hint).getResultCode());

        // The hint screen's result is passed to the PIN screen through its shadow, as on return
        // from the hint screen. The PIN screen then locks the app and records the lock time.
        shadowOf(pin).receiveResult(hintIntent, shadowOf(hint).getResultCode(), null);
        assertTrue(ServerSettings.getInstance(context).getLockedApplication());
        long lockedAt = PrefManager.getLongPref(context, R.string.lock_screen_value, 0);
        // The recorded lock time must be recent, less than IPLOCKTIME before now.
        assertTrue(System.currentTimeMillis() - lockedAt < PinCodeActivity.IPLOCKTIME);
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        assertEquals(pin.getString(R.string.incorrect_pin_code_locked), shadowOf(lock).getMessage().toString());
    }

    /** Starts the activity that from started last, which must be of the given class. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The recorded start is read, and the activity is built from that exact intent, extras
        // included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Taps the keys of the PIN pad: 1-9 at positions 0-8, 0 at 10. */
    private static void press(GridView pad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Keys 1 to 9 sit at positions 0 to 8 and key 0 at position 10, so '7' taps position
            // 6. Position 9 is never tapped.
            int position = digit == '0' ? 10 : digit - '1';
            pad.performItemClick(pad.getAdapter().getView(position, null, pad), position, position);
        }
        // Idling runs whatever the taps posted, so the next screen or the finish is recorded
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
