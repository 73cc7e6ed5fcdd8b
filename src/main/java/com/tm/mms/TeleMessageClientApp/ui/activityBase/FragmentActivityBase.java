/*
 * Base FragmentActivity that forwards lifecycle, user-interaction, search, settings and IP-only
 * callbacks to its ActivityHelper. Unlike its sibling bases, it handles deleted-message notices
 * itself when the instance is a MultiPopUpActivity, decoding a JSON payload and passing its fields
 * to updateSMStoIP.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tm.mms.TeleMessageClientApp.ui.MultiPopUpActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base {@link FragmentActivity} class which provides common handling
 * of different background events
 * 
 */
public class FragmentActivityBase extends FragmentActivity implements IActivity {
	
    /**
     * Constructed with this activity before onCreate; each lifecycle override calls it after the
     * superclass method.
     */
    public ActivityHelper helper=new ActivityHelper(this);

	/**
     * Handle Activity's settings changed events
     * 
     * @param msgType Type of event
     */
	@Override
	public void handleSettingsChanged(int msgType) {
		helper.handleSettingsChanged(msgType);
		
	}	
	@Override
	public void handleMessageDeleted(String msgData)
	{
		// Other activity types ignore the notice.
		if(this instanceof MultiPopUpActivity)
		{

            try
            {
                // The payload needs numeric thread_id and msg_id plus text and from strings; a
                // missing key or malformed JSON throws JSONException, which is printed, and the
                // update is skipped.
                JSONObject obj=new JSONObject(msgData);
                long threadId=obj.getLong("thread_id");
                long delteMessageId=obj.getLong("msg_id");
                String messageOldText=obj.getString("text");
                String receiver=obj.getString("from");
                ((MultiPopUpActivity)this).updateSMStoIP(threadId, delteMessageId, messageOldText, receiver);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
	}
	@Override
	protected void onPause() {
		super.onPause();
        helper.onPause();
	}


	@Override
	protected void onResume() {
    	super.onResume();
        helper.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        helper.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
        helper.onUserInteraction();
	}
    @Override
    public ActivityHelper getActivityHelper()
    {
   
        return helper;
    }

	@Override
	public boolean onSearchRequested() {
		 return helper.onSearchRequested();
	}

	@Override
	public boolean showSearchScreen()
	{
		return true;
	}
	@Override
	public boolean registerBackgroundEvent()
	{
		return false;
	}
	@Override
	public void handleBackgroundEvent(int eventType,Bundle data)
	{

	}
	@Override
	public void handleIpOnly() {
		helper.handleIpOnly();
	}

}
