/*
 * Merges two cursors into one list ordered by a long sortName column, and computes the whole order
 * up front. getMergeCursor walks both cursors once and records, for each merged position, which
 * cursor to read (0 for A, 1 for B) and which row, then rewinds both. onMove looks up the position
 * and moves the chosen cursor to that row.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

public class TMMergeCursor extends MergeCursor {

	private static class Entry {
		public int cursor;
		public int index;
	}

	private Entry[] _sortList;

	public TMMergeCursor(Cursor[] cursors, Entry[] sortList) {
		super(cursors);
		_sortList = sortList;
	}

	public static TMMergeCursor getMergeCursor(Cursor cursorA, Cursor cursorB,
			String sortName, boolean desc) {

    	int column_A_date = cursorA.getColumnIndex(sortName);;
    	int column_B_date = cursorB.getColumnIndex(sortName);;

    	// indexA and indexB hold the row each cursor is on and advance together with moveToNext.
    	int indexA = 0;
    	int indexB = 0;
    	boolean getCursorA = false;
        Entry entry;

        int count = cursorA.getCount() + cursorB.getCount();
        Entry[] list = new Entry[count];

    	cursorA.moveToNext();
    	cursorB.moveToNext();
    	
    	// If one cursor is empty, the merged order is simply the other cursor's order.
    	boolean bothHaveRows = cursorA.getCount() > 0 && cursorB.getCount() > 0;
    	// If one source is empty, the entries point at the non-empty one in its own order; two
    	// empty sources give no entries.
    	if (!bothHaveRows) {
    		for (int i = 0; i < count; i++) {
    			entry = new Entry();
    			entry.cursor = cursorA.getCount() > 0 ? 0 : 1;
    			entry.index = i;
    			list[i] = entry;
    		}
    	}

    	for (int i = 0; bothHaveRows && i<count; i++) {

    		entry = new Entry();
    		list[i] = entry;

        	long dataA = cursorA.getLong(column_A_date);
        	long dataB = cursorB.getLong(column_B_date);

        	// The comparison is strict, so ties go to cursor B. Example, ascending, with A [1,4]
        	// and B [2,3]: A0 (1<2), B0 (4 vs 2), B1 (4 vs 3); then B runs out and A1 fills the
        	// rest, giving A0, B0, B1, A1.
        	if (desc) {
        		if (dataA>dataB)
        			getCursorA = true;
        		else 
        			getCursorA = false;
        	} else { 
        		if (dataA<dataB)
        			getCursorA = true;
        		else 
        			getCursorA = false;
        	}
        	
        	if (getCursorA) {
        		entry.cursor = 0;
        		entry.index = indexA;
    			if (!cursorA.moveToNext()) {
    				// cursor A is exhausted, the rest comes from cursor B
    				boolean toCont = true;
    				while (toCont) {
    					i++;
    					entry = new Entry();
   			            list[i] = entry;
               			entry.cursor = 1;
               			entry.index = indexB;
	   		    		indexB++;
	    				toCont = cursorB.moveToNext();
    				}
    				// The list is complete at this point, so the outer loop ends.
    				break;
    			} else {
    				indexA++;
    			}
    		} else {
        		entry.cursor = 1;
        		entry.index = indexB;
    			if (!cursorB.moveToNext()) {
    				// cursor B is exhausted, the rest comes from cursor A
    				boolean toCont = true;
    				while (toCont) {
    					i++;
	    				entry = new Entry();
			            list[i] = entry;
               			entry.cursor = 0;
               			entry.index = indexA;
	    		    	indexA++;
    					toCont = cursorA.moveToNext();
    				}
    				break;
    			} else {
    	    		indexB++;
    			}
    		}
        	
    	}

    	// Rewinds both sources after the walk.
    	cursorA.moveToFirst();
    	cursorB.moveToFirst();
        
        TMMergeCursor mergeCursor = new TMMergeCursor(new Cursor[] {cursorA, cursorB}, list);
        
		return mergeCursor;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		if (_sortList.length>=newPosition) {
			// Selects the source cursor for this merged position, then moves it to the recorded
			// row.
			mCursor = mCursors[_sortList[newPosition].cursor];
			return mCursor.moveToPosition(_sortList[newPosition].index);
		}
		return false;
	}

}
