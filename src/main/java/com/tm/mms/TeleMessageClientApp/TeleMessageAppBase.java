/*
 * Application subclass that stores itself in a static instance when created and, on Android 8.0
 * and later, registers a silent, high-importance notification channel. The static initCaches
 * depends on that instance. It opens the database helpers with a key, applies version checks and
 * preference defaults, and initializes the app-wide helpers and caches. It then starts the TTL
 * service that matches the IP-messaging setting. When IP messaging is supported and the user is
 * activated, it also schedules a periodic contacts sync, retries messages, requests sibling data
 * and fetches any missing user details.
 */
package com.tm.mms.TeleMessageClientApp;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMNonSecureDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.drm.DrmUtils;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.layout.LayoutManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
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
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;
import com.tm.mms.TeleMessageClientApp.utils.VersionManager;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

public class TeleMessageAppBase extends MultiDexApplication {

    public static final String TAG = "TeleMessageAppBase";
    /**
     * Set in onCreate before anything else runs; every static method here reads it, so calling
     * them before the application is created gets null.
     */
    protected static TeleMessageAppBase _instance;
    /**
     * Content authority of the contacts provider; the periodic sync in initCaches is registered
     * against it for the app's own account.
     */
    public static final String AUTHORITY = "com.android.contacts";
    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long SYNC_INTERVAL_IN_MINUTES = 12L * 60L;
    /**
     * In seconds, as addPeriodicSync expects: 12 * 60 minutes * 60 = 43200 seconds, twelve hours.
     */
    public static final long SYNC_INTERVAL = SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;
    /**
     * The notification channel made at start; IdleService's foreground notification uses it too.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "TeleMessageClientApp.notification_id";

    @Override
    public void onCreate() {

        // Assigned before super.onCreate and channel creation because createNotificationChannel
        // reads the static instance rather than this.
        _instance = this;

        super.onCreate();

        createNotificationChannel();
    }

    /**
     * On older API levels this does nothing; the channel name and its description text both come
     * from the app label resource.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = _instance.getString(R.string.app_label);
            String description = name.toString();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this

            NotificationManager notificationManager =_instance.getSystemService(NotificationManager.class);

            // Sound and vibration have to be cleared here, before createNotificationChannel, for
            // notifications on this channel to be silent.
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Static and dependent on _instance from onCreate; onCreate does not call it, so its caller
     * must run it after the application has been created.
     */
    public static void initCaches() {
        VersionManager vm = new VersionManager(_instance);
        String key  = ""; // stays empty when the key store is used
        // The key comes from A2PUtils only when the credentials store does not use the key store,
        // and the same key goes to both the message and the main database helpers.
        if(TMCredentialsStore.getInstance().useKeyStore()==false)
            key = A2PUtils.getA2PUtil(TeleMessageAppBase.getTeleMessageAppContext());
        TMMsgDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(key);
        TMDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(key);
        TMNonSecureDatabaseHelper.getInstance(getTeleMessageAppContext());
        vm.replaceDataBasePassword(_instance);
        // An upgrade re-checks the popup preference through checkAndUpdate; a fresh install
        // instead sets show_once through firstTimeInstalled, which subclasses may override.
        if(!vm.isFirstTimeInstalled()){
            int [] res = {R.string.pref_enable_popup_key};
            VersionManager.checkAndUpdate(_instance, res);
        }else{
            _instance.firstTimeInstalled();
        }

        // pref initialization to use default values we set
        PreferenceManager.setDefaultValues(_instance, R.xml.customstyle_pref_screen, true);
        // With readAgain true the defaults are re-read on every call, but setDefaultValues only
        // fills keys that have no stored value, so values the user already chose are kept.
        PreferenceManager.setDefaultValues(_instance, R.xml.advanced_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.emgreminder_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.messages_prefs_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.notification_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.storage_pref_screen, true);

        //IP messaging pref new screens
        PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main_ip, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.popup_pref_screen_ip, true);
        UriChooser.setContext(_instance);
        AndroidFlavorUtils.checkAndSetMotorolaFlavor(_instance);
        Log.createInstance(_instance); // a very early init
        Log.v(TAG, "-----------------------start application--------------------");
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

        // if we have a base url from prefs use it
        String base_url = PrefManager.getStringPref(_instance, R.string.base_url, "");
        // An empty stored URL leaves Definitions' own base URL unchanged; any other value replaces
        // it before the services below are started.
        if (! base_url.equals(""))
            Definitions.setBaseUrl(base_url);

        WebRtcHelper.updateServerKamaellioUrl(_instance);

        // Exactly one TTL service is started: TTLService without IP messaging support,
        // TTLServiceIP with it.
        if(!CommonUtils.getInstance(getTeleMessageAppContext()).getSupportIpMessaging()) {
            TTLService.startService(_instance);
        } else {
            TTLServiceIP.startService(_instance);
        }

