package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;

/**
 * The access lock (PIN code) options: MainPrefsActivity showing its SECURITY screen, for callers
 * that start this class without extras.
 */
public class AccessLockOptions extends MainPrefsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// MainPrefsActivity picks its fragment from this extra, so it is set before super.onCreate.
		getIntent().putExtra(PREF_NAME, SECURITY);
		super.onCreate(savedInstanceState);
	}
}
