/*
 * Pairs a phone number with a group name. close sets both fields to null, and the getters return
 * null until the setters are called again.
 */
package com.tm.mms.TeleMessageClientApp.data;

public class GroupRecipientsEditor {

	private String _number;
	private String _groupName;
	
	public GroupRecipientsEditor(String number, String groupName) {
		
		_number    = number;
		_groupName = groupName;
	}
	
	public void setNumber(String number) {
		_number = number;
	}
	
	public String getNumber() {
		return _number;
	}

	public void setGroupName(String groupName) {
		_groupName = groupName;
	}
	
	public String getGroupName() {
		return _groupName;
	}
	
	public void close() {
		_number    = null;
		_groupName = null;
	}
}
