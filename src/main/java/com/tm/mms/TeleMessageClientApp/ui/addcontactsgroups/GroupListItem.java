/*
 * Holds one group's name, id, selection flag and member count for the picker. The two-argument
 * constructor starts it unselected.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import java.io.Serializable;

public class GroupListItem implements Serializable {

	private String _name;
	private boolean _isSelected;

	private long _id;

	/**
	 * Stays 0 until setGroupSize is called.
	 */
	private int _groupSize;

	public GroupListItem(String name, long id, boolean isSelected) {
		_name = name;
		_id = id;
		_isSelected = isSelected;
	}

	public GroupListItem(String name, long id) {
		_name = name;
		_id = id;
		_isSelected = false;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setSelected(boolean isSelected) {
		_isSelected = isSelected;
	}

	public boolean isSelected() {
		return _isSelected;
	}

	public long getId() {
		return _id;
	}

	public int getGroupSize() {

		return _groupSize;
	}

	public void setGroupSize(int groupSize) {
		_groupSize = groupSize;
	}

}
