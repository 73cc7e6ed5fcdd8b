/*
 * Shows the details and per-conversation settings for one address and thread, both passed as
 * intent extras. onCreate builds the contact header and the call and message actions once. Each
 * onResume runs updateView, which re-reads the thread's mute, lock, block and sound settings from
 * ThreadsStorage, rewires the switches and rebuilds the list of the contact's other numbers. That
 * list comes from the device contacts when the contact exists there, and otherwise from the app's
 * own content provider. Apply copies this thread's settings onto each other number, and reset
 * deletes the stored settings for this number and for every other number. The EventBus
 * subscription is live only between onResume and onPause.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatInfoActivity extends ActivityBase {
    private static final String TAG = "ChatInfoActivity";
    /**
     * Holds the contact's other phone numbers and emails and is rebuilt on each updateView. Phone
     * numbers are inserted at the front and emails appended at the end.
     */
    private ArrayList<String> mListOfContactPhoneNumbers;
    private CoordinatorLayout parentLayout;
    protected String title;
    protected TextView nameTextView;
    protected TextView initialsTextView;
    protected ImageView avatarImageView;
    protected TextView contactNumber;
    protected TextView contactType;
    protected ImageView messageImageView;
    protected ImageView callImageView;
    protected ImageView videoCallImageView;
    protected ImageView sendEmailImageView;
    protected Button addToContactsButton;
    protected View customRingtoneChatButtonLayout;
    protected RecyclerView recyclerView;
    protected TextView custom_ringtone_message_text_view;
    protected Button applySettingsButton;
    protected Button resetSettingsButton;
    protected TextView otherPhoneNumberTextView;
    protected ImageView blockImage;
    private ChatInfoRecyclerAdapter recyclerAdapter;

    public static final String PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY = "PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY";
    public static final String THREAD_ID_CHAT_INFO_ACTIVITY_KEY = "thread_id";
    private String mPhoneNumber;
    private long mThreadId;

    protected Switch lockChatToggleButton;
    protected Switch muteChatToggleButton;
    protected Switch blockChatToggleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhoneNumber = getIntent().getStringExtra(PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY);
        // The thread id defaults to 0 when the extra is missing. 0 is also the thread id used when
        // other numbers' settings are written or removed.
        mThreadId = getIntent().getLongExtra(THREAD_ID_CHAT_INFO_ACTIVITY_KEY,0);

        setContentView(R.layout.chat_info);
        initViews();
        onCreateContactInfo();
        setupToolbar();
    }

    private void initViews(){
        parentLayout = (CoordinatorLayout) findViewById(R.id.parentLayout);
        addToContactsButton = (Button) findViewById(R.id.addToContactsButton_AttachedContactsDetails);
        nameTextView = (TextView) findViewById(R.id.nameTextViewAttachedContactDetailsActivityBase);
        initialsTextView = (TextView) findViewById(R.id.senderInitialsTextViewAttachedContactDetailsActivityBase);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageViewAttachedContactDetailsActivityBase);
        contactNumber = (TextView) findViewById(R.id.contact_number_text_view_item_attached_contact_details_activity);
        contactType = (TextView) findViewById(R.id.contact_type_text_view_item_attached_contact_details_activity);
        messageImageView = (ImageView) findViewById(R.id.message_image_view_item_attached_contact_details_activity);
        callImageView = (ImageView) findViewById(R.id.call_image_view_item_attached_contact_details_activity);
        videoCallImageView = (ImageView) findViewById(R.id.video_call_image_view_item_attached_contact_details_activity);
        sendEmailImageView = (ImageView) findViewById(R.id.send_email_image_view_item_attached_contact_details_activity);
        lockChatToggleButton = (Switch) findViewById(R.id.lock_chat_toggle_button);
        muteChatToggleButton = (Switch) findViewById(R.id.mute_chat_toggle_button);
        blockChatToggleButton = (Switch) findViewById(R.id.blocknumber_toggle_button);
        // mPhoneNumber is read in onCreate before initViews, so the block label already contains
        // the number.
        blockChatToggleButton.setText(getString(R.string.block_number,mPhoneNumber));
        blockImage = (ImageView) findViewById(R.id.block_image);
        customRingtoneChatButtonLayout = findViewById(R.id.custom_ringtone_chat_button_layout);
        custom_ringtone_message_text_view = (TextView) findViewById(R.id.custom_ringtone_message_text_view);
        applySettingsButton = (Button) findViewById(R.id.applySettingsButtonChatInfoActivity);
        resetSettingsButton = (Button) findViewById(R.id.resetSettingsButtonChatInfoActivity);
        otherPhoneNumberTextView = (TextView) findViewById(R.id.otherPhoneNumberTextViewChatInfoActivity);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAttachedChatInfoActivity);
        // Vertical scrolling is turned off for the list of other numbers.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation()));
    }
    /**
     * Removes the switch listeners so that the setChecked calls in updateView do not fire them and
     * write the displayed state back to storage.
     */
    private void unbind(){
        muteChatToggleButton.setOnCheckedChangeListener(null);
        lockChatToggleButton.setOnCheckedChangeListener(null);
        blockChatToggleButton.setOnCheckedChangeListener(null);
    }
    private void updateView(){
        unbind();
        final Contact contact = Contact.get(mPhoneNumber, true);
        mListOfContactPhoneNumbers = new ArrayList<>();

        if (contact.existsInDatabase()){
            initDbContact(contact);
        }else{
            initContact(contact);
        }

        // threadObj is null when nothing is stored for this thread. In that case every switch
        // shows unchecked and the ringtone text shows the default sound.
        final ThreadObj threadObj = ThreadsStorage.getInstance(this).getObj(mThreadId, mPhoneNumber);

        // Apply is shown only for a non-group contact that exists in the device contacts and has
        // at least one other number.
        applySettingsButton.setVisibility((contact.getContactType() != Contact.ContactType.GROUP_CONTACT
                && contact.existsInDatabase() && mListOfContactPhoneNumbers.size() > 0) ? View.VISIBLE : View.GONE);
        videoCallImageView.setVisibility(View.GONE);
        sendEmailImageView.setVisibility(View.GONE);

        final boolean isChatMute = threadObj != null && threadObj.getMute() == 1;
        final boolean isChatLocked = threadObj != null && threadObj.getLocked() == 1;
        final boolean isBlocked = threadObj != null && threadObj.getBlock() == 1;

        lockChatToggleButton.setChecked(isChatLocked);
        muteChatToggleButton.setChecked(isChatMute);
        blockChatToggleButton.setChecked(isBlocked);
        blockImage.setVisibility(isBlocked ? View.VISIBLE : View.GONE);

        Map<String, String> soundNotificationItemsMap = CommonUtils.getNotificationSoundsMap(this);
        // getKeyByValue turns the stored sound value back into its display name from the
        // notification sounds map.
        custom_ringtone_message_text_view.setText(threadObj != null ?  CommonUtils.getKeyByValue(soundNotificationItemsMap ,
                                      threadObj.getSound()) : getString(R.string.default_notification_sound));

        muteChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes to storage immediately; no separate save step exists.
                ThreadsStorage.getInstance(getApplicationContext())
                        .updateMuteThread(getApplicationContext(), mThreadId, 0, mPhoneNumber, isChecked);
            }
        });
        blockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                ThreadsStorage.getInstance(getApplicationContext())
                        .updateBlockNumber(getApplicationContext(), mThreadId, mPhoneNumber, isChecked);
                // The block icon follows the switch immediately, without waiting for updateView.
                blockImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        lockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ThreadsStorage.getInstance(getApplicationContext())
                        .updateLockThread(getApplicationContext(), mThreadId, 0, isChecked, mPhoneNumber);
            }
        });

        // A one-element holder is used because the anonymous listener can capture only a final
        // reference, and the dialog helper receives the same array on every click.
        final Ringtone[] ringtones = new Ringtone[1];
        customRingtoneChatButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the threadObj read when updateView last ran, not a fresh copy.
                CommonUtils.showRingtoneAlertDialog(ChatInfoActivity.this, threadObj, soundNotificationItemsMap,
                                     ringtones, custom_ringtone_message_text_view, mThreadId, mPhoneNumber);
            }
        });

        recyclerAdapter = new ChatInfoRecyclerAdapter(this, mListOfContactPhoneNumbers);
        recyclerView.setAdapter(recyclerAdapter);
        if (mListOfContactPhoneNumbers.size() == 0){
            recyclerView.setVisibility(View.GONE);
            otherPhoneNumberTextView.setVisibility(View.GONE);
        } else{
            recyclerView.setVisibility(View.VISIBLE);
            otherPhoneNumberTextView.setVisibility(View.VISIBLE);
        }
        applySettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are re-read at click time, so switch changes made after updateView are
                // included. If nothing is stored for this thread, each other number's stored
                // settings under thread id 0 are removed instead of copied.
                ThreadObj obj = ThreadsStorage.getInstance(ChatInfoActivity.this).getObj(mThreadId,mPhoneNumber);
                for (String phoneNumber : mListOfContactPhoneNumbers){
                    if (obj == null){
                        ThreadsStorage.getInstance(getApplicationContext()).removeFromDb(ChatInfoActivity.this, phoneNumber, 0);
                    }
                    else{
                        ThreadsStorage.getInstance(getApplicationContext())
                                .updateNumberByThreadObj(getApplicationContext(), obj, phoneNumber);
                    }
                }
                CommonUtils.showSnackBarWithoutAction(parentLayout,
                        getString(R.string.settings_was_applied_chat_info_activity));
            }
        });

        resetSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears this number's entry for mThreadId and each other number's entry under
                // thread id 0. updateView then reloads, so the switches fall back to the unchecked
                // defaults.
                ThreadsStorage.getInstance(getApplicationContext()).removeFromDb(ChatInfoActivity.this,
                        mPhoneNumber, mThreadId);
                for (String phoneNumber : mListOfContactPhoneNumbers){
                    ThreadsStorage.getInstance(getApplicationContext()).removeFromDb
                            (ChatInfoActivity.this, phoneNumber, 0);
                }
                updateView();
                CommonUtils.showSnackBarWithoutAction(parentLayout,
                        getString(R.string.settings_was_reset_chat_info_activity));
            }
        });

    }

    /**
     * Runs only from onCreate, so the header and the add-to-contacts button are not refreshed by
     * onResume, unlike the settings section.
     */
    private void onCreateContactInfo() {
        final Contact contact = Contact.get(mPhoneNumber, true);

        addToContactsButton.setVisibility(contact.existsInDatabase() ? View.GONE : View.VISIBLE);
        nameTextView.setText(contact.getName());

        CommonUtils.setLettersAndImage(this, contact, initialsTextView, avatarImageView);

        contactNumber.setText(CommonUtils.supportHebNumberWithPlus(contact.getNumber()));
        contactType.setText(contact.getDeviceType());

        // Calling is hidden for email-type contacts and for addresses that CommonUtils does not
        // treat as phone numbers.
        if (contact.isEmailDeviceType() || !CommonUtils.isPhoneNumer(mPhoneNumber)) {
            callImageView.setVisibility(View.GONE);
        } else {
            callImageView.setVisibility(View.VISIBLE);
            callImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebRtcHelper.startColling(ChatInfoActivity.this, mPhoneNumber);
                }
            });
        }


        // Messaging is offered when the contact has IP capability, when an enterprise number is
        // present, or when this app is the default SMS app. The capability lookup is called twice:
        // once for the null check and once for the value.
        if ((ContactCapability.getContactCapabilityAndUpdateIfNeeded(getBaseContext(), contact.getNumber())!= null &&
                ContactCapability.getContactCapabilityAndUpdateIfNeeded(getBaseContext(), contact.getNumber()).hasIpCapability()) ||
                CommonUtils.hasEnterpriseNumber(getBaseContext()) || CommonUtils.isAppDefaultSms(getBaseContext())) {
            messageImageView.setVisibility(View.VISIBLE);
        } else {
            messageImageView.setVisibility(View.GONE);
        }
        // The click listener is attached even when the icon is hidden.
        messageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMessaging();
            }
        });
        addToContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewContactButton();
            }
        });
    }
    private void setupToolbar() {
        title = getString(R.string.label_chat_info_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so the home case falls through to the super call, whose
                // result is returned.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public int getBackgroundId() {
        return R.color.bacground_activity_color;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to WebRtcHelper, which is used by the call action.
        WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode, permissions, grantResults);

    }
    private void startMessaging() {

        Contact contact = Contact.get(mPhoneNumber, true);
        CommonUtils.startMessaging(this, contact.getNumber());
    }
    private void addNewContactButton() {

        Contact contact = Contact.get(mPhoneNumber, true);

        // Opens the system contact editor pre-filled with this number, using the contact's device
        // type as the phone type.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mPhoneNumber);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,contact.getDeviceType());


        startActivity(intent);
    }
    /**
     * Collects the phone and email rows of the device Data table whose display_name matches the
     * contact's name with LIKE. Rows from any contact that has the same display name are included.
     * Rows are ordered by the Phone TYPE column.
     */
    private void initDbContact(Contact contact) {
        mListOfContactPhoneNumbers.clear();
        String selection;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String sortOrder = ContactsContract.CommonDataKinds.Phone.TYPE;

        String name = contact.getName();
        selection = "( mimetype=? OR mimetype=?) AND (display_name LIKE ?)";
        String[] selectionArgs = new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(name)};
        String[] projection = null;
        Cursor cursor = SqliteWrapper.query(this, getContentResolver(), uri, projection, selection, selectionArgs, sortOrder);
        String num;
        boolean isEmail;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    Log.d(TAG, "cursor.getCount()" + cursor.getCount());
                    // Phone.NUMBER and Email.ADDRESS both name the data1 column, so this read
                    // returns the number for phone rows and the address for email rows.
                    num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    isEmail = CommonUtils.isValidEmail(num);

                    boolean addNum = true;
                    // The duplicate check compares the raw value, before spaces and dashes are
                    // stripped, against the entries already collected.
                    for (String number : mListOfContactPhoneNumbers) {
                        if (PhoneNumberUtils.compare(number, num)) {
                            addNum = false;
                            break;
                        }
                    }
                    // Spaces and dashes are removed, so "050-123 4567" becomes "0501234567". The
                    // contact's own number is skipped. Phones go to index 0, which puts them ahead
                    // of emails and in reverse cursor order.
                    num = num.replace(" ", "").replace("-", "");
                    if (addNum && !PhoneNumberUtils.compare(contact.getNumber(), num)) {
                        if (isEmail){
                            mListOfContactPhoneNumbers.add(num);
                        } else {
                            mListOfContactPhoneNumbers.add(0, num);

                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Reads the app's own contacts with contact_type 1 or 3 whose local_raw_id is the server id or
     * its negative. For example, server id 42 matches 42 or -42. Sorting by contact_type DESC puts
     * type 3 rows before type 1 rows.
     */
    private void initContact(Contact contact) {
        mListOfContactPhoneNumbers.clear();
        Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;


        String selection = "( contact_type=1 OR contact_type=3) AND (local_raw_id = " + contact.getServerId()
                + " OR local_raw_id = " + (-1L * contact.getServerId()) + ")";


        String sortOrder = "contact_type DESC ,local_raw_id";
        Cursor cursor = SqliteWrapper.query(this, getContentResolver(), uri, null, selection, null, sortOrder);
        int type;
        boolean isGlobalContact = false;

        if (cursor != null && cursor.getCount() > 0) {

            // Look for a global contact row; if none is found, fall back to the first row
            while (cursor.moveToNext() && !cursor.isAfterLast()) {
                // The scan starts before the first row and stops at the first type 1 row. For rows
                // of types [3, 1, 1] it stops at index 1.
                type = cursor.getInt(cursor.getColumnIndex("contact_type"));
                if (type == 1) {
                    isGlobalContact = true;
                    break;
                }
            }

            // No type 1 row was found, so the cursor is rewound to the first row. For rows of
            // types [3, 3] only row 0 is then collected.
            if (cursor.isAfterLast()) {
                cursor.moveToFirst();
            }

            // For a type 1 contact, this collects the found row and every row after it. Otherwise
            // the loop condition is false after the first pass, so only one row is collected.
            do {
                String mobile = cursor.getString(cursor.getColumnIndex("mobile"));

                // Rows without a mobile number contribute their email, which is appended. Mobile
                // numbers go to the front.
                if (TextUtils.isEmpty(mobile)) {
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    mListOfContactPhoneNumbers.add(email);
                } else {
                    mListOfContactPhoneNumbers.add(0, mobile);
                }

            } while ((isGlobalContact) && cursor.moveToNext() && !cursor.isAfterLast());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
        // Registration here is paired with unregistration in onPause, so events are received only
        // while the screen is in the foreground.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SnackBarEvent event){
        // Delivered on the main thread and shows the permission snackbar inside this screen's
        // layout.
        CommonUtils.showSnackBarPermission(this, parentLayout);
    }
}
