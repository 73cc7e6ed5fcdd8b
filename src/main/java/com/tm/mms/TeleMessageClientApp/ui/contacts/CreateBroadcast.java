/*
 * Screen for creating a broadcast list from chosen contacts and global groups, then opening the
 * compose screen on the new broadcast thread. The editor state is checked in updateOkButtonState,
 * which sets go; go controls whether the accept menu item is shown. Tapping accept calls
 * handleBroadcast, which hands the recipients to the static createBroadcast. createBroadcast
 * filters and caps the recipients, builds the broadcast conversation, writes its name and TM ids
 * to the threads table, adds a creation label and returns the thread id. _returnToNewMessage makes
 * Back return to the compose screen instead of the default back behaviour.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MultipleActivtyBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateBroadcast extends MultipleActivtyBase implements CreateListInterface  {


	private ImageView icon;
	/**
	 * Whether the list can be created now; updateOkButtonState recomputes it and
	 * onPrepareOptionsMenu shows the accept item only while it is true.
	 */
	private boolean go = false;
	/**
	 * Set from the "fromNewMessage" extra; when true, the incoming intent's contacts are loaded at
	 * creation and Back reopens the compose screen.
	 */
	private boolean _returnToNewMessage = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(getIntent()!=null)
		{
			_returnToNewMessage = getIntent().getBooleanExtra("fromNewMessage", false);
			_draftText = getIntent().getStringExtra("draft");
		}
		if (_returnToNewMessage)
		{
			addContacts(getIntent());
		}
	}


	@Override
	protected void initIcon(Bundle savedInstanceState) {
		icon= (ImageView) findViewById(R.id.groupIcon);
		icon.setImageResource(R.drawable.ic_new_broadcast);
		icon.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item's visibility follows go, so it changes only after invalidateOptionsMenu
		// triggers this method again.
		menu.findItem(R.id.contactlist_accept).setVisible(go);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.contactlist_accept) {
			handleBroadcast();
		} else if (itemId == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}


	/**
	 * Replaces every comma in entries that end with "," with a space, for example "0501234,"
	 * becomes "0501234 ". An entry ending ", " fails the first test because it ends with a space.
	 * Collections.replaceAll only sets elements and does not add or remove them, so it can run
	 * inside the for-each loop.
	 */
	private static void removeComma(List<String> namse)
	{

		for(String one: namse)
		{
			if(one.endsWith(","))
			{
				Collections.replaceAll(namse,one,one.replace(","," "));
			}
			else if(one.endsWith(", "))
			{
				Collections.replaceAll(namse,one,one.replace(", "," "));
			}
		}
	}

	private void handleBroadcast() 
	{
		// go is cleared and the menu invalidated before the work, so the accept item is hidden
		// while the broadcast is created.
		go = false;
		// Typed text is turned into tiles first, so entries not yet tiled are included in the
		// contacts read next.
		mRecipientsEditor.handleReplaceTextToTiles();
		invalidateOptionsMenu();
		List<Contact> contacts = mRecipientsEditor.getAuthorizedContacts(true);
		List<String> globalGroups =  mRecipientsEditor.getGlobalGroupsIds();
		long threadId = createBroadcast(this, contacts, globalGroups, listName.getText().toString(), _draftText);
		Conversation cnv = Conversation.get(this, threadId, true);
		Intent myIntent = ComposeMessageActivity.createIntent(this, cnv, 206 , null);
		myIntent.putExtra("contacts_extra", true);
		myIntent.putExtra("draft", _draftText);
		startActivity(myIntent);
		finish();

	}
	/**
	 * Returns the conversation's thread id captured before clearThreadId runs at the end. The
	 * saved name and TM ids go to the row addressed by the local thread id after revertOffsetID.
	 */
	public static long createBroadcast(Context context ,List<Contact> contacts , List<String> globalGroups, String listName, String draftText)
	{
		List<String> namse = new ArrayList<String>();
		String myNum= CommonUtils.getMyNum();
		for (Contact c : contacts) {
			String num=c.getNumber();
			
			// The user's own number is left out, matched with PhoneNumberUtils.compare, so
			// different formats of the same number are still caught.
			if(!PhoneNumberUtils.compare(num, myNum))
				namse.add(num);
		}
		removeComma(namse);
		// Duplicates are removed through a HashSet, so the resulting order is arbitrary and the
		// later trim removes arbitrary numbers.
		Set<String> hashsetList = new HashSet<>(namse);
		ArrayList<String> list=new ArrayList<>(hashsetList);

		Set<String>  globalGroupsHashset = new HashSet<>(globalGroups);
		ArrayList<String> globalGroupsIdsList = new  ArrayList<>(globalGroupsHashset);
		// Caps numbers plus groups at 99 by dropping numbers from the end. With 95 numbers and 10
		// groups, 6 numbers are removed, leaving 89 + 10 = 99. Groups are never trimmed, so if
		// they alone exceed 99 the loop stops once the number list is empty.
		while (!list.isEmpty() && list.size() + globalGroupsIdsList.size() > 99)
			list.remove(list.size()-1);
		ContactList contactslist = ContactList.getByNumbers(list, true);
		ArrayList<GlobalGroup> globalGroupList = GlobalGroup.getByIds(context,globalGroupsIdsList);
		ConversationBroadcast cnv = Conversation.getBroadcastConversation(context, contactslist,globalGroupList, Conversation.getNewBroadcastId(context));
		
		// The local thread id must exist before it is read and converted for the name update
		// below.
		cnv.ensureLocalThreadId();
		long ret = cnv.getThreadId();
		long threadId = CommonUtils.revertOffsetID(cnv.getLocalThreadId());
		updateBroadcastName(context, threadId, listName);
		cnv.setBroadcastName(listName);
		
		//update broadcast tm ids
		StringBuilder sb = new StringBuilder();

		// Only contacts that isTmContact accepts are added, each as its recipient id followed by a
		// space, giving a space-separated id string.
		for (Contact c : contactslist) {
			if(CommonUtils.isTmContact(context, c))
				sb.append(c.getRecipientId() + " ");
		}

		String idsWithTM = sb.toString();
		cnv.updateBroadcastTmIds(context, idsWithTM , true);
		cnv.updateBroadcastGlobalGroupIds(context, globalGroupsIdsList);

		long time = System.currentTimeMillis();
		int contactListSize= 0;
		if (contactslist != null)
			contactListSize = contactslist.size();		
		// The label's member count is contacts plus global groups; 3 contacts and 2 groups give
		// "5".
		int i = globalGroupList != null ? globalGroupList.size() : 0;
		
		GroupOperationUtils.addLabel(TeleMessageApp.getTeleMessageAppContext(), cnv, GroupOperationUtils.CREATE_BROADCAST_LABEL, context.getString(R.string.you), contactListSize + i +"", time);
		// The thread id was copied into ret before it is cleared here.
		cnv.clearThreadId();
		return ret;
	}

	
	
	public static void updateBroadcastName(final Context context,final long threadId, String NewName) 
	{
		// Sets the broadcast_name column of the threads row whose _id equals threadId.
		String where = "_id=?";
		String[] selection = {Long.toString(threadId)};

		ContentValues values = new ContentValues(1);
		values.put("broadcast_name" , NewName);
		SqliteWrapper.update(context, context.getContentResolver(), CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI), values,
				where, selection);
	}
	/**
	 * Update broadcast with new/removed Tm numbers 
	 * @param context
	 * @param threadId
	 * @param newIds - ids should be separated with space
	 */
	public static void updateBroadcastTmIds(final Context context,final long threadId, String newIds) 
	{
		// Overwrites the whole tm_recipientsIds value with newIds rather than merging it with the
		// stored ids.
		String where = "_id=?";
		String[] selection = {Long.toString(threadId)};

		ContentValues values = new ContentValues(1);
		values.put("tm_recipientsIds" , newIds);
		SqliteWrapper.update(context, context.getContentResolver(), CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI), values,
				where, selection);
	}
	@Override
	public boolean isNeedDiscovery() 
	{
		boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(this);
		// Discovery is needed only in IP-only messaging mode when the user has no enterprise
		// number.
		return CommonUtils.getInstance(this).onlyIpMessaing() && !hasEnterpriseNumber;
	}

	@Override
	public boolean isNeedOnlyIpQuery() {
		return false;
	}

	@Override
	public int getState() {
		return 1;
	}

	@Override
	public void updateOkButtonState()
	{
		super.updateOkButtonState();
		boolean befor = go;
		// A blank or whitespace-only list name always disables creation, whatever recipients are
		// present.
		if(!TextUtils.isEmpty(listName.getText().toString().trim()))
		{
			if(mRecipientsEditor.getNumbers().size() >= 1 )
			{					
				boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(this);
				boolean isIPOnly = CommonUtils.getInstance(this).onlyIpMessaing();
				// In IP-only mode with an enterprise number, any status except NOT_AUTHORIZED_IP
				// is allowed. Without one, only AUTHORIZED is allowed. Outside IP-only mode, any
				// recipient suffices.
				if(isIPOnly)
				{
					if(hasEnterpriseNumber)
						go =  !mRecipientsEditor.getContactStatus().equals(CommonUtils.ContactStatus.NOT_AUTHORIZED_IP);
					else
						go = mRecipientsEditor.getContactStatus().equals(CommonUtils.ContactStatus.AUTHORIZED);
				}
				else
					go = true;
				// If the first number is the user's own, creation stays possible only if some
				// later number belongs to someone else.
				if(CommonUtils.isEqualToMyNum(mRecipientsEditor.getNumbers().get(0)))
				{
					go=false;
					for(int i=1; i< mRecipientsEditor.getNumbers().size();i++)
					{
						if(!CommonUtils.isEqualToMyNum(mRecipientsEditor.getNumbers().get(i)))
						{
							go=true;
							break;
						}
					}
				}
				
			}
			else 
				go = false;
			// At least one global group enables creation even when no number qualified, provided
			// the name is set.
			if(mRecipientsEditor.getGlobalGroupsIds().size() >= 1 )
				go = true;
		}
		else
		{
			go = false;
		}
		// The menu is rebuilt only when go actually changed, avoiding redundant invalidations.
		if (befor != go)
			invalidateOptionsMenu();		
	}


	@Override
	public void addContacts(View v) {
		List<Contact> cl = mRecipientsEditor.getAuthorizedContacts(true);
		ArrayList<String> globalGroupsIds = (ArrayList<String>) mRecipientsEditor.getGlobalGroupsIds();
		List <String> numbers = new ArrayList<>();
		// The own number heads the exclusion list, but numbersToExclude is only added when there
		// are authorized contacts.
		numbers.add(CommonUtils.getMyNum()); // own number is always excluded from selection
		ArrayList<ContactData> cd = new ArrayList<ContactData>();
		Intent intent = new Intent(this,AddContactsActivity.class);
		intent.putExtra("state", 4);
		if(cl !=null && cl.size()>0)
		{
			for (Contact contact : cl) {
				numbers.add(contact.getNumber());
			}
			String[] array = new String[numbers.size()];
			String[] numbersListtoExclude = numbers.toArray(array);
			intent.putExtra("numbersToExclude", numbersListtoExclude);

			for (Contact c : cl) 
			{
				cd.add(new ContactData(c.getName(), c.getNumber(), c.getRecipientId(),ContactData.DEVICE_SYNCED_CONTACT));			
			}
		}
		if(globalGroupsIds !=null && globalGroupsIds.size()>0)
		{
			String[] arrayOfGlobalGroups = new String[globalGroupsIds.size()];
			String[] ggListtoExclude = globalGroupsIds.toArray(arrayOfGlobalGroups);
			intent.putExtra("globalGroupsToExclude", ggListtoExclude);

			for (GlobalGroup gg : GlobalGroup.getByIds(getApplicationContext(),globalGroupsIds)) 
			{					
				// Global groups travel in the same countMembers list as contacts, tagged
				// GLOBAL_GROUP_CONTACT and using the participant id in both id arguments.
				cd.add(new ContactData(gg.getParticipantName(), gg.getParticipantNumber(), gg.getParticipantId(),gg.getParticipantId(),ContactData.GLOBAL_GROUP_CONTACT));
			}
		}			
		intent.putExtra("countMembers", cd);
		// The picker is started with request code 18 and state 4.
		startActivityForResult(intent, 18);
	}


	@Override
	public String getHintString() {
		return getString(R.string.broadcast_hint);
	}


	@Override
	public String getStringTitle() {
		return getString(R.string.create_broadcast);
	}

	private void initReturnState(Bundle savedInstanceState) 
	{
		if(savedInstanceState != null && savedInstanceState.containsKey("fromNewMessage")) 
		{
			_returnToNewMessage = true;
		}
		else if (getIntent().hasExtra("fromNewMessage"))
			_returnToNewMessage = true;
		else
		{
			_returnToNewMessage = false;
		}
	}

	@Override
	public void onBackPressed() 
	{
		if (_returnToNewMessage)
		{			
			ArrayList<ContactData> currentContacts = mRecipientsEditor.getRecipientsAsContactsData();
			// Compose is reopened with the editor's current recipients only when compose supplied
			// contacts and the editor still holds some. Otherwise it opens with thread id 0.
			if (_contactsFromCompose != null && _contactsFromCompose.size() != 0 && currentContacts != null && currentContacts.size() != 0)
			{
				startActivity(ComposeMessageActivity.createIntent(this, currentContacts));
			}
			else
				startActivity(ComposeMessageActivity
						.createIntent(this, 0L));
			finish();
		} 
		else 
		{
			super.onBackPressed();
		}
	}

	@Override
	protected boolean showDistributionList() {
		return true;

	}

}
