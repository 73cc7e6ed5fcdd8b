/*
 * Binds each row of the contact groups cursor to a checkable list item and routes row, checkbox,
 * drill-in and long-press events back to AddGroupsActivity. For every bound row it creates or
 * refreshes a GroupListItem in the map shared with the activity, so selection survives view reuse
 * and the activity can look groups up by id. Two adapter-wide flags tell user clicks apart from
 * programmatic checkbox changes and from the click that follows a long press.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.GroupStorage;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;

public class AddGroupsListAdapter extends CursorAdapter {

	private AddGroupsActivity _listenerActivity;
	private HashMap<Long, GroupListItem> _contactsGroupList;
	/**
	 * Set by a row click just before it toggles the checkbox, and cleared by the change listener
	 * that consumes it.
	 */
	private boolean _changedAfterClick = false;
	/**
	 * Set by a long press so that the click delivered after it, which comes because onLongClick
	 * returns false, does not toggle the row.
	 */
	private boolean _longPressClock = false;

	public AddGroupsListAdapter(Context context, Cursor c, HashMap<Long, GroupListItem> contactsGroupList) {
		super(context, c);
		// The context must be an AddGroupsActivity, or this cast fails.
		_listenerActivity = (AddGroupsActivity) context;
		_contactsGroupList = contactsGroupList;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {

		final long groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));

		// Reusing the existing item keeps its selected flag; only the title is refreshed from the
		// cursor.
		GroupListItem groupItem = null;
		if (_contactsGroupList.containsKey(groupId))
			groupItem = _contactsGroupList.get(groupId);
		String groupTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
		if (groupItem == null)
			groupItem = new GroupListItem(groupTitle, groupId);
		else
			groupItem.setName(groupTitle);

		// Size is the count of the group's membership rows, replaced by GroupStorage when
		// that is nonzero. For example, 5 rows and a storage size of 3 show (3); a storage size of
		// 0 shows (5).
		String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND "
				+ ContactsContract.Data.DATA1 + "= " + groupId;
		// One query per bound row, closed right after its count is read.
		Cursor groupIdCursor = SqliteWrapper.query(context, context.getContentResolver(), ContactsContract.Data.CONTENT_URI, null, where, null, null);
		int groupSize = GroupStorage.getInstance().getGroupSize(groupId, context);
		if (groupIdCursor != null) {
			groupItem.setGroupSize(groupIdCursor.getCount());
			groupIdCursor.close();
		} else
			groupItem.setGroupSize(0);
		if (groupSize != 0)
			groupItem.setGroupSize(groupSize);
		_contactsGroupList.put(groupId, groupItem);

		TextView name = (TextView) convertView.findViewById(R.id.textViewGroupName);
		if (name != null)
			name.setText(groupItem.getName());

		TextView size = (TextView) convertView.findViewById(R.id.textViewGroupSize);
		if (size != null)
			size.setText("(" + groupItem.getGroupSize() + ")");

		RelativeLayout rel = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutDrill);
		if (rel != null) {
			rel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The item is looked up by id at click time, so it reflects later renames.
					_listenerActivity.onOpenGroupClicked(_contactsGroupList.get(groupId));
				}
			});
		}

		final CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.checkBoxSelectGroup);
		if (isSelected != null) {
			// Runs while the listener from this view's previous binding may still be attached;
			// because _changedAfterClick is false here, that stale listener changes no group.
			isSelected.setChecked(groupItem.isSelected());
			isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only react to changes triggered by a click on the row
					if (_changedAfterClick) {
						_listenerActivity.onGroupSelected(_contactsGroupList.get(groupId), isChecked);
						_changedAfterClick = false;
					}
				}
			});

			// A direct tap on the checkbox toggles it without setting _changedAfterClick, so the
			// selection is recorded here instead of in the change listener.
			isSelected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_listenerActivity.onGroupSelected(_contactsGroupList.get(groupId), isSelected.isChecked());
				}
			});

		}
		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (_longPressClock)
					_longPressClock = false;
				else {
					// Marks the change as user-made before toggling, so the change listener passes
					// the new state on to onGroupSelected.
					_changedAfterClick = true;
					isSelected.setChecked(!isSelected.isChecked());
				}
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				_longPressClock = true;
				_listenerActivity.onGroupLongPressed(_contactsGroupList.get(groupId));
				return false;
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int layout = R.layout.contacts_group_list_item;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; bindView fills it in for each row.
		View v = inflater.inflate(layout, null);
		return v;
	}

}
