package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a broadcast that includes global groups (the company's distribution lists): the message
 * names the broadcast's own recipients and the ids of its global groups, and the server expands
 * the groups. The caller has already stored the message's row (key 6).
 */
public class TMGetSendGlobalGroupMessageRequest extends TMGetSendMessageRequest {

	public TMGetSendGlobalGroupMessageRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected JSONObject buildMessage() throws Exception {
		JSONObject message = super.buildMessage();
		JSONArray globalGroupIds = new JSONArray();
		List<GlobalGroup> globalGroups = ((Conversation) _data.get(8)).getGlobalGroups();
		if (globalGroups != null) {
			for (GlobalGroup globalGroup : globalGroups) {
				globalGroupIds.put(globalGroup.getParticipantId());
			}
		}
		message.put("globalGroupIds", globalGroupIds);
		return message;
	}
}
