package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

/**
 * Wraps one SMS and its parsed part marker. run() only waits two minutes, the same span the
 * manager uses to collect parts.
 */
public class SplitSmsMessage implements Runnable {

	private static final int SLEEP_INTERVAL = 1000 * 60 * 2;

	private MessageItem _msgItem;
	private String _body;
	private long msgId;
	private long time;
	private PartsNum _partsNum;
	private long threadID;

	private Thread _thread = null;
	private volatile boolean _threadOn = false;
	private volatile boolean _messageHandeled = false;

	public SplitSmsMessage(MessageItem msgItem) {
		_msgItem = msgItem;
		_body = msgItem.getmBody();
		msgId = msgItem.getMessageId();
		time = msgItem.getTimeStamp();
		threadID = msgItem.getThreadId();
	}

	public SplitSmsMessage(String body, long msgId, long time, long threadID) {
		_body = body;
		this.msgId = msgId;
		this.time = time;
		this.threadID = threadID;
	}

	public long getMsgId() {
		return msgId;
	}

	public MessageItem getMessageItem() {
		return _msgItem;
	}

	public PartsNum getPartsNum() {
		return _partsNum;
	}

	/**
	 * Takes effect only on the first call; later calls do nothing.
	 */
	public void setMessageHandeled() {
		if (_messageHandeled == false) {
			_messageHandeled = true;
			if (_thread != null && _threadOn) _threadOn = false;
			_thread = null;
		}
	}

	/**
	 * A found marker is cached. A body without a marker is parsed again on every call. A null or
	 * empty body is never a split message.
	 */
	public boolean isSplitMessage() {
		boolean retVal = false;
		if (!TextUtils.isEmpty(_body)) {
			if (_partsNum == null)
				_partsNum = SplitSmsManager.getSplitMsgParts(_body);
			if (_partsNum != null) retVal = true;
		}

		return retVal;
	}

	/**
	 * Returns 0 when the body has no marker.
	 */
	public int getTotalMessages() {
		if (_partsNum == null) isSplitMessage();

		return  (_partsNum == null) ? 0 : _partsNum.getTotalMsgNum();
	}

	public int getMessageNumberFromTotal() {
		if (_partsNum == null) {
			isSplitMessage();
		}

		return (_partsNum  == null) ? 0 : _partsNum.getMsgNum();		
	}

	/**
	 * Starts at most one waiting thread while _threadOn is set.
	 */
	public void startThread() {
		if (!_threadOn) {
			_threadOn = true;
			_thread = new Thread(this);
			_thread.start();
		}
	}

	public long getTimeStamp() {
		return time;
	}

	public String getMsgBody() {
		return _body;
	}

	public String getAddress() {
		return _msgItem.getAddress();
	}

	@Override
	public synchronized void run() {
		try {
			Thread.sleep(SLEEP_INTERVAL);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		_threadOn = false;
		if (_messageHandeled) return;
	}

	public long getThreadID() {
		return threadID;
	}
}
