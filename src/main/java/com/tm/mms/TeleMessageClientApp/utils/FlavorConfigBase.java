/*
 * Default feature switches and intent builders for a build flavor; subclasses such as FlavorConfig
 * override single methods to change one behaviour. Most methods return constants. The intent
 * builders send notification taps to ComposeMessageActivity and other entry points to
 * MainActivity.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;

public abstract class FlavorConfigBase {
        /**
         * Returns the given thread id unchanged by default.
         */
        public long getCurrentConversationThreadId(long dontCareThreadId) {
            return dontCareThreadId;
        }
                
        public boolean isNeedAppSettings() {
            return false;
        }
        
        public boolean trialPopupMaybeNeeded() {
            return false;
        }

        /**
         * Root address used for REST calls unless a flavor overrides it.
         */
        public String baseUrl () {
            return "https://rest.telemessage.com";
        }
	
        public Intent createIntentFromMessagingNotification(Context context, String number, long threadId ) {
            return ComposeMessageActivity.createIntent(context, number, threadId);
        }

        public Intent createIntentFromCongratulationActivity(Context context) {
            return new Intent(context, MainActivity.class);
        }

        /**
         * Builds a MainActivity intent. onReturnFromSettingsKey is copied only when it is true in
         * the incoming extras (getBoolean gives false when the key is absent). CheckActivationKey
         * is always set to checkForverification.
         */
        public Intent createIntentFroActiveUser(Context context, Intent onActivityCreateIntent, boolean checkForverification) {
            Intent intent = new Intent(context, MainActivity.class);
            if (onActivityCreateIntent != null) {
                Bundle extras = onActivityCreateIntent.getExtras();
                if ( extras != null ) {
                    boolean isBackFromSettings = extras.getBoolean("onReturnFromSettingsKey");
                    if ( isBackFromSettings ) {
                        intent.putExtra("onReturnFromSettingsKey", true );
                    }
                }
            }
            intent.putExtra("CheckActivationKey", checkForverification);
            return intent;
        }

        public boolean enableInvite() {
            return true;
        }

        /**
         * Does nothing by default; flavors that add a welcome message override it.
         */
        public void insertWelcomeMessageIfNeed(Context context, String userName, String email) {
        }
        
        public boolean getSiblingDefault() {
                return true;
        }

        public boolean isAllowSms() {
                return true;
        }

        public boolean isAllowForward() {
                return true;
        }

        public boolean isAllowCopy() {
                return true;
        }

        public boolean isAllowCallMe() {
                return true;
        }

        public boolean isAllowSending() {
                return true;
        }
        
        public boolean isShowEnterpriseNumberPromotion() {
                return false;
        }

        public boolean isNeedToBeRegister() {
                return false;
        }
        
        public boolean canAnswerThread() {
            return true;
        }
}
