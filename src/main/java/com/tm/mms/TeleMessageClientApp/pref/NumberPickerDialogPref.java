/*
 * Shows a plus/minus dialog that steps an integer between a minimum and a maximum and stores it
 * under a caller-chosen preference key, optionally rendering the number at that text size. The
 * setters must be called before the dialog is built, because onPrepareDialogBuilder reads them to
 * load and display the stored value. The displayed text is the working state: both button handlers
 * parse it, adjust it and write it back, and onDialogClosed saves it and notifies the listener.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

/**
 * A dialog that lets the user increase/decrease a positive integer
 * 
 */
public class NumberPickerDialogPref extends DialogPreference {

	private TextView _textSizeTV;
	/**
	 * PrefManager key used both to load and to save the value.
	 */
	private int _key; // which pref are we dealing with
	private String _defaultValue = "20";
	private PrefChangedListener _listener = null;
	private boolean _changeTextSize = true;

	private int _maxSize = 50;
	private int _minSize = 10;

	public NumberPickerDialogPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextSizeKey(int textSizeKey) {
		_key = textSizeKey;
	}

	public void setMinSize(int minSize) {
		_minSize = minSize;
	}

	public void setMaxSize(int maxSize) {
		_maxSize = maxSize;
	}

	public void setDefaultValue(String defaultValue) {
		_defaultValue = defaultValue;
	}

	public void setListener(PrefChangedListener listener) {
		_listener = listener;
	}

	public void setChangeTextSize(boolean change) {
		_changeTextSize = change;
	}

	@Override
	protected boolean persistString(String value) {
		return super.persistString(value);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return super.getPersistedString(defaultReturnValue);
	}

	/**
	 * Saves the shown number whether or not the positive button closed the dialog, then tells any
	 * listener which key changed.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// store the value shown in _textSizeTV
		String textSizeStr = (String) _textSizeTV.getText();
		PrefManager.setStringPref(getContext(), _key, textSizeStr);
		if (_listener != null) {
			_listener.onPrefChange(_key);
		}
	}

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		IdleTimeManager.getInstance().setDialogCallback(getDialog());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Removes the negative button and the title, leaving only the number and the positive
		// button.
		builder.setNegativeButton(null, null);
		builder.setTitle(null);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.increase_decrease_dialog,
				null, false);
		builder.setView(v);

		// get view references
		final View increaseBtn = v.findViewById(R.id.IncreaseBtn);
		final View decreaseBtn = v.findViewById(R.id.DecreaseBtn);
		_textSizeTV = (TextView) v.findViewById(R.id.TextSizeTV);
		String textSizeStr = PrefManager.getStringPref(getContext(), _key,
				_defaultValue);
		_textSizeTV.setText(textSizeStr);
		// The stored string must parse as an integer; when sizing is on, the same number also sets
		// the label's text size.
		final int size = Integer.parseInt(textSizeStr);
		if (_changeTextSize) {
			_textSizeTV.setTextSize(size);
		}
		// attach listeners
		increaseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String text = _textSizeTV.getText().toString();
				int textSize = Integer.parseInt(text);
				// Steps up only while below the maximum; with a maximum of 50, a tap on 49 shows
				// 50, disables this button and enables decrease.
				if (textSize < _maxSize)
					textSize++;
				if (textSize > _minSize)
					decreaseBtn.setEnabled(true);
				if (textSize == _maxSize)
					increaseBtn.setEnabled(false);
				_textSizeTV.setText("" + textSize);
				if (_changeTextSize) {
					_textSizeTV.setTextSize(textSize);
				}
			}
		});

		decreaseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String text = _textSizeTV.getText().toString();
				int textSize = Integer.parseInt(text);
				// Mirrors the increase handler: with a minimum of 10, a tap on 11 shows 10,
				// disables this button and re-enables increase.
				if (textSize > _minSize)
					textSize--;
				if (textSize < _maxSize)
					increaseBtn.setEnabled(true);
				if (textSize == _minSize)
					decreaseBtn.setEnabled(false);
				_textSizeTV.setText("" + textSize);
				if (_changeTextSize) {
					_textSizeTV.setTextSize(textSize);
				}
			}
		});
	}
}
