/*
 * Lets the user pick contacts to add to one group. onCreate loads every contact that is not
 * already in the group into a list, builds per-contact phone and email maps for the list adapter,
 * and connects the search box to that adapter. The adapter reports checkbox changes through
 * onContactSelected and asks isContactSelected when it draws rows. A contact with several numbers
 * opens a managed dialog whose OK button decides whether the contact joins _selectedContacts.
 * Nothing is saved until back is pressed; then the whole selection is added to the group in one
 * call.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneDetailsListAdapter;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

//NOTE:  The group in which the contacts will be added - determined by _groupId
//The activity will deal only with those contacts that can be added
//to the group (AKA not belong to that group...)
public class AddContactsToGroupActivity extends Activity implements AddContactsListener
{
	//objects for saving the before creating a dialog and showing the dialog
	private ContactsListItem _currectContactSelected;
	/**
	 * Contacts the user has checked and confirmed so far, each with at least one phone marked
	 * selected. Entries are removed by contact id when unchecked, and the list is handed to the
	 * data manager in onBackPressed.
	 */
	private ArrayList<ContactsListItem> _selectedContacts = new ArrayList<ContactsListItem>();
	
	//for multiple choice dialog
	public static final int MULTI_NUMBER_CHOICE = 1;
	
	//the above select contacts will be added to this group
	private long _groupId;
	
	//the list view to show the contacts that can be added to the group
	private ListView _contactsListView;
	
	/**
	 * Search field that filters the same adapter the list view uses; it is also checked in onPause
	 * and onDestroy to hide the keyboard.
	 */
	private SearchContactsEditText _searchContact;
	
	public static final String TAB_ACTIVITY_CODE = "AddContactsToGroupActivity";
	
	/**
	 * Maps a contact id, as a string, to that contact's (number, type) pairs; _dataToAdapterMail
	 * holds (address, type) pairs in the same shape. Both are filled once in onCreate and passed
	 * to the adapter.
	 */
	private HashMap<String,ArrayList < Pair<String, Integer> > >  _dataToAdapterPhone = new HashMap<String,ArrayList < Pair<String, Integer> > >();
	private HashMap<String,ArrayList < Pair<String, Integer> > >  _dataToAdapterMail = new HashMap<String,ArrayList < Pair<String, Integer> > >();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String type = CommonUtils.getAppType(getBaseContext());
        // Builds the theme name from the skin preference and app type. For example, skin "Dark"
        // with type "Pro" looks up the style "AndroidTheme.Dark.Pro". setTheme has to run before
        // setContentView for the theme to apply to the inflated layout.
        int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + type, "style", getPackageName());
        Log.d("AddContactToGroup", "skinStyle: " + skinStyle); Log.d("AddContactToGroup", " resID: " + resID);
        setTheme(resID);
        setContentView(R.layout.show_contact_list);
        
        //get the group that the contacts should be added to it
	    _groupId = getIntent().getExtras().getLong("CONTACTS_GROUP_ID_KEY");
	    // The group's current members are fetched first so the query can leave them out of the
	    // list.
	    Cursor contactsCursor = getAllNotBelongContacts(ContactsGroupsDataManager.getInstance().getGroupsContacts(_groupId));
	    
	    _contactsListView = (ListView)findViewById(R.id.ListViewContactList);
	    _contactsListView.setEmptyView(findViewById(R.id.emptyContactList));
	    
	    
	 // Building the hashmap for the ListView Adapter
	    Cursor phoneCur = SqliteWrapper.query(this,
	    		getContentResolver(),
    			ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
    			null, null, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC ");
    
	    // Groups the phone rows by contact. The query is sorted by CONTACT_ID, so all rows of one
	    // contact arrive together. When the id changes, the finished list is stored under the
	    // previous id. For example, rows with ids 4, 4, 9 give 4 -> two pairs, and 9 -> one pair
	    // once the final put after the loop runs.
	    int oldpId = -1;
	    int id;
	    ArrayList< Pair<String, Integer> > oldpArray = null; 
	    String phoneNumber; int phoneNumberType;
	    boolean firstEntry = true;
    	while (phoneCur != null && phoneCur.moveToNext()) 
    	{
    		phoneNumber = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    		phoneNumberType = phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
    		id =  phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			
    		if(id != oldpId)
			{
    			if(firstEntry)
    			{
    				oldpArray = new ArrayList < Pair<String, Integer> >();
    				oldpArray.add(new Pair<String, Integer>(phoneNumber, phoneNumberType));
					oldpId = id;
					firstEntry = false;
    			}
    			else
    			{
    				_dataToAdapterPhone.put(String.valueOf(oldpId), oldpArray);
					oldpArray = new ArrayList < Pair<String, Integer> >();
					oldpArray.add(new Pair<String, Integer>(phoneNumber, phoneNumberType));
					oldpId = id;
    			}
			}
			else
			{
				oldpArray.add(new Pair<String, Integer>(phoneNumber, phoneNumberType));
			}
	    }
	    // Stores the list of the last contact read, because the loop only stores a list when the
	    // next id differs.
	    _dataToAdapterPhone.put(String.valueOf(oldpId), oldpArray);
	    if(phoneCur != null)
	    	phoneCur.close();

	    
	    // Query for mail
	    Cursor emailCur = SqliteWrapper.query(this,
	    		getContentResolver(),
    			ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
    			null, null, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " ASC ");
	    // Same grouping as the phone loop, here for email addresses keyed by contact id.
	    int oldmId = -1;
	    ArrayList< Pair<String, Integer> > oldmArray = null; 
	    while (emailCur != null && emailCur.moveToNext()) 
    	{
    		phoneNumber = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    		phoneNumberType = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
    		id =  emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
			
    		if(id != oldmId)
			{
    			if(firstEntry)
    			{
    				oldmArray = new ArrayList < Pair<String, Integer> >();
    				oldmArray.add(new Pair<String, Integer>(phoneNumber, phoneNumberType));
					oldmId = id;
					firstEntry = false;
    			}
    			else
    			{
    				_dataToAdapterMail.put(String.valueOf(oldmId), oldmArray);
    				oldmArray = new ArrayList < Pair<String, Integer> >();
    				oldmArray.add(new Pair<String, Integer>(phoneNumber, phoneNumberType));
					oldmId = id;
    			}
			}
			else
			{
				oldmArray.add(new Pair<String, Integer>(phoneNumber, phoneNumberType));
			}
	    }
	    _dataToAdapterMail.put(String.valueOf(oldmId), oldmArray);
	    if(emailCur != null)
	    	emailCur.close();
	    
	    //the adapter uses a cursor to populate the list view.
	    AddContactsListAdapter adapter = new AddContactsListAdapter(this, contactsCursor, true, this, _dataToAdapterPhone, _dataToAdapterMail);
	    
	    // The adapter must be set before the search field is initialised with it.
	    _contactsListView.setAdapter(adapter);
	    _contactsListView.setDivider(getResources().getDrawable(R.drawable.separator_list));
	    
	 // for search contact
	    _searchContact = (SearchContactsEditText)findViewById(R.id.SearchContactET);
	    _searchContact.init(adapter);
	}
	
	@Override
	protected void onPause() {
		// Hides the soft keyboard if the search field is showing, so the keyboard does not stay
		// open over the next screen.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(_searchContact != null && _searchContact.getVisibility() == View.VISIBLE)
		{
			imm.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0);
		}
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(_searchContact != null && _searchContact.isShown())
		{
			imm.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0);
		}

		super.onDestroy();
	}
	
	/**
	 * Builds a selection that matches contacts with a phone number, plus one "OR _id = ?" per id.
	 * With 0 the result is only HAS_PHONE_NUMBER = '1'; with 2 it ends in two OR terms, each
	 * needing a bound argument.
	 */
	private String getEmailAndPhoneWhereString(int idArrayLength)
	{
		StringBuilder where = new StringBuilder();
		where.append(Contacts.HAS_PHONE_NUMBER);
		where.append(" = '1'");
		for(int i = 0; i < idArrayLength; i++)
		{
			where.append(" OR " + Contacts._ID + " = ?");
		}
		return where.toString();
	}
	
	/**
	 * Get a cursor that contain all the contacts which are not members of the group and have phone-numbers or emails associated with them
	 */
	private Cursor getAllNotBelongContacts(ArrayList<ContactsListItem> contactsInGroup)
	{
		// Collects one contact id per email row; these form the _id list in the selection.
		String[] EmailProjection = new String[] {Email.CONTACT_ID};
		Cursor emailCursor = SqliteWrapper.query(this, this.getContentResolver(), Email.CONTENT_URI, EmailProjection, null, null, null);
		// One slot per email row, so a contact with three addresses contributes its id three
		// times. Duplicates are harmless inside an IN list.
		String[] idArray = new String[emailCursor == null ? 0 : emailCursor.getCount()];
		int idIndex;
		int i = 0;
		while(emailCursor != null && emailCursor.moveToNext()) 
		{
			idIndex = emailCursor.getColumnIndexOrThrow(Email.CONTACT_ID);

			idArray[i] = Long.toString(emailCursor.getLong(idIndex));
			i++;
		}
		if(emailCursor != null)
			emailCursor.close();
		
		
		//the OR terms are grouped so that the exclusions below apply to all of them
		String where = "(" + getEmailAndPhoneWhereString(0) + " OR " + Contacts._ID + " IN (" + TextUtils.join(",", idArray) + "))";
		String[] projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER};
		// Placeholder order must match the arguments: one name per group member.
		ArrayList<String> selectionArgs = new ArrayList<String>();
		
		// Members are excluded by display name, not by id, so any other contact with the same name
		// as a member is left out too.
		for(ContactsListItem contact: contactsInGroup)
		{
			where += " AND ";
			where += Contacts.DISPLAY_NAME + " NOT LIKE ?";
			selectionArgs.add(String.valueOf(contact.getContactName()));

		}
		
		Cursor cursor = SqliteWrapper.query(this, this.getContentResolver(), Contacts.CONTENT_URI, projection, where, selectionArgs.toArray(new String[selectionArgs.size()]), Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		// An empty one-column cursor stands in for a failed query, so the adapter always gets a
		// cursor.
		if (cursor == null) {
			cursor = new MatrixCursor(new String[] { Contacts._ID });
		}
		
		return cursor;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}

	//Save the added contacts to the DB - so that when the user will show the contacts list again, so will the added contacts
	@Override
	public void onBackPressed() {
		// Writes the whole selection to the group before leaving the screen; contacts checked but
		// never confirmed are not in the list.
		Log.d("onBackPressed", "" + _selectedContacts.size());
		ContactsGroupsDataManager.getInstance().addContactsToGroup(_selectedContacts, _groupId);
		super.onBackPressed();
	}

	@Override
	public void onContactSelected(CheckBox contactView, ContactsListItem contactSelected)
	{
		// Remembered so that onCreateDialog and its OK listener know which contact the dialog is
		// for.
		_currectContactSelected = contactSelected;
		// Unchecking clears every phone selection and removes the first entry with the same
		// contact id.
		if(!contactView.isChecked())
		{
			contactSelected.unselectAllPhones();
			for(int i = 0; i < _selectedContacts.size(); i++)
			{
				if(_selectedContacts.get(i).getContactId() == contactSelected.getContactId())
				{
					_selectedContacts.remove(i);
					break;
				}
			}
			return;
		}
			
		
		// Several numbers mean the user must choose in the dialog; exactly one is selected and
		// added at once; with no phones nothing is recorded.
		if(contactSelected.getPhones().size() > 1)
		{
			Log.d("Creating Dialog", "pre");
			showDialog(MULTI_NUMBER_CHOICE);
		}
		else if(contactSelected.getPhones().size() == 1)
		{
			_currectContactSelected.getPhones().get(0).setIsSelected(true);
			_selectedContacts.add(_currectContactSelected);
			Log.d("selected Contacts 0 " ,"selected Contacts size : " + _selectedContacts.size());
		}		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		Log.d("Creating Dialog", "on create dialog");
		switch (id) {
		case MULTI_NUMBER_CHOICE :
			{
				Log.d("Creating Dialog", "case 1");
				
				// A managed dialog is built only once per id until it is removed. Both listeners
				// call removeDialog, so the next showDialog rebuilds it for the newly current
				// contact.
				ArrayList<PhoneNumberDetails> currentContactPhones = _currectContactSelected.getPhones();
			 	
				// The builder uses the parent activity as its context, not this activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent())
						.setAdapter(new PhoneDetailsListAdapter(this, android.R.layout.simple_list_item_1, currentContactPhones), null)
						.setTitle(_currectContactSelected.getContactName())
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The contact is added only if at least one of its phones was
								// marked selected while the dialog was open.
								boolean toAdd = false;
								for(int i = 0; i < _currectContactSelected.getPhones().size(); i++)
								{
									Log.d("selected", "selected? " + _currectContactSelected.getPhones().get(i).getIsSelected());
									if(_currectContactSelected.getPhones().get(i).getIsSelected())
									{
										toAdd = true;
									}
								}
								if(toAdd)
								{
									_selectedContacts.add(_currectContactSelected);
									Log.d("selected Contacts 1" ,"selected Contacts size : " + _selectedContacts.size());
								} 
								removeDialog(MULTI_NUMBER_CHOICE);
								
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {			
							@Override
							public void onCancel(DialogInterface dialog) {
								Log.d("TAG", "need to cancel pick");
								removeDialog(MULTI_NUMBER_CHOICE);
								
							}
						});
					
				dialog = builder.create();
				// Registers the dialog with the idle-time manager.
				IdleTimeManager.getInstance().setDialogCallback(dialog);
				break;
			}
				
			default:
				break;
		}
		return dialog;
	}

	@Override
	public boolean isContactSelected(long contactId)
	{
		// Linear scan by contact id; the adapter calls this to decide each row's checkbox state.
		for(int i = 0; i < _selectedContacts.size(); i++)
		{
			if(_selectedContacts.get(i).getContactId() == contactId)
				return true;
		}
		return false;
	}
}
