/*
 * Shows the rows of one cursor ordered by the display name of the contact found for each row's
 * phone value. The constructor reads every row once, looks up its contact, and keeps a list of
 * name and original position sorted by name. onMove then treats a position as an index into that
 * list.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TMSortedContactsCursor extends MergeCursor{
	
	private class InternalContact {
		String name;
		int realIndex;
		
		InternalContact(String _name, int _index) {
			name = _name;
			realIndex = _index;
		}
	};
	
	public TMSortedContactsCursor(Cursor[] cursors, String phoneRowName) {
		super(cursors);
		init(phoneRowName);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// Bounds come from the underlying cursor, which the list matches in size because init adds
		// one entry per row.
		if (newPosition >= 0 && newPosition < mCursor.getCount())
			return mCursor.moveToPosition(mSortContacts.get(newPosition).realIndex);
		return false;
	}	

	private ArrayList<InternalContact> mSortContacts;
	
	private void init(String phoneRowName)
	{
		mSortContacts = new ArrayList<TMSortedContactsCursor.InternalContact>(mCursor.getCount());
		
		mCursor = mCursors[0];
		mCursor.moveToPosition(-1);
		
		int index = mCursor.getColumnIndex(phoneRowName);
		
		while (mCursor.moveToNext()) {
			String phone = mCursor.getString(index);
			Contact c = Contact.get(phone, false);
			InternalContact contact = new InternalContact(c.getName(), mCursor.getPosition());
			mSortContacts.add(contact);
		}
		
		mCursor.moveToFirst();
		
		// Uses case-sensitive String order; the sort is stable, so rows with equal names keep
		// their cursor order.
		Collections.sort(mSortContacts, new Comparator<InternalContact>() {
			@Override
			public int compare(InternalContact lhs, InternalContact rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
	}
}
