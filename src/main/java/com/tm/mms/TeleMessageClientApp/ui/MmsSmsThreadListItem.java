/*
 * Holds one thread-list entry with plain getters and setters. The first constructor builds a
 * regular entry with an address and a contact. The second builds one with a title and marks it as
 * cmas.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import com.tm.mms.TeleMessageClientApp.data.Contact;

public class MmsSmsThreadListItem {
	private String _address;
	private String _body;
	private Long _threadId;
	private String _title;
	private boolean _isCmas;
	private Long _rowid;
	private Contact _contact;

	public MmsSmsThreadListItem(Long threadId, String address, String body,
			Long _Id, Contact contact) {
		_threadId = threadId;
		_address = address;
		_body = body;
		_rowid = _Id;
		_contact = contact;
	}

	/**
	 * This constructor leaves address and contact null and is the only place that sets _isCmas to
	 * true. No setter changes the title or the flag afterward.
	 */
	public MmsSmsThreadListItem(Long _Id, String body, Long threadId,
			String title) {
		_body = body;
		_rowid = _Id;
		_threadId = threadId;
		_title = title;
		_isCmas = true;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String _address) {
		this._address = _address;
	}

	public String getBody() {
		return _body;
	}

	public void setBody(String _body) {
		this._body = _body;
	}

	public Long getRowid() {
		return _rowid;
	}

	public void setRowid(Long _rowid) {
		this._rowid = _rowid;
	}

	public Contact getContact() {
		return _contact;
	}

	public void setContact(Contact _contact) {
		this._contact = _contact;
	}

	public void setThreadId(Long _threadId) {
		this._threadId = _threadId;
	}

	public Long getThreadId() {
		return _threadId;
	}

	public boolean getIsCmas() {
		return _isCmas;
	}

	public String getTitle() {
		return _title;
	}
}
