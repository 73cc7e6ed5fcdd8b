/*
 * Lets the user pick contacts, or recent single-recipient conversations, and hands the chosen list
 * back to the calling activity. onCreate applies the skin theme, shows a progress dialog and
 * starts a thread whose run only posts a message to _contactHandler. The handler builds either a
 * recents cursor or a contacts cursor plus per-contact phone and email maps, installs the adapter
 * and removes the progress dialog. Checkbox events from AddContactsListAdapter come back through
 * onContactSelected, which keeps _selectedContacts up to date and opens a number-choice dialog
 * when a contact has several entries. Confirm puts that list in the result under
 * "selected_contacts" and closes the screen.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneDetailsListAdapter;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the AddContactsListener given to AddContactsListAdapter: the adapter calls
 * isContactSelected when binding each row and reports taps through onContactSelected.
 */
public class AddContactsActivity extends Activity implements Runnable, AddContactsListener {
	/**
	 * Intent extra key; when true the list shows the 20 most recent conversations instead of
	 * contacts, and the search field is hidden.
	 */
	public static final String MODE_RECENT_CONTACTS = "mode recent contacts";
	
    public static final String INPUT_CONTACTS_COMPONENT = "input contacts component";
    /**
     * Dialog ids for showDialog, onCreateDialog and removeDialog.
     */
    private static final int PROGRESS_DIALOG_KEY = 0;
    private static final int CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY = 1;
    
    private Button _confirm;
    private Button _cancel;
    /**
     * Last contact and checkbox reported by onContactSelected; the phone-choice dialog and
     * checkAndAddCurrentSelectedContactToResultList read them, so they must be set before that
     * dialog is shown.
     */
    private ContactsListItem _currentClickedContact;
    private CheckBox _currentClickedContactView;
    private ListView _contactListView;
    private SearchContactsEditText _searchContact;
    /**
     * Contacts returned on confirm; isContactSelected and the removal in onContactSelected match
     * entries by contact id.
     */
    private ArrayList<ContactsListItem> _selectedContacts = new ArrayList<ContactsListItem>();
    private GoogleAnalyticsTracker tracker;
    private boolean _showRecentes = false;
    /**
     * Contact id as a string mapped to its (number, type) pairs, and below to its (address, type)
     * pairs; filled by the handler and handed to the adapter, which looks them up with the id
     * string read from the contacts cursor.
     */
    private HashMap<String,ArrayList<Pair<String,Integer>>> _dataToAdapterPhone = new HashMap<String,ArrayList<Pair<String,Integer>>>();
    private HashMap<String,ArrayList<Pair<String,Integer>>> _dataToAdapterMail = new HashMap<String,ArrayList<Pair<String,Integer>>>();
    
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-00000000-0", this);
        tracker.trackPageView("/AddContactsActivity");
        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		
		String type = CommonUtils.getAppType(this.getBaseContext());
		// Style resolved by name, e.g. skin "Blue" and type "Pro" give "AndroidTheme.Blue.Pro";
		// getIdentifier returns 0 when no such style exists. The theme is set before
		// setContentView so the layout inflates with it.
		int resID = this.getResources().getIdentifier("AndroidTheme." + skinStyle + "." + type, "style", this.getPackageName());
		Log.d("AddContactsActivity", "skinStyle: "+skinStyle);
		Log.d("AddContactsActivity", " resID: "+resID);
		setTheme(resID);
		
        setContentView(R.layout.show_contact_list);
        // Stays up until the handler calls removeDialog at the end of its work.
        showDialog(PROGRESS_DIALOG_KEY);
        _showRecentes  = getIntent().getBooleanExtra(MODE_RECENT_CONTACTS, false);
        
