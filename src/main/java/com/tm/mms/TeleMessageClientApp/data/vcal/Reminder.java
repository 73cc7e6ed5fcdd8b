package com.tm.mms.TeleMessageClientApp.data.vcal;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * The event reminders of the phone's calendar provider (rows keyed by event_id).
 */
public class Reminder {
	private Reminder() {
	}

	public static Uri getContentURI() {
		return CalendarContract.Reminders.CONTENT_URI;
	}
}
