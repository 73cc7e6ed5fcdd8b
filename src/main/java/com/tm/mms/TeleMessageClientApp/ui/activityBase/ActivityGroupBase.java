/*
 * Base ActivityGroup that logs creation and destruction with the runtime class name and forwards
 * lifecycle, user-interaction, search, settings and IP-only callbacks to its own ActivityHelper,
 * answering the remaining IActivity queries with fixed defaults.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Base {@link ActivityGroup} class which provides common handling
 * of different background events
 */

public class ActivityGroupBase extends ActivityGroup implements IActivity {
    /**
     * Built with this activity when the object is constructed, before onCreate; each lifecycle
     * override calls it after the superclass method.
     */
    public ActivityHelper helper=new ActivityHelper(this);

    /**
     * Handle Activit's settings changed events
     * 
     * @param msgType Type of event
     */
    @Override
    public void handleSettingsChanged(int msgType) {
    	helper.handleSettingsChanged(msgType);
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
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.e(this.getClass().toString(), "onCreate");
        helper.onCreate(savedInstanceState);

	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
    	// Logging happens after super.onDestroy and before the helper is torn down.
    	Log.e(this.getClass().toString(), "onDestroy");
        helper.onDestroy();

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
		// Default false; subclasses override it together with the empty handleBackgroundEvent
		// below.
		return false;
	}
	@Override
	public void handleBackgroundEvent(int eventType,Bundle data)
	{

	}
	@Override
	public void handleMessageDeleted(String msgData)
	{

	}

	@Override
	public void handleIpOnly() {
		helper.handleIpOnly();
	}
}
