/*
 * Shows the device's visible, non-deleted contact groups as a checkable list inside a nested tab
 * host and, on back, returns the chosen groups and their selected contacts as the activity result.
 * onCreate shows a progress dialog and starts a thread whose run only posts to _groupHandler,
 * which queries the groups, installs an AddGroupsListAdapter and then sends the progress dialog
 * with code 2. The adapter and this activity share _contactsGroupList, keyed by group id: the
 * adapter fills it as rows are bound, and the dialogs and onBackPressed read and change it. A long
 * press records the group id that the edit and delete dialogs look up, so those dialogs must be
 * built after one.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ShowDialogsHandler;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class AddGroupsActivity extends Activity implements Runnable {

	public static final String TAB_ACTIVITY_KEY = "Show Groups Activity";
	/**
	 * Initial value of _idOfLongPressedGroup until a row is long-pressed.
	 */
	private static final int EMPTY_POSITION = -1;

	private AddContactsMainTabActivity _parentTabActivity;
	private AddGroupTabGroupActivity _parentTabGroupActivity;
	private ShowDialogsHandler _showDialogsHandler = ShowDialogsHandler.getInstance();
	private ProgressDialog _pd;
	private ListView _contactGroupListView;

	/**
	 * Options-menu item ids handled by onOptionsItemSelected.
	 */
	private static final int MENU_ADD_NEW_GROUP = 0;
	public static final int MENU_DELETE_SELECTED = 4;
	/**
	 * Indices into the item list built in onGroupLongPressed, where delete comes first and edit
	 * second.
	 */
	private static final int GROUP_MENU_DELETE_SELECTED = 0;
	private static final int GROUP_MENU_EDIT_SELECTED = 1;

	/**
	 * Codes accepted by createDialog to choose which dialog it builds.
	 */
	private static final int ADD_NEW_GROUP_DIALOG_KEY = 0;
	private static final int EDIT_GROUP_DIALOG_KEY = 1;
	private static final int DELETE_GROUP_DIALOG_KEY = 2;
	private static final int PROGRESS_DIALOG_KEY = 3;
	private static final int DELETE_SELECTED_GROUP_DIALOG_KEY = 4;

	/**
	 * Group id to list item, shared by reference with the adapter, which adds or refreshes an
	 * entry each time it binds a row. It therefore holds only groups whose rows have been bound,
	 * and keeps their selected flags across rebinds.
	 */
	private HashMap<Long, GroupListItem> _contactsGroupList = new HashMap<Long, GroupListItem>();
	private long _idOfLongPressedGroup = EMPTY_POSITION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, after which window features can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		String type = CommonUtils.getAppType(getBaseContext());
		// Resolves a style named AndroidTheme.<skin>.<app type>; getIdentifier returns 0 when no
		// such style exists.
		int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + type, "style", getPackageName());
		Log.d("AddGroupsActivity", "skinStyle: " + skinStyle);
		Log.d("AddGroupsActivity", " resID: " + resID);
		// Applied before setContentView so the inflated layout picks up the theme.
		setTheme(resID);

		setContentView(R.layout.show_contacts_group_list);

		// The activity runs two levels deep: its parent must be an AddGroupTabGroupActivity inside
		// an AddContactsMainTabActivity, or these casts fail.
		_parentTabActivity = (AddContactsMainTabActivity) getParent().getParent();
		_parentTabGroupActivity = (AddGroupTabGroupActivity) getParent();

		// Every dialog in this class is sent with code 1 for display; this same progress dialog is
		// sent again with code 2 once the groups are loaded.
		_pd = (ProgressDialog) createDialog(PROGRESS_DIALOG_KEY);
		_showDialogsHandler.createAndSendMessage(1, _pd);

		_contactGroupListView = (ListView) findViewById(R.id.ListViewContactsGroupList);
		_contactGroupListView.setDivider(getResources().getDrawable(R.drawable.separator_list));
		ContactsGroupsDataManager.getInstance().checkAndInit();

		// The thread only posts to _groupHandler, which was created on this activity's thread, so
		// the query and adapter setup run there after onCreate returns.
		new Thread(this).start();
	}

	@Override
	protected void onDestroy() {
		// Releases the groups cursor the adapter was built with; skipped when no adapter was set
		// yet or the cursor is already closed.
		if (_contactGroupListView != null && _contactGroupListView.getAdapter() instanceof CursorAdapter) {
			Cursor groupsCursor = ((CursorAdapter) _contactGroupListView.getAdapter()).getCursor();
			if (groupsCursor != null && !groupsCursor.isClosed())
				groupsCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// For each checked group, its contacts with at least one selected phone go into
		// selectedContacts, and the group goes into groupNames once, and only if it has such a
		// contact. Example: a checked group of three contacts, two with a selected phone, adds
		// those two contacts and the group once; a checked group with none adds nothing.
		ArrayList<ContactsListItem> selectedContacts = new ArrayList<ContactsListItem>();
		ArrayList<GroupListItem> groupNames = new ArrayList<GroupListItem>();
		Object[] groups = _contactsGroupList.values().toArray();

		Log.d("AddGroups", " group size " + groups.length);
		for (int i = 0; i < groups.length; i++) {
			GroupListItem currGroup = (GroupListItem) groups[i];
			if (currGroup.isSelected()) {
				Log.d("AddGroups", " group selected " + currGroup.getName());
				boolean isAnyPhoneInGroupSelected = false;
				ArrayList<ContactsListItem> contacts = ContactsGroupsDataManager.getInstance().getGroupsContacts(currGroup.getId());
				for (ContactsListItem currContact : contacts)
					if (currContact.isAnyPhoneSelected()) {
						if (!isAnyPhoneInGroupSelected) {
							Log.d("AddGroups", "if isAnyPhoneInGroupSelected ");
							isAnyPhoneInGroupSelected = true;
							groupNames.add(currGroup);
						}
						Log.d("AddGroups", "selected contacts " + currContact.getContactName());
						selectedContacts.add(currContact);
					}
			}
		}

		Intent intent = new Intent().putExtra("selected_contacts", selectedContacts).putExtra("groups_names", groupNames);
		// Inside the nested tab host the result is set on the top tab activity; when there is no
		// grandparent it is set on this activity.
		if (getParent() != null && getParent().getParent() != null)
			getParent().getParent().setResult(Activity.RESULT_OK, intent);
		else
			setResult(RESULT_OK, intent);
		// Called after setResult so the result is already in place when the activity finishes.
		super.onBackPressed();
	}

	/**
	 * Called by the adapter for both row clicks and direct checkbox clicks; the flag is what
	 * onBackPressed and the delete-selected dialog read.
	 */
	public void onGroupSelected(GroupListItem contactsGroupListItem, boolean isChecked) {
		contactsGroupListItem.setSelected(isChecked);
	}

	public void onOpenGroupClicked(GroupListItem groupContact) {
		// Opens the group's members as a child of the tab group activity, passing the group id and
		// name under the keys below.
		Intent manageContactGroupContacts = new Intent(getParent(), ShowGroupContactsActivity.class);
		manageContactGroupContacts.putExtra("CONTACTS_GROUP_ID_KEY", groupContact.getId());
		manageContactGroupContacts.putExtra("CONTACTS_GROUP_NAME_KEY", groupContact.getName());
		_parentTabGroupActivity.startChildActivity("manage Contact Group Contacts", manageContactGroupContacts, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true with an empty menu, so no options are shown from this activity.
		menu.clear();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD_NEW_GROUP:
			_showDialogsHandler.createAndSendMessage(1, createDialog(ADD_NEW_GROUP_DIALOG_KEY));
			break;
		case MENU_DELETE_SELECTED:
			_showDialogsHandler.createAndSendMessage(1, createDialog(DELETE_SELECTED_GROUP_DIALOG_KEY));
			break;
		default:
			break;
		}
		return true;
	}

	public void onGroupLongPressed(GroupListItem item) {
		// Stored for the edit and delete dialogs, which look this id up in the shared map both
		// when built and when confirmed.
		_idOfLongPressedGroup = item.getId();
		// Built on the tab group activity, as are all dialogs in this class.
		AlertDialog.Builder builder = new AlertDialog.Builder(_parentTabGroupActivity);
		String[] strs = new String[] { getString(R.string.menu_delete_selected_contacts_group),
				getString(R.string.menu_edit_selected_contacts_group) };
		builder.setTitle(item.getName());
		builder.setItems(strs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case GROUP_MENU_DELETE_SELECTED:
					_showDialogsHandler.createAndSendMessage(1, createDialog(DELETE_GROUP_DIALOG_KEY));
					break;
				case GROUP_MENU_EDIT_SELECTED:
					_showDialogsHandler.createAndSendMessage(1, createDialog(EDIT_GROUP_DIALOG_KEY));
					break;
				}
			}
		});

		Dialog d = builder.create();
		IdleTimeManager.getInstance().setDialogCallback(d);
		_showDialogsHandler.createAndSendMessage(1, d);
	}

	/**
	 * Builds, without showing, the dialog for the given code; an unknown code returns null. Edit
	 * and delete read _idOfLongPressedGroup from the map while building, so they need a prior long
	 * press on a bound row.
	 */
	public AlertDialog createDialog(int dialogCode) {
		AlertDialog addGroupDialog = null;
		switch (dialogCode) {
		case ADD_NEW_GROUP_DIALOG_KEY:
			// On confirm an empty name is ignored; otherwise the group is added through the data
			// manager and the list is made visible again if it was hidden for having no groups.
			final EditText editTextGroupName = new EditText(this);
			editTextGroupName.setText("");
			addGroupDialog = new AlertDialog.Builder(_parentTabGroupActivity).setTitle(R.string.add_new_group)
					.setMessage(R.string.enter_group_name).setView(editTextGroupName).setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String newGroupName = editTextGroupName.getText().toString();
							if (!newGroupName.equals("")) {
								ContactsGroupsDataManager.getInstance().addNewGroup(newGroupName);
								if (_contactGroupListView.getVisibility() == View.GONE)
									_contactGroupListView.setVisibility(View.VISIBLE);
								((CursorAdapter) _contactGroupListView.getAdapter()).notifyDataSetChanged();
							}
						}
					}).create();
			IdleTimeManager.getInstance().setDialogCallback(addGroupDialog);
			break;
		case EDIT_GROUP_DIALOG_KEY:
			final EditText editTextGroupName1 = new EditText(this);
			editTextGroupName1.setText(_contactsGroupList.get(_idOfLongPressedGroup).getName());
			AlertDialog editGroupDialog = new AlertDialog.Builder(_parentTabGroupActivity).setTitle(R.string.edit_group_name)
					.setMessage(R.string.enter_group_name).setView(editTextGroupName1).setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String newGroupName = editTextGroupName1.getText().toString();
							if (!newGroupName.equals("")) {
								// Renames both the stored group and the shared item that the row
								// displays.
								GroupListItem group = _contactsGroupList.get(_idOfLongPressedGroup);
								ContactsGroupsDataManager.getInstance().changeContactsGroupName(group.getId(), newGroupName);
								group.setName(newGroupName);
								((AddGroupsListAdapter) _contactGroupListView.getAdapter()).notifyDataSetChanged();
							}
						}
					}).create();
			IdleTimeManager.getInstance().setDialogCallback(editGroupDialog);
			addGroupDialog = editGroupDialog;
			break;
		case DELETE_GROUP_DIALOG_KEY:
			String deleteGroup = getString(R.string.delete_group_text);
			deleteGroup = deleteGroup + " " + _contactsGroupList.get(_idOfLongPressedGroup).getName() + "?";

			AlertDialog deleteGroupDialog = new AlertDialog.Builder(_parentTabGroupActivity).setTitle(R.string.delete_group_title).setMessage(deleteGroup)
					.setNegativeButton(getString(R.string.no), null).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Removes the entry from the shared map first, then deletes the stored
							// group together with its contact list fetched from the data manager.
							GroupListItem group = _contactsGroupList.remove(_idOfLongPressedGroup);
							ArrayList<ContactsListItem> contacts = ContactsGroupsDataManager.getInstance().getGroupsContacts(group.getId());
							ContactsGroupsDataManager.getInstance().deleteGroup(group.getId(), contacts);
							((AddGroupsListAdapter) _contactGroupListView.getAdapter()).notifyDataSetChanged();
						}
					}).create();
			IdleTimeManager.getInstance().setDialogCallback(deleteGroupDialog);
			addGroupDialog = deleteGroupDialog;
			break;
		case DELETE_SELECTED_GROUP_DIALOG_KEY:
			AlertDialog deleteSelectedGroupDialog = new AlertDialog.Builder(_parentTabGroupActivity)
					.setTitle(R.string.delete_groups_title).setMessage(R.string.delete_selected_groups_text).setNegativeButton(getString(R.string.no), null)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Values are copied to an array first, because removing from the map
							// while iterating its live values view would throw
							// ConcurrentModificationException.
							Object[] groups = _contactsGroupList.values().toArray();
							for (int i = 0; i < groups.length; i++) {
								GroupListItem group = (GroupListItem) groups[i];
								if (group.isSelected()) {
									_contactsGroupList.remove(group.getId());
									ArrayList<ContactsListItem> contacts = ContactsGroupsDataManager.getInstance().getGroupsContacts(group.getId());
									ContactsGroupsDataManager.getInstance().deleteGroup(group.getId(), contacts);
								}
							}

							((AddGroupsListAdapter) _contactGroupListView.getAdapter()).notifyDataSetChanged();

						}
					}).create();
			IdleTimeManager.getInstance().setDialogCallback(deleteSelectedGroupDialog);
			addGroupDialog = deleteSelectedGroupDialog;
			break;
		case PROGRESS_DIALOG_KEY:
			addGroupDialog = new ProgressDialog(_parentTabGroupActivity);
			addGroupDialog.setMessage(getString(R.string.fetching_groups_message));
			((ProgressDialog) addGroupDialog).setIndeterminate(true);
			addGroupDialog.setCancelable(true);
			break;
		}

		return addGroupDialog;
	}

	private Handler _groupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Only groups marked visible and not deleted, sorted by title from A to Z.
			String where = "group_visible = ? AND deleted = ?";
			String[] selectionArgs = { "1", "0" };
			Cursor groupsCursor = SqliteWrapper.query(getApplicationContext(), getApplicationContext().getContentResolver(), ContactsContract.Groups.CONTENT_URI, null, where,
					selectionArgs, ContactsContract.Groups.TITLE + " ASC");

			// An adapter is set even when no groups come back, because the add dialog later calls
			// notifyDataSetChanged on it; the list is only hidden.
			if (groupsCursor == null || groupsCursor.getCount() == 0) {
				_contactGroupListView.setVisibility(View.GONE);
				_contactGroupListView.setAdapter(new AddGroupsListAdapter(AddGroupsActivity.this, groupsCursor, _contactsGroupList));
			} else {
				_contactGroupListView.setVisibility(View.VISIBLE);
				_contactGroupListView.setAdapter(new AddGroupsListAdapter(AddGroupsActivity.this, groupsCursor, _contactsGroupList));
			}

			// Sent only after the adapter is in place.
			_showDialogsHandler.createAndSendMessage(2, _pd);

		}
	};

	public void run() {
		// Runs on the worker thread and only posts an empty message; all the work happens in
		// _groupHandler.
		_groupHandler.sendEmptyMessage(0);
	}

	/**
	 * Shows, through the top tab activity's createDialog with code 1, a dialog for the contact
	 * carried in msg.obj.
	 */
	Handler _uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ContactsListItem currContact = (ContactsListItem) msg.obj;
			_showDialogsHandler.createAndSendMessage(1, _parentTabActivity.createDialog(1, null, null, currContact));
		}
	};

}
