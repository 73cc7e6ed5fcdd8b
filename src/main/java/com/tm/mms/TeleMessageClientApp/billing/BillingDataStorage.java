/*
 * Keeps the sign-in user name, password and activation flag in memory, loaded once from
 * TMCredentialsStore and preferences at construction. Each setter updates its field and writes the
 * new value through to the same store. The authentication timestamps are not cached and go
 * straight to preferences.
 */
package com.tm.mms.TeleMessageClientApp.billing;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

public class BillingDataStorage {

	private String _userName;
	private String _password;
	private boolean _isAppActivated = false;

	public BillingDataStorage(Context context) {

		_userName = TMCredentialsStore.getInstance().userName(context);
		_password = TMCredentialsStore.getInstance().password(context);
		_isAppActivated = PrefManager.getBooleanPref(context, R.string.signin_is_activated_key, false);
	}

	/**
	 * Returns the value cached at construction or last set through this object; the context is
	 * unused, so changes other code makes to the store are not seen.
	 */
	public String getPassword(Context context) {
		return _password;
	}

	public String getUserName(Context context) {
		return _userName;
	}

	public boolean getIsAppActivated(Context context) {

		return _isAppActivated;
	}

	public void setPassword(Context context, String password) {
		_password = password;
		TMCredentialsStore.getInstance().setPassword(context,_password);
	}

	public void setUserName(Context context, String userName) {
		_userName = userName;
		TMCredentialsStore.getInstance().setUserName(context, _userName);
	}

	public void setAppActivated(Context context, boolean isActivated) {
		_isAppActivated = isActivated;
		PrefManager.setBooleanPref(context, R.string.signin_is_activated_key, isActivated);
	}

	public void setLastAuthenticationSuccess(Context context, long timeInMilli) {
		PrefManager.setLongPref(context, R.string.signin_last_authentication_success_key, timeInMilli);
	}

	/**
	 * Returns 0 when no success time has been stored; the failure time below follows the same
	 * rule.
	 */
	public long getLastAuthenticationSuccess(Context context) {
		return PrefManager.getLongPref(context, R.string.signin_last_authentication_success_key, 0);
	}

	public void setLastAuthenticationFailure(Context context, long timeInMilli) {
		PrefManager.setLongPref(context, R.string.signin_last_authentication_failure_key, timeInMilli);
	}

	public long getLastAuthenticationFailure(Context context) {
		return PrefManager.getLongPref(context, R.string.signin_last_authentication_failure_key, 0);
	}

	/**
	 * Clears the password in both the credentials store and the SMS password preference, marks the
	 * app not activated and hides the password. The user name is kept, and this object's cached
	 * activation flag keeps its old value.
	 */
	public void cleanDataStorage(Context context ){
		_password = null;
		TMCredentialsStore.getInstance().setPassword(context,_password);
		PrefManager.setStringPref(context, R.string.signin_sms_password_key, _password);
		PrefManager.setBooleanPref( context, R.string.signin_is_activated_key, false);
		PrefManager.setBooleanPref( context, R.string.show_password_key, false);
	}


}
