/*
 * Sets up the text-entry dialog for multi-line, sentence-capitalized input each time it opens, and
 * hands the dialog to IdleTimeManager. A watcher installed in showDialog calls resetIdleTime after
 * every edit. The watcher from the previous opening is removed first, so reopening does not stack
 * listeners.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

/**
 * EditText Preference that resets the idle timer while the user types
 * 
 */
public class TMEditTextPreference extends EditTextPreference {

	private TextWatcher mIdleWatcher;

	public TMEditTextPreference(Context context) {
		super(context);
	}

	public TMEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		// Input type and line mode are set after super.showDialog on every opening, replacing any
		// input type given in the preference's attributes.
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		getEditText().setSingleLine(false);
		IdleTimeManager.getInstance().setDialogCallback(getDialog());
		if (mIdleWatcher != null) {
			getEditText().removeTextChangedListener(mIdleWatcher);
		}
		mIdleWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				IdleTimeManager.getInstance().resetIdleTime();
			}
		};
		getEditText().addTextChangedListener(mIdleWatcher);
	}

}
