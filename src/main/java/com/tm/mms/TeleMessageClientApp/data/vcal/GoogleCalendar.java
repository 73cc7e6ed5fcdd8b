package com.tm.mms.TeleMessageClientApp.data.vcal;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * The calendars of the phone's calendar provider.
 */
public class GoogleCalendar {
	private GoogleCalendar() {
	}

	public static Uri getContentURI() {
		return CalendarContract.Calendars.CONTENT_URI;
	}
}
