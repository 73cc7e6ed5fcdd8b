package com.tm.mms.TeleMessageClientApp.billing;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;

/**
 * Receives the parsed results of the BillingManager requests.
 */
public interface IBillingRequestsListener {

	void onBillingSignUpFinished(BillingResponseObj responseObj);

	void onBillingCheckLoginFinished(BillingResponseObj responseObj);

	/**
	 * The result of the lock request and of the activation request.
	 */
	void onBillingUpdateFinished(BillingResponseObj responseObj);

	void onBillingSilentUpdatePasswordFinished(BillingResponseObj responseObj);

	void onBillingResetPasswordFinished(BillingResponseObj responseObj);

	void onBillingActivateUserFinished(BillingResponseObj responseObj);
}
