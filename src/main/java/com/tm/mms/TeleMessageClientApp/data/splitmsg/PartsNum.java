package com.tm.mms.TeleMessageClientApp.data.splitmsg;

/**
 * The part marker of one part of a split SMS: "n/m", "(n/m)" or "(n of m)". The numbers are kept
 * as parsed and as written (leading zeros included), together with the text around them, so the
 * marker can be found again in the body.
 */
public class PartsNum {

	private int _msgNum = -1;
	private int _totalMsgNum = -1;

	private String _originalMsgNum = "";
	private String _originalTotalMsgNum = "";
	private String _beginningStr = "";
	private String _separateStr = "";
	private String _endingStr = "";

	public PartsNum(int msgNum, int totalMsgNum) {
		_msgNum = msgNum;
		_totalMsgNum = totalMsgNum;
	}

	/**
	 * The number of this part, counted from 1.
	 */
	public int getMsgNum() {
		return _msgNum;
	}

	/**
	 * The number of parts the whole message has.
	 */
	public int getTotalMsgNum() {
		return _totalMsgNum;
	}

	/**
	 * The part number of the marker, -1 when none was parsed.
	 */
	public int getMainMsgNum() {
		return _msgNum;
	}

	/**
	 * The total of the marker, -1 when none was parsed.
	 */
	public int getMainTotalMsgNum() {
		return _totalMsgNum;
	}

	public String getOriginalMsgNum() {
		return _originalMsgNum;
	}

	public void setOriginalMsgNum(String originalMsgNum) {
		_originalMsgNum = originalMsgNum;
	}

	public String getOriginalTotalMsgNum() {
		return _originalTotalMsgNum;
	}

	public void setOriginalTotalMsgNum(String originalTotalMsgNum) {
		_originalTotalMsgNum = originalTotalMsgNum;
	}

	/**
	 * "(" or "".
	 */
	public String getBeginningStr() {
		return _beginningStr;
	}

	public void setBeginningStr(String beginningStr) {
		_beginningStr = beginningStr;
	}

	/**
	 * "/" or " of ".
	 */
	public String getSeparateStr() {
		return _separateStr;
	}

	public void setSeparateStr(String separateStr) {
		_separateStr = separateStr;
	}

	/**
	 * ")" or "".
	 */
	public String getEndingStr() {
		return _endingStr;
	}

	public void setEndingStr(String endingStr) {
		_endingStr = endingStr;
	}
}
