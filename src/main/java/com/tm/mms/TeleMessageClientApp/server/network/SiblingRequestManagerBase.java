/*
 * Drives contact syncing with the server in pages: a sibling sync until a full sync is recorded,
 * then address-book operation fetches when groups are requested. inJob and jobAgain track whether
 * a request is outstanding and whether another pass was asked for meanwhile. Each finished pass
 * ends with a broadcast and a JobEvent on the default EventBus. Progress lives in preferences: the
 * full-sync flag and the sync and address-book markers.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.JobEvent;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import org.greenrobot.eventbus.EventBus;

public class SiblingRequestManagerBase implements ITMRequest
        {
public static final String allContacts = "CONTACTS_ALL";
public static final String singleContacts = "SINGLE_CONTACT";
public static final int SIBLING_ID = 444;
public static final int ADDRESS_BOOK_OPERATIONS_ID = 445;
public static boolean includeGroups = false;
private static final String TAG = "SiblingRequestManager";

private Context _context;
/**
 * True from the moment a request is sent until a callback reaches a final page or a failure; while
 * true, new calls to executeGetSiblingRequestIfNeeded only record jobAgain.
 */
private boolean inJob = false;
/**
 * Set when a sync is asked for while a request is outstanding; when the pass ends, true starts a
 * new pass with groups included instead of broadcasting.
 */
private boolean jobAgain = false;

public SiblingRequestManagerBase(Context c) {
        _context = c;
        }


public void executeGetSiblingRequest() {
        inJob = true;
        TMNetworkManager.getInstance().getSiblingsRequest(_context, this);
        }

public void executeGetAddressBookOperations() {
        inJob = true;
        TMNetworkManager.getInstance().getAddressBookOperations(_context, this);
        }

public void resetSiblingTime(){
        // Only when a full sync was recorded does it clear the sync marker and the flag, so the
        // next pass starts a fresh sibling sync.
        if (PrefManager.getBooleanPref(_context, R.string.pref_sibling_full_update_done, false)) {
                PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");
                PrefManager.setBooleanPref(_context, R.string.pref_sibling_full_update_done, false);
        }

}

/**
 * Cancels only when a request is outstanding, but always clears the marker and the full-sync flag.
 */
public void stopSibling(){
        if (inJob) {
                TMNetworkManager.getInstance().cancelRequest(_context, this);
                inJob = false;
                jobAgain = false;
        }

        PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");
        PrefManager.setBooleanPref(_context, R.string.pref_sibling_full_update_done, false);
}

public void executeGetSiblingRequestIfNeeded(boolean includeGroups) {

        boolean doSibling = PrefManager.getBooleanPref(_context, R.string.pref_sibling_update, FlavorConfig.instance().getSiblingDefault());

        //check if we are using Sibling
        if (doSibling) {
                boolean fullSyncDone = PrefManager.getBooleanPref(_context, R.string.pref_sibling_full_update_done, false);

                // Overwrites rather than ORs, so a later call with false drops an earlier pending
                // request for groups.
                if (inJob) {
                        jobAgain = includeGroups;
                } else if (!fullSyncDone) {
                        executeGetSiblingRequest();

                } else if (includeGroups) {
                        executeGetAddressBookOperations();
                }
        }
}

public void  sendJobEvent() {
        JobEvent event = new JobEvent();
        EventBus.getDefault().post(event);
        }

@Override
public void onSuccess(TMRequest request, Object obj) {
        // For both request kinds a result of 1000 fetches the next page at once, and any other
        // value ends the pass.
        int id = request.getID();
        if (id == SIBLING_ID) {
        int result = (int) obj;
        if (result != 1000) {
        PrefManager.setBooleanPref(_context, R.string.pref_sibling_full_update_done, true);
        /*Last sync page received: mark the full sync as done and
                     *clear the stored sync operations marker */

        PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");

        // Both branches reset the flags before acting. The follow-up
        // executeGetSiblingRequestIfNeeded therefore sees inJob false and, with the full-sync flag
        // now set, goes on to address-book operations.
        if (jobAgain) {
        inJob = false;
        jobAgain = false;
        executeGetSiblingRequestIfNeeded(true);

        } else {
        inJob = false;
        jobAgain = false;
        sendSiblingIntent();
        }

        } else {

        //Adding getSibling request
        Log.d(TAG, "execute getSiblingsRequest");
        // The broadcast and JobEvent also go out for each intermediate page, before the next page
        // is requested.
        sendSiblingIntent();
        executeGetSiblingRequest();
        }

        } else if (id == ADDRESS_BOOK_OPERATIONS_ID) {
        int infoSize = (int) obj;
        // Intermediate address-book pages request the next page without any broadcast.
        if (infoSize == 1000) {
        //Adding getAddressBookOperations request
        executeGetAddressBookOperations();
        } else {
        if (jobAgain) {
        jobAgain = false;
        inJob = false;
        executeGetSiblingRequestIfNeeded(true);
        } else {
        inJob = false;
        jobAgain = false;
        sendContactIntent();
        }

        }
        }
        }

@Override
public void onFailure(TMRequest request, Object res) {
        // Reset first so the retry below can start a new request.
        inJob = false;
        jobAgain = false;

        int id = request.getID();
        int result = -1;
        if (res instanceof Integer) {
        result = (Integer) CommonUtils.uncheckedCast(res);
        }
        if (id == SIBLING_ID) {
        if (result == 58) {
        PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");
        }
        } else if (id == ADDRESS_BOOK_OPERATIONS_ID) {
        if (result == 50) {
        if (!TextUtils.isEmpty(PrefManager.getStringPref(_context, R.string.get_address_book_op_marker, ""))) {
        PrefManager.setStringPref(_context, R.string.get_address_book_op_marker, "");
        // Retries only when a marker was stored and clears it first, so a repeat of the same
        // failure does not retry again.
        executeGetSiblingRequestIfNeeded(true);
        }

        }
        }
        // Sent on every failure, including those that trigger a retry.
        sendJobEvent();
        }

private void sendSiblingIntent() {
        Intent syncDoneIntent = new Intent("com.tm.mms.SYNC_SIBLING_COMPLETE");
        _context.sendBroadcast(syncDoneIntent);
        sendJobEvent();
        }

private void sendContactIntent() {
        Intent updateIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
        updateIntent.putExtra("EXTRA", IActivity.CONTACTS_CHANGE);
        TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(updateIntent);
        sendJobEvent();
        }

public static boolean getSiblingWasDone(Context context) {

        // True once any last-update time is stored; the default of -1 reads as never done.
        long lastUpdate = PrefManager.getLongPref(context, R.string.pref_last_sibling_update, -1L);
        return lastUpdate > -1L;
        }

        }
