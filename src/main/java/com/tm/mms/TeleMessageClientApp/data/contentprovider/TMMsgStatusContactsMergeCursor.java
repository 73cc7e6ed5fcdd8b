/*
 * Presents a read list, a delivered list and a sent-to list as one cursor, with a header row from
 * a shared matrix cursor in front of each list. Callers build it through the static factory. The
 * factory records each list's full row count and the caller's chosen counts to show. onMove then
 * maps every flat position to one source cursor and a row in it, placing the boundaries from the
 * read and delivered counts alone.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.tm.mms.TeleMessageClientApp.data.Log;

public class TMMsgStatusContactsMergeCursor extends MergeCursor {

	/**
	 * Public codes for the read, delivered and sent title rows, and NONE; onMove does not use
	 * them.
	 */
	public static final int READ_TITLE_CURSOR		= 0, DELIVERD_TITLE_CURSOR		= 1, SENT_TO_TITLE_CURSOR		= 2, NONE	= 4;
	/**
	 * Slots in mCursors, fixed by the array order the factory passes to the constructor.
	 */
	private final int READ_CURSOR_INDEX				= 0, DELIVERED_CURSOR_INDEX		= 1, SENT_CURSOR_INDEX			= 2, HEADERS_MATRIX_CURSOR_INDEX	= 3;
	/**
	 * Column set for header rows; its last three names equal the three column constants below.
	 */
	public static final String[] PROJECTION_STATUS_TITLES = new String[] {"_id", "device_value", "read_count_column", "left_count_column", "title_cursor_index"};

	public static final String READ_COUNT_COLUMN	= "read_count_column";
	public static final String LEFT_COUNT_COLUMN	= "left_count_column";
	public static final String TITLE_CURSOR_INDEX	= "title_cursor_index";

	/**
	 * Row count reported by getCount and upper bound for onMove; it is zero until the factory sets
	 * it, so a cursor built directly rejects every move.
	 */
	private int mCount				= 0;
	private int mReadCountToShow;
	private int mDeliveredCountToShow;
	private int mSentCountToShow;
	
	private int	mTotalReadCount;
	private int mTotalDeliveredCount;
	private int mTotalSentCount;
	
	public TMMsgStatusContactsMergeCursor(Cursor[] cursors) {
		
		super(cursors);
		mCount = 0;
		
	}
	
	public static TMMsgStatusContactsMergeCursor getTMMsgStatusContatcsMergeCursor(final Cursor readCursor, final Cursor deliveredCursor, final Cursor sentToCursor, final MatrixCursor matCursor, final int readCountToShow, final int deliveredCountToShow, final int sentToCountToShow, final int countToShow) {
		// Full row counts are taken here and exposed by the getTotal getters, apart from the
		// counts chosen for display.
		final int mTotalReadCount	= readCursor.getCount();
		final int mTotalDeliveredCount	= deliveredCursor.getCount();
		final int mTotalSentToCount	= sentToCursor.getCount();
		
		final TMMsgStatusContactsMergeCursor cursor	= new TMMsgStatusContactsMergeCursor(new Cursor[] {readCursor, deliveredCursor, sentToCursor, matCursor});
		// countToShow is stored as given; onMove reaches sent rows only for positions below it.
		// For example, with 2 read and 3 delivered shown, a count of 10 exposes sent rows 0 and 1.
		cursor.mCount								= countToShow;
		cursor.mReadCountToShow 					= readCountToShow;
		cursor.mDeliveredCountToShow 				= deliveredCountToShow;
		cursor.mSentCountToShow 					= sentToCountToShow;

		cursor.mTotalReadCount						= mTotalReadCount;
		cursor.mTotalDeliveredCount					= mTotalDeliveredCount;
		cursor.mTotalSentCount        				= mTotalSentToCount;
		
		return cursor;
	}
	
	public int getTotalReadCount() {
		return this.mTotalReadCount;
	}
	
	public int getTotalDeliveredCount() {
		return this.mTotalDeliveredCount;
	}

	public int getTotalSentCount() {
		return this.mTotalSentCount;
	}
	
	public int getReadCountToShow() {
		return this.mReadCountToShow;
	}
	
	public int getDeliveredCountToShow() {
		return this.mDeliveredCountToShow;
	}
	
	public int getSentCountToShow() {
		return this.mSentCountToShow;
	}

	
	@Override
    public boolean onMove(int oldPosition, int newPosition) {
		
		// Positions outside 0..mCount-1 fail before any source cursor is touched.
		if (newPosition < 0 || newPosition > (mCount - 1))
			return false;
		
        // Only the read, delivered and header cursors are checked; when all three are closed, the
        // stack is logged and the move fails.
        if (mCursors[READ_CURSOR_INDEX].isClosed()&&	mCursors[DELIVERED_CURSOR_INDEX].isClosed() &&	mCursors[HEADERS_MATRIX_CURSOR_INDEX].isClosed()) {
            
            Log.e("TMContactsMergsCursor" , Log.getStackTraceString(new Exception()));
        } 
        else {
        	
			boolean moveSucceed;

			// With 2 read and 3 delivered shown: position 0 is header row 0, 1-2 are read rows
			// 0-1, 3 is header row 1, 4-6 are delivered rows 0-2, 7 is header row 2, and 8 onward
			// are sent rows from 0.
			final int readTitleIndex		= 0 + mReadCountToShow;
			final int deliveredTitleIndex	= readTitleIndex + 1 + mDeliveredCountToShow;
			
        	if (newPosition == 0) {

        		mCursor = mCursors[HEADERS_MATRIX_CURSOR_INDEX];
        		moveSucceed = mCursor.moveToPosition(0);
        	}
        	else if (newPosition <= readTitleIndex){
        		
        		mCursor = mCursors[0];
        		moveSucceed = mCursor.moveToPosition(newPosition - 1);
        	}
        	else if(newPosition == (readTitleIndex + 1)) {
        		
        		mCursor = mCursors[HEADERS_MATRIX_CURSOR_INDEX];
        		moveSucceed = mCursor.moveToPosition(1);
        	}
        	else if(newPosition <= deliveredTitleIndex) {
        		
        		mCursor = mCursors[1];
        		// Subtracts the first header, the shown read rows and the second header, so
        		// position 4 gives delivered row 0 in the example above.
        		moveSucceed = mCursor.moveToPosition(newPosition - (0 + mReadCountToShow + 1 + 1));
        	}
        	else if(newPosition == (deliveredTitleIndex + 1)) {
        		
        		mCursor = mCursors[HEADERS_MATRIX_CURSOR_INDEX];
        		moveSucceed = mCursor.moveToPosition(2);
        	}
        	else {
        		
        		mCursor = mCursors[2];
        		// Subtracts all three headers and the shown read and delivered rows, so position 8
        		// gives sent row 0; sent rows have no upper boundary except mCount.
        		moveSucceed = mCursor.moveToPosition(newPosition - (0 + mReadCountToShow + 1 + mDeliveredCountToShow + 1 + 1));
        	}
        	
        	return moveSucceed;
        }
		
        return false;
    }
	
	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Same as the factory, under another name.
	 */
	public static TMMsgStatusContactsMergeCursor joinMsgStatusCursors(final Cursor readCursor, final Cursor deliveredCursor, final Cursor sentToCursor, final MatrixCursor matCursor, final int readCountToShow, final int deliveredCountToShow, final int sentToCountToShow, final int countToShow) {
		
		return TMMsgStatusContactsMergeCursor.getTMMsgStatusContatcsMergeCursor(readCursor, deliveredCursor, sentToCursor, matCursor, readCountToShow, deliveredCountToShow, sentToCountToShow, countToShow);
	}

}
