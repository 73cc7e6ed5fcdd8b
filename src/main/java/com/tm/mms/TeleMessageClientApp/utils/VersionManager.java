/*
 * Runs one-time upgrade work when the installed app changes version. The constructor snapshots the
 * current package version code and the previously stored market and local version prefs. update()
 * then records the new market version, runs each local migration step newer than the stored local
 * version, and finally refreshes keystore keys if a migration asked for it.
 * replaceDataBasePassword() uses the same stored local version to move database encryption and
 * credentials forward, so it depends on that snapshot being taken before the local version pref is
 * rewritten.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.SplitMessageService;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;

public class VersionManager {
	
	private static final String TAG = "VersionManager";	
	/**
	 * Schema level written to localVersionPref once the migrations in updateLocalVersion have run;
	 * a stored value equal to it means nothing is left to migrate.
	 */
	private static final int LOCAL_VERSION = 12;

	private static final int eVersion1  = 1;
	private static final int eVersion2  = 2;
	private static final int eVersion3  = 3;
	private static final int eVersion4  = 4;
	private static final int eVersion5  = 5;
	private static final int eVersion6  = 6;
	private static final int eVersion7  = 7;
	private static final int eVersion8  = 8;
	private static final int eVersion9  = 9;
	private static final int eVersion10 = 10;
	private static final int eVersion11 = 11;
	private static final int eVersion12 = 12;
	private static final int eVersion13 = 13;

	
	/**
	 * Package versionCode of the running install; stays 0 if the package lookup fails.
	 */
	private int _marketVersion = 0;
	private int _oldMarketVersion = 0;
	private int _oldLocalVersion = 0;
	private boolean _isFirstTimeInstalled = false;
	
	public VersionManager(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			_marketVersion = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// A stored market version of -1 is taken to mean no previous install, which sets
		// _isFirstTimeInstalled below.
		_oldMarketVersion = PrefManager.getIntPref(context, R.string.marketVersionPref);
		// Defaults to 0 when absent, and 0 is treated everywhere as a fresh install with nothing
		// to migrate.
		_oldLocalVersion = PrefManager.getIntPref(context, R.string.localVersionPref, 0);
		
		if (_oldMarketVersion == -1) {
			_isFirstTimeInstalled = true;
		}
	}
	
	public boolean isFirstTimeInstalled() {
		return _isFirstTimeInstalled;
	}
	
	private void updateMarketVersion(Context context) {
		Log.d(TAG, "updating from market version " + _oldMarketVersion + " to " + _marketVersion);
		// Writes the current version code on first install or when it differs from the stored one,
		// so the pref always ends equal to _marketVersion.
		if (_oldMarketVersion == -1) {
			PrefManager.setIntPref(context, R.string.marketVersionPref, _marketVersion);
		}
		else {
			if (_marketVersion != _oldMarketVersion) {
				PrefManager.setIntPref(context, R.string.marketVersionPref, _marketVersion);
			}
		}
	}

	public void replaceDataBasePassword(Context context) {
		// A fresh install only initialises the credential store; the steps below apply to upgrades
		// and are gated on the version being migrated from.
		if (_oldLocalVersion == 0) {
			TMCredentialsStore.getInstance().loadFirstTime(context);
		} else {
			if (_oldLocalVersion < eVersion6) {
				com.tm.mms.TeleMessageClientApp.data.Log.deleteOldFiles(context);
			}

			if (_oldLocalVersion < eVersion5) {
				TMDatabaseHelper.getInstance(context).insertCipherMigrateToDatabase();
				TMMsgDatabaseHelper.getInstance(context).insertCipherMigrateToDatabase();
			}

			// When the keystore is available but not yet in use, credentials still kept in plain
			// prefs are copied into the credential store, and both databases are rekeyed with the
			// password the store then returns; nothing is rekeyed if no user name was saved.
			if (!PrefManager.getBooleanPref(context, R.string.use_key_store_key, false) && TMCredentialsStore.getInstance().useKeyStore()) {
				TMCredentialsStore.getInstance().loadFirstTimeSync(context);
				String userName = PrefManager.getStringPref(context, R.string.signin_username_key);
				String password = PrefManager.getStringPref(context, R.string.signin_password_key);

				if (!TextUtils.isEmpty(userName)) {
					TMCredentialsStore.getInstance().setUserName(context, userName);
					TMCredentialsStore.getInstance().setPassword(context, password);
					TMDatabaseHelper.getInstance(context).changeDataBasePassword(TMCredentialsStore.getInstance().password(context));
					TMMsgDatabaseHelper.getInstance(context).changeDataBasePassword(TMCredentialsStore.getInstance().password(context));
				}
			} else {
				String password = TMCredentialsStore.getInstance().password(context);
				// Only for upgrades from before version 2 with no stored password, on API 18
				// through 22, a password is taken from A2PUtils and both databases are created
				// anew with it.
				if ((_oldLocalVersion < eVersion2) && TextUtils.isEmpty(password) &&
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					password = A2PUtils.getA2PUtil(context);
					TMDatabaseHelper.getInstance(context).createNewDataBase(password);
					TMMsgDatabaseHelper.getInstance(context).createNewDataBase(password);
				}
			}
		}
	}

	private void updateLocalVersion(Context context) {
		Log.d(TAG, "updating from local version " + _oldLocalVersion + " to " + LOCAL_VERSION);
		// Each block below is cumulative: an old version of 7 runs the blocks for versions below
		// 8, 9, 10, 12 and 13, then stores 12. A stored 0 skips all blocks and only stores the
		// current level.
		if (_oldLocalVersion != LOCAL_VERSION) {
			if (_oldLocalVersion != 0) {
				// IS THIS AN UPGRADE, AND FROM WHICH VERSION?
				if (_oldLocalVersion < eVersion1) {
					BillingManager billingManager = new BillingManager(context);
					boolean isActivated = billingManager.isApplicationActivated();
					SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(context);
					String callBackNumberStr = _preferences.getString("pref_key_set_callback_number", "");
					
					if( isActivated && TextUtils.isEmpty(callBackNumberStr)){
						String userName =  billingManager.getUserName();
						boolean isValid = PhoneNumberUtils.isGlobalPhoneNumber(userName);
						// The activated user name becomes the callback number only if it passes
						// the global phone number check and has at least 10 characters.
						if (isValid && userName.length() > 9) {
	
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	
							editor.putString("pref_key_set_callback_number", userName);
	
							editor.commit();
						}
					}
				}
				
				if (_oldLocalVersion < eVersion2) {
				}

				if (_oldLocalVersion < eVersion3) {
					// The split service is restarted only when not limited to IP messaging and
					// reassembly is enabled.
					if (!CommonUtils.getInstance(context).onlyIpMessaing()) {
						boolean needSplitService = PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_enable_reassembly, false);
						if (needSplitService) {
							SplitMessageService.startService(TeleMessageAppBase.getTeleMessageAppContext(), 1);
						}
					}
				}
				
				if (_oldLocalVersion < eVersion4) {
                    Context appContext = TeleMessageApp.getTeleMessageAppContext();
                    String accountName = appContext.getString(R.string.account_name);
                    String accountType = appContext.getString(R.string.account_type);
                    // Null selection arguments are passed to clear the app account's contacts both
                    // from the local database and from the contacts table.
                    TmContacts.deleteContactsFromLocalDB(appContext, null, accountName, accountType, true);
                    TmContacts.deleteContactFromContactsTable(null);
				}

				if (_oldLocalVersion < eVersion7) {
					SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(context);
					String defaultValue = "content://settings/system/notification_sound";
					String ringtoneStr = _preferences.getString("pref_key_ringtone", defaultValue);
					// System sound is turned on only when the saved ringtone differs, ignoring
					// case, from the default notification sound URI; a missing pref equals that
					// default and gives false.
					PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_use_system_sound, !ringtoneStr.equalsIgnoreCase(defaultValue));
				}

				if (_oldLocalVersion < eVersion8) {
					PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_enable_popup_key, false);
				}
				
				if (_oldLocalVersion < eVersion9) {
					PrefManager.setStringPref(TeleMessageApp.getTeleMessageAppContext(), R.string.get_sync_op_marker, "");
				}
				
				if(_oldLocalVersion < eVersion10){
				}

				if (_oldLocalVersion < eVersion12) {
					PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_key_sms_turn_on, false);
				}

				if (_oldLocalVersion < eVersion13) {
					// This flag is what updateKey reads, so it must be set before updateKey runs.
					PrefManager.setBooleanPref(context, R.string.need_refresh_key, true);
				}
			}
			
			PrefManager.setIntPref(context, R.string.localVersionPref, LOCAL_VERSION);
		}
	}

	private void updateKey(Context context) {
		boolean needRefresh = PrefManager.getBooleanPref(context, R.string.need_refresh_key, false);
		// Key rotation needs both keystore support and the flag set by the local version
		// migration.
		if (TMCredentialsStore.getInstance().useKeyStore() && needRefresh) {
			TMCredentialsStore.getInstance().updateToNewKeys(context);
		}
	}
	
	/**
	 * Order matters: updateKey depends on the refresh flag written by updateLocalVersion. The
	 * method is synchronized so concurrent callers cannot interleave pref writes.
	 */
	public synchronized void update(Context context) { 
		updateMarketVersion(context);
		updateLocalVersion(context);
		updateKey(context);
	}
		
	/**
	 * For every key whose boolean pref reads as false, writes an explicit false so the key ends up
	 * stored; keys reading true are left untouched.
	 */
	public static void checkAndUpdate(Context context, int[] keys) {
		for (int key : keys) {
			if (!PrefManager.getBooleanPref(context, key)) {
				PrefManager.setBooleanPref(context, key, false);
			}
		}
    }
}
