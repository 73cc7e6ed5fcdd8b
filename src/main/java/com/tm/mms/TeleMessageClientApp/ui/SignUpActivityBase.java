package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.billing.IBillingRequestsListener;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;

/**
 * Sign-up: the user enters the mobile number, which is sent as a sign-up request. The server
 * answers with a text message holding the password; the SMS receiver stores it
 * (MessageUtils.storeIpSigninPassword, under signin_sms_password_key), and this screen, which
 * checks for it every second, activates the user with it. A successful activation stores the
 * credentials (BillingManager.signinSucceed) and goes on through startHandleTask; a refused one is
 * shown and the number may be sent again.
 */
public abstract class SignUpActivityBase extends ActivityBase implements IBillingRequestsListener {

    private static final String TAG = "SignUpActivityBase";

    /**
     * _uiHandler: hides the progress bar.
     */
    protected static final int HIDE_PROGRESS = 303;
    /**
     * _uiHandler: looks for the password of the activation SMS.
     */
    protected static final int CHECK_FOR_PASSWORD = 307;
    private static final long CHECK_FOR_PASSWORD_INTERVAL = 1000;

    protected Button activateButton;
    protected EditText _phoneNumberEditText;
    protected TextView _statusTextView;
    protected ProgressBar _progressBar;

    private BillingManager _billingManager;
    private String _phoneNumber;
    private String _password;

    protected Handler _uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_PROGRESS:
                    _progressBar.setVisibility(View.GONE);
                    break;
                case CHECK_FOR_PASSWORD:
                    checkForPassword();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        _phoneNumberEditText = (EditText) findViewById(R.id.signup_phone_number);
        _statusTextView = (TextView) findViewById(R.id.signup_status);
        _progressBar = (ProgressBar) findViewById(R.id.signup_progress);
        activateButton = (Button) findViewById(R.id.signup_activate_button);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });

        _billingManager = new BillingManager(this, this);
    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().setTitle(R.string.sign_in_title);
    }

    @Override
    protected void onDestroy() {
        _uiHandler.removeMessages(CHECK_FOR_PASSWORD);
        super.onDestroy();
    }

    /**
     * Sends the entered number as a sign-up request; an empty number is refused here.
     */
    protected void signup() {
        String phoneNumber = _phoneNumberEditText.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            _statusTextView.setText(R.string.signup_empty_phone_number);
            return;
        }
        _phoneNumber = phoneNumber;
        _uiHandler.removeMessages(CHECK_FOR_PASSWORD);
        // The number is kept as the user's own number until the server reports it.
        PrefManager.setStringPref(this, R.string.phone_number_from_user, phoneNumber);
        // A password left from an earlier sign-up must not activate this one.
        PrefManager.setStringPref(this, R.string.signin_sms_password_key, "");

        disableButton();
        _progressBar.setVisibility(View.VISIBLE);
        _statusTextView.setText(R.string.signup_sending);
        Log.d(TAG, "sign up " + phoneNumber);
        _billingManager.signup(phoneNumber);
    }

    private void checkForPassword() {
        String password = PrefManager.getStringPref(this, R.string.signin_sms_password_key, "");
        if (TextUtils.isEmpty(password)) {
            _uiHandler.sendEmptyMessageDelayed(CHECK_FOR_PASSWORD, CHECK_FOR_PASSWORD_INTERVAL);
            return;
        }
        Log.d(TAG, "activation password received");
        _password = password;
        _statusTextView.setText(R.string.signup_activating);
        _billingManager.activateUser(_phoneNumber, password);
    }

    /**
     * The sign-up and the activation failed: the reason is shown and the number may be sent again.
     */
    private void showRefusal(BillingResponseObj responseObj) {
        _uiHandler.removeMessages(CHECK_FOR_PASSWORD);
        _uiHandler.sendEmptyMessage(HIDE_PROGRESS);
        String reason = responseObj.getErrorStr();
        if (TextUtils.isEmpty(reason)) {
            reason = getString(R.string.sign_in_contact_operator);
        }
        _statusTextView.setText(reason);
        enableButton();
    }

    @Override
    public void onBillingSignUpFinished(BillingResponseObj responseObj) {
        Log.d(TAG, "onBillingSignUpFinished " + responseObj.getErrorCode());
        switch (responseObj.getErrorCode()) {
            // BillingManager passes these through as accepted sign-ups; the password follows by SMS.
            case 0:
            case 21:
            case 22:
            case 32:
                _statusTextView.setText(R.string.signup_waiting_for_password);
                _uiHandler.sendEmptyMessage(CHECK_FOR_PASSWORD);
                break;
            default:
                showRefusal(responseObj);
                break;
        }
    }

    /**
     * The result of activateUser.
     */
    @Override
    public void onBillingUpdateFinished(BillingResponseObj responseObj) {
        Log.d(TAG, "activation result " + responseObj.getErrorCode());
        if (responseObj.getErrorCode() == 0) {
            _billingManager.signinSucceed(_phoneNumber, _password);
            startHandleTask();
        } else {
            showRefusal(responseObj);
        }
    }

    @Override
    public void onBillingCheckLoginFinished(BillingResponseObj responseObj) {
    }

    @Override
    public void onBillingSilentUpdatePasswordFinished(BillingResponseObj responseObj) {
    }

    @Override
    public void onBillingResetPasswordFinished(BillingResponseObj responseObj) {
    }

    @Override
    public void onBillingActivateUserFinished(BillingResponseObj responseObj) {
    }

    /**
     * The user is activated: stops waiting and leaves for the next step.
     */
    protected void startHandleTask() {
        _uiHandler.removeMessages(CHECK_FOR_PASSWORD);
        _uiHandler.sendEmptyMessage(HIDE_PROGRESS);
        startNextActivityInRegistration();
    }

    /**
     * Draws the links of textView without an underline.
     */
    protected void stripUnderlines(TextView textView) {
        Spannable text = new SpannableString(textView.getText());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, 0);
        }
        textView.setText(text);
    }

    protected abstract void startNextActivityInRegistration();

    protected abstract void disableButton();

    protected abstract void enableButton();
}
