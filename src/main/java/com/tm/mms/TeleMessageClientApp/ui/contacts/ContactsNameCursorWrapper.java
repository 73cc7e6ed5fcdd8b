package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps a cursor over the Contacts table (one row per contact, by name). With ALL_CONTACTS the
 * rows keep their order. With SORT the contacts that have the app come first, in their order, and
 * getTmCount() tells how many they are; a contact has the app when one of its raw contacts is in
 * TmContacts' raw ids.
 */
public class ContactsNameCursorWrapper extends CursorWrapper {
	protected Cursor mCursor;
	private int _position;
	/**
	 * Positions in the wrapped cursor of the rows to show, in display order.
	 */
	private ArrayList<Integer> sortedPositions;
	public static final int ALL_CONTACTS = ContactCursorWrapper.ALL_CONTACTS;
	public static final int SORT = ContactCursorWrapper.SORT;
	private int tmCount = 0;

	/**
	 * A null cursor (no contacts provider answered) counts as a cursor without contacts.
	 */
	public ContactsNameCursorWrapper(Cursor cursor, Context context, int mode) {
		super(cursor != null ? cursor : noContacts());
		Log.d("ContactsNameCursorWrapper", "start ContactsNameCursorWrapper");
		this.mCursor = getWrappedCursor();
		sortedPositions = new ArrayList<>();
		_position = -1;

		Set<Long> tmContactIds = null;
		if (mode == SORT) {
			tmContactIds = getContactIdsWithApp(context, TmContacts.getInstance(context).getLocalContactsRawIds());
		}

		ArrayList<Integer> tmPositions = new ArrayList<>();
		int idIndex = mCursor.getColumnIndex(ContactsContract.Contacts._ID);
		mCursor.moveToPosition(-1);
		while (mCursor.moveToNext()) {
			if (tmContactIds != null && tmContactIds.contains(mCursor.getLong(idIndex))) {
				tmPositions.add(mCursor.getPosition());
			} else {
				sortedPositions.add(mCursor.getPosition());
			}
		}
		if (mode == SORT) {
			tmCount = tmPositions.size();
			tmPositions.addAll(sortedPositions);
			sortedPositions = tmPositions;
		}
		mCursor.moveToPosition(-1);
		Log.d("ContactsNameCursorWrapper", "end ContactsNameCursorWrapper");
	}

	private static Cursor noContacts() {
		return new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
	}

	/**
	 * The contact ids of the given raw contacts.
	 */
	private static Set<Long> getContactIdsWithApp(Context context, Set<Long> rawIds) {
		Set<Long> contactIds = new HashSet<>();
		if (rawIds == null || rawIds.isEmpty()) {
			return contactIds;
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID },
					null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					if (rawIds.contains(c.getLong(0))) {
						contactIds.add(c.getLong(1));
					}
				}
			}
		} catch (Exception e) {
			Log.e("ContactsNameCursorWrapper", "getContactIdsWithApp", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return contactIds;
	}

	public int getTmCount() {
		return tmCount;
	}

	@Override
	public int getCount() {
		return sortedPositions.size();
	}

	@Override
	public int getPosition() {
		return _position;
	}

	@Override
	public int getInt(int columnIndex) {
		return mCursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return mCursor.getLong(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return mCursor.getString(columnIndex);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(_position + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(_position - 1);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(sortedPositions.size() - 1);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(_position + offset);
	}

	/**
	 * -1 is before the first row and getCount() after the last, as in the Cursor convention; both
	 * return false.
	 */
	@Override
	public boolean moveToPosition(int position) {
		if (position < 0) {
			_position = -1;
			mCursor.moveToPosition(-1);
			return false;
		} else if (position >= sortedPositions.size()) {
			_position = sortedPositions.size();
			mCursor.moveToPosition(mCursor.getCount());
			return false;
		}
		_position = position;
		return mCursor.moveToPosition(sortedPositions.get(position));
	}

	@Override
	public boolean isBeforeFirst() {
		return sortedPositions.isEmpty() || _position < 0;
	}

	@Override
	public boolean isAfterLast() {
		return sortedPositions.isEmpty() || _position >= sortedPositions.size();
	}

	@Override
	public boolean isFirst() {
		return !sortedPositions.isEmpty() && _position == 0;
	}

	@Override
	public boolean isLast() {
		return !sortedPositions.isEmpty() && _position == sortedPositions.size() - 1;
	}
}
