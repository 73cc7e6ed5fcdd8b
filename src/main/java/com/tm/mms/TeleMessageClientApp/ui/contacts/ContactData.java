/*
 * Holds one contact entry: name, number, raw contact row id, group id and a type code. It can
 * travel through Parcel or Java serialization. A group id of -1 means the entry is not from a
 * group, and isFromGroup checks for a value of 0 or more. The private Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ContactData implements Serializable, Parcelable
{
	/**
	 * Type codes stored in _contactType; the four-argument constructor without a type defaults to
	 * DEVICE_ONLY.
	 */
	public static int DEVICE_ONLY = 1;
	public static int DEVICE_SYNCED_CONTACT = 2;
	public static int SERVER_CONTACT = 3;
	public static int GLOBAL_GROUP_CONTACT = 4;
	public static int SERVER_TM_CONTACT = 5;
	private String _name;
	private String _number;
	private long _groupId;
	private int _contactType;
	private long _id;

	public long getGroupId()
	{
		return _groupId;
	}

	public ContactData(String name, String number, long rawcontactId, int type)
	{
		_name = name;
		_number = number;
		_id = rawcontactId;
		// -1 marks an entry not taken from a group.
		_groupId = -1;
		_contactType = type;

	}

	public ContactData(String name, String number, long rawcontactId, long groupId, int type)
	{
		_name = name;
		_number = number;
		_id = rawcontactId;
		_groupId = groupId;
		_contactType = type;

	}
	
	
	public ContactData(String name, String number, long rawcontactId, long groupId )
	{
		_name = name;
		_number = number;
		_id = rawcontactId;
		_groupId = groupId;
		_contactType = DEVICE_ONLY;

	}

	/**
	 * Reads name, number, id, group id, type; this order must stay in step with writeToParcel.
	 */
	private ContactData(Parcel in)
	{
		_name = in.readString();
		_number = in.readString();
		_id = in.readLong();
		_groupId = in.readLong();
		_contactType = in.readInt();

	}

	public void setName(String n)
	{
		_name = n;
	}

	public void setNumber(String n)
	{
		_number = n;
	}

	public int getContactType()
	{
		return _contactType;
	}

	public String getName()
	{
		return _name;
	}

	public String getNumber()
	{
		return _number;
	}

	public boolean isFromGroup()
	{
		return this._groupId >= 0;
	}

	public long getRowId()
	{
		return _id;
	}

	
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		ContactData contactData = (ContactData) o;
		
		// The contact type is ignored, so the same contact with different types compares equal.
		return _name.equals(contactData._name) && _number.equals(contactData._number) && this._groupId == contactData._groupId && this._id == contactData._id;

	}

	@Override
	public int hashCode()
	{
		int result = _name != null ? _name.hashCode() : 0;
		result = 31 * result + (_number != null ? _number.hashCode() : 0);
		// Folds the 64-bit value into an int by XORing its high and low halves.
		result = 31 * result + (int) (_groupId ^ (_groupId >>> 32));
		result = 31 * result + (int) (_id ^ (_id >>> 32));
		return result;
	}
	
	public String getContactNameWithoutComma()
	{
		String str = new String(_name);
		// Example: "Smith, John" becomes "Smith  John", with two spaces.
		str = str.replace(",", " ");
		str = str.replace(";", " ");
		return str;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_name);
		dest.writeString(_number);
		dest.writeLong(_id);
		dest.writeLong(_groupId);
		dest.writeInt(_contactType);

	}

	public static final Parcelable.Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>()
	{
		@Override
		public ContactData createFromParcel(Parcel in)
		{
			return new ContactData(in);
		}

		@Override
		public ContactData[] newArray(int size)
		{
			return new ContactData[size];
		}
	};

	
}
