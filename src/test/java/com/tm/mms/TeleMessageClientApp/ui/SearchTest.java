/*
 * Drives the app's search screen through Android's search flow under Robolectric, with a local
 * messaging server behind it. One test opens the system search dialog from the signed-in main
 * screen and checks the SEARCH intent that a submitted query produces. Another shows that, with no
 * user activated, the search screen shows an activation dialog that closes it. A third fills the
 * app's SMS store and contact table, then checks matching, order, opening a conversation, the
 * empty state and group titles. The SystemSearchables shadow supplies the searchable lookup the
 * dialog needs, and the search helper waits on the progress layout for each query to finish.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import messagingserver.MessagingServer;

/**
 * Android's search: a screen's onSearchRequested opens the system search dialog for the app's
 * searchable, whose query reaches SearchActivity in a SEARCH intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SystemSearchables.class)
public class SearchTest {

    private static final String ALICE = "+12025550111";
    private static final String BOB = "+12025550122";
    private static final String CAROL = "+12025550133";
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
    public void searchFromSignedInScreenOpensSearchActivityWithQuery() {
        TestSupport.signIn(server, "+12025550100", "secret");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The dialog is then taken as the latest shown dialog, so nothing else may open a dialog
        // between this call and the next line.
        main.onSearchRequested();
        Dialog searchDialog = ShadowDialog.getLatestDialog();
        // The query field is a platform view inside the system dialog, so its id is looked up by
        // name among the system resources, not through the app's R class.
        SearchView field = searchDialog.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
        // Passing true submits the query, and the submission is what makes the dialog start the
        // SEARCH intent.
        field.setQuery("lunch", true);

        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("lunch", search.getStringExtra(SearchManager.QUERY));

        // signed in, the screen queries the app's SMS store and hides its progress when done
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        View progress = activity.findViewById(R.id.ProgressBarLayout);
        // The query does not finish within setup; the progress layout turning GONE is the only
        // completion signal the test uses.
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        assertSame(searchDialog, ShadowDialog.getLatestDialog());   // no activation dialog
        assertFalse(activity.isFinishing());
    }

    @Test
    public void searchBeforeActivationShowsDialogThatClosesScreen() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();

        // Without an activated user, the progress layout is already hidden when setup returns, and
        // the latest dialog is the activation notice.
        assertEquals(View.GONE, activity.findViewById(R.id.ProgressBarLayout).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_search_before_active_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the screen happens in work posted by the button, so the main looper is idled
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchListsMatchingConversationsOpensOneAndShowsNoResults() {
        TestSupport.signIn(server, "+12025550100", "secret");
        long now = System.currentTimeMillis();
        // The dates are spaced one second apart, so the newest message is the one from the third
        // number and the oldest is the one from the first.
        receive(ALICE, "Lunch at noon?", now - 2000);
        receive(BOB, "see you tomorrow", now - 1000);
        receive(CAROL, "hi there", now);
        // The contact's name contains the query and its conversation's text does not, so this
        // conversation can only match by name.
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Carol Lunchford");
        contact.put("mobile", CAROL);
        contact.put("contact_type", 1);
        contact.put("local_raw_id", 31);
        TestSupport.context().getContentResolver().insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, contact);

        // "lunch": Alice's message and Carol's name, newest first; Bob's thread is not listed
        SearchActivity activity = search(" lunch ");
        // The query is padded with spaces and in lower case, yet it matches both the capitalised
        // message text and the capitalised contact name.
        ListView list = activity.getListView();
        assertEquals(2, list.getChildCount());
        // The first row is the newer match, titled by the contact's name rather than the number;
        // its second line is that conversation's latest message, even though that text lacks the
        // query.
        assertEquals("Carol Lunchford", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("hi there", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        // A sender with no contact entry is titled by its raw number.
        assertEquals(ALICE, ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Lunch at noon?", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.emptySearchList).getVisibility());

        // a tap opens that conversation
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals((long) Telephony.Threads.getLocalThreadId(TestSupport.context(), ALICE), compose.getLongExtra("thread_id", 0));

        // no match: the empty state
        SearchActivity none = search("zebra");
        // Each query gets a fresh activity; with no match, no rows are laid out and the
        // emptySearchList view is shown instead.
        assertEquals(0, none.getListView().getChildCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.emptySearchList).getVisibility());

        // a group's conversation is titled with the group's name, as the conversation list titles it
        server.addGroup(ALICE, "Harbor crew", null, "+12025550100", BOB);
        TestSupport.push("dialogGroupUpdate");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
        // The lower-case query matches the capitalised group name, and the single row takes the
        // group's name as its title.
        ListView groups = search("harbor").getListView();
        assertEquals(1, groups.getChildCount());
        assertEquals("Harbor crew", ((TextView) groups.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    /**
     * Builds a new SearchActivity for the query and blocks until its progress layout is GONE, so
     * the returned list already holds the results.
     */
    private static SearchActivity search(String query) {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        View progress = activity.findViewById(R.id.ProgressBarLayout);
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Writes an incoming message straight into the app's SMS inbox provider, without going through
     * the SMS receiver. The sender, text and timestamp are the ones given.
     */
    private static void receive(String from, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", date);
        TestSupport.context().getContentResolver().insert(
                CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI), values);
    }

    /**
     * Android's lookup of the searchable for an activity without its own: the application's
     * default_searchable activity and its android.app.searchable meta-data (Robolectric has none).
     */
    @Implements(SearchManager.class)
    public static class SystemSearchables extends ShadowSearchManager {
        /**
         * Reads the application's android.app.default_searchable meta-data, resolves that activity
         * with its meta-data, and builds its SearchableInfo. The component argument is ignored, so
         * every screen gets the app's searchable.
         */
        @Override
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context context = TestSupport.context();
            String pkg = context.getPackageName();
            try {
                PackageManager pm = context.getPackageManager();
                String name = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData
                        .getString("android.app.default_searchable");
                // The meta-data value is appended directly to the package name, so it must be a
                // relative class name starting with a dot. For example, ".ui.SearchActivity"
                // resolves to com.tm.mms.TeleMessageClientApp.ui.SearchActivity.
                ActivityInfo searchable = pm.getActivityInfo(new ComponentName(pkg, pkg + name), PackageManager.GET_META_DATA);
                // getActivityMetaData is not public API, so it is called through reflection with
                // the context, the resolved activity info and an int argument of 0.
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, searchable),
                        ClassParameter.from(int.class, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package or activity fails the test here instead of returning a null
                // searchable.
                throw new AssertionError(e);
            }
        }
    }
}
