/*
 * Compose screen for invitation messages, built on ComposeMessageActivity. It replaces the contact
 * and group header with a fixed invite title and hides the group, broadcast and force options. It
 * picks recipients through AddContactsActivity, discards drafts instead of saving them, and
 * finishes after the base send returns.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.List;

public class InviteComposeActivity extends ComposeMessageActivity {

	
	/**
	 * Loads the portrait or landscape custom action bar layout, sets the invite title and hides
	 * the contact circle. Both header-binding overrides route here, so the title stays the same
	 * whatever recipients are entered.
	 */
	private void bindInviteHeader() {
		int actionBarLayout = CommonUtils.isPortraitMode(this)?R.layout.compose_actionbar_layout_portrait:R.layout.compose_actionbar_layout_landscape;

		getSupportActionBar().setCustomView(actionBarLayout);
		
		getSupportActionBar().setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		String actionBarTitle = this.getString(R.string.invite_cowokers);		
		TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_contact_name);
		title.setText(actionBarTitle);
		
		ImageView actionBarCircle = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_circle);

		actionBarCircle.setVisibility(View.INVISIBLE);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		mContactHeader.setArrowAvatarClick();
		
	}
	
	@Override
	protected void bindGroupHeader(List<String> namesList, int numOfGlobalGroups) {
		this.bindInviteHeader();
	}
	
	protected void bindToContactHeaderWidget(List<String> numbersList, List<String> namesList, List<Long> ids, List<String> globalGroupNames, List<String> gobalGroupIds, long threadId){
		Log.d("Mms/compose", "binding bindToContactHeaderWidget");

		setViewVisibility(mNewGroupView, View.GONE);

		this.bindInviteHeader();

	}
	
	@Override
	protected void initRecipientsEditor() {
		super.initRecipientsEditor();
		mRecipientsEditor.setAdapter(new RecipientsAdapter(this, 102, false));

		_addContactsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard is hidden for the text editor, and for the recipients editor when
				// it is shown. The picker then opens in state 5 with the numbers already entered
				// as numbersToExclude, and its result returns under request code 18.
				_openedAddContactsActivity = true;
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTextEditor.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				
				if(mRecipientsEditor != null && mRecipientsEditor.isShown()){
					imm.hideSoftInputFromWindow(mRecipientsEditor.getWindowToken(), 0);
				}
				
				Intent myIntent = new Intent(InviteComposeActivity.this, AddContactsActivity.class);
				myIntent.putExtra("state", 5);
				List<String> numbers = mRecipientsEditor.getNumbers();
				String[] array = new String[numbers.size()];
				// The presized array is filled in place, so the picker receives exactly the
				// entered numbers in their order.
				array = numbers.toArray(array);
				myIntent.putExtra("numbersToExclude", array);
            	startActivityForResult(myIntent, 18);
			}
		});
	}
	
	@Override
	protected void initResourceRefs() {
		super.initResourceRefs();
		setViewVisibility(mGroupBroadcast, View.GONE);
	}

	@Override
	public void onContactHeadrChange(boolean haveNames) {
		// Do nothing
	}
	
    /**
     * Returns an ACTION_VIEW intent aimed at this activity that carries no thread id or other
     * extras.
     */
    public static Intent createIntent(Context context, long threadId) {
    	// threadId is not used
    	Log.d("Mms/compose", "createIntent(Context context, long threadId)");
    	Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(context, InviteComposeActivity.class));
        return intent;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean ret = super.onPrepareOptionsMenu(menu);
    	// force_menu must exist in the menu built by the base class, or findItem returns null
    	// here.
    	menu.findItem(R.id.force_menu).setVisible(false);// hide the force option
    	return ret;
    }

	@Override
	protected void saveDraft() {
		// The working message is discarded wherever the base class would save a draft.
		mWorkingMessage.discard();// Do not save drafts for invitation messages 
	}

	@Override
	protected void exitComposeMessageActivity(Runnable exit) {
		try {
			// Calls the exit action straight away with no draft step. Any exception it throws is
			// swallowed.
			exit.run();// Do not save drafts for invitation messages 
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void initializeContactInfo(){
		// Nothing to initialize here
	}
	@Override
	protected void updateWindowTitle(){
		// Nothing to do here
	}

	@Override
	public void sendMessage(boolean bCheckEcmMode) {
		super.sendMessage(bCheckEcmMode) ;
		// Finishing right after the base send means each instance of this screen sends one
		// message.
		this.finish();
	}
}
