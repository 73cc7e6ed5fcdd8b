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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;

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

        main.onSearchRequested();
        Dialog searchDialog = ShadowDialog.getLatestDialog();
        SearchView field = searchDialog.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
        field.setQuery("lunch", true);

        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("lunch", search.getStringExtra(SearchManager.QUERY));

        // signed in, the screen queries the app's SMS store and hides its progress when done
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        View progress = activity.findViewById(R.id.ProgressBarLayout);
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        assertSame(searchDialog, ShadowDialog.getLatestDialog());   // no activation dialog
        assertFalse(activity.isFinishing());
    }

    @Test
    public void searchBeforeActivationShowsDialogThatClosesScreen() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.ProgressBarLayout).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_search_before_active_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Android's lookup of the searchable for an activity without its own: the application's
     * default_searchable activity and its android.app.searchable meta-data (Robolectric has none).
     */
    @Implements(SearchManager.class)
    public static class SystemSearchables extends ShadowSearchManager {
        @Override
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context context = TestSupport.context();
            String pkg = context.getPackageName();
            try {
                PackageManager pm = context.getPackageManager();
                String name = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData
                        .getString("android.app.default_searchable");
                ActivityInfo searchable = pm.getActivityInfo(new ComponentName(pkg, pkg + name), PackageManager.GET_META_DATA);
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, searchable),
                        ClassParameter.from(int.class, 0));
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
