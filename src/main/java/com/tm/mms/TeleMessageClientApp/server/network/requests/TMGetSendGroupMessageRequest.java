package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;

/**
 * Sends a message to a group (the conversation's group id); the server hands it to every member.
 * A group SMS is one row in the group's thread, not one row per member.
 */
public class TMGetSendGroupMessageRequest extends TMGetSendMessageRequest {

	/**
	 * tm_msg_type of the rows of group and broadcast messages, as IPMultimedia stores them.
	 */
	private static final int GROUP_MSG_TYPE = 75;

	public TMGetSendGroupMessageRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected Uri[] createOutboxRows() {
		Conversation conv = (Conversation) _data.get(8);
		return new Uri[] { addOutboxRow(conv.getDisplayNames(), GROUP_MSG_TYPE) };
	}
}
