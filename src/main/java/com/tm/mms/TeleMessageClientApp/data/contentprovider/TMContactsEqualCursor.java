/*
 * Wraps a cursor and exposes only the rows whose address column matches one of the given numbers.
 * The constructor scans the wrapped cursor once and records the wrapped positions of the matching
 * rows in _contactsIndex. Every move method then turns a filtered position into one of those
 * recorded positions. _position holds the filtered position separately from the wrapped cursor's
 * own position, and -1 means before the first match.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.ArrayList;

public class TMContactsEqualCursor extends CursorWrapper {
	private final String TAG = "TMContactsEqualCursor";

	/**
	 * Wrapped-cursor positions of matching rows, in scan order. For example, matches at rows 1 and
	 * 3 give [1, 3], so getCount is 2 and moveToPosition(1) puts the wrapped cursor on row 3.
	 */
	private ArrayList<Integer> _contactsIndex;
	private int _position;

	private String[] _baseNumber;
	private int _addressColumnIndex;

	public TMContactsEqualCursor(Cursor wrappedCursor, String[] baseNumber,
			int addressColumnIndex) {
		super(wrappedCursor);
		Log.d(TAG, "start ContactCursorWrapper");
		getWrappedCursor().moveToPosition(-1);
		_baseNumber = baseNumber;
		_addressColumnIndex = addressColumnIndex;
		_contactsIndex = new ArrayList<Integer>();
		initIndexCursor();
		Log.d(TAG, "end ContactCursorWrapper");
	}

	private void initIndexCursor() {

		while ((getWrappedCursor().moveToNext())) {

			String phoneNumber = getWrappedCursor().getString(
					_addressColumnIndex);

			for (String num : _baseNumber) {

				// A row is kept when PhoneNumberUtils treats the two numbers as the same, or when
				// the text matches ignoring case. A row that matches several base numbers is
				// recorded once for each of them.
				if (PhoneNumberUtils.compare(num, phoneNumber)
						|| num.equalsIgnoreCase(phoneNumber)) {
					_contactsIndex.add(getWrappedCursor().getPosition());
				}

			}

		}
		// Rewinds, so the wrapped cursor and _position both start before the first row.
		getWrappedCursor().moveToPosition(-1);
		_position = -1;
	}

	@Override
	public boolean moveToNext() {
		boolean ret = false;
		// When no match is left, the wrapped cursor is parked past its last row, which puts its
		// position after the last recorded match; isAfterLast checks exactly that.
		if (_contactsIndex.size() > _position + 1) {
			_position++;
			ret = getWrappedCursor()
					.moveToPosition(_contactsIndex.get(_position));
		} else {
			// At the end, _position moves past the last match and the wrapped cursor is parked after its last row.
			_position = _contactsIndex.size();
			getWrappedCursor().moveToLast();
			getWrappedCursor().moveToNext();
		}
		return ret;
	}

	@Override
	public boolean moveToPrevious() {
		boolean ret = false;
		// At or before the first match, the wrapped cursor is parked before its first row and
		// _position returns to -1.
		if (_position > 0) {
			_position--;
			ret = getWrappedCursor()
					.moveToPosition(_contactsIndex.get(_position));
		} else {
			_position = -1;
			getWrappedCursor().moveToFirst();
			getWrappedCursor().moveToPrevious();
		}
		return ret;
	}

	@Override
	public boolean moveToPosition(int position) {

		boolean ret = false;
		if (position == -1) {
			_position = -1;
			getWrappedCursor().moveToPosition(-1);
			ret = true;
		} else if (_contactsIndex.size() > position) {
			_position = position;
			getWrappedCursor().moveToPosition(
					_contactsIndex.get(position));
			ret = true;
		}
		return ret;

	}

	@Override
	public boolean isAfterLast() {
		boolean ret;
		if (_contactsIndex.size() > 0) {

			// Decided from the wrapped cursor's position, not from _position. With no matches at
			// all, the cursor always counts as after the last row.
			if (getWrappedCursor().getPosition() > _contactsIndex.get(_contactsIndex
					.size() - 1))
				ret = true;
			else
				ret = false;
		} else
			ret = true;
		return ret;
	}

	@Override
	public boolean moveToFirst() {
		boolean ret = false;
		// With no matches, neither _position nor the wrapped cursor is moved, and false is
		// returned.
		if (_contactsIndex.size() > 0) {
			_position = 0;
			ret = getWrappedCursor().moveToPosition(_contactsIndex.get(_position));
		}
		return ret;
	}

	@Override
	public boolean moveToLast() {
		boolean ret = false;
		if (_contactsIndex.size() > 0) {
			ret = moveToPosition(_contactsIndex.size() - 1);
		}
		return ret;
	}

	@Override
	public boolean move(int offset) {
		// Offsets that reach below the start are clamped to -1. For example, _position 0 with
		// offset -3 moves to -1.
		return moveToPosition(Math.max(-1, _position + offset));
	}

	@Override
	public int getCount() {
		return _contactsIndex.size();
	}

	@Override
	public int getPosition() {
		// Reports the filtered position, not the wrapped cursor's row.
		return _position;
	}

	@Override
	public boolean isFirst() {
		return _position == 0;
	}

	@Override
	public boolean isLast() {
		return _position == _contactsIndex.size() - 1;
	}

}
