package com.tm.mms.TeleMessageClientApp.data.vcal;

import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.HashMap;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;

/**
 * Turns the columns of an event row of the phone's calendar provider into iCalendar
 * properties, one wrapper per property name: organizer, rrule, summary, description, location,
 * dtstart and dtend.
 */
public class GoogleVEventWrapper {
	private static final String TAG = "GoogleVEventWrapper";

	/**
	 * Adds the property it stands for to properties, from the current row of cursor. A row
	 * without a value for it adds nothing.
	 */
	public interface IGoogleWrapper {
		void wrap(PropertyList properties, Cursor cursor);
	}

	private static GoogleVEventWrapper sInstance;

	private final HashMap<String, IGoogleWrapper> mWrappers = new HashMap<String, IGoogleWrapper>();

	private GoogleVEventWrapper() {
		mWrappers.put("organizer", new IGoogleWrapper() {
			@Override
			public void wrap(PropertyList properties, Cursor cursor) {
				String organizer = getString(cursor, Events.ORGANIZER);
				if (organizer == null) {
					return;
				}
				try {
					properties.add(new Organizer(organizer.indexOf(':') < 0 ? "mailto:" + organizer : organizer));
				} catch (Exception e) {
					Log.w(TAG, "Bad organizer " + organizer);
				}
			}
		});
		mWrappers.put("rrule", new IGoogleWrapper() {
			@Override
			public void wrap(PropertyList properties, Cursor cursor) {
				String rrule = getString(cursor, Events.RRULE);
				if (rrule == null) {
					return;
				}
				try {
					properties.add(new RRule(rrule));
				} catch (Exception e) {
					Log.w(TAG, "Bad rrule " + rrule);
				}
			}
		});
		mWrappers.put("summary", new IGoogleWrapper() {
			@Override
			public void wrap(PropertyList properties, Cursor cursor) {
				String title = getString(cursor, Events.TITLE);
				if (title != null) {
					properties.add(new Summary(title));
				}
			}
		});
		mWrappers.put("description", new IGoogleWrapper() {
			@Override
			public void wrap(PropertyList properties, Cursor cursor) {
				String description = getString(cursor, Events.DESCRIPTION);
				if (description != null) {
					properties.add(new Description(description));
				}
			}
		});
		mWrappers.put("location", new IGoogleWrapper() {
			@Override
			public void wrap(PropertyList properties, Cursor cursor) {
				String location = getString(cursor, Events.EVENT_LOCATION);
				if (location != null) {
					properties.add(new Location(location));
				}
			}
		});
		mWrappers.put("dtstart", new IGoogleWrapper() {
			@Override
			public void wrap(PropertyList properties, Cursor cursor) {
				String start = getString(cursor, Events.DTSTART);
				if (start != null) {
					properties.add(new DtStart(toDate(Long.parseLong(start), isAllDay(cursor))));
				}
			}
		});
		mWrappers.put("dtend", new IGoogleWrapper() {
			@Override
			public void wrap(PropertyList properties, Cursor cursor) {
				String end = getString(cursor, Events.DTEND);
				if (end != null) {
					properties.add(new DtEnd(toDate(Long.parseLong(end), isAllDay(cursor))));
					return;
				}
				// A repeating event has a duration in place of its end.
				String duration = getString(cursor, Events.DURATION);
				if (duration != null) {
					properties.add(new Duration(new ParameterList(), duration));
				}
			}
		});
	}

	public static synchronized GoogleVEventWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleVEventWrapper();
		}
		return sInstance;
	}

	/**
	 * The wrapper for an iCalendar property name, e.g. "dtstart", or null for a name it does not
	 * know.
	 */
	public IGoogleWrapper getGoogleWrapper(String key) {
		return mWrappers.get(key);
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index == -1) {
			return null;
		}
		String value = cursor.getString(index);
		return TextUtils.isEmpty(value) ? null : value;
	}

	private static boolean isAllDay(Cursor cursor) {
		return "1".equals(getString(cursor, Events.ALL_DAY));
	}

	/**
	 * An all-day event keeps dates (UTC midnight), any other event UTC date-times.
	 */
	private static Date toDate(long millis, boolean allDay) {
		if (allDay) {
			return new Date(millis);
		}
		DateTime dateTime = new DateTime(millis);
		dateTime.setUtc(true);
		return dateTime;
	}
}
