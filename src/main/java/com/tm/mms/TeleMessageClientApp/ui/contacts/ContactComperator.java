package com.tm.mms.TeleMessageClientApp.ui.contacts;

import com.tm.mms.TeleMessageClientApp.data.IParticipant;

import java.util.Comparator;

/**
 * Used to compare two participants by name, case-insensitively, in order to
 * sort them in the list
 * 
 */
public class ContactComperator implements Comparator<IParticipant>
{

	@Override
	public int compare(IParticipant lhs, IParticipant rhs)
	{
		// Both names are lowercased, so case does not affect the order. A null name throws
		// NullPointerException.
		return lhs.getParticipantName().toLowerCase()
				.compareTo(rhs.getParticipantName().toLowerCase());
	}

}
