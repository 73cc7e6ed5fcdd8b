/*
 * Runs the account lifecycle against a billing server: sign-up, login check, locking, activation,
 * password reset and silent password update. Each public request method asks the TMNetworkManager
 * singleton to build a request with this object as its callback, then tags it with a private
 * request ID. onSuccess and onFailure route by that ID to a parse method, which builds a
 * BillingResponseObj from the raw string, or from a null string on failure. The parse method folds
 * unrecognised codes into UNKNOWN_ERROR and passes the result to the optional listener.
 * Credentials, the activation flag and authentication timestamps persist in BillingDataStorage,
 * and onCheckActivationFinish grants a grace period of up to 45 days after the last success before
 * wiping them.
 */
package com.tm.mms.TeleMessageClientApp.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingPasswordResponseObj;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class BillingManager implements ITMRequest
{
    /**
     * Result codes returned to callers; the parse methods also write NO_CONNECTION_ERROR and
     * UNKNOWN_ERROR into BillingResponseObj, so these values share a number space with the
     * server's own codes such as 0, 10, 13, 37 and 45.
     */
    public static final int STATUS_ERROR = 102;
    public static final int STATUS_SUCCESS = 111;
    private static final String TAG = "BILLING_MANAGER";
    public static final int STATUS_BLOCKED = 113;
    public static final int SIGN_UP_SUCCESS = 105;
    public static final int USER_ALREADY_SIGNED_UP = 104;
    public static final int PASSWORD_AUTHENTICATED = 107;
    public static final int STATUS_ACTIVE = 100;
    public static final int STATUS_SUSPENDED = 101;
    public static final int STATUS_BLOCK_USER_SUSPENDED = 109;
    public static final int STATUS_BLOCK_USER_SUCCESS = 112;
    public static final int STATUS_BLOCK_USER_AUTHENTICATION = 110;
    public static final int UNKNOWN_ERROR = 106;
    public static final int PASSWORD_CHANGE_SUCCESS = 108;
    public static final int AUTHENTICATION_FAILURE = 114;
    public static final int NO_CONNECTION_ERROR = 103;
    public static final String CHECK_ACTIVATION_KEY = "CheckActivationKey";

    /**
     * One day in milliseconds, 86,400,000, which still fits in an int, so the int product here
     * does not overflow.
     */
    private static final long TIME_DAY = 24*60*60*1000;
    private static final long TIME_DAY_0 = 0;
    public static String currentSmsID;

    private Context _context;
    private BillingDataStorage _billingDataStorage;
    private IBillingRequestsListener _listener;

    /**
     * Tags set on outgoing requests so the shared onSuccess/onFailure callbacks know which parser
     * to run; each value must stay distinct.
     */
    private static final int SIGNUP_REQUEST = 1;
    private static final int CHECK_LOGIN_REQUEST = 2;
    private static final int LOCK_USER_REQUEST = 3;
    private static final int ACTIVATE_USER_REQUEST = 4;
    private static final int RESET_PASSWORD_REQUEST = 5;
    private static final int SILENT_UPDATE_PASSWORD_REQUEST = 6;

    /**
     * Ascending offsets since the last successful authentication; the last entry, 45 days, is the
     * cutoff in onCheckActivationFinish. The L suffix forces long arithmetic because 45 days is
     * 3,888,000,000 ms, above Integer.MAX_VALUE.
     */
    private static final long[] timeSteps = { 0, 7L * TIME_DAY, 14L * TIME_DAY, 21L * TIME_DAY, 28L * TIME_DAY,
            30L * TIME_DAY, 32L * TIME_DAY, 34L * TIME_DAY, 36L * TIME_DAY, 38L * TIME_DAY, 40L * TIME_DAY,
            42L * TIME_DAY, 44L * TIME_DAY, 45L * TIME_DAY };

    public BillingManager(Context context)
    {
        // Without a listener the parse methods still build their results, but nothing receives
        // them.
        this(context, null);
    }

    public BillingManager(Context context, IBillingRequestsListener listener)
    {
        _context = context;
        _listener = listener;
        // The storage object is created once per manager and is given the context again on every
        // call.
        _billingDataStorage = new BillingDataStorage(_context);
    }

    public boolean isApplicationActivated()
    {
        return _billingDataStorage.getIsAppActivated(_context);
    }

    public String getPassword()
    {
        return _billingDataStorage.getPassword(_context);
    }

    public String getUserName()
    {
        return _billingDataStorage.getUserName(_context);
    }

    // ================================== SignUp ===========================================
    public void signinSucceed(String userName, String password)
    {
        // Both authentication timestamps are set to the same instant, so the grace period in
        // onCheckActivationFinish starts from zero.
        _billingDataStorage.setUserName(_context, userName);
        _billingDataStorage.setPassword(_context, password);
        long currentTime = System.currentTimeMillis();
        _billingDataStorage.setLastAuthenticationSuccess(_context, currentTime);
        _billingDataStorage.setLastAuthenticationFailure(_context, currentTime);
        _billingDataStorage.setAppActivated(_context, true);

        // If it's a mobile number, get its length and if it's the
        // mobile object length go and save it as callback value
        boolean isNumber = PhoneNumberUtils.isGlobalPhoneNumber(userName);
        if (isNumber && userName.length() > 9)
        {
            // Update callback number
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
            // commit() writes synchronously, so the callback number is on disk before this method
            // returns.
            SharedPreferences.Editor e = myPrefs.edit();
            e.putString("pref_key_set_callback_number", userName);
            e.commit();
        }
    }

    public void signup(String phoneNumber)
    {
        // The request returned by the network manager is tagged with SIGNUP_REQUEST so that its
        // reply reaches parseSignup.
        TMNetworkManager.getInstance().signUpRequest(_context, this, phoneNumber).setID(SIGNUP_REQUEST);
    }

    private void parseSignup(String responseString)
    {
        BillingResponseObj responseObj = null;
        try
        {
            // A null string arrives only from onFailure; current connectivity then decides between
            // NO_CONNECTION_ERROR and UNKNOWN_ERROR.
            if (responseString == null && !isConnected())
            {
                responseObj = new BillingResponseObj(NO_CONNECTION_ERROR, _context
                        .getString(R.string.sign_in_no_connection_error));
            } else if (responseString == null)
            {
                responseObj = new BillingResponseObj(UNKNOWN_ERROR, _context.getString(R.string.sign_in_contact_operator));
            } else
            {
                responseObj = new BillingResponseObj(responseString);
            }

            // Codes 0, 21, 22 and 32 keep the server's message, and NO_CONNECTION_ERROR keeps the
            // offline message; any other code, e.g. 45, becomes 106 with the contact-operator
            // text.
            switch (responseObj.getErrorCode())
            {
            case 0:
                break;
            case 21:
                break;
            case 22:
                break;
            case 32:
                break;
            case NO_CONNECTION_ERROR:
                break;
            default:
                responseObj.setErrorCode(UNKNOWN_ERROR);
                responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
                break;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // When an exception occurs, the code is overwritten with NO_CONNECTION_ERROR only if
            // the device is offline; otherwise the object is passed on as it stood.
            if (!isConnected())
                responseObj.setErrorCode(NO_CONNECTION_ERROR);
        }

        // The listener is null when the one-argument constructor was used, and the result is then
        // dropped.
        if (_listener != null)
        {
            _listener.onBillingSignUpFinished(responseObj);
        }
    }

    // ================================ Check Login ===================================
    public void checkLogin(String userName, String password)
    {
        TMNetworkManager.getInstance().checkLoginRequest(_context, this, userName, password).setID(CHECK_LOGIN_REQUEST);
    }

    /**
     * Unlike the other parse methods this one is public, so a caller can feed it a response string
     * directly and get the listener callback.
     */
    public void parseCheckLogin(String responseString)
    {
        BillingResponseObj responseObj;
        if (responseString == null && !isConnected())
        {
            responseObj = new BillingResponseObj(NO_CONNECTION_ERROR, _context.getString(R.string.sign_in_no_connection_error));
        } else if (responseString == null)
        {
            responseObj = new BillingResponseObj(UNKNOWN_ERROR, _context.getString(R.string.sign_in_contact_operator));
        } else
        {
            responseObj = new BillingResponseObj(responseString);
        }

        Log.d(TAG, "checkLogin responseObj.getErrorCode() " + responseObj.getErrorCode());

        // Code 37 keeps its number but gets the contact-operator message, and 41 keeps its number
        // with the not-allowed message. Any code not listed, such as 10, becomes 106.
        switch (responseObj.getErrorCode())
        {
        case 0:
            // SUCCESS
            break;
        case 37:
            responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
            break;
        case NO_CONNECTION_ERROR:
            responseObj.setErrorCode(NO_CONNECTION_ERROR);
            break;
        case 41:
            // Partner Not allowed.
            responseObj.setErrorStr(_context.getString(R.string.sign_in_user_not_allowed));
            break;
        default:
            responseObj.setErrorCode(UNKNOWN_ERROR);
            responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
            break;
        }

        if (_listener != null)
        {
            _listener.onBillingCheckLoginFinished(responseObj);
        }
    }

    // ================================== Update Status ===========================================
    public void updateUserStatusToLocked()
    {
        // The lock request uses the stored credentials rather than parameters, so it targets
        // whichever account signinSucceed last saved.
        TMNetworkManager.getInstance()
                .updateUserStatusToLockedRequest(_context, this, _billingDataStorage.getUserName(_context),
                        _billingDataStorage.getPassword(_context)).setID(LOCK_USER_REQUEST);
    }

    private void parseUpdateUserStatusToLocked(String responseString)
    {
        BillingResponseObj responseObj;
        if (responseString == null && !isConnected())
        {
            responseObj = new BillingResponseObj(NO_CONNECTION_ERROR, _context.getString(R.string.sign_in_no_connection_error));
        } else if (responseString == null)
        {
            responseObj = new BillingResponseObj(UNKNOWN_ERROR, _context.getString(R.string.sign_in_contact_operator));
        } else
        {
            responseObj = new BillingResponseObj(responseString);
        }

        switch (responseObj.getErrorCode())
        {
        case 0:
            // SUCCESS
            break;
        case NO_CONNECTION_ERROR:
            break;
        default:
            responseObj.setErrorCode(UNKNOWN_ERROR);
            responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
            break;
        }

        if (_listener != null)
        {
            // Both lock and activation report through onBillingUpdateFinished, so the listener
            // cannot tell them apart by the callback alone.
            _listener.onBillingUpdateFinished(responseObj);
        }
    }

    /**
     * Meant to be called with the lock result; only code 0 wipes the stored data, and any other
     * code leaves the credentials in place.
     */
    public void onUserLockededFinished(BillingResponseObj responseObj)
    {
        // Only code 0 wipes storage; a failed or offline lock attempt keeps the user signed in
        // locally.
        switch (responseObj.getErrorCode())
        {
        case 0:
            _billingDataStorage.cleanDataStorage(_context);
            break;
        default:
            break;
        }
    }

    // =============================== Silent Update Password ===============================
    public void silentUpdatePassword(String userName, String password)
    {
        TMNetworkManager.getInstance().silentUpdatePasswordRequest(_context, this, userName, password)
                .setID(SILENT_UPDATE_PASSWORD_REQUEST);
    }

    private void parseSilentUpdatePassword(String responseString)
    {
        BillingResponseObj responseObj;
        if (responseString == null && !isConnected())
        {
            responseObj = new BillingResponseObj(NO_CONNECTION_ERROR, _context.getString(R.string.sign_in_no_connection_error));
        } else if (responseString == null)
        {
            responseObj = new BillingResponseObj(UNKNOWN_ERROR, _context.getString(R.string.sign_in_contact_operator));
        } else
        {
            // A successful reply is parsed into BillingPasswordResponseObj, but the listener
            // receives it typed as BillingResponseObj.
            responseObj = new BillingPasswordResponseObj(responseString);
        }

        switch (responseObj.getErrorCode())
        {
        case 0:
            // SUCCESS
            break;
        case NO_CONNECTION_ERROR:
            break;
        default:
            responseObj.setErrorCode(UNKNOWN_ERROR);
            responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
            break;
        }

        if (_listener != null)
        {
            _listener.onBillingSilentUpdatePasswordFinished(responseObj);
        }
    }

    // =============================== Activate User ===================================
    public void activateUser(String userName, String password)
    {
        TMNetworkManager.getInstance().activateUserRequest(_context, this, userName, password).setID(ACTIVATE_USER_REQUEST);
    }

    private void parseActivateUser(String responseString)
    {
        BillingResponseObj responseObj;
        if (responseString == null && !isConnected())
        {
            responseObj = new BillingResponseObj(NO_CONNECTION_ERROR, _context.getString(R.string.sign_in_no_connection_error));
        } else if (responseString == null)
        {
            responseObj = new BillingResponseObj(UNKNOWN_ERROR, _context.getString(R.string.sign_in_contact_operator));
        } else
        {
            // The raw activation reply is written to the debug log before parsing.
            Log.d(TAG, responseString);
            responseObj = new BillingResponseObj(responseString);
        }

        switch (responseObj.getErrorCode())
        {
        case 0:
            // SUCCESS
            break;
        case NO_CONNECTION_ERROR:
            break;
        default:
            responseObj.setErrorCode(UNKNOWN_ERROR);
            responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
            break;
        }

        if (_listener != null)
        {
            // Activation shares onBillingUpdateFinished with the lock request.
            _listener.onBillingUpdateFinished(responseObj);
        }
    }

    // =============================== Reset Password ===============================
    public void resetPassword(String userName)
    {
        // The reset request needs only the user name, with no stored password.
        TMNetworkManager.getInstance().resetPasswordRequest(_context, this, userName).setID(RESET_PASSWORD_REQUEST);
    }

    private void parseResetPassword(String responseString)
    {
        BillingResponseObj responseObj;
        if (responseString == null && !isConnected())
        {
            responseObj = new BillingResponseObj(NO_CONNECTION_ERROR, _context.getString(R.string.sign_in_no_connection_error));
        } else if (responseString == null)
        {
            responseObj = new BillingResponseObj(UNKNOWN_ERROR, _context.getString(R.string.sign_in_contact_operator));
        } else
        {
            // Reset keeps only code 0 and NO_CONNECTION_ERROR; every other server code is reported
            // to the listener as UNKNOWN_ERROR.
            responseObj = new BillingResponseObj(responseString);
        }

        switch (responseObj.getErrorCode())
        {
        case 0:
            // SUCCESS
            break;
        case NO_CONNECTION_ERROR:
            break;
        default:
            responseObj.setErrorCode(UNKNOWN_ERROR);
            responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
            break;
        }

        if (_listener != null)
        {
            _listener.onBillingResetPasswordFinished(responseObj);
        }
    }

    // ============================== Is Connected ================================
    private boolean isConnected()
    {
        boolean res = false;
        try
        {
            // getActiveNetworkInfo returns null when there is no default network, and the
            // resulting exception is caught, so having no network yields false, just as any other
            // failure here does.
            ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            res = info.isConnectedOrConnecting();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return res;

    }

    // ============================= Check Activation ================================
    public int onCheckActivationFinish(BillingResponseObj responseObj)
    {

        // Starts as success; only the switch below replaces it.
        int resultCode = STATUS_SUCCESS;
        long currTime = System.currentTimeMillis();

        Log.d(TAG, ("responseObj.getErrorCode()" + responseObj.getErrorCode()));

        switch (responseObj.getErrorCode())
        {
        // A confirmed activation refreshes both timestamps, which restarts the grace period.
        case 0:
            _billingDataStorage.setLastAuthenticationSuccess(_context, currTime);
            _billingDataStorage.setLastAuthenticationFailure(_context, currTime);
            break;
        // Code 45 wipes stored data at once and reports AUTHENTICATION_FAILURE (114), with no
        // grace period.
        case 45:
            _billingDataStorage.cleanDataStorage(_context);
            resultCode = AUTHENTICATION_FAILURE;
            break;
        // Codes 10 and 13 share one branch: wipe the data and report 109.
        case 10:
        case 13:
            resultCode = STATUS_BLOCK_USER_SUSPENDED;
            _billingDataStorage.cleanDataStorage(_context);
            break;
        // Code 37 wipes the data and reports 110.
        case 37:
            resultCode = STATUS_BLOCK_USER_AUTHENTICATION;
            _billingDataStorage.cleanDataStorage(_context);
            break;
        default:
            Log.d(TAG, "default - things");
            // forget everything, the user can't be authenticated for more than 45 days
            // delete the user data
            long lastAuthenticationSuccess = _billingDataStorage.getLastAuthenticationSuccess(_context);
            // Worked case: a last success 20 days ago gives step 14 days, which is below 45 days,
            // so only the failure time is updated and 103 is returned. At 45 days or more the step
            // equals the last entry, so the data is wiped and 110 is returned.
            long currentTimeStep = getClosestTimeStepFromBeneath(lastAuthenticationSuccess, System.currentTimeMillis());
            // Any unlisted code, including an offline reply, counts as a temporary failure until
            // the 45-day step is reached.
            if (currentTimeStep < timeSteps[timeSteps.length - 1])
            {
                _billingDataStorage.setLastAuthenticationFailure(_context, currTime);
                resultCode = NO_CONNECTION_ERROR;
                break;
            }
            _billingDataStorage.cleanDataStorage(_context);
            resultCode = STATUS_BLOCK_USER_AUTHENTICATION;
        }

        return resultCode;
    }

    private void resetAuthenticationParameters(long currentTime)
    {
        _billingDataStorage.setLastAuthenticationSuccess(_context, currentTime);
        _billingDataStorage.setLastAuthenticationFailure(_context, currentTime);
    }

    public long getClosestTimeStepFromBeneath(long lastAuthenticationSuccess, long currentTime)
    {
        // The loop scans every step in ascending order and keeps the last one the elapsed time
        // reaches, so it returns the largest step at or below the elapsed time. For example, 33
        // days elapsed matches the steps from 0 up to 32 days and returns 32 days in milliseconds.
        long failureTimespan = currentTime - lastAuthenticationSuccess;
        long failureTimeStep = lastAuthenticationSuccess;
        for (int i = 0; i < BillingManager.timeSteps.length; i++)
        {
            // Because timeSteps is sorted, a later match always replaces an earlier one; an
            // unsorted array would break this.
            if (failureTimespan >= BillingManager.timeSteps[i])
            {
                failureTimeStep = BillingManager.timeSteps[i];
            }
        }
        return failureTimeStep;

    }

    @Override
    public void onSuccess(TMRequest request, Object res)
    {

        // res is cast to String for every known ID, and an ID not listed falls through without any
        // callback.
        switch (request.getID())
        {
        case SIGNUP_REQUEST: {

            parseSignup((String) res);
        }
            break;
        case CHECK_LOGIN_REQUEST: {

            parseCheckLogin((String) res);
        }
            break;
        case LOCK_USER_REQUEST:    {

            parseUpdateUserStatusToLocked((String) res);
        }
            break;

        case ACTIVATE_USER_REQUEST:    {

            parseActivateUser((String) res);
        }
            break;

        case RESET_PASSWORD_REQUEST:    {

            parseResetPassword((String) res);
        }
            break;

        case SILENT_UPDATE_PASSWORD_REQUEST: {

            parseSilentUpdatePassword((String) res);
        }
            break;
        }
    }

    /**
     * The failure payload is ignored; passing null lets each parser choose between
     * NO_CONNECTION_ERROR and UNKNOWN_ERROR by checking connectivity.
     */
    @Override
    public void onFailure(TMRequest request, Object res)
    {
        // Routing mirrors onSuccess, so each request type gets exactly one listener callback
        // whether it succeeds or fails.
        switch (request.getID())
        {
        case SIGNUP_REQUEST: {

            parseSignup(null);
        }
        break;
        case CHECK_LOGIN_REQUEST: {

            parseCheckLogin(null);
        }
        break;
        case LOCK_USER_REQUEST:    {

            parseUpdateUserStatusToLocked(null);
        }
        break;

        case ACTIVATE_USER_REQUEST:    {

            parseActivateUser(null);
        }
        break;

        case RESET_PASSWORD_REQUEST:    {

            parseResetPassword(null);
        }
        break;

        case SILENT_UPDATE_PASSWORD_REQUEST: {

            parseSilentUpdatePassword(null);
        }
        break;
        }
    }

}
