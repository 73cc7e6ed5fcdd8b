/*
 * Syncs the phone's contacts with the messaging service in two queued job steps. startService
 * queues a RequestContactsState job: it adds the app's account and, with READ_CONTACTS, sends
 * every phone number in a discovery request. onSuccess queues a ResolveContactsState job with the
 * server's answer, which is written into the phone book before the run finishes. onFinished wakes
 * a thread waiting on syncIndicator, marks the first sync done, broadcasts completion and clears
 * the in-progress flag that startService checks.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TableTMContacts;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SyncAccountsServiceBase extends JobIntentService implements ITMRequest {

    /**
     * JobIntentService expects one job ID per service class, so every enqueue here uses 1900.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncAccountsServiceBase.class, 1900, work);
    }

    /**
     * Operation codes carried in the SyncAccountService_OPERATION extra. An absent extra reads as
     * 0, which matches no case and does nothing.
     */
    public static final int RequestContactsState   = 1;
    public static final int ResolveContactsState   = 2;


    public static final String SyncAccountService_OPERATION    = "sync_account_operation";
    public static final String SyncAccountService_EXTRA        = "sync_account_extra";

    /**
     * Monitor object: onFinished calls notify on it so that a thread waiting on it can continue.
     */
    public static final Object syncIndicator = new Object();
    /**
     * Static, so a startService call made while a run is pending is dropped; only onFinished
     * clears it.
     */
    private static boolean mAccountSyncInJob = false;

    public String mAccountName;
    public String mAccountType;

    @Override
    protected void onHandleWork(Intent intent) {
        // Account name and type are loaded from resources before the operation runs, because
        // createTelemessageAccount needs them.
        mAccountName  = getString(R.string.account_name);
        mAccountType = getString(R.string.account_type);
        handleOperation(intent.getIntExtra(SyncAccountService_OPERATION, 0), intent.getSerializableExtra(SyncAccountService_EXTRA));
    }

    public static void startService(Context context) {
        Log.d("SyncAccountsServiceBase", "startService");
        // For example, two calls in a row queue one job, because the second call finds the flag
        // already true.
        if (!mAccountSyncInJob) {
            mAccountSyncInJob = true;
            Intent i = new Intent(context, SyncAccountsService.class);
            i.putExtra(SyncAccountsServiceBase.SyncAccountService_OPERATION, RequestContactsState);
            enqueueWork(context, i);
        }
    }

    private void handleOperation(int operation, Object extraParams) {
        Log.d("SyncAccountsServiceBase", "handleOperation");
        switch (operation) {
            case RequestContactsState:
                // The account is added before the permission check, so it exists even when
                // contacts cannot be read. addAccountExplicitly returns false for an account that
                // already exists, so repeated runs leave a single account.
                createTelemessageAccount();

                if (CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
                    getTelemessageContactsFromServer();
                } else {
                    // Without the permission, the run ends at once with no server request and no
                    // stored sync time.
                    onFinished();
                }
                break;
            case ResolveContactsState:
                // The extra is the HashSet that onSuccess attached, read through an unchecked
                // cast.
                HashSet<String> telemessageContactsFronServer = CommonUtils.uncheckedCast(extraParams);
                if (CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
                    TmContacts.getInstance(this).syncTeleMessageContactsToPhoneBook(telemessageContactsFronServer);

                }
                // Reset and finish run even without the permission. This path is the only one that
                // stores a sync time, so a failed discovery makes the next syncContactsIfNeeded
                // try again.
                TmContacts.reset();
                onFinished();
                updateLastTimeOfSync();
                break;
        }
    }

    private void createTelemessageAccount() {
        AccountManager accountManager = AccountManager.get(this);
        Account account = new Account(mAccountName, mAccountType);
        accountManager.addAccountExplicitly(account, "", null);
    }

    private void getTelemessageContactsFromServer() {
        // The set drops repeated numbers: a number saved under two contacts is sent once, but the
        // same number written in two formats is sent twice.
        HashSet<String> phones = new HashSet<String>();
        // Fetch all phone numbers
        Cursor cursor = SqliteWrapper.query(SyncAccountsServiceBase.this, getContentResolver(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        // A null cursor leaves the set empty, and the empty list is still sent.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                phones.add(phoneNumber);
            }
            cursor.close();
        }
        List<String> nativePhonesList = new ArrayList<String>(phones);
        Log.d("SyncAccountsServiceBase", "getTelemessageContactsFromServer");
        // The reply comes back through onSuccess or onFailure on this object.
        TMNetworkManager.getInstance().discoveryRequest(getApplicationContext(), this, nativePhonesList);
    }

    private void onFinished() {
        // notify wakes at most one waiting thread, and it must run while holding syncIndicator's
        // lock, or it throws IllegalMonitorStateException.
        synchronized (syncIndicator) {
            Log.d("tmessages","end sync contacts");
            syncIndicator.notify();
            // Set on the first finished run, including runs that failed or lacked the permission.
            if(!PrefManager.getBooleanPref(this, R.string.account_sync_done, false)){
                PrefManager.setBooleanPref(this, R.string.account_sync_done, true);
            }

            Intent syncDoneIntent = new Intent("com.tm.mms.SYNC_ADAPTER_COMPLETE");
            sendBroadcast(syncDoneIntent);

            SiblingRequestManager.getInstance(this).executeGetSiblingRequestIfNeeded(false);
            // Cleared last, inside the lock, so that a later startService can queue work again.
            mAccountSyncInJob = false;
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object res) {
        // The set travels as a Serializable intent extra, and resolving it happens in a separate
        // queued job.
        HashSet<String> contactsWithTelemessageFromServer = CommonUtils.uncheckedCast(res);

        Intent i = new Intent(this, SyncAccountsService.class);
        i.putExtra(SyncAccountService_OPERATION, ResolveContactsState);
        i.putExtra(SyncAccountService_EXTRA, contactsWithTelemessageFromServer);
        enqueueWork(this, i);

    }

    @Override
    public void onFailure(TMRequest request, Object res) {
        Log.e("tmMessages", "discovery request failed");
        // Failure ends the run without storing a sync time.
        onFinished();
    }

    public static void syncContactsIfNeeded(Context context){

        // -1 means no sync time has ever been stored.
        long lastUpdate = PrefManager.getLongPref(context, R.string.pref_last_syncaccount_update, -1);

        long currentTime = ServerTimeManager.get(context).getAsyncServerTime();


        //11H
        long MinTimeDiffBeforeUpdate = 60*60*1000*11;
        // For example, a last sync at 1,000,000 and now 40,700,000 differ by 39,700,000, which is
        // over the limit, so a sync starts. A difference of exactly 39,600,000 does not start one.
        if(lastUpdate == -1 || ((currentTime - lastUpdate) > MinTimeDiffBeforeUpdate)) {
            Log.d("SyncAccountService", "execute SyncAccountService,  currentTime: " + currentTime + ",  lastUpdate: " + lastUpdate);
            // This is the static startService declared in SyncAccountsService, which hides the one
            // in this class, so the subclass version runs.
            SyncAccountsService.startService(context);
        }
    }

    private void updateLastTimeOfSync() {
        // Uses server time, the same clock that syncContactsIfNeeded compares against.
        long currentTime = ServerTimeManager.get(this).getAsyncServerTime();
        PrefManager.setLongPref(this, R.string.pref_last_syncaccount_update, currentTime);
    }

    private void writeContactToDB(TMContactObject contactObject) {

        // Initial capacity 8 matches the eight values put below.
        ContentValues cv = new ContentValues(8);

        cv.put("first_name", contactObject.get_firstName());
        cv.put("last_name", contactObject.get_lastName());
        cv.put("email", contactObject.get_email());

        cv.put("mobile", contactObject.get_mobile());
        // For example, first name "Ann" and last name "Lee" give "Ann Lee"; a null part becomes
        // the text "null".
        cv.put("display_name", contactObject.get_firstName() + " " + contactObject.get_lastName());

        cv.put("contact_type", TableTMContacts.TM_CONTACT_TYPE_LOCAL_DB);

        cv.put("local_raw_id", contactObject.getLocalContactDataId());
        cv.put("local_data_id", contactObject.getLocalContactRawId());


        // The insert result is only logged, through its toString.
        Log.d("writeContactToDB", SqliteWrapper.insertFixed(getBaseContext(),
                getBaseContext().getContentResolver(),
                TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                cv).toString());
    }
}
