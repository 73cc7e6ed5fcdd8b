/*
 * Shows popup settings, loading one of two XML resources depending on whether IP messaging is
 * supported; in IP mode the mark-as-read checkbox is removed. The enable-popup checkbox gets a
 * TrackerPreference change listener. In IP mode that checkbox is disabled while a pincode is
 * enabled. An analytics session spans onCreate to onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PopupSettingsActivity extends PreferenceActivityBase {

	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle icicle) {

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);

		tracker.startNewSession("UA-00000000-0", this /* context */);
	    tracker.trackPageView("/PopupSettingsActivity");
	
	    if(CommonUtils.getInstance(this).getSupportIpMessaging())
	    {
	    	addPreferencesFromResource(R.xml.popup_pref_screen_ip);
	    	CheckBoxPreference markAsReadOnPopup =
			(CheckBoxPreference) findPreference(this.getString(R.string.pref_popup_mark_read_key));

			PreferenceScreen p = this.getPreferenceScreen();
			p.removePreference(markAsReadOnPopup);
	    }
	    else{
	    	addPreferencesFromResource(R.xml.popup_pref_screen_sem);
	    }
		
			// The checkbox is looked up after either resource is loaded, so both resources must
			// define pref_enable_popup_key, or the listener call below throws.
			CheckBoxPreference enablePopup =
			(CheckBoxPreference) findPreference(this.getString(R.string.pref_enable_popup_key));

		enablePopup.setOnPreferenceChangeListener(
				new TrackerPreference("NotificationPreferenceActivity", "Popup enable change", "", -1));
		if( CommonUtils.getInstance(this).getSupportIpMessaging() )
		{
			// setEnabled(false) only greys out the checkbox; its stored value is left unchanged.
			if(CommonUtils.isPincodeEnabled(getApplicationContext()))
				enablePopup.setEnabled(false);
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stopSession();
	}
 
	
	
	
}
