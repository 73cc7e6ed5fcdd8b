/*
 * Removes SMS copies of IP messages that were also delivered by SMS fallback. ProcessUnification
 * starts an AsyncTask that adds ids left over from earlier runs to the incoming JSON messages. For
 * each fallback message it finds an SMS with the same sender and text, deletes it and broadcasts
 * an update. Ids that could not be handled are saved to a pref for the next run, replacing the
 * previous list.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPSMSUnifier {
	
	Context _context = null;
	JSONArray fallbackMessages;
	HashMap<String,ArrayList<String>> messagesToDelete;
	UnifyTask _unifier;
	
	
	
	static final long ONE_MONTH_IN_MILLIS=-1702967296;

	public IPSMSUnifier(Context context){
		_context =  context;
	}
	
	public Context getContext(){
		return _context;
	}

	
	/**
	 * Returns the id of an SMS whose body and address match, or 0 when none is found, so 0 means
	 * no duplicate.
	 */
	private long MessageLookup(String Address, String Text){
		long id =0;
		MessageItem MI = MessageUtils.getSmsMsgByBodyAndAdress(this.getContext(), Text, Address,0);
		if(MI!=null){
			id = MI.mMsgId;	
		}
		return id;
	}
	
	/**
	 * Returns 1 when the provider deleted at least one row and 0 otherwise.
	 */
	private int DeleteMessage(long id){
		int successStatus=-1;
		// delete message
		Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
		int count = 0;
		count = SqliteWrapper.delete(this.getContext(), this.getContext().getContentResolver(), uri, null, null);
		if (count > 0) {
			successStatus=1;
		} else{
			successStatus=0;
		}
		return successStatus;
	}
	
	public void ProcessUnification(JSONArray messages){
		Log.v("SMSIPUnfiy", "Unifing sms and ip messages");
		// Each call starts a new task on its own context reference.
		new UnifyTask(this.getContext()).execute(messages);
		
	}
	
	private class UnifyTask extends AsyncTask<JSONArray, Void, String> {
		Context _context=null;
		public UnifyTask(Context context){
			_context= context;
		}
		
		public Context getContext(){
			return _context;
		}
		@Override
		protected String doInBackground(JSONArray... params) {
			// The retry list is built as JSON array text by string concatenation. The trailing
			// comma is removed at the end, so "[12,34,]" becomes "[12,34]", and an empty list
			// stays "[]".
			String messagesForDelete="[";
			JSONArray messages = params[0];
			// get all not deleted items
			String nonFallbackIDS = PrefManager.getStringPref(_context, R.string.tm_fallback_messages_ids_not_deleted, "[]");
			// "[]" is the default and means no ids are waiting from earlier runs.
			if(!nonFallbackIDS.equalsIgnoreCase("[]")){
				try {
					JSONArray oldmessages = this.ProcessOldMessages(nonFallbackIDS); 
					for(int count = 0; count<oldmessages.length();count++){
						// Rebuilt old messages are appended to the caller's array itself, so they
						// go through the same loop below.
						messages.put(oldmessages.get(count));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for (int i = 0; i < messages.length(); i++) {
				try {
					JSONObject message = messages.getJSONObject(i);
					// Only messages with a true hadSMSFallback are processed; missing, null or
					// false values are skipped.
					if(message.isNull("hadSMSFallback")){
						// no fall back 
					}else{
						if(message.getBoolean("hadSMSFallback")){
							// check if exist sms with the same text and number
							String from = message.getString("from");
							String text = message.getString("text");
							long msg_id = MessageLookup(from, text);
							if(msg_id !=0){
								// if yes delete it ..
								if(DeleteMessage(msg_id)==0){
									// A matching SMS that could not be deleted keeps the id for
									// retry.
									messagesForDelete+=message.getString("msg_id").toString()+",";
								}else{
								// updating to conversation and inbox from sms to ip message
								Intent updateIntent = new Intent("com.tm.mms.MESSAGE_FROM_THREAD_DELETED");
								// The broadcast carries the whole message JSON so receivers can
								// update the conversation and inbox.
								updateIntent.putExtra("THREAD_INFO", message.toString());
								_context.sendBroadcast(updateIntent);
								}
							}else{
								// No matching SMS yet keeps the id for retry on a later run.
								messagesForDelete +=message.getString("msg_id").toString()+",";		
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			messagesForDelete+="]";
			messagesForDelete =messagesForDelete.replace(",]", "]");
			
			// put into preference all the messages that cant be deleted
			PrefManager.setStringPref(_context, R.string.tm_fallback_messages_ids_not_deleted, messagesForDelete);
			return null;
		}

		/**
		 * Rebuilds message JSON for stored ids from local IP messages, in the same shape as
		 * incoming messages. Ids with no local message, or 30 days old or more, are left out, so
		 * they drop off the retry list when it is rewritten.
		 */
		private synchronized JSONArray ProcessOldMessages(String jsonmessagesIDs) throws JSONException{
			JSONArray messages = new JSONArray();
			JSONArray ids = new JSONArray(jsonmessagesIDs);
			for(int i =0;i<ids.length();i++){
				try{
					MessageItem MI = MessageUtils.getIPMsgById(getContext(), ids.getString(i));
					if(MI!=null){
						// putting into list only messages younger than a month
						long timeStamp = System.currentTimeMillis();
						long dt = timeStamp - MI.getTimeStamp();
						// if the time stamp is less then month .. if older dont send
						long daysBetween = dt / (24 * 60 * 60 * 1000);
						if(daysBetween< 30 )  {
							JSONObject jsonobj = new JSONObject();
							jsonobj.put("text", MI.getMsgBody());
							jsonobj.put("from", MI.getAddress());
							jsonobj.put("msg_id", MI.getMessageId());
							jsonobj.put("thread_id", MI.getThreadId());
							// Set to true so the main loop treats every rebuilt entry as a
							// fallback message.
							jsonobj.put("hadSMSFallback", true);
							// put all messages into list
							messages.put(jsonobj);
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return messages;
		}
	}
}
