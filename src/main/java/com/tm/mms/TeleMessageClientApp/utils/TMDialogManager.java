/*
 * Keeps a saved bitmask of pending popup kinds and shows the matching alert dialogs on an
 * activity. ShowDialog or turnOnFlag ORs a flag into an int preference and, when the app is in the
 * foreground, broadcasts it. showDialog later splits the cached mask into single bits and calls
 * one show method per bit. Each show method, or a button listener it installs, clears its own flag
 * with turnOffFlag, which also drops the bit from the in-memory set that stops a dialog being
 * shown twice. The claim dialogs go through a DialogFragment that reads its button listeners from
 * the singleton, so showNotifyDialogWithTitle must store them before the fragment is shown.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.billing.BillingDataStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class TMDialogManager {

	/**
	 * Button listeners for the next ClaimDialogFragment, written by showNotifyDialogWithTitle and
	 * read in onCreateDialog; a null negative listener means the fragment gets no negative button.
	 */
	private DialogInterface.OnClickListener listenerNegtive;
	private DialogInterface.OnClickListener listenerPositive;	
	// User get sms request dialog 
	public static final int SHOW_CLAIM_USER = 8;
	// User get sms confirmation dialog
	public static final int SHOW_CLAIM_USER_CONFIRM = 2;
	// User get reject request from management pannel
	public static final int SHOW_CLAIM_USER_REJECT = 4;
	// User get failed confirmation from reject sms 
	public static final int SHOW_CLAIM_USER_FAILED = 16;
    // User get notification after expired free trial (or first time.) with buy now (subscribe) option 
    public static final int SHOW_FREE_USER_POPUP = 32;
	// Notify server subscribe success.
	public static final int SHOW_SUBSCRIBE_USER_SUCCESS = 64;
	// Notify server subscribe failed.
	public static final int SHOW_SUBSCRIBE_USER_FAILED = 128;
	// Get claim secure sms user confirm dialog 
	public static final int SHOW_CLAIM_SECURE_USER = 256;
	// User get secure message claim confirmation dialog
	public static final int SHOW_CLAIM_SECURE_USER_CONFIRM = 512;
	// User get secure message claim dismissed dialog
	public static final int SHOW_CLAIM_SECURE_USER_REJECT = 1024;
    // Enterprise number was enabled
    public static final int SHOW_ENTERPRISE_NUMBER_WAS_ENABLED = 2048;
    // Enterprise number was disabled
    public static final int SHOW_ENTERPRISE_NUMBER_WAS_DISABLED = 4096;
    // Notify a spt stye users that he should change to only-ip
    // or stop being default sms to free enterprise support.
    public static final int SHOW_ENTERPRISE_CHANGE_DEFAULT_SMS = 8192;

    /**
     * Length of the trial in days; handleFreeTrialPopup multiplies it by one day in milliseconds
     * to get the trial window.
     */
    public static final int FREE_TRIAL_IN_DAYS = 30;
	/**
	 * Set by showNotifyDialogWithTitle along with the two listeners.
	 */
	private ActivityHelperBase helper;
	/**
	 * Flags already dispatched by showDialog in this process; turnOffFlag removes a flag so it can
	 * be shown again after it is turned back on.
	 */
	private HashSet<Integer> _currentShow;
	/**
	 * Cached copy of the saved bitmask, refreshed only by the constructor, turnOnFlag and
	 * turnOffFlag; isStateOn and getStates read this copy, not the preference.
	 */
	private int _currentState;
	/**
	 * Created when the class loads, so the constructor's preference read needs the application
	 * context to exist by then.
	 */
	private static TMDialogManager _instace = new TMDialogManager();

	/**
	 * Loads the saved bitmask so flags set before a restart are still pending.
	 */
	private TMDialogManager(){
		_currentShow = new HashSet<Integer>();
		_currentState = 0;
		int state = PrefManager.getIntPref(TeleMessageApp.getTeleMessageAppContext(), R.string.tm_dialog_show, 0);
		_currentState = state;
	}
	
	public static TMDialogManager getInstance(){
		return _instace;
	}

	/**
	 * Re-reads the preference before OR-ing, so bits written since the last read are kept; e.g.
	 * stored 8 with flag 64 saves 72.
	 */
	public void turnOnFlag(Context context,int flag){
		int state = PrefManager.getIntPref(context, R.string.tm_dialog_show, 0);
		_currentState = state;
		_currentState |= flag;
		PrefManager.setIntPref(context, R.string.tm_dialog_show, _currentState);
	}
	
	/**
	 * Re-reads, clears the bit and saves; e.g. stored 72 with flag 8 saves 64, and flag 8 is also
	 * removed from _currentShow.
	 */
	public void turnOffFlag(Context context,int flag){				
		int state = PrefManager.getIntPref(context, R.string.tm_dialog_show, 0);
		_currentState = state;
		_currentState &= (~flag);
		PrefManager.setIntPref(context, R.string.tm_dialog_show, _currentState);
		_currentShow.remove(flag);
	}
	
	/**
	 * Reads the preference directly, so it does not depend on the cached state; true when any flag
	 * is stored.
	 */
	public boolean isNeedDialogShow(Context context){
		int state = PrefManager.getIntPref(context, R.string.tm_dialog_show, 0);
		return (state > 0);
	}
	
	/**
	 * Works on the cached mask, so a flag written to the preference by other code is not seen
	 * until a turnOnFlag or turnOffFlag call reloads it.
	 */
	public boolean isStateOn(int Dialog_state){
		return  ((_currentState & Dialog_state) > 0) ? true : false;
				
	}

	// Something has been turned on therefore we need to reratrive the state and update the receiver
	public static void ShowDialog(Context context, int state){
		getInstance().turnOnFlag(context, state);
		if (ActivityHelper.isAppOnForeground){
			Intent updateIntent = new Intent("com.tm.mms.SHOW_POPUP");
			updateIntent.putExtra("EXTRA", state);
			context.sendBroadcast(updateIntent);
		}
	}
	
	/**
	 * Walks powers of two upward, collecting each set bit and clearing it, and stops once no bits
	 * remain. E.g. mask 72: 1, 2 and 4 are skipped, 8 is added (mask 64), 16 and 32 are skipped,
	 * 64 is added (mask 0), and the result is [8, 64]. The list is therefore always in ascending
	 * bit order.
	 */
	public ArrayList<Integer> getStates(){
		int i=1;
		int state = _currentState;
		ArrayList<Integer> states = new ArrayList<Integer>();
		while (state > 0){
			 if ((state&i) > 0){
				 states.add(i);
				 state &= (~i);
			 } 
			 i*=2;
		}	
		return states;
	}
	
	/**
	 * Dispatches in ascending bit order, so a confirm flag (2) is handled before a claim request
	 * (8) when both are pending.
	 */
	public void showDialog(ActivityHelperBase helper){		
		ArrayList<Integer> states = getStates();
		for (Integer state : states){			
			/* avoid showing same dialog twice */
			if (!_currentShow.contains(state)){
				// Marked before the show call, so a flag whose dialog does not clear it right away
				// is not shown again until turnOffFlag removes it.
				_currentShow.add(state);
				switch (state){
					case SHOW_FREE_USER_POPUP:
						showFreeUserPopup(helper);
					break;
				
					case SHOW_CLAIM_USER:
						showClaimDialog(helper);
					break;
					
					case SHOW_CLAIM_USER_CONFIRM:
						showConfirmDialog(helper);
						// After a claim confirmation, a sibling request is also started.
						SiblingRequestManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).executeGetSiblingRequest();
					break;
					
					case SHOW_CLAIM_USER_REJECT:
						showRejectDialog(helper);
					break;
	
					case SHOW_CLAIM_USER_FAILED:
						confirmFailed(helper);
					break;
					
					case SHOW_SUBSCRIBE_USER_SUCCESS:
						subscribeSuccess(helper);
					break;
					
					case SHOW_SUBSCRIBE_USER_FAILED:
						subscribeFailed(helper);
					break;
					case SHOW_CLAIM_SECURE_USER:
						showClaimSecureDialog(helper);
					break;
					case SHOW_CLAIM_SECURE_USER_CONFIRM:
						showConfirmSecureDialog(helper);
					break;
					case SHOW_CLAIM_SECURE_USER_REJECT:
						showRejectSecureDialog(helper);
					break;
                    case SHOW_ENTERPRISE_NUMBER_WAS_ENABLED:
                        showEnterpriseNumberDialog(helper, true);
                    break;
                    case SHOW_ENTERPRISE_NUMBER_WAS_DISABLED:
                        showEnterpriseNumberDialog(helper, false);
                    break;
                    case SHOW_ENTERPRISE_CHANGE_DEFAULT_SMS:
                        showMustChangeToOnlyIp(helper);
                    break;

				}
			} 												
		}	
	}

    /**
     * Shows a message saying the user must switch to Only IP
     * or become the default SMS app
     * @param helper
     */
    private void showMustChangeToOnlyIp(final ActivityHelperBase helper)
    {
        // The flag is cleared before the dialog is built, so this dialog is not raised again even
        // though the app may still need the change.
        TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_ENTERPRISE_CHANGE_DEFAULT_SMS);
        // We need a dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(helper.getActivity());
        // If we have kitkat or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            dialog.setTitle(helper.getActivity().getString(R.string.switched_to_secure_message_title));
            dialog.setMessage(helper.getActivity().getString(R.string.enterprise_number_ip_only_text_default_sms));
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Records that the prompt was shown and that a default-SMS change was
                    // requested before leaving for the system screen.
                    PrefManager.setBooleanPref(helper.getActivity(), R.string.show_once, true);
                    PrefManager.setBooleanPref(helper.getActivity(), R.string.change_default, true);
                    Intent intent;
                    // On M and above this opens the system prompt for changing the default SMS
                    // app; older versions open wireless settings instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    } else {
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    }
                    helper.getActivity().startActivity(intent);
                }
            }
            );
        }
        else
        {
            dialog.setTitle(helper.getActivity().getString(R.string.switched_to_secure_message_title));
            dialog.setMessage(helper.getActivity().getString(R.string.switched_to_secure_message_non_kitkat));
            dialog.setPositiveButton(R.string.send_messages_in_secure_mode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Turns off the SMS preference and then enables IP-only messaging on the
                    // current activity.
                    PrefManager.setBooleanPref(helper.getActivity(), R.string.pref_key_sms_turn_on, false);
                    CommonUtils.getInstance(helper.getActivity()).setOnlyIpMessaing((IActivity) helper.getActivity(), true);
                }
            }
            );
        }
        // Not cancelable, so the only way out is the positive button and its action.
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Shows the dialog telling the user the enterprise number was enabled or disabled
     * @param helper
     */
    private void showEnterpriseNumberDialog(ActivityHelperBase helper, boolean enabled)
    {
        WebRtcHelper.showEnterpriseNumberDialog(helper, enabled);
    }

	private void subscribeSuccess(final ActivityHelperBase helper) {
		// Clears the flag and stores billing status 1; with that status showFreeUserPopup clears
		// its own flag without showing a trial popup.
		TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_SUBSCRIBE_USER_SUCCESS);
		ServerSettings.getInstance(helper.getActivity()).setBillingStatus(helper.getActivity(), 1);
		AlertDialog.Builder dialog = new AlertDialog.Builder(helper.getActivity());
		dialog.setTitle(helper.getActivity().getString(R.string.app_full_name));
		dialog.setMessage(helper.getActivity().getString(R.string.subscribe_success));
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the same background event 17 that the claim-confirm dialogs send.
				ActivityHelperBase.sendBckgroundEvent(helper.getActivity(), 17);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * Unlike the success dialog this one stays cancelable, and its button does nothing beyond the
	 * default close.
	 */
	private void subscribeFailed(ActivityHelperBase helper) {
		TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_SUBSCRIBE_USER_FAILED);
		AlertDialog.Builder dialog = new AlertDialog.Builder(helper.getActivity());
		dialog.setTitle(helper.getActivity().getString(R.string.subscribe_failed_title));
		dialog.setMessage(helper.getActivity().getString(R.string.subscribe_failed));
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
		
	}

	private void confirmFailed(final ActivityHelperBase helper) {
		TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_CLAIM_USER_FAILED);			

    	 AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
		    builder.setTitle(helper.getActivity().getString(R.string.claim_confirm_failed_title))
		           .setMessage(helper.getActivity().getString(R.string.claim_confirm_failed))
		           .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   dialog.dismiss();
		            	   // Closes every activity in the current task after a failed claim
		            	   // confirmation.
		            	   helper.getActivity().finishAffinity();
		               }
		           }).show();
		
	}
	
	private void showClaimDialog(final ActivityHelperBase helper) {
    	// Passes two separate listener instances of the same class; onClick tells the buttons
    	// apart by the which argument.
    	showNotifyDialogWithTitle(helper.getActivity().getString(R.string.claim_title),
    			helper.getActivity().getString(R.string.claim_body), helper.getActivity().getString(R.string.Confirm), 
    			new onClaimClickedListener(helper), helper.getActivity().getString(R.string.reject), 
    			new onClaimClickedListener(helper), helper);    
	}

	private void showClaimSecureDialog(final ActivityHelperBase helper) {
		showNotifyDialogWithTitle(helper.getActivity().getString(R.string.claim_title),
                helper.getActivity().getString(R.string.claim_secure_body), helper.getActivity().getString(R.string.Confirm),
                new onClaimSecureClickedListener(helper), helper.getActivity().getString(R.string.reject),
                new onClaimSecureClickedListener(helper), helper);
	}

    /**
     * Chooses one of four outcomes. If the flavor needs no trial popup, the flag is cleared. If
     * the trial has ended, the ended popup is shown and the flag stays set until one of its
     * buttons is pressed. If the user is managed or billing status is 1, the flag is cleared
     * without a dialog. Otherwise handleFreeTrialPopup decides from the remaining time.
     */
    private void showFreeUserPopup(final ActivityHelperBase helper) {

        boolean isManaged = ServerSettings.getInstance(helper.getActivity()).getManagedStatus();
        int billingStatus = ServerSettings.getInstance(helper.getActivity()).getBillingStatus();
        boolean isTrailEnded = PrefManager.getBooleanPref(helper.getActivity(), R.string.trial_ended_bool, false); 

        FlavorConfig fc = new FlavorConfig();
        boolean popUpMarketNeeded = fc.trialPopupMaybeNeeded();

        if(popUpMarketNeeded) {

            if (isTrailEnded) {
                showTrialPopup(helper, helper.getActivity().getString(R.string.trial_ended),
                        helper.getActivity().getString(R.string.trial_ended_message), isTrailEnded);
            } else if (isManaged || billingStatus == 1) {
                TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_FREE_USER_POPUP);
            } else {
                handleFreeTrialPopup(helper);
            }
        } else {
            TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_FREE_USER_POPUP);
        }
    }

    /**
     * Computes the time left as thirty days minus the time since registration and shows at most
     * one reminder per window (over ten days, three to ten days, one to three days, under one
     * day). Each window has its own preference that is set false once shown, so each reminder
     * appears once. If no popup is shown the flag is cleared.
     */
    public void handleFreeTrialPopup(final ActivityHelperBase helper) {

		boolean isTrailEnded = PrefManager.getBooleanPref(helper.getActivity(), R.string.trial_ended_bool, false);		
    	Long regDate = ServerSettings.getInstance(helper.getActivity()).getRegistrationDate();
    	Long currDate = ServerTimeManager.get(helper.getActivity()).getAsyncServerTime();
    	Long distance = currDate - regDate;
    	// Window limits in milliseconds; 10 * 24 * 60 * 60 * 1000L is 864,000,000.
    	Long tendays =  10 * 24 * 60 * 60 * 1000L;
    	Long threedays =  3 * 24 * 60 * 60 * 1000L;
    	Long oneday =  (60 * 60 * 24 * 1000L);
    	Long finish = (FREE_TRIAL_IN_DAYS * oneday);
    	boolean isSet = false;
    	finish = finish - distance;
    	// Whole days left, truncated; e.g. 4 days 18 hours left gives 4.
    	Long days = (finish / oneday);
    	
    	// A value exactly equal to ten, three or one day, or zero or less, matches no branch, so
    	// isSet stays false and the flag is cleared.
    	if (finish > tendays){
    		// The over-ten-days popup is keyed on first_signin, which showFirstTrialPopup sets to
    		// false after showing.
    		boolean first = PrefManager.getBooleanPref(helper.getActivity(), R.string.first_signin, true);
    		if (first)
    		{
       			isSet = true;
    			// pref doesn't exists for first time
        		if (regDate == 0 ){
        			// With no registration date saved, the message uses the full thirty days
        			// instead of the computed count.
        			days = (long) 30;
        		}
        		else{
    			// application was installed before and we started tracking
        			days = days + 1;
        		}
        		showFirstTrialPopup(helper, helper.getActivity().getString(R.string.free_trial), 
         			 helper.getActivity().getString(R.string.first_trial_message, days));    
        	}      	
    	}
    	else if ((finish < tendays) && (finish > threedays)){
    		boolean first = PrefManager.getBooleanPref(helper.getActivity(), R.string.ten_days_popup, true);
    		if (first)    		
    		{
       			isSet = true;        			
    			showTrialPopup(helper, helper.getActivity().getString(R.string.free_trial_ending), 
			 		 helper.getActivity().getString(R.string.trial_message, (days + 1) + " days"), isTrailEnded);
    			PrefManager.setBooleanPref(helper.getActivity(), R.string.ten_days_popup, false);
    		}
    	} 
    	else if ((finish < threedays) && (finish > oneday)){
    		boolean first = PrefManager.getBooleanPref(helper.getActivity(), R.string.three_days_popup, true);
    		if (first)
    		{
     			isSet = true;        			
    			showTrialPopup(helper, helper.getActivity().getString(R.string.free_trial_ending), 
			 		 helper.getActivity().getString(R.string.trial_message, (days + 1) + " days"), isTrailEnded);
    			PrefManager.setBooleanPref(helper.getActivity(), R.string.three_days_popup, false);
    		}
    	}
		else if ((finish < oneday) && (finish > 0)){
	  		boolean first = PrefManager.getBooleanPref(helper.getActivity(), R.string.one_day_popup, true);
	  		if (first)
	  		{
       			isSet = true;        			
	  			showTrialPopup(helper, helper.getActivity().getString(R.string.free_trial_ending), 
		 		 helper.getActivity().getString(R.string.trial_message, (days + 1) + " day"), isTrailEnded);
	  			PrefManager.setBooleanPref(helper.getActivity(), R.string.one_day_popup, false);
	  		}			
		}

	  	if (!isSet){
	  		TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_FREE_USER_POPUP);
	  	}     	
    }

	/**
	 * The OK button clears the free-user flag, so until it is pressed the flag stays set and
	 * _currentShow blocks a second copy.
	 */
	public void showFirstTrialPopup(final ActivityHelperBase helper, String title, String trialTitle){
		// may need to move it to asynctask.
		AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
		
		builder.setTitle(title);		
		builder.setCancelable(false);
		
		builder.setMessage(trialTitle);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		  		TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_FREE_USER_POPUP);
			}
		});
		builder.show();
		// Written right after show() returns, not on button press, so the first reminder counts as
		// shown even if the activity goes away before OK.
		PrefManager.setBooleanPref(helper.getActivity(), R.string.first_signin, false);
	}	
    
    /**
     * Marks the user as managed, which makes later free-user popups clear themselves without a
     * dialog, then clears the confirm flag and sends event 17 before showing the success message.
     */
    private void showConfirmDialog(final ActivityHelperBase helper){
    	ServerSettings.getInstance(helper.getActivity()).setManagedStatus(helper.getActivity(), true);
    	
    	TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_CLAIM_USER_CONFIRM);
 		ActivityHelperBase.sendBckgroundEvent(helper.getActivity(), 17);
    	 AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
 	    builder.setTitle(helper.getActivity().getString(R.string.claim_success_title))
 	           .setMessage(helper.getActivity().getString(R.string.claim_success))
 	           .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
 	               public void onClick(DialogInterface dialog, int id) {
 	            	   dialog.dismiss();
 	               }
 	           }).show();
    	
    }
    
    private void showRejectDialog(final ActivityHelperBase helper){
    	TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_CLAIM_USER_REJECT);
    	 AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
 	    builder.setTitle(helper.getActivity().getString(R.string.claim_dismissed_title))
 	           .setMessage(helper.getActivity().getString(R.string.claim_dismissed))
 	           .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
 	               public void onClick(DialogInterface dialog, int id) {
 	            	   dialog.dismiss();
 	               }
 	           }).show();	    		
    }

	private void showRejectSecureDialog(final ActivityHelperBase helper){
    	TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_CLAIM_SECURE_USER_REJECT);
    	 AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
 	    builder.setTitle(helper.getActivity().getString(R.string.claim_secure_dismissed_title))
 	           .setMessage(helper.getActivity().getString(R.string.claim_secure_dismissed))
 	           .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
 	               public void onClick(DialogInterface dialog, int id) {
 	            	   dialog.dismiss();
 	               }
 	           }).show();
    }


	/**
	 * Same managed-status and event steps as the plain confirm dialog, but both buttons log the
	 * user out.
	 */
	private void showConfirmSecureDialog(final ActivityHelperBase helper){
    	ServerSettings.getInstance(helper.getActivity()).setManagedStatus(helper.getActivity(), true);
    	TMDialogManager.getInstance().turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), TMDialogManager.SHOW_CLAIM_SECURE_USER_CONFIRM);
 		ActivityHelperBase.sendBckgroundEvent(helper.getActivity(), 17);
    	 AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
 	    builder.setTitle(helper.getActivity().getString(R.string.claim_secure_success_title))
 	           .setMessage(helper.getActivity().getString(R.string.claim_secure_success))
 	           .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
 	               public void onClick(DialogInterface dialog, int id) {
 	            	   dialog.dismiss();
 	            	  CommonUtils.logout();
 	               }
 	           }).setNeutralButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    CommonUtils.logout();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tm.mms.TeleMessageClientApp.semsecure"));
                    helper.getActivity().startActivity(browserIntent);
                }
            }).show();
    	
    }


    /**
     * Shared by both buttons of the claim dialog: any press clears SHOW_CLAIM_USER and then
     * reports confirm or reject to the helper.
     */
    public class onClaimClickedListener implements DialogInterface.OnClickListener{

    	private ActivityHelperBase helper;
    	public onClaimClickedListener(ActivityHelperBase helper){
    		this.helper = helper;
    		
    	}
		@Override
		public void onClick(DialogInterface dialog, int which) {
	    	 TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_CLAIM_USER);
			// Only the positive and negative buttons are handled; any other which value just
			// clears the flag.
			if (which == DialogInterface.BUTTON_POSITIVE){
				helper.handleClaimUser(Command.status.CONFIRM);
			}
			else if (which == DialogInterface.BUTTON_NEGATIVE){
				helper.handleClaimUser(Command.status.REJECT);
			}			
		}    	
    }

	/**
	 * Same pattern as the plain claim listener, but clears SHOW_CLAIM_SECURE_USER and calls
	 * handleClaimSecureUser.
	 */
	public class onClaimSecureClickedListener implements DialogInterface.OnClickListener {

		private ActivityHelperBase helper;
		public onClaimSecureClickedListener(ActivityHelperBase helper){
			this.helper = helper;

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_CLAIM_SECURE_USER);
			if (which == DialogInterface.BUTTON_POSITIVE){
				helper.handleClaimSecureUser(Command.status.CONFIRM);
			}
			else if (which == DialogInterface.BUTTON_NEGATIVE){
				helper.handleClaimSecureUser(Command.status.REJECT);
			}
		}
	}

	/**
	 * The listeners are not in the arguments bundle. They are read from the singleton
	 * when the dialog is created, so the values set by the latest showNotifyDialogWithTitle call
	 * apply.
	 */
	public static class ClaimDialogFragment extends DialogFragment{
    	  /**
    	   * Only the four strings go into the arguments bundle; missing or empty button texts are
    	   * filled in later by onCreateDialog.
    	   */
    	  static ClaimDialogFragment newInstance(String inputTitle, String text, String positiveString, String negtiveString) {
    		  ClaimDialogFragment f = new ClaimDialogFragment();
    		  // Supply inputTitle input as an argument.
    		  Bundle args = new Bundle();
    		  args.putString("inputTitle",inputTitle);
    		  args.putString("text",text);
    		  args.putString("positiveString",positiveString);
    		  args.putString("negtiveString",negtiveString);
    		  f.setArguments(args);
    		  return f;
    		}
    	  @Override
    	    public Dialog onCreateDialog(Bundle savedInstanceState) {
    		    super.onCreate(savedInstanceState);
    		  
    	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	        String title = getArguments().getString("inputTitle");
    	        builder.setTitle(title);
    	        builder.setMessage(getArguments().getString("text"));
    	        String positiveString = getArguments().getString("positiveString");
    	        // An empty or null positive text falls back to the yes string.
    	        if (TextUtils.isEmpty(positiveString)) {
    	        	positiveString = getActivity().getString(R.string.yes);
				}
    	        builder.setPositiveButton(positiveString,_instace. listenerPositive);
    	        // The negative button exists only when a negative listener was stored; its text
    	        // falls back to the no string.
    	        if (_instace.listenerNegtive != null) {
	    	        String negtiveString = getArguments().getString("negtiveString");
	    	        if (TextUtils.isEmpty(negtiveString)) {
	    	        	negtiveString = getActivity().getString(R.string.no);
					}
	    	        builder.setNegativeButton(negtiveString, _instace.listenerNegtive);
				}
    	        AlertDialog alert = builder.create();
    	        // Set on the fragment, so back presses and outside touches do not dismiss the
    	        // claim dialog without a choice.
    	        setCancelable(false);        
    	        return alert;
    	    };
    }
    /**
     * The fields must be set before show(), since onCreateDialog reads them from the singleton
     * when the fragment builds its dialog. A second call before that replaces the listeners for
     * both fragments.
     */
    public void showNotifyDialogWithTitle(String inputTitle, String text, String positiveString, DialogInterface.OnClickListener listenerPositive, String negtiveString, DialogInterface.OnClickListener listenerNegtive, ActivityHelperBase helper)
    {
    	    TMDialogManager.getInstance().listenerPositive = listenerPositive;
    	    TMDialogManager.getInstance().listenerNegtive = listenerNegtive;
    	    TMDialogManager.getInstance().helper = helper;
    	    DialogFragment newFragment = ClaimDialogFragment.newInstance(inputTitle,text,positiveString,negtiveString);
		  // Show the dialog.
    	    newFragment.show(helper.getActivity().getFragmentManager(), "ClaimDialogFragment");
    }
    
    /**
     * Used for both the ending-soon reminders and the trial-ended popup. Either button clears the
     * free-user flag. Subscribe sends an activation request with the credentials held in
     * BillingDataStorage.
     */
    public void showTrialPopup(final ActivityHelperBase helper, String title, final String trialTitle, final boolean isTrailEnded){
		final Activity activity = helper.getActivity();

		// may need to move it to asynctask.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle(title);		
		builder.setCancelable(false);
		
		builder.setMessage(trialTitle);
		builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_FREE_USER_POPUP);
			    BillingDataStorage billingDataStorage = new BillingDataStorage(activity);
				TMNetworkManager.getInstance().activateUserRequest(helper.getActivity(), helper, 
					  billingDataStorage.getUserName(helper.getActivity()), billingDataStorage.getPassword(helper.getActivity()));
			}
		});
		// When the trial has ended, the negative button reads close and finishes every activity in
		// the task; otherwise it reads not now and only dismisses.
		builder.setNegativeButton(isTrailEnded ? R.string.close : R.string.not_now, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TMDialogManager.getInstance().turnOffFlag(helper.getActivity(), TMDialogManager.SHOW_FREE_USER_POPUP);
				if (isTrailEnded){
					activity.finishAffinity();
				}
				else {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
}
