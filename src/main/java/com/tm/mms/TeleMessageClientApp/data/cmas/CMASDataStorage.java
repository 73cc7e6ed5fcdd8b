package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *  Data storage for CMAS / WEA. The class uses sqlite to store the messages
 *  and keeps them cached in the _cmasMessages HashMap
 *
 */

public class CMASDataStorage {

	private static CMASDataStorage _instance;
	private static String TAG = "CMASDataStorage";
	
	/**
	 * Cache keyed by msg_id. Null means not loaded yet; each accessor loads it from the content
	 * provider on first use.
	 */
	private HashMap<Long,CMASObject> _cmasMessages = null;
	
	private CMASDataStorage(){
	}
	
	/**
	 * Returns this singleton's instance
	 * @return the singleton instance
	 */
	public static CMASDataStorage getInstance(){
		if(_instance == null){
            Log.d("TMCMASStorage.txt","Creating new CMAS/WEA Data Storage");
			_instance = new CMASDataStorage();
		}
		
		return _instance;
	}
	
	/**
	 * Gets the CMAS object referenced by the thread id 
	 * @param threadId the thread's id
	 * @return the first matching CMAS, or null if none matches
	 */
	public CMASObject getCmasObjByThreadId(long threadId, Context context)
	{
		// Only the first access queries the DB; later calls use the cache and never re-query.
		if(_cmasMessages == null)
			_cmasMessages = getFromDataStorage(context);
		
		// HashMap order is unspecified, so when a thread holds several alerts, which one counts as
		// first is arbitrary.
		for (CMASObject cmasObj : _cmasMessages.values() ){
			if (cmasObj.getThreadId()== threadId) {
				return cmasObj;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets a list of CMAS objects referenced by the thread id
	 * @param threadId the thread's id
	 * @param context app context used to access DB
	 * @return a list of matching CMAS objects
	 */
	public ArrayList<CMASObject> getAllCmasObjByThreadId(long threadId, Context context)
	{
		// Returns an empty list, never null, when no alert matches.
		ArrayList<CMASObject> cmasObjs = new ArrayList<CMASObject>();
		
		if(_cmasMessages == null)
			_cmasMessages = getFromDataStorage(context);
		
		for (CMASObject cmasObj : _cmasMessages.values() ){
			if (cmasObj.getThreadId()== threadId) {
				cmasObjs.add(cmasObj);
			}
		}
		
		return cmasObjs;
	}
	
	/**
	 * Gets a string array of all locally stored CMAS messages ids
	 * @param context app context used to access DB
	 * @return a string array of all locally stored CMAS messages ids
	 */
	public String[] getAllCmasMsgIds(Context context){
		if(_cmasMessages == null)
			_cmasMessages = getFromDataStorage(context);
		
		// Ids come out in HashMap order, not arrival order: keys 7 and 12 may give {"12","7"}.
		ArrayList<Long> longKeys = new ArrayList<Long>(_cmasMessages.keySet());
		String[] cmasMsgIds = new String[longKeys.size()];
		
		for(int i=0; i<longKeys.size(); i++){
			cmasMsgIds[i] = String.valueOf(longKeys.get(i));
		}
		
		return cmasMsgIds;
	}
	
	/**
	 * Gets a CMAS object referenced by the message id 
	 * @param msgId, the CMAS message id
	 * @param context app context used to access DB
	 * @return the CMAS referenced by the msgId, if not found it returns null
	 */
	public CMASObject getCmasObjByMsgId(long msgId, Context context)
	{
		if(_cmasMessages == null)
			_cmasMessages = getFromDataStorage(context);
		// Null when msgId is not cached.
		return _cmasMessages.get(msgId);
	}
	
	/**
	 * Gets the CMAS from DB
	 * @param context app context used to access DB
	 * @return a HashMap of CMAS objects, all of which are retrieved from the sqlite DB
	 */
	public HashMap<Long,CMASObject> getFromDataStorage(Context context){
		 
		// Once the cache exists it is returned as is, without touching the DB.
		if (_cmasMessages != null) {
			Log.d("CMASDataStorage", "_cmasMessages not null, returning");
			return _cmasMessages;
		}
		else {
			// Must be set before cmasMsgFromCursor, which puts rows straight into this field. If
			// the cursor is null the map stays empty.
			_cmasMessages = new HashMap<Long,CMASObject>();
			
			Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.CMAS_CONTENT_URI, null, null, null, null);
			 _cmasMessages = cmasMsgFromCursor(c, context);
		}
		return _cmasMessages;
	}
	
	/**
	 * Adds CMAS to Data Storage, if the "msg_id" already exists, the original message is overwritten
	 * @param cmasMsgs the CMAS object list to be added
	 * @param context app context used to access DB
	 */
	public void addCmasMsgsToDataStorage(ArrayList<CMASObject> cmasMsgs, Context context){

		// A null list does nothing; the cache is not even loaded.
		if (cmasMsgs!= null) {
			if (_cmasMessages == null) {
				_cmasMessages = getFromDataStorage(context);
			}

            for(int i=0; i< cmasMsgs.size(); i++ ){
                long key  = cmasMsgs.get(i).getMessageId();


                // Replacing means deleting the old entry from both cache and DB before inserting.
                // If the list repeats an id, the later object wins.
                if (_cmasMessages.containsKey(key)) {
                    _cmasMessages.remove(key);
                    String whereCondition = "msg_id = "	+ key;
                    SqliteWrapper.delete(context,
                            context.getContentResolver(),
                            TMAppContentProvider.CMAS_CONTENT_URI, whereCondition, null);
                }

                _cmasMessages.put(key, cmasMsgs.get(i));
                // writeToDataStorage logs and swallows failures, so the cache can hold an entry
                // the DB lacks.
                writeToDataStorage(cmasMsgs.get(i), context);

            }


		}
		
	}
	
	/**
	 * Adds the CMAS to the Data Storage, if the "msg_id" already exists, the original message is overwritten
	 * @param cmasMsg the CMAS to be added to Data Storage
	 * @param context app context used to access DB
	 */
	public void addCmasMsgToDataStorage(CMASObject cmasMsg, Context context){
        ArrayList<CMASObject> cmas = new ArrayList<CMASObject>();
        cmas.add(cmasMsg);
        addCmasMsgsToDataStorage(cmas, context);
	}

	/**
	 * Deletes the CMAS from the Data Storage
	 * @param msgId the message id referenced by the CMAS
     * @param context app context used to access DB
	 */
	public void deleteCmasByMsgId(long msgId, Context context) {
		if(_cmasMessages == null)
			_cmasMessages = getFromDataStorage(context);
		
		// An unknown id leaves both cache and DB untouched.
		if ( _cmasMessages.containsKey(msgId)){
			_cmasMessages.remove(msgId);
			
			String selection = "msg_id = " + msgId;
			SqliteWrapper.delete(context, context.getContentResolver(),TMAppContentProvider.CMAS_CONTENT_URI, selection, null);
		}
	}
	
	/**
	 * Writes CMAS to DB
	 * @param cmasObject the CMAS object to write to the DB
     * @param context app context used to access DB
	 */
	private void writeToDataStorage(CMASObject cmasObject, Context context){
		
		try {
			// These 14 column names, "certinty" spelling included, must match those read back in
			// cmasMsgFromCursor.
			ContentValues values = new ContentValues(14);
			values.put("alert_text", cmasObject.getAlertText());
		    values.put("arrival_date", cmasObject.getArrivalDate());
		    values.put("certinty", cmasObject.getCertinty());
		    values.put("class_name", cmasObject.getClassName());
            values.put("class_type", cmasObject.getClassType());
		    values.put("cmas_msg_id", cmasObject.getCmasMessageId());
		    values.put("expiration_date", cmasObject.getExpirationDate());
		    values.put("expiration_ts", cmasObject.getExpirationTS());
		    values.put("msg_id", cmasObject.getMessageId());
		    values.put("response_type", cmasObject.getResponseType());
		    values.put("service_category", cmasObject.getServiceCategory());
		    values.put("severity", cmasObject.getSeverity());
		    values.put("thread_id", cmasObject.getThreadId());
		    values.put("urgency", cmasObject.getUrgency());
		    
		    SqliteWrapper.insert(context, context.getContentResolver(), TMAppContentProvider.CMAS_CONTENT_URI, values);
		}
		catch (Exception e){
			// Errors are only logged; the caller is not told the insert failed.
			Log.e(TAG, "", e);
		}
		
	}
	
	/**
	 * Fills the _cmasMessages field directly, so the caller must set it to a map first. Rows
	 * sharing a msg_id overwrite each other. If a read fails midway, the rows read so far are
	 * kept. The cursor is always closed.
	 */
	private HashMap<Long,CMASObject> cmasMsgFromCursor(Cursor cursor, Context context) {
		try {
			if (cursor != null) {
				try {

					// getColumnIndex gives -1 for a missing column. The getters then throw, which
					// the catch below logs.
					int msgId_index = cursor.getColumnIndex("msg_id");
					int className_index = cursor.getColumnIndex("class_name");
                    int classType_index = cursor.getColumnIndex("class_type");
                    int arrival_date_index = cursor.getColumnIndex("arrival_date");
                    int expiration_date_index = cursor.getColumnIndex("expiration_date");
                    int expiration_ts_index = cursor.getColumnIndex("expiration_ts");
                    int service_category_index = cursor.getColumnIndex("service_category");
                    int response_type_index = cursor.getColumnIndex("response_type");
                    int severity_index = cursor.getColumnIndex("severity");
                    int certinty_index = cursor.getColumnIndex("certinty");
                    int alert_text_index = cursor.getColumnIndex("alert_text");
                    int cmas_msg_id_index = cursor.getColumnIndex("cmas_msg_id");
                    int thread_id_index = cursor.getColumnIndex("thread_id");
                    int urgency_index = cursor.getColumnIndex("urgency");

					while(cursor.moveToNext()){
						
						long MessageId= cursor.getLong(msgId_index);
						String className = cursor.getString(className_index);
                        int classType = cursor.getInt(classType_index);
                        long arrivalDate = cursor.getLong(arrival_date_index);
                        String expirationDate = cursor.getString(expiration_date_index);
                        long expirationTS = cursor.getLong(expiration_ts_index);
                        String serviceCategory = cursor.getString(service_category_index);
                        String responseType = cursor.getString(response_type_index);
                        String severity = cursor.getString(severity_index);
                        String urgency = cursor.getString(urgency_index);
                        String certinty = cursor.getString(certinty_index);
                        String AlertText = cursor.getString(alert_text_index);
                        long CmasMessageId = cursor.getLong(cmas_msg_id_index);
                        long ThreadId = cursor.getLong(thread_id_index);


						CMASObject cmasObject = new CMASObject(className, classType,
								arrivalDate, expirationDate, expirationTS,
								serviceCategory, responseType, severity, urgency, certinty, CmasMessageId,
										MessageId, AlertText, ThreadId);
						_cmasMessages.put(cmasObject.getMessageId(), cmasObject);

					}
				}
				catch (Exception e){
					Log.e(TAG, "", e);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return _cmasMessages;
	}
	
	
	/**
	 * Empties only the cache; DB rows remain. Because the map stays non-null, later lookups do not
	 * re-query the DB.
	 */
	public void clear() {
		if (_cmasMessages != null)
			_cmasMessages.clear();
	}

	/**
	 * Parses a JSON array into the _cmasMessages field, which must already be set. ArrivalDate is
	 * optional and defaults to -1. Every other key is required: a missing one throws, is logged,
	 * and keeps only the objects parsed before it.
	 */
	private HashMap<Long, CMASObject> cmasMsgFromJSON(String jsonCMAS) {
		try {
			
			Log.d("TMCMASStorage.txt","Trying to get CMAS/WEA from JSON");
			JSONArray cmasMsgs= new JSONArray(jsonCMAS);

			long ArrivalDate;
			for (int i = 0; i < cmasMsgs.length(); i++) {
				JSONObject cmasMsg = cmasMsgs.getJSONObject(i);

				//Stored entries may lack ArrivalDate
				if (cmasMsg.has("ArrivalDate")) {
					ArrivalDate = cmasMsg.getLong("ArrivalDate");
				} else {
					ArrivalDate = -1; 		//Value for whenever the ArrivalDate is not stored
				}

				CMASObject cmasMsgObj = new CMASObject(cmasMsg.getString("ClassName"), cmasMsg.getInt("ClassType"),
						ArrivalDate, cmasMsg.getString("ExpirationDate"),
						cmasMsg.getLong("ExpirationTS"),
						cmasMsg.getString("ServiceCategory"),
						cmasMsg.getString("ResponseType"), cmasMsg.getString("Severity"), cmasMsg.getString("Urgency"), cmasMsg.getString("Certinty"),
						cmasMsg.getLong("CmasMsgID"), cmasMsg.getLong("MsgID"), cmasMsg.getString("AlertText"), cmasMsg.getLong("ThreadID"));

				_cmasMessages.put(cmasMsgObj.getMessageId(), cmasMsgObj);
			}
		}
		catch (Exception e){
			Log.e("CMASDataStorage", "Exception in cmasMsgFromJSON: " + e.getMessage());
		}
		
			
		return _cmasMessages;
	}
	
	/**
	 * returns array of CMASObject matched to the searchString
	 * @param context app context used to resolve class descriptions
	 * @param searchString the lower-case text to look for
	 * @return the CMAS objects whose alert text or class description contains searchString
	 */
	public ArrayList<CMASObject> getCmasFromString(Context context, String searchString){
		
		ArrayList<CMASObject> cmasLst = new ArrayList<CMASObject>();
		// Searches the cache, loading it first if needed. Only the candidate text is lower-cased, so
		// searchString must already be lower case: "Flood" never matches "flood warning".
		if(_cmasMessages == null)
			_cmasMessages = getFromDataStorage(context);
		for (CMASObject cm : _cmasMessages.values() ){
			if ((cm.getAlertText() != null && cm.getAlertText().toLowerCase().contains(searchString) ||
					(CMASManager.getClassDescriptionByType(cm.getClassType(), context)).toLowerCase().contains(searchString)))
				cmasLst.add(cm);
		}
		
		return cmasLst;
	}
	
	
	/**
	 * Loads the CMAS from the JSON file TMCMASStorage.txt in the app's files directory
	 * @param context app context used to access the file
	 * @return a HashMap of CMAS objects
	 */
	public HashMap<Long,CMASObject> getFromFileDataStorage(Context context){
		 
		// File-based loader. Like getFromDataStorage, it does nothing once the cache exists.
		if (_cmasMessages != null) {
			Log.d("CMASDataStorage", "_cmasMessages not null, returning");
			return _cmasMessages;
		}
		else {
			// Set before cmasMsgFromJSON, which adds to this field. A missing file leaves it
			// empty.
			_cmasMessages = new HashMap<Long,CMASObject>();
			
			File dir  = context.getFilesDir();
			File jsonFile = new File(dir, "TMCMASStorage.txt");
			if ( ! jsonFile.exists())
				return _cmasMessages;
			
			FileInputStream stream = null; 
			
			try {
				stream = new FileInputStream(jsonFile);
				// The whole file is read into one string, 4096 bytes at a time, before parsing.
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream fc = new ByteArrayOutputStream();
				int read;
				while ((read = stream.read(buffer)) != -1) {
					fc.write(buffer, 0, read);
				}
				
				String jsonCMAS = fc.toString();
				_cmasMessages = cmasMsgFromJSON(jsonCMAS);
			}
			catch (Exception e){
				// On a read or parse failure the map keeps whatever was added before it.
				Log.e("CMASDataStorage", "Exception in getFromDataStorage: " + e.getMessage());
			}
			finally {
				if (stream != null) {
					try {
						stream.close();
					}
					catch (Exception e){
						Log.e("CMASDataStorage", "Exception getFromDataStorage (in finally): " + e.getMessage());
					}
				}
			}
				
			
		}
		return _cmasMessages;
	}			

}
