package com.tm.mms.TeleMessageClientApp.data;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;

import java.util.Arrays;
import java.util.List;

/**
 * Column indexes of a message list cursor, which holds SMS and MMS rows told apart by
 * transport_type ("sms" or "mms"). The default indexes are the positions in
 * UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION; the cursor constructor looks the names up in
 * the cursor, leaving -1 for a column it lacks.
 */
public class ColumnsMap {

	private static final String TAG = "ColumnsMap";

	public int mColumnMsgType;
	public int mColumnMsgId;
	public int mColumnThreadId;
	public int mColumnSmsType;
	public int mColumnMmsMessageBox;

	public ColumnsMap() {
		List<String> projection = Arrays.asList(UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION);
		mColumnMsgType = projection.indexOf(UriDeclarationsMsg.TMMmsSms.TYPE_DISCRIMINATOR_COLUMN);
		mColumnMsgId = projection.indexOf("_id");
		mColumnThreadId = projection.indexOf("thread_id");
		mColumnSmsType = projection.indexOf("type");
		mColumnMmsMessageBox = projection.indexOf("msg_box");
	}

	public ColumnsMap(Cursor cursor) {
		mColumnMsgType = getColumnIndex(cursor, UriDeclarationsMsg.TMMmsSms.TYPE_DISCRIMINATOR_COLUMN);
		mColumnMsgId = getColumnIndex(cursor, "_id");
		mColumnThreadId = getColumnIndex(cursor, "thread_id");
		mColumnSmsType = getColumnIndex(cursor, "type");
		mColumnMmsMessageBox = getColumnIndex(cursor, "msg_box");
	}

	private static int getColumnIndex(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0) {
			Log.w(TAG, "no column " + column + " in the message cursor");
		}
		return index;
	}
}
