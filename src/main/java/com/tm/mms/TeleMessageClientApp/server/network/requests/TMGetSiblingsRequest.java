/*
 * Fetches one page of shared server contacts and global groups and rebuilds or extends the local
 * copies. preRun sends the paging marker saved after the previous page. postRun clears the local
 * tables when no marker is saved yet, stores contacts in bulk batches and groups one at a time,
 * then saves the new marker so the next run continues from it. The get_sync_op_marker preference
 * is the state shared between runs: empty means the sync is starting from scratch.
 */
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
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMGetSiblingsRequest extends TMRequest {

	private static String TAG = "TMGetSiblingsRequest";
	public long id = 1;
	/**
	 * Page size asked of the server in preRun, and also the number of buffered contact rows that
	 * triggers a bulk insert in postRun.
	 */
	public static final int batchSize = 1000;

	public TMGetSiblingsRequest(Context context, ITMRequest listener,
			ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
		disableTimeOut = true;
	}

	@Override
	protected void preRun() throws Exception {
		Log.d(TAG, "preRun");
		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);

		JSONArray jsonArray = new JSONArray();
		// The request carries four parameters in this order: the scope array, the content-type
		// array, the saved marker (JSON null when none is stored, which asks for the first page)
		// and the page size.
		jsonArray.put("SHARED");
		requestBuilder.put(jsonArray);

		jsonArray = new JSONArray();
		jsonArray
				.put(SiblingRequestManager.includeGroups == true ? "CONTACTS_ALL"
						: "SINGLE_CONTACT");
		requestBuilder.put(jsonArray);

		String makerString = PrefManager.getStringPref(_context,
				R.string.get_sync_op_marker, "");
		JSONObject jsonMarker = null;
		if (!TextUtils.isEmpty(makerString)) {
			// The saved marker is the server's own marker object from the last page, stored
			// verbatim at the end of postRun.
			jsonMarker = new JSONObject(makerString);
		}
		requestBuilder.put(jsonMarker);
		requestBuilder.put(batchSize);

		_postString = requestBuilder.getRequest().toString();

	}

	@Override
	protected void postRun() throws Exception {
		JSONObject jsonObject = this.getJasonObject();
		int count = 0;
		if (jsonObject != null) {
			// An empty marker means this response is the first page, so the local contact and
			// global group tables are wiped before the fresh data goes in; later pages only
			// append.
			if (TextUtils.isEmpty(PrefManager.getStringPref(_context, R.string.get_sync_op_marker, ""))) {
					ServerContactUtils.clearContactsTable(_context);
					ServerContactUtils.clearGlobalGroupTables(_context);
			}
			
			JSONObject jo = jsonObject.getJSONObject("marker");
			JSONArray tmContactList = jsonObject.getJSONArray("elementInfos");
		 
			if (tmContactList == null){		
				_messageData = 2;
				return;
			}
			int y = 0;
			int contactNum = tmContactList.length();
			String[] contactInfo = new String[5];
			ArrayList<ContentValues> SCcontentValues = new ArrayList<ContentValues>();
			List<GlobalGroup> globalGroups = new ArrayList<GlobalGroup>();

			Log.d(TAG, "(elementInfos: ) contact list size:" + contactNum);
			for (int i = 0; i < contactNum; i++) {
				// get id and params
				String action =  tmContactList.getJSONArray(i).getJSONArray(0).getString(0);
				ServerContactUtils.CONTACT_OPERATIONS operations =  ServerContactUtils.convertToCONTACTOPERATIONS(action);
				if (operations == ServerContactUtils.CONTACT_OPERATIONS.SC_SYN) { //Contacts 
					JSONArray tmContact = tmContactList.getJSONArray(i).getJSONArray(2);
					String contactId = tmContactList.getJSONArray(i).getJSONArray(1).optString(1);
					int contactFieldsSize = tmContact.length();
					// Contacts with four or fewer fields or no id are skipped. Up to five fields
					// are copied; JSON null becomes an empty string, and a field the element lacks
					// stays null after the fill, so no value from a previous contact carries over.
					if (contactFieldsSize > 3 && !TextUtils.isEmpty(contactId)) {
						Arrays.fill(contactInfo, null);
						for (y = 0; y < contactFieldsSize && contactInfo.length > y; y++) {
							contactInfo[y] = tmContact.isNull(y) ? "" : tmContact.getString(y);
						}
						// The last flag is true when the fifth field is absent or equals 2,
						// ignoring case; for example fields [a, b, c, d] give true, and a fifth
						// field of 1 gives false.
						TMContactObject contact = new TMContactObject(contactInfo[0],
																	contactInfo[1],
																	contactInfo[2],
																	contactInfo[3],
																	Long.valueOf(contactId).longValue(),
																	contactInfo[4] != null ? contactInfo[4].equalsIgnoreCase("2") : true);
						ServerContactUtils.convertToContentValue(contact, SCcontentValues);
					}
					// Rows are flushed every batchSize contacts; count sums what each bulk insert
					// reports.
					if (SCcontentValues.size() >= batchSize) {
						count +=  ServerContactUtils.bulkInsertToServerContacts(_context, SCcontentValues);
						SCcontentValues.clear();
					}
				} else { // Globals Groups

					// Any action other than SC_SYN is read as a global group: its id, its name at
					// element[2][0] and its member ids parsed to longs, inserted at once rather
					// than batched.
					String listId = tmContactList.getJSONArray(i).getJSONArray(1).getString(1);
					String listNAme = tmContactList.getJSONArray(i).getJSONArray(2).getString(0);
					JSONArray serverContactsIds = tmContactList.getJSONArray(i).getJSONArray(3);
					List<Long> arrayServerContactsIds = new ArrayList<Long>();
					for (y = 0; y < serverContactsIds.length(); y++)
						arrayServerContactsIds.add(Long.parseLong(serverContactsIds.get(y).toString()));
					GlobalGroup gcObj = new GlobalGroup(Long.parseLong(listId), listNAme, arrayServerContactsIds);
				    ServerContactUtils.insertGlobalGroup(_context, gcObj);
				}
			}
			//end of elements
			if (SCcontentValues.size() > 0) {
					count += ServerContactUtils.bulkInsertToServerContacts(_context, SCcontentValues);
			}
			
			// Cached contact lookups are dropped so readers see the rewritten tables.
			Contact.invalidateCache();
			ServerContactsCache.clearServerContactsCache();
			// The marker preference still holds the value sent with this request, because the new
			// marker is only saved below, so this branch runs only on the first page: it records
			// calledTime (or -1 when null) as the sync time and resets the stored contact total.
			if (TextUtils.isEmpty(PrefManager.getStringPref(_context, R.string.get_sync_op_marker, ""))) {
					 long l = jsonObject.isNull("calledTime") ? -1 : jsonObject.getLong("calledTime");
					 PrefManager.setLongPref(_context, R.string.pref_last_sibling_update, l);
					 PrefManager.setLongPref(_context, R.string.get_address_book_op_last_date, l);
					 // Stores an address book operations marker seeded with the same timestamp.
					 String markerObj = markerObj(Long.toString(l));
					 PrefManager.setStringPref(_context, R.string.get_address_book_op_marker, markerObj);
					 PrefManager.setIntPref(_context, R.string.server_contact_num, count);
			}else {
				// Later pages add this page's inserted count to the stored total.
				int oldCount = PrefManager.getIntPref(_context, R.string.server_contact_num, count);
			    PrefManager.setIntPref(_context, R.string.server_contact_num, oldCount + count);
				
			}

			// Saved last, so the next run asks for the page after this one; if anything above
			// throws, the old marker is kept.
			PrefManager.setStringPref(_context,R.string.get_sync_op_marker, jo.toString());

			// Reports how many elements this page held, whether or not each one was stored.
			_messageData = contactNum;

		}
	}

	/**
	 * Returns a JSON object naming the marker class and holding lastTime as a string; a
	 * JSONException is printed and whatever was put so far is returned.
	 */
	private String markerObj(String lastTime){
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject
						.put("class",
								"telemessage.web.services.addressbook.response.GetAddressBookOperationsMarker");
				jsonObject.put("lastTimeStamp", lastTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
	
	}
	
	@Override
	protected void dumpResponse() {
		String response = (String) _messageData;
		// Masks the values of Password and Username keys, matched case-insensitively, before
		// logging; for example "username" : "bob" is traced as "username":"****".
		Pattern p = Pattern
				.compile("\"(?i)(Password|Username|password|username)\"\\s*:\\s*\"[^\"]*\"");
		Matcher m = p.matcher(response);
		String result = m.replaceAll("\"$1\":\"****\"");
		Log.bigNetworkTrace(this.getClass().getName(), "execute ; response ="
				+ result);
	}
}
