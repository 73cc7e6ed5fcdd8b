package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;

import java.util.HashMap;

/**
 * Tells the download state of a multimedia message, kept in the "st" column of its row. While a
 * screen of the app is in front (between onresume and onstop) the states read are cached, and any
 * change to an MMS store drops them; in the background nothing is cached.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";

	public static final int STATE_UNSTARTED = 0x80;
	public static final int STATE_DOWNLOADING = 0x81;

	private static final String[] STATUS_PROJECTION = { "st" };

	private static DownloadManager sInstance;

	private final Context mContext;

	private final HashMap<Uri, Integer> mStates = new HashMap<Uri, Integer>();

	// Counts the times the cache was dropped; guarded by mStates.
	private int mGeneration;

	private boolean mObserving;

	private final ContentObserver mObserver;

	private DownloadManager(Context context) {
		mContext = context;
		mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				synchronized (mStates) {
					mStates.clear();
					mGeneration++;
				}
			}
		};
	}

	public static void init(Context context) {
		sInstance = new DownloadManager(context.getApplicationContext());
	}

	public static DownloadManager getInstance() {
		return sInstance;
	}

	/**
	 * A screen of the app came to the front: states are cached until onstop.
	 */
	public static void onresume() {
		if (sInstance != null) {
			sInstance.startObserving();
		}
	}

	/**
	 * The app's screen went away: the cache is dropped and not kept in the background.
	 */
	public static void onstop() {
		if (sInstance != null) {
			sInstance.stopObserving();
		}
	}

	private synchronized void startObserving() {
		if (mObserving) {
			return;
		}
		// Messages are kept in the phone's MMS store or, for IP messages, in the app's own.
		mContext.getContentResolver().registerContentObserver(Telephony.Mms.CONTENT_URI, true, mObserver);
		mContext.getContentResolver().registerContentObserver(UriDeclarationsMsg.TMMms.CONTENT_URI, true, mObserver);
		mObserving = true;
	}

	private synchronized void stopObserving() {
		if (!mObserving) {
			return;
		}
		mContext.getContentResolver().unregisterContentObserver(mObserver);
		mObserving = false;
		synchronized (mStates) {
			mStates.clear();
			mGeneration++;
		}
	}

	/**
	 * The "st" value of the message, e.g. STATE_DOWNLOADING while it downloads; STATE_UNSTARTED
	 * when the message has no row or no state.
	 */
	public int getState(Uri uri) {
		if (uri == null) {
			return STATE_UNSTARTED;
		}
		int generation;
		synchronized (mStates) {
			Integer state = mStates.get(uri);
			if (state != null) {
				return state;
			}
			generation = mGeneration;
		}

		int state = STATE_UNSTARTED;
		Cursor c = null;
		try {
			c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
					CommonUtils.appendIPParameter(uri), STATUS_PROJECTION, null, null, null);
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				state = c.getInt(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to read the state of " + uri, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		synchronized (this) {
			if (mObserving) {
				synchronized (mStates) {
					if (generation == mGeneration) {
						mStates.put(uri, state);
					}
				}
			}
		}
		return state;
	}
}
