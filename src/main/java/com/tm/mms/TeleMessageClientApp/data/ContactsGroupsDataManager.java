/*
 * A singleton that keeps, per contact group, the contacts loaded from the Android contacts
 * provider with their phone numbers and emails, and keeps GroupStorage in line with which numbers
 * are chosen for each group. setContext registers an observer on the Groups table that only marks
 * the cache stale. checkAndInit then clears the cache and runs run() on a new thread, which loads
 * each visible, undeleted group through initGroupsContacts and then reconciles GroupStorage in
 * populateFile. While that thread works, _onChange is true, and getGroupsContacts and
 * addContactsToGroup poll until their group appears or the load ends. The add, rename and delete
 * methods write to the provider first and then adjust the cache and GroupStorage.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.ContactsListItem;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.GroupListItem;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ContactsGroupsDataManager implements Runnable{

	/**
	 * Set only by setContext, so setContext must run before any instance method that queries or
	 * uses GroupStorage.
	 */
	private ContentResolver _contentResolver;
	private Context _context;
	/**
	 * Maps group row id to that group's contacts, and every access synchronizes on this map. A
	 * missing key means the group is not loaded yet. An empty list means it is loaded or was just
	 * created with no members.
	 */
	private HashMap<Long, ArrayList<ContactsListItem>> _groups = new HashMap<Long, ArrayList<ContactsListItem>>();
	private static ContactsGroupsDataManager _instance;
	/**
	 * True from initGroups until the finally block of run(). The polling loops use it to tell
	 * "still loading" from "group does not exist".
	 */
	private boolean _onChange = false;
	private static final String TAG = "ContactsGroupsManager";
	/**
	 * Set by the Groups observer or by init(), and cleared by checkAndInit once a reload has
	 * started.
	 */
	private boolean _needUpdate = false;

	public static final Uri SMS_MMS_CONTENT_URI = Uri.parse("content://mms-sms/");

	public static final Uri SMS_MMS_CONVERSATION_CONTENT_URI = Uri.parse("content://mms-sms/conversations");

	public void setOnChange(boolean b)
	{
		_onChange = b;
	}
	
	public boolean getOnChange()
	{
		return _onChange;
	}
	private ContactsGroupsDataManager()
	{
		
	}
	
	/**
	 * Created lazily on first call; every caller shares the one instance and its cache.
	 */
	public static ContactsGroupsDataManager getInstance()
	{
		if (_instance == null)
			_instance = new ContactsGroupsDataManager();
		return _instance;
	}
	
	public void setContext(Context context)
	{
		_context = context;
		_contentResolver =  _context.getContentResolver(); 
		// The AsyncQueryHandler serves only as a Handler, so observer callbacks are delivered on
		// the looper of the thread that calls setContext.
		Handler contactsHandler = new AsyncQueryHandler(_contentResolver) {
		};
			
		
		ContentObserver contactsObserver = new ContentObserver(contactsHandler) {
			public void onChange(boolean selfUpdate) {
				Log.d(TAG , "onChange with need update = " + _needUpdate);
				_needUpdate = true;
			}
		};
		// The true flag also reports changes to URIs below Groups. The callback only sets
		// _needUpdate, and the actual reload waits for the next checkAndInit call.
		_contentResolver.registerContentObserver(
				Groups.CONTENT_URI, true,
				contactsObserver);
	}

	public void checkAndInit() {
		if (_needUpdate)
		{
			Log.d(TAG, "need update true");
			// The Contact cache is dropped first, so that lookups made after the reload do not
			// return names or ids from before the change.
			Contact.invalidateCache();
			initGroups();
			_needUpdate = false;
		}
		else
		{
			Log.d(TAG, "need update false");
		}		
	}

	public void initGroups() {
		Log.d(TAG, "initGroups");
		// Clearing before the thread starts makes getGroupsContacts and addContactsToGroup wait
		// until each group is reloaded; _onChange stays set while the thread loads.
		synchronized (_groups) {
			_groups.clear();
		}
		_onChange = true;
		new Thread(this).start();			
		}
	
	public void init()
	{
		Log.d(TAG, "init called from TeleMessageApp");
		// Marks the cache stale, so the first checkAndInit after startup performs the initial
		// load.
		_needUpdate = true;
	}
	
	public String getString(int id)
	{
		return _context.getString(id);
	}
	
	/*
	 * check if phone number given exists in phone's contact list
	 */
	public static boolean isContactExsitsInPhone(String phnNumber ,Context context) {
		
		Log.d(TAG ,"isContactExsitsInPhone");
		
	    String[] projection = new String[] { Phone.DISPLAY_NAME , Phone.NUMBER };
	    // The filter URI matches phone rows against the encoded number. The method returns true
	    // when at least one row comes back; the display name is read only to print it.
	    Uri contactUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
	      Uri.encode(phnNumber));
	    Cursor contactCursor = SqliteWrapper.query(context, context.getContentResolver() , contactUri,
	      projection, null, null, null);
	    try{
	      if (contactCursor != null && contactCursor.moveToFirst()){
	    	int colDisplayNameIdx = contactCursor.getColumnIndex(Phone.DISPLAY_NAME);
	        String contactname = contactCursor.getString(colDisplayNameIdx);
	        System.out.println(contactname);
	        return true;
	     }
	    }
	    finally { if (contactCursor != null) { contactCursor.close(); }}

	    return false;
	  }
	
	private boolean hasGroup(long groupId)
	{
		// Each helper holds the lock only for its single map access.
		synchronized (_groups) {
			return _groups.containsKey(groupId);
		}
	}

	private ArrayList<ContactsListItem> groupOf(long groupId)
	{
		synchronized (_groups) {
			return _groups.get(groupId);
		}
	}

	/*
	 * get contacts of a given group; a group that the load does not store has none
	 */
	public ArrayList<ContactsListItem> getGroupsContacts(long group_id)
	{
		Log.d(TAG, "getGroupsContacts");
		// Polls every 500 ms until the group is cached or the load thread finishes. When no load
		// is running (_onChange false), an uncached group returns an empty list at once instead of
		// waiting.
		while (!hasGroup(group_id) && _onChange)
		{
			try {
				Log.d(TAG, "getGroupsContacts sleeping");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
		}
		
		// The cached list itself is returned, not a copy, so the selection flags set below also
		// change the items held in _groups.
		ArrayList<ContactsListItem> toreturn = hasGroup(group_id) ? groupOf(group_id) : new ArrayList<ContactsListItem>();
		
		// Marks as selected each phone whose number exactly equals a number GroupStorage holds for
		// this group and contact. For example, a stored "555-1234" selects only a phone whose
		// string is "555-1234"; "5551234" does not match.
		for (int i = 0; i < toreturn.size() ; i ++)
		{
			ArrayList<String> toSelect = GroupStorage.getInstance().getNumberByGroupIdandContactId(group_id, toreturn.get(i).getContactId(), _context);
			for (int m= 0 ; m < toSelect.size() ; m++)
			{
				for (int j = 0; j < toreturn.get(i).getPhones().size() ; j++)
				{
					if (toreturn.get(i).getPhones().get(j).getContactPhoneNumber().equals(toSelect.get(m)))
					{
						toreturn.get(i).getPhones().get(j).setIsSelected(true);
					}
				}
			}
		}
		return toreturn;
	}
	
	/*
	 * get phone contacts list from devise
	 */
	public ArrayList<ContactsListItem> getContactListFromDevice()
	{
		ArrayList<ContactsListItem> contactsListFromDevice = new ArrayList<ContactsListItem>();
		
		String[] projection = { ContactsContract.Contacts._ID , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME ,
								ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER};

		// Reads every aggregate contact, ordered by display name without regard to case.
		Cursor cur_conversation = SqliteWrapper.query(_context, _contentResolver, ContactsContract.Contacts.CONTENT_URI,
										projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");

		try
		{
			if (cur_conversation != null && cur_conversation.getCount() > 0) {
				while (cur_conversation.moveToNext()) {
					String id = cur_conversation.getString(cur_conversation.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
					String displayName = cur_conversation.getString(cur_conversation.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	
					// Contacts with no phone number are skipped entirely; the flag column is read
					// as a string and parsed.
					if (Integer.parseInt(cur_conversation.getString(cur_conversation.getColumnIndex( ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {
						ContactsListItem currentContact = new ContactsListItem(displayName, id);
						String whereGroup = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
						// Collects every group row id the contact is a member of, taken from its
						// GroupMembership data rows.
						Cursor cur_groups = SqliteWrapper.query(_context, _contentResolver, Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID}, whereGroup, new String[] {id}, null );
						while(cur_groups != null && cur_groups.moveToNext())
						{
							currentContact.addToGroupId(cur_groups.getInt(cur_groups.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)));
						}
						if(cur_groups != null)cur_groups.close();
						
						Cursor cur_phones = SqliteWrapper.query(_context, _contentResolver, Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] {id} , null);
	
						if (cur_phones != null)
						{
							while (cur_phones.moveToNext()) {
								String phoneNo = cur_phones.getString(cur_phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
								int phoneNoType = cur_phones.getInt(cur_phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE));
								currentContact.addPhoneNumber(phoneNo , phoneNoType);
							}
							
							cur_phones.close();
							
							// The contact is added only when its phone cursor could be opened.
							contactsListFromDevice.add(currentContact);
						}
					}
				}
			}
		}
		finally { 
			if (cur_conversation != null) cur_conversation.close();
		}	
	
		return contactsListFromDevice;
	}
	
	/*
	 * get list of contacts we had text on from device (sorted by recency)
	 */
	public ArrayList<ContactsListItem> getRecentContactConversedWithList()			
	{
		ArrayList<ContactsListItem> recentContactsConvercedWithList = new ArrayList<ContactsListItem>();
		// The full device list is loaded first, so that each conversation address can be matched
		// to one of these items by contact id.
		ArrayList<ContactsListItem> allContacts = getContactListFromDevice();
		
		Cursor cur_conversation = SqliteWrapper.query(_context, _contentResolver, SMS_MMS_CONVERSATION_CONTENT_URI,	
														null, null, null, "date DESC");
		try
		{
			if (cur_conversation != null && cur_conversation.getCount() > 0) 
			{
				// Conversations are walked newest first, and the loop stops once 21 distinct
				// contacts are collected.
				while (cur_conversation.moveToNext()  && recentContactsConvercedWithList.size() < 21) 
				{		
					String addr = cur_conversation.getString(cur_conversation.getColumnIndex("address"));		
							
					if (!TextUtils.isEmpty(addr))
					{
						Contact contact = Contact.get(addr , false);	
	                    long person_id = contact.getParticipantPersonId();
						for (ContactsListItem currContact : allContacts)
						{
							// Takes the first device contact with the same id. The contains check
							// keeps a person who appears in several conversations from being added
							// twice; addresses with no matching device contact are ignored.
							if (currContact.getContactId() == person_id && !recentContactsConvercedWithList.contains(currContact))
							{
								recentContactsConvercedWithList.add(currContact);
								break;
							}							
						}						
					}
				}
			}
		}
		finally {if (cur_conversation != null) cur_conversation.close();}			
		return recentContactsConvercedWithList;
	}
	
	/*
	 * add new group to phone contacts list 
	 */
	public GroupListItem addNewGroup(String name)
	{
		GroupListItem newGroup = null;
		ContentValues values = new ContentValues();
	    values.put(Groups.TITLE, name);
	    values.putNull(Groups.SYSTEM_ID); 
	    // Visible groups with no system id match the filter in run(), so a later reload picks this
	    // group up again.
	    values.put(Groups.GROUP_VISIBLE,1);
	    Uri uri = SqliteWrapper.insert(_context, _contentResolver , Groups.CONTENT_URI, values);
	    
	    if (uri != null)
	    {
	    	// The insert returns only a URI, so the new row is queried again to read its numeric
	    	// id.
	    	Cursor cur_groups = SqliteWrapper.query(_context, _contentResolver, uri, new String[] {Groups._ID}, null, null, null);
	    	try
	    	{
			    if (cur_groups != null && cur_groups.moveToFirst()) 
			    {
			    	 newGroup = new GroupListItem(name , cur_groups.getLong(cur_groups.getColumnIndex( Groups._ID)));
			    }
	    	}
	    	finally {if (cur_groups != null) cur_groups.close();}
	    }
	    
	    if (newGroup != null)
	    {
	    	synchronized (_groups) {
	    		// Seeding an empty list lets getGroupsContacts and addContactsToGroup find the key
	    		// at once instead of waiting for a reload.
	    		_groups.put(newGroup.getId(), new ArrayList<ContactsListItem>());
	    	}
	    }
			return newGroup;
		}
	
	/*
	 * change group's name
	 */
	public void changeContactsGroupName(long groupId , String newGName)
	{
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, newGName);
		Uri updateUri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI , groupId);
		// Only the provider title changes; the cache is keyed by id, so it needs no update.
		SqliteWrapper.update(_context, _contentResolver, updateUri, values, null, null);
	}

	/*
	 * delete a group
	 */
	public void deleteGroup(long group_id , ArrayList<ContactsListItem> ml)
	{		
		// Stored numbers and the cache entry are removed first. Because groupOf then returns null,
		// removeContactFromGroup only deletes provider membership rows, and the group row itself
		// is deleted last.
		GroupStorage.getInstance().deleteGroupFromDataStorage(group_id, _context);
		
		synchronized (_groups) {
			_groups.remove(group_id);
		}
		removeContactsFromGroup(group_id , ml);
		int numGroups = SqliteWrapper.delete(_context, _contentResolver, ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups._ID + " = ?", new String[] {Long.toString(group_id)});
		Log.d("number Of Group Delete" , Integer.toString(numGroups));
	}
	
	/*
	 * add contacts (list of) to a group 
	 */
	public void addContactsToGroup(ArrayList<ContactsListItem> Contacts , long groupId)
	{
		Log.d(TAG, "addContactsToGroup");
		for (ContactsListItem contact : Contacts)
		{
			// Provider membership rows are written first, one insert per contact.
			addContactToGroup(contact.getContactId() , groupId);
		}
		
		// Waits while the background rebuild runs for it to provide this group, polling every
		// 500 ms; a group that it does not store starts an empty list.
		while (!hasGroup(groupId) && _onChange)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
		}
		ArrayList<ContactsListItem> groupsContacts;
		synchronized (_groups) {
			// The appended contacts go into the same list object held in the cache, so later
			// readers see their selection state.
			groupsContacts = hasGroup(groupId) ? _groups.get(groupId) : new ArrayList<ContactsListItem>();
			groupsContacts.addAll(Contacts);
			_groups.put(groupId, groupsContacts);
		}
		
		// Goes over every contact now in the group, not only the ones just added, and stores each
		// selected phone that GroupStorage does not already hold for that group, contact, number
		// and type.
		for (int i = 0 ; i < groupsContacts.size() ; i ++)
		{
			ArrayList<PhoneNumberDetails> phones_chosen = new ArrayList<PhoneNumberDetails>();
			
			if (groupsContacts.get(i).isAnyPhoneSelected())
			{
				for (int j = 0; j < groupsContacts.get(i).getPhones().size() ; j++)
				{
					if (groupsContacts.get(i).getPhones().get(j).getIsSelected() &&
							!GroupStorage.getInstance().existsInStorage(groupId, groupsContacts.get(i).getContactId(), groupsContacts.get(i).getPhones().get(j).getContactPhoneNumber(), groupsContacts.get(i).getPhones().get(j).getContactPhoneNumberType(), _context))
					{
						Log.d(TAG, "adding " + groupId + "    " + groupsContacts.get(i).getContactId()  + "   " + groupsContacts.get(i).getPhones().get(j).getContactPhoneNumber());
						phones_chosen.add(groupsContacts.get(i).getPhones().get(j));
					}
				}
			}
			for (int k = 0; k < phones_chosen.size() ; k++)
			{								
				// Exactly one storage entry is written for each chosen phone.
				GroupObj groupIns = new GroupObj(groupId, groupsContacts.get(i).getContactId(),phones_chosen.get(k).getContactPhoneNumber() , phones_chosen.get(k).getContactPhoneNumberType());
				GroupStorage.getInstance().addGroupToDataStorage(groupIns, _context);
			}
		}
	}
	private void addContactToGroup(long contactId , long groupId)
	{
		ContentValues values = new ContentValues();
		// Falls back to the aggregate contact id when no raw contact row is found or its _ID
		// column is missing.
		long rawContactId = contactId;
	    Cursor cur =  SqliteWrapper.query(_context, _contentResolver, RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + " = ? " , new String[] {("" + contactId)}, null);
    	try 
      	{
        	// Only the first raw contact of the aggregate receives the membership row.
        	if (cur != null && cur.moveToFirst()) 
        	{
            	int ColumnIndex = cur.getColumnIndex(RawContacts._ID);
            	if(ColumnIndex != -1)
            		rawContactId = cur.getLong(ColumnIndex);
        	}
    	}
    	finally {if (cur != null) cur.close();}
    	
    	values.put(ContactsContract.Data.RAW_CONTACT_ID,rawContactId);
    	values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
     	values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
     	Uri uri = SqliteWrapper.insert(_context, _contentResolver, ContactsContract.Data.CONTENT_URI,values);
     	System.out.println(uri);	
    }
	
	/*
	 * remove contact from a group
	 */
	public void removeContactFromGroup(long groupId , long contactId)
    {
		
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		
		String[] params = new String[] { Long.toString(contactId), Long.toString(groupId),
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };

		// The cached list is fetched before the delete; it is null when the group is not cached,
		// and in that case only provider rows are removed.
		ArrayList<ContactsListItem> groupsContacts = groupOf(groupId);
		
		int delete = SqliteWrapper.delete(_context, _contentResolver, ContactsContract.Data.CONTENT_URI, where, params);
		
		Log.d(TAG, "delete contact " + contactId + " from group " + groupId + " success =" + delete);
		 
  		if (groupsContacts != null)
  		{
  			for (ContactsListItem i : groupsContacts)
  			{
  				// The cache and GroupStorage change only when the provider reported at least one
  				// deleted row, and only the first cached item with that id is removed.
  				if (i.getContactId() == contactId && delete > 0)
  		  		{
  		  			Log.d(TAG, "found to delete");
  		  			synchronized (_groups) {
  		  				groupsContacts.remove(i);
  		  				_groups.put(groupId, groupsContacts);
  		  			}
  		  			break;
  		  		}
  			}
  			if (delete > 0)
  				GroupStorage.getInstance().deleteContactFromGroup(groupId, contactId , _context);
  		}
    }
 
	public void removeContactsFromGroup(long groupId , ArrayList<ContactsListItem> List)
	{
		for (ContactsListItem i : List)
		{
			// One provider delete is made for each listed contact.
			this.removeContactFromGroup(groupId, i.getContactId());
		}
	}

	/*
	 * iterate groups and initiate  
	 */
	@Override
	public void run() {
		
		Log.d(TAG ,"time start");
		// Only visible groups that are not marked deleted are loaded, ordered by title.
		String where = Groups.GROUP_VISIBLE + " = ? " +
						"AND " + Groups.DELETED + " = ?";

		String[] params = new String[] { "1", "0" };
		
		// Queries go through the application context from TeleMessageAppBase rather than _context,
		// so the load does not depend on the caller's context.
		Cursor cur_groups = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), ContactsContract.Groups.CONTENT_URI, null, where, params, Groups.TITLE + " ASC");
		try
		{
			while(cur_groups != null && cur_groups.moveToNext())
			{
				long groupId = cur_groups.getLong(cur_groups.getColumnIndex( Groups._ID));
				initGroupsContacts(groupId);		
			}
			// Storage reconciliation runs only after every group has been loaded into the cache.
			populateFile();
		}
		finally 
		{  
			if (cur_groups != null){
				cur_groups.close(); 
			}
			// Clearing the flag in finally ends the polling loops even if the load throws.
			_onChange = false;
		}
		Log.d(TAG, "time end");	
	}

	private void populateFile( ) 
	{
		
		Log.d(TAG, "populate file time 1");
		  // The lists are copied under the lock, so the slow storage calls below run without
		  // blocking cache readers. The items inside the lists are still shared with the cache.
		  HashMap<Long, ArrayList<ContactsListItem>> snapshot = new HashMap<Long, ArrayList<ContactsListItem>>();
		  synchronized (_groups) {
			  for (Long key : _groups.keySet())
				  snapshot.put(key, new ArrayList<ContactsListItem>(_groups.get(key)));
		  }
		  Set<Long> keys = snapshot.keySet();
		  Iterator<Long> inter = keys.iterator();
		  ArrayList<GroupObj> groupsToWrite = new ArrayList<GroupObj>();
		  while (inter.hasNext())
		  {
			  long gid = inter.next();
			  ArrayList<ContactsListItem> contacts = snapshot.get(gid);
			  for (int i = 0 ; i < contacts.size() ; i ++)
			  {
				  // Counts the contact's phones that GroupStorage holds for this group, plus any
				  // queued just now to replace a changed number.
				  int numberOfProofs = 0; 
				  ArrayList<PhoneNumberDetails> phones = contacts.get(i).getPhones();
				  for (int j =0 ; j < phones.size() ; j++)
					  {		  						  
						  boolean updated = false;
						  PhoneNumberDetails phone = phones.get(j);					  
						  // When a phone type is stored but not with this exact number, the number
						  // has changed in the contacts app. For example, type 2 stored as "111"
						  // while the contact now has type 2 as "222": the type-2 entry is deleted
						  // and "222" is queued.
						  ArrayList<String> types = GroupStorage.getInstance().getTypesbyGroupIdandContactId(gid, contacts.get(i).getContactId(), _context);
						  
						  if (types.contains(phone.getContactPhoneNumberType()))
						  {
							  if ( 
									!GroupStorage.getInstance().existsInStorage(gid, contacts.get(i).getContactId(), phones.get(j).getContactPhoneNumber(), phone.getContactPhoneNumberType(), _context))
							{
								GroupStorage.getInstance().deleteEntryFromGroups(gid, contacts.get(i).getContactId(), phone.getContactPhoneNumberType(), _context);
								GroupObj g = new GroupObj(gid, contacts.get(i).getContactId(),phone.getContactPhoneNumber() , phone.getContactPhoneNumberType());
								groupsToWrite.add(g);
								updated = true;
							}
						}
						  
						if (GroupStorage.getInstance().existsInStorage(gid, contacts.get(i).getContactId(), phones.get(j).getContactPhoneNumber(), phones.get(j).getContactPhoneNumberType(), _context) || updated)
						{
							numberOfProofs++;
						}						
					  }
					  // No phone of this contact is stored for the group. For example, it was
					  // added to the group outside this app. All its entries are cleared and its
					  // first phone is queued as the default.
					  if(numberOfProofs == 0)
					  {
						//no stored phone matched, store the first phone instead
						  GroupStorage.getInstance().deleteContactFromGroup(gid, contacts.get(i).getContactId(), _context);
						  
						  if (phones.size() > 0) {
							  GroupObj g = new GroupObj(gid, contacts.get(i).getContactId(),phones.get(0).getContactPhoneNumber() , contacts.get(i).getPhones().get(0).getContactPhoneNumberType());
							  groupsToWrite.add(g);
						  }	
					  }
			  	}
		  	}
		  Log.d(TAG, "groups to write size " + groupsToWrite.size());
		  if (groupsToWrite.size() > 0)
		  {
			  // Queued entries are written in one batch after every group has been checked.
			  GroupStorage.getInstance().addGroupsToDataStorage(groupsToWrite, _context);
		  }
		  Log.d(TAG, "populate file time 2");
	}
	
	/*
	 * get group contacts
	 */
	private void initGroupsContacts(long groupId)
	{
		Log.d(TAG, "initGroupsContacts " + groupId);	
		// Matches group membership rows by group row id.
		String where = Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND "
				+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = " + groupId;
		// Membership rows exist per raw contact, so the same contact id can come back several
		// times.
		Cursor c = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), ContactsContract.Data.CONTENT_URI, null, where, null, null);
		try
		{
			ArrayList<ContactsListItem> contacts = new ArrayList<ContactsListItem>();
			HashSet<String> seenContacts = new HashSet<String>();
			while(c.moveToNext())//while loop runs over contacts
			{	
				String contactId = c.getString(c.getColumnIndex( ContactsContract.Data.CONTACT_ID));
				// seenContacts keeps each aggregate contact to one cache item even when several of
				// its raw contacts are members.
				if (!seenContacts.add(contactId))
					continue;
				
				String phones_where = Phone.CONTACT_ID + " = ?" ;
				String[] phones_params = new String[] {contactId};
				
				Cursor cur_phones =   SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), Phone.CONTENT_URI, null, phones_where, phones_params, null);
				if (cur_phones != null)
				{
					String name = "";
					Cursor contactCur =  SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[] {contactId} , null);
					// The name stays empty when no Contacts row is found for the id.
					if(contactCur != null && contactCur.moveToFirst())
					{
						name = contactCur.getString(contactCur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
					}
					ContactsListItem contact = new ContactsListItem(name, contactId);
			
					contact.addToGroupId(groupId);
					if (contactCur != null) contactCur.close();
					
					try
					{
						while (cur_phones.moveToNext()) {
							
							String phoneNo = cur_phones.getString(cur_phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
							int phoneNoType = cur_phones.getInt(cur_phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE));

							contact.addPhoneNumber(phoneNo , phoneNoType);
						}
						// The contact joins the list only after all its phones are read; an
						// exception while reading them leaves it out.
						contacts.add(contact);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally {if (cur_phones != null) cur_phones.close();}
					
					Cursor cur_emails = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] {contactId} , null);
					try
					{
						while (cur_emails != null && cur_emails.moveToNext()) 
						{
							String email_adr = cur_emails.getString(cur_emails.getColumnIndex( Email.DATA));
							int emailType = cur_emails.getInt(cur_emails.getColumnIndex( Email.TYPE));
							// Emails are added to the same list as phones, carrying the email
							// type, so selection and storage treat them as numbers.
							contact.addPhoneNumber(email_adr , emailType);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally {if (cur_emails != null) cur_emails.close();}
				}
			}
			synchronized (_groups) {
				// The group is cached even when empty, which releases waiters. If the outer query
				// fails, the group stays missing, and waiters return an empty list once the load
				// ends.
				_groups.put(groupId, contacts);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{ if (c != null) c.close();}
		
	}

	public void unselectAllGroups() {
		Collection<ArrayList<ContactsListItem>> list;
		synchronized (_groups) {
			// The lists are copied under the lock and cleared outside it; the items are the cached
			// ones, so every cached selection is reset.
			list = new ArrayList<ArrayList<ContactsListItem>>(_groups.values());
		}
		for (Iterator<ArrayList<ContactsListItem>> i = list.iterator(); i.hasNext();) {
			ArrayList<ContactsListItem> contacts = i.next();
			for (ContactsListItem contactsListItem : contacts) {
				contactsListItem.unselectAllPhones();				
			}
		}
		
	}
	
}
