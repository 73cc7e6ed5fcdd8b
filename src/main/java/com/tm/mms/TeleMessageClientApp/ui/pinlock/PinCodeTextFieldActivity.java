/*
 * Collects a four-digit PIN from an image keypad and runs a set-then-confirm flow chosen by the
 * operation extra read in onCreate. Each keypad tap maps a grid position to a digit, appends it to
 * localPassword and darkens one of four dots; checkPinCode acts once four digits are in. A "set"
 * operation starts a new instance of this same activity in the matching confirm operation, passing
 * the entered code as the "password" extra, and a confirm operation compares its own input with
 * that extra and stores the PIN through ServerSettings. The set screen's onActivityResult then
 * finishes it or clears it for a retry. Popup-style operations also register a broadcast receiver
 * that closes the screen.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

public class PinCodeTextFieldActivity extends ActivityBase {

    private int _attempts = 0;
    /**
     * Code entered on the previous set screen, read from the "password" extra; null on set
     * screens, and compared against localPassword on confirm screens.
     */
    private String _password = null;
    /**
     * Digits entered so far: null before the first tap and "" after onXpress; checkPinCode acts
     * only when the length is exactly four.
     */
    private String localPassword = null;

    /**
     * Dialog ids for showDialog/onCreateDialog; the value 3 of DIALOG_NOT_SAME is also used as a
     * result code between this screen and the confirm screen it launches.
     */
    private static final int DIALOG_SUCCEED = 0;
    private static final int DIALOG_MINIMUM_DIGITS = 1;
    private static final int DIALOG_EMPTY_HINT_QUESTION = 2;
    private static final int DIALOG_NOT_SAME = 3;
    private static final int DIALOG_SET_PASSWORD = 4;

    private TextView _textViewAttempts;
    private GridView gridView;
    private GridViewAdapter gridAdapter;
    /**
     * The first four ids are the entry dots and index 4 is the reset control, which is shown after
     * any digit and hidden on reset, so setPointtoLight loops to length - 1 to skip it.
     */
    private int[] pointResId = {R.id.firstPoint, R.id.secondPoint, R.id.thirdPoint, R.id.fourPoint, R.id.xReset};
    /**
     * One of the PinCodeActivity operation constants, or 0 when the extra is absent.
     */
    private int _operation = 0;
    /**
     * Non-null only for popup operations, which is what onDestroy checks before unregistering.
     */
    private BroadcastReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate because isPopUpWindow, used on the next line, depends on it.
        _operation = getIntent().getIntExtra(PinCodeActivity.PinCodeActivity_Operation, 0);

        // Pin-lock handling on the base helper is on only for the three from-settings operations,
        // and is assigned before super.onCreate runs.
        helper.handlePinLock = !isPopUpWindow();

        super.onCreate(savedInstanceState);

        final String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        final String appType = CommonUtils.getAppType(getBaseContext());
        // Style name is built from the skin and app type, e.g. skin "Dark" and type "Pro" look up
        // "AndroidTheme.Dark.Pro"; it is applied before setContentView so the layout inflates with
        // it.
        int resId =  getResources().getIdentifier("AndroidTheme." + skinStyle + "." + appType, "style", getPackageName());
        setTheme(resId);

        // An action bar failure is only logged, so the screen still loads without the custom bar.
        try {
            handleActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.pincode_activity);
        getResources();

        // The keypad is built only for the six PIN entry operations; the hint operation leaves the
        // grid hidden and never reaches handleClick.
        if (isPinCodeScreen()) {
            gridView = (GridView) findViewById(R.id.gridView);
            gridView.setVisibility(View.VISIBLE);
            gridView.requestFocus();
            // One adapter item per entry of the number_pincode_panel array, in array order, which
            // is the order getPressedNum maps to digits.
            gridAdapter = new GridViewAdapter(this, R.layout.grid_number_item_layout, getData());
            gridView.setAdapter(gridAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    handleClick(position);
                }
            });
        }

        _password = getIntent().getStringExtra("password");
        _textViewAttempts = (TextView) findViewById(R.id.pinLockAttempTextView);
        // Kept hidden until a confirm screen reports a mismatch.
        _textViewAttempts.setVisibility(View.INVISIBLE);
        TextView header = (TextView) findViewById(R.id.pinLockHeaderTextView);

        // Header text per operation; the first-time set operation also raises DIALOG_SET_PASSWORD,
        // which may produce no dialog (see onCreateDialog).
        if (_operation == PinCodeActivity.PinCodeActivity_SetPassword) {
            header.setText(getString(R.string.set_your_pin_code));
        } else if (_operation == PinCodeActivity.PinCodeActivity_ConfirmPassword) {
            header.setText(getString(R.string.enter_your_password_to_confirm));
        } else if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFromSettings) {
            header.setText(getString(R.string.set_your_new_pin_code));
        } else if (_operation == PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings) {
            header.setText(getString(R.string.enter_your_password_to_confirm));
        } else if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFirstTime) {
            header.setText(getString(R.string.set_your_pin_code));
            showDialog(DIALOG_SET_PASSWORD);

        } else if (_operation == PinCodeActivity.PinCodeActivity_ConfirmPasswordFirstTime) {
            header.setText(getString(R.string.enter_your_password_to_confirm));
        }

        // Popup screens close on either broadcast action; the from-settings screens stay open.
        if (isPopUpWindow()) {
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
            // One receiver object is registered twice with separate filters, so both actions reach
            // the same onReceive, and the single unregisterReceiver in onDestroy removes both
            // registrations.
            registerReceiver(receiver, new IntentFilter("finish"));
            registerReceiver(receiver, new IntentFilter("com.tm.mms.RESET_PIN_CODE"));

        }

    }


    /**
     * getResourceId yields -1 for an entry that is not a resource, which PinNumImageItem reports
     * as 0; the TypedArray is recycled once read.
     */
    private ArrayList<PinNumImageItem> getData() {
        final ArrayList<PinNumImageItem> imageItems = new ArrayList<>();
        TypedArray imgs = getResources().obtainTypedArray(R.array.number_pincode_panel);
        for (int i = 0; i < imgs.length(); i++) {
            int imageId = imgs.getResourceId(i, -1);
            imageItems.add(new PinNumImageItem(imageId));
        }

        imgs.recycle();
        return imageItems;
    }

    @Override
    public boolean showSearchScreen() {
        // The search screen is offered only for the from-settings operations.
        return !isPopUpWindow();
    }

    private void limitEditText(int limitNumber) {
        (new InputFilter[1])[0] = new InputFilter.LengthFilter(limitNumber);
    }

    /**
     * True for every operation except the three from-settings ones, including an absent operation
     * (0).
     */
    private boolean isPopUpWindow() {
        return (_operation != PinCodeActivity.PinCodeActivity_SetPasswordFromSettings && _operation != PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings && _operation != PinCodeActivity.PinCodeActivity_SetHintFromSettings);
    }

    /**
     * Cancel button: in the first-time set flow without IP messaging the task is sent to the back
     * instead of finishing, so the screen remains when the app returns. With IP messaging the
     * stored PIN and hint are cleared, and the user PIN preference is turned off unless the server
     * enforces a PIN. overridePendingTransition(0, 0) after finish removes the closing animation.
     */
    public void leftButtonClick(View view) {

        // if supports IP messaging - clear data
        if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFirstTime && !CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()) {
            setResult(RESULT_CANCELED);
            moveTaskToBack(true);
        } else if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFirstTime && CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()) {
            ServerSettings.getInstance(getApplicationContext()).setPINCode(getApplicationContext(), "");
            ServerSettings.getInstance(getApplicationContext()).setHint(getApplicationContext(), "");
            if (!ServerSettings.getInstance(getApplicationContext()).isEnforcePINCode()) {
                PrefManager.setBooleanPref(getApplicationContext(), R.string.pref_user_enable_pincode, false);
            }

            finish();
            overridePendingTransition(0, 0);

        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Handles the entered pin code once it has 4 digits.
     **/

    public void checkPinCode() {
        // Hides any earlier mismatch message each time a digit is checked.
        _textViewAttempts.setVisibility(View.INVISIBLE);

        // With fewer than four digits nothing happens; every branch below either clears the entry
        // or finishes, so the entry never grows past four.
        if (localPassword != null && localPassword.length() == 4) {

            if (_operation == PinCodeActivity.PinCodeActivity_SetPassword) {
                // Starts a confirm screen carrying the entered code; the request code equals the
                // confirm operation constant so onActivityResult can tell which flow returned.
                Intent intent = new Intent(PinCodeTextFieldActivity.this, PinCodeTextFieldActivity.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_ConfirmPassword);
                intent.putExtra("password", new String(localPassword));
                // Dots and entry are cleared before launching, so a retry on this screen starts
                // empty.
                onXpress(null);
                startActivityForResult(intent, PinCodeActivity.PinCodeActivity_ConfirmPassword);
                overridePendingTransition(0, 0);

            } else if (_operation == PinCodeActivity.PinCodeActivity_ConfirmPassword) {

                // The PIN is saved only when both entries match, e.g. "1234" then "1234"; "1243"
                // shows the not-same text in red and clears the dots for another try on this
                // confirm screen.
                if (localPassword.equals(_password)) {
                    ServerSettings.getInstance(PinCodeTextFieldActivity.this).setPINCode(PinCodeTextFieldActivity.this, _password);

                    // RESULT_OK is what makes the set screen's onActivityResult finish it with
                    // RESULT_OK as well.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    _textViewAttempts.setText(R.string.confirm_pincode_notsame);
                    _textViewAttempts.setTextColor(getResources().getColor(R.color.red_not_autorised));
                    _textViewAttempts.setVisibility(View.VISIBLE);
                    onXpress(null);
                }

            } else if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFromSettings) {
                // Same hand-off as the plain set flow, for the settings operations.
                Intent intent = new Intent(PinCodeTextFieldActivity.this, PinCodeTextFieldActivity.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings);
                intent.putExtra("password", new String(localPassword));
                onXpress(null);
                startActivityForResult(intent, PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings);
                overridePendingTransition(0, 0);

            } else if (_operation == PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings) {
                if (localPassword.equals(_password)) {
                    // Change the password
                    ServerSettings.getInstance(PinCodeTextFieldActivity.this).setPINCode(PinCodeTextFieldActivity.this, _password);
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);

                } else {
                    _textViewAttempts.setText(R.string.confirm_pincode_notsame);
                    _textViewAttempts.setTextColor(getResources().getColor(R.color.red_not_autorised));
                    _textViewAttempts.setVisibility(View.VISIBLE);
                    onXpress(null);
                }

            } else if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFirstTime) {
                // Same hand-off for the first-time flow.
                Intent intent = new Intent(PinCodeTextFieldActivity.this, PinCodeTextFieldActivity.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_ConfirmPasswordFirstTime);
                intent.putExtra("password", new String(localPassword));
                onXpress(null);
                startActivityForResult(intent, PinCodeActivity.PinCodeActivity_ConfirmPasswordFirstTime);
                overridePendingTransition(0, 0);
            } else if (_operation == PinCodeActivity.PinCodeActivity_ConfirmPasswordFirstTime) {
                if (localPassword.equals(_password)) {
                    // Change the password
                    ServerSettings.getInstance(PinCodeTextFieldActivity.this).setPINCode(PinCodeTextFieldActivity.this, _password);

                    // The first-time set screen finishes on this RESULT_OK without setting a
                    // result of its own.
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    _textViewAttempts.setText(R.string.confirm_pincode_notsame);
                    _textViewAttempts.setTextColor(getResources().getColor(R.color.red_not_autorised));
                    _textViewAttempts.setVisibility(View.VISIBLE);
                    onXpress(null);
                }

            }

        }
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Forces the soft keyboard toggle; does nothing if the input method service is unavailable.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for ids with no case, in which case null is returned and no dialog appears.
        AlertDialog.Builder builder = null;
        super.onCreateDialog(id);
        switch (id) {
            case DIALOG_SUCCEED:
                // Message wording depends on whether IP messaging is supported.
                int message = CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging() ? R.string.your_application_protected_now_ip : R.string.your_application_protected_now;
                builder = new AlertDialog.Builder(this).setTitle(getString(R.string.your_all_done)).setMessage(getString(message)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the admin change-PIN flag, has BackgroundTimeManager
                        // validate visibility, then finishes with RESULT_OK.
                        setResult(RESULT_OK);

                        // reset the setting to change pin code
                        PrefManager.setBooleanPref(PinCodeTextFieldActivity.this, R.string.admin_change_pin_code, false);
                        BackgroundTimeManager.getInstance().validateVisible();

                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
                break;
            case DIALOG_MINIMUM_DIGITS:
                builder = new AlertDialog.Builder(this).setTitle(getString(R.string.no_selected_threads_title)).setMessage(getString(R.string.minimum_digits_error)).setPositiveButton(R.string.yes, null);
                break;

            case DIALOG_EMPTY_HINT_QUESTION:
                builder = new AlertDialog.Builder(this).setTitle(getString(R.string.no_selected_threads_title)).setMessage(getString(R.string.minimum_answer_error)).setPositiveButton(R.string.yes, null);
                break;

            case DIALOG_NOT_SAME:
                builder = new AlertDialog.Builder(this, 3).setTitle(getString(R.string.no_selected_threads_title)).setMessage(getString(R.string.confirm_pincode_notsame)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Result code 3 equals DIALOG_NOT_SAME, which the launching set screen's
                        // onActivityResult treats as a request to clear its dots for re-entry.
                        setResult(3);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
                break;
            case DIALOG_SET_PASSWORD:

                // A dialog is built only while the admin change-PIN flag is set; otherwise builder
                // stays null and nothing is shown.
                if (PrefManager.getBooleanPref(this, R.string.admin_change_pin_code, false)) {
                    int messageId = R.string.admin_enable_enforce_pin_code;
                    String msg = getString(messageId);
                    builder = new AlertDialog.Builder(this).setTitle(getString(R.string.set_pin_code)).setMessage(msg).setPositiveButton(R.string.yes, null);
                } else {
                    getString(R.string.please_define_pincode);
                }
                break;

        }

        Dialog alertDialog = null;

        // Each created dialog is handed to IdleTimeManager.
        if (builder != null) {
            alertDialog = builder.create();
            IdleTimeManager.getInstance().setDialogCallback(alertDialog);
        }

        return alertDialog;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only popup screens registered the receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Set screens receive their confirm screen's outcome here, keyed by the request code
        // passed in checkPinCode.
        if (requestCode == PinCodeActivity.PinCodeActivity_ConfirmPassword || requestCode == PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings) {
            // If not the same try again.
            if (resultCode == DIALOG_NOT_SAME) {
                onXpress(null);
            } else if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, 0);
            }
        } else if (requestCode == PinCodeActivity.PinCodeActivity_ConfirmPasswordFirstTime) {
            // If not the same try again.
            if (resultCode == DIALOG_NOT_SAME) {
                onXpress(null);
            } else if (resultCode == RESULT_OK) {

                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Mirrors leftButtonClick, except that the non-IP first-time case moves the task back without
     * setting RESULT_CANCELED, and the other cases close through super.onBackPressed.
     */
    @Override
    public void onBackPressed() {

        // if supports IP messaging - clear data
        if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFirstTime && !CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()) {
            moveTaskToBack(true);
        } else if (_operation == PinCodeActivity.PinCodeActivity_SetPasswordFirstTime && CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()) {
            ServerSettings.getInstance(getApplicationContext()).setPINCode(getApplicationContext(), "");
            ServerSettings.getInstance(getApplicationContext()).setHint(getApplicationContext(), "");
            if (!ServerSettings.getInstance(getApplicationContext()).isEnforcePINCode()) {
                PrefManager.setBooleanPref(getApplicationContext(), R.string.pref_user_enable_pincode, false);
            }
            super.onBackPressed();
            overridePendingTransition(0, 0);
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void handleActionBar() throws Exception {
        String skinStyle;
        skinStyle = PrefManager.getSkinPref(this);
        setActionBarBackground(skinStyle);

        getSupportActionBar().setCustomView(R.layout.pin_code_actionbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_initials);
        if(isPinCodeScreen()) {
            title.setText(R.string.pin_code_action_bar);
        } else {
            title.setText(R.string.hint_action_bar);
        }

        ImageView backButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.back_arrow);
        // Both the back arrow and the logo route through onBackPressed, so they share its
        // first-time handling.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();

            }
        });

        ImageView logoButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_circle2);
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Darkens the dot for the digit just entered (index 0 to 3, taken from entry length minus one)
     * and shows the reset control.
     */
    private void setPointtoDurk(int index) {
        ((ImageView)findViewById(pointResId[index])).setBackgroundResource(R.drawable.pointnumber_v);
        ((ImageView)findViewById(pointResId[4])).setVisibility(View.VISIBLE);
    }

    /**
     * Restores all four dots to light and hides the reset control at index 4.
     */
    private void setPointtoLight(){
        for (int i = 0; i < pointResId.length - 1; i++) {
            ((ImageView)findViewById(pointResId[i])).setBackgroundResource(R.drawable.pointnumber);
        }
        ImageView imageView =((ImageView)findViewById(pointResId[4]));

        imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps a grid cell to a digit: positions 0 to 8 give 1 to 9, position 10 gives 0, and 9, 11 or
     * any other position give -1, meaning no digit; e.g. position 4 gives 5.
     */
    private int getPressedNum(int position) {
        int ret = -1;

        switch (position) {
            case 0:
                ret = 1;
                break;
            case 1:
                ret = 2;
                break;
            case 2:
                ret = 3;
                break;
            case 3:
                ret = 4;
                break;
            case 4:
                ret = 5;
                break;
            case 5:
                ret = 6;
                break;
            case 6:
                ret = 7;
                break;
            case 7:
                ret = 8;
                break;
            case 8:
                ret = 9;
                break;
            case 9:
                ret = -1;
                break;
            case 10:
                ret = 0;
                break;
            case 11:
               ret = -1;
                break;
        }
        return ret;
    }

    /**
     * Appends a digit, starting a new string when nothing has been entered yet; negative values
     * are ignored.
     */
    private void addNmToString(int num){
        if (num > -1) {
            if (localPassword != null) {
                localPassword += num;
            } else {
                localPassword = "" + num;
            }
        }
    }

    /**
     * Cells without a digit are ignored; otherwise the digit is appended, its dot darkened (third
     * digit darkens index 2) and checkPinCode runs, acting only at four digits.
     */
    private void handleClick(int position){
        int num  = getPressedNum(position);
        if(num >= 0){
           addNmToString(num);
           setPointtoDurk(localPassword.length()-1);
           checkPinCode();
        }

    }

    /**
     * Resets dots and entry to "", the state every mismatch, retry and hand-off starts from;
     * callers in this class pass null for the view.
     */
    public void onXpress(View view){
        setPointtoLight();
        localPassword = "";
    }

    /**
     * True for the six set and confirm operations; the hint operation and an absent operation give
     * false.
     */
    private boolean isPinCodeScreen(){
        return (_operation == PinCodeActivity.PinCodeActivity_SetPassword || _operation == PinCodeActivity.PinCodeActivity_ConfirmPassword || _operation == PinCodeActivity.PinCodeActivity_ConfirmPasswordFromSettings || _operation == PinCodeActivity.PinCodeActivity_ConfirmPasswordFirstTime || _operation == PinCodeActivity.PinCodeActivity_SetPasswordFirstTime || _operation == PinCodeActivity.PinCodeActivity_SetPasswordFromSettings);
    }
}
