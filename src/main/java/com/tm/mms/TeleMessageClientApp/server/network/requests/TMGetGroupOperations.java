package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.GroupAvatarManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the group operations done since the stored time stamp (members added or removed, name,
 * image and admin changes, groups created) and applies each to the local groups with its label.
 * A group this device does not know yet is stored whole. The result is true when the server had
 * no more operations, so the caller stops asking.
 */
public class TMGetGroupOperations extends TMRequest {

	private static final String TAG = "TMGetGroupOperations";

	/** Operation types besides the ones TMUpdateGroupRequest sends. */
	public static final String CREATE_GROUP = "CreateGroupOperation";
	public static final String SET_ADMIN = "SetAdminGroupOperation";

	private ArrayList<NewGroupObj> _groupsWithImage = new ArrayList<NewGroupObj>();

	public TMGetGroupOperations(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preRun() throws Exception {
		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		// Starts from the server time stamp of the first inbox poll, then from each answer's.
		requestBuilder.put(PrefManager.getLongPref(_context, R.string.get_message_folder_last_date, 0));
		_postString = requestBuilder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject json = getJasonObject();
		if (json != null) {
			JSONArray operations = json.getJSONArray("operations");
			for (int i = 0; i < operations.length(); i++) {
				// A bad operation is logged and skipped; the others are still applied.
				try {
					handleOperation(operations.getJSONObject(i));
				} catch (Exception e) {
					Log.e(TAG, "handleOperation " + operations.opt(i), e);
				}
			}

			if (!json.isNull("timeStamp")) {
				PrefManager.setLongPref(_context, R.string.get_message_folder_last_date, json.getLong("timeStamp"));
			}
			if (operations.length() > 0) {
				GroupOperationUtils.updateOnBackgroundEvent();
			}
			_messageData = operations.length() == 0;
		}
	}

	/**
	 * Runs on the main thread: the images of the groups stored whole.
	 */
	@Override
	protected void postExecute() throws Exception {
		if (!_groupsWithImage.isEmpty()) {
			new GroupAvatarManager(_context, _groupsWithImage, false, false).executeGroupAvatarRequest();
		}
	}

	/**
	 * One operation: {type, groupId, initiator, executionDate, members (added, removed or left
	 * numbers), name, imageId, admin, group (the whole group, as getGroups gives it)}.
	 */
	private void handleOperation(JSONObject operation) throws Exception {
		String type = operation.getString("type");
		long groupId = operation.getLong("groupId");
		long time = operation.getLong("executionDate");
		String initiator = operation.optString("initiator");
		Contact initiatorContact = TextUtils.isEmpty(initiator) ? null : Contact.get(initiator, true);
		Log.d(TAG, "handleOperation " + type + " group " + groupId);

		if (!GroupOperationUtils.isRealGroup(_context, groupId)) {
			// Created, or the user was added: the operation carries the whole group.
			if (!operation.isNull("group")) {
				NewGroupObj group = TMGetGroups.parseGroup(operation.getJSONObject("group"));
				ArrayList<NewGroupObj> groups = new ArrayList<NewGroupObj>();
				groups.add(group);
				GroupOperationUtils.updateGroupDb(_context, groups);
				if (group.getImageId() != 0) {
					_groupsWithImage.add(group);
				}
			}
			return;
		}

		if (type.equals(TMUpdateGroupRequest.ADD_MEMBER)) {
			GroupOperationUtils.addContacts(_context, getMembers(operation, initiator), groupId, time, true,
					initiatorContact);
		} else if (type.equals(TMUpdateGroupRequest.REMOVE_MEMBER) || type.equals(TMUpdateGroupRequest.EXIT)
				|| type.equals(TMUpdateGroupRequest.EXITDEL)) {
			GroupOperationUtils.removeContacts(_context, getMembers(operation, initiator), groupId, time, true,
					initiatorContact);
		} else if (type.equals(TMUpdateGroupRequest.SET_GROUP_NAME)) {
			GroupOperationUtils.updateGroupName(_context, groupId, operation.getString("name"), time,
					getInitiatorName(initiator, initiatorContact), true);
		} else if (type.equals(TMUpdateGroupRequest.SET_IMAGE)) {
			GroupMember member = new GroupMember(getInitiatorName(initiator, initiatorContact), "", initiator);
			GroupOperationUtils.updateAvatarManager(_context, groupId, time, operation.getLong("imageId"), member,
					true);
		} else if (type.equals(SET_ADMIN)) {
			GroupOperationUtils.UpdateAdmin(_context, groupId, operation.getString("admin"), time);
		}
		// CREATE_GROUP of a group this device has: it created the group itself.
	}

	/**
	 * The operation's members; an exit without members is the initiator leaving.
	 */
	private ArrayList<Contact> getMembers(JSONObject operation, String initiator) throws Exception {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		JSONArray members = operation.optJSONArray("members");
		if (members != null) {
			for (int i = 0; i < members.length(); i++) {
				contacts.add(Contact.get(members.getString(i), true));
			}
		} else if (!TextUtils.isEmpty(initiator)) {
			contacts.add(Contact.get(initiator, true));
		}
		return contacts;
	}

	/**
	 * The initiator's name for the labels; empty for the user, which the labels show as "you".
	 */
	private String getInitiatorName(String initiator, Contact initiatorContact) {
		if (initiatorContact == null || CommonUtils.isEqualToMyNum(initiator)) {
			return "";
		}
		return initiatorContact.getName();
	}
}
