/*
 * Marks a set of messages as read on the server and keeps a persisted list of message ids still
 * awaiting confirmation. preRun merges the ids handed in through _messageData into that list and
 * sends the whole list, so ids from earlier unconfirmed requests are sent again. postRun removes
 * the sent ids once a response arrives.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMUpdateMessageOperationRequest extends TMRequest {
	private static final String TAG = "TMUpdateMessageRequest";
	private static final int FOLDER_INBOX = 1;
	private static final int OPERATION_READ = 1;
	private HashSet<Long> _array;
	private String updateMessageOperationConfirmation;

	public TMUpdateMessageOperationRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preRun() throws Exception {
		// The caller must set _messageData to a HashSet of message ids before the request runs.
		HashSet<Long> hashSet = (HashSet<Long>) _messageData;
		
		// Update the updateMessageOperationConfirmation pref
		synchronized(TMUpdateMessageOperationRequest.class) {
			// The class-wide lock keeps concurrent requests from losing each other's ids between
			// reading and writing the preference.
			updateMessageOperationConfirmation = PrefManager.getStringPref(_context, R.string.update_message_operation_confirmation, "");
			_array = CommonUtils.getInstance(_context).convertStringToHashSet(updateMessageOperationConfirmation);
			_array.addAll(hashSet);
			updateMessageOperationConfirmation = CommonUtils.getInstance(_context).convertHashSetToString(_array);
			PrefManager.setStringPref(_context, R.string.update_message_operation_confirmation, updateMessageOperationConfirmation);
		}

		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		requestBuilder.put(new JSONArray(_array));
		requestBuilder.put(FOLDER_INBOX);
		requestBuilder.put(OPERATION_READ);
		_postString = requestBuilder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject jsonObject = this.getJasonObject();

		if (jsonObject != null){
			synchronized(TMUpdateMessageOperationRequest.class) {
				String str = PrefManager.getStringPref(_context, R.string.update_message_operation_confirmation, "");
				// If no other request changed the list since preRun, all of it was sent here and
				// it is cleared; otherwise only the ids sent here are removed. Example: sending
				// {1, 2} while another request adds 3 leaves {3}.
				if (str.equals(updateMessageOperationConfirmation))
					PrefManager.setStringPref(_context, R.string.update_message_operation_confirmation, "");
				else {
					HashSet<Long> hashSet = CommonUtils.getInstance(_context).convertStringToHashSet(str);
					hashSet.removeAll(_array);
					str = CommonUtils.getInstance(_context).convertHashSetToString(hashSet);
				    PrefManager.setStringPref(_context, R.string.update_message_operation_confirmation, str);
				}
			}
		}
	}
	
	@Override
	public int getNumberOfTries() {
		return 3;
	}
}
