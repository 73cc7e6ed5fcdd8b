package com.tm.mms.TeleMessageClientApp.utils.locationutils;

import android.location.Location;

/**
 * Told by LocationFetcher about new location fixes.
 */
public interface IlocationNotified {
	void notifyLocationChanged(Location location);

	/**
	 * Every location provider has been turned off.
	 */
	void notifyAllProvidersAreDisabled();
}
