/*
 * Static hooks for call-related features, used from the messaging UI. In this form nearly every
 * method is a no-op or returns a neutral value (false, 0 or null). Only three do real work:
 * dialing a conversation's first recipient through the system dialer, hiding the call label on
 * chat items, and forwarding background events to the conversation list page.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.ConversationListActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivityPagerAdapter;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;

public class WebRtcHelperBase {

  public static void updateServerKamaellioUrl(Context context) {

  }

  public static void startIncomingCall(Context context) {

  }

  public static boolean isDialerQuery() {
      return false;
  }

  public static void enableCallIntentFilter(Context context) {

  }

    public static int getMissWebRTCCalls(Context context) {
        return  0;
    }

    public static void checkWebRtcAction(Context context, String wServerStatus, String wHangupAction, String wRingingAction, String wConnected, String wTransaction_finished, Intent intent) {

    }

    /**
     * Always hides the call label; the other arguments are ignored.
     */
    public static void updateWebRtcChatListItem(Activity activity, MessageItem _messageItem, MessageItem mMessageItem, LinearLayout mWebRtcLabel, RelativeLayout mInnerMainLayout, String mlastWebTime) {
        mWebRtcLabel.setVisibility(View.GONE);

    }

  public static void handleCallOption(Activity activity, Conversation mConversation) {
      // Dials only the first recipient, so the conversation must have at least one recipient or
      // get(0) throws.
      String number = mConversation.getRecipients().get(0).getNumber();
      startColling(activity, number);
  }

    /**
     * Returns null, so callers must handle the absence of a call history page.
     */
    public static Fragment getCallHistoryFragment(Context context) {

        return null;
    }



    public static void onWebRtcRequestPermissionResult(Context context,
                                                       int requestCode, @NonNull String[] permissions,
                                                       @NonNull int[] grantResults) {

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed.
     */
    public static void startColling(Activity activity, String mobileNumber) {
        //open default call app
        String uri = "tel:" + mobileNumber;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        activity.startActivity(intent);

    }

    public static int getCountNotViewsMissCalls(Context context) {
        return 0;

    }
    public static void showEnterpriseNumberDialog(ActivityHelperBase activityHelper, boolean show){

    }

    public static void handleBackgroundEvent(Context context,
                                             MainActivityPagerAdapter mMainActivityPagerAdapter,
                                             int requestId, Bundle data, String TAG){
        // A missing adapter drops the event silently.
        if (mMainActivityPagerAdapter == null){
            return ;
        }

        // The page at index 0 must be a ConversationListActivity, otherwise the cast throws
        // ClassCastException.
        if (mMainActivityPagerAdapter.getFragment(0) != null) {
            ((ConversationListActivity) mMainActivityPagerAdapter.getFragment(0)).handleBackgroundEvent(requestId, data);
        } else {
            Log.d(TAG, "ConversationList is initialized");
        }


    }

    public static void showSnackBar(CoordinatorLayout mainLayoutl, MainActivityPagerAdapter mMainActivityPagerAdapter) {

    }

    public static void showSnackBarPermissions(Context context, View mainLayoutl) {

    }
    public static void setEnterpriseNumber(Context context, boolean isChecked) {
        //no-op
    }
}
