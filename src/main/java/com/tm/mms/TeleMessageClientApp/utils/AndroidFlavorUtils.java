package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Differences between device makers' message stores. Some Motorola devices keep the message date
 * that orders a thread in a normalized_date column of the SMS table; everywhere else it is date.
 */
public class AndroidFlavorUtils {

	private static final String TAG = "AndroidFlavorUtils";

	private static final String DATE_COLUMN = "date";
	private static final String MOTOROLA_DATE_COLUMN = "normalized_date";

	private static boolean sMotorolaFlavorWasChecked = false;
	private static boolean sIsMotorolaFlavor = false;

	public static boolean isMotorolaFlavorWasChecked() {
		return sMotorolaFlavorWasChecked;
	}

	/**
	 * Looks once whether this is a Motorola device whose SMS table has normalized_date. If the
	 * SMS table can't be read yet (no permission), the check is left for a later call.
	 */
	public static synchronized void checkAndSetMotorolaFlavor(Context context) {
		if (sMotorolaFlavorWasChecked) {
			return;
		}
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer == null || !manufacturer.toLowerCase().contains("motorola")) {
			sIsMotorolaFlavor = false;
			sMotorolaFlavorWasChecked = true;
			return;
		}
		Cursor c = null;
		try {
			// No row is wanted, only the column names.
			c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "0", null, null);
			if (c != null) {
				sIsMotorolaFlavor = c.getColumnIndex(MOTOROLA_DATE_COLUMN) >= 0;
				sMotorolaFlavorWasChecked = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "checkAndSetMotorolaFlavor: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Log.d(TAG, "checkAndSetMotorolaFlavor: checked " + sMotorolaFlavorWasChecked + ", motorola " + sIsMotorolaFlavor);
	}

	/**
	 * The SMS column that orders messages by date.
	 */
	public static String getDateQueryTableString() {
		return sIsMotorolaFlavor ? MOTOROLA_DATE_COLUMN : DATE_COLUMN;
	}

	/**
	 * The date in milliseconds. SMS dates are kept in milliseconds, multimedia dates in seconds.
	 */
	public static long getStandardTimeStamp(long date, boolean isSms) {
		return isSms ? date : date * 1000L;
	}
}
