package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A preference row that shows a value on its right side, e.g. "2 days" or "enabled".
 */
public class TMPreference extends Preference {

	private CharSequence _rightText;

	public TMPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TMPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TMPreference(Context context) {
		super(context);
	}

	public void setRightText(CharSequence text) {
		_rightText = text;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The text goes into the row's widget frame, which the default row layout keeps on the
		// right and hides while it is empty.
		ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (widgetFrame == null) {
			return;
		}
		TextView rightTextView = null;
		if (widgetFrame.getChildCount() == 1 && widgetFrame.getChildAt(0) instanceof TextView) {
			rightTextView = (TextView) widgetFrame.getChildAt(0);
		} else {
			widgetFrame.removeAllViews();
			rightTextView = new TextView(getContext());
			widgetFrame.addView(rightTextView);
		}
		rightTextView.setText(_rightText);
		widgetFrame.setVisibility(_rightText == null ? View.GONE : View.VISIBLE);
	}
}
