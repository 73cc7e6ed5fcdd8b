/*
 * Presents a four-button radio dialog for how messages to several recipients are sent, keeping the
 * choice as an int from 0 to 3 under one PrefManager key. The constructor and onDialogClosed both
 * turn that int into the title suffix. The dialog view checks the matching button on open, and
 * onDialogClosed maps the checked button id back to an int and saves it. getSelectedVal rereads
 * the stored int to pick a label from a string array.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tm.mms.TeleMessageClientApp.R;

public class RadioGroupPreference extends DialogPreference {

	/**
	 * Declared in the same order as the stored values 0 to 3.
	 */
	public static enum ANONYMOUS_OPTION {
		ASK_ME_AGAIN, GROUP, BROADCAST, MULTILPLE
	}

	RadioGroup radioGroup;
	RadioButton askAgain, group, broadcast, multiple;
	int currentSelectedIndex = -1;

	public RadioGroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		int value = PrefManager.getIntPref(getContext(), R.string.pref_key_send_multiple_recipients, 0);
		setSummary(getContext().getResources().getString(R.string.anonymous_preference_summary));
		String opt = "";
		// A stored value outside 0 to 3 leaves the option empty, so the title ends in ": ".
		switch (value) {
		case 0:
			opt = context.getString(R.string.anonymous_option_1);
			break;
		case 1:
			opt = context.getString(R.string.anonymous_option_2);
			break;
		case 2:
			opt = context.getString(R.string.anonymous_option_3);
			break;
		case 3:
			opt = context.getString(R.string.anonymous_option_4);
			break;
		default:
		}
		setTitle(context.getString(R.string.anonymous_preference_title) + ": " + opt);
	}

	@Override
	protected View onCreateDialogView() {

		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.radio_group_dialog, null);

		radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
		askAgain = (RadioButton) radioGroup.findViewById(R.id.ask_my_every_time);
		group = (RadioButton) radioGroup.findViewById(R.id.send_as_group);
		broadcast = (RadioButton) radioGroup.findViewById(R.id.send_as_broadcast);
		multiple = (RadioButton) radioGroup.findViewById(R.id.send_as_multiple);

		int val = PrefManager.getIntPref(getContext(), R.string.pref_key_send_multiple_recipients, 0);
		currentSelectedIndex = val;
		// A stored 2, for example, checks the broadcast button; any unknown value checks the first
		// button.
		switch (val) {
		case 0:
			askAgain.setChecked(true);
			break;
		case 1:
			group.setChecked(true);
			break;
		case 2:
			broadcast.setChecked(true);
			break;
		case 3:
			multiple.setChecked(true);
			break;
		default:
			askAgain.setChecked(true);
		}

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult == true) {
			int id = radioGroup.getCheckedRadioButtonId();
			// If no button is checked, getCheckedRadioButtonId returns -1, which matches no id and
			// keeps the value 0.
			int value = 0;

			if (id == R.id.ask_my_every_time)
				value = 0;

			if (id == R.id.send_as_group)
				value = 1;

			if (id == R.id.send_as_broadcast)
				value = 2;

			if (id == R.id.send_as_multiple)
				value = 3;

			// Writes the value both to this preference's own key and to the PrefManager key that
			// the rest of the class reads.
			persistInt(value);
			PrefManager.setIntPref(getContext(), R.string.pref_key_send_multiple_recipients, value);
			currentSelectedIndex = value;
			String opt = "";

			switch (value) {
			case 0:
				opt = getContext().getString(R.string.anonymous_option_1);
				break;
			case 1:
				opt = getContext().getString(R.string.anonymous_option_2);
				break;
			case 2:
				opt = getContext().getString(R.string.anonymous_option_3);
				break;
			case 3:
				opt = getContext().getString(R.string.anonymous_option_4);
				break;
			default:
			}

			setTitle(getContext().getString(R.string.anonymous_preference_title) + ": " + opt);
		}

		return;
	}

	public String getSelectedVal() {
		int val = PrefManager.getIntPref(getContext(), R.string.pref_key_send_multiple_recipients, 0);
		if (currentSelectedIndex != val) {
			currentSelectedIndex = val;
		}

		// Indexes the array with the stored int, so a stored 1 returns its second item.
		return getContext().getResources().getStringArray(R.array.send_message_options)[currentSelectedIndex];
	}

}
