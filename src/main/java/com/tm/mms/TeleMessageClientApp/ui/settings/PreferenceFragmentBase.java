package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.preference.PreferenceFragment;

/**
 * Base of the settings screens that MainPrefsActivity hosts. The host activity handles idle time,
 * background events and the action bar, so the fragments only build their preference screens.
 */
public class PreferenceFragmentBase extends PreferenceFragment {
}
