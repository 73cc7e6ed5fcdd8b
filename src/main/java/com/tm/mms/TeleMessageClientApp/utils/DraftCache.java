package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Remembers which threads hold a draft, so the conversation list can mark them without querying
 * each thread. With IP messaging the threads are the app's local threads, keyed by their offset
 * ids; otherwise the phone's threads. Listeners hear of every thread whose state changes.
 */
public class DraftCache {

	private static final String TAG = "DraftCache";

	private static final String[] THREAD_ID_PROJECTION = { "thread_id" };

	// Matches the SMS draft rows that WorkingMessage writes.
	private static final String SMS_DRAFT_WHERE = "type=3";

	private static DraftCache sInstance;

	private final Context mContext;

	private HashSet<Long> mDraftSet = new HashSet<Long>();

	// States recorded while a rebuild reads the database, applied to its result before the swap.
	private final HashMap<Long, Boolean> mRecentEdits = new HashMap<Long, Boolean>();

	private int mRebuildsRunning;

	private final HashSet<OnDraftChangedListener> mChangeListeners = new HashSet<OnDraftChangedListener>();

	public interface OnDraftChangedListener {
		void onDraftChanged(long threadId, boolean hasDraft);
	}

	private DraftCache(Context context) {
		mContext = context;
	}

	/**
	 * Reads the drafts once, on the calling thread, so the cache is filled before the first list
	 * is shown.
	 */
	public static void init(Context context) {
		sInstance = new DraftCache(context.getApplicationContext());
		sInstance.rebuildCache();
	}

	public static DraftCache getInstance() {
		return sInstance;
	}

	/**
	 * Reads the drafts again in the background. Listeners hear of each thread that gained or lost
	 * its draft.
	 */
	public void refresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				rebuildCache();
			}
		}, "DraftCache.refresh").start();
	}

	private void rebuildCache() {
		boolean ip = CommonUtils.getInstance(mContext).getSupportIpMessaging();
		HashSet<Long> newDraftSet = new HashSet<Long>();
		Uri smsUri = ip ? CommonUtils.appendIPParameter(Telephony.Sms.CONTENT_URI) : Telephony.Sms.CONTENT_URI;
		Uri mmsUri = ip ? CommonUtils.appendIPParameter(Telephony.Mms.Draft.CONTENT_URI) : Telephony.Mms.Draft.CONTENT_URI;
		synchronized (this) {
			mRebuildsRunning++;
		}
		readThreadIds(smsUri, SMS_DRAFT_WHERE, ip, newDraftSet);
		readThreadIds(mmsUri, null, ip, newDraftSet);

		HashSet<Long> oldDraftSet;
		HashSet<OnDraftChangedListener> listeners;
		synchronized (this) {
			for (Map.Entry<Long, Boolean> e : mRecentEdits.entrySet()) {
				if (e.getValue()) {
					newDraftSet.add(e.getKey());
				} else {
					newDraftSet.remove(e.getKey());
				}
			}
			if (--mRebuildsRunning == 0) {
				mRecentEdits.clear();
			}
			oldDraftSet = mDraftSet;
			mDraftSet = newDraftSet;
			listeners = new HashSet<OnDraftChangedListener>(mChangeListeners);
		}
		Log.d(TAG, "rebuildCache: " + newDraftSet.size() + " threads with drafts");

		for (OnDraftChangedListener l : listeners) {
			for (Long threadId : oldDraftSet) {
				if (!newDraftSet.contains(threadId)) {
					l.onDraftChanged(threadId, false);
				}
			}
			for (Long threadId : newDraftSet) {
				if (!oldDraftSet.contains(threadId)) {
					l.onDraftChanged(threadId, true);
				}
			}
		}
	}

	private void readThreadIds(Uri uri, String where, boolean ip, HashSet<Long> into) {
		Cursor c = null;
		try {
			c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, THREAD_ID_PROJECTION,
					where, null, null);
			if (c == null) {
				return;
			}
			while (c.moveToNext()) {
				long threadId = c.getLong(0);
				// The app's tables hold local thread ids without their offset.
				into.add(ip ? CommonUtils.changeToOffsetID(threadId) : threadId);
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to read drafts from " + uri, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public synchronized boolean hasDraft(long threadId) {
		return mDraftSet.contains(threadId);
	}

	/**
	 * Records whether the thread holds a draft, and tells the listeners when that changed.
	 */
	public void setDraftState(long threadId, boolean hasDraft) {
		if (threadId <= 0) {
			return;
		}
		boolean changed;
		HashSet<OnDraftChangedListener> listeners;
		synchronized (this) {
			if (hasDraft) {
				changed = mDraftSet.add(threadId);
			} else {
				changed = mDraftSet.remove(threadId);
			}
			if (mRebuildsRunning > 0) {
				mRecentEdits.put(threadId, hasDraft);
			}
			listeners = new HashSet<OnDraftChangedListener>(mChangeListeners);
		}
		if (changed) {
			for (OnDraftChangedListener l : listeners) {
				l.onDraftChanged(threadId, hasDraft);
			}
		}
	}

	public synchronized void addOnDraftChangedListener(OnDraftChangedListener l) {
		mChangeListeners.add(l);
	}

	public synchronized void removeOnDraftChangedListener(OnDraftChangedListener l) {
		mChangeListeners.remove(l);
	}
}