        vm.update(_instance);
        if(CommonUtils.getInstance(getTeleMessageAppContext()).getSupportIpMessaging()){
            ServerTimeManager.get(_instance);
            // The flag is written before changeDefaultValues runs and persists, so the default
            // overrides are applied once rather than on every start.
            if (!PrefManager.getBooleanPref(_instance, R.string.pref_change_default_value, false)) {
                PrefManager.setBooleanPref(TeleMessageAppBase._instance, R.string.pref_change_default_value, true);
                TeleMessageAppBase.changeDefaultValues();
            }
            boolean isActivated = PrefManager.getBooleanPref(_instance, R.string.signin_is_activated_key, false);
            if (isActivated) {// is a case that both sms and ip are deactivated
                // In that case the SMS preference is forced off and setOnlyIpMessaing switches the
                // app to IP-only messaging.
                if (CommonUtils.isAbsurdCase(_instance)) {
                    PrefManager.setBooleanPref(_instance, R.string.pref_key_sms_turn_on, false);
                    CommonUtils.getInstance(_instance).setOnlyIpMessaing(null,true);
                }



                Context appContext = TeleMessageApp.getTeleMessageAppContext();
                Account account = new Account(appContext.getString(R.string.account_name),
                        appContext.getString(R.string.account_type));



                // A periodic sync is added only when none is pending or running for this account,
                // so a start during an ongoing sync does not register it again.
                if ( ! (ContentResolver.isSyncPending( account, AUTHORITY) || (ContentResolver.isSyncActive(account, AUTHORITY))) ) {
                    ContentResolver.setIsSyncable(account, AUTHORITY, 1);
                    Log.d("tmessages", "request sync in "+SYNC_INTERVAL+" seconds");
                    ContentResolver.addPeriodicSync(account, TeleMessageAppBase.AUTHORITY, Bundle.EMPTY, SYNC_INTERVAL);
                }

                TMRequestRetrier.retryAllMessageOnStart(_instance,true);
                SiblingRequestManager siblingReq = SiblingRequestManager.getInstance(_instance);
                siblingReq.executeGetSiblingRequestIfNeeded(false);

                // User details are requested when the own phone number is unknown; on failure the
                // number the user typed is stored as the own number as a fallback.
                if(TextUtils.isEmpty(CommonUtils.getMyNum())) {
                    TMNetworkManager.getInstance().TMGetUserDetails(_instance, new ITMRequest() {
                        @Override
                        public void onSuccess(TMRequest request, Object res) {
                            Log.d("USER details", "success ; " + PrefManager.getStringPref(TeleMessageAppBase._instance, R.string.my_phone_number));
                        }

                        @Override
                        public void onFailure(TMRequest request, Object res) {
                            String numberFromUser = PrefManager.getStringPref(TeleMessageAppBase._instance, R.string.phone_number_from_user);
                            PrefManager.setStringPref(TeleMessageAppBase._instance, R.string.my_phone_number, numberFromUser);
                            Log.d("USER details", "faild ; " );
                        }
                    });
                }
                // Runs independently of the request above, so two user-details requests can be in
                // flight when both the number and the email or first name are missing.
                fillUserDetailsIfNeed();
            }
        }
    }


    protected void firstTimeInstalled() {
        PrefManager.setBooleanPref(_instance, R.string.show_once,true);
    }

    /**
     * The first two overrides go through PrefManager; checked_message_limits is written by raw key
     * to the default SharedPreferences, and commit writes it synchronously.
     */
    protected static void changeDefaultValues(){
        PrefManager.setBooleanPref(_instance, R.string.pref_key_reassembly_sms,false);
        PrefManager.setStringPref(_instance, R.string.pref_key_message_display_contact_picture_setting,"1");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_instance);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean("checked_message_limits", true);
        prefEditor.commit();
    }

    /**
     * The completion flag is a string, and a missing flag counts as "false". It becomes "true"
     * only after moveFileInformationIntoDB returns, so a move that throws is attempted again on
     * the next call.
     */
    public static void moveFromFileToDB() {
        //move data from File to DB
        if (PrefManager.getStringPref(_instance, R.string.pref_key_is_storage_transition_to_db_completed, "false").equalsIgnoreCase("false")) {
            TMDatabaseHelper.getInstance(_instance).moveFileInformationIntoDB(_instance);
            PrefManager.setStringPref(_instance, R.string.pref_key_is_storage_transition_to_db_completed, "true");
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on production devices, so this
        // cleanup cannot be relied on; initCaches also cleans DRM storage at start.
        DrmUtils.cleanupStorage(this);
    }
    public static void fillUserDetailsIfNeed(){
        // A request is sent when either the email or the first name is empty; failure only logs,
        // leaving the stored values as they were.
        if (CommonUtils.getMyEmail().isEmpty() || CommonUtils.getMyFirstName().isEmpty()) {
            TMNetworkManager.getInstance().TMGetUserDetails(_instance, new ITMRequest() {
                @Override
                public void onSuccess(TMRequest request, Object res) {
                    Log.d("USER details", "success ; " + PrefManager.getStringPref(TeleMessageAppBase._instance, R.string.my_phone_number));
                }

                @Override
                public void onFailure(TMRequest request, Object res) {
                    Log.d("USER details", "failed ; " );
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards configuration changes to the layout manager that initCaches initializes.
        LayoutManager.getInstance().onConfigurationChanged(newConfig);
    }


    /**
     * Returns null until onCreate has run.
     */
    public static Context getTeleMessageAppContext() {
        return _instance;
    }


}
