/*
 * Shows the details of one contact opened with a "num" extra, and lets the user edit or create it,
 * invite it, and lock its chat. loadFromIntent builds three parallel lists (values, PhoneType,
 * type labels). It fills them from the device Data table in initDbContact or from the app's TM
 * contacts provider in initContact, then falls back to the intent number when they are still
 * empty. The same index in all three lists describes one entry, and invite relies on that
 * alignment to map a dialog choice back to a value. mIsDbContact and mIsTMContact are set while
 * loading and decide which menu items onPrepareOptionsMenu shows, so a reload on CONTACTS_CHANGE
 * is followed by invalidateOptionsMenu.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.SnackBarEvent;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows one contact's name, avatar and numbers or emails, read from the device contacts when
 * mIsDbContact and from the app's TM contacts provider otherwise, with edit/create, invite and
 * lock-chat actions. Reloads on background task CONTACTS_CHANGE.
 */
public class BaseContactDetailsActivity extends ActivityBase {
    private final static String TAG = "ContactDetailActivity";
    private LayoutInflater mLayoutInflater;
    private Contact mContact;
    /**
     * True when details come from the device contacts; on first load it is read from the
     * "isDbContact" extra, on reload from the contact itself.
     */
    private boolean mIsDbContact = false;
    /**
     * Whether the contact uses TeleMessage
     */
    private boolean mIsTMContact = false;
    private TextView mContactNameTextView;
    private TextView mContactInitialsTextView;
    private ImageView mContactAvatarImageView;
    /**
     * Number or email address from the intent's "num" extra; used to look up the contact, as the
     * fallback entry, and for create-contact and lock-chat.
     */
    private String mContactNumber;
    private ListView mContactInfoListView;
    /**
     * Device contact id used by editContact; stays -1 until initDbContact sets it.
     */
    private long mContactId = -1;
    /**
     * These three lists are parallel: index i in each holds the value, its kind and its display
     * label for the same entry.
     */
    private ArrayList<String> mListOfContactPhoneNumbers;
    private ArrayList<PhoneType> mListOfContactPhoneTypes;
    private ArrayList<String> mListOfContactPhoneTypesNames;
    private TextView mContactUsesTeleMessageTextView;
    private Switch lockChatToggleButton;
    protected RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String appType = CommonUtils
                .getAppType(getBaseContext());
        int id = getResources().getIdentifier(
                "AndroidTheme." + skinStyle + "." + appType,
                "style",
                getPackageName());
        // The theme is looked up by the name "AndroidTheme.<skin>.<appType>" and must be applied
        // before setContentView so the inflated layout picks up its attributes.
        setTheme(id);
        setContentView(R.layout.contact_info);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // initResource binds the views and sets mLayoutInflater, which the next line needs.
        initResource();
        RelativeLayout headerForListView = (RelativeLayout) mLayoutInflater.inflate(R.layout.header_contact_info_list, null);

