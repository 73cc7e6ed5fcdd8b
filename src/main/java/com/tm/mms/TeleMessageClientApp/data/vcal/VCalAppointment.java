package com.tm.mms.TeleMessageClientApp.data.vcal;

import java.io.Serializable;

/**
 * One property of an appointment as it is shown: the iCalendar property name (type, e.g.
 * "SUMMARY"), its label (title, e.g. "Summary") and its value.
 */
public class VCalAppointment implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mType;
	private final String mTitle;
	private final String mValue;

	public VCalAppointment(String type, String title, String value) {
		mType = type;
		mTitle = title;
		mValue = value;
	}

	public String getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getValue() {
		return mValue;
	}
}
