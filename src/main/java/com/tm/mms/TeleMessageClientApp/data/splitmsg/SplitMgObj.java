package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import java.util.ArrayList;

/**
 * A split SMS put back together: the joined body of its parts, the SMS ids and timestamps of the
 * parts in part order, its thread and how many of its parts are unread.
 */
public class SplitMgObj {

	private String _msgBody;
	private ArrayList<Long> _messagesIds;
	private ArrayList<Long> _messagesTs;
	private long _threadId;
	private int _unreadCount;

	public SplitMgObj(String msgBody, ArrayList<Long> messagesIds, ArrayList<Long> messagesTs, long threadId, int unreadCount) {
		_msgBody = msgBody;
		_messagesIds = (messagesIds == null) ? new ArrayList<Long>() : messagesIds;
		_messagesTs = (messagesTs == null) ? new ArrayList<Long>() : messagesTs;
		_threadId = threadId;
		_unreadCount = unreadCount;
	}

	public String getMsgBody() {
		return _msgBody;
	}

	/**
	 * The SMS ids of the parts, first part first.
	 */
	public ArrayList<Long> getMessagesIds() {
		return _messagesIds;
	}

	/**
	 * The timestamps of the parts, in the order of getMessagesIds().
	 */
	public ArrayList<Long> getMessagesTs() {
		return _messagesTs;
	}

	public long getThreadId() {
		return _threadId;
	}

	public int unreadCount() {
		return _unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		_unreadCount = unreadCount;
	}
}
