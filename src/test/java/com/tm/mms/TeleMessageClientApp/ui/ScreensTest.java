package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppMessages;
import com.tm.mms.TeleMessageClientApp.DeviceContacts;
import com.tm.mms.TeleMessageClientApp.PhoneMessageStore;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import messagingserver.MessagingServer;

/**
 * The screens no other test opens, each started with the intent the app starts it with: each
 * shows its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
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
    public void eachScreenShowsItsLayout() {
        Context context = TestSupport.context();
        // A fresh install shows the sign-up screen; its text links to the terms.
        Activity signUp = startedBy(startMain(), TMSignUpActivity.class);
        TextView terms = (TextView) signUp.findViewById(R.id.Terms_and_Policy);
        Spanned text = (Spanned) terms.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        Intent termsIntent = shadowOf(signUp).getNextStartedActivity();

        TestSupport.signIn(server, ME, "secret");
        PhoneMessageStore.install();
        Uri message = AppMessages.add("inbox", ALICE, "lunch at noon?", System.currentTimeMillis(), 0);
        // Starred: the locked flag of the message in the app's store.
        ContentValues star = new ContentValues();
        star.put("locked", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(UriDeclarationsMsg.TMSms.CONTENT_URI,
                ContentUris.parseId(message)), star, null, null);
        MainActivity main = startMain();
        Intent contacts = menu(main, R.id.my_contacts);
        Intent starred = menu(main, R.id.conversation_menu_view_star_message);
        // The list's search entry puts its search bar in the action bar.
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_search));
        assertNotNull(main.findViewById(R.id.edtSearch));

        Object[][] screens = {
                { termsIntent, 0, new int[] { R.id.web_view, R.id.actionbar_title } },
                // Without the contacts permission the personal tab offers to ask for it.
                { contacts, R.id.tab_personal, new int[] { R.id.request_permission_button } },
                { starred, 0, new int[] { R.id.stared_message_list } },
        };
        Activity activity = null;
        for (Object[] screen : screens) {
            activity = start((Intent) screen[0]);
            if ((Integer) screen[1] != 0) {
                activity.findViewById((Integer) screen[1]).performClick();
            }
            for (int id : (int[]) screen[2]) {
                assertNotNull(activity.getClass().getSimpleName() + " shows " + activity.getResources().getResourceEntryName(id),
                        activity.findViewById(id));
            }
        }
        // The starred message is the row of the starred screen, the last one opened.
        ListView starredList = (ListView) activity.findViewById(R.id.stared_message_list);
        TestSupport.waitFor(() -> starredList.getAdapter() != null);
        assertEquals(1, starredList.getAdapter().getCount());
        View row = starredList.getAdapter().getView(0, null, starredList);
        assertEquals("lunch at noon?", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
    }

    /** Typing in a new message's recipients field suggests the matching contacts that use the app. */
    @Test
    public void newMessageRecipientsFieldSuggestsContacts() {
        TestSupport.signIn(server, ME, "secret");
        DeviceContacts.install();
        DeviceContacts.markUsesApp(DeviceContacts.addContact("Alice Local", ALICE));
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(TestSupport.context(), 0L)).setup().get();
        RecipientsEditor recipients = compose.findViewById(R.id.recipients_editor);
        recipients.requestFocus();
        recipients.append("Ali");
        TestSupport.waitFor(() -> recipients.getAdapter().getCount() == 1);
        // Robolectric keeps the activity's window GONE, on which the field does not open its list by itself.
        recipients.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice Local", ((TextView) suggestions.getChildAt(0).findViewById(R.id.contact_group_name)).getText().toString());
    }

    private static MainActivity startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The intent the main screen's menu item starts; what the screen started by itself is passed over. */
    private static Intent menu(MainActivity main, int item) {
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // started by the screen itself
        }
        assertTrue(shadowOf(main).clickMenuItem(item));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Starts the activity this one started last, which must be of the given class. */
    private static Activity startedBy(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(next);
    }

    /** The app's next start of this activity class; what it started before is passed over. */
    private static Intent startedBy(Class<? extends Activity> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (expected.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(expected.getSimpleName() + " not started");
    }

    /** Starts the activity the intent names, as Android would. */
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
