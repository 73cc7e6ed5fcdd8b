/*
 * Keeps pending admin notices as bits of one integer preference and shows an alert for each set
 * bit. The static turnOnFlag, turnOffFlag and isNeedDialogShow work directly on the pref, so other
 * code can raise or test a notice without an instance. An instance loads the pref once at
 * construction, and showDialog reads that copy. Each dialog's button listener clears its own bit
 * through cleanState, which reloads the pref before masking. Several listeners also change
 * pin-code settings, finish activities or relaunch the app.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.MultiPopUpActivity;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.BackgroundTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;

import java.util.ArrayList;

public class DialogManager {

    // To show dialog we will save integer in shared prefs
    public static final int RESET_STATE					= 0;
    /**
     * Each constant is a single bit, so several notices can be pending at once in the one pref;
     * combine them with | and test them with isStateOn.
     */
    public static final int ADMIN_DISABLE_ENFORCE_PIN_CODE          = 1;
    public static final int SHOW_RESET_PIN_POPUP                    = 2;
    public static final int SHOW_WIPE_POPUP                         = 4;
    public static final int SHOW_TTL_DISABLE_POPUP                  = 8;
    public static final int SHOW_SUSPEND_USER                       = 16;
    public static final int ADMIN_ENABLE_ENFORCE_PIN_CODE           = 64;

    /**
     * Indexes into isSown, one per notice guarded in showDialog; STATES_NUM must match the highest
     * index plus one (5 for indexes 0 to 4), or isSown.get throws.
     */
    private final int STATES_NUM = 5;
    private final int ENFORCE_INDEX = 0;
    private final int RESET_PIN_INDEX = 1;
    private final int WIPE_INDEX = 2;
    private final int TTL_DISABLE_INDEX = 3;
    private final int SUSPEND_USER_INDEX = 4;

    /**
     * Copy of the pref taken at construction and reloaded by cleanState. The static turnOnFlag and turnOffFlag change only
     * the pref, not this copy.
     */
    private int currentState = 0;
    private Context _context = null;
    private ActivityHelperBase helper = null;
    /**
     * One flag per index above. A flag is set true when that notice's branch runs in showDialog
     * and is never reset, so each guarded notice is handled at most once per DialogManager
     * instance.
     */
    private ArrayList<Boolean> isSown = null;

    public DialogManager(Context context, ActivityHelperBase theHelper) {
        this._context = context;
        this.helper = theHelper;
        // Missing pref reads as RESET_STATE, so a fresh install has no pending notices.
        this.currentState = PrefManager.getIntPref(_context, R.string.dialog_show, RESET_STATE);

        isSown = new ArrayList<Boolean>();
        for( int i = 0; i < STATES_NUM; ++i ) {
            isSown.add(new Boolean(false));
        }
    }


    /**
     * Reloads the pref first, so bits added meanwhile by turnOnFlag are kept, then clears the
     * flag_mask bits and writes back. For example, stored 6 (reset pin plus wipe) with mask 4
     * leaves 2. When the stored value is 0 or negative, nothing is written, but currentState still
     * takes that value.
     */
    public void cleanState( int flag_mask )
    {
        currentState = PrefManager.getIntPref(_context, R.string.dialog_show, RESET_STATE);
        if (currentState > 0) {
            currentState &= ~flag_mask;
            PrefManager.setIntPref(_context, R.string.dialog_show, currentState);
        }
    }

    /**
     * Changes only the stored pref; a live instance's currentState sees the new bits only after
     * cleanState or in a new instance. For example, stored 2 with mask 16 becomes 18.
     */
    public static void turnOnFlag( Context context, int flag_mask )
    {
        int currentState = PrefManager.getIntPref(context, R.string.dialog_show, RESET_STATE);

        currentState |= flag_mask;
        PrefManager.setIntPref(context, R.string.dialog_show, currentState);
    }

    /**
     * Clears bits in the stored pref only; for example, 18 with mask 16 becomes 2.
     */
    public static void turnOffFlag( Context context, int flag_mask )
    {
        int currentState = PrefManager.getIntPref(context, R.string.dialog_show, RESET_STATE);

        currentState &= ~flag_mask;
        PrefManager.setIntPref(context, R.string.dialog_show, currentState);
    }

    /**
     * ORs into this instance's cached copy rather than a fresh read, then writes that value back.
     * A cached -1 is first reset to 0, because -1 | flag is still -1, which would leave every bit
     * on.
     */
    public void turnOn( int flag )
    {
        if ( currentState == -1 ) {
            currentState = RESET_STATE;
        }

        currentState |= flag;
        PrefManager.setIntPref(_context, R.string.dialog_show, currentState);
    }

    public static boolean isNeedDialogShow( Context context )
    {
        int state = PrefManager.getIntPref(context, R.string.dialog_show, RESET_STATE);

        // Any positive value means at least one notice bit is set; 0 and negative values count as
        // nothing to show.
        return state > 0;
    }

    public boolean isStateOn( int state_mask )
    {
        // Any overlap between mask and cached state counts as on; for example, state 6 with mask 2
        // gives 2 > 0, which is true.
        return (currentState & state_mask) > 0 ;
    }

    public void showDialog()
    {
        // A zero or negative cached state skips every branch below.
        if (currentState > 0) {
            if (isStateOn( ADMIN_DISABLE_ENFORCE_PIN_CODE ) && !isSown.get(ENFORCE_INDEX).booleanValue()) {
                isSown.set(ENFORCE_INDEX, new Boolean(true));
                // Two choices here: the cancel label runs onDisablePinCodeListener, and the
                // use-pin label runs onEnablemanuallyPinCode.
                showNotifyDialog(_context.getString(R.string.admin_disable_enforce_pin_code), _context.getString(R.string.cancel_pin_code), new onDisablePinCodeListener(), _context.getString(R.string.use_pin_code), new onEnablemanuallyPinCode());
                // Stops BackgroundTimeManager's one-time background timer after the dialog is
                // shown.
                BackgroundTimeManager.getInstance().stopOneTimeBackgroundTimer();
            }

            if (isStateOn( SHOW_RESET_PIN_POPUP ) && !isSown.get(RESET_PIN_INDEX).booleanValue()) {
                // Marked as shown before the activity check, so on a pin, hint or multi-popup
                // screen the dialog is skipped for this instance while the bit stays in the pref.
                isSown.set(RESET_PIN_INDEX, new Boolean(true));

                if ( !(helper.getActivity() instanceof ChooseHintListActivity) &&
                     !(helper.getActivity() instanceof PinCodeActivity) &&
                     !(helper.getActivity() instanceof MultiPopUpActivity) &&
                     !(helper.getActivity() instanceof PinCodeTextFieldActivity) ) {
                    showNotifyDialog(_context.getString(R.string.show_reset_pin_pop_up), null, new onResetPinClickListener(), null, null);
                }
            }

            if (isStateOn( SHOW_TTL_DISABLE_POPUP ) && !isSown.get(TTL_DISABLE_INDEX).booleanValue()) {

            }

            if (isStateOn( SHOW_WIPE_POPUP ) && !isSown.get(WIPE_INDEX).booleanValue())
            {
                // As with reset pin, the flag is set first, so a skip on a pin or multi-popup
                // screen is not retried by this instance.
                isSown.set(WIPE_INDEX, new Boolean(true));

                if ( !(helper.getActivity() instanceof PinCodeActivity) && !(helper.getActivity() instanceof MultiPopUpActivity) ) {
                    showNotifyDialog(_context.getString(R.string.wipe_messages_notify_text), null, new onWipeMessagesClickListener(), null, null);
                }
            }

            if (isStateOn( SHOW_SUSPEND_USER ) && !isSown.get(SUSPEND_USER_INDEX).booleanValue()) {
                isSown.set(SUSPEND_USER_INDEX, new Boolean(true));
                // Shown regardless of the current activity.
                showNotifyDialog(_context.getString(R.string.user_disabled_notify_text), null, new onUserDisabledClickListener(), null, null);
            }

            // Has no isSown guard, so it appears on every call until OK is pressed. OK clears the
            // bit in both the stored flag and this instance's currentState.
            if (isStateOn( ADMIN_ENABLE_ENFORCE_PIN_CODE )) {
                 showNotifyDialog(_context.getString(R.string.admin_enable_enforce_pin_code), null, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          cleanState(ADMIN_ENABLE_ENFORCE_PIN_CODE);
                      }
                  }, null, null);
            }
        }

    }

    /**
     * Persists the bit, then runs the full showDialog, so any other pending notices not yet shown
     * by this instance appear as well.
     */
    public void showOnePopup(int flag) {
        turnOn(flag);
        this.showDialog();
    }

    /**
     * The title is always empty. A null or empty positive label falls back to R.string.yes. A
     * negative button is added only when listenerNegtive is non-null, with R.string.no as its
     * default label. Without it the dialog is made non-cancelable, so the user must press the
     * positive button, whose listener clears the notice bit.
     */
    public void showNotifyDialog(String text, String positiveString,
        DialogInterface.OnClickListener listenerPositive, String negtiveString,
                                 DialogInterface.OnClickListener listenerNegtive) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        String title = "";

        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(TextUtils.isEmpty(positiveString) ? _context.getString(R.string.yes) : positiveString, listenerPositive);
        if(listenerNegtive != null) {
            builder.setNegativeButton(TextUtils.isEmpty(negtiveString) ? _context.getString(R.string.no) : negtiveString, listenerNegtive);
        } else {
            builder.setCancelable(false);
        }
        builder.show();
    }

    /**
     * Same as showNotifyDialog, but with a caller-supplied title.
     */
    public void showNotifyDialogWithTitle(String inputTitle, String text, String positiveString, DialogInterface.OnClickListener listenerPositive, String negtiveString, DialogInterface.OnClickListener listenerNegtive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        String title = inputTitle;

        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(TextUtils.isEmpty(positiveString) ? _context.getString(R.string.yes) : positiveString, listenerPositive);
        if(listenerNegtive != null)        {
            builder.setNegativeButton(TextUtils.isEmpty(negtiveString) ? _context.getString(R.string.no) : negtiveString, listenerNegtive);
        } else {
            builder.setCancelable(false);
        }
        builder.show();
    }

    /**
     * Clears the suspend notice. On KitKat and above, when this app is the default SMS app, it
     * sets two prefs for later handling. It then closes every activity and restarts the app from
     * its launch intent.
     */
    public class onUserDisabledClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface theDialog, int theBtnID) {


            PrefManager.setBooleanPref(_context, R.string.show_user_disabled_pop_up, false);
            cleanState(SHOW_SUSPEND_USER);
            if ( CommonUtils.IsKitKatAndAbove() ) {
                String defaultMessaging = Telephony.Sms.getDefaultSmsPackage( _context );
                if ( _context.getPackageName().equals( defaultMessaging ) ) {
                    PrefManager.setBooleanPref(_context, R.string.change_default_ip_from_suspend_user, true);
                    PrefManager.setBooleanPref(_context, R.string.show_ip_only_dialog, true);
                }
            }


            theDialog.dismiss();
            ActivityHelper.finishAllActivities();
                Intent i = _context.getPackageManager()
                        .getLaunchIntentForPackage( _context.getPackageName() );
                // FLAG_ACTIVITY_NEW_TASK is needed because _context may not be an Activity, and
                // all activities were just finished.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                _context.startActivity(i);

        }
    }

    /**
     * Clears the wipe bit, closes the current activity and brings MainActivity to the top,
     * clearing any activities above it.
     */
    public class onWipeMessagesClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick( DialogInterface dialog, int id ) {

            dialog.dismiss();
            cleanState(SHOW_WIPE_POPUP);
            helper.getActivity().finish();
            Intent intent = new Intent(_context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _context.startActivity(intent);

        }
    }

    /**
     * Keeps the pin but makes it the user's choice: the user pin pref is turned on and server
     * enforcement is turned off.
     */
    public class onEnablemanuallyPinCode implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int id) {

            cleanState(ADMIN_DISABLE_ENFORCE_PIN_CODE);
            PrefManager.setBooleanPref(_context, R.string.admin_change_pin_code, false);
            PrefManager.setBooleanPref(_context, R.string.pref_user_enable_pincode, true);
            ServerSettings.getInstance(_context).setEnforcePINCode(_context, false);
            helper.hidePinCodeView();
            dialog.dismiss();
        }
    }


    /**
     * Removes pin protection by storing an empty PIN and an empty hint.
     */
    public class onDisablePinCodeListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int id) {

            cleanState(ADMIN_DISABLE_ENFORCE_PIN_CODE);
            PrefManager.setBooleanPref(_context, R.string.admin_change_pin_code, false);
            ServerSettings.getInstance(_context).setPINCode(_context, "");
            ServerSettings.getInstance(_context).setHint(_context, "");
            helper.hidePinCodeView();
            dialog.dismiss();
        }

    }

    /**
     * Clears the reset-pin bit, then has the helper start pin setup as for a first-time lock.
     */
    public class onResetPinClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick( DialogInterface dialog, int id ) {

            dialog.dismiss();
            cleanState(SHOW_RESET_PIN_POPUP);
            helper.setPinLockFirstTime();
        }
    }
}
