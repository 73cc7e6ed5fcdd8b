/*
 * Shows the contacts of one group inside a tab group, lets the user tick contacts or remove them
 * from the group, and returns the ticked contacts as the result on back. onCreate reads the group
 * id and name from the launching intent, loads the group's contacts from ContactsGroupsDataManager
 * and seeds _selectedContacts from them. The inner adapter builds each row from GroupStorage
 * numbers and the contact photo, and sends checkbox changes to OnContactSelected, which keeps
 * _selectedContacts in step. Removal dialogs are built on the parent tab activity, registered with
 * IdleTimeManager, then passed to ShowDialogsHandler.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.GroupStorage;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ShowDialogsHandler;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShowGroupContactsActivity extends Activity {

	public final static String TAB_ACTIVITY_CODE = "manage Contact Group Contacts";

	public static final String TAG = "ShowGroupContactsActivity";
	public final static String CONTACTS_GROUP_NAME_KEY = "CONTACTS_GROUP_NAME_KEY";
	public final static String CONTACTS_GROUP_ID_KEY = "CONTACTS_GROUP_ID_KEY";
	public final static String CONTACTS_GROUP_SELECTED_KEY = "CONTACTS_GROUP_SELECTED_KEY";
	public static final String CONTACTS_GROUP_COMPONENT_KEY = "cotacts component key";
	private static final int MENU_ADD_NEW_CONTACT = 0;
	private static final int MENU_DELETE_SELECTED_CONTACTS = 1;	
	private static final int CONTEXT_MENU_REMOVE_SELECTED = 0;
	private ListView _contactsListView;
	/**
	 * Replaced in onCreate by the list from ContactsGroupsDataManager, and that same list backs
	 * the adapter.
	 */
	private ArrayList<ContactsListItem> _contacts = new ArrayList<ContactsListItem>();
	/**
	 * The ticked contacts. Row checkboxes are drawn from it by contact id, and it is sent back as
	 * the result in onBackPressed.
	 */
	private ArrayList<ContactsListItem> _selectedContacts = new ArrayList<ContactsListItem>();
	private long _groupId;
	private GroupContactsListAdapter _contactListAdapter;
	/**
	 * The activity runs as a child of this tab group: it starts sibling activities and owns the
	 * dialogs.
	 */
	private AddGroupTabGroupActivity _parentTabGroupActivity;
	/**
	 * Set in onCreateContextMenu and read later in onContextItemSelected, so the chosen action
	 * applies to the row that was long-pressed.
	 */
	private int _positionOfLongPressedConatct;
 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The no-title feature is requested before setContentView, which Android requires for
		// window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		// Setting the theme
		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		String type = CommonUtils.getAppType(getBaseContext());
		// The style name is built from the skin and app type, for example
		// "AndroidTheme.<skin>.<type>", then looked up as a style resource of this package.
		int resID = getResources().getIdentifier(
				"AndroidTheme." + skinStyle + "." + type, "style",
				getPackageName());

		Log.d(TAG, "skinStyle: " + skinStyle);
		Log.d(TAG, " resID: " + resID);

		// The theme must be set before setContentView so the inflated layout picks it up.
		setTheme(resID);
	

		setContentView(R.layout.manage_group_contacts);

		// The launching intent must carry extras with the group id and name, or getExtras() is
		// null here.
		_groupId = getIntent().getExtras().getLong(CONTACTS_GROUP_ID_KEY);

		// The cast assumes the parent is an AddGroupTabGroupActivity; under any other parent it
		// throws ClassCastException.
		_parentTabGroupActivity = (AddGroupTabGroupActivity) getParent();

		TextView groupName = (TextView) findViewById(R.id.GroupName);
		String groupNameStr = getIntent().getExtras().getString(
				CONTACTS_GROUP_NAME_KEY);
		groupName.setText(groupNameStr);

		_contactsListView = (ListView) findViewById(R.id.ListViewContactsGroupContactsList);
		_contactsListView.setEmptyView(findViewById(R.id.emptyContactsGroupContactsList));
		_contacts = ContactsGroupsDataManager.getInstance().getGroupsContacts(
				_groupId);
		_contactListAdapter = new GroupContactsListAdapter(this,
				android.R.layout.simple_list_item_1, _contacts, _groupId);
		_contactsListView.setAdapter(_contactListAdapter);
		_contactsListView.setDivider(getResources().getDrawable(R.drawable.separator_list));

		// Contacts that already have any phone selected start as ticked, so their boxes are
		// checked on first bind.
		for (int i = 0; i < _contacts.size(); i++) {
			ContactsListItem contact = _contacts.get(i);

			if (contact.isAnyPhoneSelected()) {
				_selectedContacts.add(contact);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
	}

	
	@Override
	public void onBackPressed() {

		
		// Every contact in the adapter's list is passed as checked before returning, so the result
		// holds all listed contacts. OnContactSelected skips ones already present, so none is
		// added twice.
		for (int i = 0; i < _contactListAdapter._contacts.size(); i++){
			OnContactSelected(true, _contactListAdapter._contacts.get(i));
		}
		
		Intent data = new Intent().putExtra(CONTACTS_GROUP_SELECTED_KEY, _selectedContacts);

		setResult(Activity.RESULT_OK, data);
		finish();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is emptied every time before it is shown, and true keeps it enabled.
		menu.clear();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD_NEW_CONTACT:

			// The new activity gets only the group id. It is started through the tab group so it
			// stays inside the same tab.
			Intent contactsSelectionIntent = new Intent(getParent(), AddContactsToGroupActivity.class).putExtra(ShowGroupContactsActivity.CONTACTS_GROUP_ID_KEY, _groupId);
			_parentTabGroupActivity.startChildActivity("AddContactsToGroupActivity", contactsSelectionIntent, true);
			
			break;
		
		case MENU_DELETE_SELECTED_CONTACTS:

			// The dialog is built on the parent tab activity, because this child activity sits
			// inside it.
			AlertDialog removeContactDialog = new AlertDialog.Builder(_parentTabGroupActivity)
			.setMessage(R.string.remove_selected_contacts_from_group_title)
			.setNegativeButton(R.string.no, null)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			

					// Each selected contact is removed from the group by id, then the selection is
					// cleared so later reads start empty.
					for (int i = 0; i < _selectedContacts.size(); i++) {
						ContactsGroupsDataManager.getInstance().removeContactFromGroup(_groupId,_selectedContacts.get(i).getContactId());
					}
					_selectedContacts.clear();
					_contactListAdapter.notifyDataSetChanged();
					
				}
			})
			.create();
			
			
			IdleTimeManager.getInstance().setDialogCallback(removeContactDialog);
			

			// The dialog is passed on with a numeric code rather than shown here directly.
			ShowDialogsHandler.getInstance().createAndSendMessage(1, removeContactDialog);
			
		break;
		}
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		// v is a row view registered in getView, so its list position marks which contact the menu
		// applies to.
		_positionOfLongPressedConatct = _contactsListView.getPositionForView(v);
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_MENU_REMOVE_SELECTED, 0, R.string.remove_contact_from_group_title);
	}

	public boolean onContextItemSelected(MenuItem item) {
		
		// Choosing a context item counts as user activity for the idle timer.
		IdleTimeManager.getInstance().resetIdleTime();
		
		boolean handled = true;

		switch (item.getItemId()) {
		case CONTEXT_MENU_REMOVE_SELECTED:

			// The contact is resolved from the stored position when the item is chosen, not when
			// the menu is built.
			final ContactsListItem contact = _contactListAdapter.getItem(_positionOfLongPressedConatct);

			AlertDialog removeContactDialog = new AlertDialog.Builder(_parentTabGroupActivity)
			.setTitle(R.string.remove_contact_from_group_title)
			.setMessage(contact.getContactName())
			.setNegativeButton(R.string.no, null)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			

					// Only the group membership for this contact id is removed; _selectedContacts
					// is left unchanged.
					long removedContactId = contact.getContactId();

					ContactsGroupsDataManager.getInstance().removeContactFromGroup(_groupId,removedContactId);
					_contactListAdapter.notifyDataSetChanged();
				}
			})
			.create();
			
			
			IdleTimeManager.getInstance().setDialogCallback(removeContactDialog);
			
			ShowDialogsHandler.getInstance().createAndSendMessage(1, removeContactDialog);
			
			break;
			
		default:
			// Items this activity did not add go to the default handling, and its result is
			// returned.
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Matches by contact id rather than by object, so a separate ContactsListItem for the same
	 * contact still counts as selected. Stops at the first match, and returns false for an empty
	 * selection.
	 */
	public boolean isContactSelected(long contactId) {
		boolean selected;
		for (int i = 0; i < _selectedContacts.size(); i++) {

			if (_selectedContacts.get(i).getContactId() == contactId) {
				selected = true;

				return selected;
			}
		}
		selected = false;

		return selected;
	}

	/**
	 * A checked contact is added once (contains guards against duplicates), and an unchecked one
	 * is removed if present.
	 */
	public void OnContactSelected(boolean isChecked,ContactsListItem contactSelected) {

		
		if (isChecked) {
			if (!_selectedContacts.contains(contactSelected)) {
				_selectedContacts.add(contactSelected);

			}

		} else {
			_selectedContacts.remove(contactSelected);
		}

		return;
	}

	private class GroupContactsListAdapter extends
			ArrayAdapter<ContactsListItem> {

		private ArrayList<ContactsListItem> _contacts;
		/**
		 * Shared by all rows. A row click sets it just before toggling its checkbox, so the
		 * checked-change listener records only that toggle and then resets the flag.
		 */
		private boolean _changedAfterClick = false;
		private Context _context;
		private long _groupId;

		public GroupContactsListAdapter(Context context,
				int textViewResourceId, ArrayList<ContactsListItem> contacts,
				long groupId) {
			super(context, textViewResourceId, contacts);

			_contacts = contacts;
			_context = context;
			_groupId = groupId;
		}

		public void setContacts(ArrayList<ContactsListItem> contacts) {
			// A null list is replaced by an empty one so getView and the adapter never see null.
			this._contacts = contacts == null ? new ArrayList<ContactsListItem>()
					: contacts;
			this.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled convertView is reused, and only a missing view is inflated.
			if (v == null) {
				int layout = R.layout.contact_list_item;

				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layout, null);
			}

			final ContactsListItem contact = this._contacts.get(position);
			if (contact != null) {
				final TextView name = (TextView) v.findViewById(R.id.textViewContactName);
				if (name != null) {
					name.setText(contact.getContactName());
				}

				final TextView phoneNumber = (TextView) v.findViewById(R.id.textViewPhoneNumber);
				String number = "";
				// The first stored number for this contact in this group is shown. With none,
				// number stays "", and the type lookup below uses "".
				final ArrayList<String> numbers = GroupStorage
						.getInstance()
						.getNumberByGroupIdandContactId(_groupId,
								contact.getContactId(), _context);
				if (numbers.size()>0)
				{
					number = numbers.get(0);
				}
				
				
				
				// Number and type are filled in only when the contact has at least one phone, and are
				// cleared otherwise.
				if (phoneNumber != null) {
					phoneNumber.setText(contact.getPhones().size() > 0 ? number : "");
				}
				final TextView phoneNumberType = (TextView) v
						.findViewById(R.id.textViewPhoneNumberType);
				String type = GroupStorage
						.getInstance()
						.getTypeByGroupIdandContactIdandChosenNumber(_groupId,
								contact.getContactId(),number,_context);
				if (phoneNumber != null) {
					phoneNumberType.setText(contact.getPhones().size() > 0 ? type : "");
				}
				
				Log.d(TAG, number + " " + type);

				// Listeners from an earlier bind are still attached when setChecked runs. They do
				// nothing then, because the click flag is false.
				final CheckBox isSelected = (CheckBox) v
						.findViewById(R.id.checkBoxSelectContact);
				if (isSelected != null) {

					// Every bind sets this row's box from the current selection. A recycled view
					// would otherwise show the previous row's state.
					isSelected.setChecked(isContactSelected(contact.getContactId()));

				}
				

				// A direct tap on the box records the new state here. Its checked-change callback
				// then finds the flag false, so the state is not recorded twice.
				isSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {

						OnContactSelected(isSelected.isChecked(), contact);
					}
				});

				isSelected
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {

								if (_changedAfterClick) {
									OnContactSelected(isSelected.isChecked(),
											contact);
									_changedAfterClick = false;
								}

							}
						});

				
				
				final QuickContactBadge avatar = (QuickContactBadge) v.findViewById(R.id.quickContactBadgeForContactList);
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId());				
				avatar.assignContactUri(contactUri);
				
					// Uses the contact's own photo when one can be decoded, and otherwise the
					// default picture.
					BitmapDrawable bd = loadAvatarById(contact.getContactId());
					if (bd != null){
						avatar.setImageDrawable(bd);
					}
					else {
						avatar.setImageResource(R.drawable.ic_contact_picture);
					}
						
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						_changedAfterClick = true;
						isSelected.setChecked(!isSelected.isChecked());

					}
				});

				// Each row is registered for the context menu, which is how onCreateContextMenu
				// gets the row view.
				registerForContextMenu(v);
				
			}

			return v;
		}


		/**
		 * Returns null when the contact has no photo stream, when decoding yields no bitmap, or on
		 * an error.
		 */
		private BitmapDrawable loadAvatarById(long id) {
			final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			final InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(), contactUri);
			if (is != null) {
				float freeMemory = Runtime.getRuntime().freeMemory();
				
				//We first read the input stream of the image in order to invloke with desired the options.inSampleSize according to the available memory and the size of the image itself. The available memory must be more than 1.5 times the size of the image
				Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				File f = new File(photoUri.getPath());
				// java.io.File.length() gives 0 when the path names no readable file, so need is 0
				// and the sample size stays 1.
				long file_size = f.length();					
				float have = file_size;
				float need = (float) (have * 1.5);
				float inSampleSize = 1;
				if (freeMemory < need){
					// Example: a 1,000,000-byte file with 500,000 bytes free needs 1,500,000, so
					// inSampleSize = 1,000,000/500,000 + 2 = 4, and the decoder keeps about every
					// fourth pixel on each side.
					inSampleSize = (have / freeMemory) + 2;
				}					
				
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The cast drops the fraction, so 4.7 becomes 4.
				options.inSampleSize = (int) inSampleSize;
				options.inPurgeable = true;
				
				try {
					final Bitmap bmpAvatar = BitmapFactory.decodeStream(is, null, options);
					BitmapDrawable bd = new BitmapDrawable(_context.getResources(), bmpAvatar);
					is.close();
					// decodeStream returns null for data it cannot decode, and the wrapper is then
					// discarded.
					return bmpAvatar != null ? bd : null;
				}
				catch (IOException e) {
					Log.e("AddContactsListAdapter", "catch an IOException");			
				} 
				catch (OutOfMemoryError e){
					Log.e("AddContactsListAdapter", "catch an OutOfMemoryError: bitmap size exceeds VM budget");
					// On OutOfMemoryError the stream is closed here, and the method falls through
					// to return null.
					CommonUtils.closeQuietly(is);
				}
			
			}
			return null;
		}
		
		
		public int safeLongToInt(long l) {
		    // Clamps l into the int range before the cast, so values beyond it become
		    // Integer.MAX_VALUE or Integer.MIN_VALUE instead of wrapping.
		    return (int) Math.max(Math.min(Integer.MAX_VALUE, l), Integer.MIN_VALUE);
		}
	}
}
