package com.tm.mms.TeleMessageClientApp.ui;

import java.io.Serializable;

/**
 * One phone number of a contact: the number, the label of its type, an id unique within the
 * contact, and whether it is chosen. Serializable because contacts travel between screens with
 * their numbers.
 */
public class PhoneNumberDetails implements Serializable {

	private String _contactPhoneNumber;
	private String _contactPhoneNumberType;
	private int _id;
	private boolean _isSelected = false;

	public PhoneNumberDetails(String contactPhoneNumber, String contactPhoneNumberType, int id) {
		_contactPhoneNumber = contactPhoneNumber;
		_contactPhoneNumberType = contactPhoneNumberType;
		_id = id;
	}

	public String getContactPhoneNumber() {
		return _contactPhoneNumber;
	}

	public String getContactPhoneNumberType() {
		return _contactPhoneNumberType;
	}

	public int getId() {
		return _id;
	}

	public boolean getIsSelected() {
		return _isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		_isSelected = isSelected;
	}
}