        _contactListView = (ListView)findViewById(R.id.ListViewContactList);
        _contactListView.setEmptyView(findViewById(R.id.emptyContactList));
        _contactListView.setDivider(getResources().getDrawable(R.drawable.separator_list));
        _searchContact = (SearchContactsEditText)findViewById(R.id.SearchContactET);
        _confirm = (Button)this.findViewById(R.id.buttonConfirm_contact);
        _cancel = (Button)this.findViewById(R.id.buttonCancel_contact);
        _confirm.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Commas are stripped from names before returning, e.g. "Smith, Ann" becomes
        		// "Smith Ann"; this changes the ContactsListItem objects themselves.
        		for (ContactsListItem contactsList : _selectedContacts) {
					if (contactsList.getContactName().contains(",")) {
						contactsList.setContactName(contactsList.getContactName()
								.replace(",", ""));
					}
				}
        		// When this activity is hosted inside a parent activity the result is set on the
        		// parent instead of on this one.
        		if(getParent() != null)
        			getParent().setResult(RESULT_OK, new Intent().putExtra("selected_contacts", _selectedContacts));
        		else
        			setResult(RESULT_OK, new Intent().putExtra("selected_contacts", _selectedContacts));
        		// Going back finishes the activity, which delivers the result set above.
        		AddContactsActivity.this.onBackPressed();
        	}
        });
        
        _cancel.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		AddContactsActivity.this.onBackPressed();
        	}
        });
        
        _contactListView.requestFocus();
        // The thread does nothing but post to _contactHandler, so the queries run later on the
        // handler's thread.
        new Thread(this).start();
    }
    
    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }    
    
    
    @Override
    protected void onPause() {      
    	// Hides the soft keyboard only while the search field is visible; in recents mode the
    	// field is GONE.
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	if (_searchContact != null && _searchContact.getVisibility() == View.VISIBLE)
    		imm.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0);
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {    	
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);    	
    	
    	if(_searchContact != null && _searchContact.isShown())        	
    		imm.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0); 	
    	
    	// Sends queued tracking data and ends the session started in onCreate.
    	tracker.dispatch();
    	tracker.stopSession();
    	
    	super.onDestroy();
    }
    
    /**
     * Copies every column of c as a string into an in-memory cursor, skipping rows whose
     * recipient_ids contains a space (several ids), so only single-recipient conversations remain.
     * c must have a recipient_ids column, and it is closed here, so the caller must not use it
     * afterwards.
     */
    public MatrixCursor newCursorWithTerms(Cursor c, String[] values) {
		MatrixCursor noGroupsCursor = new MatrixCursor(values);
		while (c.moveToNext()) {
			Object[] row = new Object[values.length];

			for (int i = 0; i < values.length; i++)
				row[i] = c.getString(c.getColumnIndex(values[i]));
			if (!(c.getString(c.getColumnIndex("recipient_ids")).contains(" ")))
				noGroupsCursor.addRow(row);
		}
		
		if (c != null)
			c.close();
		
		return noGroupsCursor;
	}
    
    /**
     * Builds a selection of contacts with a phone number plus one "OR _id = ?" per count, e.g. 2
     * gives "has_phone_number = '1' OR _id = ? OR _id = ?"; the handler passes 0, so only the
     * first clause is used.
     */
    private String getEmailAndPhoneWhereString(int idArrayLength) {
    	StringBuilder where = new StringBuilder();

    	where.append(Contacts.HAS_PHONE_NUMBER);
    	where.append(" = '1'");
    	for (int i = 0; i < idArrayLength; i++) {
    		where.append(" OR _id = ?");
    	}

    	return where.toString();
    }
    
    @Override
    public void onBackPressed() {  
    	super.onBackPressed();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	// Unknown ids return null.
    	Dialog dialog = null;
    	
    	switch (id) {
		case PROGRESS_DIALOG_KEY:
			
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.fetching_contacts_message));
			progressDialog.setIndeterminate(true);			
			progressDialog.setCancelable(true);
			
			break;
			
		case CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY:
			
			// The choice dialog lists the current contact's numbers. Both OK and cancel remove the
			// dialog rather than dismiss it, so the next showDialog rebuilds it for the next
			// contact instead of reusing the cached one. They then decide whether to keep the
			// contact.
			ArrayList<PhoneNumberDetails> currentContactPhones = _currentClickedContact.getPhones();			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setAdapter(new PhoneDetailsListAdapter(this, android.R.layout.simple_list_item_1, currentContactPhones), null)
			.setTitle(_currentClickedContact.getContactName())
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					AddContactsActivity.this.removeDialog(CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY);
					checkAndAddCurrentSelectedContactToResultList();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					AddContactsActivity.this.removeDialog(CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY);
					checkAndAddCurrentSelectedContactToResultList();	
				}
			});

			dialog = dialogBuilder.create();
			IdleTimeManager.getInstance().setDialogCallback(dialog);
		
		default:
			break;
		}
    	
    	return dialog;
    }
	
	/**
	 * Keeps the contact only if at least one of its numbers ended up selected; otherwise the row's
	 * checkbox is cleared to match.
	 */
	protected void checkAndAddCurrentSelectedContactToResultList() {
		if (_currentClickedContact.isAnyPhoneSelected()) {
			_selectedContacts.add(_currentClickedContact);
		} else {
			
			_currentClickedContactView.setChecked(false);
		}
	}

	/**
	 * Linear scan by id; the adapter calls this on every bind to restore checkbox state as rows
	 * are recycled.
	 */
	public boolean isContactSelected(long contactId) {
		
		for (int i = 0; i < _selectedContacts.size(); i++)
			if (_selectedContacts.get(i).getContactId() == contactId)
				return true;
		
		return false;
	}
	
	/**
	 * Created during construction on the UI thread, so handleMessage runs on the main looper;
	 * every provider query below runs there.
	 */
	private Handler _contactHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            
        	AddContactsListAdapter adapter = null;
        	
        	if(_showRecentes)
        	{
        		// Recents mode: the 20 newest conversations by date, filtered to single recipients
        		// by newCursorWithTerms.
        		Cursor c = SqliteWrapper.query(AddContactsActivity.this, getContentResolver(),
    					Uri.parse("content://mms-sms/conversations?simple=true"), null,
    					null, null, "date DESC LIMIT 20");
        		
        		String[] values = c.getColumnNames();
        		MatrixCursor noGroupsCursor = newCursorWithTerms(c, values);
        		AddRecentsListAdapter recentsAdapter = new AddRecentsListAdapter(AddContactsActivity.this, noGroupsCursor, true);
        		_contactListView.setAdapter(recentsAdapter);
				_searchContact.setVisibility(View.GONE);
        	}
        	else
        	{
        		// First pass collects the contact id of every email row, so that contacts with an
        		// email but no phone number are also listed.
        		String[] emailProjection = new String[] {
        		    Email.CONTACT_ID
        		};
        		Cursor emailCursor = SqliteWrapper.query(AddContactsActivity.this, getContentResolver(),
        				Email.CONTENT_URI, emailProjection, null, null, null);
        		// One entry per email row, so an id repeats for each address and each copy is
        		// listed in the IN clause.
        		final int contactEmailCount = emailCursor.getCount();
        		String[] idArray = new String[contactEmailCount];
        		int i = 0;
        		while (emailCursor != null && emailCursor.moveToNext()) {
        			final int idIndex = emailCursor.getColumnIndexOrThrow(Email.CONTACT_ID);
        			idArray[i] = Long.toString(emailCursor.getLong(idIndex));
        			i++;
        		}

        		if (emailCursor != null)
        			emailCursor.close();

        		// Example: email ids 5, 5, 9 give "has_phone_number = '1' OR _id IN (5,5,9)"; with
        		// no email rows only the first clause remains.
        		String where = getEmailAndPhoneWhereString(0) + (idArray.length > 0
        				? " OR " + Contacts._ID + " IN (" + TextUtils.join(",", idArray) + ")" : "");
        		String[] projection = new String[] {
        				Contacts._ID,
        				Contacts.DISPLAY_NAME
        		};

        		Cursor contactsCursor = SqliteWrapper.query(AddContactsActivity.this, getContentResolver(),
        				Contacts.CONTENT_URI, projection, where, null,
        				Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
        		
        		// Phone rows are sorted by contact id so each contact's rows are consecutive, and
        		// the loop groups each run into one list. Trace: rows (3,a), (3,b), (7,c): the
        		// first row starts a list for 3, (3,b) is appended, id 7 stores 3 to [a,b] and
        		// starts [c], and the put after the loop stores 7 to [c].
        		Cursor phoneCur = SqliteWrapper.query(AddContactsActivity.this, getContentResolver(),
        				Phone.CONTENT_URI, null, null, null, Phone.CONTACT_ID + " ASC ");			
        		int oldpId = -1;
        		boolean firstEntry = true;
        		ArrayList<Pair<String,Integer>> oldpArray = null;
        		while (phoneCur != null && phoneCur.moveToNext()) {
        			String phoneNumber =  phoneCur.getString(phoneCur.getColumnIndex(Phone.NUMBER));
        			int phoneNumberType = phoneCur.getInt(phoneCur.getColumnIndex(Phone.TYPE));
        			int id = phoneCur.getInt(phoneCur.getColumnIndex(Phone.CONTACT_ID));
        			

        			if (id != oldpId)
        			{
        				if (firstEntry)
	        			{
	        				oldpArray = new ArrayList<Pair<String,Integer>>();
	        				oldpArray.add(new Pair<String,Integer>(phoneNumber,phoneNumberType));
        					oldpId = id;
	        				firstEntry = false;
	        				continue;
	        			}
        				else
        				{
        					_dataToAdapterPhone.put(String.valueOf(oldpId),oldpArray);
        					oldpArray = new ArrayList<Pair<String,Integer>>();
	        				oldpArray.add(new Pair<String,Integer>(phoneNumber,phoneNumberType));
	        				oldpId = id;
        				}
        			}
        			else
        			{
        				oldpArray.add(new Pair<String,Integer>(phoneNumber,phoneNumberType));
        			}
        		}

        		// Flushes the last group; with no phone rows this stores key "-1" with a null
        		// list.
        		_dataToAdapterPhone.put(String.valueOf(oldpId),oldpArray);
        		if (phoneCur != null)
        			phoneCur.close();

        		// Same grouping for email rows, keeping the address from DATA and the email type.
        		Cursor emailCur = SqliteWrapper.query(AddContactsActivity.this, getContentResolver(),
        				Email.CONTENT_URI, null, null, null, Email.CONTACT_ID +" ASC ");	

        		ArrayList<Pair<String,Integer>> oldmArray = null;
        		int oldmId = -1;
        		while (emailCur != null && emailCur.moveToNext()) {
        			String phoneNumber =  emailCur.getString(emailCur.getColumnIndex(Email.DATA));
        			int phoneNumberType = emailCur.getInt(emailCur.getColumnIndex(Email.TYPE));
        			int id = emailCur.getInt(emailCur.getColumnIndex(Email.CONTACT_ID));
        			if (id != oldmId)
        			{
        				if (firstEntry)
	        			{
	        				oldmArray = new ArrayList<Pair<String,Integer>>();
	        				oldmArray.add(new Pair<String,Integer>(phoneNumber,phoneNumberType));
	        				oldmId = id;
        					firstEntry = false;
        					continue;
	        			}
        				else
        				{
        					_dataToAdapterMail.put(String.valueOf(oldmId),oldmArray);
        					oldmArray = new ArrayList<Pair<String,Integer>>();
	        				oldmArray.add(new Pair<String,Integer>(phoneNumber,phoneNumberType));
	        				oldmId = id;
        				}
        			}
        			else
        			{
        				oldmArray.add(new Pair<String,Integer>(phoneNumber,phoneNumberType));
        			}
        		}

        		_dataToAdapterMail.put(String.valueOf(oldmId),oldmArray);
        		if (emailCur != null)
        			emailCur.close();
        		
        		// autoRequery is true; the adapter shares both maps with this activity.
        		adapter = new AddContactsListAdapter(AddContactsActivity.this, contactsCursor, true, AddContactsActivity.this, _dataToAdapterPhone,_dataToAdapterMail);
        		_contactListView.setAdapter(adapter);
				
				// Set a listener to provide logic to perform a search among the contact list
				// for respective contact items when new text is entered
				adapter.setFilterQueryProvider(new FilterQueryProvider() {
					
					// Filter: the original selection ANDed with a name match, e.g. typing "an"
					// gives "(where) AND display_name LIKE '%an%'"; managedQuery lets the activity
					// manage the returned cursor.
					public Cursor runQuery(CharSequence constraint) {
						
						// Quotes are doubled so the typed text stays inside the SQL string literal
						String selection = "(" + where + ") AND " + Contacts.DISPLAY_NAME + " LIKE '%" + String.valueOf(constraint).replace("'", "''") + "%'";
						String[] selectionArgs = null;
						
						Cursor cur = managedQuery(
								Contacts.CONTENT_URI, 
								projection, 
								selection, 
								selectionArgs, 
								Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
						
						return cur;
					}
				});
				
				// Connects the search field to the adapter's filter.
				_searchContact.init(adapter);
        	}
        	
            // Reached in both modes, so the progress dialog always closes after loading.
            removeDialog(PROGRESS_DIALOG_KEY);   
        }
    };

    @Override
    public void run() {
        
    	_contactHandler.sendEmptyMessage(0); 	
    }
	
    /**
     * Opens search through ActivityHelper; returning false means the default search UI is not
     * started.
     */
    public boolean onSearchRequested() {
		ActivityHelper.showSearch(this);
		
        return false;
    }

	@Override
	public void onContactSelected(CheckBox contactView, ContactsListItem contactSelected) {
		
		_currentClickedContact = contactSelected;
		_currentClickedContactView = contactView;
	
		// Unchecked: clears the contact's phone selections and removes the first result entry with
		// the same id.
		if (_currentClickedContactView.isChecked() == false) {
			
			_currentClickedContact.unselectAllPhones();			
			for (int i = 0; i < _selectedContacts.size(); i++) {
				
				if (_selectedContacts.get(i).getContactId() == _currentClickedContact.getContactId()) {
					
					_selectedContacts.remove(i);
					
					break;
				}					
			}
			
		} else {
			
			// More than one number defers the decision to the choice dialog. With none, nothing is
			// added though the box stays checked. With exactly one, that number is marked and the
			// contact is added at once.
			if (contactSelected.getPhones().size() > 1)
				showDialog(CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY);
			else if (contactSelected.getPhones().size() == 0);
			else {
				_currentClickedContact.getPhones().get(0).setIsSelected(true);
				_selectedContacts.add(_currentClickedContact);
			}
		}		
	}
}
