/*
 * Serves as the lifecycle and event helper that an activity holds and forwards its onCreate,
 * onResume, onPause, onDestroy and onUserInteraction calls to. onCreate records the activity in a
 * process-wide list and registers a contacts observer and an optional background-event receiver.
 * onResume registers a settings receiver, decides whether to show the PIN lock or a pending
 * dialog, queues server sync tasks once 15 minutes have passed since the last pause, and prompts
 * about the default SMS app. onPause undoes the receiver and starts the background PIN timer.
 * Static fields carry PIN-lock and sync state across every activity using this helper, and the
 * class also receives confirm-command request results.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService.serverOperation;
import com.tm.mms.TeleMessageClientApp.server.comunication.TMUpdateVersionManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager.Priority;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ConfirmCommandRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.ReminderReceiver;
import com.tm.mms.TeleMessageClientApp.ui.ChangeDefaultSmsAppActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.BackgroundTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;
import com.tm.mms.TeleMessageClientApp.utils.AnalyticsUtils;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelperBase implements ITMRequest {

    /**
     * Constant of 3000 kept with the helper's other timing values.
     */
    private static final int CHECK_RESTART = 3000;

    /**
     * Static and shared by all helpers. onResume sets it to true and onPause sets it to false, so
     * it reflects the most recent of those two calls across screens.
     */
    public static boolean isAppOnForeground;

    /**
     * The same object as _activity, cast once in the constructor. The receivers forward settings,
     * deletion, background and search decisions through it.
     */
    private IActivity _activityInterface = null;

    /**
     * Idle-timer time captured in onPause. It is also written by setLastTime, resetLastTime (0)
     * and hidePinCodeView (the current time).
     */
    private static long _lastTime = 0;

    /**
     * One-shot skip flag. When it is false, the next onPause leaves _lastTime unchanged and sets
     * the flag back to true. showPinLock, recreatePinCode and resetLastTime clear it.
     */
    public static boolean _savedTime = true;

    /**
     * Static, so it survives across screens. showPinLock sets it. hidePinCodeView and
     * recreatePinCode clear it. onCreate and onResume call recreatePinCode when it is still set.
     */
    public static boolean isPinLockShown = false;

    /**
     * Per-instance switch. When it is false, onCreate, onPause, onResume, onUserInteraction and
     * the enforce-PIN settings event all skip PIN and idle handling.
     */
    public boolean handlePinLock = true;

    /**
     * Value in milliseconds. It is the background timer length started in onPause, and the idle
     * time restored when the search UI is dismissed.
     */
    public static final int INACTIVITY_TIME = 15000;

    /**
     * Set to the pause time in onPause. onResume runs group, inbox and folder sync only when more
     * than SERVER_SYNC_TIME has passed since then. Its starting value of 0 means the first
     * signed-in resume in a process always syncs.
     */
    public static long _lastRestartCheck = 0;

    /**
     * Tracks the same pause time as _lastRestartCheck but gates the GET_USER_UPDATES task, so the
     * two syncs are timed independently.
     */
    public static long _lastUserUpdateCheck = 0;

    /**
     * Set to true when the user accepts the upgrade dialog in onUpgradeClickListener.
     */
    public static boolean getServerSettings = false;

    /**
     * 1000 * 60 * 15 = 900000 ms. For example, pausing at t and resuming at t + 10 min runs no
     * sync, while resuming at t + 16 min does, because now - 900000 > t.
     */
    private static final int SERVER_SYNC_TIME = 1000 * 60 * 15;

    public static final int FREE_TRIAL_IN_DAYS = 30;

    /**
     * The version manager is fetched once in the constructor and reports the version on every
     * onResume. The dialog manager is created lazily by handleSettingsChanged or onResume.
     */
    private TMUpdateVersionManager _versionManager = null;
    private DialogManager _dialogManager = null;

    /**
     * Static flag set when a DATA_DISABLED settings event is handled.
     */
    private static boolean isDataWasDisabled = false;

    /**
     * Static, so onCreate's null check registers at most one observer per process. It stays null
     * when READ_CONTACTS is not granted, so a later onCreate tries again.
     */
    private static ContentObserver _contactObserver = null;

    /**
     * Static list of activities between onCreate and onDestroy, shared by all helpers.
     * finishAllActivities walks it.
     */
    private static List<Activity> createdActivities = new ArrayList<Activity>();

    /**
     * Created in onResume and removed in onPause. It is a single object registered under three
     * filters, so one unregisterReceiver call removes all three.
     */
    private BroadcastReceiver receiver;

    /**
     * Acts as a guard as well as a builder. showDialog builds only while it is null, and each
     * button listener resets it, so only one such dialog is shown at a time. showNotifyDialog and
     * showGeneralPopup use their own builders and are not limited this way.
     */
    private AlertDialog.Builder _builder;
    /**
     * The last dialog created by showDialog. centerButtons reads its buttons.
     */
    private AlertDialog dialog;

    protected Activity _activity;

    // firebase
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The cast requires the activity to implement IActivity; otherwise construction throws
     * ClassCastException.
     */
    public ActivityHelperBase(Activity activity) {
        this._activity = activity;
        this._activityInterface = (IActivity) activity;
        this._versionManager = TMUpdateVersionManager.getInstance(_activity);
    }

    public Activity getActivity() {
        return _activity;
    }

    /**
     * Clears the foreground flag and unregisters the settings receiver before handling the PIN
     * state.
     */
    public void onPause() {
        isAppOnForeground = false;
        registerReciver(false);

        DownloadManager.onstop();

        long currTime = System.currentTimeMillis();

        // The idle timer stops here. The one-shot background timer starts only when a PIN is
        // enforced or enabled and IP messaging is supported, so that onResume's didPinlockTimePass
        // can judge how long the app was away.
        if (handlePinLock) {

            IdleTimeManager.getInstance().stopIdleTimer();

            if ((ServerSettings.getInstance(_activity).isEnforcePINCode() || CommonUtils.isPincodeEnabled(_activity))
                    && CommonUtils.getInstance(_activity).getSupportIpMessaging())

                BackgroundTimeManager.getInstance().startOneTimeBackgroundTimer(_activity, INACTIVITY_TIME);


            // Unless resetLastTime, showPinLock or recreatePinCode ran since the last pause, this
            // stores the idle time. Otherwise it skips the store once and re-arms the flag.
            if (_savedTime)
                _lastTime = IdleTimeManager.getInstance().getTime();
            else
                _savedTime = true;
        }
        // Both sync timestamps are set on every pause, whether or not handlePinLock is set, so the
        // next sync waits 15 minutes from the latest pause.
        _lastRestartCheck = currTime;
        _lastUserUpdateCheck = currTime;
    }

    /**
     * Static setter for the idle time stored by onPause.
     */
    public static void setLastTime(long lastTime) {
        _lastTime = lastTime;
    }

    /**
     * Zeroes the stored idle time and makes the next onPause keep that zero instead of overwriting
     * it.
     */
    public void resetLastTime() {
        _lastTime = 0;
        _savedTime = false;
    }

    /**
     * Clears the shown flag and broadcasts the plain action "finish". onResume follows this with
     * showPinLock, so a fresh PIN screen is started after the old one is told to finish.
     */
    public void recreatePinCode() {
        ActivityHelperBase.isPinLockShown = false;
        _savedTime = false;
        Intent intent = new Intent("finish");
        _activity.sendBroadcast(intent);
    }

    /**
     * Takes the unlock moment as the new _lastTime and broadcasts "finish". validateVisible then
     * resumes the background timer.
     */
    public void hidePinCodeView() {
        _lastTime = System.currentTimeMillis();
        ActivityHelperBase.isPinLockShown = false;
        Intent intent = new Intent("finish");
        _activity.sendBroadcast(intent);

        //resume timer
        BackgroundTimeManager.getInstance().validateVisible();
    }

    /**
     * Marks the lock as shown and keeps the next onPause from saving idle time, then starts
     * PinCodeActivity on top of the current activity.
     */
    public void showPinLock() {
        _savedTime = false;
        ActivityHelperBase.isPinLockShown = true;
        Intent intent = new Intent(_activity, PinCodeActivity.class);
        _activity.startActivity(intent);
    }

    /**
     * A new receiver object is built on each register call. The unregister branch is a no-op when
     * nothing is registered.
     */
    private void registerReciver(boolean toRegister) {
        if (toRegister) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // The "EXTRA" int defaults to -1 when it is absent. handleSettingsChanged only
                    // acts on ids that match one of its cases.
                    if (intent.getAction().equals("com.tm.mms.SETTINGS_CHANGED")) {
                        _activityInterface.handleSettingsChanged(intent.getIntExtra("EXTRA", -1));
                    } else if (intent.getAction().equals("com.tm.mms.MESSAGE_FROM_THREAD_DELETED")) {
                        _activityInterface.handleMessageDeleted(intent.getStringExtra("THREAD_INFO"));
                    } else if (intent.getAction().equals("com.tm.mms.SHOW_POPUP")) {
                        // Passes this helper so TMDialogManager can show its pending dialog on the
                        // current activity.
                        TMDialogManager.getInstance().showDialog(ActivityHelperBase.this);
                    }
                }
            };
            _activity.registerReceiver(receiver, new IntentFilter("com.tm.mms.SETTINGS_CHANGED"));
            _activity.registerReceiver(receiver, new IntentFilter("com.tm.mms.MESSAGE_FROM_THREAD_DELETED"));
            _activity.registerReceiver(receiver, new IntentFilter("com.tm.mms.SHOW_POPUP"));
        } else if (receiver != null) {
            _activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private BroadcastReceiver backgroundReceiver;

    /**
     * Does nothing unless the activity opts in through registerBackgroundEvent. The receiver lives
     * from onCreate to onDestroy, so background events reach the activity even while it is paused.
     * The null check keeps repeated calls from registering twice.
     */
    private void registerBackgroundReciver(boolean toRegister) {
        if (_activityInterface.registerBackgroundEvent()) {
            if (toRegister) {
                if (backgroundReceiver == null) {
                    backgroundReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, final Intent intent) {
                            if (intent.getAction().equals("com.tm.mms.BACKGROUND_EVENT")) {
                                com.tm.mms.TeleMessageClientApp.data.Log.d("ActivityHelper", "IActivity.BACKGROUND_EVENT");
                                // Forwards the id and the optional "EXTRA_DATA" bundle. Senders
                                // such as sendBckgroundEvent and the contacts observer add no
                                // bundle, so it arrives as null.
                                _activityInterface.handleBackgroundEvent(intent.getIntExtra("EXTRA", -1), intent.getBundleExtra("EXTRA_DATA"));
                            }
                        }
                    };
                    _activity.registerReceiver(backgroundReceiver, new IntentFilter("com.tm.mms.BACKGROUND_EVENT"));
                }
            } else if (backgroundReceiver != null) {
                _activity.unregisterReceiver(backgroundReceiver);
                backgroundReceiver = null;
            }
        }
    }

    /**
     * Creates the DialogManager lazily because the USER_DISABLED, WIPE_MESSAGES and
     * IP_RESET_PINCODE cases need it. Ids with no matching case are ignored.
     */
    public void handleSettingsChanged(int id) {
        if (_dialogManager == null)
            _dialogManager = new DialogManager(_activity, this);
        switch (id) {
            case IActivity.APP_UPGRADE: {

                // The upgrade notice is shown only while IP messaging is not yet supported.
                // Accepting it finishes every activity, reinitialises caches and moves storage
                // files.
                if (!CommonUtils.getInstance(_activity).getSupportIpMessaging()) {

                    showNotifyDialog(_activity.getString(R.string.enhanced_mode_notify_text), new onUpgradeClickListener());
                }

                break;
            }
            case IActivity.ENFORCE_PIN_LOCK_EVENT: {

                // The first-time PIN setup is triggered only in ENHANCED application mode and when
                // this helper handles PIN lock.
                if (handlePinLock && ServerSettings.getInstance(_activity).getApplicationMode() == ServerSettings.appMode.ENHANCED) {

                    setPinLockFirstTime();
                }
                break;
            }
            case IActivity.DELETE_MESSAGE: {

                // The dialog is shown and Conversation.cleanup runs at once, without waiting for
                // the click. The click only clears the pref and deletes storage files.
                showNotifyDialog(_activity.getString(R.string.delete_db_notify_text), new onDeleteClickListener());

                Conversation.cleanup(_activity);

                break;
            }
            case IActivity.DATA_DISABLED: {

                // The process-wide flag is set before the dialog. Tapping yes finishes all tracked
                // activities.
                isDataWasDisabled = true;
                showNotifyDialog(_activity.getString(R.string.data_disabled_notify_text), new onDataDisabledClickListener());
                break;
            }
            case IActivity.USER_SUSPENDED: {

                showNotifyDialog(_activity.getString(R.string.user_suspended_notify_text), new onUserNotActiveClickListener());

                break;
            }
            case IActivity.USER_DELETED: {

                showNotifyDialog(_activity.getString(R.string.user_deleted_notify_text), new onUserNotActiveClickListener());
                break;
            }
            case IActivity.USER_DISABLED: {

                _dialogManager.showOnePopup(DialogManager.SHOW_SUSPEND_USER);
                break;
            }
            case IActivity.WIPE_MESSAGES: {

                _dialogManager.showOnePopup(DialogManager.SHOW_WIPE_POPUP);
                break;
            }
            case IActivity.IP_RESET_PINCODE: {

                _dialogManager.showOnePopup(DialogManager.SHOW_RESET_PIN_POPUP);
                break;
            }
        }
    }

    /**
     * Returns true only when both a PIN and a hint exist. With an empty PIN, it starts
     * PinCodeTextFieldActivity in set-password mode and returns false. With a PIN but an empty
     * hint, it starts ChooseHintListActivity in choose-hint mode and returns false. With both
     * present, it starts nothing and returns true. getPINCode and getHint must not return null.
     */
    public boolean setPinLockFirstTime() {
        boolean continueHandling = false;
        String pinCode = ServerSettings.getInstance(_activity).getPINCode();
        if (pinCode.length() > 0) {
            if (ServerSettings.getInstance(_activity).getHint().length() == 0) {
                Intent intent = new Intent(_activity, ChooseHintListActivity.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_ChooseHintFirstTime);
                _activity.startActivity(intent);

            } else continueHandling = true;
        } else {
            Intent i = new Intent(_activity, PinCodeTextFieldActivity.class);
            i.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_SetPasswordFirstTime);
            _activity.startActivity(i);
        }

        return continueHandling;
    }

    /**
     * The foreground flag and the receiver come first so that broadcasts sent during the rest of
     * resume reach this activity.
     */
    public void onResume() {
        isAppOnForeground = true;

        registerReciver(true);

        DownloadManager.onresume();

        if (!AndroidFlavorUtils.isMotorolaFlavorWasChecked()) {
            AndroidFlavorUtils.checkAndSetMotorolaFlavor(_activity);
        }

        // Activation is read once from a new BillingManager and reused for the sync, ENSURE_IP and
        // default-app decisions below.
        BillingManager billingMngr = new BillingManager(_activity);
        boolean appActivated = billingMngr.isApplicationActivated();

        if (handlePinLock) {
            // A pending DialogManager dialog takes precedence over the PIN flow. In that branch
            // the dialog is shown only when _dialogManager was still null, so at most once per
            // helper instance.
            boolean showPinCode = !DialogManager.isNeedDialogShow(_activity);

            if (showPinCode) {
                boolean continueHandling = false;
                //handle the First time we using application
                if (CommonUtils.isPincodeEnabled(_activity)) {
                    continueHandling = setPinLockFirstTime();
                }

                // continueHandling can only be true when isPincodeEnabled is true and setup is
                // complete. The lock then appears only if the background time passed. An
                // already-shown lock is finished first via recreatePinCode. The background timer
                // is stopped on this path whether or not the lock appears.
                if (continueHandling)
                    if (BackgroundTimeManager.getInstance().didPinlockTimePass()
                            && (ServerSettings.getInstance(_activity).enforcePINCode() || CommonUtils.isPincodeEnabled(_activity))) {

                        if (ActivityHelperBase.isPinLockShown)
                            recreatePinCode();
                        showPinLock();
                    }
                BackgroundTimeManager.getInstance().stopOneTimeBackgroundTimer();
            } else {
                if (_dialogManager == null) {
                    _dialogManager = new DialogManager(_activity, this);
                    _dialogManager.showDialog();
                }
            }

            if (TMDialogManager.getInstance().isNeedDialogShow(_activity))
                TMDialogManager.getInstance().showDialog(ActivityHelperBase.this);
        }


        // Periodic sync runs only after sign-in activation. Each of the two checks compares now
        // minus 15 minutes with its own timestamp from the last pause.
        if (PrefManager.getBooleanPref(_activity, R.string.signin_is_activated_key, false)) {
            long currenttime = System.currentTimeMillis();
            if (currenttime - SERVER_SYNC_TIME > _lastRestartCheck) {
                getRelevantServerUpdates(appActivated);
            }
            if (currenttime - SERVER_SYNC_TIME > _lastUserUpdateCheck) {
                getAppSettings();
            }
        }

        if (appActivated) {
            // When the IP token is not registered or a voice check is needed, this queues
            // ENSURE_IP together with either an incremental group update or a full group fetch,
            // depending on whether groups were fetched before. The queued tasks are then run at
            // normal priority.
            if (!PrefManager.getBooleanPref(_activity, R.string.has_reg_ip_token, false) || CommonUtils.needEnsureVoice(_activity)) {
                TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.ENSURE_IP.getID());


                if (GetGroupListener.GetGroupsWasDone(_activity))
                    TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
                else
                    TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_ALL_GROUPS.getID());

                TaskHandlerManager.getInstance(_activity).startRunOperation(_activity, Priority.Normal);
            }
        }



        TMDialogManager.ShowDialog(getActivity(), 32);

        // The default-SMS prompts and the enterprise-number dialog are skipped while the PIN
        // screen itself is resumed. The IP-only dialog takes precedence over the TTL popup. The
        // TTL path also clears change_default.
        if (!(_activity instanceof PinCodeActivity)) {
            if (PrefManager.getBooleanPref(_activity, R.string.show_ip_only_dialog, false) == true) {
                showIpOnlyDialog();
            } else if (PrefManager.getBooleanPref(_activity, R.string.show_ttl_disable_dialog, false) == true) {
                showDisableTtlPopup();
                PrefManager.setBooleanPref(_activity, R.string.change_default, false);
            }

            // ChangeDefaultSmsAppActivity is excluded so that it does not start itself again on
            // its own resume.
            if (!(_activity instanceof ChangeDefaultSmsAppActivity)) {
                changeDefaultMessagingApp(appActivated);
            }

            if (CommonUtils.hasEnterpriseNumber(_activity) && CommonUtils.isAppDefaultSms(_activity)) {
                TMDialogManager.ShowDialog(_activity, 8192);
            }
        }

        // Analytics uses mFirebaseAnalytics, which onCreate sets, so onCreate must have run before
        // this call. The event name is the activity's simple class name plus "_screen".
        _versionManager.sendingVersionNumberToServer();

        // firebase
        AnalyticsUtils.logAnalyticsEvent(_activity.getClass().getSimpleName()  + "_screen", mFirebaseAnalytics);
    }

    /**
     * With IP messaging supported, this first syncs the IP-only mode with the messaging state.
     * When activation is not allowed it switches to IP-only and turns the SMS pref off. When
     * activation is allowed on KitKat and above, it switches back. It then picks at most one
     * prompt. Without IP support, it opens ChangeDefaultSmsAppActivity on every resume where
     * activation is not allowed.
     */
    public void changeDefaultMessagingApp(boolean appActivated) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isCongratulationClosed = myPrefs.getBoolean("CLOSED_CONGATULATION_ACTIVITY_PREF", false);

        IMessagingState state = DefaultMessagingManager.getInstance(_activity).getMessagingState();
        if (CommonUtils.getInstance(_activity).getSupportIpMessaging()) {
            if (state.allowAppActivation() == false) {
                if (CommonUtils.getInstance(_activity).onlyIpMessaing() == false) {
                    PrefManager.setBooleanPref(_activity, R.string.pref_key_sms_turn_on, false);
                    CommonUtils.getInstance(_activity).setOnlyIpMessaing((IActivity) _activity, true);
                }
            } else {
                if (CommonUtils.IsKitKatAndAbove() && CommonUtils.getInstance(_activity).onlyIpMessaing() == true) {
                    PrefManager.setBooleanPref(_activity, R.string.pref_key_sms_turn_on, true);
                    CommonUtils.getInstance(_activity).setOnlyIpMessaing((IActivity) _activity, false);
                }
            }

            // An absurd case, or activation allowed while the flavor forbids SMS, shows the
            // IP-only dialog. Otherwise the change-default screen opens only if SMS is allowed,
            // the congratulation screen was closed, billing is activated, activation is not
            // allowed and show_once is still false. The IP-only dialog's default-SMS button sets
            // show_once.
            if (CommonUtils.isAbsurdCase(_activity)) {
                showIpOnlyDialog();
            }
            else if ((state.allowAppActivation() == true && FlavorConfig.instance().isAllowSms() == false)) {
                showIpOnlyDialog();
            } else if (FlavorConfig.instance().isAllowSms() == true
                    && isCongratulationClosed == true && appActivated == true && state.allowAppActivation() == false && PrefManager.getBooleanPref(_activity, R.string.show_once, false) == false)
            {
                Intent intent = new Intent(_activity, ChangeDefaultSmsAppActivity.class);
                _activity.startActivity(intent);
            }
        } else {
            if (state.allowAppActivation() == false) {
                Intent intent = new Intent(_activity, ChangeDefaultSmsAppActivity.class);
                _activity.startActivity(intent);
            }
        }
    }

    /**
     * Formats the old TTL, read from default preferences with 0 as the fallback, into the message.
     * The button clears show_ttl_disable_dialog so the popup stops reappearing on resume.
     */
    private void showDisableTtlPopup() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long ttlMilis = myPrefs.getLong(getActivity().getString(R.string.old_ttl), 0);
        String ttlStr = CommonUtils.calculateTtlFromMillis(getActivity(), ttlMilis);

        showDialog(_activity.getString(R.string.switched_to_secure_message_title),
                _activity.getString(R.string.switched_to_not_secure_message, ttlStr),
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _builder = null;

                        PrefManager.setBooleanPref(_activity, R.string.show_ttl_disable_dialog, false);
                    }
                }
        );
    }

    /**
     * Chooses title, text, buttons and listeners, then shows one guarded dialog. Below KitKat, it
     * switches to IP-only immediately and offers a single button that clears show_ip_only_dialog.
     * On KitKat and above, the content depends on whether this app is the default SMS package, the
     * suspend flag and whether the user was already sent to change the default.
     */
    @SuppressLint("NewApi")
    private void showIpOnlyDialog() {
        String title;
        String text;
        int buttonIdPos;
        int buttonIdNeg = -1;
        DialogInterface.OnClickListener listenerPos;
        DialogInterface.OnClickListener listenerNeg = null;
        boolean setButtonGravity = false;

        boolean isOsAfterKitKat = CommonUtils.IsKitKatAndAbove();

        if (isOsAfterKitKat == false) {
            title = _activity.getString(R.string.switched_to_secure_message_title);
            text = _activity.getString(R.string.switched_to_secure_message_non_kitkat);
            buttonIdPos = R.string.send_messages_in_secure_mode;
            listenerPos = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _builder = null;

                    PrefManager.setBooleanPref(_activity, R.string.show_ip_only_dialog, false);
                }
            };

            CommonUtils.getInstance(_activity).setOnlyIpMessaing(_activityInterface, true);
        } else {
            final boolean isDefaultSms = _activity.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(_activity));

            // Evaluates to false only when the suspend pref is false and the flavor allows SMS.
            // For example, false with SMS allowed gives false, false with SMS forbidden gives
            // true, and a true pref always gives true.
            final boolean wasUserSuspended = (PrefManager.getBooleanPref(_activity, R.string.change_default_ip_from_suspend_user, false) == false && FlavorConfig.instance().isAllowSms() == true) ? false : true;
            final boolean wasDefaultSmsChanged = PrefManager.getBooleanPref(_activity, R.string.change_default, false);

            long ttlMilis = ServerSettings.getInstance(getActivity()).getTTLMs();
            String ttlStr = CommonUtils.calculateTtlFromMillis(getActivity(), ttlMilis);

            title = _activity.getString(R.string.switched_to_secure_message_title);
            buttonIdPos = R.string.send_messages_in_secure_mode;

            // While this app is the default SMS app, the text becomes one of three variants: the
            // suspend message, a permission request when READ_CONTACTS or READ_SMS is missing, or
            // the TTL message. All three share a positive button that leads away from the default
            // setting.
            if (isDefaultSms) {
                if (wasUserSuspended) {
                    text = _activity.getString(R.string.switched_the_sms_default);
                    buttonIdPos = R.string.select_default_sms_application;
                    title = _activity.getString(R.string.setting_title);
                } else if (!CommonUtils.checkPermission(_activity, Manifest.permission.READ_CONTACTS) ||
                        !CommonUtils.checkPermission(_activity, Manifest.permission.READ_SMS)) {
                    setButtonGravity = true;
                    title = _activity.getString(R.string.change_default_message_title);
                    text = _activity.getString(R.string.enable_permission_body_message, _activity.getString(R.string.app_label));
                    buttonIdPos = R.string.select_default_sms_application;
                    // The negative button appears only in the permission variant. It requests the
                    // contacts and SMS permissions with MY_PERMISSIONS_CONTACTS_REQUEST, then
                    // shows a toast when rationale is not to be shown for either of the two read
                    // permissions.
                    buttonIdNeg = R.string.request_contact_permission;
                    listenerNeg = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _builder = null;
                            if (!CommonUtils.checkPermission(_activity, Manifest.permission.READ_CONTACTS) ||
                                    !CommonUtils.checkPermission(_activity, Manifest.permission.READ_SMS)) {
                                ActivityCompat.requestPermissions(_activity, new String[]
                                        {Manifest.permission.READ_CONTACTS,
                                                Manifest.permission.READ_SMS,
                                                Manifest.permission.RECEIVE_MMS,
                                                Manifest.permission.RECEIVE_SMS,
                                                Manifest.permission.SEND_SMS},
                                        ActivityHelperBase.MY_PERMISSIONS_CONTACTS_REQUEST);

                                if (!ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.READ_CONTACTS) ||
                                        !ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.READ_SMS)) {
                                    CommonUtils.makeToast(_activity, null, R.string.need_sms_permission);
                                }
                            }
                        }
                    };
                } else {
                    text = _activity.getString(R.string.switched_to_secure_message_with_time, ttlStr);
                }


                // Records show_once and change_default, then opens the system change-default
                // screen on API 23 and above, or wireless settings below that. It leaves
                // show_ip_only_dialog set, so the dialog can return on the next resume while the
                // app is still the default.
                listenerPos = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefManager.setBooleanPref(_activity, R.string.show_once, true);
                        PrefManager.setBooleanPref(_activity, R.string.change_default, true);
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= 23) {
                            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        } else {
                            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        }

                        _activity.startActivity(intent);
                        _builder = null;
                    }
                };
            } else {
                // Once the user was sent to change the default and the app is no longer the
                // default, both flags are cleared and no dialog is shown. The dialog then needs a
                // fresh change-default round to appear again.
                if (wasDefaultSmsChanged) {
                    //in order to show dialog, user need to change default again
                    PrefManager.setBooleanPref(_activity, R.string.change_default_ip_from_suspend_user, false);
                    PrefManager.setBooleanPref(_activity, R.string.show_ip_only_dialog, false);
                    return;
                }

                text = _activity.getString(R.string.switched_to_secure_message_with_time, ttlStr);

                listenerPos = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _builder = null;

                        PrefManager.setBooleanPref(_activity, R.string.show_ip_only_dialog, false);
                        PrefManager.setBooleanPref(_activity, R.string.change_default_ip_from_suspend_user, false);
                    }
                };
            }
        }

        // Centering is applied only for the permission variant, which has two buttons.
        showDialog(title, text, buttonIdPos, listenerPos, buttonIdNeg, listenerNeg);
        if (setButtonGravity && dialog != null) {
            centerButtons();
        }
    }

    /**
     * Sets each present button's gravity to center. The casts assume the buttons sit in a
     * LinearLayout, as the LinearLayout.LayoutParams cast requires.
     */
    private void centerButtons() {
        Button negaitiveButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negaitiveButton != null) {
            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) negaitiveButton.getLayoutParams();
            positiveButtonLL.gravity = Gravity.CENTER;
            negaitiveButton.setLayoutParams(positiveButtonLL);
        }
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            positiveButtonLL.gravity = Gravity.CENTER;
            positiveButton.setLayoutParams(positiveButtonLL);
        }
    }

    /**
     * Single-button form. Passing -1 as the negative id means no negative button is added.
     */
    private void showDialog(String title, String message, int button, DialogInterface.OnClickListener listener) {
        showDialog(title, message, button, listener, -1, null);
    }

    /**
     * Builds nothing while a previous guarded dialog is pending (_builder not null). The dialog
     * cannot be cancelled, so the user must press a button, and the button listeners reset
     * _builder. Negative ids of 0 or below mean no negative button.
     */
    private void showDialog(String title, String message, int posButton, DialogInterface.OnClickListener positiveListener, int negButton, DialogInterface.OnClickListener negativeListener) {
        if (_builder == null) {
            _builder = new AlertDialog.Builder(_activity);
            _builder.setTitle(title);
            _builder.setIcon(android.R.drawable.ic_dialog_alert);
            _builder.setCancelable(false);
            _builder.setMessage(message);
            _builder.setPositiveButton(posButton, positiveListener);
            if (negButton > 0) {
                _builder.setNegativeButton(negButton, negativeListener);
            }

            dialog = _builder.create();
            dialog.show();
        }
    }

    /**
     * Queues the user-updates task and starts the task runner, which onResume gates with
     * _lastUserUpdateCheck.
     */
    private void getAppSettings() {
        TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_USER_UPDATES.getID());
        TaskHandlerManager.getInstance(_activity).startRunOperation(_activity, Priority.Normal);
    }

    /**
     * Both branches queue inbox and folder updates. The first task is an incremental group update
     * once groups were fetched before, and a full group fetch otherwise.
     */
    private void getRelevantServerUpdates(boolean appActivated) {

        if (GetGroupListener.GetGroupsWasDone(_activity)) {
            TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
            TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_INBOX.getID());
            TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_FOLDER_UPDATE.getID());
            TaskHandlerManager.getInstance(_activity).startRunOperation(_activity, Priority.Normal);
        } else {
            TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_ALL_GROUPS.getID());
            TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_INBOX.getID());
            TaskHandlerManager.getInstance(_activity).addAction(_activity, serverOperation.GET_FOLDER_UPDATE.getID());
            TaskHandlerManager.getInstance(_activity).startRunOperation(_activity, Priority.Normal);
        }
    }

    /**
     * Not guarded by _builder, so every call shows a new non-cancelable dialog with one yes button
     * wired to the given listener.
     */
    private void showNotifyDialog(String text, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        String title = "";
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(_activity.getString(R.string.yes), listener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Repeats onResume's PIN decision after dismissing the dialog, but additionally requires IP
     * messaging support both to run setup and to show the lock. It always stops the background
     * timer.
     */
    public class onStratEnforcePinCode implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            boolean continueHandling = false;
            if (CommonUtils.getInstance(_activity).getSupportIpMessaging() &&
                    CommonUtils.isPincodeEnabled(_activity))
                continueHandling = setPinLockFirstTime();

            if (continueHandling)
                if (BackgroundTimeManager.getInstance().didPinlockTimePass() && (ServerSettings.getInstance(_activity).enforcePINCode()
                        || CommonUtils.isPincodeEnabled(_activity)) && CommonUtils.getInstance(_activity).getSupportIpMessaging()) {
                    if (ActivityHelperBase.isPinLockShown)
                        recreatePinCode();
                    showPinLock();
                }
            BackgroundTimeManager.getInstance().stopOneTimeBackgroundTimer();
        }
    }

    /**
     * Clears both the deleted and suspended popup prefs so they are not raised again, then
     * relaunches the app's launch intent with CLEAR_TOP and NEW_TASK flags.
     */
    public class onUserNotActiveClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            PrefManager.setBooleanPref(_activity, R.string.show_user_deleted_pop_up,
                    false);
            PrefManager.setBooleanPref(_activity, R.string.show_user_suspended_pop_up,
                    false);


            Intent i = _activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(_activity.getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            _activity.startActivity(i);
        }
    }

    /**
     * Finishes every tracked activity after the data-disabled notice.
     */
    public class onDataDisabledClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            finishAllActivities();
        }
    }

    /**
     * Clears the delete-popup pref and removes stored files. Conversation cleanup already ran when
     * the dialog was shown.
     */
    public class onDeleteClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            PrefManager.setBooleanPref(_activity, R.string.show_delete_pop_up,
                    false);


            TMFileManager fileManger = new TMFileManager();
            fileManger.deleteStorgeFiles(_activity);
        }
    }

    /**
     * Marks server settings for refresh, clears the restart pref, finishes every tracked activity,
     * then reinitialises caches and moves storage files.
     */
    public class onUpgradeClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            getServerSettings = true;

            PrefManager.setBooleanPref(_activity, R.string.is_restart_needed,
                    false);

            finishAllActivities();

            TeleMessageAppBase.initCaches();

            TMFileManager fileManger = new TMFileManager();
            fileManger.moveStorgeFiles(_activity);
        }
    }

    /**
     * Adds the activity to the tracked list first so finishAllActivities can reach it. A PIN lock
     * still marked as shown is recreated so the new screen is covered by a fresh lock.
     */
    public void onCreate(Bundle onSaveInstanceState) {
        createdActivities.add(_activity);
        if (_contactObserver == null)
            registerContactsChange();
        registerBackgroundReciver(true);

        if (handlePinLock && ActivityHelperBase.isPinLockShown)
            recreatePinCode();

        // firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(_activity);
    }

    /**
     * Removes the activity from the tracked list and drops the background receiver registered in
     * onCreate.
     */
    public void onDestroy() {
        com.tm.mms.TeleMessageClientApp.data.Log.d(_activity.getClass().toString(), "onDestroy + " + System.currentTimeMillis());
        createdActivities.remove(_activity);
        registerBackgroundReciver(false);
    }

    /**
     * Resets the idle timer on every user interaction while PIN handling is on.
     */
    public void onUserInteraction() {
        if (handlePinLock)
            IdleTimeManager.getInstance().resetIdleTime();
    }

    /**
     * finish() only schedules destruction, and onDestroy removes entries later, so the list is not
     * changed while this loop iterates over it.
     */
    public static void finishAllActivities() {
        for (Activity act : createdActivities) {
            com.tm.mms.TeleMessageClientApp.data.Log.d("ActivityHelper", "finish activity: " + act.getLocalClassName());
            act.finish();
        }
    }

    /**
     * For confirm-command results, picks the dialog from the command id (CLAIM_USER or any other)
     * and the returned status. Other statuses show nothing. Any other successful request shows a
     * dialog and clears trial_ended_bool.
     */
    @Override
    public void onSuccess(TMRequest request, Object res) {
        if (request instanceof ConfirmCommandRequest) {
            if (((ConfirmCommandRequest) request).getCommandId() == Command.commandServerID.CLAIM_USER.getServerId()) {
                if (((ConfirmCommandRequest) request).getStatus() == Command.status.REJECT.getID())
                    TMDialogManager.ShowDialog(_activity, 4);
                else if (((ConfirmCommandRequest) request).getStatus() == Command.status.CONFIRM.getID())
                    TMDialogManager.ShowDialog(_activity, 2);

            } else {
                if (((ConfirmCommandRequest) request).getStatus() == Command.status.REJECT.getID())
                    TMDialogManager.ShowDialog(_activity, 1024);
                else if (((ConfirmCommandRequest) request).getStatus() == Command.status.CONFIRM.getID())
                    TMDialogManager.ShowDialog(_activity, 512);
            }
        } else {
            TMDialogManager.ShowDialog(getActivity(), 64);
            PrefManager.setBooleanPref(getActivity(), R.string.trial_ended_bool, false);
        }
    }

    /**
     * A failed CLAIM_USER id chooses between two dialogs, depending on whether the request is a
     * confirm-command request. Every other id uses the same dialog as a failed confirm.
     */
    @Override
    public void onFailure(TMRequest request, Object res) {
        if (request.getID() == Command.commandServerID.CLAIM_USER.getServerId()) {
            if (request instanceof ConfirmCommandRequest)
                TMDialogManager.ShowDialog(_activity, 16);
            else
                TMDialogManager.ShowDialog(getActivity(), 128);
        } else {
            TMDialogManager.ShowDialog(_activity, 16);
        }
    }

    /**
     * Always returns false. Search starts only when the activity opts in through showSearchScreen.
     */
    public boolean onSearchRequested() {
        IActivity activity = (IActivity) _activity;
        if (activity.showSearchScreen()) {
            showSearch(_activity);
        }
        return false;
    }

    /**
     * Raises the idle timeout to 30000 while search is open. The dismiss listener, replaced on
     * every call, restores INACTIVITY_TIME.
     */
    public static void showSearch(Activity activity) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // allow a longer idle time while the search UI is open
        IdleTimeManager.getInstance().setInActivityTime(30000);
        searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.d("ActivityHelper", "onDismiss");
                IdleTimeManager.getInstance().setInActivityTime(INACTIVITY_TIME);
            }
        });
        activity.startSearch(null, false, null, false);
    }

    /**
     * Sends the same action that backgroundReceiver listens for, carrying only the "EXTRA" id.
     */
    public static void sendBckgroundEvent(Context context, int id) {
        Intent updateIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
        updateIntent.putExtra("EXTRA", id);
        context.sendBroadcast(updateIntent);
    }

    /**
     * The observer is created only when READ_CONTACTS is granted. Its AsyncQueryHandler is a
     * Handler bound to the calling thread's looper, so onChange is delivered on that thread. The
     * observer is registered on the application context with descendants included. If registration
     * throws, the error is logged and _contactObserver stays set, so later onCreate calls do not
     * retry.
     */
    private void registerContactsChange() {
        if (CommonUtils.checkPermission(_activity, Manifest.permission.READ_CONTACTS)) {
            _contactObserver = new ContentObserver(
                    new AsyncQueryHandler(TeleMessageAppBase.getTeleMessageAppContext().getContentResolver()) {
                    }) {
                @Override
                public void onChange(boolean selfUpdate) {
                    // On any contacts change, conversation and contact caches are cleared and
                    // CONTACTS_CHANGE is broadcast so opted-in activities can refresh.
                    com.tm.mms.TeleMessageClientApp.data.Log.d("ActivityHelper", "onChange");
                    Conversation.resetCache();
                    Contact.invalidateCache();
                    Intent updateIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
                    updateIntent.putExtra("EXTRA", IActivity.CONTACTS_CHANGE);
                    TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(updateIntent);
                }
            };

            try {
                TeleMessageAppBase.getTeleMessageAppContext().getContentResolver()
                        .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                                _contactObserver);
            } catch (Exception e) {
                com.tm.mms.TeleMessageClientApp.data.Log.e("ActivityHelper", "error registerContentObserver", e);
            }
        }
    }

    /**
     * Clears the conversation cache and broadcasts ChangeIpOnlyState to opted-in activities.
     * Reminders are cancelled while IP-only mode is active.
     */
    public void handleIpOnly() {
        Conversation.resetCache();
        Intent updateIntent = new Intent(
                "com.tm.mms.BACKGROUND_EVENT");
        updateIntent.putExtra("EXTRA", IActivity.ChangeIpOnlyState);
        TeleMessageAppBase.getTeleMessageAppContext()
                .sendBroadcast(updateIntent);
        if (CommonUtils.getInstance(_activity).onlyIpMessaing()) {
            ReminderReceiver
                    .cancelReminder(_activity);
        }
    }

    /**
     * Passes this helper as the listener, so the outcome arrives in onSuccess or onFailure.
     */
    public void handleClaimUser(Command.status status) {
        TMNetworkManager.getInstance().confirmCommandRequest(_activity, this, Command.commandServerID.CLAIM_USER.getServerId(), status.getID());
    }

    /**
     * Same flow as handleClaimUser for the CLAIM_SECURE_USER id. In onSuccess it takes the
     * non-CLAIM_USER branch.
     */
    public void handleClaimSecureUser(Command.status status) {
        TMNetworkManager.getInstance().confirmCommandRequest(_activity, this, Command.commandServerID.CLAIM_SECURE_USER.getServerId(), status.getID());
    }

    /**
     * Shows a non-cancelable dialog with an OK button. With a null listener, OK just dismisses the
     * dialog.
     */
    public void showGeneralPopup(String title, String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);

        if (listener != null){
            builder.setPositiveButton(R.string.ok, listener);
        }else {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

    /**
     * Request code passed with the permission request in showIpOnlyDialog. The platform delivers
     * it back to the activity's permission-result callback.
     */
    public static final int MY_PERMISSIONS_CONTACTS_REQUEST = 1000;
}
