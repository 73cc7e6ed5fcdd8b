/*
 * Registers the device and current user with the server, then stores the user details the server
 * sends back. preExecute builds a positional JSON array as the post body. postRun reads the parsed
 * response. Both branch on the has_reg_ip_token preference. postRun sets that flag on the first
 * pass, so the first call sends CLIENT and saves the returned user fields, and later calls send
 * VOICE_VIDEO_CLIENT and only update the voice token flag. dumpResponse masks credentials before
 * the response is traced.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for create server side queue for current user.
 * The device type sent depends on whether the IP token was already registered.
 * 
 */
public class TMEnsureIPRequest extends TMRequest {
	
	private boolean newAPI = false;

	public TMEnsureIPRequest(Context context, ITMRequest messsageListener,
			ITMNetorkManager messsageManagerListener
			) {
		super(context, messsageListener, messsageManagerListener);
		
	}

	/**
	 * Device type sent in the last slot of the request array; which one is chosen depends on
	 * whether registration already happened.
	 */
	private static final String DEVICE_TYPE_CLIENT = "CLIENT";
	private static final String DEVICE_TYPE_VOICE_VIDEO_CLIENT = "VOICE_VIDEO_CLIENT";
	
	@Override
	protected void preExecute() throws Exception {
		// When no token is stored, the literal "empty" is sent in the token slot.
		String C2DMRegistrationID = PrefManager.getStringPref(_context, R.string.fcm_token, "empty");
		String identifier = CommonUtils.getIdentifier(_context);
		JsonRequestBuilder jsonRequest = new JsonRequestBuilder(_context);
		// The server reads these values by position: "GCM", token, device identifier, user name,
		// two nulls, then device type.
		JSONArray newType = new JSONArray();
		newType.put("GCM");
		newType.put(C2DMRegistrationID);
		newType.put(identifier);
		String currentUserName =  TMCredentialsStore.getInstance().userName(_context);
		newType.put(currentUserName);
		newType.put(null);
		newType.put(null);
		// preExecute reads the same flag that postRun sets, so the device type follows whether a
		// previous response was already handled.
		if(!PrefManager.getBooleanPref(_context, R.string.has_reg_ip_token, false))
			newType.put(DEVICE_TYPE_CLIENT);
		else
			newType.put(DEVICE_TYPE_VOICE_VIDEO_CLIENT);
		
		jsonRequest.put(newType);
		_postString = jsonRequest.getRequest().toString();		
	}

	@Override
	protected void postRun() throws Exception {
		if(!PrefManager.getBooleanPref(_context, R.string.has_reg_ip_token, false))
		{
			String userCompany = "";
			JSONObject object = getJasonObject();
			JSONArray userFeeldsArray = new JSONArray();
			// If "userFields" is missing, the JSONException is thrown here, before the flag is
			// set, so the next call is again treated as a first registration.
			userFeeldsArray = object.getJSONArray("userFields");
			
			PrefManager.setBooleanPref(_context, R.string.has_reg_ip_token, true);
			/**
			 * Store the user details returned by the server.
			 */
     		for (int i=0;i<userFeeldsArray.length();i++)
			{
				// The try covers one element, so a bad entry only skips that entry's remaining
				// checks, and the loop goes on.
				try
				{
					// The company is kept only when its value is not JSON null. It is written once
					// after the loop, and only if non-empty.
					if(userFeeldsArray.get(i)!=null &&  userFeeldsArray.getJSONObject(i)!=null && 
					   (userFeeldsArray.getJSONObject(i).getString("name").equals("COMPANY")) &&
					   userFeeldsArray.getJSONObject(i).isNull("value")==false)
					{
						userCompany = userFeeldsArray.getJSONObject(i).getString("value");
					}

					if(userFeeldsArray.get(i)!=null &&  userFeeldsArray.getJSONObject(i)!=null &&
					   (userFeeldsArray.getJSONObject(i).getString("name").equals("MOBILE")))
					{
						String mobileNumber = userFeeldsArray.getJSONObject(i).getString("value");

						PrefManager.setStringPref(_context, R.string.my_phone_number, mobileNumber);

					}

					if(userFeeldsArray.get(i)!=null &&  userFeeldsArray.getJSONObject(i)!=null &&
					   (userFeeldsArray.getJSONObject(i).getString("name").equals("FIRST_NAME")))
					{
						String firstName = userFeeldsArray.getJSONObject(i).getString("value");
						// getString turns a JSON null into the text "null", which is stored as an
						// empty name instead.
						if(!firstName.equalsIgnoreCase("null"))
							PrefManager.setStringPref(_context, R.string.first_name, firstName);
						else
							PrefManager.setStringPref(_context, R.string.first_name, "");

					}

					if(userFeeldsArray.get(i)!=null &&  userFeeldsArray.getJSONObject(i)!=null &&
					   (userFeeldsArray.getJSONObject(i).getString("name").equals("LAST_NAME")))
					{
						String lastName = userFeeldsArray.getJSONObject(i).getString("value");
						if(!lastName.equalsIgnoreCase("null"))
							PrefManager.setStringPref(_context,R.string.last_name,lastName);
						else
							PrefManager.setStringPref(_context,R.string.last_name,"");

					}
					if(userFeeldsArray.get(i)!=null &&  userFeeldsArray.getJSONObject(i)!=null &&
							(userFeeldsArray.getJSONObject(i).getString("name").equals("EMAIL")))
					{
						String userEmail = userFeeldsArray.getJSONObject(i).getString("value");

						PrefManager.setStringPref(_context, R.string.email, userEmail);

					}
					if(userFeeldsArray.get(i)!=null &&  userFeeldsArray.getJSONObject(i)!=null &&
							(userFeeldsArray.getJSONObject(i).getString("name").equals("APP_MESSAGE_TTL")))
					{
						String ttlValue = userFeeldsArray.getJSONObject(i).getString("value");
						// The server value is in seconds: "30" becomes 30000 ms. Any positive TTL
						// turns the SMS preference off, while 0 only stores the TTL. A non-numeric
						// value is caught below and logged.
						long ttl = Long.parseLong(ttlValue) * 1000;
						ServerSettings.getInstance(_context).setTTLMs(_context, ttl);
						if (ttl > 0) {
							PrefManager.setBooleanPref(_context, R.string.pref_key_sms_turn_on, false);
						}

					}
				} catch (JSONException | NumberFormatException e) {
					Log.d("TMEnsureIPRequest","null value in json array");
				}
			}
			if(!TextUtils.isEmpty(userCompany))
			{
				Log.d("TMEnsureIPRequest","stored company name : "  + userCompany);
				PrefManager.setStringPref(_context, R.string.company_name, userCompany);
			}
			
		}
		else{
			// Already registered: enterprise users get the voice IP token flag
			if(CommonUtils.hasEnterpriseNumber(_context))
			    PrefManager.setBooleanPref(_context, R.string.has_voice_ip_token, true);
		}
	}

	@Override
	protected void dumpResponse()
	{
		String str = (String)_messageData;

	    // Masks credential values before logging, matching the key name in any case. For example
	    // "password": "abc" becomes "password":"****". The value may be word or punctuation
	    // characters except '&', up to the next quote.
	    Pattern pat = Pattern.compile("\"(?i)(Password|Username|password|username)\"?: ?\"?[\\w\\p{Punct}&&[^&]]*?\"");
	    Matcher mat = pat.matcher(str);
	    str = mat.replaceAll("\"$1\":\"****\"");
		com.tm.mms.TeleMessageClientApp.data.Log.bigNetworkTrace(this.getClass().getName(), "execute ; response =" + str);
	}
	
}
