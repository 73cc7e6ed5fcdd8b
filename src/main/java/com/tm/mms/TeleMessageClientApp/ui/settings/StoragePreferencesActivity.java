/*
 * Storage settings screen that lets the user set how many SMS and MMS messages are kept before old
 * ones are deleted. Each limit is a number picker that this activity listens to through
 * PrefChangedListener. When a picker changes, onPrefChange reads the stored string back, parses
 * it, pushes the value into the matching Recycler, and refreshes that picker's summary. A Google
 * Analytics session spans the activity's lifetime, starting in onCreate and closing in onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.NumberPickerDialogPref;
import com.tm.mms.TeleMessageClientApp.pref.PrefChangedListener;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;

public class StoragePreferencesActivity extends PreferenceActivityBase implements PrefChangedListener {
	private GoogleAnalyticsTracker tracker;
	// Mms recycler
    private Recycler mMmsRecycler;
    private NumberPickerDialogPref mMmsLimitPref;

    // Sms recycler
    private Recycler mSmsRecycler;
    private NumberPickerDialogPref mSmsLimitPref;
    private ListPreference _mmsMaximumSizeListPref;
    
    @Override
    protected void onCreate(Bundle icicle) {
        // A window feature has to be requested before any content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        // google analytics tracking
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-XXXXXXXX-X", StoragePreferencesActivity.this);
        tracker.trackPageView("/StoragePreferenceActivity");
        addPreferencesFromResource(R.xml.storage_pref_screen);

        mSmsRecycler = Recycler.getSmsRecycler();
        mMmsRecycler = Recycler.getMmsRecycler();

        mSmsLimitPref =
                (NumberPickerDialogPref) findPreference(getString(R.string.pref_key_sms_delete_limit));
        mSmsLimitPref.setTextSizeKey(R.string.pref_key_sms_delete_limit);
        // The picker's default is the stored preference string, or, if none is stored, the
        // recycler's current limit turned into a string.
        String limit = PrefManager.getStringPref(getApplicationContext(),
                R.string.pref_key_sms_delete_limit,
                ""+mSmsRecycler.getMessageLimit(getApplicationContext()));
        mSmsLimitPref.setDefaultValue(limit);
        mSmsLimitPref.setListener(this);
        mSmsLimitPref.setChangeTextSize(false);
        // Both pickers accept limits from 10 to 1000.
        mSmsLimitPref.setMaxSize(1000);
        mSmsLimitPref.setMinSize(10);


        mMmsLimitPref =
                (NumberPickerDialogPref) findPreference(getString(R.string.pref_key_mms_delete_limit));
        mMmsLimitPref.setTextSizeKey(R.string.pref_key_mms_delete_limit);
        limit = PrefManager.getStringPref(getApplicationContext(),
                R.string.pref_key_mms_delete_limit,
                ""+mMmsRecycler.getMessageLimit(getApplicationContext()));
        mMmsLimitPref.setDefaultValue(limit);
        mMmsLimitPref.setListener(this);
        mMmsLimitPref.setChangeTextSize(false);
        mMmsLimitPref.setMaxSize(1000);
        mMmsLimitPref.setMinSize(10);

        // this is for drop down
        _mmsMaximumSizeListPref = (ListPreference) findPreference(getString(R.string.pref_key_maximum_mms_size_limit));


        // Summaries are filled from the recyclers after the pickers are set up, so the screen
        // shows the current limits on open.
        setSmsDisplayLimit();
        setMmsDisplayLimit();
    }

    @Override
	protected void onDestroy() {
		// Queued hits are dispatched before the session is stopped.
		tracker.dispatch();
		tracker.stopSession();
		super.onDestroy();
	}
    
    private void setSmsDisplayLimit() {
        mSmsLimitPref.setSummary(
                getString(R.string.pref_summary_delete_limit,
                mSmsRecycler.getMessageLimit(this)));
    }

    private void setMmsDisplayLimit() {
        mMmsLimitPref.setSummary(
                getString(R.string.pref_summary_delete_limit,
                mMmsRecycler.getMessageLimit(this)));
    }

    /**
     * The id is the string resource key that the picker was given through setTextSizeKey, which
     * tells the SMS and MMS pickers apart. Integer.parseInt throws NumberFormatException if the
     * stored string is not an integer.
     */
    @Override
    public void onPrefChange(int id) {
        if (id == R.string.pref_key_sms_delete_limit) {
            String limitStr = PrefManager.getStringPref(
                    getApplicationContext(), R.string.pref_key_sms_delete_limit,
                    "" + mSmsRecycler.getMessageLimit(getApplicationContext()));
            int limit = Integer.parseInt(limitStr);
            mSmsRecycler.setMessageLimit(getApplicationContext(), limit);
            setSmsDisplayLimit();
        }
        else if (id == R.string.pref_key_mms_delete_limit){
            String limitStr = PrefManager.getStringPref(
                    getApplicationContext(), R.string.pref_key_mms_delete_limit,
                    "" + mMmsRecycler.getMessageLimit(getApplicationContext()));
            int limit = Integer.parseInt(limitStr);
            mMmsRecycler.setMessageLimit(getApplicationContext(), limit);
            setMmsDisplayLimit();
        }
    }


}
