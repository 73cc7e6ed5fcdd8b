/*
 * Sends one or more group operations to the server in a single request and turns the per-operation
 * results into a list of maps for the listener. Each constructor fills _data with SentData
 * entries, and preRun serialises them in order. postRun reads results[i] as the answer to
 * _data[i], so the server's results must keep that order. Member additions and removals share the
 * _contacts list, which postRun trims to the contacts that did not fail.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMUpdateGroupRequest extends TMRequest {
	
	private static final String TAG = "TMUpdateGroupRequest";
	
	public static final String ADD_MEMBER = "AddMemberGroupOperation";
	public static final String REMOVE_MEMBER = "RemoveMemberGroupOperation";
	public static final String SET_IMAGE = "SetImageGroupOperation";
	public static final String SET_GROUP_NAME = "SetNameGroupOperation";
	public static final String EXITDEL = "DeleteGroupOperation";
	public static final String EXIT = "ExitGroupOperation";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILED_MEMBER = "failed_member";
	/**
	 * Request ids set by the constructors: member removal, member addition, and name or image
	 * update.
	 */
	public static final int REMOVE_CONTACT = 5;
	public static final int ADD_CONTACT = 6;
	public static final int UPDATE_GROUP = 4;
	
	/**
	 * One operation to send: its kind, the group it targets and, for name or image changes, the
	 * new value; the class constants are the server type names sent in the class field.
	 */
	private class SentData {
		private String operation = null;
		private String number = null;
		private long groupId = -1;
		private String groupName = null;
		private String avatar = null;
		public final static String nameClass = "telemessage.web.services.dialoggroup.info.operation.SetNameInfo";
		public final static String imageClass = "telemessage.web.services.dialoggroup.info.operation.SetImageInfo";
		public final static String removeClass ="telemessage.web.services.dialoggroup.info.operation.RemoveMembersInfo";
		public final static String addClass = "telemessage.web.services.dialoggroup.info.operation.AddMembersInfo";
		public final static String exitClass = "telemessage.web.services.dialoggroup.info.operation.ExitDelInfo";
		
		
		public SentData(String operation, String num, long gID){
			this.operation = operation;
			this.number = num;
			this.groupId = gID;
		}
		
		
		public SentData(String operation, long gID, String name, String avatar){
			this.operation = operation;
			this.groupId = gID;
			this.groupName = name;
			this.avatar = avatar;
		}
		
		public String getOperation(){
			return this.operation;
		}
		
		public String getNumber(){
			return this.number;
		}
		
		public long getGroupId(){
			return this.groupId;
		}
		
		public String getName(){
			return this.groupName;
		}
		
		public String getAvatar(){
			return this.avatar;
		}
		
		/**
		 * Maps the operation to its server class name; both exit operations share exitClass, and
		 * an unknown operation yields an empty string.
		 */
		public String getClassString(){
			String field;
			if (operation.equals(ADD_MEMBER))
				field = addClass;
			else if (operation.equals(REMOVE_MEMBER))
				field = removeClass;
			else if (operation.equals(SET_GROUP_NAME))
				field = nameClass;
			else if (operation.equals(SET_IMAGE))
				field = imageClass;
			else if (operation.equals(EXITDEL))
				field = exitClass;
			else if (operation.equals(EXIT))
				field = exitClass;
			else 
				field = "";
			return field;
		}
		
	}
	
	List<SentData> _data = new ArrayList<SentData>();
	String _usersPhones;
	long _groupId;
	List<Contact> _contacts;
	
	/**
	 * Single add or remove member operation on one group; the member numbers are taken from
	 * contacts when the request is built.
	 */
	public TMUpdateGroupRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener, List<Contact> contacts, long groupId, String operation) {
        super(context, listener, networkManagerListener);
        _data.add(new SentData(operation, null, groupId));
		_groupId = groupId;
		_contacts = contacts;
		if (operation.equals(REMOVE_MEMBER))
			this.setID(REMOVE_CONTACT);
		else if (operation.equals(ADD_MEMBER))
			this.setID(ADD_CONTACT);
	}
	
	
	/**
	 * Applies the same operation to every group in the list, one entry per id; neither _groupId
	 * nor a request id is set here.
	 */
	public TMUpdateGroupRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener, List<Long> groupIdList, String operation) {
        super(context, listener, networkManagerListener);
        for(long groupId : groupIdList)
            _data.add(new SentData(operation, null, groupId));
		_contacts = null;
	}
	
	/**
	 * Adds a name entry and then an image entry, each only when its key is present, so an empty
	 * map sends an empty operation array.
	 */
	public TMUpdateGroupRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener, Map<String, String> details, long groupId) {
        super(context, listener, networkManagerListener);
        if (details.containsKey(SET_GROUP_NAME))
        	_data.add(new SentData(SET_GROUP_NAME, groupId, details.get(SET_GROUP_NAME), null));
        if (details.containsKey(SET_IMAGE))
        	_data.add(new SentData(SET_IMAGE, groupId, null, details.get(SET_IMAGE)));
		_groupId = groupId;
		this.setID(UPDATE_GROUP);
	}
	
	@Override
	protected void preRun() throws Exception {
		
		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		JSONArray jsonArray = new JSONArray();
		
		for (SentData sd : _data) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("class", sd.getClassString());
			jsonObject.put("groupId", sd.getGroupId());
			// Every add or remove entry lists the numbers of all contacts in _contacts.
			if (sd.getOperation().equals(ADD_MEMBER) || sd.getOperation().equals(REMOVE_MEMBER)) {
				JSONArray jsonArray1 = new JSONArray();
				for (Contact c : _contacts) {
					String member = c.getNumber();
					jsonArray1.put(member);
				}
				jsonObject.put("memberMobileNumbers", jsonArray1);
			}
			else if (sd.getOperation().equals(SET_IMAGE)) {
				// The image entry wraps the avatar value in the fixed JPEG file description from
				// getImageJson.
				JSONObject jsonObject1 = getImageJson();
				jsonObject1.put("value", sd.getAvatar());
				jsonObject.put("image", jsonObject1);
			}
			else if (sd.getOperation().equals(SET_GROUP_NAME)) {
				jsonObject.put("name", sd.getName());
			}
			jsonArray.put(jsonObject);
		}
		
		// Create the entire request
		
		requestBuilder.put(jsonArray);
		_postString = requestBuilder.getRequest().toString();
		

	}
	
	@Override
	protected void postRun() throws Exception {
		JSONObject jsonObject = this.getJasonObject();	
		ArrayList <Object> arr = new ArrayList<Object>();
		if (jsonObject!=null){
			
			JSONArray results = jsonObject.getJSONArray("results");
			int len = results.length();
			int i = 0;
			JSONObject jo = null;
			Map <String, Object> dtl = null;
			Map <String, Object> res = null;
			ArrayList<Contact> failedContacts = new ArrayList<Contact>();
			
			// Builds one result map per entry, added to arr before it is filled. Each map holds
			// the operation name mapped to SUCCESS or the server's resDesc, plus the details under
			// dtl or, for member changes, under members.
			for (; i < len; i++){
				dtl = new HashMap<String, Object>();
				res = new HashMap<String, Object>();
				arr.add(res);
				jo = results.isNull(i)? null: results.getJSONObject(i);
				String op = _data.get(i).getOperation();
				// A null result counts as success only for the two exit operations, and the local
				// time is recorded as the time.
				if (jo == null && (op.equals(EXIT) || (op.equals(EXITDEL)))) {
			    	res.put(op, SUCCESS);
			    	dtl.put("time", System.currentTimeMillis());
					res.put("dtl", dtl);
					}
		    	else {
					dtl.put("results", jo.get("resDesc"));
					dtl.put("time", jo.getLong("executionDate"));
					if (op.equals(ADD_MEMBER) || op.equals(REMOVE_MEMBER)) {
						JSONArray failed_members = jo.getJSONArray("results");
						int partialResultSize = failed_members.length();
						// Each FAIL moves the matching contact from _contacts to failedContacts
						// and drops the same index from the results copy, then steps x back so
						// both lists stay aligned. Example: contacts [A, B, C] with results [OK,
						// FAIL, FAIL] leave _contacts [A] and failedContacts [B, C].
						for (int x = 0; x < partialResultSize; x++) {
							if (failed_members.get(x).equals("FAIL")) {
								failedContacts.add(_contacts.remove(x));
								failed_members = RemoveJSONArray(failed_members, x);
								x--;
								partialResultSize--;
							}
						}
						// The details keep the surviving contacts under the operation name and the
						// failed ones under FAILED_MEMBER; failedContacts is shared by all entries
						// of this response.
						dtl.put(op, _contacts);
						dtl.put(FAILED_MEMBER, failedContacts);
						res.put("members", dtl);
					}
					else 
						res.put("dtl", dtl);
				res.put(op, jo.get("resDesc"));
			}
					
				}
				
			}
		
		 _messageData = arr;
	}
	
	/**
	 * Returns a new array with every element except the one at pos; a pos outside the array gives
	 * a full copy, and an error while copying is printed and the partial copy returned.
	 */
	public static JSONArray RemoveJSONArray(JSONArray jarray,int pos) {
	    
	    JSONArray result=new JSONArray();
	    try {

	         for(int i=0;i<jarray.length();i++) {

	              if(i!=pos)
	                   result.put(jarray.get(i));
	         }
	    }catch(Exception e){e.printStackTrace();}
	    return result;
	}
	
	/**
	 * Describes the uploaded group avatar as a file message of type 0 named groupAvatar.jpg with a
	 * JPEG mime type; the caller adds the value.
	 */
	private JSONObject getImageJson(){
		
		JSONObject jo = new JSONObject();

		try {
			jo.put("class", "telemessage.web.services.FileMessage");
			jo.put("type", 0);
			jo.put("fileName", "groupAvatar.jpg");
			jo.put("mimeType", "image/jpeg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;

	}
	
	/**
	 * After postRun of a member request, this holds only the contacts whose add or remove did not
	 * fail.
	 */
	public List<Contact> getAddedContacts(){
		return _contacts;
	}

}
