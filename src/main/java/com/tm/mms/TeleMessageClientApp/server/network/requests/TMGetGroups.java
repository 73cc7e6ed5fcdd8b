package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.GroupAvatarManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches every group the user belongs to and stores each with its members: a known group is
 * overwritten, a new one is inserted. Groups that have an image then get it through
 * GroupAvatarManager, which marks the groups as fetched once all images have answered. The result
 * is true when such images are still to come, false when the groups are complete.
 */
public class TMGetGroups extends TMRequest {

	private ArrayList<NewGroupObj> _groupsWithImage = new ArrayList<NewGroupObj>();

	public TMGetGroups(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preRun() throws Exception {
		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		_postString = requestBuilder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject json = getJasonObject();
		if (json != null) {
			JSONArray jsonGroups = json.getJSONArray("groups");
			ArrayList<NewGroupObj> groups = new ArrayList<NewGroupObj>();
			for (int i = 0; i < jsonGroups.length(); i++) {
				NewGroupObj group = parseGroup(jsonGroups.getJSONObject(i));
				groups.add(group);
				if (group.getImageId() != 0) {
					_groupsWithImage.add(group);
				}
			}
			GroupOperationUtils.updateGroupDb(_context, groups);
			GroupOperationUtils.updateOnBackgroundEvent();

			_messageData = !_groupsWithImage.isEmpty();
		}
	}

	/**
	 * Runs on the main thread: one image request per group with an image.
	 */
	@Override
	protected void postExecute() throws Exception {
		if (!_groupsWithImage.isEmpty()) {
			new GroupAvatarManager(_context, _groupsWithImage, true, false).executeGroupAvatarRequest();
		}
	}

	/**
	 * A group as the server describes it: {groupId, name, owner, members: [{mobile, firstName,
	 * lastName}], imageId (0 = none), lastUpdate}. The members include the owner and the user.
	 */
	static NewGroupObj parseGroup(JSONObject jsonGroup) throws Exception {
		ArrayList<GroupMember> members = new ArrayList<GroupMember>();
		JSONArray jsonMembers = jsonGroup.getJSONArray("members");
		for (int i = 0; i < jsonMembers.length(); i++) {
			JSONObject jsonMember = jsonMembers.getJSONObject(i);
			members.add(new GroupMember(jsonMember.optString("firstName"), jsonMember.optString("lastName"),
					jsonMember.getString("mobile")));
		}
		GroupMember owner = new GroupMember(jsonGroup.getString("owner"));

		NewGroupObj group = new NewGroupObj(jsonGroup.getLong("groupId"), jsonGroup.optString("name"), null,
				members, owner, jsonGroup.getLong("lastUpdate"));
		group.setImageId(jsonGroup.optLong("imageId", 0));
		return group;
	}
}