        //ACTION BAR
        try {
            handleActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getIntent() != null) {
            // The header is added before loadFromIntent sets the adapter, because older ListView
            // versions reject addHeaderView after setAdapter.
            mContactInfoListView.addHeaderView(headerForListView);
            loadFromIntent(true);
        } else {
            finish();
        }
        setIsChatLocked();
        setLockChatListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause so events reach this screen only
        // while it is in the foreground; EventBus throws if the same subscriber is registered
        // twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void setIsChatLocked() {
    }

    /**
     * The switch locks or unlocks the conversation with mContactNumber: it wraps the number in a
     * one-entry ContactList, gets the matching Conversation, and passes its thread id, local
     * thread id, the new checked state and the first recipient's number to ThreadsStorage.
     */
    private void setLockChatListener() {
        lockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                List<String> numList = new ArrayList<String>();
                numList.add(mContactNumber);
                ContactList c = ContactList.getByNumbers(numList, true);
                Conversation selectedConv = Conversation.get(BaseContactDetailsActivity.this, c, true, true);
                ThreadsStorage.getInstance(getApplicationContext()).updateLockThread(getApplicationContext(),selectedConv.getThreadId(),selectedConv.getLocalThreadId() ,isChecked,selectedConv.getRecipients().get(0).getNumber());
            }
        });
    }


    /**
     * Rebuilds the screen's data: it resets the three lists, resolves the contact from the "num"
     * extra, fills the lists from the chosen source and installs a fresh adapter. initView is true
     * only on the first call from onCreate.
     */
    private void loadFromIntent(boolean initView) {
        mListOfContactPhoneNumbers = new ArrayList<String>();
        mListOfContactPhoneTypes = new ArrayList<PhoneType>();
        mListOfContactPhoneTypesNames = new ArrayList<String>();
        mContactNumber = getIntent().getStringExtra("num");
        mContact = Contact.get(mContactNumber, false);
        Contact.updateContactAvatar(mContact);


        if (initView) {
            mIsDbContact = getIntent().getBooleanExtra("isDbContact", false);
        } else {
            // On reload the source is decided again from the contact, so a contact that was just
            // saved to the device switches to initDbContact.
            mIsDbContact = mContact.existsInDatabase();
        }

        /* add name/number */
        mContactNameTextView.setText(mContact.getName());
        if (mIsDbContact) {
            initDbContact();
        } else {
            initContact();
        }

        CommonUtils.setLettersAndImage(this,mContact,mContactInitialsTextView,mContactAvatarImageView);

        /**
         * Fall back to the number from the intent when nothing was found
         */
        if (mListOfContactPhoneNumbers.isEmpty()) {
            mListOfContactPhoneTypesNames.add(  Telephony.Mms.isEmailAddress(mContactNumber) ?
                    getString(R.string.email_base_contact_details_activity) : getString(R.string.mobile_base_contact_details_activity));
            mListOfContactPhoneNumbers.add(mContactNumber);
            mListOfContactPhoneTypes.add(Telephony.Mms.isEmailAddress(mContactNumber) ?
                    PhoneType.EMAIL_ADDRESS : PhoneType.PHONE_NUMBER);
        }

        // The adapter gets the values and labels only; the PhoneType list is read just by invite.
        PhoneListAdapter phoneListAdapter = new PhoneListAdapter(this, mListOfContactPhoneNumbers,
                mListOfContactPhoneTypesNames, mContact.getContactType());
        mContactInfoListView.setAdapter(phoneListAdapter);
        phoneListAdapter.notifyDataSetChanged();
        // mIsTMContact was set by initDbContact or initContact earlier in this call.
        if (mIsTMContact) {
            mContactUsesTeleMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Init contact details
     */
    private void initDbContact() {
        // Reads the contact's phone and email rows from ContactsContract.Data, skipping numbers
        // that PhoneNumberUtils treats as equal, and sets mContactId and mIsTMContact along the
        // way. With no rows it uses the contact's own number and person id; with a null cursor the
        // lists stay empty for loadFromIntent's fallback.
        mListOfContactPhoneTypesNames.clear();
        mListOfContactPhoneTypes.clear();
        mListOfContactPhoneNumbers.clear();

        if (mLayoutInflater == null) {
            mLayoutInflater = this.getLayoutInflater();
        }
        Cursor cursor;
        // Reset first because each row can only turn it on.
        mIsTMContact = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String uniqueColumn = ContactsContract.Data.DISPLAY_NAME;
        String nameRestriction = mContact.getName();
        // data2 is the TYPE column for both phone and email rows, so rows come ordered by type
        // code.
        String mArgSortField = "data2";
        // Rows are matched by the contact's id, so only this contact's rows are read.
        String where = "( " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?) AND (" + ContactsContract.Data.CONTACT_ID
                + " = ?)";
        // Arguments in order: phone MIME type, email MIME type, contact id.
        String[] whereVal = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(mContact.getParticipantPersonId())};
        cursor = SqliteWrapper.query(this, getContentResolver(), uri, null, where, whereVal,
                mArgSortField);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    Log.d(TAG, "cursor.getCount()" + cursor.getCount());

                    mContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    // Phone.NUMBER and Email.ADDRESS are both the data1 column, so on email rows
                    // this reads the email address.
                    String phoneNumber = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Any of the contact's numbers marks it as a TeleMessage user
                    mIsTMContact |= TmContacts.getInstance(this).contains(phoneNumber);

                    int phoneNumberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    boolean shouldInsert = true;
                    boolean isMail = CommonUtils.isValidEmail(phoneNumber);
                    // detecting duplicity according to phone numbers
                    for(String phone : mListOfContactPhoneNumbers){
                        // compare ignores formatting, so "555-1234" and "5551234" count as one
                        // number and only the first one read is kept.
                        if (PhoneNumberUtils.compare(phone, phoneNumber)) {
                            shouldInsert = false;
                            break;
                        }
                    }
                    //Inserts phone numbers to the START, e-mails to the end
                    if (shouldInsert)
                        if(isMail){
                            mListOfContactPhoneNumbers.add(phoneNumber);
                            mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                            mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
                        }else{
                            // Each phone goes to index 0, so phones end up ahead of every email
                            // and in reverse cursor order: numbers A, B then email E give B, A, E.
                            mListOfContactPhoneNumbers.add(0, phoneNumber);
                            mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);
                            mListOfContactPhoneTypesNames.add(0,
                                    generatePhoneNumberType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), cursor));
                        }
                } while (cursor.moveToNext());
            } else {
                // A contact with no phone or email rows still shows its own number as a mobile
                // entry.
                long contactId = mContact.getParticipantPersonId();
                String phoneNumber = mContact.getNumber();
                mIsTMContact = TmContacts.getInstance(this).contains(phoneNumber);
                mListOfContactPhoneNumbers.add(phoneNumber);
                mListOfContactPhoneTypes.add(PhoneType.PHONE_NUMBER);
                mListOfContactPhoneTypesNames.add(getString(R.string.mobile_base_contact_details_activity));
                mContactId = contactId;
            }
            cursor.close();
        }
    }

    /**
     * Reads rows from the TM contacts provider whose local_raw_id equals the contact's server id
     * or its negation and whose contact_type is 1 or 3, sorted with type 3 first. If any type-1
     * row exists, every row from the first type-1 row to the end is added; otherwise only the
     * first row is. For example, types 3, 3, 1, 1 add the last two rows, while 3, 3 adds only the
     * first.
     */
    private void initContact() {

        mListOfContactPhoneTypes.clear();
        mListOfContactPhoneNumbers.clear();
        mListOfContactPhoneTypesNames.clear();

        if (mLayoutInflater == null) {
            mLayoutInflater = this.getLayoutInflater();
        }
        Cursor cursor;
        Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;
        String selectionId =
                 "contact_type=1 OR contact_type=3";
        // The server id is concatenated into the SQL so ids stored with either sign match, e.g.
        // server id 42 matches 42 and -42.
        String where =   "( " + selectionId + ")"  +
                " AND (local_raw_id = " + mContact.getServerId() +
                " OR local_raw_id = " + -1L * mContact.getServerId() + ")";

        String mArgSortField = "contact_type DESC ,local_raw_id";

        cursor = SqliteWrapper.query(this, getContentResolver(), uri, null, where, null,
                mArgSortField);
        // Reset first because each added row can only turn it on.
        mIsTMContact = false;
        boolean hasGlobalContact = false;
        if (cursor != null && cursor.getCount() > 0) {
            // The scan stops on the first type-1 row and leaves the cursor there, so the do-while
            // below starts from that row.
            while(cursor.moveToNext() && !cursor.isAfterLast()){
                if(cursor.getInt(cursor.getColumnIndex("contact_type")) == 1){
                    hasGlobalContact = true;
                    break;
                }
            }
            // With no type-1 row the scan ran past the end, so the cursor is rewound and only the
            // first row is added.
            if(cursor.isAfterLast()){
                cursor.moveToFirst();
            }
            do {
                // Any added row with contact_has_application = 1 marks the contact as a
                // TeleMessage user.
                mIsTMContact |= (cursor.getInt(cursor.getColumnIndex("contact_has_application"))==1);
                String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                // A row without a mobile becomes an email entry appended at the end; mobiles go to
                // index 0 so they come before emails.
                if(TextUtils.isEmpty(mobile)) {
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    mListOfContactPhoneNumbers.add(email);
                    mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                    mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
                }else{
                    mListOfContactPhoneNumbers.add(0, mobile);
                    mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);
                    mListOfContactPhoneTypesNames.add(0, getString(R.string.mobile_base_contact_details_activity));
                }
            } while (hasGlobalContact && cursor.moveToNext() && !cursor.isAfterLast());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Init resource
     */
    private void initResource() {
        // mLayoutInflater is also set here so onCreate can inflate the list header right after
        // this call.
        mainLayout=(RelativeLayout)findViewById(R.id.main_layout);
        mContactUsesTeleMessageTextView = (TextView) findViewById(R.id.use_telemessage);
        mContactNameTextView = (TextView) findViewById(R.id.display_name);
        mContactInitialsTextView = (TextView) findViewById(R.id.senderInitials);
        mContactAvatarImageView = (ImageView) findViewById(R.id.avatar);
        mContactInfoListView = (ListView) findViewById(R.id.phone_list);
        lockChatToggleButton=(Switch)findViewById(R.id.lock_chat_toggle_button);
        // The name aligns right in right-to-left locales and left otherwise.
        mContactNameTextView.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);

        if (CommonUtils.isRTL()) {
        }
        if (mLayoutInflater == null) {
            mLayoutInflater = this.getLayoutInflater();
        }

    }

    @Override
    public void handleActionBar() throws Exception {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.contact_info);
        }
        changeBackButtonColor("#000000");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // After invalidateOptionsMenu the menu is inflated afresh, so only one of edit (device
        // contact) or create (other) is made visible each time.
        if (mIsDbContact) {
            menu.findItem(R.id.edit_contact).setVisible(true);
        } else {
            menu.findItem(R.id.create_contact).setVisible(true);
        }
        showInvite(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    protected void showInvite(Menu menu) {
        // Invite is offered only when the contact is not marked as a TeleMessage user.
        menu.findItem(R.id.invite).setVisible(!mIsTMContact);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, marking each selection as handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.edit_contact:
                editContact();
                break;
            case R.id.create_contact:
                addNewContactButton();
                break;
            case R.id.invite:
                invite();
            default:
                break;
        }
        return true;
    }

    /**
     * Add new contact button
     */
    protected void addNewContactButton() {
        // Opens the system insert-contact screen with the number prefilled as a work phone.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mContactNumber);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        String displayName = mContactNameTextView.getText().toString();
        // When the name view shows the number itself, no name is passed, so the number is not
        // saved as the contact's name.
        if (!displayName.equals(mContactNumber)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        }
        startActivity(intent);
    }

    private int getCircleHashBased(String name) {
        // hash % 5 keeps the sign of the hash, so a negative hash gives a negative remainder, e.g.
        // -7 % 5 = -2, which lands in the default branch (green).
        int hash = name.hashCode();
        int hashBackGroundMod = hash % 5;
        int lettersBackground;
        switch (hashBackGroundMod) {
            case 0:
                lettersBackground = R.drawable.contact_infoyellow;
                break;
            case 1:
                lettersBackground = R.drawable.contact_infogreen;
                break;
            case 2:
                lettersBackground = R.drawable.contact_infoorange;
                break;
            case 3:
                lettersBackground = R.drawable.contact_infored;
                break;
            case 4:
                lettersBackground = R.drawable.contact_infopurple;
                break;
            default:
                lettersBackground = R.drawable.contact_infogreen;
                break;
        }
        return  lettersBackground;
    }

    /**
     * edit contact button
     */
    protected void editContact() {
        // The edit item is shown only for device contacts, where initDbContact sets mContactId
        // from the Data rows or the contact's person id.
        Intent i = new Intent(Intent.ACTION_EDIT);
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
        i.setData(contactUri);
        startActivity(i);
    }

    /**
     * Invite the contact button
     */
    private void invite() {

        // toArray fills a separate array, so labelling it below leaves mListOfContactPhoneNumbers
        // holding raw values for sendInvite.
        String[] phoneList = new String[mListOfContactPhoneNumbers.size()];
        mListOfContactPhoneNumbers.toArray(phoneList);

        /**
         * Prefix each entry with its type name
         */
        for (int p = 0; p < mListOfContactPhoneTypes.size(); p++) {
            String phoneType = mListOfContactPhoneTypesNames.get(p);
            phoneList[p] = phoneType + ": " + phoneList[p];
        }

        // With several entries the user picks one; with one, the invite goes straight to it.
        // loadFromIntent's fallback leaves at least one entry, so get(0) exists.
        if (mListOfContactPhoneNumbers.size() > 1) {
            new AlertDialog.Builder(this).setTitle(R.string.invite).setItems(phoneList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the dialog row index, equal to the list index because both keep the
                    // same order.
                    sendInvite(mListOfContactPhoneNumbers.get(which));
                }
            }).show();
        } else {
            sendInvite(mListOfContactPhoneNumbers.get(0));
        }
    }

    /**
     * Sends actual invite
     *
     * @param phoneItem String that holds data on the item we are sending to
     */
    public void sendInvite(String phoneItem) {
        // When onlyIpMessaing holds, the invite leaves the app through an email or SMS chooser;
        // otherwise the contact's in-app conversation opens with the invite text prefilled.
        if(CommonUtils.getInstance(this).onlyIpMessaing()) {
            Intent intent;
            // An email address gets a mailto intent with a subject; any other value gets an smsto
            // intent with sms_body.
            if (Telephony.Mms.isEmailAddress(phoneItem)) {
                Uri uri = Uri.parse("mailto:" + phoneItem);
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{phoneItem});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
            } else {
                Uri uri = Uri.parse("smsto:" + phoneItem);
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", getString(R.string.invite_message));
            }
            // EXTRA_TEXT carries the same text for apps that read it instead of sms_body.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));

            // Request code 10 is matched in onActivityResult.
            this.startActivityForResult(Intent.createChooser(intent, null), 10);
        } else{

            Conversation conv = Conversation.getConversation(BaseContactDetailsActivity.this, phoneItem, true);
            // For a conversation with no messages, a sent IP message with the new_chat text is
            // first written to the SMS provider under the thread id derived from the local thread
            // id.
            if(conv.getMessageCount() == 0){
                Uri.Builder uri = Uri.parse("content://sms/sent").buildUpon();
                CommonUtils.appendIPParameter(uri);

                long id= CommonUtils.revertOffsetID(conv.getLocalThreadId());
                String body = getString(R.string.new_chat);
                long requestTimeStamp = ServerTimeManager.get(BaseContactDetailsActivity.this).getAsyncServerTime();
                //add Ip Message to the sent folder in SMS provider
                Telephony.Sms.addIPMessageToUri(TeleMessageAppBase.getTeleMessageAppContext(),TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),uri.build(), conv.getDisplayNames(),body, null, Long.valueOf(requestTimeStamp), true, false,id,  Integer.valueOf(73),Integer.valueOf(0),0L);
                // The cached conversation is dropped and reloaded by id so the compose screen sees
                // the newly added message.
                conv.removeFromCache();
                Conversation.get(BaseContactDetailsActivity.this, id, true);
            }
            Intent intent = ComposeMessageActivity.createIntent(BaseContactDetailsActivity.this, conv, 206, null);
            intent.putExtra("sms_body", getString(R.string.invite_message));
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pairs with the chooser started with request code 10 in sendInvite; on result 11 the user
        // is asked to try another application.
        if (requestCode == 10 && resultCode == 11) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setMessage(R.string.try_another_application);
            build.setPositiveButton(R.string.yes, null);
            build.show();
        }

    }

    @Override
    public void handleBackgroundEvent(int taskId, Bundle extraData) {
        // refresh of the contact screen
        if (taskId == IActivity.CONTACTS_CHANGE) {
            if (mLayoutInflater == null) {
                mLayoutInflater = this.getLayoutInflater();
            }
            // false makes loadFromIntent decide the source from the contact again;
            // invalidateOptionsMenu then reruns onPrepareOptionsMenu with the new mIsDbContact and
            // mIsTMContact.
            loadFromIntent(false);
            invalidateOptionsMenu();
        }
    }

    /**
     * Maps a Data row's TYPE to a display label: an email value always gets the email label,
     * listed phone types get their own strings, and TYPE_CUSTOM uses the row's LABEL column. A
     * null custom label or an unlisted type such as TYPE_MMS falls back to the mobile label.
     */
    private String generatePhoneNumberType(int phoneType, Cursor cursor) {
        String mobile;

        if(UriDeclarationsMsg.TMMms.isEmailAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))){
            mobile = getString(R.string.email_base_contact_details_activity);
        }else {

            switch (phoneType) {

                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    mobile = getString(R.string.phone_home);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    mobile = getString(R.string.phone_mobile);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    mobile = getString(R.string.phone_work);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    mobile = getString(R.string.phone_fax_work);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    mobile = getString(R.string.phone_fax_home);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    mobile = getString(R.string.phone_pager);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    mobile = getString(R.string.phone_other);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                    if (label != null) {
                        mobile = label;
                    } else {
                        if (UriDeclarationsMsg.TMMms.isEmailAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))) {
                            mobile = getString(R.string.email_base_contact_details_activity);
                        } else {
                            //Default type set to mobile
                            mobile = getString(R.string.mobile_base_contact_details_activity);
                        }
                    }
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                    mobile = getString(R.string.phone_radio);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                    mobile = getString(R.string.phone_main);
                    break;
                default:
                    //Default type set to mobile
                    mobile = getString(R.string.mobile_base_contact_details_activity);
                    break;
            }
        }
        return mobile;
    }
    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    /**
     * Entry kinds kept in mListOfContactPhoneTypes; the int is 0 for email and Phone.TYPE_MOBILE
     * for phones.
     */
    public enum PhoneType {

        EMAIL_ADDRESS(0),
        PHONE_NUMBER(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

        private int mType;

        PhoneType(int type) {
            this.mType = type;
        }

        public int getTypeInt() {
            return mType;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SnackBarEvent event) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result is handed to WebRtcHelper; super is not called.
        WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode, permissions, grantResults);
    }



}
