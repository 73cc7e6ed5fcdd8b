package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The recipients of a conversation, in order. Two lists are equal when they hold the same
 * contacts in any order.
 */
public class ContactList extends ArrayList<Contact> {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "ContactList";

	/**
	 * Maps each canonical address id, as found in a thread's space-separated recipient_ids, to
	 * its address.
	 */
	private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

	public static ContactList getByNumbers(Iterable<String> numbers, boolean canBlock) {
		ContactList list = new ContactList();
		for (String number : numbers) {
			if (!TextUtils.isEmpty(number)) {
				list.add(Contact.get(number, canBlock));
			}
		}
		return list;
	}

	/**
	 * Takes numbers separated by ";", e.g. "111;222". With replaceNumber, each contact takes the
	 * number in the form given here.
	 */
	public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock, boolean replaceNumber) {
		ContactList list = new ContactList();
		if (semiSepNumbers == null) {
			return list;
		}
		for (String number : semiSepNumbers.split(";")) {
			if (!TextUtils.isEmpty(number)) {
				Contact contact = Contact.get(number, canBlock);
				if (replaceNumber) {
					contact.setNumber(number);
				}
				list.add(contact);
			}
		}
		return list;
	}

	/**
	 * Takes canonical address ids separated by spaces, as in a thread's recipient_ids, e.g.
	 * "4 7". isLocal names the app's own threads, whose addresses are read with the IP parameter.
	 * Ids without an address are left out.
	 */
	public static ContactList getByIds(String spaceSepIds, boolean canBlock, boolean isLocal) {
		ContactList list = new ContactList();
		for (String[] idAndAddress : getAddresses(spaceSepIds, isLocal)) {
			Contact contact = Contact.get(idAndAddress[1], canBlock);
			contact.setRecipientId(Long.parseLong(idAndAddress[0]));
			list.add(contact);
		}
		return list;
	}

	/**
	 * Like getByIds, loading each contact at once, and with withAvatar their pictures as well.
	 */
	public static ContactList getByIdsWithAvatarControl(String spaceSepIds, boolean withAvatar, boolean isLocal) {
		ContactList list = new ContactList();
		for (String[] idAndAddress : getAddresses(spaceSepIds, isLocal)) {
			Contact contact = Contact.getContactWithAvatarControl(idAndAddress[1], withAvatar);
			contact.setRecipientId(Long.parseLong(idAndAddress[0]));
			list.add(contact);
		}
		return list;
	}

	/**
	 * Returns [id, address] pairs in the order of the ids.
	 */
	private static ArrayList<String[]> getAddresses(String spaceSepIds, boolean isLocal) {
		ArrayList<String[]> result = new ArrayList<String[]>();
		if (TextUtils.isEmpty(spaceSepIds)) {
			return result;
		}
		ArrayList<String> ids = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		for (String id : spaceSepIds.trim().split(" +")) {
			try {
				Long.parseLong(id);
			} catch (NumberFormatException e) {
				Log.w(TAG, "bad recipient id: " + id);
				continue;
			}
			if (placeholders.length() > 0) {
				placeholders.append(", ");
			}
			placeholders.append("?");
			ids.add(id);
		}
		if (ids.isEmpty()) {
			return result;
		}

		Context context = TeleMessageAppBase.getTeleMessageAppContext();
		HashMap<String, String> addresses = new HashMap<String, String>();
		String[] projection = new String[] { "_id", "address" };
		String selection = "_id IN (" + placeholders + ")";
		String[] selectionArgs = ids.toArray(new String[ids.size()]);
		// the app's provider keeps the app's addresses only; the phone's are the phone's provider's
		Cursor c = isLocal
				? SqliteWrapper.query(context, context.getContentResolver(),
						CommonUtils.appendIPParameter(CANONICAL_ADDRESSES_URI), projection, selection, selectionArgs, null)
				: SqliteWrapper.queryFixed(context, context.getContentResolver(),
						CANONICAL_ADDRESSES_URI, projection, selection, selectionArgs, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					addresses.put(String.valueOf(c.getLong(0)), c.getString(1));
				}
			} finally {
				c.close();
			}
		}

		for (String id : ids) {
			String address = addresses.get(id);
			if (!TextUtils.isEmpty(address)) {
				result.add(new String[] { id, address });
			} else {
				Log.w(TAG, "no address for recipient id " + id);
			}
		}
		return result;
	}

	public String[] getNumbers() {
		return getNumbers(false);
	}

	/**
	 * The numbers without repeats. With scrubForMmsAddress, phone numbers lose their separators and
	 * addresses that are neither an email nor a well formed number are left out.
	 */
	public String[] getNumbers(boolean scrubForMmsAddress) {
		ArrayList<String> numbers = getListNumber(scrubForMmsAddress);
		return numbers.toArray(new String[numbers.size()]);
	}

	/**
	 * getNumbers as a list.
	 */
	public ArrayList<String> getListNumber(boolean scrubForMmsAddress) {
		ArrayList<String> numbers = new ArrayList<String>();
		for (Contact c : this) {
			String number = c.getNumber();
			if (scrubForMmsAddress) {
				number = scrubForMms(number);
			}
			if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
				numbers.add(number);
			}
		}
		return numbers;
	}

	private static String scrubForMms(String number) {
		if (number == null) {
			return null;
		}
		if (Telephony.Mms.isEmailAddress(number)) {
			return number.trim();
		}
		String stripped = PhoneNumberUtils.stripSeparators(number);
		if (!PhoneNumberUtils.isWellFormedSmsAddress(stripped)) {
			return null;
		}
		return stripped;
	}

	/**
	 * The names joined by separator, e.g. "Dana, 0541234567".
	 */
	public String formatNames(String separator) {
		StringBuilder sb = new StringBuilder();
		for (Contact c : this) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(c.getName());
		}
		return sb.toString();
	}

	/**
	 * The numbers joined by ";", the form getByNumbers takes back.
	 */
	public String serialize() {
		return TextUtils.join(";", getNumbers());
	}

	public boolean containsEmail() {
		for (Contact c : this) {
			if (c.isEmail()) {
				return true;
			}
		}
		return false;
	}

	public void addListeners(Contact.UpdateListener l) {
		for (Contact c : this) {
			c.addListener(l);
		}
	}

	public void removeListeners(Contact.UpdateListener l) {
		for (Contact c : this) {
			c.removeListener(l);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ContactList)) {
			return false;
		}
		ContactList other = (ContactList) obj;
		if (size() != other.size()) {
			return false;
		}
		for (Contact c : this) {
			if (!other.contains(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Independent of the order, like equals.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		for (Contact c : this) {
			hash += c.hashCode();
		}
		return hash;
	}
}
