/*
 * Tracks whether a phone number has IP capability, using three layers: a process-wide in-memory
 * map, a content-provider table, and a network discovery request. sendDiscoveryRequestIfNeeded
 * checks the map first, then the table, which also fills the map. If the result found is older
 * than fifteen minutes, or no result exists, it sends a request. Each entry queues its listeners
 * until onSuccess or onFailure calls onResult, which notifies the listeners and then clears them.
 * A successful result is written back to the table, and the number is also added to the TM
 * contacts table when it belongs to a local contact not yet marked there.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ContactCapability implements ITMRequest {
    public static final String TAG = "ContactCapability";
	/**
	 * Callback for a capability lookup; failedToUpdate is true when the request failed, and then
	 * the capability object keeps whatever values it held before.
	 */
	public interface IContactCapabilityResult {
		public void onContactCapabilityResult(ContactCapability capability,
				boolean failedToUpdate);
	}

	private String mNumber;
	private long mLastUpdateTime;
	private boolean mHasIpCapability;
	private TMRequest mDiscoveryRequest;
	private ArrayList<IContactCapabilityResult> mListeners;

	/**
	 * Fifteen minutes in milliseconds (15 × 60 × 1000 = 900000), compared against the difference
	 * between server-clock timestamps.
	 */
	private static final long CACHE_THRESHOLD = 15 * 60 * 1000;

	/**
	 * Singleton map keyed by phone number; in this class, entries are removed only by
	 * deleteFromDataStorage.
	 */
	private static class Cache {
		static private Cache sInstance = new Cache();
		private final HashMap<String, ContactCapability> mCache = new HashMap<String, ContactCapability>();

		static Cache getInstance() {
			return sInstance;
		}

		public HashMap<String, ContactCapability> getCache() {
			return mCache;
		}

		private ContactCapability get(String key) {
			return mCache.get(key);
		}
	}

	/**
	 * Used for numbers with no stored result, so mLastUpdateTime stays 0, which
	 * getContactCapabilityAndUpdateIfNeeded treats as "no result yet".
	 */
	private ContactCapability(String number) {
		mNumber = number;
		mListeners = new ArrayList<ContactCapability.IContactCapabilityResult>();
	}

	private ContactCapability(String number, boolean hasIpCapability,
			long lastUpdateTime) {
		this.mNumber = number;
		this.mHasIpCapability = hasIpCapability;
		this.mLastUpdateTime = lastUpdateTime;
		mListeners = new ArrayList<ContactCapability.IContactCapabilityResult>();
	}

	/**
	 * Sends a discovery request for the number unless a fresh cached or
	 * stored result exists, in which case the result is reported directly.
	 *
	 * @param context
	 * @param number
	 * @param asyncResult
	 */

	public static void sendDiscoveryRequestIfNeeded(final Context context,
			final String number,
			final IContactCapabilityResult asyncResult) {
		final boolean isNumberInCache = isContactInCache(number);

		if (isNumberInCache) {
			ContactCapability contact = Cache.getInstance().getCache().get(number);
			checkIfRequestShouldBeSent(context, asyncResult, contact);
		} else {
		    // A stored row found here is also put into the cache, so the next call for this number
		    // takes the cache branch.
		    ContactCapability contact = getContactFromDataStorage(context, number);
		    if(contact != null){
		        checkIfRequestShouldBeSent(context, asyncResult, contact);
		    }else{
		        // The entry is cached before the request is sent, so a caller arriving while it is
		        // pending finds it. That caller then joins through sendRequest instead of starting
		        // a second request.
		        contact = new ContactCapability(number);
		        Cache.getInstance().getCache().put(contact.getNumber(), contact);
	            contact.sendRequest(asyncResult);
		    }
		}
	}

    private static void checkIfRequestShouldBeSent(final Context context,
            final IContactCapabilityResult asyncResult,
            ContactCapability contact) {
        final long currentTime = ServerTimeManager.get(context)
				.getAsyncServerTime();
        // Example: last update at time T; at T+10 minutes, 600000 is not above 900000, so the
        // cached value is reported at once with failedToUpdate false. At T+20 minutes, 1200000
        // exceeds the threshold and a request is sent.
        if (currentTime - contact.mLastUpdateTime > CACHE_THRESHOLD) {
			contact.sendRequest(asyncResult);
		} else {
			asyncResult.onContactCapabilityResult(contact, false);
		}
    }

	private static boolean isContactInCache(final String number) {
		boolean isContackInMap = Cache.getInstance().getCache()
				.get(number) != null;
		return isContackInMap;
	}

	/**
	 * The listener is always queued, but a network request is created only when none is pending,
	 * so several callers share one request and all are notified in onResult.
	 */
	private void sendRequest(IContactCapabilityResult asyncResult) {
        mListeners.add(asyncResult);
        if (mDiscoveryRequest == null) {
            final ArrayList<String> arr = new ArrayList<String>();
            arr.add(mNumber);
            mDiscoveryRequest = TMNetworkManager.getInstance()
                    .discoveryRequest(
                            TeleMessageApp.getTeleMessageAppContext(), this,
                            arr);
        }
    }

	/**
	 * remove all listeners matching the given listener
	 *
	 * @param listener
	 * @param keys
	 */
	public static void removeListener(IContactCapabilityResult listener,
			String[] keys) {
		for (String nextKey : keys) {
			ContactCapability contactCapability = Cache.getInstance().get(
					nextKey);
			if (contactCapability != null) {
				contactCapability.removeListenerInternal(listener);
			}
		}
	}

	private void removeListenerInternal(IContactCapabilityResult listener) {
		// Walks backwards so that removing by index does not skip the next element; the comparison
		// is by identity, so every occurrence of the same listener object is dropped.
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			if (mListeners.get(i) == listener) {
				mListeners.remove(i);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(TMRequest request, Object res) {
		// The response is expected to be a set of the numbers that have IP capability; this entry
		// is capable only if its own number is in it.
		HashSet<String> phoneNumbersWithIpCapabilities = (HashSet<String>) res;

		// The timestamp comes from the same server-time source as checkIfRequestShouldBeSent uses,
		// so the freshness comparison uses one clock.
		mLastUpdateTime = ServerTimeManager.get(TeleMessageApp.getTeleMessageAppContext()).getAsyncServerTime();
		mHasIpCapability = phoneNumbersWithIpCapabilities.contains(mNumber);

		Contact contact = Contact.get(mNumber, true);

		if (mHasIpCapability && contact.getContactType() == Contact.ContactType.LOCAL_CONTACT) {
			// new user talemessage
			if (!CommonUtils.isTmContact(TeleMessageApp.getTeleMessageAppContext(), contact)) {
				HashSet<String> set = new HashSet<String>();
				set.add(mNumber);
				// Adds only this number to the TM table, then resets TmContacts after writing.
				TmContacts.getInstance(TeleMessageApp.getTeleMessageAppContext()).writeListToTMTable(set);
				TmContacts.reset();
			}
		}

		// Listeners are notified before the result is persisted, so they see the new values even
		// if the storage write fails.
		onResult(false);
		writeToDataStorage(this, TeleMessageApp.getTeleMessageAppContext());
	}

	@Override
	public void onFailure(TMRequest request, Object res) {
		onResult(true);
	}

	/**
	 * Clearing the pending request lets a later call send a fresh one. On failure,
	 * mHasIpCapability and mLastUpdateTime keep their earlier values. Listeners are one-shot and
	 * are cleared after being told.
	 */
	private void onResult(boolean hasNetworkError) {
		mDiscoveryRequest = null;
		for (IContactCapabilityResult listener : mListeners) {
			listener.onContactCapabilityResult(this, hasNetworkError);
		}
		mListeners.clear();
	}

	public boolean hasIpCapability() {
		return mHasIpCapability;
	}

	public String getNumber() {
		return mNumber;
	}

	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	private static void writeToDataStorage(ContactCapability contact, Context context) {
        ContentValues values = new ContentValues(3);
        final String WHERE = "phone_number=?";
        try {
            values.put("phone_number", contact.getNumber());
            values.put("has_ip_capability", contact.hasIpCapability() ? 1 : 0);
            values.put("last_update_time", contact.getLastUpdateTime());

            String[] whereArgs = {
                    contact.getNumber()
            };
            // Updates the row for the number and inserts only when no row matched, so the table
            // keeps at most one row per number. Any exception is logged and swallowed, leaving the
            // in-memory entry as the only copy of the result.
            int update = SqliteWrapper.update(context,
                    context.getContentResolver(),
                    TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                    values, WHERE,
                    whereArgs);
            if (update == 0) {
                SqliteWrapper.insert(context,
                        context.getContentResolver(),
                        TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                        values);
            }
        }
        catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }
	
	/**
	 * Returns null when no row exists, the cursor is null, or the query throws; the cursor is
	 * closed in every case. A stored has_ip_capability of 1 maps to true, and any other value maps
	 * to false.
	 */
	private static ContactCapability getContactFromDataStorage(Context context, String phoneNumber) {
	    Cursor cursor = null;
	    ContactCapability capability = null;
        final String WHERE = "phone_number=?";
        try{
            String[] whereArgs = {
                    phoneNumber
            };
            cursor = SqliteWrapper.query(context,
                    context.getContentResolver(),
                    TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                    null, WHERE, whereArgs,
                    null);
            if(cursor != null && cursor.getCount() != 0){
                final int hasIpCapabilityIndex = cursor.getColumnIndex("has_ip_capability");

                final int lastUpdateTimeIndex = cursor.getColumnIndex("last_update_time");
                if(!cursor.moveToFirst()){
                    return null;
                }
                final boolean success = cursor.getInt(hasIpCapabilityIndex) == 1;
                final long lastUpdateTime = cursor.getLong(lastUpdateTimeIndex);
                capability = new ContactCapability(phoneNumber, success, lastUpdateTime);
                Cache.getInstance().getCache().put(capability.getNumber(), capability);
            }
        }
        catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        finally{
            if(cursor != null){
                cursor.close();
            }
        }
        
        return capability;
	}
	
	/**
	 * Removes the number from both the table and the cache; if the delete throws, the cache entry
	 * stays and 0 is returned.
	 */
	public static int deleteFromDataStorage(String phoneNumber, Context context){
	    int deleted = 0;
	    final String WHERE = "phone_number=?";
	    String selectionArgs[] = {
	            phoneNumber
	    };
	    try{
	        deleted = SqliteWrapper.delete(context,
                context.getContentResolver(),
                TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                WHERE, selectionArgs);
	        Cache.getInstance().getCache().remove(phoneNumber);
	    }
	    catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
	    return deleted;
	}
	
	/**
	 * Passes a no-op listener only to trigger a refresh when one is needed, then returns the
	 * cached entry at once without waiting for the request. For an unknown number, a new entry
	 * with time 0 is created and null is returned while the request runs; a later call returns the
	 * stored result. A stale entry is returned as-is while its refresh is pending.
	 */
	public static ContactCapability getContactCapabilityAndUpdateIfNeeded(Context context, String number){
        IContactCapabilityResult result = new IContactCapabilityResult() {
            @Override
            public void onContactCapabilityResult(ContactCapability capability,
                    boolean failedToUpdate) {}
        };
        ContactCapability.sendDiscoveryRequestIfNeeded(context, number, result);
        ContactCapability contact = Cache.getInstance().getCache().get(number);
        if(contact != null){
            contact = contact.mLastUpdateTime > 0 ? contact : null;
        }
        return contact;
    }

}
