/*
 * Offers a wheel picker over the maximum MMS size choices, drawn from two parallel resource arrays
 * matched by index: labels for display and values for storage. Opening the dialog selects the
 * entry whose value equals the stored preference. Confirming stores that value through
 * PrefManager, persists the index and updates the summary. currentSelectedIndex caches the chosen
 * index for getSelectedVal.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.tm.mms.TeleMessageClientApp.R;

public class NumberPickerPreference extends DialogPreference {

	private NumberPicker mNumberPicker;
	private String[] entries;
	private String[] entryValues;
	int currentSelectedIndex = -1;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		entries = context.getResources().getStringArray(R.array.MMSMaxSizeListEntries);
		entryValues = context.getResources().getStringArray(R.array.MMSMaxSizeListValues);
	}

	@Override
	protected View onCreateDialogView() {

		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.number_picker_dialog, null);

		mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
		// Blocks focus on the picker's inner views, so the user scrolls the wheel rather than
		// typing into it.
		mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// Set min, max
		mNumberPicker.setMinValue(0);
		mNumberPicker.setMaxValue(entries.length - 1);

		mNumberPicker.setDisplayedValues(entries);

		String val = PrefManager.getStringPref(getContext(), R.string.pref_key_maximum_mms_size_limit, "");

		if (!val.equals("")) {
			for (int i = 0; i < entryValues.length; i++) {
				if (val.equals(entryValues[i])) {
					mNumberPicker.setValue(i);
					currentSelectedIndex = i;
					break;
				}
			}
		} else {
			// With nothing stored, the third entry (index 2) is the initial choice, which needs at
			// least three entries.
			mNumberPicker.setValue(2);
		}

		mNumberPicker.setWrapSelectorWheel(false);

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult == true) {
			// Persists the index under this preference's own key, while PrefManager receives the
			// value string.
			persistInt(mNumberPicker.getValue());
			PrefManager.setStringPref(getContext(), R.string.pref_key_maximum_mms_size_limit,
					entryValues[mNumberPicker.getValue()]);
			currentSelectedIndex = mNumberPicker.getValue();
			setSummary(entries[mNumberPicker.getValue()]);
		}

		return;
	}

	public String getSelectedVal() {
		String val = PrefManager.getStringPref(getContext(), R.string.pref_key_maximum_mms_size_limit, "");
		if (currentSelectedIndex == -1) {
			if (!val.equals("")) {
				for (int i = 0; i < entryValues.length; i++) {
					if (val.equals(entryValues[i])) {
						currentSelectedIndex = i;
						break;
					}
				}
				// A stored value that matches no entry also falls back to index 2, as an empty one
				// does below.
				if (currentSelectedIndex == -1) {
					currentSelectedIndex = 2;
				}
				return entries[currentSelectedIndex];
			} else {
				currentSelectedIndex = 2;
				return entries[2];
			}
		} else {
			return entries[currentSelectedIndex];
		}
	}

}
