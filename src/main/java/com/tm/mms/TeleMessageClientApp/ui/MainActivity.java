/*
 * Checks activation first; when that fails, it starts sign-up and finishes before any view or
 * field is set up. Otherwise it builds the pager from the conversation list plus an optional
 * call-history fragment. Page changes and the floating button go to whichever fragment implements
 * ImainFragments, and the menu is rebuilt on each page change. Menu, Back and background events
 * are forwarded to the tab-0 list, which is looked up through the pager adapter each time. Because
 * onCreate can return early, the later methods check their fields for null first.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsSpinnerActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. A user who is not signed in is sent to sign-up. Otherwise it shows the tabs of
 * MainActivityPagerAdapter: the conversation list, and the call history when the flavour has one.
 * The options menu is the conversation list's; this activity adds the search item and hands the
 * menu and the Back key to the list for its selection mode and search.
 */
public class MainActivity extends ActivityBase {

    private static final String TAG = "MainActivity";

    /**
     * Tab positions as onCreate fills the adapter: the list is always added first, and call
     * history, when present, second.
     */
    public static final int CONVERSATION_FRAGMENT_IND = 0;
    public static final int CALL_HISTORY_FRAGMENT_IND = 1;

    private CoordinatorLayout mMainLayout;
    private AppBarLayout mAppBarLayout;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private MainActivityPagerAdapter mMainActivityPagerAdapter;
    /**
     * The search item of the menu built last; onCreateOptionsMenu replaces it and hands the same
     * object to the list.
     */
    private MenuItem mSearchAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before setContentView, so on failure the views and the adapter stay null.
        // onResume and the methods below check for that.
        if (!new BillingManager(this).isApplicationActivated()) {
            Log.d(TAG, "not activated, starting sign-up");
            startActivity(new Intent(this, TMSignUpActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        mMainLayout = (CoordinatorLayout) findViewById(R.id.main_coordinator);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.main_app_bar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // The list must go in first: CONVERSATION_FRAGMENT_IND is 0, and getConversationList looks
        // there.
        fragments.add(ConversationListActivity.getInstance());
        titles.add(getString(R.string.chats));
        // A null result leaves a single tab, so CALL_HISTORY_FRAGMENT_IND has no page; onResume
        // checks getCount before using it.
        Fragment callHistory = WebRtcHelper.getCallHistoryFragment(this);
        if (callHistory != null) {
            fragments.add(callHistory);
            titles.add(getString(R.string.call));
        }
        mMainActivityPagerAdapter = new MainActivityPagerAdapter(getSupportFragmentManager(), fragments, titles);

        mViewPager = (ViewPager) findViewById(R.id.main_pager);
        mViewPager.setAdapter(mMainActivityPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The fragment is read from the adapter each time, because instantiateItem may
                // have put a restored instance in place of the one built in onCreate.
                Fragment fragment = mMainActivityPagerAdapter.getFragment(position);
                if (fragment instanceof ImainFragments) {
                    ((ImainFragments) fragment).updateToolbarBehaviour();
                }
                // Rebuilds the options menu so that onPrepareOptionsMenu runs again for the tab
                // now shown.
                invalidateOptionsMenu();
            }
        });
        mTabLayout = (TabLayout) findViewById(R.id.main_tabs);
        mTabLayout.setupWithViewPager(mViewPager);

        FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.main_action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page is read on each tap, so the button does what the visible tab
                // defines; a tab that is not an ImainFragments ignores it.
                Fragment fragment = mMainActivityPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (fragment instanceof ImainFragments) {
                    ((ImainFragments) fragment).actionButtonClicked(MainActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null when onCreate went to sign-up; there is nothing to refresh.
        if (mMainActivityPagerAdapter == null) {
            return;
        }
        WebRtcHelper.showSnackBar(mMainLayout, mMainActivityPagerAdapter);
        // With one tab getCount is 1, which is not above 1, so no badge is set on a tab that does
        // not exist.
        if (mMainActivityPagerAdapter.getCount() > CALL_HISTORY_FRAGMENT_IND) {
            setBadged(CALL_HISTORY_FRAGMENT_IND, WebRtcHelper.getCountNotViewsMissCalls(this));
        }
    }

    @Override
    public void handleActionBar() throws Exception {
        // The action bar can be null, for example when onCreate left for sign-up before
        // setSupportActionBar ran.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_label);
        }
    }

    /**
     * The title the list sets on leaving selection mode stays.
     */
    @Override
    protected void setStarredMessageTitle() {
    }

    /**
     * Shows count next to the title of the tab at tabIndex; 0 shows the title alone.
     */
    public void setBadged(int tabIndex, int count) {
        if (mTabLayout == null) {
            return;
        }
        TabLayout.Tab tab = mTabLayout.getTabAt(tabIndex);
        if (tab == null) {
            return;
        }
        // The base title comes from the adapter, not from the tab, so repeated calls do not stack
        // counts. For a title T and count 3 the tab reads "T (3)", and a later 0 restores "T".
        CharSequence title = mMainActivityPagerAdapter.getPageTitle(tabIndex);
        tab.setText(count > 0 ? title + " (" + count + ")" : title);
    }

    /**
     * Keeps the toolbar in place, if the tab at fragmentInd is the one shown.
     */
    public void turnOffToolbarScrolling(int fragmentInd) {
        if (!isShownTab(fragmentInd)) {
            return;
        }
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        // Clearing every scroll flag pins the toolbar. Expanding the app bar with animation brings
        // it back if it had scrolled out of sight.
        params.setScrollFlags(0);
        mToolbar.setLayoutParams(params);
        mAppBarLayout.setExpanded(true, true);
    }

    /**
     * Lets the toolbar scroll away with the list, if the tab at fragmentInd is the one shown.
     */
    public void turnOnToolbarScrolling(int fragmentInd) {
        if (!isShownTab(fragmentInd)) {
            return;
        }
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        // SCROLL lets the toolbar leave with the content, and ENTER_ALWAYS brings it back on any
        // downward scroll. Unlike turnOffToolbarScrolling, the app bar is not expanded here.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        mToolbar.setLayoutParams(params);
    }

    private boolean isShownTab(int fragmentInd) {
        // Also false while the pager or toolbar is null, so calls made then do nothing.
        return mViewPager != null && mToolbar != null && mViewPager.getCurrentItem() == fragmentInd;
    }

    private ConversationListActivityBase getConversationList() {
        if (mMainActivityPagerAdapter == null) {
            return null;
        }
        Fragment fragment = mMainActivityPagerAdapter.getFragment(CONVERSATION_FRAGMENT_IND);
        // Null when the tab-0 fragment is of another type or the activity went to sign-up; callers
        // treat null as no list.
        return fragment instanceof ConversationListActivityBase ? (ConversationListActivityBase) fragment : null;
    }

    private boolean hasSelectedConversations(ConversationListActivityBase list) {
        // True only when one or more conversations are checked; this decides selection mode for
        // the menu and for Back.
        return list != null && list.mListAdapter != null && list.mListAdapter.getSelectedConversationList().size() > 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ConversationListActivityBase list = getConversationList();
        if (list != null) {
            // A new item each time the menu is built, so the list's search field gets it again.
            mSearchAction = menu.add(Menu.NONE, R.id.main_search, Menu.NONE, R.string.main_search_title);
            // The icon follows the list's search state, so the close icon is shown while a search
            // is open.
            mSearchAction.setIcon(list.isSearchOpened ? R.drawable.ic_close_search : R.drawable.ic_search);
            mSearchAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            list.mSearchAction = mSearchAction;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ConversationListActivityBase list = getConversationList();
        // The list's items are in the menu only while its tab is shown.
        if (list != null && list.mListAdapter != null && menu.findItem(R.id.exit_and_delete_group) != null) {
            if (hasSelectedConversations(list)) {
                list.showItemsIfConversationSelected(menu);
            } else {
                list.hideItemsIfConversationSelected(menu);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ConversationListActivityBase list = getConversationList();
        // Items go to the list only while the fragment is attached to this activity.
        if (list == null || !list.isAdded()) {
            return super.onOptionsItemSelected(item);
        }
        int itemId = item.getItemId();
        if (itemId == R.id.main_search) {
            // The menu item passes false; onBackPressed calls the same method with true.
            list.handleMenuSearch(false);
            return true;
        }
        // Home and the items of selection mode are the list's own.
        if (!list.isItemSelected(itemId)) {
            // Returning true marks the item as handled, so the base class never sees it.
            return true;
        }
        Intent intent;
        switch (itemId) {
            case R.id.conversation_list_new_message_menu:
                list.actionButtonClicked(this);
                return true;
            case R.id.id_mark_as_read:
                list.markAsRead();
                return true;
            case R.id.conversation_list_mark_all_as_read:
                list.markAllAsRead();
                return true;
            case R.id.my_contacts:
                list.startContactDetailListActivity();
                return true;
            case R.id.conversation_list_new_group_menu:
                intent = new Intent(this, AddContactsActivity.class);
                // The "state" extra tells the contact picker what to build. A new group is started
                // directly, with no result coming back here.
                intent.putExtra("state", ContactsSpinnerActivity.NEW_GROUP);
                startActivity(intent);
                return true;
            case R.id.conversation_list_new_broadcast_menu:
                // The chosen contacts come back to the list, which opens the new broadcast.
                intent = new Intent(this, AddContactsActivity.class);
                intent.putExtra("state", ContactsSpinnerActivity.NEW_BROADCAST);
                list.startActivityForResult(intent, ConversationListActivityBase.ADD_CONTACTS_TAB_ACTIVITY);
                return true;
            case R.id.conversation_menu_view_star_message:
                intent = new Intent(this, ViewStaredMessageActivity.class);
                intent.putExtra(ViewStaredMessageActivity.THREAD_ID, -1L);
                intent.putExtra(ViewStaredMessageActivity.LOCAL_THREAD_ID, -1L);
                startActivity(intent);
                return true;
            case R.id.conversation_list_settings:
                // The list restarts the app when the settings return.
                list.startActivityForResult(CommonUtils.getFactroy().getPreferencesMainActivityIntent(this),
                        ConversationListActivityBase.SETTINGS_RESULT_CODE);
                return true;
            default:
                // The issue report is handled by the list fragment.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        ConversationListActivityBase list = getConversationList();
        // Back first clears a selection, then closes an open search, and only then leaves; each
        // press undoes one of these steps.
        if (hasSelectedConversations(list)) {
            list.uncheckItems();
            return;
        }
        if (list != null && list.isSearchOpened) {
            list.handleMenuSearch(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    /**
     * Background events go on to the list once its view exists; its queries need the view.
     */
    @Override
    public void handleBackgroundEvent(int eventType, Bundle data) {
        ConversationListActivityBase list = getConversationList();
        // getView is null before the list's onCreateView and after its onDestroyView; events that
        // arrive then are dropped, not queued.
        if (list != null && list.getView() != null) {
            WebRtcHelper.handleBackgroundEvent(this, mMainActivityPagerAdapter, eventType, data, TAG);
        }
    }
}
