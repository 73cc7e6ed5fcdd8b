/*
 * Asks the user for the answer to a security hint question, and either checks it against the
 * stored answer or saves it as the new one, depending on the operation code in the launching
 * intent. onCreate reads that code first, because it decides whether the screen runs as a pop-up
 * and which question heads the page. A pop-up skips the idle-timer reset and registers a finish
 * receiver. Each text change refreshes the options menu, so the accept item appears only when the
 * input is not empty. Choosing accept calls rightButtonClick, which returns RESULT_OK on success
 * or result code 3 after three wrong answers.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class HintProvideAnswer extends ActivityBase {
    private static final int DIALOG_SUCCEED = 0;
    /**
     * Operation code from the intent; it is read before super.onCreate and before any
     * isPopUpWindow call, since that check depends on it.
     */
    private int _operation = 0;
    private String _password = null;
    /**
     * Counts wrong answers for this activity instance only, starting at zero on each launch.
     */
    private int _attempts = 0;
    private TextView _textViewAttempts;
    private EditText _editText;
    /**
     * Set only in pop-up mode; onDestroy unregisters it only when it is non-null.
     */
    private BroadcastReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _operation = getIntent().getIntExtra(PinCodeActivity.PinCodeActivity_Operation, 0);
        boolean isPopUpWindow = isPopUpWindow();
        // The flag is assigned before super.onCreate, so it is already in place when the base
        // class's onCreate runs; pop-up operations turn it off.
        helper.handlePinLock = !isPopUpWindow;

        super.onCreate(savedInstanceState);


        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String appType = CommonUtils.getAppType(getBaseContext());
        // The style name is built from the skin preference and the app type, e.g. skin "Blue" and
        // type "Lite" give "AndroidTheme.Blue.Lite". setTheme runs before setContentView so the
        // layout is inflated with that theme.
        int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + appType, "style", getPackageName());
        this.setTheme(resID);


        // A failure in action bar setup is only logged, so the screen still gets its layout.
        try {
            handleActionBar();

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setContentView(R.layout.hint_provide_answer);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.hint_action_bar);
        setSupportActionBar(mToolbar);

        Resources res = getResources();
        _editText = (EditText) findViewById(R.id.passwordEditText);
        // Each edit re-runs onPrepareOptionsMenu, which hides the accept item while the field is
        // empty.
        _editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                HintProvideAnswer.this.invalidateOptionsMenu();
            }
        });
        // Only full-screen (non-pop-up) operations count typing as user activity for the idle
        // lock.
        if (!isPopUpWindow) {
            _editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    IdleTimeManager.getInstance().resetIdleTime();

                }
            });
        }

        _password = getIntent().getStringExtra("password");
        _textViewAttempts = (TextView) findViewById(R.id.pinLockAttempTextView);
        _textViewAttempts.setVisibility(View.GONE);
        TextView header = (TextView) findViewById(R.id.pinLockHeaderTextView);
        TextView title = (TextView) findViewById(R.id.pinLockTitleTextView);
        // In checking mode the header shows the question whose index was saved with the stored
        // answer; that index must lie within hint_questions_array or the array lookup throws.
        if (_operation == PinCodeActivity.PinCodeActivity_TypeHint) {
            title.setText(R.string.provide_answer);
            _editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            String[] names = res.getStringArray(R.array.hint_questions_array);
            header.setText(names[ServerSettings.getInstance(this).getChooseHintIndex()]);
        } else if (_operation == PinCodeActivity.PinCodeActivity_SetHintFromSettings || _operation == PinCodeActivity.PinCodeActivity_SetHintFirstTime) {
            // In setting mode the question comes from the caller's "hint_postion" extra,
            // defaulting to 0, the first question; rightButtonClick saves the same extra again.
            // Other operations keep the layout's own title and header text.
            int pos = getIntent().getIntExtra("hint_postion", 0);
            title.setText(R.string.provide_answer);
            _editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            String[] names = res.getStringArray(R.array.hint_questions_array);
            header.setText(names[pos]);
        }
        // A pop-up closes when either broadcast arrives. Both filters share one receiver object,
        // so the single unregisterReceiver call in onDestroy removes both registrations.
        if (isPopUpWindow) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("finish")) {
                        finish();
                    } else if (intent.getAction().equals("com.tm.mms.RESET_PIN_CODE")) {
                        finish();
                    }
                }
            };
            registerReceiver(receiver, new IntentFilter("finish"));
            registerReceiver(receiver, new IntentFilter("com.tm.mms.RESET_PIN_CODE"));
        }
    }

    @Override
    public boolean showSearchScreen() {
        // The search screen is offered only in full-screen mode.
        return !isPopUpWindow();
    }

    private boolean isPopUpWindow() {
        // Only the three from-settings operations run full-screen; every other code, including
        // TypeHint and SetHintFirstTime, is treated as a pop-up.
        return _operation != PinCodeActivity.PinCodeActivity_SetPasswordFromSettings && _operation != PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings
                && _operation != PinCodeActivity.PinCodeActivity_SetHintFromSettings;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A zero transition makes the close immediate; the keyboard is then dismissed using the
        // decor view's window token.
        overridePendingTransition(0, 0);
        CommonUtils.DismissKeyboard(this, getWindow().getDecorView().getRootView().getWindowToken());
    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.changeBackButtonColor("#000000");
    }


    /**
     * The view argument is never read, which lets onOptionsItemSelected pass null. Empty input
     * does nothing, and operations other than the three hint codes also do nothing.
     */
    public void rightButtonClick(android.view.View v) {
        String text = _editText.getText().toString();

        if (text.length() > 0) {
            if (_operation == PinCodeActivity.PinCodeActivity_TypeHint) {
                String code = ServerSettings.getInstance(this).getHint();

                // The comparison is exact and case-sensitive against the stored answer.
                if (text.equals(code)) {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    // The field is cleared after every wrong answer. Trace: the first miss reveals
                    // the attempts text with the first message, the second miss swaps in the
                    // second message, and the third returns result code 3 and closes the screen.
                    ++_attempts;
                    _editText.setText("");

                    if (_attempts == 3) {
                        setResult(3);
                        finish();
                    } else if (_attempts == 1) {
                        _textViewAttempts.setVisibility(View.VISIBLE);
                        _textViewAttempts.setText(R.string.falied_hint_attempt);
                    } else {
                        _textViewAttempts.setText(R.string.falied_hint_attempt2);
                    }
                }
            } else if (_operation == PinCodeActivity.PinCodeActivity_SetHintFromSettings) {
                String hint = _editText.getText().toString();
                if (hint.length() > 0) {
                    // The answer and the question index are saved together, so a later check shows
                    // the question that matches this answer.
                    ServerSettings.getInstance(this).setHint(this, hint);
                    ServerSettings.getInstance(this).setChooseHintIndex(this, getIntent().getIntExtra("hint_postion", 0));
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                }
            } else if (_operation == PinCodeActivity.PinCodeActivity_SetHintFirstTime) {
                String hint = _editText.getText().toString();
                if (hint.length() > 0) {
                    ServerSettings.getInstance(this).setHint(this, hint);
                    ServerSettings.getInstance(this).setChooseHintIndex(this, getIntent().getIntExtra("hint_postion", 0));
                    // The first-time path also confirms protection with a toast, clears the
                    // admin_change_pin_code preference and calls validateVisible before finishing.
                    // These are the same steps as the DIALOG_SUCCEED button.
                    CommonUtils.makeToast(this, null, R.string.your_application_protected_now_ip_toast);
                    setResult(RESULT_OK);
                    PrefManager.setBooleanPref(this, R.string.admin_change_pin_code, false);
                    BackgroundTimeManager.getInstance().validateVisible();
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder = null;

        super.onCreateDialog(id);

        // Only DIALOG_SUCCEED builds a dialog; any other id leaves builder null, and the method
        // returns null.
        switch (id) {
            case HintProvideAnswer.DIALOG_SUCCEED:
                int message = 0;
                // The message text depends on whether IP messaging support is reported.
                if (CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()) {
                    message = R.string.your_application_protected_now_ip;
                } else {
                    message = R.string.your_application_protected_now;
                }
                // The dialog cannot be cancelled, so the positive button is the only way out; its
                // handler sets the result, clears the preference and finishes.
                builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.your_all_done))
                        .setMessage(getString(message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setResult(RESULT_OK);
                                PrefManager.setBooleanPref(HintProvideAnswer.this, R.string.admin_change_pin_code, false);
                                BackgroundTimeManager.getInstance().validateVisible();
                                finish();

                                overridePendingTransition(0, 0);
                            }
                        });
                break;

            default:
                break;
        }

        if (builder != null) {

            Dialog d = builder.create();
            // Wrapping the window callback makes touches on the dialog reset the idle time.
            IdleTimeManager.getInstance().setDialogCallback(d);
            return d;
        } else {
            return null;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hint_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String hint = _editText.getText().toString();

        boolean visible = !TextUtils.isEmpty(hint);
        // The accept item is visible only while the field has text, and the first TextWatcher
        // keeps this in sync.
        menu.findItem(R.id.accept).setVisible(visible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.accept) {
            rightButtonClick(null);
        } else if (id == android.R.id.home) {
            onBackPressed();
        }
        // Every item is reported as handled, including items not matched above.
        return true;
    }
}
