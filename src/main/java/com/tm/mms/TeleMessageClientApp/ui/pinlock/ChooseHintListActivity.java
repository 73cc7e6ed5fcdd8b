/*
 * Lists the hint questions from hint_questions_array for two flows chosen by the operation extra,
 * either choosing a hint from settings or setting one the first time. Picking a question opens
 * HintProvideAnswer for a result, and an OK result closes this screen while any other result
 * rebuilds the list. Outside the settings flow the screen counts as a pop-up, so pin-lock handling
 * is turned off and broadcasts can close it. In the first-time flow, leaving either clears the
 * stored PIN and hint or, without IP messaging support, moves the task to the back.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class ChooseHintListActivity extends ActivityBase
{

    private ListView list;
    private BroadcastReceiver receiver = null;
    private int _operation = 0;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String appType = CommonUtils.getAppType(getBaseContext());
        // Resolves a style named "AndroidTheme.<skin>.<appType>" by name and applies it before
        // super.onCreate, so the window is built with that theme.
        int currentStyle = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + appType, "style", getPackageName());
        setTheme(currentStyle);

        super.onCreate(savedInstanceState);

        // A failure while styling the action bar is only printed, and the screen continues without
        // it.
        try {
            handleActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Defaults to 0 when no operation extra is given, which isPopUpWindow treats as a pop-up.
        _operation = getIntent().getIntExtra(PinCodeActivity.PinCodeActivity_Operation, 0);

        boolean isPop = isPopUpWindow();
        // Pop-up instances turn off the base activity's pin-lock handling.
        helper.handlePinLock = !isPop;

        setContentView(R.layout.choose_hint_list_activity);

        Resources res=getResources();
        String[] names = res.getStringArray(R.array.hint_questions_array);

        if (isPop) {
            // One receiver is registered under two filters, and either broadcast closes the
            // screen. The single unregisterReceiver call in onDestroy removes both registrations.
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("finish")) {
                        finish();
                    }
                    else if (intent.getAction().equals("com.tm.mms.RESET_PIN_CODE")) {
                        finish();
                    }
                }
            };

            registerReceiver(receiver, new IntentFilter("finish"));
            registerReceiver(receiver, new IntentFilter("com.tm.mms.RESET_PIN_CODE"));
        }

        list = (ListView)findViewById(R.id.list);
        list.setAdapter(new HintQuesAdapter(this, names));

    }

    @Override
    public boolean showSearchScreen() {
        // The search screen is offered only in the settings flow.
        return !isPopUpWindow();
    }

    private boolean isPopUpWindow(){
        return !(_operation == PinCodeActivity.PinCodeActivity_ChooseHintFromSettings);
    }

    /**
     * The view argument is ignored; the action bar calls this with null.
     */
    public void leftButtonClick(View vv)
    {
        if (_operation == PinCodeActivity.PinCodeActivity_ChooseHintFirstTime) {
            // Without IP messaging support, first-time setup cannot be skipped, so the task is
            // only sent to the back. With support, the PIN and hint are cleared to empty before
            // closing.
            if (!CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()) {
                moveTaskToBack(true);
                overridePendingTransition(0,0);
            }
            else
            {
                ServerSettings.getInstance(getApplicationContext()).setPINCode(getApplicationContext(),"");
                ServerSettings.getInstance(getApplicationContext()).setHint(getApplicationContext(),"");
                finish();
                overridePendingTransition(0,0);
            }
        }
        else {
            // In every other flow the caller receives RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0,0);
        }
    }

    /**
     * The request code equals the set-hint operation passed on, so onActivityResult can tell the
     * two flows apart. The chosen index travels under the "hint_postion" key, and in any other
     * operation nothing happens.
     */
    public void rightButtonClick(int position) {
        if (_operation == PinCodeActivity.PinCodeActivity_ChooseHintFromSettings){

            Intent intent = new Intent(this, HintProvideAnswer.class);
            intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_SetHintFromSettings);
            intent.putExtra("hint_postion", position);
            startActivityForResult(intent, PinCodeActivity.PinCodeActivity_SetHintFromSettings);
            overridePendingTransition(0,0);
        }else if (_operation == PinCodeActivity.PinCodeActivity_ChooseHintFirstTime) {

            Intent intent = new Intent(this, HintProvideAnswer.class);
            intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_SetHintFirstTime);
            intent.putExtra("hint_postion", position);
            startActivityForResult(intent, PinCodeActivity.PinCodeActivity_SetHintFirstTime);
            overridePendingTransition(0,0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PinCodeActivity.PinCodeActivity_SetHintFromSettings){

            // A confirmed answer ends the settings flow. Otherwise the question list is rebuilt
            // from current resources.
            if (resultCode == Activity.RESULT_OK) {
                finish();
                overridePendingTransition(0,0);
            }
            else
            {
                //reload the hint questions from the current resources
                Resources res = getResources();
                String[] names = res.getStringArray(R.array.hint_questions_array);
                list.setAdapter(new HintQuesAdapter(this, names));
            }
        }else if (requestCode == PinCodeActivity.PinCodeActivity_SetHintFirstTime){

            if (resultCode == Activity.RESULT_OK) {
                // Only the first-time flow records the current time through
                // ActivityHelper.setLastTime before closing.
                ActivityHelper.setLastTime(System.currentTimeMillis());
                finish();
                overridePendingTransition(0,0);
            }
            else
            {
                //reload the hint questions from the current resources
                Resources res = getResources();
                String[] names = res.getStringArray(R.array.hint_questions_array);
                list.setAdapter(new HintQuesAdapter(this, names));
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver exists only for pop-up instances.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back in the first-time flow follows the same rules as leftButtonClick. Every other flow
        // uses the default back behaviour.
        if (_operation == PinCodeActivity.PinCodeActivity_ChooseHintFirstTime)
        {
            if (CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()) {
                ServerSettings.getInstance(getApplicationContext()).setPINCode(getApplicationContext(), "");
                ServerSettings.getInstance(getApplicationContext()).setHint(getApplicationContext(), "");
                super.onBackPressed();
                overridePendingTransition(0,0);
            }
            else
            {
                moveTaskToBack(true);
            }
            overridePendingTransition(0,0);
        }
        else
        {
            super.onBackPressed();
            overridePendingTransition(0,0);
        }

    }

    /**
     * Installs the PIN-code custom action bar with a hint title. Both the back arrow and the logo
     * route to leftButtonClick, so they behave like the left button.
     */
    @Override
    public void handleActionBar() throws Exception
    {
        String skinStyle = PrefManager.getSkinPref(this);
        setActionBarBackground(skinStyle);
        getSupportActionBar().setCustomView(R.layout.pin_code_actionbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title_initials);
        tv.setText(R.string.hint_action_bar);

        ImageView backButton = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.back_arrow);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                leftButtonClick(null);
            }
        });

        ImageView logoButton = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_circle2);
        logoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                leftButtonClick(null);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The position indexes hint_questions_array and is passed straight to rightButtonClick.
     */
    public void onItemClick(int position) {

        rightButtonClick(position);
    }

}
