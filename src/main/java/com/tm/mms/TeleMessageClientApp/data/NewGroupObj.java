package com.tm.mms.TeleMessageClientApp.data;

import java.util.ArrayList;

/**
 * A server group as it is created, received or updated: its id, name, picture, members, owner and
 * the time of the change. The members and the owner are stored as given and may be null.
 */
public class NewGroupObj {

	private long _groupId;
	private String _groupName;
	private byte[] _image;
	/**
	 * The id of the picture on the server; 0 when the group has none.
	 */
	private long _imageId = 0;
	private ArrayList<GroupMember> _groupMembers;
	private GroupMember _owner;
	private long _time;

	public NewGroupObj(long groupId, String groupName, byte[] image, ArrayList<GroupMember> groupMembers,
			GroupMember owner, long time) {
		_groupId = groupId;
		_groupName = groupName;
		_image = image;
		_groupMembers = groupMembers;
		_owner = owner;
		_time = time;
	}

	public long getGroupId() {
		return _groupId;
	}

	public String getGroupName() {
		return _groupName;
	}

	public byte[] getImage() {
		return _image;
	}

	public void setImage(byte[] image) {
		_image = image;
	}

	public long getImageId() {
		return _imageId;
	}

	public void setImageId(long imageId) {
		_imageId = imageId;
	}

	public ArrayList<GroupMember> getGroupMembers() {
		return _groupMembers;
	}

	public GroupMember getOwner() {
		return _owner;
	}

	public long getTime() {
		return _time;
	}

	public void setTime(long time) {
		_time = time;
	}
}
