/*
 * Fills a support ActionBar's custom view with a conversation header: the contact name, the avatar
 * circle, a state icon and the back-arrow action. A contact is resolved from a contact URI, phone
 * number or email address through an AsyncQueryHandler. Each public bind call replaces that
 * handler, and onQueryComplete drops results from any older handler, so only the latest lookup
 * paints the header. Phone and email matches chain into a contact-info query on the same handler,
 * which ends in bindContactInfo, setDisplayName, setAvatar and a listener callback. setActionbar
 * and setContactHeaderListener must be called before these paths run, because query results call
 * the listener without a null check.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

public class ContactHeaderWidgetBase implements View.OnClickListener {
    private static final String TAG = "ContactHeaderWidget";

    /**
     * Tokens passed to startQuery and switched on in onQueryComplete to tell which kind of lookup
     * finished.
     */
    private static final int TOKEN_CONTACT_INFO = 0;
    private static final int TOKEN_PHONE_LOOKUP = 1;
    private static final int TOKEN_EMAIL_LOOKUP = 2;
    private static final int TOKEN_PHOTO_QUERY = 3;

    protected static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
        PhoneLookup._ID,
        PhoneLookup.LOOKUP_KEY,
    };
    /**
     * These indexes follow the order of PHONE_LOOKUP_PROJECTION, so reordering that array means
     * updating them too.
     */
    protected static final int PHONE_LOOKUP_CONTACT_ID_COLUMN_INDEX = 0;
    protected static final int PHONE_LOOKUP_CONTACT_LOOKUP_KEY_COLUMN_INDEX = 1;

    protected static final String[] EMAIL_LOOKUP_PROJECTION = new String[] {
        Email.CONTACT_ID,
        Email.LOOKUP_KEY,
    };
    /**
     * These indexes follow the order of EMAIL_LOOKUP_PROJECTION.
     */
    protected static final int EMAIL_LOOKUP_CONTACT_ID_COLUMN_INDEX = 0;
    protected static final int EMAIL_LOOKUP_CONTACT_LOOKUP_KEY_COLUMN_INDEX = 1;

    protected static final String[] CONTACT_LOOKUP_PROJECTION = new String[] {
        Contacts._ID
    };
    protected static final int CONTACT_LOOKUP_ID_COLUMN_INDEX = 0;

    /**
     * Only _ID and DISPLAY_NAME are read back, and their values must match positions 0 and 3 in
     * COLUMNS.
     */
    private interface ContactQuery {
        String[] COLUMNS = new String[] {
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.PHOTO_ID,
                Contacts.DISPLAY_NAME,
                Contacts.STARRED,
                Contacts.CONTACT_PRESENCE,
                Contacts.CONTACT_STATUS,
                Contacts.CONTACT_STATUS_TIMESTAMP,
                Contacts.CONTACT_STATUS_RES_PACKAGE,
                Contacts.CONTACT_STATUS_LABEL
        };

        int _ID                             = 0;
        int DISPLAY_NAME                    = 3;
    }

    /**
     * Stays null until setActionbar is called, and setDisplayName, setAvatar, setAvatarStateIcon
     * and setGroupPic then do nothing.
     */
    protected ActionBar _actionBar = null;
    protected Context _context;
    private String[] mExcludeMimes = null;
    private ContentResolver mContentResolver;
    private Uri mContactUri;
    private ContactHeaderListener mListener;
    private int mNoPhotoResource;
    /**
     * The current handler, replaced on every reset; onQueryComplete compares itself against this
     * field to discard stale results.
     */
    private QueryHandler mQueryHandler;

    /**
     * onContactHeadrChange receives true when the header shows a contact or a bare number, and
     * false when it is cleared or a contact URI matched nothing.
     */
    public interface ContactHeaderListener {
        abstract void onEditModeClick();
        abstract void onCallViewClick();
        abstract void onPhotoClick(View view);
        abstract void onContactHeadrChange(boolean found);
        abstract void onDisplayNameClick(View view);
    }

    public void setContactHeaderListener(ContactHeaderListener listener){
        mListener = listener;
    }

    private void performDisplayNameClick() {
    }

    public ContactHeaderWidgetBase(Context context) {
        this(context, null);
    }

    public ContactHeaderWidgetBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs and defStyle are not read; only the context and its resolver are kept.
     */
    public ContactHeaderWidgetBase(Context context, AttributeSet attrs, int defStyle) {
        _context = context;

        mContentResolver = _context.getContentResolver();

        resetAsyncQueryHandler();
    }

    public void setContactUri(Uri contactUri) {
        setContactUri(contactUri, true);
    }

    /**
     * Only stores the URI and starts no query, and the flag is not read; bindFromContactLookupUri
     * is what loads a contact.
     */
    public void setContactUri(Uri contactUri, boolean sendToFastrack) {
        mContactUri = contactUri;
    }

    /**
     * Sets the name text, after passing it through CommonUtils.supportHebNumberWithPlus. A null
     * name leaves the existing text and click handlers as they are, which is what wipeClean and
     * the no-match contact case rely on. phoneticName is not read.
     */
    @SuppressWarnings("deprecation")
    public void setDisplayName(CharSequence name, CharSequence phoneticName) {

        if(_actionBar != null){

            _actionBar.setDisplayShowCustomEnabled(true);
            // The layout is inflated only on the first call, so later calls update the same views.
            if(_actionBar.getCustomView() == null)
                 _actionBar.setCustomView(R.layout.compose_actionbar_layout_portrait);


            if(name != null){
                String contact = name.toString();
                TextView v = (TextView) _actionBar.getCustomView().findViewById(R.id.actionbar_contact_name);
                v.setText(CommonUtils.supportHebNumberWithPlus(contact));

                // The placeholder title (the localized new-message string, compared
                // case-insensitively) gets no email icon and no name click handler.
                if(!contact.equalsIgnoreCase(_context.getString(R.string.new_message))){
                    if(Telephony.Mms.isEmailAddress(contact)){
                        ImageView avatar = (ImageView)_actionBar.getCustomView().findViewById(R.id.avatar_state_icon);
                        avatar.setVisibility(View.VISIBLE);
                        avatar.setImageResource(R.drawable.email);
                    }


                    RelativeLayout rl = (RelativeLayout)  _actionBar.getCustomView().findViewById(R.id.compose_actionbar_title_layout);
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mListener != null)
                                mListener.onDisplayNameClick(v);
                        }
                    });
                }

             // Rewired on every non-null name, after the custom view is known to exist, which this
             // method requires.
             setArrowAvatarClick();


            }
        }
    }

    /**
     * Reads the ActionBar's custom view directly, so _actionBar must be set and its custom view
     * inflated. When the context is an Activity, a tap returns RESULT_OK with an empty intent and
     * finishes it. From any other context it starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP
     * instead.
     */
    public void setArrowAvatarClick(){
        RelativeLayout rl = (RelativeLayout) _actionBar.getCustomView().findViewById(R.id.arrow_avatar_layout);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(_context instanceof Activity) {
                    Intent i = new Intent();
                    ((Activity)_context).setResult(Activity.RESULT_OK, i);
                    ((Activity) _context).finish();
                }else{
                    Intent intnet = new Intent(_context, MainActivity.class);
                    intnet.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    _context.startActivity(intnet);

                }


            }
        });

    }
    public void setExcludeMimes(String[] excludeMimes) {
        mExcludeMimes = excludeMimes;
    }

    /**
     * Goes through a handler reset, so any lookup still in flight is abandoned.
     */
    public void bindFromContactLookupUri(Uri contactUri) {
        bindFromContactUriInternal(contactUri, true);
    }

    /**
     * resetQueryHandler is false only when chaining from a phone or email result, so the follow-up
     * query runs on the still-current handler and its result is not discarded.
     */
    private void bindFromContactUriInternal(Uri contactUri, boolean resetQueryHandler) {
        mContactUri = contactUri;
        startContactQuery(contactUri, resetQueryHandler);
    }

    /**
     * The address is passed as the cookie so the no-match branch can build a fallback name from
     * it; Uri.encode makes it safe as a path segment.
     */
    public void bindFromEmail(String emailAddress) {
        resetAsyncQueryHandler();
        mQueryHandler.startQuery(TOKEN_EMAIL_LOOKUP, emailAddress,
                Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(emailAddress)),
                EMAIL_LOOKUP_PROJECTION, null, null, null);
    }

    /**
     * The number is the cookie, so when no contact matches it can be shown as the title itself.
     */
    public void bindFromPhoneNumber(String phoneNumber) {
        resetAsyncQueryHandler();
        mQueryHandler.startQuery(TOKEN_PHONE_LOOKUP, phoneNumber,
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                PHONE_LOOKUP_PROJECTION, null, null, null);
    }

    private void startContactQuery(Uri uri, boolean resetQueryHandler) {
        if (resetQueryHandler) {
            resetAsyncQueryHandler();
        }
        mQueryHandler.startQuery(TOKEN_CONTACT_INFO, null, uri, ContactQuery.COLUMNS, null, null,
                null);
    }

    /**
     * Resets the handler first so late results cannot repaint the cleared header. setAvatar("",
     * -1) takes the empty-name branch and hides the avatar circle.
     */
    public void wipeClean() {
        resetAsyncQueryHandler();
        setDisplayName(null, null);
        mListener.onContactHeadrChange(false);
        setAvatar("",-1);
        mContactUri = null;
        mExcludeMimes = null;
    }

    private void resetAsyncQueryHandler() {
        mQueryHandler = new QueryHandler(mContentResolver);
    }

    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            try {
                // Identity check against the field: after any reset, results from this older
                // instance are thrown away.
                if (this != mQueryHandler) {
                    Log.d(TAG, "onQueryComplete: discard result, the query handler is reset!");
                    return; // The completed query has been canceled
                }
                switch (token) {
                    case TOKEN_CONTACT_INFO:
                        // Only the first row is used.
                        if (cursor != null && cursor.moveToFirst()) {
                            bindContactInfo(cursor);
                        } else {
                            // No contact for this Uri: invalid
                            setDisplayName(null, null);
                            mListener.onContactHeadrChange(false);
                        }
                        break;
                    case TOKEN_PHONE_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(PHONE_LOOKUP_CONTACT_ID_COLUMN_INDEX);
                            String lookupKey = cursor
                                    .getString(PHONE_LOOKUP_CONTACT_LOOKUP_KEY_COLUMN_INDEX);
                            Uri contactUri = Contacts.getLookupUri(contactId, lookupKey);
                            // Turns the phone match into a lookup URI and runs a second,
                            // contact-info query to load the name and id.
                            bindFromContactUriInternal(contactUri, false /* not to reset query handler */ );
                        } else {
                            // The phone number is not in contacts: show the number itself
                            String phoneNumber = (String) cookie;
                            // With id -1, setAvatar shows the unknown-contact image unless
                            // CommonUtils.isSystemThread treats the number as a system thread, in
                            // which case it shows the app logo.
                            setDisplayName(phoneNumber, null);
                            mListener.onContactHeadrChange(true);
                            setAvatar(phoneNumber, -1);
                        }
                        break;
                    }
                    case TOKEN_EMAIL_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {
                            long contactId = cursor.getLong(EMAIL_LOOKUP_CONTACT_ID_COLUMN_INDEX);
                            String lookupKey = cursor
                                    .getString(EMAIL_LOOKUP_CONTACT_LOOKUP_KEY_COLUMN_INDEX);

                            Uri contactUri = Contacts.getLookupUri(contactId, lookupKey);
                            bindFromContactUriInternal(contactUri, false /* not to reset query handler */ );
                        } else {
                            // Falls back to the name from the Contact cache for the address and
                            // also sets it as the ActionBar title; this branch neither notifies
                            // the listener nor changes the avatar.
                            Contact contact = Contact.get((String) cookie, true);
                            setDisplayName(contact.getName(), null);

                            if (_actionBar != null)
                                _actionBar.setTitle(contact.getName());
                        }
                        break;
                    }
                }
            } finally {
                // Runs on every path, including discarded results, so each delivered cursor is
                // closed exactly once.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The contact id is passed to setAvatar so the photo can be loaded by id; the display name is
     * also used for initials and the hash-based colour.
     */
    protected void bindContactInfo(final Cursor cursor) {
        String displayName = cursor.getString(ContactQuery.DISPLAY_NAME);
        long id = cursor.getLong(ContactQuery._ID);

        setDisplayName(displayName, displayName);

        mListener.onContactHeadrChange(true);

        setAvatar(displayName, id);

    }

    /**
     * Clicks on the star view are ignored, and clicks on the name go to performDisplayNameClick,
     * whose body is empty.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.star) {
        } else if (v.getId() == R.id.name) {
            performDisplayNameClick();
        }

    }

    /**
     * An id of -1 means there is no contact row. With an id, the contact's photo is shown as a
     * rounded drawable. If there is no photo, two-letter initials are shown over a circle chosen
     * from the name's hash. The initials view is hidden first, so it is visible only in that
     * branch. name must be non-null here, because the -1 branch calls equals on it.
     */
    public void setAvatar(String name,long id) {

        if (_actionBar != null) {
            ImageView v = (ImageView) _actionBar.getCustomView().findViewById(R.id.action_bar_circle);
            v.setVisibility(View.VISIBLE);
            CommonUtils.getInstance(getContext()).ScaleImageViewParams(v,getContext(),39.33f);




            _actionBar.getCustomView().findViewById(R.id.title_initials).setVisibility(View.GONE);
            if(id != -1) {
                BitmapDrawable contact_pic = CommonUtils.getInstance(_context).loadAvatarById(id,getContext());
                if(contact_pic != null){
                    Bitmap b = contact_pic.getBitmap();
                    RoundedDrawable rd = CommonUtils.getInstance(_context).createRoundedDrawable(b);
                    v.setImageDrawable(rd);
                }else{
                    TextView initials = (TextView) _actionBar.getCustomView().findViewById(R.id.title_initials);
                    initials.setText(CommonUtils.getInstance(_context).getTwoLettersName(name));
                    int id_roundedBitmap = CommonUtils.getInstance(_context).getComposeActionBarCircleHashBased(name);
                    initials.setVisibility(View.VISIBLE);
                    v.setImageResource(id_roundedBitmap);
                }
            }else {
                // Without an id: an empty name hides the circle. A name that is not a system
                // thread gets the unknown-contact image. A system-thread name gets the app logo.
                if(name.equals("") || !(CommonUtils.getInstance(_context).isSystemThread(name,_context))){
                    if(!name.equals("")){
                        v.setImageResource(R.drawable.ab_unknown_contact);
                    }else {
                        v.setVisibility(View.INVISIBLE);
                    }
                }else {
                    v.setImageResource(R.drawable.ic_actionbarlogo);
                    TextView initials = (TextView) _actionBar.getCustomView().findViewById(R.id.title_initials);
                    initials.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Conditions are checked in order and the first match wins: group, then broadcast, then a
     * single TM contact (company logo), then a single email recipient or several plain recipients
     * (email icon). Anything else hides the icon. In the last test && binds tighter than ||.
     */
    public void setAvatarStateIcon(Conversation conv) {

        if (_actionBar != null) {
        ImageView stateIcon = (ImageView) _actionBar.getCustomView().findViewById(R.id.avatar_state_icon);

        // A positive group id is taken to mean conv is a ConversationGroup, and the cast throws
        // otherwise. Without a custom picture the group logo is set but visibility is left as it
        // was.
        if(conv.getGroupId() > 0){
            if(((ConversationGroup)conv).haveCustomPicture())
                stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageResource(R.drawable.ic_ab_ssgrop_logo);
        }else if(conv.getBroadcastId() > 0){
            stateIcon.setVisibility(View.INVISIBLE);
        }else if(conv.getRecipients().size() == 1 && CommonUtils.isTmContact(_context,conv.getRecipients().get(0))){
                stateIcon.setVisibility(View.VISIBLE);
                stateIcon.setImageResource(R.drawable.ic_ab_sslogocompany);
        }else if(conv.getRecipients().size() == 1 && conv.getRecipients().get(0).isEmail()
                || (conv.getRecipients().size() > 1 && conv.getGroupId() == 0 && conv.getBroadcastId() == 0)){
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageResource(R.drawable.email);

        }else{
            stateIcon.setVisibility(View.INVISIBLE);
        }

        }
    }

    /**
     * Only a group with a custom picture and a non-null bitmap shows that picture. A broadcast
     * gets the broadcast icon, and every other case gets the generic group-contact icon.
     */
    public void setGroupPic(Conversation conv) {

        if (_actionBar != null) {
            ImageView v = (ImageView) _actionBar.getCustomView().findViewById(R.id.action_bar_circle);
            v.setVisibility(View.VISIBLE);
            CommonUtils.getInstance(getContext()).ScaleImageViewParams(v,getContext(),39.33f);

            if(conv.getGroupId() > 0){
                if(((ConversationGroup)conv).haveCustomPicture()) {
                    android.graphics.Bitmap b = conv.getImage();

                    if(b != null){
                        RoundedDrawable rd = CommonUtils.getInstance(_context).createRoundedDrawable(b);
                        v.setImageDrawable(rd);
                    }else {
                        Drawable dr = getContext().getResources().getDrawable(R.drawable.ic_ab_group_contact);
                        v.setImageDrawable(dr);
                    }
                } else {
                    Drawable dr = getContext().getResources().getDrawable(R.drawable.ic_ab_group_contact);
                    v.setImageDrawable(dr);
                }
            }else if(conv.getBroadcastId() > 0){
                Drawable dr = getContext().getResources().getDrawable(R.drawable.ic_ab_broadcast);
                v.setImageDrawable(dr);
            }else {
                Drawable dr = getContext().getResources().getDrawable(R.drawable.ic_ab_group_contact);
                    v.setImageDrawable(dr);
            }
        }
    }

    /**
     * Must be called before the header methods do anything, since they check this field.
     */
    public void setActionbar(ActionBar actionBar) {
        _actionBar = actionBar;
    }

    public ActionBar getSupportActionBar() {
        return _actionBar;
    }

    public Context getContext(){
        return _context;
    }
}
