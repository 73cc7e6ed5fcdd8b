/*
 * Asks the user to choose between using the app for IP messaging only and making it the default
 * SMS app. The first button turns the SMS preference off, switches CommonUtils into IP-only mode,
 * sets the show_once flag and closes the screen. The second button opens the system dialog for
 * changing the default SMS app. The screen does not wait for that dialog's result: onResume closes
 * it as soon as this package is the default SMS app. Back moves the task to the background, so the
 * user cannot simply dismiss the screen.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class ChangeDefaultSmsAppActivity extends ActivityBase{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The flag is set before super.onCreate, so it is already false while the base class's
        // onCreate runs.
        helper.handlePinLock = false;
        super.onCreate(savedInstanceState);

        final String myPackageName = getPackageName();

        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String type = CommonUtils.getAppType(getBaseContext());
        // The style name is built from the skin and the app type, so skin "S" with type "T" gives
        // "AndroidTheme.S.T". getIdentifier returns 0 when no style has that name.
        int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + type, "style", getPackageName());
        setTheme(resID);


        setContentView(R.layout.change_default_sms_app_activity);

        Button telemessageOnly = (Button)findViewById(R.id.telemessage_only);
        telemessageOnly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrefManager.setBooleanPref(getApplicationContext(), R.string.pref_key_sms_turn_on, false);

                CommonUtils.getInstance(getApplicationContext()).setOnlyIpMessaing(ChangeDefaultSmsAppActivity.this, true);

                PrefManager.setBooleanPref(getApplicationContext(), R.string.show_once, true);
                finish();
            }
        });

        Button changeDefault = (Button)findViewById(R.id.turn_on_sms);
        changeDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                // Request code 1. The outcome is checked in onResume, which runs again once the
                // system dialog closes.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The activity stays alive behind other apps rather than finishing.
        moveTaskToBack(true);
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        String myPackageName = getPackageName();
        String defaultMessaging = null;
        defaultMessaging = Telephony.Sms.getDefaultSmsPackage(this);


        // getDefaultSmsPackage can return null when no default SMS app is set, so the null check
        // comes first.
        if (defaultMessaging != null && defaultMessaging.equals(myPackageName)){
            finish();
        }
    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().hide();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // The menu key is consumed so that no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        return super.onKeyDown(keyCode, e);
    }
}
