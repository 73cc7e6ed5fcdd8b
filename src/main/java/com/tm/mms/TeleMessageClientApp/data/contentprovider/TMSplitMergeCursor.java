/*
 * Shows a conversation's message cursor with each split message collapsed to one row, the row
 * whose id is the first id of its split group. The visible count is the cursor count minus the
 * stored SMS split count plus the stored split message count for the thread. onMove maps visible
 * positions to cursor rows lazily, filling a cache as it scans forward.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;

public class TMSplitMergeCursor extends MergeCursor {
	
	private long threadId;

	private int count;

	public TMSplitMergeCursor(Cursor cursor, long threadId) {
		super(new Cursor[] { cursor });
		this.threadId = threadId;
		
		count = getActualCount();
		// Cache from visible position to cursor row; null entries are not yet computed. A position
		// at or past count throws inside onMove, and the move fails.
		mIndexs = new Integer[count];
	}

	private int getActualCount() {
		int cursorCount = mCursors[0].getCount();
		
		int splitCount = SplitMsgStorage.getInstance().getMsgCount(threadId);
		int smsSplitCount = SplitMsgStorage.getInstance().getSmsCount(threadId);
		
		return cursorCount - smsSplitCount + splitCount;
	}

	private Integer[] mIndexs;

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		boolean res = false;
		
		try {

			mCursor = mCursors[0];
			
			if (newPosition < 0) {
				// Negative positions go straight to the cursor, so moving to -1 still rests before
				// the first row.
				res = mCursor.moveToPosition(newPosition);
			} else {
				
				Integer value = mIndexs[newPosition];
				
				if (value == null) {
					int i = newPosition;
					for (; i >= 0; i--) {
						value = mIndexs[i];
						
						// find, and break;
						if (value != null) {
							break;
						}
					}
					
					// continue right after the last known position (or from 0 if none).
					i++;
					
					if (value == null) {
						// not found. move before the first row;
						mCursor.moveToPosition(-1);
					} else {
						// found. move to it's value;
						mCursor.moveToPosition(value);
					}
					
					// Now, when the cursor set to the lowest value, i can start to count. 
					for (; i <= newPosition; i++) {
						// Each pass advances from where the previous one stopped and caches the
						// next row that is not split or is its group's first part. For example, if
						// rows 1 and 2 form one split pair, visible positions 0, 1 and 2 map to
						// rows 0, 1 and 3.
						long msgId = 0;
						SplitMgObj splitObj;
						while (mCursor.moveToNext()) {
							
							// First check if this msg was splited.
							int msgIdIndex = mCursor.getColumnIndex("_id");
							msgId = mCursor.getLong(msgIdIndex);
							
							splitObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, msgId, TeleMessageApp.getTeleMessageAppContext());
							
							if (splitObj == null) {
								mIndexs[i] = mCursor.getPosition();
								break;
							}
							
							if (splitObj.getMessagesIds().get(0) == msgId) {
								mIndexs[i] = mCursor.getPosition();
								break;
							}
						}
					}
					
					value = mIndexs[newPosition];
				}

				res = mCursor.moveToPosition(value);
			}
		} catch (Exception ex) {
			Log.e("TMSplitMergeCursor", "onMove ; newPosition = " + newPosition, ex);
		}
		return res;
	}

	@Override
	public int getCount() {
		return count;
	}

}
