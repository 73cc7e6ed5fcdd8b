/*
 * Settings screen for the message signature text and for when that signature is added. Each radio
 * button click saves its state through SignatureUtils straight away and updates the explanation
 * text, while the signature text is saved only on onPause. onCreate fills the views first, then
 * restores the saved state by checking the matching button and running the same handler a click
 * would, and finally sets up the toolbar.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;

public class SignatureActivity extends ActivityBase {

    RadioButton manuallyRadioButton;
    RadioButton alwaysRadioButton;
    RadioButton newMessageOnlyRadioButton;
    RadioButton dailyRadioButton;

    TextView radioButtonExplanation;

    EditText enterSignatureEditText;

    @Override
    protected void onCreate(Bundle onSaveInstanceState) {
        super.onCreate(onSaveInstanceState);

        setContentView(R.layout.activity_signature_layout);

        initViews();
        // Must follow initViews, because it uses the radio button and explanation fields that
        // initViews assigns.
        setSignatureState();

        setupToolbar();
    }

    @Override
    protected void onPause() {
        // The signature text is saved every time the screen pauses, not when it changes, so edits
        // are kept even when the user leaves without pressing anything.
        SignatureUtils.setSignature(this, enterSignatureEditText.getText().toString());
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as the back key, and onPause still saves the
        // text.
        onBackPressed();
        return true;
    }

    /**
     * Shared by all four radio buttons, which are told apart by view id; a click on any other id
     * does nothing.
     */
    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton)v;
            switch (rb.getId()) {
                case R.id.manuallyRadioButton:
                    manuallyRadioButtonIsSet();
                    break;
                case R.id.alwaysRadioButton:
                    alwaysRadioButtonIsSet();
                    break;
                case R.id.newMessageOnlyRadioButton:
                    newMessageOnlyRadioButtonIsSet();
                    break;
                case R.id.dailyRadioButton:
                    dailyRadioButtonIsSet();
                    break;
            }
        }
    };

    private void setSignatureState() {
        // Restoring a state calls the same handler as a click, so the explanation text is updated
        // and the state is written back unchanged. DISABLE unchecks every button and leaves the
        // explanation text as it was.
        switch(SignatureUtils.getState(this)) {
            case DISABLE:
                manuallyRadioButton.setChecked(false);
                alwaysRadioButton.setChecked(false);
                newMessageOnlyRadioButton.setChecked(false);
                dailyRadioButton.setChecked(false);
                break;
            case ALWAYS:
                alwaysRadioButton.setChecked(true);
                alwaysRadioButtonIsSet();
                break;
            case MANUAL:
                manuallyRadioButton.setChecked(true);
                manuallyRadioButtonIsSet();
                break;
            case ONCE:
                newMessageOnlyRadioButton.setChecked(true);
                newMessageOnlyRadioButtonIsSet();
                break;
            case DAILY:
                dailyRadioButton.setChecked(true);
                dailyRadioButtonIsSet();
        }
    }

    private void setupToolbar() {
        // mToolbar is a field inherited from ActivityBase and must be set before
        // setSupportActionBar, so getSupportActionBar returns this toolbar.
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.title_signature);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void initViews() {
        manuallyRadioButton = (RadioButton)findViewById(R.id.manuallyRadioButton);
        alwaysRadioButton = (RadioButton)findViewById(R.id.alwaysRadioButton);
        newMessageOnlyRadioButton =(RadioButton)findViewById(R.id.newMessageOnlyRadioButton);
        dailyRadioButton =(RadioButton)findViewById(R.id.dailyRadioButton);
        radioButtonExplanation = (TextView)findViewById(R.id.radioButtonExplanation);

        enterSignatureEditText = (EditText)findViewById(R.id.enterSignatureEditText);
        // The text box is filled from the stored signature, which onPause later writes back.
        enterSignatureEditText.setText(SignatureUtils.getSignature(this));

        manuallyRadioButton.setOnClickListener(radioButtonClickListener);
        alwaysRadioButton.setOnClickListener(radioButtonClickListener);
        newMessageOnlyRadioButton.setOnClickListener(radioButtonClickListener);
        dailyRadioButton.setOnClickListener(radioButtonClickListener);
    }

    private void manuallyRadioButtonIsSet() {
        // Each handler pairs one explanation string with one saved state; note that the
        // new-message-only button saves the ONCE state.
        radioButtonExplanation.setText(R.string.signature_is_added_manually);
        SignatureUtils.setState(this, SignatureUtils.SIGNATURA_STATE.MANUAL);
    }

    private void alwaysRadioButtonIsSet() {
        radioButtonExplanation.setText(R.string.signature_is_added_always);
        SignatureUtils.setState(this, SignatureUtils.SIGNATURA_STATE.ALWAYS);
    }

    private void newMessageOnlyRadioButtonIsSet() {
        radioButtonExplanation.setText(R.string.signature_is_added_new_message_only);
        SignatureUtils.setState(this, SignatureUtils.SIGNATURA_STATE.ONCE);
    }

    private void dailyRadioButtonIsSet() {
        radioButtonExplanation.setText(R.string.signature_is_added_daily);
        SignatureUtils.setState(this, SignatureUtils.SIGNATURA_STATE.DAILY);
    }
}
