package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * Switch preference whose switch widget can report its toggles to a listener of the caller.
 * A click on the row goes through the preference change listener as usual; a toggle of the
 * switch itself goes to the listener set with setMyOnCheckedListener, which then owns the
 * stored value (callers call setChecked from it).
 */
public class TMSwitchGeneralPreference extends SwitchPreference {

	private CompoundButton.OnCheckedChangeListener _myOnCheckedListener;

	public TMSwitchGeneralPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the listener for toggles of the switch widget. It replaces the widget's own listener
	 * on the next bind.
	 */
	public void setMyOnCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
		_myOnCheckedListener = listener;
		notifyChanged();
	}

	public void setOnPrefChangeListener(OnPreferenceChangeListener listener) {
		setOnPreferenceChangeListener(listener);
	}

	@Override
	protected void onBindView(View view) {
		// The framework binds the checked state first, with no listener attached, so replacing the
		// listener afterwards fires nothing.
		super.onBindView(view);
		if (_myOnCheckedListener != null) {
			CompoundButton switchView = findCompoundButton(view.findViewById(android.R.id.widget_frame));
			if (switchView != null) {
				switchView.setOnCheckedChangeListener(_myOnCheckedListener);
			}
		}
	}

	private static CompoundButton findCompoundButton(View view) {
		if (view instanceof CompoundButton) {
			return (CompoundButton) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CompoundButton found = findCompoundButton(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
