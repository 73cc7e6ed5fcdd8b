/*
 * Subclass of SyncAccountsServiceBase whose work handler, start method, network callbacks, lookup
 * helpers and database writers have empty bodies or fixed results. Work handled by it therefore
 * does nothing, and its callbacks ignore results. Its private methods do not override the base
 * class's private methods of the same names, so the base code keeps calling its own versions. Its
 * static startService hides the base one whenever it is called through this class's name.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncAccountsService extends SyncAccountsServiceBase {

        @Override
        protected void onHandleWork(Intent intent) {

        }

        public static void startService(Context context) {

        }

        private void handleOperation(int operation, Object extraParams) {

        }

        private HashMap<String, Long> getTMContactsMap() {
            return new HashMap<String, Long>();
        }

        private boolean isExist(String phone) {
            return false;
        }

        private void onFinished() {

        }

        @Override
        public void onSuccess(TMRequest request, Object res) {
        }

        @Override
        public void onFailure(TMRequest request, Object res) {
        }

        public static void SyncContactsIfNeeded(Context _context) {

        }

    /**
     * Stores the device clock time in milliseconds, not the server time that the base class's
     * version records.
     */
    private void updateLastTimeOfSync() {
        long currentTime = System.currentTimeMillis();
        PrefManager.setLongPref(this, R.string.pref_last_syncaccount_update, currentTime);
    }

    private synchronized void writeContactsToDB(ArrayList<TMContactObject> contactObjects) {

    }

        private void writeContactToDB(TMContactObject contactObject) {

        }
}
