/*
 * Builds the messaging settings screen from one XML resource and then removes categories according
 * to device support. When IP messaging is supported, the callback category is removed; otherwise
 * the SMS and enter-to-send categories are removed. Short code settings are removed when short
 * codes are unsupported. onResume syncs the SMS switch with the default-messaging state, refreshes
 * the MMS size summary and registers for preference changes, and onPause unregisters, so change
 * callbacks arrive only while the screen is in front. Toggling the SMS switch either opens a
 * system screen or sets IP-only mode directly, and an analytics session spans onCreate to
 * onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.provider.Telephony;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.MinLengthEditTextPreference;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class MessagingNewActivity extends PreferenceActivityBase   implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	protected MinLengthEditTextPreference _setCallbackNumberPref;
	protected CheckBoxPreference _smsTurnOn;
	protected CheckBoxPreference _allowCallback;
	private GoogleAnalyticsTracker tracker;
	private ListPreference mmsSizeLimit;
	private ListPreference priority;
	
	@Override
	protected void onCreate(Bundle icicle) {
		// Requested ahead of super.onCreate and addPreferencesFromResource, because a window
		// feature can only be requested before content is added to the window.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
		
		tracker.startNewSession("UA-00000000-0", this/*context*/);
		tracker.trackPageView("/MessagingNewActivity");
				
		addPreferencesFromResource(R.xml.messages_prefs_screen);
		
		Boolean supportIpMessaging=CommonUtils.getInstance(getBaseContext()).getSupportIpMessaging();
		
		if(supportIpMessaging)//ip Messaging
		{
			PreferenceCategory callbackprefs = (PreferenceCategory) findPreference("pref_key_callback_settings");
			getPreferenceScreen().removePreference(callbackprefs);
			
		}else
		{

			PreferenceCategory fallbackprefs = (PreferenceCategory) findPreference("pref_key_sms_settings");
			getPreferenceScreen().removePreference(fallbackprefs);
		
			// These two fields are assigned only on this branch and stay null in IP messaging
			// mode, which is why onSharedPreferenceChanged null-checks the callback number
			// preference.
			_setCallbackNumberPref=(MinLengthEditTextPreference) findPreference(getString(R.string.pref_key_set_callback_number));
			_allowCallback=(CheckBoxPreference) findPreference(getString(R.string.pref_key_send_callback));
			// The callback number entry is given a minimum length of 10.
			_setCallbackNumberPref.setMinLength(10);
			
			
			PreferenceCategory enterToSend =
	                (PreferenceCategory) findPreference(this.getString(R.string.pref_enter_is_send_title_key));
			this.getPreferenceScreen().removePreference(enterToSend);

		}
		// This is checked independently of the IP messaging branch, so the short code category can
		// be hidden in either mode.
		if( !CommonUtils.getInstance(this).getSupportShortCode() )
		{
			PreferenceCategory shortCodePreference =
		                (PreferenceCategory) findPreference("pref_short_code_category_key");
			this.getPreferenceScreen().removePreference(shortCodePreference);
		
		}
		
		mmsSizeLimit=(ListPreference) findPreference("pref_key_maximum_mms_size_limit");
		_smsTurnOn=(CheckBoxPreference) findPreference(getResources().getString(R.string.pref_key_sms_turn_on));
		// The stored show_enable_sms flag defaults to true; when it is false the SMS switch is
		// both disabled and unchecked, so the user can neither see it on nor change it.
		boolean showOption=PrefManager.getBooleanPref(getApplicationContext(), R.string.show_enable_sms,true);
		_smsTurnOn.setEnabled(showOption);
		if(showOption==false)
			_smsTurnOn.setChecked(false);
	
	}
	
	@Override 
	protected void onResume() {

		super.onResume();

		// On KitKat and above the switch mirrors the default-messaging state rather than its
		// stored value, so a change made in a system screen launched below shows on return. This
		// runs before the listener is registered, so the value persisted by setChecked does not
		// loop back into onSharedPreferenceChanged.
		if(CommonUtils.IsKitKatAndAbove()){
			_smsTurnOn.setChecked(DefaultMessagingManager.getInstance(getApplicationContext()).getMessagingState().allowAppActivation());
        }
		
		// getEntry gives the display label for the stored value, so the summary shows the label
		// rather than the raw list value.
		mmsSizeLimit.setSummary(mmsSizeLimit.getEntry()); 

		// Set up a listener whenever a key changes

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);


	}

	@Override 
	protected void onPause() {

		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued analytics events are sent before the session is stopped.
		tracker.dispatch();
		tracker.stopSession();
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if (key.equals("pref_key_maximum_mms_size_limit")) {
			mmsSizeLimit.setSummary(mmsSizeLimit.getEntry()); // Change Summary to the "description"
		}
		
		else if (key.equals("pref_key_set_callback_number")) {
			if (_setCallbackNumberPref != null) {
				_setCallbackNumberPref.setSummary(_setCallbackNumberPref.getText());
			}
		}
		else if(key.equals(getResources().getString(R.string.pref_key_sms_turn_on)))
		{
			 // The default of true applies only when the key has no stored value.
			 boolean turn_on = sharedPreferences.getBoolean(key, true);
			 IMessagingState messagingState = DefaultMessagingManager.getInstance(getApplicationContext()).getMessagingState();
			
	        // Turning on while the app may not be activated asks the system to make this package
	        // the default SMS app. On Android 6.0 and above, turning off while the app may be
	        // activated opens the same chooser without a package name.
	        if ((turn_on) && !messagingState.allowAppActivation()) 
	        {
 
	            final String myPackageName = getPackageName();
	    	    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	    	    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
	    	    startActivityForResult(intent,REQUEST_CODE_FOR_SET_DEFAULT_SMS_APP);
	        }
	        else if(!turn_on && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && messagingState.allowAppActivation())//Android 6.0
	        {
	            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	            startActivityForResult(intent,REQUEST_CODE_FOR_SMS_PERMISSION);
	        }
	        else if(!turn_on && CommonUtils.IsKitKatAndAbove() && messagingState.allowAppActivation()) //turn off on 4.4 up to 6.0
	        {
		        // This branch is reached only below Android 6.0 on KitKat and above, because the
		        // branch above already takes the same turn-off case on 6.0 and later. show_once is
		        // stored before the user is sent to wireless settings.
		        PrefManager.setBooleanPref(getApplicationContext(), R.string.show_once, true);
		        final Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		        startActivityForResult(intent,REQUEST_CODE_FOR_SKIP_FOR_CHOSEN_DIFFRENCE_APP);
	        }
	        else
	        {
	        	// The remaining cases are turning on while activation is already allowed, turning
	        	// off while it is not allowed, and turning off below KitKat. IP-only mode is set
	        	// to the inverse of the switch, so unchecking it sets IP-only to true.
	        	CommonUtils.getInstance(getApplicationContext()).setOnlyIpMessaing(this,!turn_on);
	        }
	        
 		}
		
	}
	
	
	 /**
	  * Request codes passed to startActivityForResult for the system screens launched from
	  * onSharedPreferenceChanged.
	  */
	 private static final int REQUEST_CODE_FOR_SET_DEFAULT_SMS_APP = 1;
	 private static final int REQUEST_CODE_FOR_SMS_PERMISSION  = 2;
	 private static final int REQUEST_CODE_FOR_SKIP_FOR_CHOSEN_DIFFRENCE_APP  = 2;
	
}
