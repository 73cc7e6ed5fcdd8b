/*
 * Collects first name, last name, email and an optional company during registration. Each field
 * gets a check or cross icon when focus leaves it. On the button press the screen either saves the
 * values and sends them to the server, or builds an error message naming the bad mandatory fields.
 * onCreate applies the skin theme, binds the views, installs the focus validators and the click
 * handler, then starts a connectivity listener whose messages reach _uiHandler, which enables or
 * disables the button. validateName and validateEmail are shared by the focus listeners and the
 * click handler, and onDestroy unregisters and stops the listener.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.NetworkConnectivityListener;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TMRegistrationDetailsActivity extends ActivityBase {
	private final static String TAG = "TMRegistrationDetailsActivity";
	private EditText _firstNameEditText;
	private EditText _lastNameEditText ;
	private EditText _emailEditText;
	private EditText _companyEditText;
	private ImageView _firstNameCheck;
	private ImageView _lastNameCheck;
	private ImageView _emailCheck;
	private ImageView _companyNameCheck;
	/**
	 * Dialog id handled by onCreateDialog, which expects the message text under "error_text" in
	 * the args bundle.
	 */
	private static final int ERROR_CHECKING_FIELDS = 0;
	private TextView _errorMessage;
	/**
	 * _errorLayout and _errorMessage form one shared error area: the focus listeners, the click
	 * handler and _uiHandler all write to it, so the latest writer wins.
	 */
	private RelativeLayout _errorLayout;
	private ImageView _errorImage;
	private NetworkConnectivityListener mConnectivityListener;
	/**
	 * Refreshed from CommonUtils in onCreate and on every connectivity message; only _uiHandler
	 * acts on it.
	 */
	private boolean hasConnection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Set handlePinLock to be false, so we won't get Pin Lock Activity on wake up
		helper.handlePinLock = false;
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String type = CommonUtils.getAppType(getBaseContext());
		// Builds a style name of the form AndroidTheme.<skin>.<type> and looks it up by name;
		// getIdentifier returns 0 when no such style exists.
		int resID = getResources().getIdentifier("AndroidTheme."+skinStyle+'.'+type, "style", this.getPackageName());
        Log.d(TAG, "skinStyle: "+skinStyle);
        Log.d(TAG, " resID: "+resID);
        // setTheme comes before setContentView so the inflated layout picks up the chosen style.
        setTheme(resID);
		setContentView(R.layout.tm_registration_details_activity);
		button = (Button) findViewById(R.id.StartMessagingButton);
		_firstNameEditText = (EditText) findViewById(R.id.FirstNameEditText);
		_lastNameEditText = (EditText)findViewById(R.id.LastNameEditText);
		_emailEditText = (EditText)findViewById(R.id.EmailEditText);
		_companyEditText = (EditText)findViewById(R.id.CompanyEditText);
		_firstNameCheck = (ImageView) findViewById(R.id.firstnameCheck);
		_lastNameCheck = (ImageView) findViewById(R.id.LastNameCheck);
		_emailCheck = (ImageView) findViewById(R.id.emailCheck);
		_companyNameCheck = (ImageView) findViewById(R.id.companyCheck);
		_errorMessage = (TextView) findViewById(R.id.errorMessage);
		_errorLayout = (RelativeLayout) findViewById(R.id.errorLayout);
	    
		// Initial connectivity value only; the button state is not changed here, only when
		// _uiHandler receives a connectivity message.
		hasConnection = CommonUtils.isWifiOr3GConnection(getApplicationContext());

		// The focus listeners read the fields and icons directly, so they are attached only after
		// the views are bound above.
		addValidationToInput();
		//Handle next screen
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String firstName = _firstNameEditText.getText().toString();
				String lastName = _lastNameEditText.getText().toString();
				String email= _emailEditText.getText().toString();
				String companyName = _companyEditText.getText().toString();
				ArrayList<Pair<String, String>> array = new ArrayList<Pair<String, String>> ();
				// Only first name, last name and email gate submission; company is optional.
				// validateName accepts any non-empty string, so a name passes whenever it is not
				// empty.
				if (validateName(firstName) && validateName(lastName) && validateEmail(email)) {
					PrefManager.setStringPref(TMRegistrationDetailsActivity.this,R.string.first_name,firstName);
					// Pairs are added in the order FIRST_NAME, LAST_NAME, EMAIL, then COMPANY when
					// present; each value is also stored in preferences under its string key.
					Pair<String,String> first_name = new Pair<String,String> ("FIRST_NAME",firstName);
					array.add(first_name);
					PrefManager.setStringPref(TMRegistrationDetailsActivity.this,R.string.last_name,lastName);
					Pair<String,String> last_name = new Pair<String,String> ("LAST_NAME",lastName);
					array.add(last_name);
					PrefManager.setStringPref(TMRegistrationDetailsActivity.this,R.string.email,email);
					Pair<String,String> email_name = new Pair<String,String> ("EMAIL",email);
					array.add(email_name);
					// With an empty company the COMPANY pair is left out of the request, and the
					// preference gets the literal "Company" instead.
					if (validateName(companyName)){
						Pair<String,String> company_name = new Pair<String,String> ("COMPANY",companyName);
						array.add(company_name);

						_companyNameCheck.setImageResource(R.drawable.ic_check);
						_companyNameCheck.setVisibility(View.VISIBLE);

						PrefManager.setStringPref(TMRegistrationDetailsActivity.this,R.string.company_name,companyName);
					} else {
						PrefManager.setStringPref(TMRegistrationDetailsActivity.this,R.string.company_name,"Company");
					}
					// Uses the context from TeleMessageAppBase rather than this activity, which
					// finishes a few lines later; the manager shows the server reply as a toast
					// through it.
					TMRegistrationDetailsManager _currentImplementor = new TMRegistrationDetailsManager(
							TeleMessageAppBase.getTeleMessageAppContext());
					_currentImplementor.startRegistrationDetails(array);
					// The completion flag and navigation happen right after the request is handed
					// to the manager; this activity does not use the request outcome.
					PrefManager.setBooleanPref(TMRegistrationDetailsActivity.this, R.string.completed_registration, true);
					Intent in = new Intent(TMRegistrationDetailsActivity.this, CongratulationActivity.class);
					startActivity(in);
					TMRegistrationDetailsActivity.this.finish();
				}
				//Check which fields have errors, and show it to the user
				else {
					// Index 0 marks first name, 1 last name and 2 email; a 1 means that field is
					// wrong or empty.
					int[] errorsDetails = {0, 0, 0};
					String currentError = "";
					// Each failing field also gets the cross icon here, whatever its focus
					// listener showed last.
					if (!validateName(firstName) || (firstName.length() == 0)) {
						_firstNameCheck.setImageResource(R.drawable.ic_wrong);
						_firstNameCheck.setVisibility(View.VISIBLE);
						errorsDetails[0] = 1;
					}
					if (!validateName(lastName) || (lastName.length() == 0)) {
						_lastNameCheck.setImageResource(R.drawable.ic_wrong);
						_lastNameCheck.setVisibility(View.VISIBLE);
						errorsDetails[1] = 1;
					}
					if (!validateEmail(email) || (email.length() == 0)) {
						_emailCheck.setImageResource(R.drawable.ic_wrong);
						_emailCheck.setVisibility(View.VISIBLE);
						errorsDetails[2] = 1;
					}
					//Sum the mandatory details that filled wrong or empty
					int summedErrors = errorsDetails[0] + errorsDetails[1] + errorsDetails[2];
					// This branch is reached only when at least one of the three checks failed, so
					// the sum is 1 to 3, and the single-field wording is used exactly when one
					// field is wrong.
					String errorStart;
					String firstNameError = getResources().getString(R.string.first_name);
					String lastNameError = getResources().getString(R.string.last_name);
					String emailError = getResources().getString(R.string.email);
					// Example: with only email empty, errorsDetails is {0,0,1}, the sum is 1, and
					// the text is mandatory_field followed by the email label.
					if (summedErrors == 1) {
						errorStart = getResources().getString(R.string.mandatory_field);
						if (errorsDetails[0] == 1) { // error in first name
							currentError = " " + firstNameError;
						}
						if (errorsDetails[1] == 1) { // error in last name
							currentError = " " + lastNameError;
						}
						if (errorsDetails[2] == 1) { // error in email
							currentError = " " + emailError;
						}
						currentError = errorStart + " " + currentError;

					} else { // errors more then 1
						// Example: with first name and email empty, errorsDetails is {1,0,1} and
						// the sum is 2; first name starts the list, last name is skipped, and
						// email is appended after a comma, giving mandatory_fields then "first
						// name, email".
						errorStart = getResources().getString(R.string.mandatory_fields);
						if (errorsDetails[0] == 1) { // error in first name
							currentError = firstNameError;
						}
						if ((errorsDetails[1] == 1) && TextUtils.isEmpty(currentError)) { // error in last name
							currentError = lastNameError;
						} else if (errorsDetails[1] == 1) { // error in last name
							currentError = currentError + ", " + lastNameError;
						}
						if ((errorsDetails[2] == 1) && TextUtils.isEmpty(currentError)) { // error in email
							currentError = emailError;
						} else if (errorsDetails[2] == 1) { // error in email
							currentError = currentError + ", " + emailError;
						}
						currentError = errorStart + " " + currentError;
					}
					// Shows the shared error area with the text built above.
					_errorLayout.setVisibility(View.VISIBLE);
					_errorMessage.setText(currentError);
				}
			}
		});
		// The code 42717 given here must equal the case label in _uiHandler, or connectivity
		// messages fall into the default branch and are ignored.
		mConnectivityListener = new NetworkConnectivityListener();
		mConnectivityListener.registerHandler(_uiHandler,  42717);
		mConnectivityListener.startListening(this);

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Undoes the registration and listening set up at the end of onCreate, then drops the
		// reference to the listener.
		mConnectivityListener.unregisterHandler(_uiHandler);
		mConnectivityListener.stopListening();
		mConnectivityListener = null;

	}

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it is
	 * bound to the looper of the thread that creates the activity.
	 */
	private Handler _uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 42717: // data state changed
					Log.d(TAG,"EVENT_DATA_STATE_CHANGED");
					// Re-reads connectivity rather than using the message contents. Without data
					// the button is disabled and the noData notice is shown; otherwise the button
					// is enabled and the error area is hidden.
					hasConnection = CommonUtils.isWifiOr3GConnection(getBaseContext());
					if (!hasConnection) {
						button.setEnabled(false);
						_errorLayout.setVisibility(View.VISIBLE);
						_errorMessage.setText(R.string.noData);
					}
					else{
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

		//This function blocks the back key for this activity
	public void onBackPressed() {
	}
	/**
	 * Reads the text under "error_text" and shows an AlertDialog straight from the builder; the
	 * method returns null for every id.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case ERROR_CHECKING_FIELDS:
				String error = args.getString("error_text");
				new AlertDialog.Builder(this).setMessage(error).show();
				break;
		}
		return null;
	}

	/**
	 * Hides the support action bar, so this screen shows no action bar.
	 */
	public void handleActionBar() throws Exception{
		getSupportActionBar().hide();
		return;
	}

	//method used for RTL UI support
    private void addRTLsupport(){
    	// Each of the four watchers applies one rule to the text before an edit. Blank or
    	// whitespace-only content gets RIGHT or LEFT gravity according to CommonUtils.isRTL, and
    	// anything else gets START.
    	_firstNameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// beforeTextChanged sees the old text, so typing the first character still applies
				// the blank-field gravity; START takes effect from the next edit on.
				if (s.length() == 0 || s.toString().trim().length() == 0)
				{
					if (CommonUtils.isRTL())
						_firstNameEditText.setGravity(Gravity.RIGHT);
					else
						_firstNameEditText.setGravity(Gravity.LEFT);
					
				} else
					_firstNameEditText.setGravity(Gravity.START);

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Same gravity rule, applied to the last name field.
		_lastNameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s.length() == 0 || s.toString().trim().length() == 0)
				{
					if (CommonUtils.isRTL())
						_lastNameEditText.setGravity(Gravity.RIGHT);
					else
						_lastNameEditText.setGravity(Gravity.LEFT);
					
				} else
					_lastNameEditText.setGravity(Gravity.START);

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Same gravity rule, applied to the email field.
		_emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s.length() == 0 || s.toString().trim().length() == 0)
				{
					if (CommonUtils.isRTL())
						_emailEditText.setGravity(Gravity.RIGHT);
					else
						_emailEditText.setGravity(Gravity.LEFT);
					
				} else
					_emailEditText.setGravity(Gravity.START);


			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		 // Same gravity rule, applied to the company field.
		 _companyEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					if (s.length() == 0 || s.toString().trim().length() == 0)
					{
						if (CommonUtils.isRTL())
							_companyEditText.setGravity(Gravity.RIGHT);
						else
							_companyEditText.setGravity(Gravity.LEFT);
						
					} else
						_companyEditText.setGravity(Gravity.START);

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});

}
	
	
	//This method handles the validation of details when we got and removed the focus
    private void addValidationToInput(){
    	// Gaining focus validates nothing; an empty field only hides its icon. When focus leaves a
    	// non-empty field, it is validated and gets a check or a cross, and the shared error area
    	// is hidden or given the name error.
    	_firstNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        // Focus loss on an empty field also takes this branch, so an empty field never
		        // shows an icon.
		        if (hasFocus || _firstNameEditText.getText().toString().length() <= 0) {
		        	if (_firstNameEditText.getText().toString().length() == 0)
		        		_firstNameCheck.setVisibility(View.INVISIBLE);
		        } else { 
		        	_firstNameCheck.setVisibility(View.VISIBLE);
		            if (validateName(_firstNameEditText.getText().toString())) {
		            	_firstNameCheck.setImageResource(R.drawable.ic_check);
		            	// A valid field hides the shared error area even if another field's error
		            	// is showing there.
		            	_errorLayout.setVisibility(View.INVISIBLE);
		            }
		            else {
		            	_firstNameCheck.setImageResource(R.drawable.ic_wrong);
		            		_errorLayout.setVisibility(View.VISIBLE);
		            		_errorMessage.setText(R.string.firstLastNameInvalidInput);
		            }
		    } 
		    }
		});

		_lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus || _lastNameEditText.getText().toString().length() <= 0) {
		        	if (_lastNameEditText.getText().toString().length() == 0)
		        		_lastNameCheck.setVisibility(View.INVISIBLE);
		        } else { 
		        	_lastNameCheck.setVisibility(View.VISIBLE);
		            if (validateName(_lastNameEditText.getText().toString())) {
		            	_errorLayout.setVisibility(View.INVISIBLE);
		            	_lastNameCheck.setImageResource(R.drawable.ic_check);
		            }
		            else {
		            	_lastNameCheck.setImageResource(R.drawable.ic_wrong);
		            		_errorLayout.setVisibility(View.VISIBLE);
		            		_errorMessage.setText(R.string.firstLastNameInvalidInput);
		            }
		    } 
		    }
		});

		// Company is checked with the same name rule and reports the same name error message.
		_companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus || _companyEditText.getText().toString().length() <= 0) {
		        	if (_companyEditText.getText().toString().length() == 0)
		        		_companyNameCheck.setVisibility(View.INVISIBLE);
		        } else { 
		        	_companyNameCheck.setVisibility(View.VISIBLE);
		            if (validateName(_companyEditText.getText().toString())) {
		            	_errorLayout.setVisibility(View.INVISIBLE);
		            	_companyNameCheck.setImageResource(R.drawable.ic_check);
		            }
		            else {
		            	_companyNameCheck.setImageResource(R.drawable.ic_wrong);
		            		_errorLayout.setVisibility(View.VISIBLE);
		            		_errorMessage.setText(R.string.firstLastNameInvalidInput);
		            }
		    } 
		    }
		});

		_emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus || _emailEditText.getText().toString().length() <= 0) {
		        	if (_emailEditText.getText().toString().length() == 0)
		        		_emailCheck.setVisibility(View.INVISIBLE);
		        } else { 
		        	_emailCheck.setVisibility(View.VISIBLE);
		            if (validateEmail(_emailEditText.getText().toString())) {
		            	_errorLayout.setVisibility(View.INVISIBLE);
		            	_emailCheck.setImageResource(R.drawable.ic_check);
		            }
		            else {
		            	_emailCheck.setImageResource(R.drawable.ic_wrong);
		            		_errorLayout.setVisibility(View.VISIBLE);
		            		// The email error appends the entered text to the message resource.
		            		String text = getResources().getString(R.string.emailInvalidInput)+_emailEditText.getText().toString();
		            		_errorMessage.setText(text);
		            }
		    } 
		    }
		});
    }
    
	//name validation
	public boolean validateName(String name) {
		// The character class covers every character, so the pattern matches any string of one or
		// more characters and only the empty string fails. Because the group's + already takes any
		// length, {1,70} sets no upper limit; the pattern is compiled again on each call.
		String USERNAME_PATTERN = "^([\\w\\W\\D\\d\\S\\s]+){1,70}";
		Pattern pattern = Pattern.compile(USERNAME_PATTERN);
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();
	}

	//Email validation
	public boolean validateEmail(final String email) {
		// Delegates to Telephony.Mms.isEmailAddress; used by both the email focus listener and the
		// click handler.
		return Telephony.Mms.isEmailAddress(email);
	}

	/**
	 * Bound in onCreate; _uiHandler enables or disables it when connectivity changes.
	 */
	Button button;
}
