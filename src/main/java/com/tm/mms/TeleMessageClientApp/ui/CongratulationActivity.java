/*
 * Shown after sign-in: it starts a user-details request, marks first sign-in in preferences,
 * themes itself from the stored skin and app type, and waits for the start button. A shared
 * preference flag records whether the screen is closed. The flag is false while the activity is
 * resumed and true after it pauses or after the button is pressed. Pressing the button also opens
 * the activity chosen by FlavorConfig and finishes this one.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

public class CongratulationActivity extends ActivityBase {

    private static final String TAG = "CongratulationActivity";

    private Button _button;
    private Handler timeOutHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        CommonUtils.getInstance(this).getUserdetailsFromServer(this);



        PrefManager.setBooleanPref(this, R.string.first_signin, true);

        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String applicationName = CommonUtils.getAppType(getBaseContext());
        // Builds a style name from both values: skin "A" and app type "B" look up
        // "AndroidTheme.A.B". getIdentifier returns 0 when no such style exists.
        int resourceId = getResources().getIdentifier("AndroidTheme." + skinStyle+"."+applicationName, "style", getPackageName());

        Log.d(TAG, "skinStyle: " + skinStyle);
        Log.d(TAG, " resID: " + resourceId);

        // Applied before setContentView so the inflated layout uses this theme.
        setTheme(resourceId);

        setContentView(R.layout.congratulations_layout_ip);

        // Get views from layout
        _button = (Button) findViewById(R.id.start_messaging_button);
        _button.setEnabled(true);
        _button.setText(getString(R.string.congratulations_start_messaging));
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {

                setClosedCongratulationActivityPref(true);
                Intent intent = FlavorConfig.instance().createIntentFromCongratulationActivity(CongratulationActivity.this);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().hide();
    }


    @Override
    protected void onResume() {
        // Marks the screen open each time it returns to the foreground; onPause sets the flag back
        // to true.
        setClosedCongratulationActivityPref(false);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Swallows back presses without calling super, so the activity stays on screen.
        return;
    }

    @Override
    protected void onPause() {

        super.onPause();
        setClosedCongratulationActivityPref(true);
    }

    @Override
    protected void onDestroy() {
        // Removes pending messages with what code 0, and only when a handler has been set.
        if (timeOutHandler != null && timeOutHandler.hasMessages(0))
            timeOutHandler.removeMessages(0);
        super.onDestroy();
    }


    private void setClosedCongratulationActivityPref(boolean pref) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // apply updates the preference in memory at once and writes to disk in the background, so
        // the UI thread is not blocked.
        preferences.edit().putBoolean(CLOSED_CONGATULATION_ACTIVITY_PREF, pref).apply();
    }


    public static final String AUTHORITY = "com.android.contacts";
    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long SYNC_INTERVAL_IN_MINUTES = 60L * 24L;
    public static final String ACCOUNT ="";
    /**
     * 1440 minutes times 60 gives 86400 seconds, which is one day.
     */
    public static final long SYNC_INTERVAL = SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;
    /**
     * Key used by every write of the closed flag in this class.
     */
    public static final String CLOSED_CONGATULATION_ACTIVITY_PREF = "CLOSED_CONGATULATION_ACTIVITY_PREF";
}
