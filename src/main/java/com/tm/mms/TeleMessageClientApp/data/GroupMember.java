/*
 * Holds a group member's first name, last name and descriptor. The three-argument constructor
 * turns a null or empty argument into an empty string. The one-argument constructor stores the
 * descriptor as given, so that value may be null.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.text.TextUtils;

public class GroupMember
{
	private String firstName;
	private String lastName;
	private String memberDescriptor; 
	
	public GroupMember(String firstName, String lastName, String memberDescriptor)
	{
		if(!TextUtils.isEmpty(firstName))
			setFirstName(firstName);
		else 
			setFirstName("");
		if(!TextUtils.isEmpty(lastName))
			setLastName(lastName);
		else
			setLastName("");
		if(!TextUtils.isEmpty(memberDescriptor))
			setMemberDescriptor(memberDescriptor);
		else
			setMemberDescriptor("");
	}
	
	public GroupMember(String memberDescriptor)
	{
		firstName = "";
		lastName = "";
		this.memberDescriptor = memberDescriptor;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * Setters store the value as given, without the null-to-empty change the constructor applies.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getMemberDescriptor() {
		return memberDescriptor;
	}
	
	public void setMemberDescriptor(String memberDescriptor) {
		this.memberDescriptor = memberDescriptor;
	}	
}
