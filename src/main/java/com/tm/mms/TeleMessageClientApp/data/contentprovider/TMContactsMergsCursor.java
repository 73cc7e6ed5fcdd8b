/*
 * Merges a local cursor and a server cursor into one list ordered by the lowercase text of the
 * sortName column, and builds the merged order lazily. The factory sizes an empty entry array to
 * the sum of both counts. Each onMove fills entries up to the requested position, taking the next
 * unconsumed row from whichever source sorts first, then points mCursor at that row.
 * lastBindIndex, lastIndexLocal and lastIndexServer carry the merge state from one move to the
 * next.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.Log;

public class TMContactsMergsCursor extends MergeCursor {

	private String sortName;

	private boolean desc;

	/**
	 * One merged row: which source cursor it comes from (0 for local, 1 for server) and the row
	 * index within that cursor.
	 */
	private static class Entry {
		public int cursor;
		public int index;
	}

	private final int LOACL_CURSOR_INDEX = 0;
	private final int SERVER_CURSOR_INDEX = 1;

	private Entry[] _sortList;

	/**
	 * Next unconsumed row in each source cursor.
	 */
	private int lastIndexLocal = 0;
	private int lastIndexServer = 0;

	/**
	 * Next unfilled slot of _sortList; every slot below it is already decided.
	 */
	private int lastBindIndex = 0;

	public TMContactsMergsCursor(Cursor[] cursors, Entry[] sortList,
			String sortName) {
		super(cursors);
		_sortList = sortList;
		this.sortName = sortName;
	}

	public static TMContactsMergsCursor getTMContactsMergsCursor(
			Cursor cursorLocal, Cursor cursorServer, String sortName,
			boolean desc) {

		int count = cursorLocal.getCount() + cursorServer.getCount();
		Entry[] sortList = new Entry[count];

		cursorLocal.moveToFirst();
		cursorServer.moveToFirst();

		TMContactsMergsCursor mergeCursor = new TMContactsMergsCursor(
				new Cursor[] { cursorLocal, cursorServer }, sortList, sortName);
		// desc is set here rather than in the constructor, so a cursor built directly with the
		// constructor sorts ascending.
		mergeCursor.desc = desc;

		return mergeCursor;
	}

	@Override
	public long getLong(int column) {
		// Reads from the source row chosen by the last onMove.
		return mCursor.getLong(column);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {

		if (mCursors[LOACL_CURSOR_INDEX].isClosed()
				&& mCursors[SERVER_CURSOR_INDEX].isClosed()) {
			Log.e("TMContactsMergsCursor",
					Log.getStackTraceString(new Exception()));
			return false;
		}
		if (_sortList.length >= newPosition) {

			Entry localEntry = _sortList[newPosition];
			// entries are merged lazily, up to the requested position
			if (localEntry == null) {
				while (lastBindIndex <= newPosition) {
					Entry entyr = new Entry();
					_sortList[lastBindIndex] = entyr;
					lastBindIndex++;

					boolean movedL = mCursors[LOACL_CURSOR_INDEX]
							.moveToPosition(lastIndexLocal);
					boolean movedS = mCursors[SERVER_CURSOR_INDEX]
							.moveToPosition(lastIndexServer);

					String localData = null;
					String serverData = null;

					if (movedL) {
						localData = mCursors[LOACL_CURSOR_INDEX].getString(
								mCursors[LOACL_CURSOR_INDEX]
										.getColumnIndex(sortName));
						// A null sort value compares as an empty string, so it sorts first in
						// ascending order.
						localData = localData == null ? "" : localData.toLowerCase();
					}

					if (movedS) {
						serverData = mCursors[SERVER_CURSOR_INDEX].getString(
								mCursors[SERVER_CURSOR_INDEX]
										.getColumnIndex(sortName));
						serverData = serverData == null ? "" : serverData.toLowerCase();
					}

					if (!movedS && movedL) {
						entyr.cursor = LOACL_CURSOR_INDEX;
						entyr.index = lastIndexLocal;
						lastIndexLocal++;
					} else if (movedL && movedS
							&& (desc ? localData.compareTo(serverData) >= 0
									: localData.compareTo(serverData) <= 0)) {
						entyr.cursor = LOACL_CURSOR_INDEX;
						entyr.index = lastIndexLocal;
						lastIndexLocal++;
					} else if (!movedS) {
						return false;
					} else {
						entyr.cursor = SERVER_CURSOR_INDEX;
						entyr.index = lastIndexServer;
						lastIndexServer++;
					}
				}
			}

			mCursor = mCursors[_sortList[newPosition].cursor];
			return mCursor.moveToPosition(_sortList[newPosition].index);
		}
		return false;
	}

}
