/*
 * Declares no members; all behavior comes from BaseContactDetailsActivity.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

public class ContactDetailsActivity extends BaseContactDetailsActivity {
}
