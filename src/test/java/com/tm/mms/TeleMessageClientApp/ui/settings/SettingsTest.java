/*
 * Robolectric tests that drive the settings screens the way a user does: each test starts a fresh
 * messaging server and signs in, opens settings from the main screen's menu, taps preference rows
 * by key, answers dialogs, and then checks stored preferences, server state or shown
 * notifications. Activities are started by hand from the intents the screens record, because
 * Robolectric launches nothing by itself, so the main looper is idled wherever posted work must
 * finish first. Incoming messages are simulated by a push followed by running the scheduled server
 * jobs until none are left. The server field is the only state the tests share, and each test gets
 * its own.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingEnabledState;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.quicktext.QuickTextManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.ChangeDefaultSmsAppActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.SignatureActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.HintProvideAnswer;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messagingserver.MessagingServer;

/**
 * The settings screens, from the entry the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.ShadowActivityIfNeeded.class)
public class SettingsTest {

    /**
     * The system's activity manager starts what startActivityIfNeeded asks for (the quick text
     * entry uses it); Robolectric has no activity manager, so the start goes where startActivity's go.
     */
    @Implements(Activity.class)
    public static class ShadowActivityIfNeeded extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow stands for, so the override can call the
         * real startActivityForResult on it.
         */
        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
            // startActivityForResult is recorded by the activity's shadow, so
            // getNextStartedActivity sees the quick text screen like any other start.
            realActivity.startActivityForResult(intent, requestCode);
            // True tells the caller that the activity was started, so it does not fall back to
            // another path.
            return true;
        }
    }

    /**
     * The signed-in user's number, used as the recipient of every message the server is told to
     * deliver.
     */
    private static final String ME = "+15550001111";

    /**
     * Created in setUp and stopped in tearDown, so no users or messages carry over from one test
     * to the next.
     */
    private MessagingServer server;

    @Before
    public void setUp() {
        // The server has to be running before signIn, which authenticates against it.
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    /** The settings entry of the main screen's menu, and the screen it opens. */
    private static PreferenceActivity openSettings() {
        // setup() runs create, start, resume and visible, so the options menu exists before it is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets tasks the main screen posts while starting run now, so the starts they make are
        // queued before the drain below.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call removes one recorded start, so the empty body drains
        // the queue, and nextStarted then sees only what the menu click starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen started by itself
        }
        // clickMenuItem returns false when no menu item with this id handled the click.
        assertTrue(shadowOf(main).clickMenuItem(R.id.conversation_list_settings));
        return (PreferenceActivity) start(nextStarted(main, "settings"));
    }

    /** Starts the activity an intent names, as Android would. */
    private static Activity start(Intent intent) {
        return startController(intent).get();
    }

    private static ActivityController<? extends Activity> startController(Intent intent) {
        try {
            // Only explicit intents work here: a missing component throws NullPointerException,
            // and a class that is not an Activity throws ClassCastException.
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent goes to buildActivity so that getIntent() in the started screen returns
            // its extras, for example MainPrefsActivity.PREF_NAME.
            return Robolectric.buildActivity(c, intent).setup();
        } catch (ClassNotFoundException e) {
            // A component class that is not on the classpath fails the test rather than being
            // skipped.
            throw new AssertionError(e);
        }
    }

    /** The dialog the screen shows now: its text field gets the text, then its button is pressed. */
    private static void answerDialog(String text, int button) {
        // Dialogs are often shown by posted work, so the looper is idled before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was already dismissed, which stops a stale dialog from being
        // answered.
        assertTrue(dialog.isShowing());
        // Null means the dialog has no field to fill, as with a confirmation. An empty string is
        // still typed, which is how the quick text test adds an empty entry.
        if (text != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        dialog.getButton(button).performClick();
        // Idling again runs the work the button posts, such as a follow-up error dialog, before
        // the caller reads dialogs or preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this class in the tree, depth first. */
    private static <T extends View> T find(View view, Class<T> c) {
        // Depth-first, pre-order search: the view itself is checked before its children, and null
        // comes back when nothing in the tree matches.
        if (c.isInstance(view)) {
            return c.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each adapter item's text as String.valueOf gives it. For the quick text list that is the
     * text itself, so the rows compare directly with string arrays.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** The titles of the rows of a settings screen, as the user reads them. */
    private static List<String> titles(Activity activity) {
        // android.R.id.list is the ListView a PreferenceActivity shows. Every item is cast to
        // Preference, and a null title reads as "null".
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Taps the row of the preference with this key in the activity's list, as the user does. */
    private static void tap(Activity activity, String key) {
        // Matches rows by preference key, not by title. The first match wins, and items that are
        // not Preferences are passed over.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // getView builds a fresh row for the position, and performItemClick hands it to
                // the list's item click listener with the position and id, as a tap would.
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The preference with this key on a settings screen: its own, or its fragment's. */
    private static Preference findPreference(Activity screen, String key) {
        // A PreferenceActivity holds its own preferences. Any other screen is expected to have a
        // PreferenceFragment in android.R.id.content; if there is none, the cast gives null and
        // findPreference throws NullPointerException.
        if (screen instanceof PreferenceActivity) {
            return ((PreferenceActivity) screen).findPreference(key);
        }
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    /** The next start of this activity class; what was started before it is passed over. */
    private static Intent started(Class<? extends Activity> c) {
        // Reads the application's shadow, which records starts from every activity. Idling first
        // lets posted starts happen before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Starts with no component, such as implicit intents, are passed over. Every start
            // passed over is removed from the queue for good.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName())) {
                return next;
            }
        }
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    /** The next start of an activity for this action; what was started before it is passed over. */
    private static Intent started(Activity activity, String action) {
        Intent next;
        // Only starts made by this activity are read, and there is no idle here. Comparing as
        // action.equals also handles intents that have no action.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        throw new AssertionError(action + " not started");
    }

    /** Types the PIN on the keypad: positions 0-8 are the digits 1-9, 10 is 0. */
    private static void typePin(Activity pinScreen, String pin) {
        GridView keypad = (GridView) pinScreen.findViewById(R.id.gridView);
        for (char digit : pin.toCharArray()) {
            // For example '1' maps to 0, '9' to 8 and '0' to 10, so position 9 is never typed.
            int position = digit == '0' ? 10 : digit - '1';
            // No row view is passed; the position is also used as the id.
            keypad.performItemClick(null, position, position);
        }
    }

    /**
     * Takes the very next start, whatever its class, so callers must have consumed earlier starts
     * first; the label names what failed to start.
     */
    private static Intent nextStarted(Activity activity, String what) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(what + " started nothing", next);
        return next;
    }

    /** A push of this type reaches the app, as the push service would hand it over. */
    private static void push(String type) {
        // The only data is the "Type" entry. A new service is built for each push, so no state
        // carries over between pushes.
        Map<String, String> data = new HashMap<String, String>();
        data.put("Type", type);
        Robolectric.buildService(TMFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, RemoteMessage.PRIORITY_NORMAL));
    }

    /** Runs the server jobs the app scheduled, as the job scheduler would, until none is left. */
    private static void runServerJobs() {
        // A job can schedule more jobs, for example a fetch followed by its confirmation, so jobs
        // run round after round until a round runs none. The 20-round limit turns endless
        // rescheduling into a failure.
        for (int round = 0; round < 20; round++) {
            if (TestSupport.runScheduledJobs(CommunicateWithServerService.class).isEmpty()) {
                return;
            }
        }
        throw new AssertionError("server jobs keep coming");
    }

    @Test
    public void rootOpensEachSubScreen() {
        PreferenceActivity root = openSettings();
        // The exact class is checked, so a subclass of the expected screen would fail.
        assertEquals(IPPreferencesMainActivity.class, root.getClass());
        // This build has one skin, so the root lists no themes entry; the signature is edited in place.
        assertNull(root.findPreference(root.getString(R.string.pref_themes_settings)));
        assertNotNull(root.findPreference(root.getString(R.string.pref_add_signature_key)));

        // Entry, its screen, a preference it shows, and a row there whose dialog shows the view.
        Object[][] entries = {
                { R.string.pref_messages_settings, IPMessagingNewActivity.class, R.string.pref_key_sms_turn_on,
                        R.string.pref_key_maximum_mms_size_limit, android.R.id.text1 },
                { R.string.pref_notification_settings_new, MainPrefsActivity.class, R.string.pref_key_enable_notifications,
                        R.string.pref_blink_led_color_list_key, R.id.led_color },
                { R.string.pref_emgreminder_settings, MainPrefsActivity.class, R.string.pref_reminder_cb_key, 0, 0 },
                { R.string.pref_popup_settings, PopupSettingsActivity.class, R.string.pref_enable_popup_key, 0, 0 },
                { R.string.pref_forward_settings, IPAutoForwardSettingsActivity.class, R.string.pref_key_enable_auto_forward, 0, 0 },
                { R.string.pref_security_settings, AccessLockOptions.class, R.string.pin_code_option_key, 0, 0 },
                { R.string.pref_advanced_settings, AdvancedSettingsActivity.class, 0, 0, 0 },
                { R.string.pref_key_quick_text_settings, QuickTextSettingsActivity.class, 0, 0, 0 },
        };
        for (Object[] entry : entries) {
            // Each row of the table lists the root row's key, the screen it opens, a preference
            // key that screen must show, a row on that screen whose dialog is checked, and the
            // view that dialog must contain. A zero skips that check.
            tap(root, root.getString((Integer) entry[0]));
            // The previous round consumed its start, so the next recorded start belongs to this
            // tap.
            Intent intent = nextStarted(root, root.getString((Integer) entry[0]));
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            Activity screen = start(intent);
            // The Integer is unboxed before comparing with 0. For example, the advanced settings
            // entry checks only which screen it opens.
            if ((Integer) entry[2] != 0) {
                assertNotNull(screen.getClass() + " shows " + root.getString((Integer) entry[2]),
                        findPreference(screen, root.getString((Integer) entry[2])));
            }
            if ((Integer) entry[3] != 0) {
                tap(screen, root.getString((Integer) entry[3]));
                // The row's dialog is shown by posted work, so the looper is idled before
                // getLatestDialog is read.
                shadowOf(Looper.getMainLooper()).idle();
                // The dialog must contain the listed view: for the MMS size row that is
                // android.R.id.text1, and for the LED colour row it is R.id.led_color.
                assertNotNull(root.getString((Integer) entry[3]), ShadowDialog.getLatestDialog().findViewById((Integer) entry[4]));
            }
        }
    }

    @Test
    public void notificationToggleStopsNotifications() {
        NotificationManager nm = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        server.sendMessage("+15550002222", ME, "first");
        push("Get Inbox");
        // The push makes the app schedule an inbox fetch, and running the jobs delivers the first
        // message, which shows a notification.
        runServerJobs();
        assertTrue(shadowOf(nm).size() > 0);

        PreferenceActivity root = openSettings();
        tap(root, root.getString(R.string.pref_notification_settings_new));
        Activity notifications = start(nextStarted(root, "notifications"));
        tap(notifications, notifications.getString(R.string.pref_key_enable_notifications));
        // The default passed is true, so this fails unless the tap stored false.
        assertFalse(PrefManager.getBooleanPref(notifications, R.string.pref_key_enable_notifications, true));

        server.sendMessage("+15550002222", ME, "second");
        push("Get Inbox");
        runServerJobs();
        // Both messages are on the server for the user, so the missing notification comes from the
        // setting rather than from a lost message.
        assertEquals(2, server.messagesFor(ME).size());
        // Zero rather than one: the first message's notification is no longer shown either.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void reminderCountIsChosenFromTheList() {
        PreferenceActivity root = openSettings();
        // The reminder screen is MainPrefsActivity with the REMINDER extra, started directly
        // instead of through the root.
        Activity reminders = start(new Intent(root, MainPrefsActivity.class)
                .putExtra(MainPrefsActivity.PREF_NAME, MainPrefsActivity.REMINDER));
        tap(reminders, "pref_reminder_num_list");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 is the third choice in the list. Here it stores "3", and the summary then
        // reads "3" followed by the reminders string.
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", PrefManager.getStringPref(reminders, R.string.pref_reminder_num_list_key, ""));
        assertEquals("3 " + reminders.getString(R.string.reminders),
                findPreference(reminders, "pref_reminder_num_list").getSummary().toString());
    }

    @Test
    public void quickTextsAddEditDelete() {
        PreferenceActivity root = openSettings();
        tap(root, root.getString(R.string.pref_key_quick_text_settings));
        Intent intent = nextStarted(root, "quick texts");
        ActivityController<? extends Activity> screen = startController(intent);
        Activity quickTexts = screen.get();
        ListView list = (ListView) quickTexts.findViewById(R.id.ListViewQuickTextSettings);
        // The screen starts with the default quick texts from resources, in array order.
        List<String> expected = new ArrayList<String>(Arrays.asList(quickTexts.getResources().getStringArray(R.array.default_quick_text)));
        assertEquals(expected, rows(list));

        shadowOf(quickTexts).clickMenuItem(R.id.quicktext_add);
        answerDialog("Back at five.", DialogInterface.BUTTON_POSITIVE);
        shadowOf(quickTexts).clickMenuItem(R.id.quicktext_add);
        // Submitting an empty text adds no row, so only the first addition is expected.
        answerDialog("", DialogInterface.BUTTON_POSITIVE);
        expected.add("Back at five.");
        assertEquals(expected, rows(list));

        // Tapping a row opens an edit dialog for that row, and its answer replaces the text at the
        // same position.
        list.performItemClick(list.getChildAt(0), 0, 0);
        answerDialog("Call you at noon.", DialogInterface.BUTTON_POSITIVE);
        expected.set(0, "Call you at noon.");

        // The long press selects the row that the delete menu item then acts on; the listener is
        // called directly with position 1.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shadowOf(quickTexts).clickMenuItem(R.id.quicktext_delete);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        // remove(int) removes by index, so the row at position 1 goes.
        expected.remove(1);
        assertEquals(expected, rows(list));

        // The whole lifecycle runs first, so anything the screen saves as it goes away is in place
        // before the stored texts are read.
        screen.pause().stop().destroy();
        assertEquals(expected, Arrays.asList(new QuickTextManager().getAllText()));
        // The same intent is reused to open a new screen, which must show the stored list.
        Activity again = start(intent);
        assertEquals(expected, rows((ListView) again.findViewById(R.id.ListViewQuickTextSettings)));
    }

    @Test
    public void autoForwardSettingForwardsIncomingMessages() {
        String target = "+15550003333";
        // The target must be a user with a registered device before the forward is sent to it.
        server.addUser(target, "secret3");
        server.registerDevice(target);
        PreferenceActivity root = openSettings();
        tap(root, root.getString(R.string.pref_forward_settings));
        Activity forward = start(nextStarted(root, "auto forward"));

        tap(forward, forward.getString(R.string.pref_key_enable_auto_forward));
        // Turning auto-forward on asks for confirmation first.
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        tap(forward, forward.getString(R.string.pref_key_set_auto_forward_number));
        answerDialog("not a number!", DialogInterface.BUTTON_POSITIVE);
        // After the idle in answerDialog, the latest dialog is the error for the invalid number.
        assertEquals(forward.getString(R.string.ilegal_auto_forward_number),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The invalid number is not stored.
        assertEquals("", PrefManager.getStringPref(forward, R.string.pref_key_set_auto_forward_number, ""));
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        tap(forward, forward.getString(R.string.pref_key_set_auto_forward_number));
        answerDialog(target, DialogInterface.BUTTON_POSITIVE);
        assertTrue(PrefManager.getBooleanPref(forward, R.string.pref_key_enable_auto_forward, false));
        assertEquals(target, PrefManager.getStringPref(forward, R.string.pref_key_set_auto_forward_number, ""));

        server.sendMessage("+15550002222", ME, "meet at noon");
        push("Get Inbox");
        runServerJobs();
        // The forward need not be done when the jobs return, so waitFor gives it time to reach the
        // server.
        TestSupport.waitFor(() -> !server.messagesFor(target).isEmpty());
        // A forward carries the original sender on its first line, then "Fwd: " and the original
        // text.
        assertEquals("Sender:+15550002222\nFwd: meet at noon", server.messagesFor(target).get(0).text);
    }

    @Test
    public void signatureIsAddedToSentMessages() {
        String target = "+15550003333";
        server.addUser(target, "secret3");
        server.registerDevice(target);
        PreferenceActivity root = openSettings();
        tap(root, root.getString(R.string.pref_add_signature_key));
        // The signature is typed into a dialog on the root screen itself, with no separate screen.
        answerDialog("-- Dana", DialogInterface.BUTTON_POSITIVE);

        Activity signature = start(new Intent(root, SignatureActivity.class));
        // The signature screen shows the text stored through the root dialog.
        assertEquals("-- Dana", ((EditText) signature.findViewById(R.id.enterSignatureEditText)).getText().toString());
        signature.findViewById(R.id.alwaysRadioButton).performClick();
        assertEquals(signature.getString(R.string.signature_is_added_always),
                ((TextView) signature.findViewById(R.id.radioButtonExplanation)).getText().toString());

        // The message this flavour sends by itself: the auto-forward.
        PrefManager.setBooleanPref(root, R.string.pref_key_enable_auto_forward, true);
        // Auto-forward is switched on through the preferences directly, because the forward is the
        // message that gets the signature.
        PrefManager.setStringPref(root, R.string.pref_key_set_auto_forward_number, target);
        server.sendMessage("+15550002222", ME, "first");
        push("Get Inbox");
        runServerJobs();
        TestSupport.waitFor(() -> !server.messagesFor(target).isEmpty());
        // The signature follows the forwarded text on its own line.
        assertEquals("Sender:+15550002222\nFwd: first\n-- Dana", server.messagesFor(target).get(0).text);
    }

    @Test
    public void pinIsSetChangedAndTurnedOff() {
        ServerSettings settings = ServerSettings.getInstance(TestSupport.context());
        PreferenceActivity root = openSettings();
        tap(root, root.getString(R.string.pref_security_settings));
        ActivityController<? extends Activity> controller = startController(started(AccessLockOptions.class));
        Activity security = controller.get();
        assertFalse(security.isFinishing());
        String pinKey = security.getString(R.string.pin_code_option_key);
        assertEquals(security.getString(R.string.turn_pin_code_on), findPreference(security, pinKey).getTitle());
        assertNull(findPreference(security, security.getString(R.string.set_cancel_pincode_option_key)));

        tap(security, pinKey);
        // Each start of PinCodeTextFieldActivity is one entry: the first takes the PIN and the
        // second confirms it, so typing the same PIN on both stores it.
        typePin(start(started(PinCodeTextFieldActivity.class)), "1234");
        typePin(start(started(PinCodeTextFieldActivity.class)), "1234");
        assertEquals("1234", settings.getPINCode());
        // The hint comes next, before the PIN can be changed.
        tap(security, pinKey);
        ListView questions = (ListView) start(started(ChooseHintListActivity.class)).findViewById(R.id.list);
        // The first question is chosen by clicking its row view, not through the list's item
        // click.
        questions.getAdapter().getView(0, null, questions).performClick();
        Activity answer = start(started(HintProvideAnswer.class));
        ((EditText) answer.findViewById(R.id.passwordEditText)).setText("Rex");
        // The accept menu item stores the typed answer as the hint.
        shadowOf(answer).clickMenuItem(R.id.accept);
        assertEquals("Rex", settings.getHint());

        // The screen is paused and resumed, as on returning from the PIN screens, before its title
        // is checked.
        controller.pause().resume();
        assertEquals(security.getString(R.string.change_pin_code), findPreference(security, pinKey).getTitle());
        tap(security, pinKey);
        typePin(start(started(PinCodeTextFieldActivity.class)), "5678");
        typePin(start(started(PinCodeTextFieldActivity.class)), "5678");
        assertEquals("5678", settings.getPINCode());

        // Turning the PIN off clears both the PIN and the hint and closes the security screen.
        tap(security, security.getString(R.string.set_cancel_pincode_option_key));
        assertEquals("", settings.getPINCode());
        assertEquals("", settings.getHint());
        assertFalse(CommonUtils.isPincodeEnabled(security));
        assertTrue(security.isFinishing());
    }

    @Test
    public void defaultSmsAppSwitch() {
        Context context = TestSupport.context();
        CommonUtils app = CommonUtils.getInstance(context);
        PreferenceActivity root = openSettings();
        // Every screen this flavour shows keeps the app to secure messages only, popups off.
        assertTrue(app.onlyIpMessaing());
        // The defaults passed are true, so each check fails unless false was stored.
        assertFalse(PrefManager.getBooleanPref(context, R.string.pref_key_sms_turn_on, true));
        assertFalse(PrefManager.getBooleanPref(context, R.string.pref_enable_popup_key, true));
        assertFalse(DefaultMessagingManager.getInstance(context).getMessagingState().allowAppActivation());

        ActivityController<? extends Activity> choice = startController(new Intent(root, ChangeDefaultSmsAppActivity.class));
        // Choosing secure messages only closes the chooser and sets show_once.
        choice.get().findViewById(R.id.telemessage_only).performClick();
        assertTrue(choice.get().isFinishing());
        assertTrue(PrefManager.getBooleanPref(context, R.string.show_once, false));

        tap(root, root.getString(R.string.pref_messages_settings));
        Activity messaging = start(started(IPMessagingNewActivity.class));
        // each entry once, and none that opens nothing (the root opens quick texts and auto forward)
        assertEquals(List.of("General", "Use as default SMS app", "Signature", "SMS fallback", "Enter key",
                "Multimedia messages", "Maximum MMS size"), titles(messaging));
        tap(messaging, messaging.getString(R.string.pref_key_sms_turn_on));
        // The request must name this app's package so the system dialog offers it as the default.
        Intent request = started(messaging, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        assertEquals(context.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // The user makes the app the default SMS app in the system's dialog.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        assertTrue(DefaultMessagingManager.getInstance(context).getMessagingState() instanceof DefaultMessagingEnabledState);
        ActivityController<? extends Activity> again = startController(new Intent(root, ChangeDefaultSmsAppActivity.class));
        // Once the app is the default, the chooser finishes straight away.
        assertTrue(again.get().isFinishing());
        // This flavour still sends secure messages only.
        startController(new Intent(root, IPMessagingNewActivity.class));
        assertTrue(app.onlyIpMessaing());
        assertFalse(PrefManager.getBooleanPref(context, R.string.pref_key_sms_turn_on, true));
    }
}
