package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for connectivity changes while started and sends each registered handler a message with
 * the "what" code it registered with.
 */
public class NetworkConnectivityListener {

	private static final String TAG = "NetworkConnectivityListener";

	private Context mContext;
	private final HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private boolean mListening;
	private final ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!mListening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			Log.d(TAG, "connectivity changed");
			synchronized (mHandlers) {
				for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
					Handler target = entry.getKey();
					target.sendMessage(Message.obtain(target, entry.getValue()));
				}
			}
		}
	}

	/**
	 * Starts listening. A second call while listening does nothing.
	 */
	public synchronized void startListening(Context context) {
		if (!mListening) {
			mContext = context;
			mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mListening = true;
		}
	}

	public synchronized void stopListening() {
		if (mListening) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mListening = false;
		}
	}

	/**
	 * Registering a handler again replaces its code.
	 */
	public void registerHandler(Handler target, int what) {
		synchronized (mHandlers) {
			mHandlers.put(target, what);
		}
	}

	public void unregisterHandler(Handler target) {
		synchronized (mHandlers) {
			mHandlers.remove(target);
		}
	}
}
