package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ttl.TTLService;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Started when the application mode changes (ChangeAppModeCmd). In enhanced mode the
 * port-directed messages already in the inbox are taken over as secure messages: their body
 * loses the port prefix, they are marked (tm_msg_type 1) with their server id, and their TTL
 * starts.
 */
public class MsgTransferService extends Service {

	private static final String TAG = "MsgTransferService";

	private static final String[] PROJECTION = new String[] { "_id", "thread_id", "body" };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					transferMessages();
				} catch (Exception e) {
					Log.e(TAG, "transferMessages failed", e);
				}
				stopSelf(startId);
			}
		}, TAG).start();
		return START_NOT_STICKY;
	}

	private void transferMessages() {
		ServerSettings.appMode mode = ServerSettings.getInstance(this).getApplicationMode();
		Log.d(TAG, "transferMessages: mode " + mode);
		if (mode != ServerSettings.appMode.ENHANCED) {
			return;
		}

		int count = 0;
		Cursor c = SqliteWrapper.query(this, getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
				PROJECTION, "body LIKE ?", new String[] { MessageUtils.PORT_PREFIX + "%" }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				long msgId = c.getLong(0);
				long threadId = c.getLong(1);
				String body = c.getString(2);
				if (!MessageUtils.isPortDirectedMessage(body)) {
					continue;
				}
				ContentValues values = new ContentValues(3);
				values.put("body", getMsgBodyWithoutPortedPrefix(body));
				values.put("tm_msg_type", 1);
				String serverMsgId = MessageUtils.getServerMsgIdFromBody(body);
				if (serverMsgId != null && serverMsgId.length() > 0) {
					values.put("server_msg_id", serverMsgId);
				}
				Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
				if (SqliteWrapper.update(this, getContentResolver(), uri, values, null, null) > 0) {
					TTLService.insertNewMessage(this, msgId, threadId);
					count++;
				}
			}
		} finally {
			c.close();
		}
		Log.d(TAG, "transferMessages: " + count + " message(s) taken over");
		if (count > 0) {
			CommonUtils.sendObserverEvent(this);
		}
	}

	/**
	 * The body without the port prefix and the server message id that follows it. Other bodies
	 * (and null) are returned as they are.
	 */
	public static String getMsgBodyWithoutPortedPrefix(String body) {
		if (!MessageUtils.isPortDirectedMessage(body)) {
			return body;
		}
		String rest = body.substring(MessageUtils.PORT_PREFIX.length());
		int colon = rest.indexOf(':');
		if (colon >= 0 && isDigits(rest.substring(0, colon))) {
			rest = rest.substring(colon + 1);
		}
		return rest;
	}

	static boolean isDigits(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
