/*
 * Fetches a group's avatar and returns it as a one-entry map keyed by the group id as text. The
 * value is null when no avatar arrived. The group id is used only as the map key, not in the post
 * body.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * the request for get updated avatar of group from server. 
 * 
 */
public class TMGetGroupAvatarRequest extends TMRequest 
{
	long groupId;
	public TMGetGroupAvatarRequest(Context context, ITMRequest messsageListener, ITMNetorkManager messsageManagerListener,  long groupId) 
	{
		super(context, messsageListener, messsageManagerListener);
		this.groupId =  groupId;
	}

	@Override
	protected void preRun() throws Exception 
	{
		JsonIPRequestBuilder jsonRequest = new JsonIPRequestBuilder(_context);
		_postString = jsonRequest.getRequest().toString();
		// A one-byte array marks that no avatar data was received yet. postRun treats only longer
		// arrays as a real image.
		avatar = new byte[1];
	}
	
	@Override
	protected void postRun() throws Exception 
	{
		Map<String, byte[]> dataMap =  new HashMap<String, byte[]>();
		// An avatar counts only if it is longer than the marker and no other message data was set.
		// Otherwise the id maps to null.
		if (this.avatar.length > 1 && _messageData == null) 
		{
			dataMap.put(String.valueOf(groupId), this.avatar);
		}  else 
		{			
			dataMap.put(String.valueOf(groupId), null);
		}
		_messageData = dataMap;
	}
}
