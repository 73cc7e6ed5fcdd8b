/*
 * Shows and edits the details of a group chat or broadcast list: its name, picture, participants,
 * and the thread's lock, mute and notification-sound settings. onCreate reads thread_id, group_id
 * and broadcast_id from the intent, loads the matching ConversationGroup or ConversationBroadcast,
 * and fills BroadcastInfoArrayAdapter with global groups and then contacts, below three list
 * header views. Group changes (name, picture, adding or removing members, exit, delete) go to the
 * server through TMNetworkManager with this activity as the ITMRequest listener, and the local
 * database is written only in onSuccess, from the fields values, _contacts, _position and
 * updateTime that were set when the request was sent. Broadcast changes are written to the local
 * providers at once. Result codes 23, 24 and 98 tell the caller that the thread was deleted,
 * changed, or left.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.IParticipant;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContactsEqualCursor;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.SnackBarEvent;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.Base64;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfoListActivity extends ActivityBase implements ITMRequest {	
	
	/**
	 * Intent extra key under which the contact picker returns its ArrayList of ContactData;
	 * onActivityResult reads it for both add-contact request codes.
	 */
	public static final String SELECTED_CONTACTS_COMPONENT = "selected_contacts";
	/**
	 * Broadcast action that makes the receiver registered in onCreate reload the details, rebuild
	 * the participant list and refresh the options menu.
	 */
	public static final String RELOAD_DATA = "RELOAD_DATA";
	
	private static final String TAG = "InfoListActivity";
	
	public final static int MENU_SEND_MSG = 3;
	public final static int MENU_CALL_CONTACT = 4;
	public final static int MENU_VIEW_CONTACT = 5;
	public final static int MENU_DELETE = 6;

	/**
	 * Request code for the storage permission prompt; onRequestPermissionsResult sends every other
	 * code on to WebRtcHelper.
	 */
	private static final int MY_PERMISSIONS_STORAGE_REQUEST = 1;

	// for data
	private String myNum = "";
	private ListView mListView;
	private ImageView groupImage; 
	private ImageButton edit;
	private ImageButton edit2;
	private TextView mRecipentNum;
	private EditText editListName;
	private TextView mListName;
	private RelativeLayout groupNameEdit;
	private Bitmap bitmap = null;
	private Uri uri = null;
	private boolean isGroup = false;
	private boolean isBroadcast = false;
	private boolean isOldGroup = false;
	/**
	 * True when the user administers this group, read from is_admin in setGroupDetails; the
	 * broadcast path always sets it. It decides whether the member menu offers removal and whether
	 * the add-member menu items show.
	 */
	private boolean iAdmin = false;
	/**
	 * Number of the group admin; getView marks the row whose number matches it by
	 * PhoneNumberUtils.compare. An exit clears it to an empty string.
	 */
	private String adminName = null;
	private byte[] image = null;
	private long threadId;
	private long groupId;
	private int broadcastId;
	private Conversation mConversation = null;
	private String subject;
	private BroadcastInfoArrayAdapter mAdapter;
    private LinearLayout headerView;
	/**
	 * Blocking dialog shown while a server request runs; onSuccess and onFailure dismiss it.
	 */
	private ProgressDialog progressBar = null;
    /**
     * Adapter index of a member whose removal was sent to the server, kept until onSuccess applies
     * it through updateRemvoeMembers; -1 means no removal is pending.
     */
    private int _position = -1;
	/**
	 * Members in the last add or remove. For a broadcast it holds the local picks; for a group
	 * onSuccess replaces it with the list the server returned, which updateAddMembers then stores.
	 */
	private ArrayList<Contact> _contacts;
	/**
	 * Server time from the last group response, stamped on the labels and on the groups table's
	 * last_update_time.
	 */
	private long updateTime;
    private ArrayList<GlobalGroup> _globalGroupsInBroadcast;
	
	/**
	 * Set after a successful exit so onBackPressed returns result code 98.
	 */
	private boolean _exitGroup = false;

	private View ringtone_layout;
	private View customRingtoneLayout;
	protected TextView custom_ringtone_message_text_view;
	private Switch lockChatToggleButton;
	private Switch muteChatToggleButton;

	/**
	 * Request codes for onActivityResult: the two add-contact codes share one branch, and
	 * CHANGE_AVATAR receives the picture chooser result.
	 */
	public static final int ADD_CONTACTS_TO_GROUP = 100;
	public static final int ADD_CONTACTS_TO_BROADCAST = 102;
	public static final int CHANGE_NAME = 101;
	public static final int CHANGE_AVATAR = 103;
	private static final int UPDATE_GROUP_DETAILES =  1;

	/**
	 * Upper bound checked when adding picks in onActivityResult; the toast text is built from this
	 * same value.
	 */
	private final int MAX_RECIPIENTS = 99;
	private final int MIN_RECIPIENTS = 1;

	/**
	 * Columns for the groups row, filled when a name or picture request is sent and written by
	 * updateImageAndName after success; onSuccess drops any column the server rejected, so only
	 * accepted changes are stored.
	 */
	ContentValues values = null; 
	private Button mAddContacts;

	private BroadcastReceiver mReceiver;
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(RELOAD_DATA);
		
		// Registered for the whole life of the activity and unregistered in onDestroy; on
		// RELOAD_DATA it redraws details, participants and menu from storage.
		mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equalsIgnoreCase(RELOAD_DATA)){
					updateDetails();
					fillContactAdapter();
					invalidateOptionsMenu();
				}
             }};
        registerReceiver(mReceiver, filter);
		
		String skinStyle = PrefManager.getSkinPref(this);
		String type = CommonUtils.getAppType(this); 
		// The style is looked up by its name AndroidTheme.<skin>.<type>, and it is applied before
		// initResources calls setContentView so the inflated views take the theme.
		int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + type, "style", getPackageName());
		setTheme(resID);
		try{
			handleActionBar();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// The ids must be read before initResources, which looks up the stored ThreadObj for
		// threadId; a missing extra leaves -1.
		threadId = getIntent().getLongExtra("thread_id", -1);
		groupId = getIntent().getLongExtra("group_id", -1);
		broadcastId = getIntent().getIntExtra("broadcast_id", -1);

		initResources();
		
		// Removes the field's background so the name reads as plain text until editing;
		// setBackground needs API 16, older versions take setBackgroundDrawable.
		if(CommonUtils.IsApi16AndAbove()){
			editListName.setBackground(null);
		}else{
			editListName.setBackgroundDrawable(null);
		}
		
		// The soft keyboard follows the field's focus: shown when it gains focus, hidden when it
		// loses it.
		editListName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(final View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					imm.showSoftInput(editListName, InputMethodManager.SHOW_IMPLICIT);
				} else {
					imm.hideSoftInputFromWindow(editListName.getWindowToken(),0);
				}
			}
		});

		// With none of the three ids positive, no conversation is loaded and no adapter or click
		// handling is set up.
		if (groupId > 0 || broadcastId > 0 || threadId > 0) {
			if(groupId > 0){
				isGroup = true;
				// Group path: updateDetails loads name and picture, then setGroupDetails reads the
				// admin flag and admin name from the groups table.
				mConversation = ConversationGroup.get(InfoListActivity.this, threadId, groupId);
				updateDetails();
				setGroupDetails(groupId);
				
				edit = (ImageButton) findViewById(R.id.changeGroupName);

				// In an inactive group neither the picture nor the name can be changed.
				if (!GroupOperationUtils.isActivGroup(this, mConversation)) {
					groupImage.setEnabled(false);
					editListName.setEnabled(false);
				}else{
					groupImage.setEnabled(true);
					editListName.setEnabled(true);
				}
				
				groupImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// When storage access is denied and the system will no longer show a
						// rationale, a toast explains the need; the request below is still made
						// either way.
						if ((ActivityCompat.checkSelfPermission(InfoListActivity.this
								.getApplicationContext(),
								android.Manifest.permission.READ_EXTERNAL_STORAGE) == -1)
								&& (!ActivityCompat
										.shouldShowRequestPermissionRationale(
												InfoListActivity.this,
												android.Manifest.permission.READ_EXTERNAL_STORAGE))) {
							CommonUtils
									.makeToast(
											InfoListActivity.this
													.getApplicationContext(),
											null,
											R.string.need_read_external_storage);
						}

						// With permission already granted the chooser opens at once; otherwise the
						// answer arrives in onRequestPermissionsResult, which continues the same
						// way.
						if (ActivityCompat.checkSelfPermission(InfoListActivity.this
								.getApplicationContext(),
								android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							handleStoragePermissionGranted();
						} else {
							ActivityCompat
									.requestPermissions(
											InfoListActivity.this,
											new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE },
											MY_PERMISSIONS_STORAGE_REQUEST);
						}
					}
				});
				
			}else{
				// Broadcast path: the user always counts as admin and the picture is a fixed icon.
				mConversation = ConversationBroadcast.get(InfoListActivity.this, threadId, broadcastId);
				isBroadcast = true;
				iAdmin = true;
				groupImage.setImageResource(R.drawable.ic_info_broadcast);				
				updateDetails();
			}

			ArrayList<IParticipant> groupsAndContactsList = new ArrayList<IParticipant>();
			List<GlobalGroup> groupsList = null;
			// Global groups exist only on broadcasts. They are sorted and placed ahead of the
			// sorted contacts, so adapter indexes count groups first.
			if(broadcastId > 0 ){
				groupsList = mConversation.getGlobalGroups();
			}
			ArrayList<Contact> contactList ;
			if(groupsList != null && groupsList.size() > 0){
				Collections.sort(groupsList, new ContactComperator());
				groupsAndContactsList.addAll(groupsList);
			}
			
			contactList = new ArrayList<Contact>(mConversation.getRecipients());
			
			if(contactList != null && contactList.size() > 0){
				Collections.sort(contactList, new ContactComperator());
				groupsAndContactsList.addAll(contactList);
			}
			
			mAdapter = new BroadcastInfoArrayAdapter(this, groupsAndContactsList);
			
			// The count covers global groups and contacts together.
			int recipientCount = mAdapter.contacts.size();

			initHeaderView(recipientCount);

			mListView.setAdapter(mAdapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String[] menu = null;
					
					// the list starts with three header views
					final int i;
					// The three headers are the lock row, the ringtone row and the
					// participant-count header, so list position 3 is adapter index 0 and position
					// 5 is index 2.
					if (position > 0)
						i = position - 3;
					else
						i = position;

					final String name = mAdapter.contacts.get(i).getParticipantName();
					final String num = mAdapter.contacts.get(i).getParticipantNumber();
					final long participantId = mAdapter.contacts.get(i).getParticipantId();
					
					// The order of each array matters: the switch below treats index 0 as view, 1
					// as call or, for a global group, remove, 2 as message and 3 as remove.
					if(isGroup==true){
						// Only an admin gets the fourth, remove entry; other members can view,
						// call or message.
						if(iAdmin==true){
							menu = new String[]{getString(R.string.view)+" "+name,
												getString(R.string.call)+" "+name,
												getString(R.string.message)+" "+name,
												getString(R.string.group_remove_contact, name)};
						} else{
							if(isGroup==true){
								menu = new String[]{getString(R.string.view)+" "+name,
												getString(R.string.call)+" "+name,
												getString(R.string.message)+" "+name};
							}
						} 
					} else{

						// A broadcast offers removal only while it has more than one participant;
						// removeContact also refuses to remove the last one.
						if(InfoListActivity.this.mAdapter.getCount() > 1){
							if (mAdapter.contacts.get(i).getParticipantType().equals("GlobalGroup")) {
								menu = new String[]{getString(R.string.view)+" "+name,
										getString(R.string.broadcast_ask_to_remove_menu, name)}; 
                            }else{
								menu =  new String[]{getString(R.string.view)+" "+name,
										getString(R.string.call)+" "+name,
										getString(R.string.message)+" "+name, 
										getString(R.string.broadcast_ask_to_remove_menu, name)}; 
							}
						}else{
							if (mAdapter.contacts.get(i).getParticipantType().equals("GlobalGroup")) {
								menu = new String[]{getString(R.string.view)+" "+name}; 
							}else{
								menu = new String[]{getString(R.string.view)+" "+name,
										getString(R.string.call)+" "+name,
										getString(R.string.message)+" "+name}; 
							}
						}  
						
					}

					new AlertDialog.Builder(InfoListActivity.this)
							.setItems(menu, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										// A global group opens its own member list by id; a
										// contact opens its details with whether it is in the
										// device database and its server id.
										if (mAdapter.contacts.get(i).getParticipantType().equals("GlobalGroup")) {
											 Intent intent = new Intent(InfoListActivity.this, DistributionInfoList.class);
											 intent.putExtra("id", participantId);
											 intent.putExtra("name", mAdapter.contacts.get(i).getParticipantName());
	                                         startActivity(intent); 

										}else {
											Contact contact = Contact.get(num, true);
											Intent intent = new Intent(InfoListActivity.this, ContactDetailsActivity.class);
											intent.putExtra("num", num);
											intent.putExtra("isDbContact", contact.existsInDatabase());
											intent.putExtra("serverContactId", contact.getServerId());
											startActivity(intent);
											
										}
										break;
									case 1:
										// For a global group index 1 is the removal entry: it is
										// confirmed and then removed locally through
										// removeContact.
										if(mAdapter.contacts.get(i).getParticipantType().equals("GlobalGroup")){
											new AlertDialog.Builder(InfoListActivity.this)
											.setMessage(String.format(getString(isBroadcast?R.string.broadcast_remove_contact:R.string.confirm_group_remove_contact), name))
											.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													removeContact(i);
												}
											})
											.setNegativeButton(android.R.string.no, null).show();
										}else {
											
											WebRtcHelper.startColling(InfoListActivity.this, num);
										}
										break;
									case 2:
										// A conversation with no messages first gets a new-chat
										// message and is dropped from the conversation cache, then
										// the compose screen is opened for it.
										Conversation conv = Conversation.getConversation(InfoListActivity.this, num, true);
										if (conv.getMessageCount() == 0) {
											MessageUtils.insertNewChatMessage(InfoListActivity.this, conv);
											conv.removeFromCache();
										}
										InfoListActivity.this.startActivity(ComposeMessageActivity.createIntent(InfoListActivity.this, conv, 206, null));
										break;
									// Group removals are sent as RemoveMemberGroupOperation and
									// applied in onSuccess through _position; broadcast removals
									// are applied locally at once.
									case 3:
										new AlertDialog.Builder(InfoListActivity.this)
										.setMessage(String.format(getString(isBroadcast?R.string.broadcast_remove_contact:R.string.confirm_group_remove_contact), name))
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												if(isGroup==true){
													List<Contact> contactToRemove=new ArrayList<Contact>();
													contactToRemove.add((Contact) mAdapter.contacts.get(i));
													TMNetworkManager.getInstance().getUpdateGroupRequest(InfoListActivity.this, InfoListActivity.this,contactToRemove,groupId,"RemoveMemberGroupOperation");           
													progressBar=setProgressDialog();
													_position=i;
												}else{
													removeContact(i);
												}
											}
										}).setNegativeButton(android.R.string.no, null).show();
										break;
									}
								}
							}).show();
				}
			});
			myNum = CommonUtils.getMyNum();
			
			// Restores an unfinished rename saved by onSaveInstanceState, reopening the field with
			// the cursor at the end and refreshing the menu.
			if ((savedInstanceState != null) && savedInstanceState.containsKey("subject_edit")) {
				editListName.setClickable(true);
				editListName.setText(savedInstanceState.getString("subject_edit"));
				editListName.setFocusable(true);
				editListName.requestFocus();
				editListName.setSelection(editListName.getText().length());
				invalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the storage code is handled here; every other request code is passed to
		// WebRtcHelper for its own permission prompts.
		switch (requestCode) {
		case MY_PERMISSIONS_STORAGE_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handleStoragePermissionGranted();
			}
		}
			break;
		default:
			WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode,
					permissions, grantResults);
			break;
		}
	}
	
	/**
	 * A rename in progress is cancelled first: the field is reset to the current name, so
	 * changeGroupName finds no change and only leaves edit mode. Then a chooser offers local
	 * images, with a camera capture as an extra choice; the picked image arrives in
	 * onActivityResult as CHANGE_AVATAR.
	 */
	private void handleStoragePermissionGranted(){
		if (editListName.isFocused()) {
			editListName.setFocusable(false);
			editListName.setText(mConversation.getName());
			editListName.clearFocus();
			changeGroupName(editListName.getRootView());
		}
		
		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getContentIntent.setType("image/*");
		getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		Intent captureCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent wrapperIntent = Intent.createChooser(getContentIntent, null);
		wrapperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureCameraIntent });

		startActivityForResult(wrapperIntent, CHANGE_AVATAR);
	}

	/**
	 * Inflates the screen and the lock and ringtone rows, wires both switches and the sound picker
	 * to ThreadsStorage for threadId, and adds the two rows as the first list headers;
	 * initHeaderView adds the third. The stored thread record is read once here, so the settings
	 * shown reflect the thread as the screen opened.
	 */
	private void initResources() {
		setContentView(R.layout.info_list_screen);

		LinearLayout rington_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.ringtone_layout, null);
        LinearLayout lock_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.lock_chat_layout, null);
		ringtone_layout = rington_layout;
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mListView = (ListView) findViewById(R.id.broadcastListView);
		edit = (ImageButton) findViewById(R.id.changeGroupName);
		edit2 = (ImageButton) findViewById(R.id.change_name_ok);
		groupImage = (ImageView) findViewById(R.id.groupImage);
		editListName = (EditText) findViewById(R.id.edit_display_name);
		groupNameEdit = (RelativeLayout) findViewById(R.id.group_name_and_edit);

        lockChatToggleButton = (Switch)lock_layout.findViewById(R.id.lock_chat_toggle_button);
        muteChatToggleButton = (Switch)rington_layout.findViewById(R.id.mute_chat_toggle_button);
		customRingtoneLayout = rington_layout.findViewById(R.id.custom_ringtone_chat_button_layout);
		custom_ringtone_message_text_view = (TextView)rington_layout.findViewById(R.id.custom_ringtone_message_text_view);

		groupNameEdit.setGravity(CommonUtils.isRTL()? Gravity.RIGHT: Gravity.LEFT);
		editListName.setGravity(CommonUtils.isRTL()? Gravity.RIGHT:Gravity.LEFT);

		final ThreadObj threadObj = ThreadsStorage.getInstance(InfoListActivity.this).getObj(threadId, null);
		// Without a stored thread record both switches start off and the sound label falls back to
		// the default sound text.
		boolean isChatLocked = threadObj != null && threadObj.getLocked() == 1;
		boolean isChatMute = threadObj != null && threadObj.getMute() == 1;
		String sound = threadObj != null ? threadObj.getSound(): null;
		String senderPhoneNumber = threadObj != null ? threadObj.getPhoneNumber(): null;
		lockChatToggleButton.setChecked(isChatLocked);
		lockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each switch writes straight to thread storage; no server request, label or
				// result code is involved.
				ThreadsStorage.getInstance(getApplicationContext()).updateLockThread(getApplicationContext(), threadId, 0, isChecked, null);
			}
		});
		muteChatToggleButton.setChecked(isChatMute);
		muteChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ThreadsStorage.getInstance(getApplicationContext()).updateMuteThread(getApplicationContext(), threadId, 0, null, isChecked);
			}
		});

		final Map<String,String> soundNotificationItemsMap = CommonUtils.getNotificationSoundsMap(InfoListActivity.this);
        // Shows the display name whose value in the sounds map equals the stored sound.
        custom_ringtone_message_text_view.setText(threadObj != null? CommonUtils.getKeyByValue(soundNotificationItemsMap, threadObj.getSound()) : getString(R.string.default_notification_sound));
		// A one-element array gives the click listener a mutable ringtone slot it shares with
		// showRingtoneAlertDialog across clicks.
		final Ringtone[] r = new Ringtone[1];
		customRingtoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonUtils.showRingtoneAlertDialog(InfoListActivity.this, threadObj, soundNotificationItemsMap, r, custom_ringtone_message_text_view,threadId, null);
			}
		});

		// Both rows are added as not selectable and come before the participant header, which is
		// why item clicks subtract three.
		mListView.addHeaderView(lock_layout, null, false);
		mListView.addHeaderView(ringtone_layout, null, false);
	}

	/**
	 * Lists the notification sounds known to RingtoneManager; each entry is the sound's base URI
	 * string, a slash, then its row id.
	 */
	public ArrayList<String> getSoundNotificationList() {
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = manager.getCursor();
		ArrayList<String> list = new ArrayList<>();
		while (cursor.moveToNext()) {
			String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
			String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
			list.add(uri + "/" + id);
		}
		return list;
	}

	/**
	 * Replaces the participant-count header with one for the new count; removing the old one first
	 * keeps exactly three headers, which the item-click offset needs.
	 */
	private void initRecipEditor(int num){
		mListView.removeHeaderView(headerView);
		initHeaderView(num);
	}
	
	/**
	 * Reads is_admin and admin_name from the group's row; any is_admin above zero counts as admin.
	 * With no row both fields keep their values. If the query throws, adminName becomes "Me" when
	 * it is still empty.
	 */
	private void setGroupDetails(long groupId) {
		Cursor c = null;
		try {
			c = SqliteWrapper.query(this, getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI , null, "group_id=" + groupId, null, null);
			if ((c != null) && c.moveToNext()) {
				iAdmin =  ((c.getInt(c.getColumnIndex("is_admin"))) > 0 ? true : false);
				adminName = c.getString(c.getColumnIndex("admin_name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (TextUtils.isEmpty(adminName))
				adminName = "Me";
			return;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

    /**
     * Removes the participant at adapter index position and returns whether the removal was
     * recorded. A broadcast cannot lose its last participant. A contact is found in
     * canonical-addresses and its id taken out of the thread's space-separated recipient_ids; a
     * global group is removed through removeBroadcastTmId only.
     */
    private boolean removeContact(int position) {

        boolean workDone;

        if (isBroadcast && mAdapter.contacts.size() <= 1) {
            CommonUtils.makeToast(this, getString(R.string.broadcast_cant_remove_contact, 1), Toast.LENGTH_SHORT);
            workDone = false;
        } else {
            // Reloads the conversation for threadId before its recipient and global group id
            // strings are read.
            mConversation = Conversation.get(this, threadId, true);

            String ids = mConversation.getRecipientsIds();
            String globalIds = "";

            // The type must be checked before the entry is removed from the adapter below.
            boolean isGlobalGroup = mAdapter.contacts.get(position).getParticipantType().equals("GlobalGroup");
            if (isGlobalGroup) {
                globalIds = mConversation.getGlobalGroupsIds();
            }

            IParticipant c = mAdapter.contacts.remove(position);
            mAdapter.notifyDataSetChanged();

            String number = c.getParticipantNumber();
            String name = c.getParticipantName();
            long id = c.getParticipantId();
            boolean groupUpdated = false;
            if (isBroadcast) {
                groupUpdated = mConversation.removeBroadcastTmId(id, isGlobalGroup);
            }
            if (!isGlobalGroup) {
                String idToRemove = "";
                Uri canonicalUri = Uri.parse("content://mms-sms/canonical-addresses");
                String where;
                String[] args;
                boolean needWrap = false;
                // A valid phone number is matched by its tail: if subPhoneNumber shortens it, the
                // pattern is % plus the shortened part, and the rows are wrapped in
                // TMContactsEqualCursor with the full number. Any other address is matched exactly
                // after lowercasing.
                if (CommonUtils.isValidPhoneNo(number)) {
                    where = " address like ?";
                    String endNumber = CommonUtils.subPhoneNumber(number);
                    args = new String[]{number.equalsIgnoreCase(endNumber) ? number : "%" + endNumber};
                    needWrap = true;
                } else {
                    where = "lower (address) = ?";
                    args = new String[]{number.toLowerCase()};
                }
                Cursor cursor;
                if (needWrap) {
                    Cursor originalCursor = SqliteWrapper.query(this, getContentResolver(), canonicalUri, null,
                            where, args, null);
                    cursor = new TMContactsEqualCursor(originalCursor, new
                            String[]{number}, originalCursor.getColumnIndex("address"));
                } else {
                    cursor = SqliteWrapper.query(this, getContentResolver(), canonicalUri, null,
                            where, args, null);
                }

                try {
                    if (cursor.moveToFirst()) {
                        idToRemove = cursor.getString(cursor.getColumnIndex("_id"));
                    }
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
                if (!TextUtils.isEmpty(idToRemove)) {
                    // The id is removed and the rest rejoined with spaces, e.g. "12 34 56" without
                    // 34 becomes "12 56 " with a trailing space.
                    String[] idsArr = ids.split(" ");
                    ArrayList<String> idsList = new ArrayList<String>(Arrays.asList(idsArr));
                    if (idsList.contains(idToRemove)) {
                        idsList.remove(idToRemove);
                        String recipientIds = "";
                        for (int i = 0; i < idsList.size(); i++) {
                            recipientIds += idsList.get(i) + " ";
                        }
                        if (isBroadcast && idsList.size() == 0 && globalIds.length() > 0) {
                            deleteBroadcast();
                            this.finish();
                        } else {
                            // The conversation is cleared and dropped so getAndSetConversation
                            // reloads it with the new recipients before the label is written.
                            mConversation.clearThreadId();
                            mConversation = null;

                            Uri threadUri = CommonUtils.appendIPParameter(Uri.parse("content://com.tm.mms.TeleMessageClientApp.data.contentprovider.mms-sms/complete_thread"));
                            ContentValues cv = new ContentValues(1);

                            cv.put("recipient_ids", recipientIds);

                            // The complete_thread row is addressed by the reverted id, not by the
                            // screen's threadId; the label and header refresh only if a row was
                            // updated.
                            long revertedId = CommonUtils.revertOffsetID(threadId);
                            if (SqliteWrapper.update(this, getContentResolver(), threadUri,
                                    cv, "_id = " + revertedId, null) > 0) {
                                GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.MEMBER_REMOVED_BY, getString(R.string.you), name, ServerTimeManager.get(this).getAsyncServerTime());
                                int recipientCount = mAdapter.contacts.size();
                                initRecipEditor(recipientCount);
                            }

                            // Code 24 tells the caller that the participants changed.
                            setResult(24);
                        }
                        workDone = true;
                    } else {
                        workDone = false;
                    }
                } else {
                    workDone = false;
                }
            } else {
                // For a global group the label and header refresh run only when
                // removeBroadcastTmId reports a change, while the result and return value are set
                // regardless.
                if (groupUpdated) {
                    mConversation.clearThreadId();
                    mConversation = null;
                    GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.MEMBER_REMOVED_BY, getString(R.string.you), name, ServerTimeManager.get(this).getAsyncServerTime());
                    int recipientCount = mAdapter.contacts.size();
                    initRecipEditor(recipientCount);
                }
                setResult(24);
                workDone = true;
            }
        }
        return workDone;
    }

    
    /**
     * phone_numbers is semicolon separated, each number followed by ';'. The entries of the
     * number are dropped, so "a;b;c;" without b becomes "a;c;".
     */
    private void removeContactFromGroup(String number) {
		
		Cursor c = SqliteWrapper.query(this, getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI , new String[]{"phone_numbers"},  "group_id = ?", new String[]{Long.toString(groupId)}, null);
		
		if (c.moveToFirst()) {
			String[] seperetedPhones = c.getString(c.getColumnIndex("phone_numbers")).split(";");
			mAdapter.notifyDataSetChanged();
			
			StringBuilder sb = new StringBuilder();
			int i;
			for (i = 0; i < seperetedPhones.length; i++) {
				// PhoneNumberUtils.compare is used instead of string equality, so a stored number
				// written in another format still counts as the one to drop.
				if(!PhoneNumberUtils.compare(seperetedPhones[i], number)){
					sb.append(seperetedPhones[i]+";");
				}
			}
		
		// The row is rewritten only when the group row exists.
		ContentValues values = new ContentValues(1);
		values.put("phone_numbers", sb.toString());
		SqliteWrapper.update(this, getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI , values,  "group_id = ?", new String[]{Long.toString(groupId)});
		}	
		
		c.close();
	}

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		switch (requestCode) {
		case ADD_CONTACTS_TO_BROADCAST:
		case ADD_CONTACTS_TO_GROUP:{
				ArrayList<ContactData> contactData = new ArrayList<ContactData>();
				
				try{
					// A null data intent throws inside the try and leaves the empty list, so
					// nothing is added.
					contactData = (ArrayList<ContactData>)data.getSerializableExtra(SELECTED_CONTACTS_COMPONENT);
				}catch (Exception e) {
					e.printStackTrace();
				}
				if (contactData.size() > 0) {
					IParticipant c= null;
					final ArrayList<Contact> contacts = new ArrayList<Contact>();
					ArrayList<GlobalGroup> globalGroups = new ArrayList<GlobalGroup>();
					
					for (int i = 0; i < contactData.size(); i++) {
						int contactType = contactData.get(i).getContactType();
						// Picks are de-duplicated against the current adapter: global groups by
						// id, contacts by list membership.
						if(contactType == ContactData.GLOBAL_GROUP_CONTACT){
							c = new GlobalGroup(contactData.get(i).getGroupId(), contactData.get(i).getName());
							if(!GlobalGroup.isListContainsGlobalGroupId(mAdapter.contacts,(GlobalGroup)c)){
								// The limit is compared with the adapter size as it stood before
								// this result, since new picks are gathered in separate lists and
								// added after the loop.
								if(mAdapter.contacts.size() >= MAX_RECIPIENTS){
									CommonUtils.makeToast(this, MAX_RECIPIENTS + " contacts limit reached", Toast.LENGTH_SHORT);
								}else{
									GroupOperationUtils.addLabel(InfoListActivity.this, mConversation, GroupOperationUtils.MEMBER_ADDED_BY, "", c.getParticipantName(), ServerTimeManager.get(this).getAsyncServerTime());
									globalGroups.add((GlobalGroup) c);
								}
								
							}
							
						}else{
							c = Contact.get(contactData.get(i).getNumber(), true);
							if(!mAdapter.contacts.contains(c)){
								if(mAdapter.contacts.size() >= MAX_RECIPIENTS){
									CommonUtils.makeToast(this, MAX_RECIPIENTS + " contacts limit reached", Toast.LENGTH_SHORT);
								}else{
									// Broadcast contacts are labelled now; group members are
									// labelled in updateAddMembers once the server confirms.
									if (isBroadcast) {
										GroupOperationUtils.addLabel(InfoListActivity.this, mConversation, GroupOperationUtils.MEMBER_ADDED_BY, "", c.getParticipantName(), ServerTimeManager.get(this).getAsyncServerTime());
									}
									contacts.add((Contact) c);
								}
							}
						}
					}
					
					// A broadcast applies the picks locally at once and writes recipient and
					// global group ids; a group only asks for confirmation and sends
					// AddMemberGroupOperation, leaving the database to updateAddMembers after
					// success.
					if(groupId <= 0){
						mAdapter.addGlobalGroups(globalGroups);
						mAdapter.addContacts(contacts);
						CommonUtils.orderArrayOfParticipants(mAdapter.contacts);
						updateDatabase(contacts);
						updateGlobalGroupsDatabase(globalGroups);
						_contacts = contacts;
						_globalGroupsInBroadcast = globalGroups;
						mConversation.setGlobalGroupsToNull();
					}else if (!contacts.isEmpty()){
						StringBuilder builder = new StringBuilder();
						for (Contact c1 : contacts) {
							builder.append(c1.getName()+",");
						}
						// Drops the comma after the last name; contacts is not empty in this
						// branch, so there is always one to drop, e.g. "Ann,Bob," becomes
						// "Ann,Bob".
						builder.setLength(builder.length()-1);
						String names = builder.toString();
						String msg=getString(R.string.ask_add_to_group, names, mConversation.getName());

						AlertDialog.Builder addContacts = new AlertDialog.Builder(this);
						addContacts.setMessage(msg);
						addContacts.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if(groupId > 0){ 
									TMNetworkManager.getInstance().getUpdateGroupRequest(InfoListActivity.this, InfoListActivity.this, contacts,groupId,"AddMemberGroupOperation");
	    						}
								progressBar=setProgressDialog();
							}
						}).setNegativeButton(android.R.string.no, null).show();
						_contacts = contacts;
					}
					// The header is recounted from the adapter; for a group the adapter has not
					// changed yet, so the count stays the same until success.
					initRecipEditor(mAdapter.contacts.size());
					mAdapter.notifyDataSetChanged();
					
				}
			}
			break;
			case CHANGE_AVATAR:
				if (data != null) {
					uri = null;
					Uri u = data.getData();
					byte[] newPic = null;
					// Without a Uri the image comes as a Bitmap in the data extra, as a camera
					// capture returns it, and is saved to get a Uri; a picked file gives a Uri
					// that is decoded and compressed.
					if (u == null) {
						if ((data.getExtras() == null) || !data.hasExtra("data")) {
							break;
						}
						bitmap = (Bitmap) data.getExtras().get("data");
						if (bitmap != null) {
							uri = CommonUtils.getImageUri(this, bitmap);
						}
					} else {
						uri = u;
						bitmap = CommonUtils.convertAndCompressUriToBitmap(uri.toString());
					}

					// The picture is sent as JPEG at quality 50; newPic stays null when no Uri was
					// obtained.
					if (uri != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
						newPic = baos.toByteArray();
					}
					
					// values keeps the picture bytes for updateImageAndName after the server
					// accepts them, while the same bytes go to the server Base64-encoded.
					values = new ContentValues(1);
					Map<String, String> send  = new HashMap<String, String>();
					values.put("group_picture", newPic);
					send.put("SetImageGroupOperation", Base64.encode(newPic));
					TMNetworkManager.getInstance().getUpdateGroupRequest(this, this, send,groupId);
				    progressBar=setProgressDialog();

				}
				break;
			
			  default:
		            break;
		}
	 }


	/**
	 * Reloads the conversation and redraws name, picture and edit controls. A group shows its
	 * custom picture rounded or a placeholder, and an inactive group locks name and picture. A
	 * broadcast uses a fixed icon, hides the ringtone row and refreshes broadcastId from the
	 * conversation. The keyboard is hidden at the end.
	 */
	private void updateDetails(){
		if (groupId > 0) {
			ringtone_layout.setVisibility(LinearLayout.VISIBLE);
			mConversation = ConversationGroup.get(InfoListActivity.this, threadId, groupId);
			subject = mConversation.getName();
			editListName.setText(subject);
			if(((ConversationGroup)mConversation).haveCustomPicture()){
				bitmap = mConversation.getImage();
				if (bitmap != null) {
					RoundedDrawable rounded = CommonUtils.getInstance(InfoListActivity.this).createRoundedDrawable(bitmap);
					groupImage.setImageDrawable(rounded);
				}
			}else{
				groupImage.setImageResource(R.drawable.addadd_photo);
            }
			edit.setVisibility(LinearLayout.VISIBLE);
			edit2.setVisibility(LinearLayout.GONE);
			if (!GroupOperationUtils.isActivGroup(this, mConversation)) {
				edit.setVisibility(LinearLayout.GONE);
				edit2.setVisibility(LinearLayout.GONE);
				groupNameEdit.setClickable(false);
				editListName.setClickable(false);
				groupImage.setEnabled(false);
				editListName.setEnabled(false);
			} else{
				groupNameEdit.setClickable(true);
				editListName.setClickable(true);
			}
			
		}else{
			ringtone_layout.setVisibility(LinearLayout.GONE);
			mConversation = ConversationBroadcast.get(InfoListActivity.this, threadId, broadcastId);
			subject = mConversation.getBroadcastName();
			broadcastId = mConversation.getBroadcastId();
			editListName.setText(subject);
			groupImage.setImageResource(R.drawable.ic_info_broadcast);
			groupImage.setEnabled(false);
			edit.setVisibility(LinearLayout.VISIBLE);
			edit2.setVisibility(LinearLayout.GONE);
			groupNameEdit.setClickable(true);
			editListName.setClickable(true);
		}
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editListName.getWindowToken(), 0);
	}
	
	/**
	 * Stores the recipient ids of the conversation's TM contacts as one space-separated, trimmed
	 * string, e.g. "5 9".
	 */
	private void updateBroadcastTmIds() {
		ContactList cl = mConversation.getRecipients();
		StringBuilder sb = new StringBuilder();
		for (Contact c : cl) {
			if (CommonUtils.isTmContact(this, c)) {
				sb.append((c.getRecipientId() + " "));
			}
		}
		String rec = sb.toString().trim();
        mConversation.updateBroadcastTmIds(this, rec, true);
	}
	
	/**
	 * Adds the contacts to this thread's recipients, then drops and reloads mConversation so
	 * updateBroadcastTmIds reads the new recipient list; sets result 24.
	 */
	protected synchronized int updateDatabase(ArrayList<Contact> contacts) {
	
		Log.d(TAG, "updateDatabase + number of contacts = " + contacts.size());
		int updated = updateDatabase(this, contacts, mConversation, false);
		Log.d(TAG, "updateDatabase + number of contacts updated= " + updated);
		mConversation = null;
		getAndSetConversation();
		updateBroadcastTmIds();
		setResult(24);
		return updated;
	}
	
	/**
	 * Adds the global groups to the broadcast, then reloads mConversation so later reads see them;
	 * sets result 24.
	 */
	protected synchronized int updateGlobalGroupsDatabase(ArrayList<GlobalGroup> globalGroups) {
		Log.d(TAG, "updateGlobalGroupsDatabase + number of globalGroups = " + globalGroups.size());
		int updated = updateGlobalGroupsDatabase(this, globalGroups, mConversation);
		Log.d(TAG, "updateGlobalGroupsDatabase + number of globalGroups updated= " + updated);
		mConversation = null;
		getAndSetConversation();
		setResult(24);
		return updated;
	}
	
	/**
	 * Appends each global group id not yet in the conversation's id list, separated by spaces, and
	 * stores the list only when something was added; returns the update count, or 0. E.g. "3 7"
	 * plus groups 7 and 9 gives "3 7 9".
	 */
	public static synchronized int updateGlobalGroupsDatabase(Context context, ArrayList<GlobalGroup> globalGroups, Conversation conv){
		
		Log.d(TAG, "updateGlobalGroupsDatabase");
		boolean add = false;
		String recipientIds = "";
		List<String> ids = new ArrayList<String>();
		recipientIds += conv.getGlobalGroupsIds();
		String[] s = recipientIds.split(" ");
		for (String string : s) { 
			ids.add(string);
		}
		
		for (int i = 0; i < globalGroups.size(); i++) {
			String id = ""+globalGroups.get(i).getParticipantId();
			if(!ids.contains(id)){
				recipientIds += " " + id;
				ids.add("" + id);
				add = true;
			}
		}
		return (add ? conv.updateBroadcastGlobalGroupIds(context, recipientIds.trim()) : 0);
	}
	
	/**
	 * Resolves each contact's number to a canonical-addresses id, inserting a new address row when
	 * none matches, then writes the thread's recipient_ids. Normally ids already present are
	 * skipped and the list is appended to; with isOverride the current ids are ignored and every
	 * resolved id is written, replacing the list. Returns the rows updated, or 0 when nothing was
	 * added and isOverride is false.
	 */
	public static synchronized int updateDatabase(Context context, ArrayList<Contact> contacts, Conversation conv, boolean isOverride) {
		Log.d(TAG, "updateDatabase");
		boolean add = false;
		String recipientIds = "";
		List<String> ids = new ArrayList<String>();
		Uri canonicalAddr = Uri.parse("content://mms-sms/canonical-addresses");
		String where = " address like ?";
		if(!isOverride){
			recipientIds += conv.getRecipientsIds();
			String[] s = recipientIds.split(" ");
			for (String string : s) { 
				ids.add(string);
			}
		}
		TMContactsEqualCursor c;
		for (int i = 0; i < contacts.size(); i++) {
			String number = contacts.get(i).getNumber();
			String endNumber = CommonUtils.subPhoneNumber(number);
			// Same tail match as in removeContact: if subPhoneNumber shortens the number, the
			// pattern is % plus the shortened part, and the wrapping cursor receives the full
			// number.
			String[] args = new String[]{number.equalsIgnoreCase(endNumber) ? number : "%" + endNumber};
            Cursor originalCursor = SqliteWrapper.query(context, context.getContentResolver(), canonicalAddr, null,
                    where, args, null);
			c= new TMContactsEqualCursor(originalCursor, new String[]{number}, originalCursor.getColumnIndex("address"));

			if (c.moveToFirst()) {
				String id = c.getString(c.getColumnIndex("_id"));
				if(!ids.contains(id) || isOverride){
					recipientIds += " " + id;
					ids.add(id);
					add = true;
				}
			} else {
				// no canonical address yet for this number, create one
				ContentValues values = new ContentValues(1);
				values.put("address", number);
				Uri canonicalUri = SqliteWrapper.insert(context, context.getContentResolver(), canonicalAddr, values);
				Log.d(TAG, "insert canonical - " + canonicalUri);
				long id = ContentUris.parseId(canonicalUri);
				recipientIds += " " + id;
				if(ids != null){
					String r = String.valueOf(id);
					ids.add(r);
				}
				add = true;
			}
			
			if(c != null){
				c.close();
			}
		}
		
		int i = 0;
		if (add || isOverride) {
			Uri threadUri = CommonUtils.appendIPParameter(Uri.parse("content://com.tm.mms.TeleMessageClientApp.data.contentprovider.mms-sms/complete_thread"));
			ContentValues cv = new ContentValues(1);
			
			recipientIds = recipientIds.trim();
			cv.put("recipient_ids", recipientIds);
			
			// The conversation leaves the cache before the write, and the row is addressed by the
			// reverted local thread id.
			long revertedId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
			conv.removeFromCache();
			i = SqliteWrapper.update(context, context.getContentResolver(), threadUri, cv, "_id = " + revertedId, null);
			Log.d(TAG, "updated - " + i + " rows for reverted threadId " + revertedId);
		}
		
		return i;
	}

	/**
	 * Appends the members to this group's phone list, stamped with the time of the last server
	 * response.
	 */
	public void updateGroupTable(List<Contact> contacts){
		updateGroupTable(this, mConversation.getGroupId(), contacts, true, updateTime);
	}
	
	/**
	 * Rewrites phone_numbers for the group row: with add the numbers are appended to the stored
	 * list, otherwise they replace it. Each number is followed by ';', e.g. "a;" plus b gives
	 * "a;b;". last_update_time is set to time. Nothing is written when the row is missing.
	 */
	public static synchronized void updateGroupTable(Context context, long groupId, List<Contact> contacts, boolean add, long time){
		Log.d(TAG, "updateGroupTable gid = " + groupId);
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI , new String[]{"phone_numbers","admin_name"},  "group_id = ?", new String[]{Long.toString(groupId)}, null);
		if ((c != null) && c.moveToFirst()) {
			String phones = "";
			if(add){
				phones = c.getString(c.getColumnIndex("phone_numbers"));
			}
			
			StringBuilder sb = new StringBuilder(phones);
			for (Contact contact : contacts) {
				sb.append(contact.getNumber()+";");
			}
			
			ContentValues values = new ContentValues();
			values.put("phone_numbers", sb.toString());
			values.put("last_update_time", time);
			SqliteWrapper.update(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI , values  , "group_id = ?", new String[]{Long.toString(groupId)});
			
		}
		if(c != null){
			c.close();
		}
	}


	@Override
	public void handleActionBar() {
		// The back arrow is handled as android.R.id.home in onOptionsItemSelected, which calls
		// onBackPressed.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(isGroup?R.string.menu_group_info:R.string.menu_broadcast_info);
		changeBackButtonColor("#000000");
	}
	
	/**
	 * Deletes the thread on a separate thread, so callers such as deleteThread finish the activity
	 * without waiting for it. The thread Uri goes through UriChooser, and when IP messaging is on
	 * and a local thread id exists, local_thread_id is added as a query parameter.
	 */
	private void deleteBroadcast() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);

				Uri newUri = UriChooser.getUri(uri);

                if (CommonUtils.getInstance(InfoListActivity.this).getSupportIpMessaging() && mConversation.getLocalThreadId() > 0) {
					Uri.Builder builder = newUri.buildUpon();
					builder.appendQueryParameter("local_thread_id", String.valueOf(mConversation.getLocalThreadId()));
					newUri = builder.build();
				}

				SqliteWrapper.delete(InfoListActivity.this, getContentResolver(),
						newUri, null, null);

				mConversation.clearThreadId();
			}
		}).start();
	}
	
	/**
	 * Handles every group server response. The payload is a list whose first element is a map
	 * keyed by operation name; details sit under dtl (name, picture, exit) or members (add,
	 * remove), with the server time under time. The key checks record state, then the request id
	 * picks the database step: 4 writes name or picture, 5 removes a member, 6 adds members. The
	 * progress dialog is dismissed last.
	 */
	@Override
	public void onSuccess(TMRequest request, Object res) {
		
		Map<String,Object> results = null;
		List list = (List) CommonUtils.uncheckedCast(res);
		if(list.size()>0){
			results = (Map) CommonUtils.uncheckedCast(list.get(0));
		}
		 
		// A picture or name the server did not report as SUCCESS is removed from values, so
		// updateImageAndName neither stores it nor labels it.
		if(results.containsKey("SetImageGroupOperation")){
		    Map<String,Object> dtl = (Map) results.get("dtl");
		    boolean setImage = dtl.get("results").equals("SUCCESS");
			updateTime = (Long)dtl.get("time");
			 
			if (!setImage) {
				values.remove("group_picture");
			}
		}
		if(results.containsKey("SetNameGroupOperation")){
		    Map<String,Object> dtl = (Map) results.get("dtl");
		    boolean setName = dtl.get("results").equals("SUCCESS");
			updateTime = (Long)dtl.get("time");
			 
			if (!setName) {
				values.remove("group_name");
			}
		}
        if(results.containsKey("AddMemberGroupOperation")){
            Map<String,Object> dtl = (Map) results.get("members");
            updateTime=(Long)dtl.get("time");
            // The server's list of added members replaces _contacts, so updateAddMembers stores
            // what the server accepted; members it could not add are listed in a dialog.
            _contacts=(ArrayList)CommonUtils.uncheckedCast(dtl.get("AddMemberGroupOperation"));
            ArrayList<GlobalGroup>failedGlobalGroups=new ArrayList<>();
            ArrayList<Contact>failedContacts=(ArrayList)CommonUtils.uncheckedCast(dtl.get("failed_member"));
            showFailedContactsDialog(failedContacts);
        }
        if(results.containsKey("RemoveMemberGroupOperation")){
            Map<String,Object> dtl = (Map) results.get("members");
            _contacts=(ArrayList)CommonUtils.uncheckedCast(dtl.get("RemoveMemberGroupOperation"));
            updateTime=(Long)dtl.get("time");
        }
		// Deleting removes the group's thread and its groups row, then the screen closes with
		// result 23.
		if(results.containsKey("DeleteGroupOperation")){
			if(groupId > 0){
				GroupOperationUtils.deleteGroup(InfoListActivity.this, getAndSetConversation().getThreadId());
				TableGroup.deleteThreadFromGroupsTable(groupId, this);
				mConversation.clearThreadId();
			}	
			
			setResult(23);
			finish();
				
		}
		// Exiting removes the user's own number from the group at the server time; an admin also
		// resets the admin to "--". The screen then reloads conversation, menu, details and list,
		// and marks _exitGroup so back returns 98.
		if(results.containsKey("ExitGroupOperation")){
            if(groupId > 0){
				Map<String,Object> dtl = (Map) results.get("dtl");
				updateTime = (Long)dtl.get("time");
				Contact me = Contact.get(CommonUtils.getMyNum(), true);
				ContactList cl = new ContactList();
				cl.add(me);
				
                GroupOperationUtils.removeContacts(this, cl, groupId, updateTime, true, null);
				if (iAdmin) {
    				GroupOperationUtils.UpdateAdmin(this, groupId, "--", updateTime);
					iAdmin = false;
					adminName = "";
				}
			
				mConversation = null;
				getAndSetConversation();

				invalidateOptionsMenu(); 				
				updateDetails();
				setGroupDetails(groupId);
				fillContactAdapter();
				initRecipEditor(mAdapter.getCount());
				_exitGroup = true;
			}
		}
		
		if(request.getID() == 4){
			updateImageAndName();
		}else if(request.getID() == 5){
			updateRemvoeMembers();
		} else if(request.getID() == 6){
			updateAddMembers();
		}
		if(progressBar != null)
		{
			progressBar.dismiss();
		}
	}
    /**
     * Joins the failed names with ", ", e.g. "Ann, Bob", between the two message strings; View
     * group only closes the dialog, Chat with group finishes this screen.
     */
    private void showFailedContactsDialog(ArrayList<Contact> failedContacts) {
		if(failedContacts != null && failedContacts.size() >0) {
            StringBuilder whoFailed = new StringBuilder();
            for (int i = 0; i < failedContacts.size(); i++) {
                whoFailed.append(failedContacts.get(i).getName());
                if (i < failedContacts.size() - 1) {
                    whoFailed.append(", ");
                }
            }
            String failedMessage = getResources().getString(R.string.we_were_unable_to_add) + " " + whoFailed.toString() + " " +
                    getResources().getString(R.string.to_the_group);
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.failed_add_contacts))
                    .setMessage(failedMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getResources().getString(R.string.view_group), null)
                    .setNeutralButton(getResources().getString(R.string.chat_with_group), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            InfoListActivity.this.finish();
                        }
                    })
                   .show();
        }


    }
    
	@Override
	public void onFailure(TMRequest request, Object res) {
		// Redrawing from storage drops any unconfirmed name from the field; the no-data message
		// shows only when there is no Wi-Fi or mobile data connection.
		updateDetails();
		if(progressBar != null)
		{
			progressBar.dismiss();
		}
		if(!CommonUtils.isWifiOr3GConnection(this)){
			CommonUtils.noDataErrorMsg(this);
		}
	}

	/**
	 * Not cancelable, so the user waits until onSuccess or onFailure dismisses it.
	 */
	private ProgressDialog setProgressDialog() {
	      
	      ProgressDialog dialog = new ProgressDialog(this);
	      dialog.setMessage(getString(R.string.update_group_progress_dialog));
	      dialog.setIndeterminate(true);
	      dialog.setCancelable(false);
	      dialog.show();
	      return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.info_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Broadcasts always show rename, add and delete. Groups show add only to an admin of an
		// active group, exit and delete-and-exit only while active, plain delete only when
		// inactive, and rename while active and the name field is not visible.
		if (isBroadcast) { 
			menu.findItem(R.id.edit_name).setTitle(R.string.rename_broadcast);
			menu.findItem(R.id.edit_name).setVisible(true);
			menu.findItem(R.id.add_contact_to_list).setVisible(true);
			menu.findItem(R.id.add_contact).setVisible(true);
			menu.findItem(R.id.delete_broadcast).setVisible(true);
		} else { 
			boolean isActivGroup = GroupOperationUtils.isActivGroup(this, mConversation);
			menu.findItem(R.id.add_contact_to_list).setVisible(iAdmin && isActivGroup);
			menu.findItem(R.id.add_contact).setVisible(iAdmin && isActivGroup);
			menu.findItem(R.id.exit_group).setVisible(isActivGroup);
			menu.findItem(R.id.edit_name).setVisible(editListName.getVisibility() != View.VISIBLE && isActivGroup);
        	menu.findItem(R.id.delete_group_and_exit).setVisible(isActivGroup);
			menu.findItem(R.id.delete_group).setVisible(isActivGroup ? false : true);
			menu.findItem(R.id.delete_broadcast).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.add_contact_to_list:
	        case R.id.add_contact:
	        	addContact();
	            return true;
	        case R.id.exit_group:
	            if (groupId > 0 && GroupOperationUtils.isActivGroup(this, mConversation)) {
	                deleteAndExitGroupSendReq(this, groupId, this, "ExitGroupOperation", false);
	            }
	            return true;
	        case R.id.delete_group_and_exit:
				// A locked chat cannot be deleted; otherwise the confirmation warns when locked
				// messages exist.
				boolean isLocked = ThreadsStorage.getInstance(getApplicationContext()).checkLockStateThread(threadId, null);
				if (isLocked) {
					CommonUtils.makeToast(getBaseContext(), null, R.string.chat_is_locked_from_delete_toast);
				}else {
					if (groupId > 0 && GroupOperationUtils.isActivGroup(this, mConversation)) {
						deleteAndExitGroupSendReq(this, groupId, this, "DeleteGroupOperation", CommonUtils.isThereLockedMessages(this, null, mConversation));
					}
				}
	            return true;
	        case R.id.delete_group:
	        // Plain delete serves both an inactive group and a broadcast: the thread is removed
	        // locally, with no server request.
	        case R.id.delete_broadcast:
				boolean isLockedMessage = ThreadsStorage.getInstance(getApplicationContext()).checkLockStateThread(threadId, null);
				if (isLockedMessage) {
					CommonUtils.makeToast(getBaseContext(), getString(R.string.chat_is_locked_from_delete_toast), Toast.LENGTH_SHORT);
				}else {
					deleteThread();
				}
	            return true;
	        case R.id.edit_name:
	        	preperdToChange(null);
	            return true;
	        case android.R.id.home:
	            onBackPressed();
	            return true;
    }
    // Every item, handled or not, is reported as consumed.
    return true;
}
	
	/**
	 * Opens the picker with the current members excluded: contact numbers and global group ids are
	 * collected from the adapter, and countMembers carries them as ContactData typed by source.
	 * state is 3 for a group and 4 for a broadcast; the result comes back under the matching
	 * request code.
	 */
	private void addContact() {
		 
		List<String> numbersOfContacts = new ArrayList<String>();
		ArrayList<String> globalGroupsIds = new ArrayList<String>();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			IParticipant c = mAdapter.getItem(i);
			if(c.getParticipantType().equals("Contact")){
				numbersOfContacts.add(c.getParticipantNumber());
			}else{
				globalGroupsIds.add(String.valueOf(c.getParticipantId()));
			}
			
		}
		
		String[] s = new String[numbersOfContacts.size()];
		String[] contactsArray = numbersOfContacts.toArray(s);
		
		s = new String[globalGroupsIds.size()];
		String[] globalGroupsArray = globalGroupsIds.toArray(s);
		
		Intent intent = new Intent(this, AddContactsActivity.class);
		intent.putExtra("state", isGroup ? 3 : 4);
		intent.putExtra("numbersToExclude", contactsArray);
		intent.putExtra("globalGroupsToExclude", globalGroupsArray);
		
		ArrayList<ContactData> cd = new ArrayList<ContactData>();
		if(numbersOfContacts.size() > 0){
			for (String num : numbersOfContacts) {
				Contact c = Contact.get(num, true);
				int type;
				// A device contact is synced when TmContacts knows the number; others are typed by
				// the server cache, with or without the TM app, and fall back to DEVICE_ONLY when
				// not cached.
				if(c.existsInDatabase()){
					if (TmContacts.getInstance(this).contains(num)) {
						type = ContactData.DEVICE_SYNCED_CONTACT; 
					} else {
						type = ContactData.DEVICE_ONLY;
					}
				}else{
					ServerContactsCache.ServerContactDetails sc = ServerContactsCache.getServerContactFromCache(num, this);
					if(sc != null){
						if (sc.isHasTmApp()) {
							type = ContactData.SERVER_TM_CONTACT;  
						} else {
							type = ContactData.SERVER_CONTACT;   
						} 
					}else{
						type = ContactData.DEVICE_ONLY;
					}
				}
				cd.add(new ContactData(c.getName(), c.getNumber(), c.getRecipientId() , type));  
			}			
		}
		if(globalGroupsIds.size() > 0){
			for (GlobalGroup gg : GlobalGroup.getByIds(getBaseContext(), globalGroupsIds)) {
				cd.add(new ContactData(gg.getParticipantName(), gg.getParticipantNumber(), gg.getParticipantId(), gg.getParticipantId(), ContactData.GLOBAL_GROUP_CONTACT));
			}
		}
		
		intent.putExtra("countMembers", cd);
		startActivityForResult(intent, isGroup ? ADD_CONTACTS_TO_GROUP : ADD_CONTACTS_TO_BROADCAST);
	}

	/**
	 * Lazily reloads mConversation after code sets it to null; groupId decides between the group
	 * and the broadcast form.
	 */
	private Conversation getAndSetConversation(){
		if (mConversation == null){
			if (groupId <= 0){
				mConversation = ConversationBroadcast.get(this, threadId, broadcastId);
			}else{
				mConversation = ConversationGroup.get(this, threadId, groupId);
			}
		}
		return mConversation;
	}
	
	/**
	 * Writes the columns left in values to the groups row and adds a label for each that remains:
	 * a name label with the new name and a picture label. Then the conversation leaves the cache,
	 * result 24 is set and the details are redrawn.
	 */
	private void updateImageAndName(){
		SqliteWrapper.update(InfoListActivity.this, getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI , values,  "group_id = ?", new String[]{Long.toString(getAndSetConversation().getGroupId())});
		
		if (values.containsKey("group_name")) {
			String newName = values.getAsString("group_name");
            GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.CHANGE_GROUP_NAME, "", newName, updateTime);
		}
		
		if (values.containsKey("group_picture")) {
            GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.CHANGE_AVATAR, "", "", updateTime);
		}
		mConversation.removeFromCache();
		setResult(24);
		updateDetails();
	}
	
	/**
	 * Applies a confirmed add: the server's member list is stored in the thread recipients and the
	 * groups table, the adapter is rebuilt, a label per member is written at updateTime, and the
	 * header is recounted.
	 */
	private void updateAddMembers(){
		mConversation = getAndSetConversation();
		updateDatabase(_contacts);
		updateGroupTable(_contacts);
		fillContactAdapter();
		mConversation.removeFromCache();
		mConversation = null;
		getAndSetConversation();
		for (Contact c : _contacts) {
            GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.MEMBER_ADDED_BY, getString(R.string.you), c.getName(), updateTime);
			
        }
		setResult(24);
		int recipientCount = mAdapter.contacts.size();
		initRecipEditor(recipientCount);
	}
	
	private void updateRemvoeMembers(){
        // Runs only when a removal is pending and the server returned members. The number is read
        // before removeContact takes the entry out of the adapter.
        if(_position != -1 && _contacts.size() >0 ) {
            if (_position >= 0) {
                String number = mAdapter.contacts.get(_position).getParticipantNumber();
                // The first updates the adapter and thread recipients, the second the group
                // table's phone list.
                removeContact(_position);
                removeContactFromGroup(number);
                _position = -1;
            }
        }
	}

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Shared confirmation for exit and delete: opt ExitGroupOperation uses the exit texts, any
     * other value the delete texts, with the locked-message warning when hasLockedMessages is
     * true. Only on yes is the request sent, with no payload, and its response goes to listener.
     */
    public static void deleteAndExitGroupSendReq(final Context context, final long groupId, final ITMRequest listener, final String opt, boolean hasLockedMessages) {

        int title,ok;
        String string;

        if (opt.equalsIgnoreCase("ExitGroupOperation")) {
            title = R.string.exit_group;
            string = context.getString(R.string.group_confirm_exit);
            ok = R.string.exit_group;
        } else {
            title = R.string.delete;
            string = hasLockedMessages ? context.getString(R.string.confirm_clear_chat_message_locked) : String.format(context.getString(R.string.group_confirm_delete), "");
            ok = android.R.string.yes;
        }

        new AlertDialog.Builder(context).setTitle(title)
                .setMessage(string)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TMNetworkManager.getInstance().getUpdateGroupRequest(context, listener, null, groupId, opt);

                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

    }
	
	/**
	 * On yes the background delete is started, result 23 set and the screen closed without waiting
	 * for the delete.
	 */
	private void deleteThread() {
        new AlertDialog.Builder(this).setTitle(R.string.delete)
            .setMessage(String.format(getString(isBroadcast?R.string.broadcast_confirm_delete:R.string.group_confirm_delete), subject))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	deleteBroadcast();
                	setResult(23);
                    InfoListActivity.this.finish();
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Picks the avatar. A database entry shows its photo rounded, or initials on a color from
     * getCircleHashBased when it has none; a system thread number gets the app logo; a name
     * starting with neither + nor a digit gets initials; anything else a generic user icon. The TM
     * badge shows for TM contacts and always for global groups.
     */
    private void setLettersAndImage(IParticipant contactOrGroup, ViewHolder holder) {
         if(contactOrGroup.existsInDatabase()) {
			Drawable contactPic = contactOrGroup.getAvatar(null);
			if (contactPic == null)
			 {

				 holder.letters.setVisibility(View.VISIBLE);
				 holder.letters.setText(CommonUtils.getInstance(InfoListActivity.this).getTwoLettersName(contactOrGroup.getParticipantName()));
				 int resourceColor = getCircleHashBased(contactOrGroup.getParticipantName());
				 holder.contactColor.setImageResource(resourceColor);
			 }
			else {
				holder.letters.setVisibility(View.INVISIBLE);
				BitmapDrawable contactPic2 = CommonUtils.getInstance(InfoListActivity.this).loadAvatarById(contactOrGroup.getParticipantPersonId(), InfoListActivity.this);
				RoundedDrawable rounded = CommonUtils.getInstance(InfoListActivity.this).createRoundedDrawable(contactPic2.getBitmap());
				if (rounded != null)
					holder.contactColor.setImageDrawable(rounded);
				else {
					int resourceColor = getCircleHashBased(contactOrGroup.getParticipantName());
					holder.contactColor.setImageResource(resourceColor);
				}
			}
		} else if (CommonUtils.getInstance(getBaseContext()).isSystemThread(contactOrGroup.getParticipantNumber(), getBaseContext())) {
			holder.letters.setVisibility(View.INVISIBLE);
			holder.contactColor.setImageResource(R.drawable.button_infocontact_logo);
		} else if (!(contactOrGroup.getParticipantName().startsWith("+"))  && !Character.isDigit(contactOrGroup.getParticipantName().charAt(0))) {
			holder.letters.setVisibility(View.VISIBLE);
			holder.letters.setText(CommonUtils.getInstance(InfoListActivity.this).getTwoLettersName(contactOrGroup.getParticipantName()));
			int resourceColor = getCircleHashBased(contactOrGroup.getParticipantName());
			holder.contactColor.setImageResource(resourceColor);
		} else {
			holder.letters.setVisibility(View.INVISIBLE);
             holder.contactColor.setImageResource(R.drawable.button_infocontact_user);
        }

        if (contactOrGroup.getParticipantType().equals("Contact")) {
            if (CommonUtils.isTmContact(this, (Contact) contactOrGroup)) {
                holder.tmIcon.setVisibility(View.VISIBLE);
            } else {
                holder.tmIcon.setVisibility(View.GONE);
            }
        } else {
            holder.tmIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a name to one of five colors by hashCode % 5, so the same name always gets the same
     * color. Java's remainder keeps the sign, so a negative hash gives -1 to -4 and falls to the
     * default green; e.g. hash 12 gives 2, orange, and hash -3 gives green.
     */
    public static int getCircleHashBased(String name){
        int resource;
        int nameHash = name.hashCode();
        int resourceNum = nameHash % 5;
        switch(resourceNum){
            case 0: resource = R.drawable.button_infocontact_yellow; break;
            case 1: resource = R.drawable.button_infocontact_green; break;
            case 2: resource = R.drawable.button_infocontact_orange; break;
            case 3: resource = R.drawable.button_infocontact_red; break;
            case 4: resource = R.drawable.button_infocontact_purple; break;
            default: resource = R.drawable.button_infocontact_green; break;
        }
        return resource;
    }
	/**
	 * Holds global groups and contacts in one list that the activity reads and changes directly
	 * through contacts; the base ArrayAdapter is built on the same list, so changes must be
	 * followed by notifyDataSetChanged.
	 */
	public class  BroadcastInfoArrayAdapter extends ArrayAdapter<IParticipant> {

		private final Context context;
		private final ArrayList<IParticipant> contacts;

		public BroadcastInfoArrayAdapter(Context context, ArrayList<IParticipant> contactsAndGroups) {
			super(context, R.layout.contact_list_item_group, contactsAndGroups);
			this.context = context;
			this.contacts = contactsAndGroups;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemLayout = convertView;

			// A new row is inflated only when no recycled view is offered; its views are found
			// once and kept in a ViewHolder tag.
			if (itemLayout == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemLayout = inflater.inflate(R.layout.contact_list_item_group, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.contactName = (TextView) itemLayout.findViewById(R.id.contact_group_name);
				holder.contactNumber = (TextView) itemLayout.findViewById(R.id.contact_group_phone);
                holder.contactColor = (ImageView) itemLayout.findViewById(R.id.avatar_color);
                holder.letters = (TextView) itemLayout.findViewById(R.id.senderInitials2);
				holder.adminField = (TextView) itemLayout.findViewById(R.id.admin_field);
				holder.tmIcon = (ImageView) itemLayout.findViewById(R.id.conversation_type_icon);
				itemLayout.setTag(holder);
				holder.contactName.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
				holder.contactNumber.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
				holder.contactNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
			}
			ViewHolder holder = (ViewHolder) itemLayout.getTag();
			IParticipant currentContact = contacts.get(position);
			holder.contactName.setText(currentContact.getParticipantName());
			holder.contactNumber.setText(currentContact.getParticipantNumber());
			// A participant with an empty number shows no number line.
			if (currentContact.getParticipantNumber().equals("")) {
				holder.contactNumber.setVisibility(View.GONE);
			} else {
				holder.contactNumber.setVisibility(View.VISIBLE);
			}
             setLettersAndImage(currentContact, holder);
			// The admin marker shows on the row whose number matches adminName.
			if (PhoneNumberUtils.compare(currentContact.getParticipantNumber(), adminName)) {
				holder.adminField.setVisibility(View.VISIBLE);
			} else {
				holder.adminField.setVisibility(View.INVISIBLE);
			}

			return itemLayout;
		}

		public void addContacts(ArrayList<Contact> contacts) {
			this.contacts.addAll(contacts);
			notifyDataSetChanged();

		}
		
		public void addGlobalGroups(ArrayList<GlobalGroup> globalGroups) {
			this.contacts.addAll(globalGroups);
			notifyDataSetChanged();

		}
		
		/**
		 * Clears the list and then copies the argument into it, so the argument must be a
		 * different list from contacts.
		 */
		public void reloadContacts(ArrayList<IParticipant> contacts) {
			this.contacts.clear();
			this.contacts.addAll(contacts);
			notifyDataSetChanged();

		}
	}

    /**
     * Caches a row's views in its tag so getView does not look them up again on reuse.
     */
    public class ViewHolder {
        TextView contactName;
        TextView contactNumber;
        ImageView contactColor;
        TextView letters;
        TextView adminField;
        ImageView tmIcon;

        public ViewHolder() {

        }
    }

	/**
	 * Inflates the participant header. An active group or any broadcast shows the participants
	 * text with num, e.g. 5; an inactive group shows a red not-a-member message. It is added after
	 * the lock and ringtone rows, as the third header.
	 */
	private void initHeaderView(int num) {
		headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.contact_info_header, null);
		TextView tv = (TextView)headerView.findViewById(R.id.participants);
		String headerMsg = null;
		if (isGroup){
            if(GroupOperationUtils.isActivGroup(this, mConversation)){
				headerMsg = String.format(getString(R.string.participants), ""+num);
			}else{
				headerMsg = getString(R.string.not_part_of_group_msg);
				tv.setTextColor(getResources().getColor(R.color.red_not_autorised));
			}
		}if (isBroadcast){
			headerMsg = String.format(getString(R.string.participants), ""+num);
		}
		tv.setText(headerMsg);
			mListView.addHeaderView(headerView, headerView, false);
	}
	
	/**
	 * Commits a rename. An empty or unchanged name only leaves edit mode. A group sends
	 * SetNameGroupOperation and keeps the name in values until onSuccess; a broadcast is renamed
	 * locally at once with result 24. In every case focus moves to the container, closing the
	 * field.
	 */
	public void changeGroupName(View v) {
		if (TextUtils.isEmpty(editListName.getText().toString().trim())
				|| editListName.getText().toString().trim().equals(mConversation.getName())) {
			editListName.setFocusableInTouchMode(false);
			edit.setVisibility(LinearLayout.VISIBLE);
			edit2.setVisibility(LinearLayout.GONE);
			groupNameEdit.setClickable(true);
		} else {
			if (isGroup) {
				String newName = editListName.getText().toString().trim();
				Map<String, String> send  = new HashMap<String, String>();
				
				values = new ContentValues(1);
				values.put("group_name", newName);
				send.put("SetNameGroupOperation", newName);
				TMNetworkManager.getInstance().getUpdateGroupRequest(this, this, send,groupId);
				progressBar=setProgressDialog();

			} else {
				CreateBroadcast.updateBroadcastName(this,
						CommonUtils.revertOffsetID(mConversation.getLocalThreadId()),
						editListName.getText().toString());
				((ConversationBroadcast) mConversation)
						.setBroadcastName(editListName.getText().toString());
				setResult(24);
				mConversation.clearThreadId();
				updateDetails();
			}
		}
		
		groupNameEdit.requestFocus();
    	editListName.setFocusableInTouchMode(false);
		editListName.clearFocus();
	}

	@Override
	public void onBackPressed() {
		// While editing, back cancels the rename: restoring the saved name makes changeGroupName
		// see no change and only leave edit mode. Otherwise the screen closes, with result 98
		// after an exit.
		if (editListName.isFocused()) {
			String s = isGroup?mConversation.getName():mConversation.getBroadcastName();
			editListName.setFocusable(false);
			editListName.setText(s);
			editListName.clearFocus();
			changeGroupName(editListName.getRootView());
		} else{
			if (_exitGroup){
				setResult(98);
			}
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only an open rename is saved; onCreate reopens it from subject_edit.
		if (editListName.isFocused()) {
			outState.putString("subject_edit",	editListName.getText().toString());
		}
	}
	
	/**
	 * Enters edit mode: fills the field with the current name, focuses it with the cursor at the
	 * end, and swaps the edit button for the confirm button.
	 */
	public void preperdToChange(View v){
		String s = (groupId>0)?mConversation.getName():mConversation.getBroadcastName();
		editListName.setText(s);
		editListName.setFocusableInTouchMode(true);
		editListName.requestFocus();
		editListName.setSelection(editListName.getText().length()); 
		edit.setVisibility(LinearLayout.GONE);
		edit2.setVisibility(LinearLayout.VISIBLE);
		groupNameEdit.setClickable(false);
	}
	
	/**
	 * Rebuilds the adapter in the same order as onCreate: sorted global groups of a broadcast
	 * first, then sorted recipients.
	 */
	private void fillContactAdapter() {
		
		ArrayList<IParticipant> groupsAndContactsList = new ArrayList<IParticipant>();
		List<GlobalGroup> globalGroupsList = null;
		if(broadcastId > 0 ){
			globalGroupsList = mConversation.getGlobalGroups();
		}

		if(globalGroupsList != null){
			Collections.sort(globalGroupsList, new ContactComperator());
			groupsAndContactsList.addAll(globalGroupsList);
		}
		
		ArrayList<Contact> contactList = new ArrayList<Contact>(mConversation.getRecipients());
		
		if(contactList != null && contactList.size() >0 ){
			Collections.sort(contactList, new ContactComperator());
			groupsAndContactsList.addAll(contactList);
		}

		mAdapter.reloadContacts(groupsAndContactsList);

		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void handleBackgroundEvent(int id, Bundle extraData) {
		// Event CONTACTS_CHANGE reloads the conversation from storage and refreshes the participant list.
		if (id == IActivity.CONTACTS_CHANGE) {
			if (mConversation != null) {
				mConversation.removeFromCache();
			}
			getAndSetConversation();
			fillContactAdapter();
		}
	}
	
	@Override
	protected void onResume() {
		if(groupId <= 0){		
			if (mListName != null)
				updateDetails();
		}
		super.onResume();
		// Registered here and unregistered in onPause, so SnackBarEvent reaches only the visible
		// screen.
		EventBus.getDefault().register(this);

		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		EventBus.getDefault().unregister(this);

	}
	
	/**
	 * Runs on the main thread because it shows a snack bar on the list view.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(SnackBarEvent event){
		CommonUtils.showSnackBarPermission(InfoListActivity.this, mListView);
	}
	
	@Override
	public boolean registerBackgroundEvent() {
		return true;
	}
	
}
