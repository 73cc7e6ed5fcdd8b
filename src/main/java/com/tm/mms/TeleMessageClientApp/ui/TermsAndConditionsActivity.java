/*
 * Shows the bundled terms page in a WebView and swaps the action bar for a custom layout with a
 * cleared title and a sky-blue background. Both the back arrow and the logo in that layout leave
 * the screen through onBackPressed.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;

public class TermsAndConditionsActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.term_and_conditions);

		WebView wv;

		wv = (WebView) findViewById(R.id.web_view);
		// A color value of 0 is fully transparent, so the layout's background shows behind the
		// page.
		wv.setBackgroundColor(0); 

		// Loads from the app's packaged assets folder, so no network is needed.
		wv.loadUrl("file:///android_asset/terms.html");
	}

	@Override
	public void handleActionBar() throws Exception {

		getSupportActionBar().setCustomView(R.layout.terms_and_conditions_actionbar); // load your layout
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// Hiding the up, home and title parts leaves the custom layout alone in the bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// The custom layout must contain this id, or findViewById returns null and the next line
		// throws.
		TextView actionbar_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
		actionbar_title.setText("");

		Drawable background = getResources().getDrawable(R.drawable.sky_blue_header);
		getSupportActionBar().setBackgroundDrawable(background);

		ImageView backButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.back_arrow);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The logo acts as a second back button.
		ImageView logoButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_circle2);
		logoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

}
