/*
 * Lets the user edit their own first name, last name and email, and sends the changed values to
 * the server. onCreate applies the theme and fills the fields from CommonUtils, and only then
 * attaches the focus and text listeners, so filling the fields does not count as an edit. After
 * that, any text change sets _isTextChanged and rebuilds the menu, which reveals the send item.
 * Pressing send checks connectivity, runs validateAll and, if something really changed,
 * handleUpdate posts the fields while a progress dialog blocks the screen. onSuccess and onFailure
 * dismiss that dialog and then either save the values to PrefManager and close, restore the saved
 * values, or close without saving.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditPersonalDetailsActivity extends ActivityBase implements ITMRequest {

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private TextView letters;
    private TextView phone;
    private ImageView circle;
    private ProgressDialog progressBar = null;
    /**
     * Message for the first failing field, set by validateAll and shown then cleared by
     * onOptionsItemSelected; an empty string means there is nothing to report.
     */
    private String _errorMessage;

    /**
     * Set to true by every field's text watcher and never cleared; onPrepareOptionsMenu shows the
     * send item only while it is true.
     */
    private boolean _isTextChanged;

    // When the activity starts.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String skin = PrefManager.getSkinPref(getApplicationContext());
        String mode = CommonUtils.getAppType(getBaseContext());

        // Inflate the Layout for the activity.
        int res = getResources().getIdentifier("AndroidTheme." + skin + "." + mode, "style", getPackageName());
        setTheme(res);

        setContentView(R.layout.edit_persoanl_details);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.edit_personal_details);
        setSupportActionBar(mToolbar);
        initRes();
        fillDetails();
        // handleActionBar declares a checked Exception, so a failure there is only logged and the
        // screen still opens.
        try {
            handleActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners are attached only after fillDetails, so the prefilled text does not set
        // _isTextChanged and the send item stays hidden until the user edits something.
        addValidationToInput();
    }

    // Initialize the views.
    private void initRes() {

        firstName = findViewById(R.id.first_name);
        lastName = findViewById(R.id.last_name);
        email = findViewById(R.id.email2);
        letters = findViewById(R.id.contact_initials);
        phone = findViewById(R.id.phone_number2);
        // The phone number is read-only text here, aligned to the current reading direction.
        phone.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
        circle = findViewById(R.id.avatar);

    }

    // fill the details of the user on the Text Views.
    private void fillDetails() {
        firstName.setText(CommonUtils.getMyFirstName());
        lastName.setText(CommonUtils.getMyLastName());
        phone.setText(CommonUtils.getMyNum());
        email.setText(CommonUtils.getMyEmail());
        // The initials and the avatar colour are both derived from the same "first last" string,
        // so a given name always gets the same circle colour.
        letters.setText(CommonUtils.getInstance(this).getTwoLettersName(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName()));
        circle.setBackgroundResource(getCircleHashBased(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName()));


    }

    /**
     * Change the action bar layout:
     * - Change the back button color.
     * - Change the title text.
     */
    public void handleActionBar() throws Exception {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeBackButtonColor("#000000");
        getSupportActionBar().setTitle(R.string.edit_personal_details);
    }

    /**
     * Validate that the name is according to a predefined regex
     */
    public boolean validateName(String name) {
        // The character class covers every character, so the pattern matches any string of one or
        // more characters: "" fails, while "Ann" or "!!" pass.
        String USERNAME_PATTERN = "^([\\w\\W\\D\\d\\S\\s]+){1,70}";
        Pattern pattern = Pattern.compile(USERNAME_PATTERN);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    public boolean validateEmail(String email) {
        boolean isValiadEmail = Telephony.Mms.isEmailAddress(email);
        return isValiadEmail;
    }

    /**
     * Returns true only when every field passes and at least one field differs from its stored
     * value, ignoring case; otherwise it returns false and may leave a message in _errorMessage.
     */
    private boolean validateAll() {
        String f = firstName.getText().toString().trim();
        String l = lastName.getText().toString().trim();
        String e = email.getText().toString().trim();
        boolean isValid = false;
        boolean fisValid = validateName(f);
        boolean lisValid = validateName(l);
        boolean emailisvalid = false;
        RelativeLayout emaillayout = findViewById(R.id.emaillayout);
        // A hidden email row counts as valid, which matches handleUpdate leaving EMAIL out of the
        // request in that case.
        if (emaillayout.getVisibility() == View.VISIBLE) {
            emailisvalid = validateEmail(e);
        } else {
            emailisvalid = true;
        }
        // Only the first failing field is reported. An emptied field is refilled with its stored
        // value, and that setText also fires the field's text watcher.
        if (!fisValid) {
            if (f.length() == 0) {
                firstName.setText(CommonUtils.getMyFirstName());
                _errorMessage = getString(R.string.empty_first_name_error);
            }
        } else if (!lisValid) {
            if (l.length() == 0) {
                lastName.setText(CommonUtils.getMyLastName());
                _errorMessage = getString(R.string.empty_last_name_error);
            }
        } else if (!emailisvalid) {
            if (email.getText().length() == 0) {
                email.setText(CommonUtils.getMyEmail());
                _errorMessage = getString(R.string.empty_email_error);
            } else {
                _errorMessage = getString(R.string.invalid_email);
            }
        }

        if (fisValid && lisValid && emailisvalid) {
            // Input that is unchanged apart from case, such as stored "Ann" and typed "ann",
            // clears the message, so the menu handler neither sends nor shows a toast.
            if (CommonUtils.getMyFirstName().equalsIgnoreCase(f) && CommonUtils.getMyLastName().equalsIgnoreCase(l) && CommonUtils.getMyEmail().equalsIgnoreCase(e)) {
                _errorMessage = "";
            } else {
                isValid = true;
            }
        }

        return isValid;
    }


    /**
     * The focus listeners colour a field red when it is left non-empty and invalid, and black when
     * it is valid; an empty field keeps its colour. The text watchers mark the form as changed and
     * refresh the menu.
     */
    private void addValidationToInput() {
        firstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String number = firstName.getText().toString().trim();
                if (!hasFocus && firstName.getText().toString().length() > 0) {
                    if (!validateName(firstName.getText().toString().trim())) {
                        firstName.setTextColor(getResources().getColor(R.color.red_not_autorised));
                    } else {
                        firstName.setTextColor(getResources().getColor(android.R.color.black));

                    }
                }

            }
        });
        firstName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                _isTextChanged = true;
                invalidateOptionsMenu();
            }
        });

        lastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && lastName.getText().toString().length() > 0) {
                    if (!validateName(lastName.getText().toString().trim())) {
                        lastName.setTextColor(getResources().getColor(R.color.red_not_autorised));
                    } else {
                        lastName.setTextColor(getResources().getColor(android.R.color.black));

                    }
                }
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && email.getText().toString().length() > 0) {
                    if (!validateEmail(email.getText().toString().trim())) {
                        email.setTextColor(getResources().getColor(R.color.red_not_autorised));
                    } else {
                        email.setTextColor(getResources().getColor(android.R.color.black));

                    }
                }
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                _isTextChanged = true;
                invalidateOptionsMenu();
            }
        });

        email.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {

                // The email is also checked on every keystroke, so its colour follows the text as
                // it is typed.
                if (editable.toString().length() > 0) {
                    if (!validateEmail(editable.toString().trim())) {
                        email.setTextColor(getResources().getColor(R.color.red_not_autorised));
                    } else {
                        email.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }
                _isTextChanged = true;
                invalidateOptionsMenu();

            }
        });
        // Places the caret at the end of the prefilled first name.
        firstName.setSelection(firstName.getText().length());
    }

    /**
     * Picks one of five avatar drawables from the name's hash modulo 5. Java's remainder keeps the
     * sign, so a hash of -7 gives -2 and falls to the default green, the same as a remainder of 1.
     */
    private int getCircleHashBased(String name) {
        int hashCode = name.hashCode();
        int resourse = -1;
        switch (hashCode % 5) {
            case 0: {
                resourse = R.drawable.contact_infoyellow;
                break;
            }
            case 1: {
                resourse = R.drawable.contact_infogreen;
                break;
            }
            case 2: {
                resourse = R.drawable.contact_infoorange;
                break;
            }
            case 3: {
                resourse = R.drawable.contact_infored;
                break;
            }
            case 4: {
                resourse = R.drawable.contact_infopurple;
                break;
            }
            default:
                resourse = R.drawable.contact_infogreen;
        }
        return resourse;
    }

    /**
     * The view's tag must be a numeric string: "1", "2" or "3" clears the first name, last name or
     * email. Other numbers do nothing, and a non-numeric tag makes Integer.parseInt throw.
     * Clearing a field fires its text watcher, which reveals the send item.
     */
    public void setEmptyField(View v) {
        String field = (String) v.getTag();
        int fieldNumber = Integer.parseInt(field);

        switch (fieldNumber) {
            case 1:
                firstName.setText("");
                break;
            case 2:
                lastName.setText("");
                break;
            case 3:
                email.setText("");
                break;
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.edit_personal_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs again after each invalidateOptionsMenu call from the text watchers.
        menu.findItem(R.id.send_req).setVisible(_isTextChanged);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Connectivity is checked before validation. If validateAll returns false and the
            // message is empty, nothing changed and nothing is shown.
            case R.id.send_req: {
                if (!CommonUtils.isWifiOr3GConnection(this)) {
                    CommonUtils.noDataErrorMsg(this);
                } else if (validateAll()) {
                    handleUpdate();
                } else if (!_errorMessage.equals("")) {
                    CommonUtils.makeToast(this, _errorMessage, Toast.LENGTH_SHORT);
                    _errorMessage = "";
                }
                break;
            }
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        // Returns true for every item, which marks each selection as handled.
        return true;
    }

    private void handleUpdate() {
        // Kept in progressBar because onSuccess and onFailure both dismiss it. The dialog cannot
        // be cancelled, so the screen waits for one of those two callbacks.
        progressBar = setProgressDialog();
        // Pairs are keyed FIRST_NAME, LAST_NAME and, only when the email row is visible, EMAIL,
        // each with its trimmed value.
        ArrayList<Pair<String, String>> array = new ArrayList<Pair<String, String>>();
        Pair<String, String> first = new Pair<>("FIRST_NAME", firstName.getText().toString().trim());
        array.add(first);
        Pair<String, String> last = new Pair<>("LAST_NAME", lastName.getText().toString().trim());
        array.add(last);
        RelativeLayout emaillayout = findViewById(R.id.emaillayout);
        if (emaillayout.getVisibility() == View.VISIBLE) {
            Pair<String, String> mail = new Pair<>("EMAIL", email.getText().toString().trim());
            array.add(mail);
        }
        TMNetworkManager.getInstance().updateUserRequestRequest(this, this, array);
    }

    private ProgressDialog setProgressDialog() {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.update_personal_progress_dialog));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        return progressDialog;
    }

    @Override
    public void onSuccess(TMRequest request, Object res) {
        progressBar.dismiss();

        // A response equal to the email_error string means the email was rejected: the fields go
        // back to the saved preferences and the screen stays open. Any other string, or a null
        // response, saves the trimmed fields and closes the screen.
        if (res != null) {
            String response = (String) res;
            if (response.equalsIgnoreCase(getString(R.string.email_error))) {
                firstName.setText(PrefManager.getStringPref(this, R.string.first_name));
                lastName.setText(PrefManager.getStringPref(this, R.string.last_name));
                email.setText(PrefManager.getStringPref(this, R.string.email));
                CommonUtils.makeToast(getBaseContext(), null, R.string.email_toast);

            } else {
                PrefManager.setStringPref(this, R.string.first_name, firstName.getText().toString().trim());
                PrefManager.setStringPref(this, R.string.last_name, lastName.getText().toString().trim());
                PrefManager.setStringPref(this, R.string.email, email.getText().toString().trim());
                finish();
            }
        } else {
            PrefManager.setStringPref(this, R.string.first_name, firstName.getText().toString().trim());
            PrefManager.setStringPref(this, R.string.last_name, lastName.getText().toString().trim());
            PrefManager.setStringPref(this, R.string.email, email.getText().toString().trim());
            finish();
        }


    }

    @Override
    public void onFailure(TMRequest request, Object res) {
        // On failure the edits are dropped: nothing is saved, and the screen closes after the
        // toast.
        progressBar.dismiss();
        CommonUtils.makeToast(this, null, R.string.update_error);
        finish();
    }
}
