/*
 * Shows the registration details form, where the user enters first name, last name, email and an
 * optional company, and checks each field as focus leaves it. When the start button is tapped and
 * the mandatory fields pass, the input is saved to preferences and sent as key/value pairs to
 * TMRegistrationDetailsManager. The registration is then flagged complete and the user moves on to
 * CongratulationActivity. When a mandatory field fails, the failing fields are marked and named in
 * the error bar. A NetworkConnectivityListener, started in onCreate and stopped in onDestroy,
 * posts messages to a UI handler that enables or disables the button and shows or hides the error
 * bar as connectivity changes.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.NetworkConnectivityListener;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.TMRegistrationDetailsManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TMRegistrationDetailsActivity extends ActivityBase {

	private static final String TAG = "TMRegistrationDetailsActivity";
	/**
	 * Dialog id handled by onCreateDialog, whose args must carry the text under the key
	 * error_text.
	 */
	private static final int ERROR_CHECKING_FIELDS = 0;

	// For network connectivity
	private NetworkConnectivityListener mConnectivityListener;
	/**
	 * Connectivity as last read; set in onCreate and refreshed by the UI handler on each
	 * connectivity message.
	 */
	private boolean hasConnection;

	// Input fields
	private EditText _firstNameEditText;
	private EditText _lastNameEditText;
	private EditText _emailEditText;
	private EditText _companyEditText;

	// checked pictures
	private ImageView _firstNameCheck;
	private ImageView _lastNameCheck;
	private ImageView _emailCheck;
	private ImageView _companyNameCheck;

	// error layout
	private TextView _errorMessage;
	private RelativeLayout _errorLayout;

	// Error
	private ImageView _errorImage;

	/**
	 * Start messaging button; the UI handler disables it while there is no wifi or mobile data
	 * connection.
	 */
	Button button;

	@SuppressLint("HandlerLeak")
	private Handler _uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The same what code passed to registerHandler in onCreate; any other code is ignored.
			case 42717:

				Log.d(TAG, "EVENT_DATA_STATE_CHANGED");
				// The state is read again rather than taken from the message, so the button
				// follows the current connection.
				hasConnection = CommonUtils.isWifiOr3GConnection(getBaseContext());
				if (!hasConnection) {
					button.setEnabled(false);
					_errorLayout.setVisibility(View.VISIBLE);
					_errorMessage.setText(R.string.noData);
				} else {
					button.setEnabled(true);
					_errorLayout.setVisibility(View.INVISIBLE);
					_errorMessage.setText(R.string.noData);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No PIN lock on the Registration Details screen
		helper.handlePinLock = false;
		
		// The PIN lock flag is set before this call, so it is already in place while the base
		// class runs its own onCreate.
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		String type = CommonUtils.getAppType(getBaseContext());

		// Builds a style name from the skin and app type, e.g. skin S and type T give
		// AndroidTheme.S.T; getIdentifier returns 0 when no such style exists.
		int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + type, "style", this.getPackageName());

		Log.d(TAG, "skinStyle: " + skinStyle);
		Log.d(TAG, " resID: " + resID);

		// The theme is applied before setContentView so the inflated views pick it up.
		this.setTheme(resID);
		
		setContentView(R.layout.tm_registration_details_activity);

		button = (Button) findViewById(R.id.StartMessagingButton);

		_firstNameEditText = (EditText) findViewById(R.id.FirstNameEditText);
		_lastNameEditText = (EditText) findViewById(R.id.LastNameEditText);
		_emailEditText = (EditText) findViewById(R.id.EmailEditText);
		_companyEditText = (EditText) findViewById(R.id.CompanyEditText);

		_firstNameCheck = (ImageView) findViewById(R.id.firstnameCheck);
		_lastNameCheck = (ImageView) findViewById(R.id.LastNameCheck);
		_emailCheck = (ImageView) findViewById(R.id.emailCheck);
		_companyNameCheck = (ImageView) findViewById(R.id.companyCheck);

		_errorMessage = (TextView) findViewById(R.id.errorMessage);
		_errorLayout = (RelativeLayout) findViewById(R.id.errorLayout);
		hasConnection = CommonUtils.isWifiOr3GConnection(this.getApplicationContext());
		// Must run after the views above are looked up, since the listeners read those fields.
		addValidationToInput();

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String firstName, lastName, email, company;
				firstName = _firstNameEditText.getText().toString();
				lastName = _lastNameEditText.getText().toString();
				email = _emailEditText.getText().toString();
				company = _companyEditText.getText().toString();
				ArrayList<Pair<String, String>> array = new ArrayList<Pair<String, String>>();

				// Company is optional, so only the three mandatory fields decide whether the form
				// is saved.
				if (validateName(firstName) && validateName(lastName) && validateEmail(email)) {
					PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.first_name, firstName);
					Pair<String, String> first = new Pair<String, String>("FIRST_NAME", firstName);
					array.add(first);
					PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.last_name, lastName);
					Pair<String, String> last = new Pair<String, String>("LAST_NAME", lastName);
					array.add(last);
					PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.email, email);
					Pair<String, String> mail = new Pair<String, String>("EMAIL", email);
					array.add(mail);

					// validateName accepts any non-empty text, so this branch is taken whenever a
					// company was typed; an empty field stores the placeholder Company in
					// preferences but sends no COMPANY pair.
					if (validateName(company)) {
						Pair<String, String> comp = new Pair<String, String>("COMPANY", company);
						array.add(comp);
						_companyNameCheck.setImageResource(R.drawable.ic_check);
						_companyNameCheck.setVisibility(View.VISIBLE);
						PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.company_name, company);
					} else {
						PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.company_name, "Company");
					}

					// The pairs are sent in the order FIRST_NAME, LAST_NAME, EMAIL, then COMPANY
					// when present.
					TMRegistrationDetailsManager manager = new TMRegistrationDetailsManager(TeleMessageApp.getTeleMessageAppContext());
					manager.startRegistrationDetails(array);
					// Marked complete as soon as startRegistrationDetails returns.
					PrefManager.setBooleanPref(TMRegistrationDetailsActivity.this, R.string.completed_registration, true);

					Intent success = new Intent(TMRegistrationDetailsActivity.this, CongratulationActivity.class);
					startActivity(success);
					// Finishing takes this form off the back stack, so Back from the
					// congratulation screen does not return here.
					TMRegistrationDetailsActivity.this.finish();
				} else { /*
							 * The fields are not correct. Need to check which
							 * field was wrong and mark it
							 */
					int[] wrongFields = { 0, 0, 0 };
					// Each failing check marks its icon as wrong and sets its flag, so numErrors
					// below counts the failing mandatory fields.
					if (!validateName(firstName) || firstName.length() == 0) {
						_firstNameCheck.setImageResource(R.drawable.ic_wrong);
						_firstNameCheck.setVisibility(View.VISIBLE);
						wrongFields[0] = 1;

					}
					if (!validateName(lastName) || lastName.length() == 0) {
						_lastNameCheck.setImageResource(R.drawable.ic_wrong);
						_lastNameCheck.setVisibility(View.VISIBLE);
						wrongFields[1] = 1;
					}
					if (!validateEmail(email) || email.length() == 0) {
						_emailCheck.setImageResource(R.drawable.ic_wrong);
						_emailCheck.setVisibility(View.VISIBLE);
						wrongFields[2] = 1;
					}
					/* Decide what to show - one error or multiple errors */
					int numErrors = wrongFields[0] + wrongFields[1] + wrongFields[2];
					String errors = "";
					String concat = ", ";
					String firstNameRes = getResources().getString(R.string.first_name);
					String lastNameRes = getResources().getString(R.string.last_name);
					String emailRes = getResources().getString(R.string.email);
					// This branch runs only after at least one check failed, so numErrors is 1 to
					// 3. One error names a single field; two or three list the failing labels
					// joined by a comma. For example, a bad first name and a bad email give the
					// mandatory_fields text followed by the first name label, a comma and the
					// email label.
					if (numErrors == 1) {
						errors = getResources().getString(R.string.mandatory_field);
						String badField = "";
						if (wrongFields[0] == 1) {
							badField = " " + firstNameRes;
						}
						if (wrongFields[1] == 1) {
							badField = " " + lastNameRes;
						}
						if (wrongFields[2] == 1) {
							badField = " " + emailRes;
						}
						errors = errors + " " + badField;
					} else {
						errors = getResources().getString(R.string.mandatory_fields);
						String mandatoryFields = "";
						if (wrongFields[0] == 1) {
							mandatoryFields = firstNameRes;
						}
						if (wrongFields[1] == 1) {
							// The isEmpty check keeps a leading separator out when the first name
							// passed.
							if (TextUtils.isEmpty(mandatoryFields)) {
								mandatoryFields = lastNameRes;
							}
							else {
								mandatoryFields = mandatoryFields + concat + lastNameRes;
							}
						}
						if (wrongFields[2] == 1) {
							if (TextUtils.isEmpty(mandatoryFields)) {
								mandatoryFields = emailRes;
							}
							else {
								mandatoryFields = mandatoryFields + concat + emailRes;
							}
						}
						errors = errors + " " + mandatoryFields;
					}
					// The bar stays visible until a later focus check passes or a connectivity
					// message reports a connection.
					_errorLayout.setVisibility(View.VISIBLE);
					_errorMessage.setText(errors);
				}
			}
		});
		// Registered last, so the handler can only fire once the button and error views exist.
		mConnectivityListener = new NetworkConnectivityListener();
		mConnectivityListener.registerHandler(_uiHandler, 42717);
		mConnectivityListener.startListening(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the handler and stops listening, undoing the registration made at the end of
		// onCreate.
		mConnectivityListener.unregisterHandler(_uiHandler);
		mConnectivityListener.stopListening();
		mConnectivityListener = null;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder;
		switch (id) {
		case ERROR_CHECKING_FIELDS:
			// Show the error text passed in the args
			builder = new AlertDialog.Builder(this);
			builder.setMessage(args.getString("error_text"));
			builder.show();
			break;
		}

		return null;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void handleActionBar() throws Exception {

		// Keeps the action bar hidden on this screen.
		getSupportActionBar().hide();
	}

	/**
	 * Adds a focus listener to each of the four fields. When focus leaves a non-empty field, its
	 * icon shows a check or a wrong mark, and the error bar is hidden or filled with that field's
	 * message. When a field is empty, its icon is hidden on any focus change.
	 */
	private void addValidationToInput() {

		_firstNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false && _firstNameEditText.getText().toString().length() > 0) {
					_firstNameCheck.setVisibility(View.VISIBLE);
					if (validateName(_firstNameEditText.getText().toString())) {
						_firstNameCheck.setImageResource(R.drawable.ic_check);
						_errorLayout.setVisibility(View.INVISIBLE);
					} else {
						_firstNameCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
						_errorMessage.setText(R.string.firstLastNameInvalidInput);
					}
				} else if (_firstNameEditText.getText().toString().length() == 0) {
					_firstNameCheck.setVisibility(View.INVISIBLE);
				}
			}
		});

		_lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false && _lastNameEditText.getText().toString().length() > 0) {
					_lastNameCheck.setVisibility(View.VISIBLE);
					if (validateName(_lastNameEditText.getText().toString())) {
						_errorLayout.setVisibility(View.INVISIBLE);
						_lastNameCheck.setImageResource(R.drawable.ic_check);

					} else {
						_lastNameCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
						_errorMessage.setText(R.string.firstLastNameInvalidInput);
					}
				} else if (_lastNameEditText.getText().toString().length() == 0) {
					_lastNameCheck.setVisibility(View.INVISIBLE);
				}
			}
		});

		_companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false && _companyEditText.getText().toString().length() > 0) {
					_companyNameCheck.setVisibility(View.VISIBLE);
					if (validateName(_companyEditText.getText().toString())) {
						_errorLayout.setVisibility(View.INVISIBLE);
						_companyNameCheck.setImageResource(R.drawable.ic_check);

					} else {
						_companyNameCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
						// Company is checked with the same name rule and uses the same message as
						// the first and last name fields.
						_errorMessage.setText(R.string.firstLastNameInvalidInput);
					}
				} else if (_companyEditText.getText().toString().length() == 0) {
					_companyNameCheck.setVisibility(View.INVISIBLE);
				}
			}
		});

		_emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false && _emailEditText.getText().toString().length() > 0) {
					_emailCheck.setVisibility(View.VISIBLE);
					if (validateEmail(_emailEditText.getText().toString())) {
						_errorLayout.setVisibility(View.INVISIBLE);
						_emailCheck.setImageResource(R.drawable.ic_check);

					} else {

						_emailCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
						// The entered address is appended to the message so the user sees what was
						// rejected.
						String text = getResources().getString(R.string.emailInvalidInput) + _emailEditText.getText().toString();
						_errorMessage.setText(text);
					}
				} else if (_emailEditText.getText().toString().length() == 0) {
					_emailCheck.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * The character class covers every character, so the pattern matches any string of at least
	 * one character and rejects only the empty string. The submit handler relies on this to tell
	 * an empty company field from a filled one.
	 */
	public boolean validateName(String name) {
		String USERNAME_PATTERN = "^([\\w\\W\\D\\d\\S\\s]+){1,70}";
		Pattern pattern = Pattern.compile(USERNAME_PATTERN);
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();
	}

	/**
	 * Delegates to Telephony.Mms.isEmailAddress with the raw field text.
	 */
	public boolean validateEmail(String email) {
		return Telephony.Mms.isEmailAddress(email);
	}
}
