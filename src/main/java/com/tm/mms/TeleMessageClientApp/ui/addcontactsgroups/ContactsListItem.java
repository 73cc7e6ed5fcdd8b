/*
 * Models one contact row for the picker, holding a name, a numeric id, a list of phones with
 * localized type labels and per-contact sequential ids, and the ids of the groups it belongs to.
 * Callers add phones and group ids after construction, and selection is tracked on each
 * PhoneNumberDetails.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactsListItem implements Serializable {

	private String _contactName;
	private ArrayList<PhoneNumberDetails> _phones;
	private long _contactId;
	private ArrayList<Long> _groupId = new ArrayList<Long>();

	/**
	 * contactId must be numeric; Long.parseLong throws NumberFormatException otherwise.
	 */
	public ContactsListItem(String contactName, String contactId) {
		_phones = new ArrayList<PhoneNumberDetails>();
		setContactName(contactName);
		setContactId(Long.parseLong(contactId));
	}

	public void setContactName(String contactName) {
		_contactName = contactName;
	}

	public String getContactName() {
		return _contactName;
	}

	/**
	 * Translates the provider phone type to a label through the ContactsGroupsDataManager
	 * singleton. Type 100 uses the TYPE_DC string, and any unlisted type gets an empty label.
	 */
	public void addPhoneNumber(String contactPhoneNumber, int contactPhoneNumberType) {
		ContactsGroupsDataManager dataManager = ContactsGroupsDataManager.getInstance();
		String PhoneNumberTypeString;
		switch (contactPhoneNumberType) {
			case Phone.TYPE_HOME:
				PhoneNumberTypeString = dataManager.getString(R.string.TYPE_HOME);
				break;
			case Phone.TYPE_MOBILE:
				PhoneNumberTypeString = dataManager.getString(R.string.TYPE_MOBILE);
				break;
			case Phone.TYPE_WORK:
				PhoneNumberTypeString = dataManager.getString(R.string.TYPE_WORK);
				break;
			case Phone.TYPE_WORK_MOBILE:
				PhoneNumberTypeString = dataManager.getString(R.string.TYPE_WORK_MOBILE);
				break;
			case Phone.TYPE_PAGER:
				PhoneNumberTypeString = dataManager.getString(R.string.TYPE_PAGER);
				break;
			case 100:
				PhoneNumberTypeString = dataManager.getString(R.string.TYPE_DC);
				break;
			default:
				PhoneNumberTypeString = "";
				break;
		}

		_phones.add(new PhoneNumberDetails(contactPhoneNumber, PhoneNumberTypeString, this.nextPhoneId()));
	}

	/**
	 * Returns one more than the highest id so far, so the first phone gets 0, and ids 0 and 1 lead
	 * to 2.
	 */
	private int nextPhoneId() {
		int maxId = -1;
		for (PhoneNumberDetails phone : _phones) {
			if (phone.getId() > maxId) {
				maxId = phone.getId();
			}
		}

		return (maxId + 1);
	}

	public ArrayList<PhoneNumberDetails> getPhones() {
		return _phones;
	}

	/**
	 * Unselect all phones in the contact.
	 */
	public void unselectAllPhones() {
		for (PhoneNumberDetails phone : _phones) {
			phone.setIsSelected(false);
		}
	}

	public void setContactId(long contactId) {
		_contactId = contactId;
	}

	public long getContactId() {
		return _contactId;
	}

	/**
	 * Stops at the first selected phone; it is false for a contact with no phones.
	 */
	public boolean isAnyPhoneSelected() {
		boolean retVal = false;
		for (PhoneNumberDetails phone : getPhones()) {
			if (phone.getIsSelected()) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	/**
	 * Duplicate ids are kept, since the list does no checking.
	 */
	public void addToGroupId(long groupId) {
		_groupId.add(groupId);
	}

	public ArrayList<Long> getGroupId() {
		return _groupId;
	}

}
