package com.tm.mms.TeleMessageClientApp.airwatch;

/**
 * Restrictions that a device management console sets for the app. No console is connected, so
 * nothing is restricted.
 */
public class AWData {

	private static AWData _instance;

	private boolean _networkDisabled = false;

	private AWData() {
	}

	public static synchronized AWData getInstance() {
		if (_instance == null) {
			_instance = new AWData();
		}
		return _instance;
	}

	/**
	 * True when the app may not use the network; TMRequest then fails with ERROR_NOT_ALLOWED.
	 */
	public boolean isNetworkDisabled() {
		return _networkDisabled;
	}
}
