package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.Window;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TMEditTextPreference;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Auto-forward settings: a checkbox that enables forwarding and the forward target. Subclasses
 * decide which targets are valid; an invalid one is refused and never stored. The target's
 * summary shows the stored value while forwarding is enabled, otherwise the generic hint.
 */
public abstract class AutoForwardSettingsActivity extends PreferenceActivityBase {

	protected TMEditTextPreference _setAutoForwardNumberPref;

	@Override
	protected void onCreate(Bundle icicle) {
		// Must precede super.onCreate so the title bar is dropped before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.autoforward_settings_screen);
		setTitle(R.string.forward_message);

		// IP builds forward to numbers only; the others also to email addresses.
		final boolean supportIp = CommonUtils.getInstance(this).getSupportIpMessaging();

		_setAutoForwardNumberPref = (TMEditTextPreference) findPreference(getString(R.string.pref_key_set_auto_forward_number));
		_setAutoForwardNumberPref.setDialogTitle(supportIp ? R.string.pref_title_set_auto_forward_number
				: R.string.pref_title_set_auto_forward_number_and_email);

		final CheckBoxPreference enableAutoForward = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_auto_forward));
		updateNumberSummary(enableAutoForward.isChecked());

		// Turning forwarding on asks for confirmation; "No" turns it off again.
		enableAutoForward.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = (Boolean) newValue;
				updateNumberSummary(enabled);
				if (enabled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AutoForwardSettingsActivity.this);
					builder.setTitle(R.string.pref_title_enable_auto_forward);
					builder.setMessage(getString(R.string.pref_message_enable_auto_forward));
					builder.setPositiveButton(R.string.yes, null);
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							enableAutoForward.setChecked(false);
							updateNumberSummary(false);
						}
					});
					IdleTimeManager.getInstance().setDialogCallback(builder.show());
				}
				return true;
			}
		});

		// Returning false refuses the entry, so an invalid target never replaces the stored one.
		_setAutoForwardNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String number = newValue == null ? "" : newValue.toString();
				if (isValid(number)) {
					_setAutoForwardNumberPref.setSummary(number);
					return true;
				}
				IdleTimeManager.getInstance().setDialogCallback(new AlertDialog.Builder(AutoForwardSettingsActivity.this)
						.setMessage(supportIp ? R.string.ilegal_auto_forward_number : R.string.ilegal_auto_forward_number_or_email)
						.setPositiveButton(R.string.ok, null)
						.show());
				return false;
			}
		});
	}

	/**
	 * Whether addr may be used as the forward target.
	 */
	protected abstract boolean isValid(String addr);

	private void updateNumberSummary(boolean enabled) {
		String number = PrefManager.getStringPref(getApplicationContext(), R.string.pref_key_set_auto_forward_number, "");
		if (enabled && !TextUtils.isEmpty(number)) {
			_setAutoForwardNumberPref.setSummary(number);
		} else {
			_setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
		}
	}
}
