/*
 * Lets the user pick message recipients from device contacts, server-side company contacts and
 * distribution lists, and shows each tab as a fragment in one container. onCreate restores the
 * tab, selection and mode from the saved bundle and intent extras, then gates on the contacts
 * permission. The grant path builds SQL exclusion fragments from the "numbersToExclude" extra
 * before initialiseTabHost wires the tab controls, and getters expose those fragments.
 * loadSpinnerTab and reloadTab swap fragments, cache them in mapTabInfo and track the active one
 * in mLastTab. A refresh starts a sync service and waits for a completion broadcast or a timeout,
 * both ending in handleFinishTasks; returnToCompose and upNext deduplicate the selection and hand
 * it on.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.contacts.SyncAccountsService;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContactsEqualCursor;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.ui.IRecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.RecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ContactsSpinnerActivity extends ActivityBase implements ContactsFragmentBase.OnContactsInteractionListener, GroupsListFragment.OnGroupsInteractionListener,
		TabHost.OnTabChangeListener, ContactsFragmentBase.OnContactClickedListener, IRecipientsEditor {

	/**
	 * Kept for subclasses; no method in this class reads or writes it.
	 */
	protected Annotation[] _currentSpans;
	protected static final String TAG = "ContactsListActivity";
	/**
	 * handleFinishTasks tests only for TIME_OUT_REFRESH_TASK and GROUP_UPDATE, and
	 * END_REFRESH_TASK has the same value 3 as GROUP_UPDATE, so passing it also reloads the
	 * current tab.
	 */
	public static final int END_REFRESH_TASK = 3;
	public static final int TIME_OUT_REFRESH_TASK = 4;
	/**
	 * Static, so the value is shared by every instance of every subclass; the receiver sets it and
	 * both startHandleRefresh and handleFinishTasks clear it.
	 */
	public static boolean sync_done = false;
	public static boolean getSibling_done = false;
	/**
	 * Mode values held in _state: NEW_BROADCAST needs at least two recipients in returnToCompose
	 * and upNext, and NEW_GROUP adds the group flag for CreateNewList; BROADCAST_UPDATE shares the
	 * value 4 with TIME_OUT_REFRESH_TASK.
	 */
	public static final int NEW_BROADCAST = 1;
	public static final int NEW_GROUP = 2;
	public static final int BROADCAST_UPDATE = 4;
	public static final int GROUP_UPDATE = 3;
	/**
	 * Request code that onRequestPermissionsResult matches to handle the READ_CONTACTS answer.
	 */
	public static final int MY_PERMISSIONS_CONTACTS_REQUEST = 1;
	/**
	 * When _state holds this value, initialiseTabHost skips the tab buttons unless the device has
	 * an enterprise number.
	 */
	public static final int ONLY_SMS_CONTACTS = 5;
	/**
	 * The tag strings serve as fragment tags, mapTabInfo keys and tab button tags, and are saved
	 * under "tab" so onCreate can map them back to a tab number.
	 */
	public static final String ALL_CONTACTS_TAG = "All Contacts";
	public static final String PERSONAL_TAG = "Personal";
	public static final String COMPANY_TAG = "Company";
	/**
	 * Tab type numbers that getClassArg maps to fragment classes; onCreate keeps 0 to mean that no
	 * known tab was restored.
	 */
	public static final int ALL_CONTACTS_TAB = 1;
	public static final int PERSONAL_CONTACTS_TAB = 2;
	public static final int COMPANY_CONTACTS_TAB = 3;
	public static final int DISTRIBUTION_TAB = 4;
	public static final String DISTRIBUTION_TAG = "dist";
	/**
	 * Tells whether the contacts toggle or the distribution toggle is active. The ordinal is saved
	 * as "currentButtonState"; onCreate reads the intent extra of that name, where 0 means
	 * CONTACTS and any other value means DISTRIBUTION.
	 */
	protected enum ContactsDistributionState
	{
		CONTACTS,
		DISTRIBUTION
	}

	protected LinearLayout buttonsTabs;
	protected ImageButton distributionButton;
	/**
	 * The recipients picked so far, taken from the saved bundle or the "chooser" extra; onCreate
	 * replaces null with an empty list, so later methods can iterate it without a check.
	 */
	protected ArrayList<ContactData> _namesAndNumbers;
	/**
	 * getSearchString returns this value trimmed, or null when it is unset.
	 */
	protected String mSearchTerm;
	protected boolean isSearchResultView = false;

	protected String prevSearch;

	/**
	 * Either null or a clause such as " AND NOT ( raw_contact_id=5 OR raw_contact_id=9 )", built
	 * by runContactsQuery from rows matching the excluded numbers.
	 */
	protected String mPhonesExculdeIds;
	/**
	 * Same shape as mPhonesExculdeIds, but built from "_id" values of company contact rows by
	 * runCompanyQuery.
	 */
	protected String mCompanyExculdeIds;

	/**
	 * Unlike the other two exclusion fragments this one has no leading " AND ", for example " NOT
	 * ( _id=12 OR _id=7 )", and it stays null when no valid group id was given.
	 */
	protected String mDistributionListExcludeIds;

	/**
	 * Members that come selected in the "countMembers" extra; upNext merges them into the
	 * selection and getInitializedSelectedContacts returns them.
	 */
	protected ArrayList<ContactData> _groupContacts = null;
	protected ArrayList<Long> _groups;

	/**
	 * Created and registered once, on the first refresh, and unregistered in onDestroy; it
	 * receives both sync-complete actions.
	 */
	protected BroadcastReceiver _contactSyncReceiver = null;

	/**
	 * Last server_contact_num value seen; forceReloadTab rebuilds the tab controls when the stored
	 * preference no longer matches it.
	 */
	private int numOfTab = 0;

	protected RecipientsEditor mRecipientsEditor;

	/**
	 * Holds the pending refresh timeout; handleFinishTasks and onDestroy clear its messages so the
	 * timeout cannot fire after a finish.
	 */
	protected Handler timeOutHandler = null;

	/**
	 * Refresh progress dialog; non-null only while a refresh is running, which also stops a second
	 * dialog from being created.
	 */
	protected ProgressDialog _pd = null;

	private RelativeLayout mainView;

	IntentFilter syncAdapterCompleteFilter = null;
	IntentFilter syncSiblingCompleteFilter = null;

	/**
	 * Screen mode, one of the mode constants above, or -1 when neither the bundle nor the intent
	 * supplies one.
	 */
	protected int _state = -1;

	boolean _isDistribution = false;

	/**
	 * Setup order matters: saved values are read first, intent extras then override _state, the
	 * permission check may build the tab host, and only after that is the first tab loaded and the
	 * exclusion fragment for groups built.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int currentTabNum = 0;
		if(savedInstanceState != null) {
			currentTabTag = savedInstanceState.getString("tab");
			_namesAndNumbers = savedInstanceState.getParcelableArrayList("namesNumbers");
			_state = savedInstanceState.getInt("state");
			// An unknown or empty tag leaves currentTabNum at 0, which below falls back to the All
			// Contacts tab.
			if(currentTabTag != null) {
				switch (currentTabTag) {
					case ALL_CONTACTS_TAG:
						currentTabNum = ALL_CONTACTS_TAB;
						break;
					case PERSONAL_TAG:
						currentTabNum = PERSONAL_CONTACTS_TAB;
						break;
					case COMPANY_TAG:
						currentTabNum = COMPANY_CONTACTS_TAB;
						break;
					case DISTRIBUTION_TAG:
						currentTabNum = DISTRIBUTION_TAB;
						break;
				}
			}
		}
		setContentView(R.layout.contacts_tab_layout);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		distributionButton = (ImageButton) findViewById(R.id.distribution_button);
		contactsButton = (ImageButton) findViewById(R.id.contacts_button);
		mainView = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		if (getIntent().getExtras() != null) {
			// Intent extras take priority over the restored _state, so after recreation the mode
			// comes from the original intent whenever it has extras.
			_state = getIntent().getExtras().getInt("state", -1);
			int buttonsState = getIntent().getExtras().getInt("currentButtonState", 0);
			if(buttonsState == 0)
			{
				contactsButtonState = ContactsDistributionState.CONTACTS;
			}
			else
			{
				contactsButtonState = ContactsDistributionState.DISTRIBUTION;
			}
		}
		else
		{
			contactsButtonState = ContactsDistributionState.CONTACTS;
		}

		// Runs after the bundle restore, so a "chooser" extra replaces any selection that was
		// restored from saved state.
		if(getIntent() != null && getIntent().hasExtra("chooser")) {
			_namesAndNumbers = (ArrayList<ContactData>) getIntent().getExtras().getSerializable("chooser");
		}
		if(getIntent() != null && getIntent().hasExtra("countMembers")) {
			_groupContacts = (ArrayList<ContactData>) getIntent().getExtras().getSerializable("countMembers");
		}
		// Each tab button carries its tag constant so setTabButtonChange can find the highlighted
		// one by tag; All Contacts starts highlighted.
		button = new TextView[3];
		button[0] = (TextView)findViewById(R.id.butoon1);
		button[0].setTag(ALL_CONTACTS_TAG);
		button[1] = (TextView)findViewById(R.id.butoon2);
		button[1].setTag(PERSONAL_TAG);
		button[2] = (TextView)findViewById(R.id.butoon3);
		button[2].setTag(COMPANY_TAG);
		button[0].setTypeface(null, Typeface.BOLD);
		button[0].setTextColor(getResources().getColor(R.color.tm_contact));
		buttonWrap = new RelativeLayout[3];
		buttonWrap[0] = (RelativeLayout)findViewById(R.id.butoon1Wrap);
		buttonWrap[1] = (RelativeLayout)findViewById(R.id.butoon2Wrap);
		buttonWrap[2] = (RelativeLayout)findViewById(R.id.butoon3Wrap);
		buttonWrap[0].setBackgroundResource(R.drawable._butt_all_contacts_press);

		buttonsTabs = (LinearLayout) findViewById(R.id.tab_buttons);

		// With the permission already granted, this builds the tab host now, which may load a tab;
		// the loadSpinnerTab call below then replaces it with the restored or default tab.
		handlePermissions(savedInstanceState);

		if(savedInstanceState ==null || currentTabNum == 0)
		{
			loadSpinnerTab(ALL_CONTACTS_TAG, ALL_CONTACTS_TAB, null);
			setCurrentTabTag(ALL_CONTACTS_TAG);
			setTabButtonChange(ALL_CONTACTS_TAG);
		}
		else
		{
			loadSpinnerTab(currentTabTag, currentTabNum, null);
			setCurrentTabTag(currentTabTag);
			setTabButtonChange(currentTabTag);
		}
		// Example: {"12", " 7 ", "x", null} gives " NOT ( _id=12 OR _id=7 )", where "x" is logged
		// and skipped and null is skipped; if no id parses, the field stays null.
		String[] globalGroupsToExclude = getIntent().getStringArrayExtra("globalGroupsToExclude");
		if(globalGroupsToExclude != null && globalGroupsToExclude.length > 0) {
			ArrayList<Long> groupIds = new ArrayList<>();
			for(String groupId : globalGroupsToExclude) {
				if(groupId == null) {
					continue;
				}
				try {
					groupIds.add(Long.parseLong(groupId.trim()));
				} catch (NumberFormatException e) {
					Log.d(TAG, "ignoring invalid group id to exclude");
				}
			}
			if(!groupIds.isEmpty()) {
				mDistributionListExcludeIds = " NOT ( ";
				for(int i = 0; i < groupIds.size(); i++) {
					mDistributionListExcludeIds += "_id=" + groupIds.get(i);
					if(i != groupIds.size() - 1) {
						mDistributionListExcludeIds += " OR ";
					}
				}
				mDistributionListExcludeIds += " )";
			}
		}
		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		String type = CommonUtils.getAppType(getBaseContext());
		// The theme is looked up by name as "AndroidTheme.<skin>.<type>"; getIdentifier returns 0
		// when no such style exists.
		final int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + type, "style", getPackageName());
		Log.d(TAG, "skinStyle: " + skinStyle);
		Log.d(TAG, " resID: " + resID);
		setTheme(resID);
		try {
			handleActionBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setSupportActionBar(mToolbar);
		initRecipientsEditor();
		// The list may still be null here when neither the bundle nor the "chooser" extra supplied
		// one.
		if(_namesAndNumbers == null)
			_namesAndNumbers = new ArrayList<>();
		if(_groups == null)
			_groups = new ArrayList<Long>();
		// Caches the server contact count so forceReloadTab can tell when the set of tabs has to
		// change.
		numOfTab = PrefManager.getIntPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.server_contact_num, 0);
	}

	/**
	 * Does nothing when "numbersToExclude" is missing or empty, so both exclusion fields keep
	 * their previous values, null at first.
	 */
	private void runCompanyAndContactsQueries() {
        String[] numbers = getIntent().getStringArrayExtra("numbersToExclude");
        if(numbers != null && numbers.length > 0) {
            runContactsQuery(numbers);
            runCompanyQuery(numbers);
        }
    }

	/**
	 * Builds "( mimetype=? ) AND (data1 like ? OR data1 like ?)" for two numbers, with the phone
	 * MIME type as the first argument. When CommonUtils.subPhoneNumber changes a number, the
	 * argument becomes "%" plus that shorter form, a suffix match; otherwise the number is matched
	 * as given.
	 */
	private void runContactsQuery(String[] numbers) {
		ArrayList<String> list = new ArrayList<>();
		list.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		String phonesExculdeIdsWhere = "( " + ContactsContract.Data.MIMETYPE + "=? )" + " AND (";
		for(int i = 0; i < numbers.length; i++) {
			String number = numbers[i];
			phonesExculdeIdsWhere += "data1 like ?";
			String number1 = CommonUtils.subPhoneNumber(number);
			if(!number.equalsIgnoreCase(number1)) {
				number = "%" + number1;
			}
			list.add(number);
			if(i != numbers.length - 1) {
				phonesExculdeIdsWhere += " OR ";
			}
		}
		phonesExculdeIdsWhere += ")";
		String[] selectionArgs = new String[list.size()];
		selectionArgs = list.toArray(selectionArgs);
		Cursor cursor = SqliteWrapper.query(this, this.getContentResolver(), ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}, phonesExculdeIdsWhere, selectionArgs, null);
		// The result is wrapped with the requested numbers and column index 1, the NUMBER column
		// of the projection.
		cursor = new TMContactsEqualCursor(cursor, numbers, 1);

		if(cursor != null) {
			if(cursor.getCount() > 0) {
				// cursor.isLast() stops a trailing " OR "; with three matches the result is " AND
				// NOT ( raw_contact_id=a OR raw_contact_id=b OR raw_contact_id=c )".
				mPhonesExculdeIds = " AND NOT ( ";
				while (cursor.moveToNext()) {
					mPhonesExculdeIds += ContactsContract.Data.RAW_CONTACT_ID + "=" + cursor.getLong(0);
					if(!cursor.isLast()) {
						mPhonesExculdeIds += " OR ";
					}
				}
				mPhonesExculdeIds += " )";
			}
			cursor.close();
		}
	}

	/**
	 * Only rows with contact_type=1 are searched. Values that Telephony.Mms.isPhoneNumber accepts
	 * get a suffix LIKE as in runContactsQuery and set needWrap; other values need an exact
	 * "mobile=?" match. Every number adds one argument, so the list size equals the number count.
	 */
	private void runCompanyQuery(String[] numbers) {
		ArrayList<String> list = new ArrayList<>();
		boolean needWrap = false;
		String companyExculdeIdsWhere = "( contact_type=1 )" + " AND (";
		for(int i = 0; i < numbers.length; i++) {
			String number = numbers[i];
			if(Telephony.Mms.isPhoneNumber(number)) {
				companyExculdeIdsWhere += "mobile like ?";
				String number1 = CommonUtils.subPhoneNumber(number);
				if(!number.equalsIgnoreCase(number1)) {
					number = "%" + number1;
				}
				list.add(number);
				needWrap = true;
			} else {
				companyExculdeIdsWhere += "mobile=?";
				list.add(number);
			}
			if(i != numbers.length - 1) {
				companyExculdeIdsWhere += " OR ";
			}
		}
		companyExculdeIdsWhere += ")";
		String[] selectionArgs = null;
		if(!list.isEmpty()) {
			selectionArgs = new String[list.size()];
			selectionArgs = list.toArray(selectionArgs);
		}
		// The company table is only queried when the server reports at least one contact;
		// otherwise mCompanyExculdeIds is left unchanged.
		if(PrefManager.getIntPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.server_contact_num, 0) > 0) {
			Cursor cursor = SqliteWrapper.query(this, this.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null, companyExculdeIdsWhere, selectionArgs, null);
			// The wrapper is applied only when a LIKE pattern was used, and it checks the "mobile"
			// column against the original numbers.
			if(needWrap && cursor != null) {
				cursor = new TMContactsEqualCursor(cursor, numbers, cursor.getColumnIndex("mobile"));
			}
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					mCompanyExculdeIds = " AND NOT ( ";
					while (cursor.moveToNext()) {
						mCompanyExculdeIds += "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
						if(!cursor.isLast()) {
							mCompanyExculdeIds += " OR ";
						}
					}
					mCompanyExculdeIds += " )";
				}
				cursor.close();
			}
		}
	}

	/**
	 * If the permission is missing, the request is asynchronous, and tab setup then happens in
	 * onRequestPermissionsResult instead of here.
	 */
	private void handlePermissions(Bundle savedInstanceState) {
		if (CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
			handleContactsReadPermissionGrant(savedInstanceState);
		} else {
			String[] permissions = new String[1];
			permissions[0] = Manifest.permission.READ_CONTACTS;
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_CONTACTS_REQUEST);
		}
	}

	/**
	 * Compares the stored earlier grant state with this answer so that only real changes trigger
	 * side effects, then stores the new state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @
			NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_CONTACTS_REQUEST: {
				boolean wasContactsPermissionGranted = PrefManager.getBooleanPref(this, R.string.permission_contacts_key);
				boolean isContactsPermissionGranted;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					isContactsPermissionGranted = true;
					handleContactsReadPermissionGrant(null);
				} else {
					// On API 23 and above, when the system says no rationale should be shown, a
					// snackbar is shown instead, built from the settings action strings.
					if(Build.VERSION.SDK_INT >= 23) {
						if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
							CommonUtils.showPermissionsSnackBar(this, mainView, getString(R.string.contacts_snack_bar_action_compose_message_activity_base),
									getString(R.string.setting_snack_bar_action_compose_message_activity_base));
						}
					}
					isContactsPermissionGranted = false;
					handleContactsReadPermissionDeny(null);
				}
				// A new grant starts a full contacts refresh; a revoked grant deletes the contacts
				// that were stored locally.
				if (!wasContactsPermissionGranted && isContactsPermissionGranted) {
					onContactsPermissionChangedToGrant();
				}
				if (wasContactsPermissionGranted && !isContactsPermissionGranted) {
					onContactsPermissionChangedToDeny();
				}
				PrefManager.setBooleanPref(this, R.string.permission_contacts_key, isContactsPermissionGranted);
				return;
			}
		}
	}

	/**
	 * The exclusion queries run before initialiseTabHost, so the exclusion fields are filled
	 * before any tab fragment is created.
	 */
	private void handleContactsReadPermissionGrant(Bundle savedInstanceState) {
		runCompanyAndContactsQueries();
		initialiseTabHost(savedInstanceState);
	}

	/**
	 * Device contacts can't be read without the permission, so only the company exclusion is built
	 * before the tabs are set up.
	 */
	private void handleContactsReadPermissionDeny(Bundle savedInstanceState) {
		String[] numbers = getIntent().getStringArrayExtra("numbersToExclude");
		if(numbers != null && numbers.length > 0) {
			runCompanyQuery(numbers);
		}
		initialiseTabHost(savedInstanceState);
	}

	private void onContactsPermissionChangedToGrant() {
        startHandleRefresh();
	}

	private void onContactsPermissionChangedToDeny() {
		TmContacts.deleteContactsFromLocalDB(this, null, getString(R.string.account_name), getString(R.string.account_type), true);
		TmContacts.deleteContactFromContactsTable(null);
	}

	/**
	 * Each resource is nulled after release, so a later cleanup won't dismiss or unregister it
	 * again.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}
		if (timeOutHandler != null) {
			timeOutHandler.removeCallbacksAndMessages(null);
			timeOutHandler = null;
		}
		if (_contactSyncReceiver != null) {
			this.unregisterReceiver(_contactSyncReceiver);
			_contactSyncReceiver = null;
		}
	}

	/**
	 * Rebuilds the action bar after the configuration change; any failure is printed and ignored.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			handleActionBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three getters return the clauses as built, or null when nothing matched or nothing was
	 * requested.
	 */
	public String getDistributionListExcludeIds() {
		return mDistributionListExcludeIds;
	}

	public String getPhonesExculdeIds() {
		return mPhonesExculdeIds;
	}

	public String getCompanyExculdeIds() {
		return mCompanyExculdeIds;
	}

	@Override
	protected void setActionBarBackground(String skinStyle) {
		
	}

	/**
	 * The broadcast check runs on the raw list, then again after deduplication. Example: two
	 * entries with the same number pass the first check but become one, so the method returns
	 * silently with no result and no toast.
	 */
	public void returnToCompose() {
		if(_state == NEW_BROADCAST && _namesAndNumbers.size() < 2) {
			CommonUtils.makeToast(ContactsSpinnerActivity.this, null, R.string.broadcast_need_at_least_two_contacts);
		} else {
			_namesAndNumbers = contactsListWithoutDuplicats();
			if(_state == NEW_BROADCAST && _namesAndNumbers.size() == 1) {
				return;
			}
			// Results go back under "selected_contacts", and onBackPressed then closes the screen.
			setResult(Activity.RESULT_OK, new Intent().putExtra("selected_contacts", _namesAndNumbers));
			onBackPressed();
		}
	}

	/**
	 * Keeps the first occurrence and compares each candidate with every kept entry. A candidate
	 * counts as a duplicate if its number matches under PhoneNumberUtils.compare and the kept
	 * entry's row id differs from the candidate's group id, or if ContactData.equals holds; when
	 * the row id equals the group id, only equals decides.
	 */
	private ArrayList<ContactData> contactsListWithoutDuplicats() {
		ArrayList<ContactData> namesAndNumbersWithoutDuplicats = new ArrayList<>();
		for(ContactData cd : _namesAndNumbers) {
			boolean found = false;
			// The first entry is always kept.
			if(namesAndNumbersWithoutDuplicats.size() == 0) {
				namesAndNumbersWithoutDuplicats.add(cd);
			} else {
				for(ContactData cdNew : namesAndNumbersWithoutDuplicats) {
				if(cdNew.getRowId() != cd.getGroupId() && PhoneNumberUtils.compare(cdNew.getNumber(), cd.getNumber())) {
					found = true;
					break;
				} else if(cdNew.equals(cd)) {
					found = true;
					break;
				}
				}
				if(!found) {
					namesAndNumbersWithoutDuplicats.add(cd);
				}
			}
		}
		return namesAndNumbersWithoutDuplicats;
	}

	/**
	 * Deduplication runs before the group members are merged, so merged members are filtered only
	 * by contains and not by number; the broadcast minimum of two is checked after the merge.
	 */
	public void upNext() {
		_namesAndNumbers = contactsListWithoutDuplicats();
		joinAraayList();
		if(_state == NEW_BROADCAST && _namesAndNumbers.size() < 2) {
			CommonUtils.makeToast(ContactsSpinnerActivity.this, null, R.string.broadcast_need_at_least_two_different_contacts);
		} else {
			Intent nextIntent = new Intent(ContactsSpinnerActivity.this,
					CreateNewList.class);
			if(_state == NEW_BROADCAST) {
				nextIntent.putExtra(getString(R.string.isBroadcast), true);
			}
			if(_state == NEW_GROUP) {
				nextIntent.putExtra(getString(R.string.isGroup), true);
			}
			nextIntent.putExtra("selected_contacts", _namesAndNumbers);
			startActivity(nextIntent);
			finish();	
		}
	}

	/**
	 * Whether a member is already selected depends on ContactData.equals.
	 */
	private void joinAraayList()
	{
		if(_groupContacts != null)
		{
			for(ContactData cd : _groupContacts)
			 {
				if(!_namesAndNumbers.contains(cd))
					_namesAndNumbers.add(cd);				
			 }
		}
	}

	/**
	 * Blocks a new search while a search result view is showing.
	 */
	public boolean onSearchRequested() {
		return !isSearchResultView && super.onSearchRequested();

	}

	protected String getCurrentTabTag()
	{
		return currentTabTag;
	}

	protected void setCurrentTabTag(String value)
	{
		currentTabTag = value;
	}

	/**
	 * These keys match what onCreate reads, apart from "currentButtonState", which onCreate reads
	 * from the intent instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", this.getCurrentTabTag());
		outState.putInt("currentButtonState", this.contactsButtonState.ordinal());
		outState.putParcelableArrayList("namesNumbers", _namesAndNumbers);
		outState.putInt("state", _state);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Chooses one of three layouts: no permission and no server contacts gives only the personal
	 * tab; the second case shows the three tab buttons; otherwise only the personal tab is shown.
	 * Because && binds tighter than ||, an enterprise number alone picks the second case even in
	 * ONLY_SMS_CONTACTS mode. forceReloadTab can call this again, which replaces every listener.
	 */
	protected void initialiseTabHost(Bundle args) {
		final Spinner spinner = (Spinner) findViewById(R.id.tabs_spinner);
		ArrayList<String> tabNames = new ArrayList<>();

		if(contactsButtonState == ContactsDistributionState.CONTACTS)
		{
			contactsButton.setSelected(true);
		}
		else
		{
			contactsButton.setSelected(false);
		}

		// Clicks on an already selected distribution button are ignored; otherwise it switches
		// state and loads the distribution list tab.
		distributionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!distributionButton.isSelected())
				{
					contactsButtonState = ContactsDistributionState.DISTRIBUTION;
					contactsButton.setEnabled(true);
					contactsButton.setSelected(false);
					distributionButton.setSelected(true);
					loadSpinnerTab(DISTRIBUTION_TAG, DISTRIBUTION_TAB, args);
				}

			}
		});

		contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This reloads the tab matching the highlighted tab button, or the spinner's current
				// item when the buttons are hidden, and the Personal tab disables the distribution
				// button.
				if(!contactsButton.isSelected()) {
					// Spinner.getSelectedItem returns null when no adapter was set, as in both
					// hidden layouts, and that leads to the personal fallback below.
					String current = buttonsTabs.getVisibility() == View.VISIBLE ? mHighlightedTabTag : (String) spinner.getSelectedItem();
					contactsButton.setSelected(true);
					contactsButtonState = ContactsDistributionState.CONTACTS;
					if (current == null) {
						// The "contacts" tag is not PERSONAL_TAG, so this fragment gets its own
						// map entry and fragment tag.
						loadSpinnerTab("contacts", PERSONAL_CONTACTS_TAB, args);
						distributionButton.setSelected(false);
					} else if (current.equals(ALL_CONTACTS_TAG)) {
						loadSpinnerTab(ALL_CONTACTS_TAG, ALL_CONTACTS_TAB, args);
						distributionButton.setEnabled(true);
					distributionButton.setSelected(false);
					} else if (current.equals(COMPANY_TAG)) {
						loadSpinnerTab(COMPANY_TAG, ContactsSpinnerActivity.COMPANY_CONTACTS_TAB, args);
						distributionButton.setEnabled(true);
						distributionButton.setSelected(false);
					} else if (current.equals(PERSONAL_TAG)) {
						loadSpinnerTab(PERSONAL_TAG, ContactsSpinnerActivity.PERSONAL_CONTACTS_TAB, args);
						distributionButton.setEnabled(false);
						distributionButton.setSelected(false);
					}
				}
			}
		});
		final View spinnerLayout = findViewById(R.id.spinner_layout);
		// Personal contacts need the permission and company contacts need a server count above 0;
		// with neither, only a NoContactsFragment can be shown.
		if(!CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS) && PrefManager.getIntPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.server_contact_num, 0) == 0) {
			spinnerLayout.setVisibility(View.GONE);
			buttonsTabs.setVisibility(View.GONE);
			loadSpinnerTab("contacts", PERSONAL_CONTACTS_TAB, args);
		} else if (_state != ContactsSpinnerActivity.ONLY_SMS_CONTACTS &&
				PrefManager.getIntPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.server_contact_num, 0) > 0
                || CommonUtils.hasEnterpriseNumber(this)) {
			// Each button loads its tab, records the tag and moves the highlight; the order of the
			// first two calls differs between buttons, but both finish before the highlight
			// changes.
			button[0].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadSpinnerTab(ALL_CONTACTS_TAG, ALL_CONTACTS_TAB, args);
					setCurrentTabTag(ALL_CONTACTS_TAG);
					setTabButtonChange(ALL_CONTACTS_TAG);
					
				}
			});
			button[1].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTabTag(PERSONAL_TAG);
					loadSpinnerTab(PERSONAL_TAG, PERSONAL_CONTACTS_TAB, args);
					setTabButtonChange(PERSONAL_TAG);
				}
			});
			button[2].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTabTag(COMPANY_TAG);
					loadSpinnerTab(COMPANY_TAG, COMPANY_CONTACTS_TAB, args);
					setTabButtonChange(COMPANY_TAG);
				}
			});
			// The spinner is hidden but still gets an adapter and a listener, so the contacts
			// button can read its selection.
			spinnerLayout.setVisibility(View.GONE);
			buttonsTabs.setVisibility(View.VISIBLE);
			tabNames.add(ALL_CONTACTS_TAG);
			tabNames.add(COMPANY_TAG);
			tabNames.add(PERSONAL_TAG);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tabNames);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if(adapterView.getItemAtPosition(i).toString().equals(ALL_CONTACTS_TAG)) {
						if(contactsButtonState == ContactsDistributionState.CONTACTS) {
							distributionButton.setEnabled(true);
							loadSpinnerTab(ALL_CONTACTS_TAG, ALL_CONTACTS_TAB, args);
						} else {
							distributionButton.setEnabled(false);
							contactsButton.setEnabled(true);
							loadSpinnerTab(DISTRIBUTION_TAG, DISTRIBUTION_TAB, args);
						}
					} else if(adapterView.getItemAtPosition(i).toString().equals(PERSONAL_TAG)) {
						// performClick runs the contacts button listener, which can load a tab
						// itself before the Personal tab is loaded again here.
						contactsButtonState = ContactsDistributionState.CONTACTS;
						distributionButton.setEnabled(false);
						contactsButton.setEnabled(true);
						contactsButton.performClick();
						loadSpinnerTab(PERSONAL_TAG, PERSONAL_CONTACTS_TAB, args);
					} else if(adapterView.getItemAtPosition(i).toString().equals(COMPANY_TAG)) {
						if(contactsButtonState == ContactsDistributionState.CONTACTS) {
							distributionButton.setEnabled(true);
							contactsButton.setEnabled(true);
							loadSpinnerTab(COMPANY_TAG, COMPANY_CONTACTS_TAB, args);
						} else {
							distributionButton.setEnabled(true);
							contactsButton.setEnabled(true);
							loadSpinnerTab(DISTRIBUTION_TAG, DISTRIBUTION_TAB, args);
						}

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		} else {	
			spinnerLayout.setVisibility(View.GONE);
			buttonsTabs.setVisibility(View.GONE);
			loadSpinnerTab("contacts", PERSONAL_CONTACTS_TAB, args);
		}

		if(SearchContactsUtils.isGroupState(_state)) {
            ContactsListFragment contactsFragment =
                    (ContactsListFragment) getFragmentManager().findFragmentById(R.id.contact_list);
		}
	}



	/**
	 * Bolds and colors the button whose tag matches and grays the rest. For a tag such as
	 * "contacts" or "dist", all three turn gray and mHighlightedTabTag keeps its old value.
	 */
	private void setTabButtonChange(String currentTabTag) {
		// highlight the selected tab button, gray out the others
		if(button != null)
		for (int i = 0; i < 3; i++) {
			
			if(button[i].getTag().equals(currentTabTag))
			{
				mHighlightedTabTag = currentTabTag;
				button[i].setTypeface(null, Typeface.BOLD);
				button[i].setTextColor(getResources().getColor(R.color.tm_contact));
				buttonWrap[i].setBackgroundResource(R.drawable._butt_all_contacts_press);
			}
			else
			{// gray color
				button[i].setTypeface(null, Typeface.NORMAL);
				button[i].setTextColor(getResources().getColor(R.color.gray));
				buttonWrap[i].setBackgroundResource(R.drawable._butt_all_contacts);
			}
		}

	}

	// Here we keep references to the Fragments we create so we don't need to
	// ask the FragmentManager for them.
	protected HashMap<String, TabInfo> mapTabInfo = new HashMap<>();

	// Maintain the ButtonState
	protected ContactsDistributionState contactsButtonState;
	/**
	 * The three tab buttons, each with its wrapper at the same index.
	 */
	protected ImageButton contactsButton;
	protected TextView button[];
	protected RelativeLayout buttonWrap[];

	// Maintain the current Tab
	protected TabInfo mLastTab = null;
	/**
	 * Set by reloadTab and by the button listeners, saved under "tab" and passed to forceReloadTab
	 * after a refresh.
	 */
	protected String currentTabTag = "";
	/**
	 * The tag last highlighted by setTabButtonChange; the contacts button uses it to reload the
	 * matching tab.
	 */
	private String mHighlightedTabTag = ALL_CONTACTS_TAG;

	/**
	 * One tab's fragment class, tag and arguments; reloadTab creates the fragment lazily and
	 * stores it here so onTabChanged can attach it again.
	 */
	protected class TabInfo {

		public Fragment fragment;
		public String tag;
		public Class clss;
		public Bundle args;

		TabInfo(String t, Class c, Bundle b) {
			tag = t;
			clss = c;
			args = b;
		}

	}


	/**
	 * Every call makes a new TabInfo and replaces the map entry, so reloadTab always creates a new
	 * fragment instance under this tag and detaches any existing one.
	 */
	protected void loadSpinnerTab(String TAB, int TabType, Bundle args) {
		TabInfo newTab = new TabInfo(TAB, getClassArg(TabType), args);
		mapTabInfo.put(newTab.tag, newTab);
		reloadTab(newTab, newTab.tag);
	}

	/**
	 * The Personal tab gets NoContactsFragment when READ_CONTACTS is not granted; unknown tab
	 * types fall back to ContactsListFragment.
	 */
	protected Class getClassArg(int TabType) {
		Class newFragment;
		switch (TabType) {
			case ALL_CONTACTS_TAB:
				newFragment = AllContactsFragment.class;
				break;
			case PERSONAL_CONTACTS_TAB:
				// Check for contacts permission grant
				newFragment = CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS) ? ContactsListFragment.class : NoContactsFragment.class;
				break;
			case COMPANY_CONTACTS_TAB:
				newFragment = MyCompanyFragment.class;
				break;
			case DISTRIBUTION_TAB:
				newFragment = MyDistibutionListFragment.class;
				break;
			default:
				newFragment = ContactsListFragment.class;
				break;
		}
		return newFragment;
	}

	/**
	 * Reuses the cached TabInfo, whose fragment is attached rather than recreated; a tag missing
	 * from the map detaches the current fragment and leaves mLastTab null.
	 */
	@Override
	public void onTabChanged(String tag) {
		TabInfo newTab = mapTabInfo.get(tag);
		if (mLastTab != newTab) {
			reloadTab(newTab, tag);
		}
	}

	/**
	 * In one transaction it detaches any fragment already using this tag and the previous tab's
	 * fragment, then attaches the new tab's fragment or adds a new one into R.id.realtabcontent.
	 * commitAllowingStateLoss lets this run after state is saved, and executePendingTransactions
	 * applies it before the method returns.
	 */
	private void reloadTab(TabInfo newTab, String tag) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment = getFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			ft.detach(fragment);
		}
		if (mLastTab != null) {
			if (mLastTab.fragment != null) {
				ft.detach(mLastTab.fragment);
			}
		}
		if (newTab != null) {
			if (newTab.fragment == null) {
				newTab.fragment = Fragment.instantiate(this,
						newTab.clss.getName(), newTab.args);
				ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
			} else {
				ft.attach(newTab.fragment);
			}
			this.setCurrentTabTag(newTab.tag);
		}
		mLastTab = newTab;
		ft.commitAllowingStateLoss();
		// The cast requires the fragment under this tag, if any, to be a ContactsFragmentBase.
		mContactsListFragment = (ContactsFragmentBase) getFragmentManager().findFragmentByTag(tag);
		getFragmentManager().executePendingTransactions();
	}

	ContactsFragmentBase mContactsListFragment;

	/**
	 * Rebuilds the tab controls when the server contact count has changed, then tells every cached
	 * fragment to reload its cursor, which requires each one to be a ContactsFragmentBase.
	 * onTabChanged then does nothing if the tag's TabInfo is already the last tab.
	 */
	public void forceReloadTab(String tag) {

		if(numOfTab != 
				PrefManager.getIntPref(TeleMessageAppBase.getTeleMessageAppContext(),	R.string.server_contact_num,0)){
			numOfTab = PrefManager.getIntPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.server_contact_num,0);
			initialiseTabHost(null);
		}
		for (Iterator<Map.Entry<String, TabInfo>> it = mapTabInfo.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, TabInfo> pair = it.next();
			TabInfo tabInfo = pair.getValue();
			if(tabInfo.fragment != null)
				((ContactsFragmentBase) tabInfo.fragment).forceReloadCursor();
		}
		if(numOfTab > 0)
			onTabChanged(tag);

	}

	/**
	 * Aligns the recipients editor to the right in right-to-left locales.
	 */
	private void initRecipientsEditor() {
		mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor_stub);
		mRecipientsEditor.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
	}

	public String getSearchString() {
		String res = mSearchTerm;
		if(res != null) {
			res = res.trim();
		}
		return res;
	}

	/**
	 * Returns null when the intent had no "countMembers" extra.
	 */
	@Override
	public ArrayList<ContactData> getInitializedSelectedContacts() {
		return _groupContacts;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contacts_abs_menu, menu);
		return true;
	}

	/**
	 * Refresh starts a contacts sync; every item is then passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				startHandleRefresh();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The positive button has no listener, so it only closes the dialog.
	 */
	protected void showErrorMsg() {
		AlertDialog.Builder build = new AlertDialog.Builder(
				ContactsSpinnerActivity.this);
		build.setMessage(R.string.refresh_error_msg);
		build.setPositiveButton(R.string.yes, null);
		build.show();
	}

	/**
	 * Without a connection only the error dialog appears. Otherwise it registers the receiver once
	 * for both sync actions, arms a new timeout, clears the shared flags, resets the sibling
	 * timer, starts SyncAccountsService, shows a non-cancelable progress dialog if none is showing
	 * and resets TmContacts.
	 */
	protected void startHandleRefresh() {
		if(!CommonUtils.isWifiOr3GConnection(ContactsSpinnerActivity.this)) {
			showErrorMsg();
        } else {
        	if(syncAdapterCompleteFilter == null)
			syncAdapterCompleteFilter = new IntentFilter("com.tm.mms.SYNC_ADAPTER_COMPLETE");
			if(syncSiblingCompleteFilter == null)
			syncSiblingCompleteFilter = new IntentFilter("com.tm.mms.SYNC_SIBLING_COMPLETE");
			if (_contactSyncReceiver == null) {
				_contactSyncReceiver = new BroadcastReceiver() {
					// Either action ends the refresh through handleFinishTasks(GROUP_UPDATE), so
					// the first broadcast to arrive closes the dialog; the flag set here is
					// cleared again straight away by that call.
					public synchronized void onReceive(Context context, Intent intent) {
						Log.d(TAG, "got intent that sync completed");
						if(intent.getAction().equalsIgnoreCase("com.tm.mms.SYNC_SIBLING_COMPLETE")) {
							getSibling_done = true;
							handleFinishTasks(GROUP_UPDATE);
						} else if(intent.getAction().equalsIgnoreCase("com.tm.mms.SYNC_ADAPTER_COMPLETE")) {
							sync_done = true;
							handleFinishTasks(GROUP_UPDATE);
						}
					}
				};
				this.registerReceiver(_contactSyncReceiver, syncAdapterCompleteFilter);
				registerReceiver(_contactSyncReceiver, syncSiblingCompleteFilter);
			}
			// give up after three minutes without a sync result
			timeOutHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Log.v(TAG, "time out ");
					handleFinishTasks(TIME_OUT_REFRESH_TASK);
					return true;
				}
			});
			// The callback ignores msg.what, so any message on this handler counts as a timeout.
			Message msg = timeOutHandler.obtainMessage();
			msg.what = 0;
			timeOutHandler.sendMessageDelayed(msg, 180000L);
			//send the sync update
			sync_done = false;
			getSibling_done = false;
			SiblingRequestManager.getInstance(ContactsSpinnerActivity.this).resetSiblingTime();
			SyncAccountsService.startService(this);
			// The dialog is non-cancelable, so it stays until handleFinishTasks or onDestroy
			// closes it.
			if (_pd == null) {
				_pd = new ProgressDialog(ContactsSpinnerActivity.this);
				runOnUiThread(new Runnable() {
					public void run() {
						_pd.setMessage(getString(R.string.refreshing_contacts_progress_dialog));
						_pd.setCancelable(false);
						_pd.show();

					}
				});
			}
			TmContacts.reset();
		}
		
	}

	/**
	 * Closes the dialog and cancels the timeout. A timeout then shows the error dialog,
	 * GROUP_UPDATE reloads the current tab, and any other type only cleans up. The receiver stays
	 * registered until onDestroy, so later broadcasts run this again, which is harmless because
	 * each step checks for null first.
	 */
	protected void handleFinishTasks(int type) {

		if (_pd != null) {
			_pd.cancel();
			_pd = null;
		}
		if(timeOutHandler!=null){
			timeOutHandler.removeCallbacksAndMessages(null);
			timeOutHandler = null;
		}
		if(type == TIME_OUT_REFRESH_TASK){
			showErrorMsg();
		}else{
			if(type == GROUP_UPDATE){
				forceReloadTab(this.getCurrentTabTag());
			}
		}
		
		getSibling_done = false;
		sync_done = false;
	}
}
