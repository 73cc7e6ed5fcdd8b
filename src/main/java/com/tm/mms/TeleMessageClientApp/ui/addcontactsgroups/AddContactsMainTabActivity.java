package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneDetailsListAdapter;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.TabActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Tab host for adding recipients: a contacts tab, a groups tab only when IP messaging is off, and
 * a recent-contacts tab. Tab indices therefore shift: recent is index 2 with the groups tab and 1
 * without it.
 */
public class AddContactsMainTabActivity extends TabActivityBase
{
	public static final int PROGRESS_DIALOG_KEY = 0;
	public static final int _CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY = 1;
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.add_coctacts_tab_host);
 
		// Hands this activity to the data manager singleton before any tab is added.
		ContactsGroupsDataManager.getInstance().setContext(this);

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, AddContactsActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec(getString(R.string.add_contacts_tab_tag)).setIndicator(getString(R.string.add_contacts_tab_title),
        		res.getDrawable(R.drawable.ic_add_contact))
        		.setContent(intent); 
        tabHost.addTab(spec);
        
        if(CommonUtils.getInstance(this).getSupportIpMessaging() == false)
        {
	        // Do the same for the other tabs
	        intent = new Intent().setClass(this, AddGroupTabGroupActivity.class);
	        spec = tabHost.newTabSpec(getString(R.string.add_group_tab_tag))
	        			  .setIndicator(getString(R.string.add_group_tab_title),res.getDrawable(R.drawable.ic_add_group))
	        			  .setContent(intent);
	        tabHost.addTab(spec);
        }

        // Same activity as the first tab, told apart only by this extra.
        intent = new Intent().setClass(this, AddContactsActivity.class).putExtra("mode recent contacts", true);
        spec = tabHost.newTabSpec(getString(R.string.add_recent_tab_tag)).setIndicator(getString(R.string.add_recent_tab_title),
        		res.getDrawable(R.drawable.ic_recent))
        		.setContent(intent); 
        tabHost.addTab(spec);
        tabHost.setCurrentTab(0);  
    }
	
	/**
	 * Builds a dialog for the given key, or returns null for any other key. args must match the
	 * key: a ContactsListItem for the phones dialog and a String message for the progress dialog.
	 * Anything else fails the cast.
	 */
	public AlertDialog createDialog(int id, DialogInterface.OnClickListener callbackOK, DialogInterface.OnCancelListener callbackCANCEL, Object args)
	{
		AlertDialog dialog = null;
		switch(id)
		{
		case _CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY:
			//create a dialog with the contact's list of phone-numbers so that the user will be able to switch between them.
			//in order to add the contact to a group.
			ContactsListItem contact = (ContactsListItem)args;
			// No item click listener is passed, so the result reaches the caller only through
			// callbackOK or callbackCANCEL.
			AlertDialog.Builder phonesMultipleChoiceDialogBuilder = new AlertDialog.Builder(this)
					.setAdapter(new PhoneDetailsListAdapter(this, android.R.layout.simple_list_item_1, contact.getPhones()), null)
					.setTitle(this.getString(R.string.select) + " " +contact.getContactName() + " " + this.getString(R.string.phone))
				   .setPositiveButton(R.string.ok, callbackOK)
				   .setOnCancelListener(callbackCANCEL);
		
			dialog = phonesMultipleChoiceDialogBuilder.create();
			IdleTimeManager.getInstance().setDialogCallback(dialog);
			break;
		case PROGRESS_DIALOG_KEY:
			// Indeterminate and cancelable, so the user can dismiss it with back.
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage((String)args);
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
			break;
		default:
			break;
		}
		
		return dialog;
	}
}
