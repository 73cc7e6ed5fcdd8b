package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TableMsgStatus;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.MessageStatusDetailsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Request for gathering read and delivery updates of messages from server.
 * 
 * 
 */
public class TMGetFolderUpdateRequest extends TMRequest {

	private static final String TAG = "TMGetFolderUpdateRequest";

	/**
	 * Built once in the constructor and shared by every inbox update this request makes: it sets
	 * read = 1.
	 */
	private ContentValues readValue = new ContentValues(1);

	/**
	 * C'tor
	 * 
	 * @param context
	 * @param messsageListener
	 * @param messsageManagerListener
	 */
	public TMGetFolderUpdateRequest(Context context,
			ITMRequest messsageListener,
			ITMNetorkManager messsageManagerListener) {
		super(context, messsageListener, messsageManagerListener);
		readValue.put("read", 1);
	}
	
	/**
     * Run this request maximum 3 times.if not succeed get failed.
     */
    @Override
    public int getNumberOfTries()
    {
        return 3;
    }

	/**
	 * Creates the Json Object
	 */
	@Override
	protected void preRun() throws Exception {

		JsonIPRequestBuilder json = new JsonIPRequestBuilder(_context);
		// create marker
		String markerString = PrefManager.getStringPref(_context, R.string.get_folder_up_slim_marker, "");
		JSONObject marker = null;

		if (!TextUtils.isEmpty(markerString)) {
			// A stored marker that cannot be parsed throws here and fails preRun.
			marker = new JSONObject(markerString);
		}
		else {
			try {
				marker = new JSONObject();
				marker.put("class",
				        "telemessage.web.services.GetMessageOperationSlimMarker");
				marker.put("lastTimeStamp", -1);
				marker.put("fromMessageId", -1);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		json.put(marker);
		// add time limit: 60 days in milliseconds
		json.put(5184000000L);
		_postString = json.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {

		JSONObject object = getJasonObject();
		int op;
		if (object != null) {
			// The marker is saved before any operation is applied. If processing below throws, the
			// next request still starts after this page.
			JSONObject marker = object.getJSONObject("marker");
			// store the marker so the next request continues from this point
			PrefManager.setStringPref(_context,R.string.get_folder_up_slim_marker,marker.toString());

			JSONArray jsonArray = object.getJSONArray("messageOperationInfo");
			int len = jsonArray.length();
			JSONArray mArray;
			for (int i = 0; i < len; i++) {
				mArray = jsonArray.getJSONArray(i);
				// Each entry is [msgId, {"READ": [...], "DELIVERED": [...]}]. Each tuple inside is
				// [folder, address, timestamp].
				long msgId = mArray.getLong(0);
				// test if the array has records
				if (msgId != 0) {

					JSONObject jsonObject = mArray.getJSONObject(1);
					JSONArray readArray = null;
					JSONArray delivArray = null;
					if (jsonObject.has("READ"))
						readArray = jsonObject.getJSONArray("READ");
					if (jsonObject.has("DELIVERED"))
						delivArray = jsonObject.getJSONArray("DELIVERED");
					// Keyed by contact number, so a recipient's read and delivered dates end up in
					// one status row.
					Hashtable<String, ContentValues> recipentsMapAll = new Hashtable<String, ContentValues>();

					if (readArray != null) {
						// folder 3: a recipient of a sent message read it
						// folder 1: an incoming message with this id was read
						for (int j = 0; j < readArray.length(); j++) {
							// get folder type
							op = readArray.getJSONArray(j).getInt(0);
							if (op == 3) {
								// conatins the contact details.
								Contact contact = Contact.get(readArray.getJSONArray(j).getString(1), false);
								ContentValues value = new ContentValues();
								// update data base
								value.put("msg_id", msgId);
								value.put("device_value", contact.getNumber());
								// get timestamp
								value.put("msg_status_read_date",readArray.getJSONArray(j).getString(2));
								recipentsMapAll.put(contact.getNumber(), value);
							}
							else if (op == 1) {
								// update in the inbox
								updateInboxMessage(msgId);
							}
						}
					}
					if (delivArray != null) {
						// loop over all tuples.
						for (int j = 0; j < delivArray.length(); j++) {
							// get folder type
							op = delivArray.getJSONArray(j).getInt(0);
							if (op == 3) {
								ContentValues value;
								Contact contact =null;
								contact=Contact.get(delivArray.getJSONArray(j).getString(1), false);

								// This reuses the row built from READ so it gets the delivered
								// date as well, instead of a second row.
								if (recipentsMapAll.containsKey(contact.getNumber())) {
									value = recipentsMapAll
											.get(contact.getNumber());
								} else {
									// update data base
									value = new ContentValues();
									value.put("msg_id",msgId);
									value.put("device_value",contact.getNumber());
									recipentsMapAll.put(contact.getNumber(),value);
								}
								// get timestamp
								value.put("msg_status_delivered_date",delivArray.getJSONArray(j).getString(2));
							}
						}
					}
					/*
					 * update table message status if contains multy contact we
					 * need to create message for each.
					 */
					TableMsgStatus.updateTableMsgStatus(_context,recipentsMapAll, msgId);
					/*
					 * update table message
					 */
					// need to send update to the activity with broadcast receiver
					int status = updateOutboxMessage(msgId);

					MessageStatusDetailsActivity
							.sendBroadcastStatusUpdate(_context,msgId,status);

					// update UI
					CommonUtils.sendObserverEvent(_context);
				}
			}
			// True only when the server returned no operations on this page.
			_messageData = (len == 0);
		}

	}

	/**
	 * Get int by enum name
	 * 
	 * @param opStatus
	 * @return
	 */
	public int getOperation(String opStatus) {
		// Status codes: DELIVERED is 2, READ is 3, anything else is 0. These differ from the
		// folder codes in the response tuples.
		if (opStatus.equals("DELIVERED"))
			return 2;
		else if (opStatus.equals("READ"))
			return 3;
		else
			return 0;
	}

	/**
	 * Update the inbox message as read
	 * 
	 * @param msgId
	 * @return The number of records updated
	 */
	public int updateInboxMessage(long msgId) {

		Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
		// SMS is tried first. MMS is updated only when no SMS row has this server id.
		int ret = SqliteWrapper.update(_context, _context.getContentResolver(), uri, readValue, "server_msg_id=" + msgId, null);
		// no SMS matched, try MMS
		if (ret == 0)
		{
			uri = Telephony.Mms.Inbox.CONTENT_URI;
			ret = SqliteWrapper.update(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(uri),readValue, "server_msg_id="
					+ msgId, null);
		}
		Log.d(TAG, "updateInboxMessage" + uri.toString() + " ret = " + ret);
		// The count returned is from the last table tried: SMS if it matched, otherwise MMS.
		return ret;
	}

	/**
	 * Update the status of a sent message from its recipients' statuses.
	 * 
	 * @param msgId
	 * @return The status set on the message
	 * @throws JSONException
	 */
	public int updateOutboxMessage(long msgId) throws JSONException {

		String operation = null;
		int statusToRet= 0;
		// A message is READ when no status row for it has a read date of 0. This also holds when
		// it has no status rows at all.
		Cursor cursor = SqliteWrapper.query(_context,_context.getContentResolver(), TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI,
				null, "msg_id = " + msgId +" AND msg_status_read_date = 0", null,
				null);
		// all recipients read
		if (cursor.getCount() == 0) {
			operation = "READ";
			cursor.close();
		} else {
			cursor.close();
			// all recipients delivered or read
			String DelDateCondition = "msg_id = "+ msgId +" AND msg_status_delivered_date = 0  AND " + 
					"msg_status_read_date" + " = 0" ;
			cursor = SqliteWrapper.query(_context, _context.getContentResolver(),
					TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, null, DelDateCondition, null, null);
			if (cursor.getCount() == 0) {
				operation = "DELIVERED";
			}
			cursor.close();
		}
		// If neither condition holds, nothing is updated and 0 is returned.
		if (!TextUtils.isEmpty(operation)) {
			statusToRet = getOperation(operation);

			ContentValues values = new ContentValues(1);
			values.put("tm_ip_msg_status", statusToRet);

			Uri uri = Telephony.Sms.Sent.CONTENT_URI;
			int ret = SqliteWrapper.update(_context, _context.getContentResolver(), uri, values, "server_msg_id=" + msgId, null);

			if (ret == 0)//if there isn't update sms, update mms status
			{
				uri = Telephony.Mms.Sent.CONTENT_URI;
				SqliteWrapper.update(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(uri),values,  "server_msg_id=" + msgId, null);
			}
			// The ret logged here is the SMS count, even when the MMS table was updated instead.
			Log.d(TAG, "updateOutboxMessage" + uri.toString() + " ret = " + ret + " oper " + statusToRet);
		}
		return statusToRet;
	}

}
