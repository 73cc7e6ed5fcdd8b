/*
 * Lets the user pick message recipients (phone contacts, whole contact groups and global groups)
 * and shows each pick as an annotated chip in a RecipientsEditor. Every selection callback adds a
 * ContactData entry to _namesAndNumbers and appends a token whose Annotation spans record the
 * name, number, rowId or globalGroupId. Removal arrives either from the list callbacks or from the
 * text watcher, which finds chips the user deleted by comparing the editor's current spans with
 * the _currentSpans snapshot. The integer _state picks the toolbar title, the field label, whether
 * the distribution and contacts buttons stay visible, and what the accept item does.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.ui.RecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.TMChip;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

public class AddContactsActivity extends ContactsSpinnerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The editor and the label are looked up here, after the base class's onCreate has run.
		initRecipientsEditor();
		initTofeild();
		// States 1 and 4, titled new broadcast and add to broadcast in handleActionBar, keep both
		// buttons only while SiblingRequestManager.includeGroups is true; every other state hides
		// and disables them.
		if (_state == 1 || _state == 4)
		{
			if (!SiblingRequestManager.includeGroups)
			{
				this.distributionButton.setEnabled(false);
				this.distributionButton.setVisibility(View.INVISIBLE);
				this.contactsButton.setEnabled(false);
				this.contactsButton.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			this.distributionButton.setEnabled(false);
			this.distributionButton.setVisibility(View.INVISIBLE);
			this.contactsButton.setEnabled(false);
			this.contactsButton.setVisibility(View.INVISIBLE);
		}
	}

	private void initRecipientsEditor()
	{
		findViewById(R.id.addEditor).setVisibility(View.VISIBLE);
		mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor_stub);
		if (mRecipientsEditor != null)
		{
			// The activity is the editor's listener, and the text watcher added below drives both
			// search and detection of deleted chips.
			mRecipientsEditor.setListner(this);
			mRecipientsEditor.requestFocus();
			mRecipientsEditor.setMaxLines(3);
			mRecipientsEditor.setOnCreateContextMenuListener(null);
			mRecipientsEditor.addTextChangedListener(mRecipientsWatcher);
			// Text alignment follows the layout direction: right for RTL, left otherwise.
			mRecipientsEditor.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
		}
	}

	private void initTofeild()
	{
		TextView tv = (TextView) this.findViewById(R.id.add);
		// Only state -1 shows the "to" label; every other state shows "add".
		if (_state != -1)
		{
			tv.setText(R.string.add);
		}
		else
		{
			tv.setText(R.string.to);
		}
	}

	@Override
	public void handleActionBar() throws Exception
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		changeBackButtonColor("#000000");
		String title = null;
		// Title by state: 2 is a new group, 3 adds to a group, 1 is a new broadcast, 4 adds to a
		// broadcast, 5 invites coworkers, and anything else is a new message.
		if (_state == 2)
		{
			title = getString(R.string.menu_new_group);
		}
		else if (_state == 3)
		{
			title = getString(R.string.add_to_group);

		}
		else if (_state == 1)
		{
			title = getString(R.string.menu_new_broadcast);
		}
		else if (_state == 4)
		{
			title = getString(R.string.add_to_broadcast);
		}
		else if (_state == 5)
		{
			title = getString(R.string.invite_cowokers);
		}
		else
		{
			title = getString(R.string.new_message_conversation_list_menu);
		}
		getSupportActionBar().setTitle(title);
		// The subtitle is set only when the editor already holds numbers. With three numbers, for
		// example, the format string receives 3.
		if (mRecipientsEditor != null && mRecipientsEditor.getNumbers().size() > 0)
		{
			String sub = getString(R.string.selected_add_contacts_button, mRecipientsEditor.getNumbers().size());
			getSupportActionBar().setSubtitle(sub);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The accept item is visible only while the editor text carries at least one Annotation
		// span, which every chip from setSpannableToEditor has. showSelectSubTitle calls
		// invalidateOptionsMenu, which re-runs this check.
		boolean show = mRecipientsEditor != null
				&& mRecipientsEditor.getText().getSpans(0, mRecipientsEditor.length(), Annotation.class).length > 0;
		menu.findItem(R.id.contactlist_accept).setVisible(show);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.contactlist_accept:
			// A new group goes on to be named; the others hand the contacts back
			if (_state == NEW_GROUP)
			{
				upNext();
			}
			else
			{
				returnToCompose();
			}
			break;
		}

		// Every item, including accept, still goes to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onContactSelected(String number, String name, long contactId, int type)
	{
		// The list entry and the chip are added together so that later lookups by number, name and
		// row id find both.
		ContactData contactdata = new ContactData(name, number, contactId, type);
		_namesAndNumbers.add(contactdata);

		setSpannableToEditor(name, number, Long.toString(contactId), type);
		showSelectSubTitle();
	}

	/**
	 * Returns the field itself, so callers see later additions and removals.
	 */
	public ArrayList<ContactData> getNamesAndNumbers()
	{
		return _namesAndNumbers;
	}

	@Override
	public void onContactRemoved(String number, String name, long contactId)
	{
		for (int i = 0; i < _namesAndNumbers.size(); i++)
		{
			ContactData contactData = _namesAndNumbers.get(i);

			// Entries flagged isFromGroup never match, so contacts pulled in by addContactsOfGroup
			// are not removed here.
			if (contactData.getNumber().equals(number) && contactData.getName().equals(name) && !contactData.isFromGroup()
					&& contactData.getRowId() == contactId)
			{
				_namesAndNumbers.remove(contactData);
				removeSpannableFromEditor(Long.toString(contactId), true);
			}
		}
		// Show selected count.
		showSelectSubTitle();
	}

	/**
	 * This method add a new global group the its contacts list
	 * 
	 * @param globalGroupId
	 *            the added global group id
	 * @param name
	 *            the global group name
	 */
	@Override
	public void onGlobalGroupSelected(long globalGroupId, String name)
	{
		// A global group is stored with an empty number and its id as both row id and group id.
		// Its chip gets a null number, and the type makes setSpannableToEditor write a
		// globalGroupId annotation.
		ContactData contactData = new ContactData(name, "", globalGroupId, globalGroupId, ContactData.GLOBAL_GROUP_CONTACT);

		_namesAndNumbers.add(contactData);

		setSpannableToEditor(name, null, Long.toString(globalGroupId), ContactData.GLOBAL_GROUP_CONTACT);
		showSelectSubTitle();
	}

	/**
	 * This method remove a global group the its contacts list
	 * 
	 * @param globalGroupId
	 *            the removed global group id
	 * @param name
	 *            the global group name
	 */
	@Override
	public void onGlobalGroupRemoved(long globalGroupId, String name)
	{
		for (int i = 0; i < _namesAndNumbers.size(); i++)
		{
			ContactData contactData = _namesAndNumbers.get(i);

			// Matched by name and row id only. The chip is looked up through its globalGroupId
			// annotation.
			if (contactData.getName().equals(name) && contactData.getRowId() == globalGroupId)
			{
				_namesAndNumbers.remove(contactData);
				removeSpannableFromEditor(Long.toString(globalGroupId), false);
			}
		}
		// Show selected count.
		showSelectSubTitle();
	}

	private void showSelectSubTitle()
	{
		// The count comes from the editor's numbers, not from _namesAndNumbers.
		if (mRecipientsEditor.getNumbers().size() > 0)
		{
			String sub = getString(R.string.selected_add_contacts_button, mRecipientsEditor.getNumbers().size());
			getSupportActionBar().setSubtitle(sub);
		}
		else
		{
			getSupportActionBar().setSubtitle("");
		}
		// Forces onPrepareOptionsMenu to run again, so the accept item tracks the chips.
		invalidateOptionsMenu();
	}

	@Override
	public void onSelectionCleared()
	{

	}

	@Override
	public boolean isSelected(String number, String name, long id, boolean isContact)
	{
		// Linear scan of _namesAndNumbers.
		boolean bSelected = false;

		for (int i = 0; i < _namesAndNumbers.size(); i++)
		{
			ContactData contactData = _namesAndNumbers.get(i);
			if (isContact)
			{
				if (contactData.getNumber().equals(number) && contactData.getName().equals(name) && contactData.getRowId() == id)
				{
					bSelected = true;
					break;
				}
			}
			else
			{
				// For groups, an id counts as selected as soon as any entry carries it as group
				// id, such as the members added by addContactsOfGroup.
				if (id == contactData.getGroupId())
				{
					bSelected = true;
					break;
				}
			}
		}
		return bSelected;
	}

	@Override
	public int getGroupContactCount()
	{
		int ret = 0;

		// Returns 0 while _groupContacts is null.
		if (_groupContacts != null)
		{
			ret = _groupContacts.size();
		}

		return ret;
	}

	@Override
	public int getContactCount()
	{
		return (_namesAndNumbers != null ? _namesAndNumbers.size() : 0);
	}

	// Get true if the given number is already a member of
	// the current group
	@Override
	public boolean isGroupMemberAlready(String number, String name)
	{
		boolean ret = false;

		if (_groupContacts != null && _groupContacts.size() > 0)
		{

			for (int i = 0; i < _groupContacts.size(); i++)
			{
				ContactData contactData = _groupContacts.get(i);
				// PhoneNumberUtils.compare lets differently formatted forms of one number match a
				// member already in the group.
				if (PhoneNumberUtils.compare(contactData.getNumber(), number))
				{
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public void onGroupSelected(long id)
	{
		// The _groups guard means selecting a group that is already selected does nothing, so its
		// members are not loaded twice.
		if (!_groups.contains(id))
		{
			_groups.add(id);
			addContactsOfGroup(id);
		}
	}

	@Override
	public void onGroupRemoved(long id)
	{
		if (_groups.contains(id))
		{
			_groups.remove(id);
			removeContactsOfGroup(id);
		}
	}

	@Override
	public void onGroupSelectionCleared()
	{
	}

	@Override
	public boolean isGroupSelected(long id)
	{
		return _groups.contains(id);
	}

	private void addContactsOfGroup(long groupId)
	{
		ContentResolver cr = getContentResolver();

		// Selects the GroupMembership rows of this group in the Data table, sorted by display
		// name.
		String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId + " AND "
				+ ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

		/*
		 * query the group membership rows of the group in the data table
		 */
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		while (cursor.moveToNext())
		{
			// this raw contact id is used to fetch number from phone table
			String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));

			// now let's fetch the number and name from phone table

			Cursor phoneFetchCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]
			{
				ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone._ID
			}, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=" + id, null, null);

			// Only the first phone row of each raw contact is added. Each entry carries groupId,
			// and no chip is appended for it.
			if (phoneFetchCursor.moveToNext())
			{
				String number = phoneFetchCursor.getString(phoneFetchCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String name = phoneFetchCursor.getString(phoneFetchCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				long rid = phoneFetchCursor.getLong(phoneFetchCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
				ContactData contactData = new ContactData(name, number, rid, groupId);
				_namesAndNumbers.add(contactData);
			}
			phoneFetchCursor.close();
		}
		cursor.close();
	}

	private void removeContactsOfGroup(long groupId)
	{
		ContentResolver cr = getContentResolver();

		String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId + " AND "
				+ ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

		/*
		 * query the group membership rows of the group in the data table
		 */
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		while (cursor.moveToNext())
		{
			// this raw contact id is used to fetch number from phone table
			String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));
			// now let's fetch the number and name from phone table
			Cursor phoneFetchCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]
			{
				ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone._ID
			}, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=" + id, null, null);

			// Unlike addContactsOfGroup, this walks every phone row. Removal relies on
			// List.contains and remove, which use ContactData.equals.
			while (phoneFetchCursor.moveToNext())
			{
				String number = phoneFetchCursor.getString(phoneFetchCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String name = phoneFetchCursor.getString(phoneFetchCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				long rid = phoneFetchCursor.getLong(phoneFetchCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

				ContactData contactData = new ContactData(name, number, rid, groupId);
				if (_namesAndNumbers.contains(contactData))
				{
					_namesAndNumbers.remove(contactData);
				}
			}
			phoneFetchCursor.close();
		}
		cursor.close();
	}

	@Override
	public void onContactSelected(Uri contactUri)
	{

	}

	@Override
	public int getFragmentCallingActivity()
	{
		// Always 0 here.
		return 0;
	}

	@Override
	public int getState()
	{
		return _state;
	}

	@Override
	public boolean isSelectedFromCompany(String number, String name)
	{
		boolean ret = false;

		for (int i = 0; i < _namesAndNumbers.size(); i++)
		{
			ContactData contactData = _namesAndNumbers.get(i);
			// Matches on the number alone; name is not compared.
			if (contactData.getNumber().equals(number))
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	@Override
	public void onNewContactCreated(Spannable text, int start, int end)
	{

	}

	@Override
	public Spannable contactToToken(Contact c)
	{
		// Always null. Discovery and IP-only queries are reported as not needed below.
		return null;
	}

	@Override
	public void onNewDiscoveryRequest(CharSequence phone)
	{

	}

	@Override
	public boolean isNeedDiscovery()
	{
		return false;
	}

	@Override
	public boolean isNeedOnlyIpQuery()
	{
		return false;
	}

	/**
	 * This method will add a contact as spannable to recipient editor and associates a contact data to it under annotation param
	 * 
	 * @param mName
	 *            the contact name
	 * @param mNumber
	 *            the contact number
	 * @param rowId
	 *            the contact rowId
	 */
	public void setSpannableToEditor(String mName, String mNumber, String rowId, int type)
	{
		String number = mNumber;
		String name = mName;
		String token = name + ", ";

		// The spans start where the typed search term starts
		int searchCount = TextUtils.isEmpty(mSearchTerm) ? 0 : mSearchTerm.replace("''", "'").length();
		int len = name.length() + searchCount;
		Spannable oldEditorText = mRecipientsEditor.getText();
		// The spans start where the typed search term starts. Example: text "Ann, jo" (7) with
		// term "jo" and name "John" gives start 5 and len 6. Appending "John, " makes the text 13
		// long, the annotations cover 5 to 11, and CommonUtils.setSpan gets 5 to 12.
		int start = oldEditorText.length() - searchCount;
		mRecipientsEditor.append(token);

		Spannable s = mRecipientsEditor.getText();
		Annotation span = new Annotation("name", name);
		s.setSpan(span, start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Contacts get AUTHORIZED status plus number and rowId annotations. Global groups get
		// GLOBAL_GROUP status and a globalGroupId annotation. These keys are what
		// removeSpannableFromEditor and the watcher search for.
		if (type != ContactData.GLOBAL_GROUP_CONTACT)
		{
			CommonUtils.setContactStatus(s, start, start + len, CommonUtils.ContactStatus.AUTHORIZED);
			s.setSpan(new Annotation("number", number), start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new Annotation("rowId", rowId), start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			CommonUtils.setContactStatus(s, start, start + len, CommonUtils.ContactStatus.GLOBAL_GROUP);
			s.setSpan(new Annotation("globalGroupId", rowId), start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		CommonUtils.setSpan(this, s, name, start, start + len + 1, true, false);
		// Snapshot taken after adding. The watcher compares the text against it after a deletion
		// to see which chips disappeared.
		_currentSpans = mRecipientsEditor.getText().getSpans(0, mRecipientsEditor.length(), Annotation.class);
	}

	/**
	 * Removes the chip of the contact or global group with the given id from the recipients editor
	 * 
	 * @param id
	 *            the contact row id or the global group id
	 * @param isContact
	 *            true for a contact, false for a global group
	 */
	public void removeSpannableFromEditor(String id, boolean isContact)
	{
		Annotation temp = null;
		// Refreshes the snapshot, then takes the first annotation whose key matches the kind and
		// whose value equals id. If none matches, nothing is removed.
		_currentSpans = mRecipientsEditor.getText().getSpans(0, mRecipientsEditor.length(), Annotation.class);

		for (int i = 0; i < _currentSpans.length; i++)
		{
			if (isContact)
			{
				if (_currentSpans[i].getKey().equals("rowId") && _currentSpans[i].getValue().equals(id))
				{
					temp = _currentSpans[i];
					break;
				}
			}
			else
			{
				if (_currentSpans[i].getKey().equals("globalGroupId") && _currentSpans[i].getValue().equals(id))
				{
					temp = _currentSpans[i];
					break;
				}
			}
		}

		if (temp != null)
		{
			int cStart = mRecipientsEditor.getText().getSpanStart(temp);
			// The chip is found by the start offset of its annotation.
			TMChip c = mRecipientsEditor.findChip(cStart);
			mRecipientsEditor.removeChip(c);
		}
	}

	private final TextWatcher mRecipientsWatcher = new TextWatcher()
	{
		private int charCount;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// Remembers the length before the edit so onTextChanged can tell a deletion (shorter
			// text) from an insertion.
			charCount = s.length();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// save the recipients editor search string, i.e. the text after
			// the last separator.
			int startOfSearch = 0, seperator1Index = s.toString().lastIndexOf(","), seperator2Index = s.toString().lastIndexOf(";");
			// The search term begins after the later of the last ',' and ';'. Example: in "Ann,
			// jo" the comma is at 3, the position after it is 4, the space there moves it to 5,
			// and the term is "jo".
			startOfSearch = (seperator1Index > seperator2Index ? seperator1Index : seperator2Index);

			if (startOfSearch > -1)
			{
				// skip the separator and a single space following it
				startOfSearch += 1;
				if (s.length() > startOfSearch && s.charAt(startOfSearch) == ' ')
				{
					startOfSearch += 1;
				}
			}
			String prevSearchTerm = mSearchTerm;

			mSearchTerm = s.subSequence(startOfSearch, s.length()).toString();
			if (mSearchTerm.contains("'"))
			{
				// Quotes are doubled here; setSpannableToEditor reverses this when it measures the
				// term.
				mSearchTerm = mSearchTerm.replaceAll("'", "''");
			}

			String tag = getCurrentTabTag();
			mContactsListFragment = (ContactsFragmentBase) getFragmentManager().findFragmentByTag(tag);

			if (mContactsListFragment != null)
			{
				if (mSearchTerm != null)
				{
					// The loader restarts only when the previous term was non-empty and the term
					// changed, and only on the "Company" tab or with READ_CONTACTS granted. Typing
					// the first character after an empty term does not restart it.
					if (prevSearchTerm != null && !prevSearchTerm.equals("") && !mSearchTerm.equals(prevSearchTerm)
							&& (tag.equals("Company") || CommonUtils.checkPermission(AddContactsActivity.this, "android.permission.READ_CONTACTS")))
					{
						mContactsListFragment.restartLoader(ContactsFragmentBase.First_Query, null,
								mContactsListFragment);
					}
				}
			}

			// Deletions only. The old snapshot is walked in order, and the name, rowId and number
			// seen so far in it are carried forward to the id annotations that follow.
			if (charCount > s.length())
			{
				if (_currentSpans != null)
				{
					String name = "", rowId = "-1", num = "-1";
					String key = null;
					boolean bNmberExist = false;
					String number;
					String value, vvalue;
					Annotation[] spans = mRecipientsEditor.getText().getSpans(0, mRecipientsEditor.length(), Annotation.class);
					Annotation[] oldSpans = _currentSpans;
					for (int j = 0; j < oldSpans.length; j++)
					{
						bNmberExist = false;
						key = oldSpans[j].getKey();
						value = oldSpans[j].getValue();
						if (key.equals("name"))
						{
							name = value;
						}
						if (key.equals("rowId"))
						{
							rowId = value;
						}
						if (key.equals("number"))
						{
							num = value;
						}
						if (key.equals("globalGroupId"))
						{
							// A global group is treated as removed when no current span has a
							// globalGroupId with the same value.
							for (int i = 0; i < spans.length; i++)
							{
								if (spans[i].getKey().equals("globalGroupId") && value.equals(spans[i].getValue()))
								{
									bNmberExist = true;
								}
							}
							if (!bNmberExist)
							{
								onGlobalGroupRemoved(Long.valueOf(value), name);
								if (mContactsListFragment != null)
								{
									mContactsListFragment.reloadListView();
								}
							}
						}
						if (key.equals("rowId"))
						{
							for (int i = 0; i < spans.length; i++)
							{
								number = spans[i].getKey();
								vvalue = spans[i].getValue();
								if (number.equals("rowId") && value.equals(vvalue))
								{
									bNmberExist = true;
								}
							}
							if (!bNmberExist)
							{
								// onContactRemoved reaches removeSpannableFromEditor, which
								// refreshes _currentSpans. The fragment's selected count is
								// lowered by one for each removed chip.
								onContactRemoved(num, name, Integer.valueOf(rowId));
								if (mContactsListFragment != null)
								{
									mContactsListFragment._numberOfSelectedContacts--;
									mContactsListFragment.reloadListView();
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	@Override
	public boolean registerBackgroundEvent()
	{
		// Opts this activity in to background events.
		return true;
	}

	@Override
	public void handleBackgroundEvent(int id, Bundle extraData)
	{
		// Only CONTACTS_CHANGE is handled: it reloads the tab now shown.
		if (id == IActivity.CONTACTS_CHANGE)
		{
			forceReloadTab(getCurrentTabTag());
		}

	}
}
