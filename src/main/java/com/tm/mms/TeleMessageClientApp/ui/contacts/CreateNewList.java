/*
 * Runs the screen for creating a new group: the user types a name, picks recipients and may choose
 * an icon from the gallery or camera. updateOkButtonState sets the go flag, and that flag alone
 * controls whether the accept menu item is shown. Accepting checks connectivity, then handleGroup
 * gathers the trimmed name, the deduplicated authorized contacts and an optional JPEG/Base64 icon.
 * sendRequest turns these into a value map for TMNetworkManager. The request's listener is built
 * with this activity, which implements ICreateGroup to show and dismiss progress and to open the
 * new conversation. The avatar URI and the came-from-new-message flag survive recreation through
 * the saved instance state.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.CreateGroupRequestListener;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ICreateGroup;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MultipleActivtyBase;
import com.tm.mms.TeleMessageClientApp.utils.Base64;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateNewList  extends MultipleActivtyBase implements CreateListInterface, ICreateGroup{
	
	private long groupId;
	
	/**
	 * Trimmed list name captured by handleGroup just before the create request is sent.
	 */
	protected String groupNameToSend;

	private ImageView icon;
	
	/**
	 * The chosen icon's bitmap, its URI and the JPEG bytes from the last send. Only the URI is
	 * saved across recreation, so initIcon rebuilds the bitmap from it.
	 */
	protected Bitmap groupImage = null;
	protected Uri uri = null;
	protected byte[] bArray = null;
	
	protected ProgressDialog progressBar = null;

	/**
	 * Drives the accept item's visibility in onPrepareOptionsMenu. updateOkButtonState sets it,
	 * and handleGroup clears it.
	 */
	protected boolean go = false;

	/**
	 * Request code matched in onRequestPermissionsResult, which opens the image picker once
	 * storage access is granted.
	 */
	final int MY_PERMISSIONS_STORAGE_REQUEST = 33;

	/**
	 * True when this screen should go back to the compose screen on back press. onCreate reads it
	 * from the intent, and initReturnState then sets it again.
	 */
	private boolean _returnToNewMessage = false;

	protected final int MIN_BROADCAST_RECIPIENTS = 2;
	protected final int MIN_GROUP_RECIPIENTS = 1;
	/**
	 * Shared by handleGroupIcon and onActivityResult to recognise the image picker's result.
	 */
	protected final int REQUEST_CODE_ATTACH_IMAGE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Store hint size and text
		mRecipientsEditor.setHintResAndSize(R.string.enter_names);
		
		// Aligns recipient text to the right in right-to-left locales and to the left otherwise.
		int gravity = CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT;
		mRecipientsEditor.setGravity(gravity);
		
		if (getIntent() != null) {
			this._returnToNewMessage = getIntent().getBooleanExtra("fromNewMessage", false); 
			this._draftText = getIntent().getStringExtra("draft");
		}
		
		
		
		
		// Update recipients, from the compose screen or from the contact picker of a new group
		if (this._returnToNewMessage || getIntent().hasExtra(getString(R.string.isGroup))) {
			// Loads the recipients carried by the launching intent through the Intent overload of
			// addContacts.
			addContacts(getIntent());
		}
		
		// Reports if we already got to activity from New Message activity
		initReturnState(savedInstanceState);
		
	}

	@Override
	protected void initIcon(Bundle savedInstanceState) {
		
		icon = (ImageView)findViewById(R.id.groupIcon) ;
		
		// After recreation the icon is rebuilt by reloading and compressing the bitmap from the
		// saved URI string. Without a saved URI the default group drawable is shown.
		if (savedInstanceState != null && savedInstanceState.containsKey("avatarUri")) {
			String saveUri = savedInstanceState.getString("avatarUri");
			if (saveUri != null) {
				uri = Uri.parse(saveUri);
				groupImage = CommonUtils.convertAndCompressUriToBitmap(saveUri);
				RoundedDrawable rounded = CommonUtils.getInstance(this).createRoundedDrawable(groupImage);
				icon.setImageDrawable(rounded);
			}
			else
				icon.setImageResource(R.drawable.ic_new_groupgroup);
		}
		else
			icon.setImageResource(R.drawable.ic_new_groupgroup);
		
		icon.setClickable(true);
		icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without read-storage permission the click only requests it, and the picker opens
				// later from onRequestPermissionsResult. shouldShowRequestPermissionRationale is
				// false on a first request and after "don't ask again", and in that case a toast
				// explains the need.
				if (!CommonUtils.checkPermission(CreateNewList.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions(CreateNewList.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
							MY_PERMISSIONS_STORAGE_REQUEST);
					if (!ActivityCompat.shouldShowRequestPermissionRationale(CreateNewList.this, Manifest.permission.READ_EXTERNAL_STORAGE))
						CommonUtils.makeToast(getApplicationContext(), null, R.string.need_read_external_storage);
				}
				else {
					handleGroupIcon();
				}
				
			}
		});
		
		icon.setVisibility(View.VISIBLE);
	}
	
	private void handleGroupIcon(){
		
		// Builds a chooser that offers image content providers, with camera capture added as an
		// extra initial choice. Both results return under REQUEST_CODE_ATTACH_IMAGE.
		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getContentIntent.setType("image/*");
		// On KitKat and later the gallery choice is limited to content stored on the device.
		if (DefaultMessagingManager.getInstance(this).atLeastKitKatVersion())
			getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		Intent captureCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		Intent wrapperIntent = Intent.createChooser(getContentIntent, null);
		wrapperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureCameraIntent});

		startActivityForResult(wrapperIntent, REQUEST_CODE_ATTACH_IMAGE);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case REQUEST_CODE_ATTACH_IMAGE:
	        	
	        	Uri selectedUri = data.getData();
	        	// A camera capture comes back with no data URI and its bitmap in the "data" extra.
	        	// A URI is then obtained from CommonUtils.getImageUri so that onSaveInstanceState
	        	// and handleGroup both see an image as set.
	        	if (selectedUri == null){
	    			Bundle extras = data.getExtras();
	    			groupImage = (Bitmap) extras.get("data");
	    			if (groupImage != null) {
	    				RoundedDrawable rounded = CommonUtils.getInstance(this).createRoundedDrawable(groupImage);
		    			icon.setImageDrawable(rounded);
	    				uri = CommonUtils.getImageUri(getApplicationContext(), groupImage);
	    			}
	    		}
	    		else {
		        	// A gallery pick supplies a URI, and the bitmap is loaded and compressed from
		        	// it.
		        	uri = selectedUri;
	        		groupImage = CommonUtils.convertAndCompressUriToBitmap(uri.toString());
	        		
	        		RoundedDrawable rounded = CommonUtils.getInstance(this).createRoundedDrawable(groupImage);
	    			icon.setImageDrawable(rounded);
	        	}
	            break;
	        	}
	        }
	    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the URI string is stored, never the bitmap, and the flag is written only when true.
		if (uri != null)
			outState.putString("avatarUri", uri.toString());
		if (_returnToNewMessage)
			outState.putBoolean("fromNewMessage", true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.contactlist_accept);
		item.setVisible(go);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contactlist_accept:
			// With no Wi-Fi or mobile data an error message is shown instead, and go is left
			// unchanged.
			if(CommonUtils.isWifiOr3GConnection(this))
				handleGroup();
			else //No net connection
				CommonUtils.noDataErrorMsg(this);
			break;
		case android.R.id.home:
			this.onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}
	
	private void handleGroup() {
		
		go = false; //Prevent multiple clicks
		invalidateOptionsMenu();
		// A name of only spaces passes isEmpty but trims to length 0, so nothing is sent. In that
		// case the accept item stays hidden until updateOkButtonState sets go again.
		if(!TextUtils.isEmpty(listName.getText()))
		{
			groupNameToSend = listName.getText().toString().trim();
			
			if(groupNameToSend.length() != 0)
			{
				StringBuilder sb = new StringBuilder();
				// Passing the contacts through a HashSet drops duplicates as Contact's equals and
				// hashCode define them. The member order then follows the set's iteration order.
				Set<Contact> hashsetList = new HashSet<Contact>(mRecipientsEditor.getAuthorizedContacts(false));
				ArrayList<Contact> list = new ArrayList<Contact>(hashsetList);
				for(int i = 0; i < list.size(); ++i)
				{
					Contact c = list.get(i);
					sb.append(c.getNumber() + ";");
				}
				String encodeBase64 = null;
				// The image is attached only when a URI was set, either picked, captured or
				// restored, and its bitmap was loaded.
				if (uri != null && groupImage != null){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					groupImage.compress(Bitmap.CompressFormat.JPEG, 50 , baos);
					bArray = baos.toByteArray();

					encodeBase64 = Base64.encode(bArray);
				}
				// This activity is passed for both constructor arguments.
				CreateGroupRequestListener listener = new CreateGroupRequestListener(this, this);
				sendRequest(this, listener, groupNameToSend, list, encodeBase64, bArray, null, null);
			}
		}
	}
	
	/**
	 * Builds the request map: "subject" holds the name, and "groupMembers" holds each number
	 * followed by a semicolon, so numbers 111 and 222 give "111;222;". The image keys are added
	 * only when both the Base64 text and the bytes are non-null. Progress is shown before the
	 * request is handed to TMNetworkManager.
	 */
	public static void sendRequest(Context context, CreateGroupRequestListener listener, String groupNameToSend, 
			ArrayList<Contact> list, String encodeBase64, byte[] imageBytes, String titel, String body) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("subject", groupNameToSend);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < list.size(); ++i)
		{
			Contact c = list.get(i);
			sb.append(c.getNumber() + ";");
		}
		values.put("groupMembers", sb.toString());
		if (encodeBase64 != null && imageBytes != null) {
			values.put("groupImage", encodeBase64);
			values.put("imageByte", imageBytes);
		}
		listener.displayProgress(titel, body);
		TMNetworkManager.getInstance().TmGroupCreate(context, listener, values);
	}
	private void updateGroup(){
	}

	private void showFailedCreateContactsDialog(ArrayList<String> contactsNames, final Conversation conv)
	{
		if(contactsNames != null && contactsNames.size() > 0)
		{
			StringBuilder whoFailed = new StringBuilder();
			for(int i = 0; i < contactsNames.size(); ++i)
			{
				whoFailed.append(contactsNames.get(i));
				if(i < contactsNames.size() - 1)
					whoFailed.append(", ");
			}
			String failedMessage = getResources().getString(R.string.we_were_unable_to_add) + 
					" " + whoFailed.toString() + " " + getResources().getString(R.string.to_the_group);
			AlertDialog.Builder failToAddNamesDialog = new AlertDialog.Builder(this);
			failToAddNamesDialog.setTitle(getResources().getString(R.string.failed_add_contacts)).
			setMessage(failedMessage).
			setIcon(android.R.drawable.ic_dialog_alert).
			setNeutralButton(getResources().getString(R.string.chat_with_group), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = ComposeMessageActivity.createIntent(getApplicationContext(), conv, 206, null);
					myIntent.putExtra("contacts_extra", true);
					myIntent.putExtra("draft", _draftText);
					startActivity(myIntent);
					finish();
					if(conv.getMessageCount() == 0)
						conv.clearThreadId();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) 
				{
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					{
						Intent myIntent = ComposeMessageActivity.createIntent(getApplicationContext(), conv, 206, null);
						myIntent.putExtra("contacts_extra", true);
						myIntent.putExtra("draft", _draftText);
						startActivity(myIntent);
						finish();
						dialog.dismiss();
					}
					return true;
				}
			}).
			show();
		}
	}
	
	public boolean InvalidGroupName()
	{
		return true;
	}

	@Override
	public boolean isNeedDiscovery() {
		return false;
	}

	@Override
	public boolean isNeedOnlyIpQuery()
	{
		return true;
	}

	@Override
	public int getState() {
		return 2;
	}

	@Override
	public void updateOkButtonState() {
		super.updateOkButtonState();
		// go becomes true only with a non-blank trimmed name, at least one number and an
		// AUTHORIZED contact status. The menu is rebuilt only when go actually changes.
		boolean before = go;
		if (!TextUtils.isEmpty(listName.getText().toString().trim())) {
			if (mRecipientsEditor.getNumbers().size() > 0 && mRecipientsEditor.getContactStatus().equals(CommonUtils.ContactStatus.AUTHORIZED))
				go = true;
			else
				go = false;
		}
		else
			go = false;

		if (before != go)
			invalidateOptionsMenu();

	}

	@Override
	public void addContacts(View v) {

		// Current authorized numbers are sent as numbersToExclude. Existing members are sent as
		// ContactData under countMembers, but only when there is at least one. Both go to
		// AddContactsActivity, started for result with request code 18.
		List<Contact> cl = mRecipientsEditor.getAuthorizedContacts(false);
		List<String> numbers = new ArrayList<String>();
		for (Contact c : cl) {
			numbers.add(c.getNumber());
		}
		String[] numberArray = new String[numbers.size()];
		String[] excludedArray = numbers.toArray(numberArray);

		Intent intent = new Intent(this, AddContactsActivity.class);
		intent.putExtra("state", 3);
		intent.putExtra("numbersToExclude", excludedArray);

		ArrayList<ContactData> cd;
		if (cl.size() > 0) {
			cd = new ArrayList<ContactData>();
			for (Contact c : cl)
				cd.add(new ContactData(c.getName(), c.getNumber(), c.getRecipientId(), ContactData.DEVICE_SYNCED_CONTACT));
			intent.putExtra("countMembers", cd);
		}

		startActivityForResult(intent, 18);
	}

	@Override
	public String getHintString() {
		return getString(R.string.group_hint);
	}

	@Override
	public String getStringTitle() {
		return getString(R.string.new_group);
	}
	
	/**
	 * The dialog is indeterminate and cannot be cancelled, so it stays up until
	 * removeProgressDialog dismisses it.
	 */
	private ProgressDialog setProgressDialog() {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.create_group_progress_dialog));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		return pd;
	}
	
	private void initReturnState(Bundle savedInstanceState) {

		// The key's presence alone sets the flag. An intent carrying fromNewMessage=false
		// therefore still yields true here, overriding the value read in onCreate.
		if (savedInstanceState != null && savedInstanceState.containsKey("fromNewMessage")) {
			this._returnToNewMessage = true;
		} else if (getIntent().hasExtra("fromNewMessage")) {
			this._returnToNewMessage = true;
		} else {
			this._returnToNewMessage = false;
		}
	}
	
	@Override
	public void onBackPressed() {

		if (this._returnToNewMessage) {
			ArrayList<ContactData> currentContacts = this.mRecipientsEditor.getRecipientsAsContactsData();
			// The compose screen gets the current recipients only when both the contacts from
			// compose and the current recipients are non-empty. Otherwise a compose screen is
			// opened with thread id 0.
			if(this._contactsFromCompose == null || this._contactsFromCompose.size() == 0 || 
					currentContacts == null || currentContacts.size() == 0)
				startActivity(ComposeMessageActivity.createIntent(this, 0L));
			else
				startActivity(ComposeMessageActivity.createIntent(this, currentContacts));
			finish();
		} else {
			super.onBackPressed();
		}
}

	@Override
	public void displayProgressDialog(String title, String msg) {
		// The title and message arguments are ignored, and the dialog always shows the
		// create-group text.
		progressBar = setProgressDialog();
	}

	@Override
	public void removeProgressDialog() {
		// Works only after displayProgressDialog has set progressBar, because otherwise
		// progressBar is null.
		progressBar.dismiss();
	}

	@Override
	public void finishTask(ConversationGroup conversation) {
		// Opens the new group's conversation, carrying the draft, and closes this screen. A
		// conversation with no messages has its thread id cleared.
		Intent myIntent = ComposeMessageActivity.createIntent(this, conversation, 206, null);
		myIntent.putExtra("contacts_extra", true);
		myIntent.putExtra("draft", getDraftText());
		startActivity(myIntent);
		finish();
		if (conversation.getMessageCount() == 0)
			conversation.clearThreadId();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[], @NonNull int[] grantResults) {
	    switch (requestCode) {
	        case MY_PERMISSIONS_STORAGE_REQUEST: {
	            // The picker opens only when the first result is a grant. A denial does nothing
	            // further.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            	handleGroupIcon();
	            break;
	        }
	    }
	}

}
