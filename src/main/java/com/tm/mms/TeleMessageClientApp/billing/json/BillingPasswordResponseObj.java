package com.tm.mms.TeleMessageClientApp.billing.json;

/**
 * The answer to the silent password update. It is read like any billing answer: resultCode and
 * resultDescription of the first array element.
 */
public class BillingPasswordResponseObj extends BillingResponseObj {

	public BillingPasswordResponseObj(String jsonResponseStr) {
		super(jsonResponseStr);
	}
}
