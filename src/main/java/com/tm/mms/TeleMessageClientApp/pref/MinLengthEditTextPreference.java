/*
 * Extends the text-entry preference dialog so its positive button stays disabled until the typed
 * text reaches a set minimum length, and rechecks after every edit. Each time the dialog opens,
 * showDialog attaches a fresh watcher that drives onEditTextChanged; subclasses can change the
 * rule by overriding onCheckValue.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;

import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

/**
 * A dialog preference that forces minimum number of characters the user is
 * allowed
 * 
 */
public class MinLengthEditTextPreference extends EditTextPreference {

	private int _minLength = 0;
	private TextWatcher _watcher;

	public MinLengthEditTextPreference(Context context) {
		super(context);
	}

	public MinLengthEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Determines how many characters the user must type for the positive
	 * button to be enabled
	 * 
	 * @param len
	 *            minimum number of characters
	 */
	public void setMinLength(int len) {
		_minLength = len;
	}

	/**
	 * With the default minimum of 0 every value passes, including an empty one; a minimum of 4
	 * rejects "abc" and accepts "abcd".
	 */
	protected boolean onCheckValue(String value) {
		return value.length() >= _minLength;
	}

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		IdleTimeManager.getInstance().setDialogCallback(getDialog());
		// Drops the watcher from an earlier opening, so reopening the dialog does not stack
		// listeners on the same EditText.
		if (_watcher != null) {
			getEditText().removeTextChangedListener(_watcher);
		}
		_watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				IdleTimeManager.getInstance().resetIdleTime();
				onEditTextChanged();
			}

		};
		getEditText().addTextChangedListener(_watcher);
		// Applies the rule once to the prefilled text, because the watcher only fires on later
		// edits.
		onEditTextChanged();
	}

	protected void onEditTextChanged() {
		boolean enable = onCheckValue(getEditText().getText()
				.toString());
		Dialog dlg = getDialog();
		// Only an AlertDialog exposes the positive button; any other dialog type is left as it is.
		if (dlg instanceof AlertDialog) {
			Button btn = (((AlertDialog) dlg)
					.getButton(AlertDialog.BUTTON_POSITIVE));
			btn.setEnabled(enable);
		}
	}
}
