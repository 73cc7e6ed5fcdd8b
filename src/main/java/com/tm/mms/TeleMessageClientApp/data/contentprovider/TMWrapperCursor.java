/*
 * Wraps a cursor so that non-negative values read through getLong from its _id or thread_id column
 * come back raised by 1000000, e.g. 42 becomes 1000042; other columns and getters pass through.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;

public class TMWrapperCursor extends CursorWrapper {

	private int _idIndex = -1;
	private int _threadIdIndex = -1;
	
	public TMWrapperCursor(Cursor cursor) {
		super(cursor);
		_idIndex = cursor.getColumnIndex("_id");
		_threadIdIndex = cursor.getColumnIndex("thread_id");
	}
	
	@Override
	public long getLong(int columnIndex)
	{
		long ret = super.getLong(columnIndex);
		if ((ret > -1)
				&&((_idIndex == columnIndex)||(_threadIdIndex == columnIndex))) {
			ret = ret + 1000000;
		}
		return ret;
	}

}
