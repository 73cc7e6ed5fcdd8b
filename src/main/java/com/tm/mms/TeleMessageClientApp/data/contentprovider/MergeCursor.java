/*
 * The merged positions are the source cursors laid end to end. getCount sums their counts, and
 * onMove turns a merged position into a source and a local position, leaving that source in
 * mCursor. Every column getter then reads from mCursor, so a getter must follow a move that landed
 * on a row. Lifecycle and observer calls are passed to each non-null source, and closing the
 * merged cursor closes all of them.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

/**
 * Presents several cursors as one, one after the other, like android.database.MergeCursor. The
 * source cursors (mCursors) and the one the last move landed in (mCursor) are open to subclasses,
 * which override onMove to merge the rows in another order. Null cursors count as empty.
 */
public class MergeCursor extends AbstractCursor {

	/**
	 * Registered on every non-null source in the constructor. Resetting mPos makes
	 * AbstractCursor's next moveToPosition call onMove even for the same position, so the read
	 * follows a source whose rows changed.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			// Reset our position so the optimizations in move-related code don't screw us
			mPos = -1;
		}

		@Override
		public void onInvalidated() {
			mPos = -1;
		}
	};

	protected Cursor mCursor; // updated in onMove
	protected Cursor[] mCursors;

	/**
	 * The array must have at least one element. mCursor starts at the first non-null source, or
	 * stays null if every source is null.
	 */
	public MergeCursor(Cursor[] cursors) {
		mCursors = cursors;
		mCursor = cursors[0];

		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] == null) {
				continue;
			}
			if (mCursor == null) {
				mCursor = mCursors[i];
			}
			mCursors[i].registerDataSetObserver(mObserver);
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				count += mCursors[i].getCount();
			}
		}
		return count;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// Find the right cursor
		mCursor = null;
		// Example: with sources of 3 and 5 rows and newPosition 4, 4 is not below 3, so the start
		// becomes 3; 4 is below 3 + 5, so the second source moves to its row 1. A position past
		// the end leaves mCursor null and returns false.
		int cursorStartPos = 0;
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] == null) {
				continue;
			}

			if (newPosition < (cursorStartPos + mCursors[i].getCount())) {
				mCursor = mCursors[i];
				break;
			}

			cursorStartPos += mCursors[i].getCount();
		}

		// Move it to the right position
		if (mCursor != null) {
			return mCursor.moveToPosition(newPosition - cursorStartPos);
		}
		return false;
	}

	@Override
	public String getString(int column) {
		return mCursor.getString(column);
	}

	@Override
	public short getShort(int column) {
		return mCursor.getShort(column);
	}

	@Override
	public int getInt(int column) {
		return mCursor.getInt(column);
	}

	@Override
	public long getLong(int column) {
		return mCursor.getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return mCursor.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return mCursor.getDouble(column);
	}

	@Override
	public int getType(int column) {
		return mCursor.getType(column);
	}

	@Override
	public boolean isNull(int column) {
		return mCursor.isNull(column);
	}

	@Override
	public byte[] getBlob(int column) {
		return mCursor.getBlob(column);
	}

	/**
	 * Before any move this falls back to the first non-null source, and it gives no columns when
	 * every source is null.
	 */
	@Override
	public String[] getColumnNames() {
		if (mCursor != null) {
			return mCursor.getColumnNames();
		}
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				return mCursors[i].getColumnNames();
			}
		}
		return new String[0];
	}

	@Override
	public void deactivate() {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].deactivate();
			}
		}
		super.deactivate();
	}

	@Override
	public void close() {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].close();
			}
		}
		super.close();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].registerContentObserver(observer);
			}
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].unregisterContentObserver(observer);
			}
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].registerDataSetObserver(observer);
			}
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		for (int i = 0; i < mCursors.length; i++) {
			if (mCursors[i] != null) {
				mCursors[i].unregisterDataSetObserver(observer);
			}
		}
	}
}
