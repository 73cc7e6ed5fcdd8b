/*
 * Concrete ActivityHelper whose only change to ActivityHelperBase is how a switch of the default
 * messaging app is handled.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.app.Activity;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class ActivityHelper extends ActivityHelperBase
{
	public ActivityHelper(final Activity activity)
    {
		super(activity);

    }

    /**
     * Writes three fixed settings: SMS off, IP-only messaging on through CommonUtils, and popups
     * disabled; the cast requires the activity to implement IActivity.
     */
    @Override
    public void changeDefaultMessagingApp(boolean appActivated) {
        PrefManager.setBooleanPref(_activity, R.string.pref_key_sms_turn_on, false);
        CommonUtils.getInstance(_activity).setOnlyIpMessaing((IActivity)_activity, true);
        PrefManager.setBooleanPref(_activity.getApplicationContext(), R.string.pref_enable_popup_key, false);
    }	

}
