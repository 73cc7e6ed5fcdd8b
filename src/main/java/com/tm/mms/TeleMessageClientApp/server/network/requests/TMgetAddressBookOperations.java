package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the changes to the shared contacts and global groups since the stored address-book
 * marker, which the first sibling page sets, and applies them one by one. The elements have the
 * layout of TMGetSiblingsRequest's: [[operation], [type, id], [fields], [member ids]]. The result is
 * the number of elements; a full page (TMGetSiblingsRequest.batchSize) means more are waiting.
 */
public class TMgetAddressBookOperations extends TMRequest {

	private static final String TAG = "TMgetAddressBookOperations";

	public TMgetAddressBookOperations(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
		disableTimeOut = true;
	}

	@Override
	protected void preRun() throws Exception {
		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		String markerString = PrefManager.getStringPref(_context, R.string.get_address_book_op_marker, "");
		requestBuilder.put(TextUtils.isEmpty(markerString) ? null : new JSONObject(markerString));
		requestBuilder.put(TMGetSiblingsRequest.batchSize);
		_postString = requestBuilder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject json = getJasonObject();
		if (json != null) {
			JSONArray elements = json.getJSONArray("elementInfos");
			Log.d(TAG, "elementInfos: " + elements.length());
			for (int i = 0; i < elements.length(); i++) {
				applyElement(elements.getJSONArray(i));
			}

			Contact.invalidateCache();
			ServerContactsCache.clearServerContactsCache();

			// The next request continues after this page.
			PrefManager.setStringPref(_context, R.string.get_address_book_op_marker,
					json.getJSONObject("marker").toString());
			if (!json.isNull("calledTime")) {
				PrefManager.setLongPref(_context, R.string.get_address_book_op_last_date, json.getLong("calledTime"));
			}
			_messageData = elements.length();
		}
	}

	private void applyElement(JSONArray element) throws Exception {
		String action = element.getJSONArray(0).getString(0);
		String id = element.getJSONArray(1).optString(1);

		if (action.toUpperCase().startsWith("SC_")) {
			ServerContactUtils.CONTACT_OPERATIONS operation = ServerContactUtils.convertToCONTACTOPERATIONS(action);
			if (operation == ServerContactUtils.CONTACT_OPERATIONS.SC_EMP) {
				ServerContactUtils.clearContactsTable(_context);
				return;
			}
			if (TextUtils.isEmpty(id)) {
				return;
			}
			// A changed contact replaces its rows; a deleted one only loses them.
			List<String> ids = new ArrayList<String>();
			ids.add(id);
			ServerContactUtils.deleteContacts(_context, ids);
			if (operation != ServerContactUtils.CONTACT_OPERATIONS.SC_DEL) {
				insertContact(element.getJSONArray(2), id);
			}
		} else {
			if (action.equalsIgnoreCase(ServerContactUtils.CONTACT_OPERATIONS.DL_EMP.getOp())) {
				ServerContactUtils.clearGlobalGroupTables(_context);
				return;
			}
			ServerContactUtils.deleteList(_context, id);
			if (!action.equalsIgnoreCase(ServerContactUtils.CONTACT_OPERATIONS.DL_DEL.getOp())) {
				String name = element.getJSONArray(2).getString(0);
				JSONArray memberIds = element.getJSONArray(3);
				List<Long> members = new ArrayList<Long>();
				for (int i = 0; i < memberIds.length(); i++) {
					members.add(Long.parseLong(memberIds.get(i).toString()));
				}
				ServerContactUtils.insertGlobalGroup(_context, new GlobalGroup(Long.parseLong(id), name, members));
			}
		}
	}

	/**
	 * Fields as in the sibling sync: first name, last name, mobile, e-mail, app flag ("2" = has
	 * the app). Contacts with three fields or fewer are skipped.
	 */
	private void insertContact(JSONArray fields, String id) throws Exception {
		if (fields.length() <= 3) {
			return;
		}
		String[] contactInfo = new String[5];
		for (int i = 0; i < fields.length() && i < contactInfo.length; i++) {
			contactInfo[i] = fields.isNull(i) ? "" : fields.getString(i);
		}
		TMContactObject contact = new TMContactObject(contactInfo[0], contactInfo[1], contactInfo[2], contactInfo[3],
				Long.parseLong(id), contactInfo[4] != null ? contactInfo[4].equalsIgnoreCase("2") : true);
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		ServerContactUtils.convertToContentValue(contact, values);
		if (values.size() > 0) {
			ServerContactUtils.bulkInsertToServerContacts(_context, values);
		}
	}
}
