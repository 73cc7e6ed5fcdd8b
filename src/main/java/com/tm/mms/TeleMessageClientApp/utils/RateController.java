package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableRate;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Watches the rate of sent multimedia messages, whose send times are kept in the rate table. Only
 * the sends of the last hour count, so older rows are removed when the controller starts.
 */
public class RateController {

	private static final String TAG = "RateController";

	// The window in which sends are counted: one hour.
	private static final long RATE_LIMIT_PERIOD = 3600 * 1000;

	private static RateController sInstance;

	private final Context mContext;

	private RateController(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		sInstance = new RateController(context.getApplicationContext());
		sInstance.removeExpired();
	}

	private void removeExpired() {
		long oldest = System.currentTimeMillis() - RATE_LIMIT_PERIOD;
		try {
			SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(mContext).getWritableDatabase();
			int count = db.delete(TableRate.TABLE_RATE, TableRate.COLUMN_SENT_TIME + " < ?",
					new String[] { Long.toString(oldest) });
			Log.d(TAG, "removed " + count + " send times older than " + oldest);
		} catch (Exception e) {
			Log.e(TAG, "failed to clean the rate table", e);
		}
	}
}
