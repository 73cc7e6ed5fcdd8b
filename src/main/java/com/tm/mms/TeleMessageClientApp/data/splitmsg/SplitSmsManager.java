package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class SplitSmsManager {

	private static String TAG = "SplitSmsManager";
	private static SplitSmsManager _instance;
	private ArrayList<SplitSmsMessage> _splitMessages = new ArrayList<SplitSmsMessage>();
	private ArrayList<SplitMessageListener> _splitListeners = new ArrayList<SplitMessageListener>();

	private SplitSmsManager() {}

	public static SplitSmsManager getInstance() {
		if (_instance == null) {
			_instance = new SplitSmsManager();
		}
		return _instance;
	}	

	/**
	 * True only when the two times, in milliseconds, are strictly less than two minutes apart, in
	 * either order.
	 */
	private boolean is2MinutesApart(long t1, long t2) {
		return (Math.abs(t1 - t2) < 2 * 60 * 1000);
	}

	/**
	 * Removes the part marker and the one character after it. Example: "(1/2) Hello" builds the
	 * marker "(1/2)" at index 0 and returns "Hello". A body with no recognised marker comes back
	 * unchanged.
	 */
	public String getCleanMsgBody(String originBody) {

		String retString = originBody;
		PartsNum partsNum = getSplitMsgParts(retString);
		if (partsNum != null && partsNum.getMainMsgNum() != -1 && partsNum.getMainTotalMsgNum() != -1) {
			StringBuffer sb = new StringBuffer();
			sb.append(partsNum.getBeginningStr());
			sb.append(partsNum.getOriginalMsgNum());
			sb.append(partsNum.getSeparateStr());
			sb.append(partsNum.getOriginalTotalMsgNum());
			sb.append(partsNum.getEndingStr());
			// Built from the original digit strings, so a marker written as "01/03" is matched as
			// written, not as "1/3".
			String srtSearch = sb.toString();
			int index = retString.indexOf(srtSearch);
			if (index != -1) {
				StringBuffer strB = new StringBuffer();
				if (index != 0) strB.append(retString.substring(0, index));
				strB.append(retString.substring(Math.min(index + srtSearch.length() + 1, retString.length())));
				retString = strB.toString();
			}
		}
		return retString;
	}

	/**
	 * Parses a leading part marker of the form "n/m", "(n/m)" or "(n of m)", with only whitespace
	 * allowed before it. Returns null when there is no valid marker, including on any exception
	 * while scanning a malformed body.
	 */
	public static PartsNum getSplitMsgParts(String mBody) {
		PartsNum retVal = null;
		try {
			String strSeparator = "/";
			int splitIndex = -1;
			// The slash is tried first; " of " is tried only when the body has no slash anywhere.
			splitIndex = mBody.indexOf(strSeparator);
			if (splitIndex == -1) {
				strSeparator = " of ";
				splitIndex = mBody.indexOf(strSeparator);
			}
			// A separator at index 0 has no part number before it.
			if (splitIndex < 1) return retVal;

			boolean bFoundFirstNum = false;
			String strFirstNum = "";
			String strSecondNum = "";
			String strBeginning = "";
			String strEnding = "";
			char pChar = 0;
			int index = splitIndex - 1;
			pChar = mBody.charAt(index);
			while (index > -1 && pChar >= '0' && pChar <= '9') {index--; if (index > -1) pChar = mBody.charAt(index);}
			// Everything before the digits must be whitespace, except one "(" directly before
			// them.
			if (index > -1) {
				bFoundFirstNum = true;
				for (int i = index; i > - 1; i--) {
					pChar = mBody.charAt(i);
					if (i != index || pChar != '(') {
						if (!Character.isWhitespace(pChar)) {
							bFoundFirstNum = false;
							break;
						}
					} else {
						strBeginning = "(";
					}
				}
			} else if (index == -1) {
				bFoundFirstNum = true;
			}

			if (bFoundFirstNum == false) return retVal;

			strFirstNum = mBody.substring(index + 1, splitIndex);

			boolean bFoundEnding = false;
			int nextIndex = splitIndex + strSeparator.length();
			// The digits after the separator form the total; a ")" directly after them is taken as
			// the closing bracket.
			pChar = mBody.charAt(nextIndex);
			while (nextIndex < mBody.length() && pChar >= '0' && pChar <= '9') {
				nextIndex++;
				if (nextIndex < mBody.length()) pChar = mBody.charAt(nextIndex);

			}
			pChar = mBody.charAt(nextIndex);
			if (pChar != ')') {
				bFoundEnding = true;
			} else {
				strEnding = ")";
				bFoundEnding = true;
			}		

			if (bFoundEnding == false) return retVal;

			strSecondNum = mBody.substring(splitIndex + strSeparator.length(), nextIndex);

			// leading zeros are stripped for parsing; the original strings are kept for matching
			String firstNum = strFirstNum;
			if (strFirstNum.length() > 0)
				while (firstNum.startsWith("0"))
					firstNum = firstNum.substring(1,firstNum.length());
			else
				return retVal;
			String secondNum = strSecondNum;
			if (strSecondNum.length() > 0)
				while (secondNum.startsWith("0"))
					secondNum = secondNum.substring(1,secondNum.length());
			else
				return retVal;
			// The " of " form is accepted only inside brackets, e.g. "(2 of 3)".
			if (strSeparator.equals(" of ")) {
				if ((!strBeginning.equals("(") || !strEnding.equals(")")))
					return retVal;
			}
			// Brackets must appear as a pair or not at all.
			if (strBeginning.equals("(") && !strEnding.equals(")")) return retVal;
			if (!strBeginning.equals("(") && strEnding.equals(")")) return retVal;
			if (!strBeginning.equals("") && strEnding.equals("")) return retVal;
			if (strBeginning.equals("") && !strEnding.equals("")) return retVal;
			// A number of only zeros strips to an empty string, and a number beyond int range
			// cannot be parsed; both throw here and end in null.
			int firstRes = Integer.parseInt(firstNum);
			int secondRes = Integer.parseInt(secondNum);
			// A part number above the total, e.g. "4/3", is rejected.
			if (firstRes > secondRes) return retVal;

			retVal = new PartsNum(firstRes, secondRes);
			retVal.setOriginalMsgNum(strFirstNum);
			retVal.setOriginalTotalMsgNum(strSecondNum);
			retVal.setBeginningStr(strBeginning);
			retVal.setEndingStr(strEnding);
			retVal.setSeparateStr(strSeparator);		
		} catch (Exception e) {
			retVal = null;
		}
		return retVal;
	}

	private void removeCB(SplitMgObj splitMsgObj) {
	}

	/**
	 * Insert [partSplitMsg] to the DB
	 */
	public Uri insertPartSplitMsg (Context context, PartSplitMsg partSplitMsg) {
		Uri uri = null;		
		// Returns null without writing when the part is null or any of time, thread, part index or
		// message id is not positive. Insert failures are logged and also give null.
		if(partSplitMsg == null) {
			return uri;
		}

		if(partSplitMsg.time <= 0 || partSplitMsg.threadId <= 0 || partSplitMsg.partIndex <= 0 || partSplitMsg.messageId <= 0) {
			return uri;
		}

		Uri preparedIntelSplitMsgs = TMContentProvider.SMS_PREPARED_INTEL_SPLIT_MSGS_CONTENT_URI;

		try {
			ContentValues values = new ContentValues(5);

			values.put("thread_id", partSplitMsg.threadId);
			values.put("_id", partSplitMsg.messageId);
			values.put("msgs_timestamps", partSplitMsg.time);
			values.put("part_index", partSplitMsg.partIndex);
			values.put("body", partSplitMsg.body);
			uri = SqliteWrapper.insert(context, context.getContentResolver(), preparedIntelSplitMsgs,values);
		} catch (Exception e) {
			Log.e("insertPartSplitMsg", "", e);
		}

		return uri;
	}

	/**
	 * Retrieve (sorted according to the part index) all parts of this split SMS message from the prepared split messages table
	 */
	private Cursor searchParts (Context context, long threadId, long fromTime, long toTime) {

		Uri preparedIntelSplitMsgs = TMContentProvider.SMS_PREPARED_INTEL_SPLIT_MSGS_CONTENT_URI;
		// Both time bounds are inclusive. Ordering by part_index lets the caller join the bodies
		// in part order.
		String where = "msgs_timestamps >= " + fromTime + " AND msgs_timestamps <= " + toTime + "  AND  thread_id=" + threadId;
		Cursor cur = SqliteWrapper.query(context, context.getContentResolver(), preparedIntelSplitMsgs, null, where, null, "part_index");
		return cur;
	}

	/**
	 * Remove all parts of this split SMS message from the prepared split messages table
	 */
	private void removeParts (Context context, SplitMgObj splitMsgObj, long msgTime) {
		Uri preparedIntelSplitMsgs = TMContentProvider.SMS_PREPARED_INTEL_SPLIT_MSGS_CONTENT_URI;
		// Deletes every staged part of the thread up to msgTime, including parts older than the
		// two-minute window that was searched.
		String where = "msgs_timestamps <= " + msgTime + " AND thread_id = " + splitMsgObj.getThreadId();

		SqliteWrapper.delete(context, context.getContentResolver(), preparedIntelSplitMsgs, where, null);
	}

	/**
	 * Stages this part, then merges the group once the thread holds exactly as many staged parts
	 * within the two minutes up to this message as the total in its marker.
	 */
	public void preparedSplit (Context context, SplitSmsMessage msg) {

		PartSplitMsg partSplitMsg = new PartSplitMsg(msg.getMsgBody(), msg.getMsgId() , msg.getPartsNum().getMsgNum(), msg.getThreadID(), msg.getTimeStamp());

		insertPartSplitMsg(context, partSplitMsg);

		long msgTime = msg.getTimeStamp();
		long twoMinutesAgo = msgTime - 1000 * 60 * 2;

		int numOfSplit = msg.getPartsNum().getTotalMsgNum();

		Cursor cur = searchParts(context, msg.getThreadID(), twoMinutesAgo, msgTime);
		if (cur != null) {
			try {
			int numOfParts = cur.getCount();
			StringBuilder body = new StringBuilder();
			// Until the count matches, nothing is merged and the parts stay staged for a later
			// message.
			if (numOfParts == numOfSplit) {
				ArrayList<Long> msgIds = new ArrayList<Long>();
				ArrayList<Long> ts = new ArrayList<Long>();
				long threadID = msg.getThreadID();
				while (cur.moveToNext()) {
					msgIds.add(cur.getLong(cur.getColumnIndex("_id")));
					ts.add(cur.getLong(cur.getColumnIndex("msgs_timestamps")));
					// Each part loses its marker and outer whitespace and is joined with one
					// space; the leading space is trimmed below.
					body.append(" " + getCleanMsgBody(cur.getString(cur.getColumnIndex("body"))).trim());	
				}

				String bodyStr = body.toString().trim();

				int unread_count = 0;
				// Counts the parts whose "read" column is 0 in the SMS store, so the merged entry
				// starts with that unread total.
				for (long msgId: msgIds) {
					Cursor c = SqliteWrapper.queryFixed(context, context.getContentResolver(), ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId), 
							new String[]{"read"}, null, null, null);


					while (c.moveToNext()) {
						int status = c.getInt(0);
						if (status == 0) unread_count++;
					}
					c.close();
				}

				SplitMgObj splitMgObj = new SplitMgObj(bodyStr, msgIds, ts, threadID, unread_count);

				SplitMsgStorage.getInstance().addSplitMsgToDataStorage(splitMgObj, context);

				// Runs after the merged entry is stored, so the staged parts are dropped only once
				// their content has been kept.
				removeParts(context, splitMgObj, msgTime);
			}
			} finally {
				cur.close();
			}
		}
	}

	public void searchForSplitMessages (Context context) {
		String[] proj = new String[]{"_id", "thread_id", "body", "date"};
		// Oldest first, so each part is staged before later ones. A group then completes at its
		// latest part, whose two-minute look-back covers the earlier parts.
		Cursor cursor = SqliteWrapper.queryFixed(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI, proj, null, null, "date ASC");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String body =  cursor.getString(cursor.getColumnIndex("body"));
				long msgId = cursor.getLong(cursor.getColumnIndex("_id"));
				long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
				long ts = cursor.getLong(cursor.getColumnIndex("date"));
				SplitSmsMessage sms = new SplitSmsMessage(body, msgId, ts, threadId);
				if (sms.isSplitMessage()) {
					preparedSplit(context, sms);
				}
			}
			cursor.close();
		}
		return;
	}

	public void markThreadAsRead(Context c, long threadId) {
		HashMap<Long, SplitMgObj> splitHash = SplitMsgStorage.getInstance().getSplitMsgObjByThreadId(c, threadId);
		if (splitHash != null) {
			// The set keeps each object once, so an object listed under several keys is updated a
			// single time.
			HashSet<SplitMgObj> splitObjs = new HashSet<SplitMgObj>(splitHash.values());
			Iterator<SplitMgObj> iter = splitObjs.iterator();
			while (iter.hasNext()) {
				SplitMgObj obj = iter.next();
				if (obj.unreadCount() > 0) {
					obj.setUnreadCount(0);
					if (!SplitMsgStorage.getInstance().updateUnreadCount(c, obj))
						Log.e(TAG, "markThreadAsRead; failed to update split count");
				}
			}
		}
	}

	public void markMsgAsRead(Context c, long threadId, long msgId) {
		SplitMgObj obj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, msgId, c);
		if (obj != null) {
			// Lowers the unread total by one per read part and never below zero.
			if (obj.unreadCount() > 0) {
				obj.setUnreadCount(obj.unreadCount() - 1);
				if (!SplitMsgStorage.getInstance().updateUnreadCount(c, obj))
					Log.e(TAG, "markMsgAsRead; failed to update split count");
			}
		}
	}
}
