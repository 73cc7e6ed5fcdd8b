/*
 * Sign-up screen on SignUpActivityBase that, once activation is handled, goes straight to
 * CongratulationActivity. It also turns part of the validating-mobile-number text into a bold,
 * coloured link that opens TermsAndConditionsActivity. The base class drives the flow through
 * startHandleTask, disableButton and enableButton, which this class overrides.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class TMSignUpActivity extends SignUpActivityBase {
	@Override
	protected void startNextActivityInRegistration() {
		Intent in = new Intent(TMSignUpActivity.this, CongratulationActivity.class);
		startActivity(in);
		finish();
	};

	@Override
	protected void startHandleTask(){
		// Drops any queued CHECK_FOR_PASSWORD message before hiding the progress, so a pending
		// check is not delivered after moving to the next screen.
		_uiHandler.removeMessages(CHECK_FOR_PASSWORD);
		_uiHandler.sendEmptyMessage(HIDE_PROGRESS);
		startNextActivityInRegistration();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SpannableString termsAndPolicySpan = new SpannableString (Html.fromHtml(getString(R.string.validating_mobile_number)));
		MyClickableSpan termsAndConditionsSpan = new MyClickableSpan ()
		{
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(TMSignUpActivity.this, TermsAndConditionsActivity.class);
				startActivity(intent);
			}
		};
		// The link range is a pair of fixed character offsets into the rendered string: 46 to 62
		// for Hebrew and 51 to 67 otherwise, 16 characters either way. The offsets must match the
		// string resource text, and setSpan throws if they run past its end.
		int stratSpan = CommonUtils.isHebrew()? 46 : 51;
		int endSpan = CommonUtils.isHebrew()? 62 : 67;
		// The click, bold and colour spans share one range, so exactly the same characters act as
		// the link.
		termsAndPolicySpan.setSpan(termsAndConditionsSpan, stratSpan, endSpan, 33);
		termsAndPolicySpan.setSpan(new StyleSpan (Typeface.BOLD), stratSpan, endSpan, 33); // Span to make text bold
		termsAndPolicySpan.setSpan(new ForegroundColorSpan (getResources().getColor(R.color.link_color)), stratSpan, endSpan, 33); // Span to color the text

		TextView termsStudentAndPolicy = (TextView) findViewById(R.id.Terms_and_Policy);
		termsStudentAndPolicy.setText(termsAndPolicySpan);

		termsStudentAndPolicy.setLinkTextColor(getResources().getColorStateList(R.color.link_color));
		// LinkMovementMethod delivers taps to the ClickableSpan; without it the link text does not
		// respond to clicks.
		termsStudentAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		stripUnderlines(termsStudentAndPolicy);
	}

	class MyClickableSpan extends ClickableSpan {
		public MyClickableSpan ()
		{
		}

		public void onClick(View widget) {
			Intent intent = new Intent(TMSignUpActivity.this, TermsAndConditionsActivity.class);
			startActivity(intent);
		}
		/* (non-Javadoc)
		 * @see android.text.style.CharacterStyle#updateDrawState(android.text.TextPaint)
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			// Removes the underline and draws the link in a fixed colour, whatever the TextView's
			// link colour is.
			ds.setColor(0xFF53AAE2);
		}
	};


	@Override
	protected void disableButton() {
		// Changes the label colour along with disabling the button; enableButton restores the
		// other colour.
		activateButton.setEnabled(false);
		activateButton.setTextColor(Color.parseColor("#c6c6c6"));
	}


	@Override
	protected void enableButton() {
		activateButton.setEnabled(true);
		activateButton.setTextColor(Color.parseColor("#00003c"));
	}
}
