/*
 * Callback settings fragment that pairs a switch for sending a callback number with an editable
 * number whose summary shows either the stored number or a hint. onCreate sets the switch from
 * stored prefs, sets the initial summary, adds click tracking, and checks each edited number with
 * PhoneNumberUtils.isGlobalPhoneNumber, showing a dialog when the number is rejected. On stop, an
 * enabled callback with an empty stored number is switched back off. An analytics session spans
 * onCreate to onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TMEditTextPreference;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PreferencesCallbackFragment extends  PreferenceFragmentBase {

	protected TMEditTextPreference _setCAllbackNumberPref;
	TMSwitchGeneralPreference enableCallback;
	private GoogleAnalyticsTracker tracker;
	
	 
	 @Override
	 public void onCreate(Bundle icicle) { 
	  super.onCreate(icicle);
	  
	  tracker = GoogleAnalyticsTracker.getInstance();
	  tracker.setAnonymizeIp(true);
	  
	  tracker.startNewSession("UA-00000000-0", getActivity()/*context*/);
	  tracker.trackPageView("/PreferencesCallbackFragment");
	  addPreferencesFromResource(R.xml.callback_pref_screen);
	  getActivity().setTitle(R.string.pref_title_callback_settings);
			
	   
	  
		_setCAllbackNumberPref =(TMEditTextPreference) findPreference(getString(R.string.pref_key_set_callback_number));

		_setCAllbackNumberPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
	    {
					    	@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) 
							{
		    						preference.setSummary((String)newValue);

								return true;
							}
	  						});
	    
		enableCallback =(TMSwitchGeneralPreference) findPreference(getString(R.string.pref_key_send_callback));
		
		// The switch state comes from the stored send_callback flag, which defaults to false.
		enableCallback.setChecked(PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_key_send_callback, false));

		// When the switch is off, the summary shows the hint text; when it is on, it shows the
		// stored number, which is empty if none is saved.
		if(!enableCallback.isChecked()){
			_setCAllbackNumberPref.setSummary(R.string.pref_summary_send_callback);
		} else {
			String callback = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_callback_number, "");
			_setCAllbackNumberPref.setSummary(callback);
		}


		final boolean isCallbackEnabled = PrefManager.getBooleanPref(getActivity()
				.getApplicationContext(), R.string.pref_key_send_callback, false);

		if( isCallbackEnabled )
		{
			final String callbackNumber = PrefManager.getStringPref(getActivity()
					.getApplicationContext(), R.string.pref_key_set_callback_number, "");

			_setCAllbackNumberPref.setSummary(callbackNumber);

		}


		enableCallback.setMyOnCheckedListener(new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each toggle is logged as an analytics event before the new state is applied to the
			// preference.
			tracker.trackEvent(
					"MessagingPreferenceActivity",
					"Enable callback click",
					"", 
					-1);
	
				enableCallback.setChecked(isChecked);
		}
		});

	    
		_setCAllbackNumberPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Returning true lets the preference store the new value; returning false leaves
				// the stored number unchanged.
				boolean flag=false;
				 // The number is read from the dialog's edit field rather than from newValue.
				 String number = _setCAllbackNumberPref.getEditText().getText().toString();
				 if(isValid(number)){
					 if (!number.equals("")){

						 _setCAllbackNumberPref.setSummary(number);

					 }else{
						 _setCAllbackNumberPref.setSummary(R.string.pref_summary_send_callback);
					 }
					 flag=true;
				 }else{

					 // A rejected number also calls onlyIpMessaing before the error dialog
					 // appears.
					 CommonUtils.getInstance(getActivity()).onlyIpMessaing();
					 AlertDialog alertDialog=new AlertDialog.Builder(getActivity()).
							 setMessage(getString(R.string.ilegal_callback_number))
							 .setPositiveButton(R.string.ok, null).show();
					 // The shown dialog is handed to IdleTimeManager.
					 IdleTimeManager.getInstance().setDialogCallback(alertDialog);

				 }
				return flag;
			}
		});
		
	}
	 
	

	@Override
	public void onStop() 
	{
		
		// This runs before super.onStop, so the callback flag is corrected while the fragment is
		// still attached to its activity.
		clearCallbackIfNoNumber();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stopSession();
	}


	private void clearCallbackIfNoNumber() 
	{
		
		
		final boolean isCallbackEnabled = PrefManager.getBooleanPref(getActivity()
				.getApplicationContext(), 
				R.string.pref_key_send_callback, false);

		if( isCallbackEnabled )
		{
			final String number = PrefManager.getStringPref(getActivity()
					.getApplicationContext(), R.string.pref_key_set_callback_number, "");
			
			// For example, if the callback is enabled and the stored number is "", send_callback
			// is written back as false.
			if( TextUtils.isEmpty(number) )
			{
				PrefManager.setBooleanPref(getActivity().getApplicationContext(), 
						R.string.pref_key_send_callback, false);
				
			}
		}
	
		
	}

	protected boolean isValid(String number) {
		// isGlobalPhoneNumber returns false for an empty string.
		boolean flag=PhoneNumberUtils.isGlobalPhoneNumber(number);
		
		return flag;
	}

}
