package com.tm.mms.TeleMessageClientApp.data.vcal;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import java.net.URI;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Summary;

/**
 * Turns an iCalendar event into the row the phone's calendar provider keeps for it.
 */
public class VEventWrapper {
	private static final long HOUR_MILLIS = 60L * 60L * 1000L;
	private static final long DAY_MILLIS = 24L * HOUR_MILLIS;

	private VEventWrapper() {
	}

	public static Uri getContentURI() {
		return Events.CONTENT_URI;
	}

	/**
	 * The event row for calendarId: title, description, location, organizer, start, time zone
	 * and all-day flag, and either its end or, for a repeating event, its rule and duration. An
	 * event without an end lasts an hour, or a day when it is all-day.
	 *
	 * @throws IllegalArgumentException when the event has no start
	 */
	public static ContentValues resolve(VEvent event, int calendarId) {
		DtStart dtStart = event.getStartDate();
		if (dtStart == null || dtStart.getDate() == null) {
			throw new IllegalArgumentException("The event has no start");
		}
		Date start = dtStart.getDate();
		boolean allDay = !(start instanceof DateTime);

		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);

		Summary summary = event.getSummary();
		values.put(Events.TITLE, summary != null ? summary.getValue() : "");
		Description description = event.getDescription();
		if (description != null) {
			values.put(Events.DESCRIPTION, description.getValue());
		}
		Location location = event.getLocation();
		if (location != null) {
			values.put(Events.EVENT_LOCATION, location.getValue());
		}
		Organizer organizer = event.getOrganizer();
		if (organizer != null && organizer.getCalAddress() != null) {
			URI address = organizer.getCalAddress();
			values.put(Events.ORGANIZER, "mailto".equalsIgnoreCase(address.getScheme())
					? address.getSchemeSpecificPart() : address.toString());
		}

		long startMillis = start.getTime();
		values.put(Events.DTSTART, startMillis);
		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		values.put(Events.EVENT_TIMEZONE, timeZoneOf(dtStart, allDay));

		long endMillis;
		DtEnd dtEnd = event.getEndDate(true);
		if (dtEnd != null && dtEnd.getDate() != null && dtEnd.getDate().getTime() > startMillis) {
			endMillis = dtEnd.getDate().getTime();
		} else {
			endMillis = startMillis + (allDay ? DAY_MILLIS : HOUR_MILLIS);
		}

		Property rrule = event.getProperty(Property.RRULE);
		if (rrule != null) {
			// The provider keeps a repeating event by its rule and the length of one occurrence.
			values.put(Events.RRULE, rrule.getValue());
			Duration duration = event.getDuration();
			values.put(Events.DURATION, duration != null ? duration.getValue()
					: "P" + ((endMillis - startMillis) / 1000L) + "S");
		} else {
			values.put(Events.DTEND, endMillis);
		}
		return values;
	}

	/**
	 * All-day events are kept in UTC; a date-time without a zone is in the phone's zone.
	 */
	private static String timeZoneOf(DtStart dtStart, boolean allDay) {
		if (allDay || dtStart.isUtc()) {
			return "UTC";
		}
		if (dtStart.getTimeZone() != null) {
			return dtStart.getTimeZone().getID();
		}
		return TimeZone.getDefault().getID();
	}
}
