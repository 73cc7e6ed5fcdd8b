/*
 * Shows the advanced settings screen without a title bar, its preferences built from the
 * advanced_pref_screen resource.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.view.Window;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

/**
 * Advanced settings, opened from the main settings list.
 */
public class AdvancedSettingsActivity extends PreferenceActivityBase {

	@Override
	protected void onCreate(Bundle icicle) {
		// Requested before super.onCreate, ahead of any content, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.advanced_pref_screen);
	}
}
