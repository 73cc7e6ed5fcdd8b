/*
 * Reads the two coordinates from the launching intent and writes each into its own text view
 * through a formatted string resource. Nothing else happens on this screen.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;

/**
 * Shows the latitude and longitude of a location message, given as the double extras
 * "Latitude" and "Longitude".
 */
public class LocationActivity extends Activity {
	private static final String EXTRA_LATITUDE = "Latitude";
	private static final String EXTRA_LONGITUDE = "Longitude";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_activity);
		setTitle(R.string.location_title);

		// A missing extra reads as 0, so an intent without coordinates shows 0.0 for both instead
		// of failing.
		double latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
		double longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);

		TextView latitudeView = (TextView) findViewById(R.id.location_latitude_text);
		// String.valueOf gives Java's default double text, e.g. 0 becomes "0.0". It is passed to
		// getString as the format argument of the label.
		latitudeView.setText(getString(R.string.location_latitude, String.valueOf(latitude)));
		TextView longitudeView = (TextView) findViewById(R.id.location_longitude_text);
		longitudeView.setText(getString(R.string.location_longitude, String.valueOf(longitude)));
	}
}
