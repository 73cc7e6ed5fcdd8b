/*
 * Handles the user-status-changed broadcast by clearing local data for a deleted or suspended
 * account and telling the user. Billing storage is cleaned for every such broadcast before the
 * status is checked, and then only DELETED or SUSPENDED go on. DELETED resets server settings and
 * removes all conversation rows and stored outgoing files; SUSPENDED turns off PIN enforcement.
 * The result is broadcast as SETTINGS_CHANGED when the app is in the foreground, or saved as a
 * preference flag otherwise.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.BillingDataStorage;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class UserStatusChangedReceiver extends BroadcastReceiver {
    public final static String USER_STATUS_CHANGED = "com.tm.mms.userStatusChanged";
    public final static String TAG = "UserStatusChangedReceiver";
    public  static final String NEW_STATUS_KEY = "newStatus";


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The action match ignores case; any other action is only logged.
        if(action != null && action.equalsIgnoreCase(USER_STATUS_CHANGED)){

            Log.e(TAG, "onReceive: Received " + USER_STATUS_CHANGED);

            Log.e(TAG, "onReceive: Cleaning BillingDataStorage");
            BillingDataStorage bds = new BillingDataStorage( context );
            // Runs before the status check, so billing data is cleared even when the status turns
            // out to be ACTIVE or missing.
            bds.cleanDataStorage(context);



            // -1 stands for a missing extra; like ACTIVE (0), it stops here with no further
            // change.
            int statusID = intent.getIntExtra(NEW_STATUS_KEY, -1);
            if(statusID != UserStatus.DELETED.getID() &&
               statusID != UserStatus.SUSPENDED.getID() ){

                Log.e(TAG, "onReceive: statusID is wrong, should be DELETED or SUSPENDED, statusID: " + statusID);

                return;
            }


            int eventID;
            TMFileManager tmFileManager;
            if(statusID == UserStatus.DELETED.getID()){
                Log.e(TAG, "onReceive: Prefroming DELETE");
                ServerSettings.getInstance(context).ResetSettings(context);	//delete user's settings
                //delete the user's thread list from the DB
                Uri uri = UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI;
                // Null selection and arguments delete every conversation row behind this URI.
                SqliteWrapper.delete(context, context.getContentResolver(), uri, null, null);

                //delete all the previous on-making pictures and files to be sent by the user
                tmFileManager = new TMFileManager();
                tmFileManager.deleteStorgeFiles(context);
                // The eventID becomes the EXTRA payload of the broadcast below, or picks the
                // preference flag when the app is in the background.
                eventID = 6;
            }else /*statusID == UserStatus.SUSPENDED*/{
                Log.e(TAG, "onReceive: Prefroming SUSPEND");
                ServerSettings.getInstance(context).setEnforcePINCode(context,false); //reset PIN code
                eventID = 5;
            }

            if (ActivityHelper.isAppOnForeground){
                Log.d(TAG, "App is onForeGround, show user is not active pop-up");
                Intent settingsIntent = new Intent ("com.tm.mms.SETTINGS_CHANGED");
                settingsIntent.putExtra("EXTRA", eventID);
                context.sendBroadcast(settingsIntent);
            }else {
                Log.d(TAG, "App is on background, Set not active pop-up flag");
                // Picks the flag by eventID: 6 sets show_user_deleted_pop_up, and any other value
                // sets show_user_suspended_pop_up.
                PrefManager.setBooleanPref(context, (eventID == 6 ? R.string.show_user_deleted_pop_up: R.string.show_user_suspended_pop_up), true);
            }
        }
        else{
            Log.e(TAG, "onReceive: Unknown operation");
        }

    }

    /**
     * The ids are what the newStatus int extra is compared against; onReceive takes no action for
     * ACTIVE.
     */
    public enum UserStatus{
        ACTIVE(0),
        SUSPENDED(1),
        DELETED(2);

        private int id;
        UserStatus(int id){
            this.id = id;
        }
        public int getID(){
            return id;
        }
    }
}
