package com.tm.mms.TeleMessageClientApp.pref;

/**
 * Told when a preference dialog has stored a new value.
 */
public interface PrefChangedListener {

	/**
	 * @param id resource id of the key of the preference that changed
	 */
	void onPrefChange(int id);
}
