/*
 * Starts the application: onCreate records the instance, runs the base setup, then initCaches.
 * initCaches configures the databases, loads preference defaults, initializes shared caches and
 * helpers, and starts one of two TTL services. It works only through the static _instance, so it
 * must run after that field is set. When IP messaging is supported, it also fetches server time
 * and applies one-time default changes. For a signed-in user it then retries pending messages and,
 * if no own phone number is stored, looks one up.
 */
package com.tm.mms.TeleMessageClientApp;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.drm.DrmUtils;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.layout.LayoutManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.ttl.TTLService;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ContactInfoCache;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.DraftCache;
import com.tm.mms.TeleMessageClientApp.utils.RateController;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;
import com.tm.mms.TeleMessageClientApp.utils.VersionManager;

public class TeleMessageApp extends TeleMessageAppBase{

	@Override
	public void onCreate() {
		
		// Assigned before super.onCreate() so that any code reached from the base setup that reads
		// the static field sees this object rather than null.
		_instance = this;		
		
		super.onCreate();  
		// Set to true on every launch, overwriting whatever value was stored earlier.
		PrefManager.setBooleanPref(_instance, R.string.show_once, true);
		
	    initCaches();
	    // The phone-book groups are read when the groups screen first opens.
	    ContactsGroupsDataManager.getInstance().init();
	    
	}

	public static void  initCaches(){

		VersionManager vm = new VersionManager(_instance);

		String a2p = A2PUtils.getA2PUtil(TeleMessageApp.getTeleMessageAppContext());

		// Both database helpers get the same a2p value, and this happens before the password
		// replacement and the later file-to-database move.
		TMMsgDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(a2p);
		TMDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(a2p);

		vm.replaceDataBasePassword(_instance);

		// Skipped on a first install; otherwise checkAndUpdate gets the keys whose stored values
		// may need updating, here only the popup setting.
		if (vm.isFirstTimeInstalled() == false) {
			// not first time run, check need to do something on update, like
			// change defaults
			int[] keys = { R.string.pref_enable_popup_key };
			VersionManager.checkAndUpdate(_instance, keys);

		}
		
		// With readAgain set to true each screen's defaults are read on every start, but Android
		// only writes values for keys that have no stored value yet, so earlier user choices are
		// kept.
		PreferenceManager.setDefaultValues(_instance, R.xml.customstyle_pref_screen, true);					
		PreferenceManager.setDefaultValues(_instance, R.xml.advanced_pref_screen, true);
		PreferenceManager.setDefaultValues(_instance, R.xml.emgreminder_pref_screen, true);
		PreferenceManager.setDefaultValues(_instance, R.xml.messages_prefs_screen, true);
		PreferenceManager.setDefaultValues(_instance, R.xml.notification_pref_screen, true);
		PreferenceManager.setDefaultValues(_instance, R.xml.storage_pref_screen, true);

		     // The IP messaging flag picks which main and popup screen defaults are loaded; the
		     // two pairs are never both loaded in one run.
		     if(CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getSupportIpMessaging()){

				PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main_ip, true);
				PreferenceManager.setDefaultValues(_instance, R.xml.popup_pref_screen_ip, true);

			} else {

				PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main_sem, true);
				PreferenceManager.setDefaultValues(_instance, R.xml.popup_pref_screen_sem, true);

			}
	
		
		UriChooser.setContext(_instance);

		AndroidFlavorUtils.checkAndSetMotorolaFlavor(_instance);

		// The logger instance is created here, so the Log.v call below and the later steps can log
		// through it.
		Log.createInstance(_instance);
		Log.v("TeleMessageAppBase", "-----------------------start appliaction--------------------");


		MmsConfig.init(_instance);

		ContactInfoCache.init(_instance);
		Contact.init(_instance);
		DraftCache.init(_instance);
		DownloadManager.init(_instance);
		RateController.init(_instance);
		DrmUtils.cleanupStorage(_instance);
		LayoutManager.init(_instance);
		SmileyParser.init(_instance);

		moveFromFileToDB();

		
		// An empty stored base_url, which is also the fallback when none is stored, leaves the
		// base URL in Definitions unchanged.
		String baseUrl = PrefManager.getStringPref(_instance, R.string.base_url, "");
		if (!baseUrl.equals(""))
			Definitions.setBaseUrl(baseUrl);
	
		// Exactly one of the two TTL services is started, chosen by the same IP messaging flag as
		// the preference screens.
		if (!CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getSupportIpMessaging())
			TTLService.startService(_instance);
		else
			TTLServiceIP.startService(_instance);

		vm.update(_instance);
		
		if(CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getSupportIpMessaging()){

		ServerTimeManager.get(_instance);

		
				boolean change_default_values = PrefManager.getBooleanPref(_instance ,
						R.string.pref_change_default_value, false);

				// The flag is stored before changeDefaultValues runs, so the change is attempted
				// at most once, even if that call does not finish.
				if (!change_default_values) {
					// first run of the ip flavour: change the default values once

					PrefManager.setBooleanPref(_instance, R.string.pref_change_default_value, true);

					changeDefaultValues();

				}
			boolean checkIfSignup = PrefManager.getBooleanPref(_instance, R.string.signin_is_activated_key, false);
			
			// Only for a signed-in user: pending messages are retried, then user details are
			// requested when no own phone number is stored.
			if (checkIfSignup) {
				TMRequestRetrier.retryAllMessageOnStart(_instance, true);

				if (TextUtils.isEmpty(PrefManager.getStringPref(_instance, R.string.my_phone_number, ""))) {

					TMNetworkManager.getInstance().TMGetUserDetails(_instance, new ITMRequest() {

								@Override
								public void onSuccess(TMRequest request, Object obj) {

									Log.d("USER details", "success ; " + PrefManager.getStringPref(_instance, R.string.my_phone_number));

								}

								// On failure the number the user typed in is copied into
								// my_phone_number, so a later start skips this lookup when that
								// number is not empty.
								@Override
								public void onFailure(TMRequest request, Object obj) {
									String myInsertPhone = PrefManager.getStringPref(_instance, R.string.phone_number_from_user);

									PrefManager.setStringPref(_instance, R.string.my_phone_number, myInsertPhone);

									Log.d("USER details", "faild ; ");
								}
							});
				}
			}
	  }
	}
}
