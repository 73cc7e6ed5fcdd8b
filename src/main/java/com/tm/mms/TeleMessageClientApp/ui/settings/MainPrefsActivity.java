/*
 * Hosts a single settings fragment chosen by an integer extra and adds a toolbar with an up
 * button. onCreate reads PREF_NAME from the launching intent, maps it to one of nine preference
 * fragments and places that fragment in the content view. The IActivity methods mostly delegate to
 * an ActivityHelper. A settings-changed background event swaps in a fresh main fragment when this
 * instance shows the main page.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

public class MainPrefsActivity extends ActivityBase implements IActivity {

    /**
     * Page selectors passed under the PREF_NAME extra. Each value from 1 to 9 maps to one fragment
     * in onCreate, e.g. SECURITY (7) maps to PreferencesSecurityFragment.
     */
    public static final int MAIN = 1;
    public static final int POPUP = 2;
    public static final int NOTIFICATION = 3;
    public static final int REMINDER = 4;
    public static final int FORWARD = 5;
    public static final int MESSAGES = 6;
    public static final int SECURITY = 7;
    public static final int OTHER = 8;
    public static final int CALLBACK = 9;
    /**
     * Used as the intent extra key for the page selector, both here and in launching activities
     * such as IPPreferencesMainActivity.
     */
    public static String PREF_NAME = "pref";
    public ActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_toolbar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTheme(R.style.SettingsFragmentStyle);

        helper = new ActivityHelper(this);

        // The launching intent must carry extras with an int under PREF_NAME.
        Bundle data = getIntent().getExtras();
        int pref = data.getInt(PREF_NAME);
        Fragment fragment = null;
        switch (pref) {
            case MainPrefsActivity.MAIN:
                fragment = new PreferencesMainFragment();
                break;
            case MainPrefsActivity.POPUP:
                fragment = new PreferencesPopupFragment();
                break;
            case MainPrefsActivity.NOTIFICATION:
                fragment = new PreferencesNotificationFragment();
                break;
            case MainPrefsActivity.REMINDER:
                fragment = new ReminderNotificationFragment();
                break;
            case MainPrefsActivity.FORWARD:
                fragment = new PreferencesForwardFragment();
                break;
            case MainPrefsActivity.MESSAGES:
                fragment = new PreferencesMessagesFragment();
                break;
            case MainPrefsActivity.SECURITY:
                fragment = new PreferencesSecurityFragment();
                break;
            case MainPrefsActivity.OTHER:
                fragment = new PreferencesOtherFragment();
                break;
            case MainPrefsActivity.CALLBACK:
                fragment = new PreferencesCallbackFragment();
                break;

            default:
                break;
        }

        // Replacing rather than adding means any fragment already in android.R.id.content is
        // swapped out, e.g. one restored after a configuration change.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // handleActionBar declares Exception, so failures are only printed and the page still
        // opens.
        try {
            handleActionBar();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void handleActionBar() throws Exception {

        // enable the "up" button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeBackButtonColor("#000000");
    }

    public void setTitle(String screenTitle) {

        if (!TextUtils.isEmpty(screenTitle)) {

        }

    }

    @Override
    public void handleSettingsChanged(int settingsFieldsChanged) {

    }

    @Override
    public void handleMessageDeleted(String sConversationIdsDeleted) {

    }

    @Override
    public ActivityHelper getActivityHelper() {

        return helper;
    }

    @Override
    public boolean showSearchScreen() {

        return false;
    }

    @Override
    public boolean registerBackgroundEvent() {

        return true;
    }

    @Override
    public void handleBackgroundEvent(final int eventId, Bundle bundle) {

        // RESET_MAIN_SETTINGS_PAGE: settings changed event, reload the main settings screen
        if (eventId == IActivity.RESET_MAIN_SETTINGS_PAGE) {
            // Only an instance showing the MAIN page reloads; other pages ignore the event.
            // commitAllowingStateLoss lets the swap happen even if the event arrives after the
            // activity's state was saved.
            if (getIntent().getExtras().getInt(PREF_NAME) == MAIN) {
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new PreferencesMainFragment())
                        .commitAllowingStateLoss();
            }
            return;
        }
        // Other events go to the base class with a null bundle; the received bundle is not passed
        // on.
        super.handleBackgroundEvent(eventId, null);
    }

    @Override
    public void onUserInteraction() {

        super.onUserInteraction();
        // Forwards each user interaction to the helper after the framework's own handling.
        helper.onUserInteraction();
    }

    @Override
    public void handleIpOnly() {

        helper.handleIpOnly();

    }

    @Override
    public boolean onSearchRequested() {

        return helper.onSearchRequested();
    }
}
