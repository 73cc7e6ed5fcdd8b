package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.IRecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;

/**
 * The contacts screen of the main menu. Its tabs list all contacts (the device's merged with the
 * company's), the device's own, the company's and the distribution lists; the search field
 * narrows the tab shown. Nothing is picked here: a contact opens its details, with all its
 * numbers, and a distribution list opens its members.
 */
public class ContactsDetailListActivity extends ActivityBase implements ContactsFragmentBase.OnContactsInteractionListener,
		ContactsFragmentBase.OnContactClickedListener, IRecipientsEditor {

	private static final String TAG = "ContactsDetailListActivity";
	public static final int MY_PERMISSIONS_CONTACTS_REQUEST = 1;
	/**
	 * What getFragmentCallingActivity tells the lists: the contacts screen, where nothing is
	 * picked.
	 */
	public static final int CONTACTS_DETAIL_LIST = 1;
	private static final String TAB_KEY = "tab";
	/**
	 * The background event that the contacts changed.
	 */
	private static final int CONTACTS_CHANGED_EVENT = 7;

	private TextView[] mTabs;
	private String mCurrentTabTag = ContactsSpinnerActivity.ALL_CONTACTS_TAG;
	private String mSearchTerm;
	private ContactsFragmentBase mContactsListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_detail_list);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		mTabs = new TextView[4];
		mTabs[0] = initTab(R.id.tab_all, ContactsSpinnerActivity.ALL_CONTACTS_TAG);
		mTabs[1] = initTab(R.id.tab_personal, ContactsSpinnerActivity.PERSONAL_TAG);
		mTabs[2] = initTab(R.id.tab_company, ContactsSpinnerActivity.COMPANY_TAG);
		mTabs[3] = initTab(R.id.tab_distribution, ContactsSpinnerActivity.DISTRIBUTION_TAG);

		EditText search = (EditText) findViewById(R.id.contacts_search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				onSearchChanged(s.toString());
			}
		});

		if (savedInstanceState != null && savedInstanceState.getString(TAB_KEY) != null) {
			mCurrentTabTag = savedInstanceState.getString(TAB_KEY);
		}

		if (!CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
			// Until it is granted, the lists show only the company's contacts.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },
					MY_PERMISSIONS_CONTACTS_REQUEST);
		}
		loadTab(mCurrentTabTag);
	}

	private TextView initTab(int id, final String tag) {
		TextView tab = (TextView) findViewById(id);
		tab.setTag(tag);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!tag.equals(mCurrentTabTag)) {
					loadTab(tag);
				}
			}
		});
		return tab;
	}

	@Override
	public void handleActionBar() throws Exception {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.contacts_screen_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from a contact's details: the row opened is not left marked.
		clearSelection();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(TAB_KEY, mCurrentTabTag);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the list of the tab. Without the contacts permission the personal tab offers to ask
	 * for it.
	 */
	private void loadTab(String tag) {
		Class<?> fragmentClass;
		if (ContactsSpinnerActivity.PERSONAL_TAG.equals(tag)) {
			fragmentClass = CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)
					? ContactsListFragment.class : NoContactsFragment.class;
		} else if (ContactsSpinnerActivity.COMPANY_TAG.equals(tag)) {
			fragmentClass = MyCompanyNameFragment.class;
		} else if (ContactsSpinnerActivity.DISTRIBUTION_TAG.equals(tag)) {
			fragmentClass = MyDistibutionListFragment.class;
		} else {
			tag = ContactsSpinnerActivity.ALL_CONTACTS_TAG;
			fragmentClass = AllContactsNameFragment.class;
		}

		Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
		getFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment, tag)
				.commitAllowingStateLoss();
		getFragmentManager().executePendingTransactions();
		mContactsListFragment = (ContactsFragmentBase) fragment;
		mCurrentTabTag = tag;

		for (TextView tab : mTabs) {
			boolean selected = tab.getTag().equals(tag);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			tab.setTextColor(getResources().getColor(selected ? R.color.tm_contact : R.color.gray));
			tab.setBackgroundResource(selected ? R.drawable._butt_all_contacts_press : R.drawable._butt_all_contacts);
		}
	}

	private void onSearchChanged(String text) {
		String prevSearch = getSearchString();
		mSearchTerm = text;
		if (mContactsListFragment != null && !TextUtils.equals(prevSearch, getSearchString())) {
			mContactsListFragment.forceReloadCursor();
		}
	}

	/**
	 * The list marks a tapped row as picked and counts it; on this screen nothing stays picked.
	 */
	private void clearSelection() {
		if (mContactsListFragment == null || mContactsListFragment instanceof NoContactsFragment
				|| mContactsListFragment.getView() == null) {
			return;
		}
		mContactsListFragment._numberOfSelectedContacts = 0;
		mContactsListFragment.getListView().clearChoices();
		mContactsListFragment.reloadListView();
	}

	/**
	 * Opens the contact's details. The device's contacts in the All tab come without a number:
	 * their first number or email is looked up by raw contact id and name, and failing that the
	 * row is a company contact known only by email.
	 */
	private void openContactDetails(String number, String name, long rawId) {
		if (TextUtils.isEmpty(number)) {
			number = getDeviceContactAddress(rawId, name);
			if (TextUtils.isEmpty(number)) {
				number = getCompanyContactEmail(rawId);
			}
		}
		if (TextUtils.isEmpty(number)) {
			Log.d(TAG, "no number or email to show for the contact");
			return;
		}
		// Loaded here, so the details screen finds the contact's name in the cache.
		boolean isDbContact = Contact.get(number, true).existsInDatabase();
		Intent intent = new Intent(this, ContactDetailsActivity.class);
		intent.putExtra("num", number);
		intent.putExtra("isDbContact", isDbContact);
		startActivity(intent);
	}

	private String getDeviceContactAddress(long rawId, String name) {
		if (!CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
			return null;
		}
		String address = null;
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.DISPLAY_NAME
				+ "=? AND (" + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?)";
		String[] whereArgs = { String.valueOf(rawId), name,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		// Phone rows sort before email rows, so a number is preferred to an email.
		Cursor cursor = SqliteWrapper.query(this, getContentResolver(), ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1 }, where, whereArgs,
				ContactsContract.Data.MIMETYPE + " DESC");
		if (cursor != null) {
			while (TextUtils.isEmpty(address) && cursor.moveToNext()) {
				address = cursor.getString(0);
			}
			cursor.close();
		}
		return address;
	}

	private String getCompanyContactEmail(long id) {
		String email = null;
		Cursor cursor = SqliteWrapper.query(this, getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
				new String[] { "email" }, "_id=?", new String[] { String.valueOf(id) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				email = cursor.getString(0);
			}
			cursor.close();
		}
		return email;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_CONTACTS_REQUEST) {
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			PrefManager.setBooleanPref(this, R.string.permission_contacts_key, granted);
			loadTab(mCurrentTabTag);
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean registerBackgroundEvent() {
		return true;
	}

	@Override
	public void handleBackgroundEvent(int id, Bundle extraData) {
		if (id == CONTACTS_CHANGED_EVENT && mContactsListFragment != null) {
			mContactsListFragment.forceReloadCursor();
		}
	}

	// OnContactsInteractionListener

	@Override
	public void onContactSelected(String number, String name, long rawId, int contactStatus) {
		openContactDetails(number, name, rawId);
	}

	@Override
	public void onGlobalGroupSelected(long id, String name) {
		Intent intent = new Intent(this, DistributionInfoList.class);
		intent.putExtra(DistributionInfoList.ID, id);
		intent.putExtra(DistributionInfoList.NAME, name);
		startActivity(intent);
	}

	@Override
	public boolean isSelectedFromCompany(String number, String name) {
		return false;
	}

	@Override
	public boolean isSelected(String number, String name, long rawId, boolean contact) {
		return false;
	}

	@Override
	public void onContactRemoved(String number, String name, long rawId) {
	}

	@Override
	public boolean isGroupMemberAlready(String number, String name) {
		return false;
	}

	@Override
	public int getContactCount() {
		return 0;
	}

	@Override
	public void onSelectionCleared() {
	}

	/**
	 * The search field's text, trimmed; null before anything was typed.
	 */
	@Override
	public String getSearchString() {
		return mSearchTerm != null ? mSearchTerm.trim() : null;
	}

	@Override
	public String getPhonesExculdeIds() {
		return null;
	}

	@Override
	public void onGlobalGroupRemoved(long id, String name) {
	}

	@Override
	public String getDistributionListExcludeIds() {
		return null;
	}

	@Override
	public ArrayList<ContactData> getInitializedSelectedContacts() {
		return null;
	}

	@Override
	public String getCompanyExculdeIds() {
		return null;
	}

	@Override
	public int getGroupContactCount() {
		return 0;
	}

	// OnContactClickedListener

	@Override
	public void onContactSelected(Uri uri) {
	}

	@Override
	public int getFragmentCallingActivity() {
		return CONTACTS_DETAIL_LIST;
	}

	// IRecipientsEditor

	/**
	 * Not a picking state: every contact is listed.
	 */
	@Override
	public int getState() {
		return -1;
	}

	@Override
	public void onNewContactCreated(Spannable text, int start, int end) {
	}

	@Override
	public Spannable contactToToken(Contact c) {
		return null;
	}

	@Override
	public void onNewDiscoveryRequest(CharSequence phone) {
	}

	@Override
	public boolean isNeedDiscovery() {
		return false;
	}

	@Override
	public boolean isNeedOnlyIpQuery() {
		return false;
	}
}
