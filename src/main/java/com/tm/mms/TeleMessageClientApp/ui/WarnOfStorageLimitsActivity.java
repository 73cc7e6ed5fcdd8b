/*
 * An activity whose only content is a two-button dialog; the activity is the click listener of
 * both buttons, so onClick learns from which what was pressed, and a press or a cancel ends in
 * finish().
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.settings.PreferencesMainActivity;

/**
 * Shown once, when old messages are not deleted automatically: asks whether they should be. Yes
 * turns on the auto-delete setting; either answer closes the screen.
 */
public class WarnOfStorageLimitsActivity extends Activity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.storage_limits_title)
                .setMessage(R.string.storage_limits_message)
                .setPositiveButton(R.string.storage_limits_delete_old_messages, this)
                .setNegativeButton(R.string.not_now, this)
                .create();
        // Cancelling, as with Back, calls no click listener, so the screen is finished here;
        // otherwise it would stay open with no dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button writes the setting; apply() saves in the background, so
            // finish() need not wait for it.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(PreferencesMainActivity.AUTO_DELETE, true).apply();
        }
        finish();
    }
}
