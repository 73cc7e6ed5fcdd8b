/*
 * Drives a recipient auto-complete list: runQueryOnBackgroundThread turns the typed text into a
 * cursor, bindView fills each suggestion row, and convertToString turns the picked row into
 * annotated text. Depending on the mode given to the constructor and on CommonUtils settings, rows
 * come from the device contacts provider, the TMAppContentProvider contact and distribution
 * tables, or both. mergaLocalAndServer and arrangLocalDevices rebuild these into one MatrixCursor
 * with the eight PROJECTION_PHONE_IP columns and drop repeated numbers. bindView and
 * convertToString tell row kinds apart by columns alone: a "title" column marks a group, more than
 * two columns a contact, and anything else a distribution list. A picked contact becomes a
 * SpannableStringBuilder carrying name, person_id, label and number annotations plus a status set
 * through CommonUtils.setContactStatus.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactCursorWrapper;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils.ContactStatus;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RecipientsAdapter extends ResourceCursorAdapter {

    /**
     * Column layout of every MatrixCursor built here; rows are filled as Object[8] in exactly this
     * order, and the *_INDEX constants below rely on it. The last two columns are not device
     * provider columns: contact_type holds a ContactData kind and contact_has_application holds
     * the server flag (0 for device rows).
     */
    private static final String[] PROJECTION_PHONE_IP = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            "contact_type",
            "contact_has_application"
    };


    /**
     * Query modes passed to the constructor and kept in state; runQueryOnBackgroundThread and
     * getServerContacts branch on them.
     */
    public static final int ALL_CONTACTS = 100;
    public static final int IP_ONLY = 101;
    public static final int SMS_ONLY = 102;
    /**
     * Set once in the constructor; the default is replaced by the constructor argument, so any int
     * can end up here and anything other than IP_ONLY or SMS_ONLY takes the all-contacts path.
     */
    private int state = ALL_CONTACTS;

    /**
     * Most-contacted first, then case-insensitive name, then phone type; a limit of 50 rows is
     * appended to the ordering text handed to the provider by getDeviceContacts.
     */
    private static final String SORT_ORDER = Phone.TIMES_CONTACTED + " DESC,"
            + Contacts.DISPLAY_NAME + " COLLATE NOCASE," + Phone.TYPE
            + " limit 50";

    private final ContentResolver mContentResolver;
    private final Context mContext;

    /**
     * Singleton looked up in the constructor; mergaLocalAndServer asks it whether a device number
     * is known, to mark the row DEVICE_SYNCED_CONTACT instead of DEVICE_ONLY.
     */
    private TmContacts tmContacts;


    /**
     * Fixed positions matching PROJECTION_PHONE_IP (0 is _ID), used by createContactString and
     * bindView when reading a contact row by index.
     */
    public static final int CONTACT_ID_INDEX = 1;
    public static final int TYPE_INDEX = 2;
    public static final int NUMBER_INDEX = 3;
    public static final int LABEL_INDEX = 4;
    public static final int NAME_INDEX = 5;
    /**
     * True only if the caller asked for distribution lists and SiblingRequestManager.includeGroups
     * was set when this adapter was built; a later change to that flag has no effect on this
     * instance.
     */
    private boolean _needDistribution;

    public RecipientsAdapter(Context context, int state, boolean needDistribution) {
        // Starts with no cursor and auto-requery off; rows only arrive through the filter calling
        // runQueryOnBackgroundThread.
        super(context, R.layout.recipient_filter_item, null, false);
        this.mContext = context;
        mContentResolver = context.getContentResolver();
        tmContacts = TmContacts.getInstance(context);
        this.state = state;
        this._needDistribution = needDistribution && SiblingRequestManager.includeGroups;
    }

    /**
     * Builds the recipient text for a contact row read by the fixed *_INDEX positions, and returns
     * an empty string when the row has no number. The whole text carries name, person_id, label
     * and number annotations, then a status of AUTHORIZED or, when CommonUtils.isTmNumber rejects
     * the number, NOT_AUTHORIZED_ATTACHMENTS.
     */
    public CharSequence createContactString(Cursor cursor) {

        // Extract the name.
        String name = cursor.getString(NAME_INDEX);

        // Extract the phone number.
        int type = cursor.getInt(TYPE_INDEX);
        String number = cursor.getString(NUMBER_INDEX);

        // Extract the label.
        String label = cursor.getString(LABEL_INDEX);
        // Getting a null label to "" before getTypeLabel keeps a null out of the label lookup.
        label = label == null ? "" : label;
        CharSequence displayLabel = Phone.getTypeLabel(mContext.getResources(), type, label);
        // Runs after getTypeLabel, so for type 100 the resource string replaces whatever label the
        // platform produced.
        if (type == 100) {
            displayLabel = ContactsGroupsDataManager.getInstance().getString(R.string.TYPE_DC);

        }
        // Create a formatted name-and-number.
        if (number == null || number.length() == 0) {
            // No number means nothing can be addressed, so the row yields an empty string and none
            // of the annotations are attached.
            number = "";
            return number;

        } else {
            number = number.trim();
            if (!TextUtils.isEmpty(name)) {
                // Commas and semicolons become spaces, so "Smith, Ann; Jr" turns into "Smith Ann
                // Jr"; a name made only of separators trims to empty and then falls back to the
                // number.
                name = name.replace(", ", " ").replace(",", " ")
                        .replace("; ", " ").replace(";", " ").trim();
                if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(number))
                    name = number;

            } else if (!TextUtils.isEmpty(number)) {
                // A contact with no name shows its number as the name, so the annotated text is
                // never empty while the number is present.
                name = number;

            }

            try {
                // Re-decodes the default-charset bytes as UTF-8; on the unlikely encoding failure
                // the name is kept as it was and the trace is printed.
                name = new String(name.getBytes(), "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            SpannableStringBuilder out = new SpannableStringBuilder(name);
            int len = out.length();

            // Every annotation spans the full text, from 0 to len, so a reader can fetch them from
            // any position in the chip.
            if (TextUtils.isEmpty(name)) {
                // compute the span that will encompass the number
                out.setSpan(new Annotation("name", number), 0, len, 33);
            } else {
                // compute the span that will encompass the name
                out.setSpan(new Annotation("name", name), 0, len, 33);
            }

            // Read as a string so the person_id annotation can hold it; rows from the server side
            // carry 0 here.
            String contact_id = cursor.getString(CONTACT_ID_INDEX);
            out.setSpan(new Annotation("person_id", contact_id), 0, len, 33);

            out.setSpan(new Annotation("label", displayLabel.toString()), 0,
                    len, 33);
            out.setSpan(new Annotation("number", number), 0, len, 33);


            // The status is stored on the same span range as the annotations, so the recipient
            // text alone tells whether the number passed CommonUtils.isTmNumber.
            ContactStatus status = CommonUtils.ContactStatus.AUTHORIZED;
            if (!CommonUtils.isTmNumber(mContext, number))
                status = CommonUtils.ContactStatus.NOT_AUTHORIZED_ATTACHMENTS;

            CommonUtils.setContactStatus(out, 0, len, status);
            return out;
        }

    }

    /**
     * Builds the recipient text for a distribution-list row, reading distribution_name and _id by
     * column name because these rows do not follow PROJECTION_PHONE_IP. The list id goes into a
     * globalGroupId annotation and the status is GLOBAL_GROUP, so it can be told apart from a
     * single contact.
     */
    private CharSequence createDistributionString(Cursor cursor) {

        // Extract the name.
        String name = cursor.getString(cursor.getColumnIndex("distribution_name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));


        SpannableStringBuilder out = new SpannableStringBuilder(name);
        int len = out.length();


        // compute the span that will encompass the name
        out.setSpan(new Annotation("name", name), 0, len, 33);


        out.setSpan(new Annotation("globalGroupId", Long.toString(id)), 0, len, 33);

        CommonUtils.setContactStatus(out, 0, len, ContactStatus.GLOBAL_GROUP);

        return out;
    }

    /**
     * Picks how the chosen suggestion is written into the field, using the same column tests as
     * bindView.
     */
    @Override
    public final CharSequence convertToString(Cursor cursor) {
        CharSequence name;
        int groupTitleIndex = cursor
                .getColumnIndex("title");
        boolean isGroup = groupTitleIndex != -1;

        // Use the name or number as the string to return for the
        // AutoCompleteTextView field.
        String groupTitle;

        if (!isGroup) {

            // A MergeCursor reports the columns of whichever sub-cursor the current row comes
            // from, so this test is made row by row: contact rows have eight or more columns,
            // distribution rows fewer.
            if (cursor.getColumnNames().length > 2) {
                return createContactString(cursor);

            } else {
                return createDistributionString(cursor);
            }


        } else {
            groupTitle = cursor.getString(groupTitleIndex);

            // A non-empty group title loses its commas and is re-decoded the same way as contact
            // names; an empty or null title gives "".
            if (groupTitle != null && groupTitle.length() > 0) {
                groupTitle = groupTitle.replace(", ", " ").replace(",", " ");
                try {
                    groupTitle = new String(groupTitle.getBytes(), "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                name = new SpannableString(groupTitle);

                return name;
            } else
                name = "";


        }


        return name;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView contactPhone;
        TextView contactName;
        ImageView contactColor;
        TextView letters;
        ImageView tmIcon;

        // Built fresh on each bind and only used to hand the views to setLettersAndImage.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.contactPhone = contactPhone = (TextView) view
                .findViewById(R.id.contact_group_phone);
        viewHolder.contactName = contactName = (TextView) view
                .findViewById(R.id.contact_group_name);
        viewHolder.contactColor = contactColor = (ImageView) view
                .findViewById(R.id.avatar_color);
        viewHolder.letters = letters = (TextView) view
                .findViewById(R.id.senderInitials2);
        viewHolder.tmIcon = tmIcon = (ImageView) view.findViewById(R.id.conversation_type_icon);


        // In right-to-left layouts both lines are right-aligned, but the phone line is forced
        // left-to-right so numbers such as "+1 555" keep their digit order.
        if (CommonUtils.isRTL()) {
            contactName.setGravity(Gravity.RIGHT);
            contactPhone.setGravity(Gravity.RIGHT);
            contactPhone.setTextDirection(View.TEXT_DIRECTION_LTR);
        } else {
            contactName.setGravity(Gravity.LEFT);
            contactPhone.setGravity(Gravity.LEFT);

        }


        int groupTitleIndex = cursor
                .getColumnIndex("title");
        boolean isGroup = groupTitleIndex != -1;


        String name;

        if (isGroup) {
            name = cursor.getString(groupTitleIndex);
        } else {

            // Contact rows show the phone line; distribution rows hide it, since they have no
            // number.
            if (cursor.getColumnNames().length > 2) {
                // Column 5 is NAME_INDEX, the display name in PROJECTION_PHONE_IP.
                name = cursor.getString(5);
                contactPhone.setVisibility(View.VISIBLE);

            } else {
                name = cursor.getString(cursor.getColumnIndex("distribution_name"));
                contactPhone.setVisibility(View.GONE);
            }
        }
        contactName.setText(name);

        String phoneNum;
        String phoneType;
        // The title set just above is replaced, so group rows always show the fixed "(Group)"
        // text.
        if (isGroup) {
            // Display the group label alone, without a phone number.
            contactName.setText("(Group)");

        } else {


            if (cursor.getColumnNames().length > 2) {
                cursor.getInt(TYPE_INDEX);
                phoneNum = getPhoneNumber(cursor);
                phoneType = generatePhoneNumberType(cursor);
                // For example a mobile entry gives "Mobile: 0501234567", with the text taken from
                // the string resource picked by generatePhoneNumberType.
                String contactTitle = phoneType + ": " + phoneNum;
                // Display the type together with the phone number.
                contactPhone.setText(contactTitle);
                int tmType;
                // Cursors that lack the contact_type column are treated as plain device contacts,
                // which hides the icon.
                if (cursor.getColumnIndex("contact_type") != -1)
                    tmType = cursor.getInt(cursor.getColumnIndex("contact_type"));
                else
                    tmType = ContactData.DEVICE_ONLY;

                // Only DEVICE_SYNCED_CONTACT and SERVER_TM_CONTACT rows (any kind other than these
                // two) get the company icon.
                if (tmType == ContactData.DEVICE_ONLY || tmType == ContactData.SERVER_CONTACT)
                    tmIcon.setVisibility(View.INVISIBLE);
                else {
                    tmIcon.setImageResource(R.drawable.ic_ab_sslogocompany);
                    tmIcon.setVisibility(View.VISIBLE);
                }

                // Checked last so an email address always shows the email icon, whatever
                // contact_type said.
                if (Telephony.Mms.isEmailAddress(phoneNum)) {
                    tmIcon.setVisibility(View.VISIBLE);
                    tmIcon.setImageResource(R.drawable.email);
                }

                // Looks up the cached Contact by the shown number so the avatar or initials match
                // that number.
                Contact c = Contact.get(phoneNum, true);
                setLettersAndImage(c, viewHolder);
            } else {
                // Distribution rows always show the company icon and the fixed initials "GG"
                // instead of an avatar.
                tmIcon.setImageResource(R.drawable.ic_ab_sslogocompany);
                tmIcon.setVisibility(View.VISIBLE);
                letters.setVisibility(View.VISIBLE);
                letters.setText("GG");
            }

        }
    }

    /**
     * Returns the address shown for a row: the NUMBER column when the cursor has one, falling back
     * to LABEL when it is empty; otherwise the server-style mobile column, or email when mobile is
     * empty.
     */
    private String getPhoneNumber(Cursor cursor) {
        String phoneNum;
        if (cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) != -1) {
            phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (TextUtils.isEmpty(phoneNum))
                phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
        } else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile")))) {
            // Only reached for cursors without a NUMBER column, which must then have mobile and
            // email columns.
            phoneNum = cursor.getString(cursor.getColumnIndex("mobile"));
        } else
            phoneNum = cursor.getString(cursor.getColumnIndex("email"));

        return phoneNum;
    }

    /**
     * Maps a row to the text shown before its number. Cursors with a TYPE column go through the
     * email check and then the phone type switch; others are labelled by whether their mobile
     * column is empty. A negative type leaves the result as "".
     */
    private String generatePhoneNumberType(Cursor cursor) {
        String phoneType = "";

        if (cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE) != -1) {
            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            // An email address in NUMBER wins over any type value, since email rows can sit in the
            // same cursor as phones.
            boolean isEmail = UriDeclarationsMsg.TMMms.isEmailAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            if (isEmail)
                phoneType = mContext.getString(R.string.email_base_contact_details_activity);
            else {
                if (type > -1) {
                    switch (type) {
                        // Server rows built by mergaLocalAndServer have type 0 and a null label;
                        // for example a server mobile "+4412345" lands here and gets the
                        // mobile_base_contact_details_activity text.
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                            if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)) == null) {
                                if (UriDeclarationsMsg.TMMms.isEmailAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))))
                                    phoneType = mContext.getString(R.string.email_base_contact_details_activity);
                                else
                                    phoneType = mContext.getString(R.string.mobile_base_contact_details_activity);
                            } else
                                phoneType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            phoneType = mContext.getString(R.string.phone_home);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            phoneType = mContext.getString(R.string.phone_mobile);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            phoneType = mContext.getString(R.string.phone_work);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            phoneType = mContext.getString(R.string.phone_fax_work);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            phoneType = mContext.getString(R.string.phone_fax_home);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                            phoneType = mContext.getString(R.string.phone_pager);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                            phoneType = mContext.getString(R.string.phone_other);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                            phoneType = mContext.getString(R.string.phone_main);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                            phoneType = mContext.getString(R.string.phone_radio);
                            break;
                        // Any type not listed, including values unknown to the platform, is shown
                        // as mobile.
                        default:
                            phoneType = mContext.getString(R.string.mobile_base_contact_details_activity);
                    }
                }
            }
        } else {
            // An empty mobile column means the row stands for an email address.
            if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile"))))
                phoneType = mContext.getString(R.string.email_base_contact_details_activity);
            else
                phoneType = mContext.getString(R.string.phone_mobile);
        }
        return phoneType;
    }

    /**
     * Holds the views of one suggestion row so setLettersAndImage can reach them.
     */
    public class ViewHolder {
        TextView contactPhone;
        TextView contactName;
        ImageView contactColor;
        TextView letters;
        ImageView tmIcon;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint yields no cursor at all, which clears the list.
        if (constraint == null)
            return null;
        String cons = constraint.toString().trim();
        // Doubles single quotes because the text is pasted into SQL LIKE literals below; an
        // apostrophe is outside the usefulAsDigits set, so any text with one, e.g. "O'Neil" to
        // "O''Neil", is escaped.
        if (!usefulAsDigits(cons) && cons.contains("'"))
            cons = cons.replaceAll("'", "''");

        MergeCursor mc = null;
        Cursor retPhoneCursor = null;
        Cursor dist = null;
        Cursor phoneCursor;
        Cursor cursorServer;
        boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(mContext);
        // IP-only applies when asked for in the constructor, or when CommonUtils reports IP-only
        // messaging and the user has no enterprise number.
        boolean isIpOnly = state == IP_ONLY;
        if (!isIpOnly) {
            isIpOnly = CommonUtils.getInstance(mContext).onlyIpMessaing() && !hasEnterpriseNumber;
        }

        // Distribution lists are queried in every mode when enabled, but only appended in the
        // IP-only and all-contacts paths.
        if (_needDistribution) {
            dist = getTMDistribution(cons);
        }

        if (isIpOnly) {
            phoneCursor = getTmContacts(cons);
            cursorServer = getServerContacts(cons);
            if (cursorServer != null) {
                if (phoneCursor == null)
                    phoneCursor = cursorServer;
                else {
                    // Merged with onlyIP true, so raw-contact duplicate tracking is skipped; both
                    // inputs are closed because only the merged copy is kept.
                    Cursor merged = mergaLocalAndServer(phoneCursor, cursorServer, true, cons);
                    phoneCursor.close();
                    phoneCursor = merged;
                    cursorServer.close();
                }
            }

            // Distribution rows go after the contact rows; without them phoneCursor itself is
            // returned by the final selection.
            if (dist != null)
                mc = new MergeCursor(new Cursor[]{phoneCursor, dist});
        } else {
            if (state == SMS_ONLY) {
                phoneCursor = getSmsContacts(cons, true);
                if (phoneCursor != null) {
                    // SMS mode has no server source; the device rows are rebuilt to drop repeated
                    // numbers of one raw contact, and the wrapper is closed.
                    Cursor arranged = arrangLocalDevices(phoneCursor);
                    phoneCursor.close();
                    phoneCursor = arranged;
                }

            } else {
                // Email rows are loaded from the device only when there is no enterprise number.
                phoneCursor = getDeviceContacts(cons, !hasEnterpriseNumber);
                cursorServer = getServerContacts(cons);
                if (cursorServer != null) {
                    if (phoneCursor == null)
                        phoneCursor = cursorServer;
                    else {
                        // Unlike the IP-only path, phoneCursor stays open here because the final
                        // selection may still fall back to it.
                        retPhoneCursor = mergaLocalAndServer(phoneCursor, cursorServer, false, cons);
                        cursorServer.close();
                    }
                }

                // The merged cursor is preferred over the raw device cursor; once it is wrapped,
                // the device cursor is no longer needed.
                if (dist != null) {
                    mc = new MergeCursor(new Cursor[]{retPhoneCursor != null ? retPhoneCursor : phoneCursor, dist});
                    if (retPhoneCursor != null)
                        phoneCursor.close();
                }

            }
        }
        if (mc != null) {
            retPhoneCursor = mc;
        } else if (retPhoneCursor == null || retPhoneCursor.getCount() == 0) {
            // An empty or missing merge result falls back to the raw device cursor, e.g. when the
            // server query matched nothing.
            retPhoneCursor = phoneCursor;
        } else if (phoneCursor != null)
            phoneCursor.close();

        return retPhoneCursor;
    }


    /**
     * True when every character is a digit, a letter A-Z or a-z, or one of space - ( ) . + # *; an
     * empty string gives true.
     */
    private boolean usefulAsDigits(CharSequence cons) {
        int len = cons.length();
        for (int i = 0; i < len; i++) {
            char c = cons.charAt(i);
            if ((c < '0' || c > '9') && (c != ' ') && (c != '-') &&
                    (c != '(') && (c != ')') && (c != '.') &&
                    (c != '+') && (c != '#') && (c != '*') &&
                    (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Caps merged output only while a filter is typed: loops stop once more than 400 rows exist,
     * so an empty filter is never capped.
     */
    protected boolean limitResults(String filterString, int currentQueriedNumber) {
        return !TextUtils.isEmpty(filterString) && currentQueriedNumber > 400;
    }

    /**
     * Combines device rows and server rows into one MatrixCursor. A first pass records device
     * numbers and, unless onlyIP, an empty list per raw contact; a second pass merges the two
     * cursors by comparing display names, emitting the smaller side first. Leftover rows of either
     * cursor are then appended. Both input cursors must be sorted by name for the merge order to
     * hold, and both are left for the caller to close.
     */
    private Cursor mergaLocalAndServer(Cursor cursorNative, Cursor cursorServer, boolean onlyIP, String filter) {
        MatrixCursor retCursor = new MatrixCursor(PROJECTION_PHONE_IP);

        Object[] rowObject = null;

        // Per raw contact, the numbers already emitted; used to drop a second entry of the same
        // number on one raw contact. Not kept when onlyIP.
        Hashtable<Long, ArrayList<String>> rawContactNumbers;
        if (!onlyIP)
            rawContactNumbers = new Hashtable<>();
        else
            rawContactNumbers = null;
        // Device numbers, each kept once as judged by PhoneNumberUtils.compare; server mobiles
        // matching one of them are skipped, so a person on both sides appears once.
        List<String> seenNumbers = new ArrayList<>();

        while (cursorNative.moveToNext()) {

            PhoneNumberUtils.formatNumber(cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER)));

            String numberStr = cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER));
            boolean allowAdd = true;
            if (!seenNumbers.isEmpty()) {
                for (String innerNum : seenNumbers) {
                    if (PhoneNumberUtils.compare(innerNum, numberStr)) {
                        allowAdd = false;
                        break;
                    }
                }
            }
            if (allowAdd)
                seenNumbers.add(cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER)));

            if (!onlyIP) {
                Long key = cursorNative.getLong(cursorNative.getColumnIndex(Phone.RAW_CONTACT_ID));

                if (!rawContactNumbers.containsKey(key)) {
                    ArrayList<String> valObject = new ArrayList<>();
                    rawContactNumbers.put(key, valObject);

                }
            }
        }

        // The first pass left the native cursor after its last row, so both cursors are rewound
        // before the merge.
        cursorNative.moveToFirst();
        cursorServer.moveToFirst();
        ArrayList<String> dc;
        String nameDevice;
        String nameServer;
        // Runs while both cursors have rows; the first one to run out leaves the rest to the two
        // tail loops below.
        while (!limitResults(filter, retCursor.getCount()) && (!cursorNative.isAfterLast() && !cursorServer.isAfterLast())) {

            nameDevice = cursorNative.getString(cursorNative.getColumnIndex(Phone.DISPLAY_NAME));
            nameServer = CommonUtils.getServerDisplayName(cursorServer);

            // String.compareTo is case sensitive and ties go to the device side; e.g. device
            // "Ann", "Dan" and server "Bob" give Ann, Bob, then Dan from the tail loop.
            if (nameDevice.compareTo(nameServer) <= 0) {
                Long key = cursorNative.getLong(cursorNative.getColumnIndex(Phone.RAW_CONTACT_ID));
                if (!onlyIP)
                    dc = rawContactNumbers.get(key);
                else
                    dc = null;


                String number = cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER));

                // With onlyIP the raw-contact check is skipped by short-circuit, so the null dc is
                // never passed to isExsit. The user's own number is dropped except inside
                // ComposeMessageActivityBase.
                if ((onlyIP || !isExsit(dc, number)) && !TextUtils.isEmpty(number)
                        && (!CommonUtils.isEqualToMyNum(number) || mContext instanceof ComposeMessageActivityBase)) {

                    rowObject = new Object[8];
                    rowObject[0] = cursorNative.getLong(cursorNative.getColumnIndex(Phone._ID));
                    rowObject[1] = cursorNative.getLong(cursorNative.getColumnIndex(Phone.CONTACT_ID));
                    rowObject[2] = cursorNative.getLong(cursorNative.getColumnIndex(Phone.TYPE));
                    rowObject[3] = number;
                    rowObject[4] = cursorNative.getString(cursorNative.getColumnIndex(Phone.LABEL));
                    rowObject[5] = nameDevice;
                    // DEVICE_SYNCED_CONTACT when tmContacts knows this number, else DEVICE_ONLY;
                    // bindView shows the company icon only for the synced kind.
                    rowObject[6] = tmContacts.contains(cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER))) ? ContactData.DEVICE_SYNCED_CONTACT : ContactData.DEVICE_ONLY;
                    rowObject[7] = 0;

                    // Recording the number stops a later row of the same raw contact with a
                    // matching number from being added.
                    if (!onlyIP) {
                        dc.add(number);
                    }

                } else {
                    rowObject = null;
                }
                cursorNative.moveToNext();

            } else {
                String number = cursorServer.getString(cursorServer.getColumnIndex("mobile"));
                if (!TextUtils.isEmpty(number))
                    if (!CommonUtils.isListOfPhonesContainsNumber(seenNumbers, number)) {
                        // contact_has_application above zero marks a server contact using the app;
                        // the raw value is also copied into column 7.
                        boolean hasTm = cursorServer.getInt(cursorServer.getColumnIndex("contact_has_application")) > 0;

                        rowObject = new Object[8];
                        rowObject[0] = cursorServer.getLong(cursorServer.getColumnIndex(Phone._ID));
                        rowObject[1] = 0; //contact_id
                        rowObject[2] = 0; //Tp
                        rowObject[3] = number;
                        rowObject[4] = null; //Label
                        rowObject[5] = nameServer;
                        rowObject[6] = hasTm ? ContactData.SERVER_TM_CONTACT : ContactData.SERVER_CONTACT;
                        rowObject[7] = cursorServer.getInt(cursorServer.getColumnIndex("contact_has_application"));

                        retCursor.addRow(rowObject); //*** In this case we will add the row in the current loop because the next while cycle will change the value of the rowObject

                        rowObject = null;
                    }

                // A server contact with an email produces a second row of its own, typed
                // DEVICE_ONLY and added after the mobile row.
                number = cursorServer.getString(cursorServer.getColumnIndex("email"));

                if (!TextUtils.isEmpty(number)) {
                    rowObject = new Object[8];
                    rowObject[0] = cursorServer.getLong(cursorServer.getColumnIndex(Phone._ID));
                    rowObject[1] = 0; //contact_id
                    rowObject[2] = 0; //Tp
                    rowObject[3] = number;
                    rowObject[4] = null; //Label
                    rowObject[5] = nameServer;
                    rowObject[6] = ContactData.DEVICE_ONLY;
                    rowObject[7] = 0;

                }


                cursorServer.moveToNext();
            }

            // Device rows and server email rows are added here, once per iteration; rowObject is
            // reset so a skipped row cannot add the previous one again.
            if (rowObject != null)
                retCursor.addRow(rowObject);
            rowObject = null;
        }

        // Numbers met in this tail loop, compared with PhoneNumberUtils.compare, so each remaining
        // device number is emitted at most once.
        List<String> other = new ArrayList<>();
        while (!limitResults(filter, retCursor.getCount()) && !cursorNative.isAfterLast()) {
            Long key = cursorNative.getLong(cursorNative.getColumnIndex(Phone.RAW_CONTACT_ID));
            if (!onlyIP)
                dc = rawContactNumbers.get(key);
            else
                dc = null;

            String number = cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER));
            boolean allowAdd = true;
            // Once this list has an entry, an empty number also clears allowAdd, so rows without a
            // number are skipped.
            for (String s : other) {
                if (TextUtils.isEmpty(number) || PhoneNumberUtils.compare(s, number)) {
                    allowAdd = false;
                    break;
                }
            }
            if (allowAdd) {
                other.add(number);
                // Same rules as the merge loop: no repeat within a raw contact unless onlyIP, and
                // no own number outside ComposeMessageActivityBase.
                if ((onlyIP || !isExsit(dc, number)) && (!CommonUtils.isEqualToMyNum(number) || mContext instanceof ComposeMessageActivityBase)) {

                    rowObject = new Object[8];
                    rowObject[0] = cursorNative.getLong(cursorNative.getColumnIndex(Phone._ID));
                    rowObject[1] = cursorNative.getLong(cursorNative.getColumnIndex(Phone.CONTACT_ID));
                    rowObject[2] = cursorNative.getLong(cursorNative.getColumnIndex(Phone.TYPE));
                    rowObject[3] = number;
                    rowObject[4] = cursorNative.getString(cursorNative.getColumnIndex(Phone.LABEL));
                    rowObject[5] = cursorNative.getString(cursorNative.getColumnIndex(Phone.DISPLAY_NAME));
                    rowObject[6] = tmContacts.contains(cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER))) ? ContactData.DEVICE_SYNCED_CONTACT : ContactData.DEVICE_ONLY;
                    rowObject[7] = 0;


                    if (!onlyIP) {
                        dc.add(number);
                    }

                } else {
                    rowObject = null;
                }

            }
            cursorNative.moveToNext();

            if (rowObject != null) {
                retCursor.addRow(rowObject);

            }
            rowObject = null;
        }

        // Remaining server rows; here the user's own mobile is always dropped, and mobiles already
        // seen among device numbers are skipped.
        while (!limitResults(filter, retCursor.getCount())) {
            if (cursorServer.isAfterLast()) {
                break;
            }

            String number = cursorServer.getString(cursorServer.getColumnIndex("mobile"));
            if (!TextUtils.isEmpty(number) && !CommonUtils.isEqualToMyNum(number))
                if (!CommonUtils.isListOfPhonesContainsNumber(seenNumbers, number)) {

                    boolean hasTm = cursorServer.getInt(cursorServer.getColumnIndex("contact_has_application")) > 0;

                    rowObject = new Object[8];
                    rowObject[0] = cursorServer.getLong(cursorServer.getColumnIndex(Phone._ID));
                    rowObject[1] = 0; //contact_id
                    rowObject[2] = 0; //Tp
                    rowObject[3] = number;
                    rowObject[4] = null; //Label
                    rowObject[5] = CommonUtils.getServerDisplayName(cursorServer);
                    rowObject[6] = hasTm ? ContactData.SERVER_TM_CONTACT : ContactData.SERVER_CONTACT;
                    rowObject[7] = cursorServer.getInt(cursorServer.getColumnIndex("contact_has_application"));

                    retCursor.addRow(rowObject); //*** In this case we will add the row in the current loop because the next while cycle will change the value of the rowObject

                    rowObject = null;
                }


            // As in the merge loop, an email gives its own DEVICE_ONLY row, added after the mobile
            // row.
            number = cursorServer.getString(cursorServer.getColumnIndex("email"));
            if (!TextUtils.isEmpty(number)) {

                rowObject = new Object[8];
                rowObject[0] = cursorServer.getLong(cursorServer.getColumnIndex(Phone._ID));
                rowObject[1] = 0; //contact_id
                rowObject[2] = 0; //Tp
                rowObject[3] = number;
                rowObject[4] = null; //Label
                rowObject[5] = CommonUtils.getServerDisplayName(cursorServer);
                rowObject[6] = ContactData.DEVICE_ONLY;
                rowObject[7] = 0;

            }
            cursorServer.moveToNext();

            if (rowObject != null) {
                retCursor.addRow(rowObject);

            }
            rowObject = null;
        }

        return retCursor;
    }

    /**
     * True when any stored number matches by PhoneNumberUtils.compare, e.g. "555-1234" against
     * "5551234"; an empty list gives false. dc must not be null.
     */
    private boolean isExsit(ArrayList<String> dc, String number) {
        for (String phone : dc) {
            if (PhoneNumberUtils.compare(phone, number))
                return true;
        }
        return false;
    }

    /**
     * Queries the device contacts Data table for phone rows, plus email rows when loadMail,
     * matching the typed text. Returns null when READ_CONTACTS is not granted on API 23 or later,
     * so callers must handle a null cursor.
     */
    private Cursor getDeviceContacts(String cons, boolean loadMail) {
        Cursor curPhones = null;
        if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri uriPhones = Data.CONTENT_URI;


            // Each piece leaves its last LIKE literal open and the next piece closes it with "%'";
            // for "jo" without mail the tail reads LABEL LIKE 'jo%'). The "% jo%" pattern matches
            // a word start inside the name, such as "Mary Jones".
            StringBuilder sArg = new StringBuilder();
            sArg.append(" AND (" + Phone.DISPLAY_NAME + " LIKE '" + cons
                    + "%'" + " OR " + Phone.DISPLAY_NAME + " LIKE '% " + cons
                    + "%'" + " OR " + Phone.NUMBER + " LIKE '" + cons + "%"
                    + "' OR " + Phone.LABEL + " LIKE '" + cons);
            // Email rows store the address in NUMBER's column, so the extra patterns match an
            // address prefix, a domain after "@", and data4.
            if (loadMail) {
                sArg.append("%' OR " + Phone.NUMBER + " LIKE '" + cons
                        + "%' OR " + Phone.NUMBER + " LIKE '%@" + cons
                        + "%' OR data4 LIKE '" + cons);
            }
            sArg.append("%')");

            String selection = sArg.toString();

            String[] selectionArgs;
            if (loadMail) {
                // The number of MIME type placeholders must equal the number of selection
                // arguments, two with mail and one without.
                selectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE};
                selection = "( " + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?)" + selection;

            } else {
                selectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE};
                selection = "( " + Data.MIMETYPE + "=?)" + selection;
            }
            // A null projection returns every Data column, which is why later code looks columns
            // up by name rather than by index.
            curPhones =
                    mContentResolver.query(uriPhones, null, selection, selectionArgs, SORT_ORDER);
        }
        return curPhones;

    }

    /**
     * Device contacts wrapped by ContactCursorWrapper in SMS_ONLY mode; null when the device query
     * is refused.
     */
    private Cursor getSmsContacts(String cons, boolean loadMail) {
        Cursor curPhones = getDeviceContacts(cons, loadMail);
        if (curPhones != null) {
            curPhones = new ContactCursorWrapper(curPhones, mContext, SMS_ONLY);
        }
        return curPhones;

    }

    /**
     * Phone-only device query with the same name, number and label patterns as getDeviceContacts,
     * sorted by display name and capped at 50, wrapped in IP_ONLY mode using the application
     * context. Returns null without READ_CONTACTS on API 23 or later.
     */
    private Cursor getTmContacts(String cons) {
        ContactCursorWrapper retCursor = null;
        if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri uriPhones =
                    ContactsContract.Data.CONTENT_URI;

            String selection = " AND (" + Phone.DISPLAY_NAME + " LIKE '" + cons
                    + "%'" + " OR " + Phone.DISPLAY_NAME + " LIKE '% " + cons
                    + "%'" + " OR " + Phone.NUMBER + " LIKE '" + cons + "%"
                    + "' OR " + Phone.LABEL + " LIKE '" + cons + "%')";
            String[] selectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE};
            selection = "( " + Data.MIMETYPE + "=? )" + selection;


            Cursor curPhones =
                    mContentResolver.query(uriPhones, null, selection, selectionArgs, "display_name limit 50");
            retCursor = new ContactCursorWrapper(curPhones, TeleMessageAppBase.getTeleMessageAppContext(), IP_ONLY);
        }
        return retCursor;

    }

    /**
     * Distribution lists whose name contains the typed text, sorted by name and capped at 50; the
     * constraint is inserted into each LIKE literal, so its quotes must already be doubled.
     */
    private Cursor getTMDistribution(String cons) {
        String selection;
        Cursor cursor;
        Uri uriPhones = TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI;

        selection = "distribution_name LIKE '"
                + cons
                + "%' OR distribution_name LIKE '% "
                + cons
                + "%' OR distribution_name LIKE '"
                + cons
                + "%' OR distribution_name LIKE '%" + cons + "%' ";

        cursor = mContentResolver.query(uriPhones, null, selection + "", null, "distribution_name ASC limit 50");
        return cursor;
    }

    /**
     * Queries the app's contacts table, always restricted to contact_type=1. An empty filter
     * returns all such rows; otherwise name and mobile patterns apply, with extra conditions per
     * mode. Sorted by first and last name, at most 50 rows.
     */
    private Cursor getServerContacts(String cons) {
        Uri serverUri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;

        String selection;
        if (TextUtils.isEmpty(cons)) {
            selection = "contact_type=1";
        } else {
            // This IP-only test, unlike the one in runQueryOnBackgroundThread, ignores the
            // enterprise number.
            boolean hasIPnumber = CommonUtils.hasEnterpriseNumber(mContext);
            boolean isIpOnly = state == IP_ONLY;
            if (!isIpOnly) {
                isIpOnly = CommonUtils.getInstance(mContext).onlyIpMessaing();
            }
            StringBuilder sArg = new StringBuilder();
            sArg.append("contact_type=1 AND"
                    + " (display_name LIKE '" + cons + "%'"
                    + " OR display_name LIKE '% " + cons + "%'"
                    + " OR mobile LIKE '" + cons + "%" + "'"
                    + " OR mobile LIKE '%" + cons + "%' ");
            // Closes the OR group and requires a non-empty mobile, so IP-only results never come
            // from email alone.
            if (isIpOnly) {
                sArg.append(" ) AND (mobile IS NOT NULL AND mobile <> '' )");
                // Users with an enterprise number outside explicit IP_ONLY mode also see server
                // contacts without the app.
                if (!hasIPnumber || state == IP_ONLY)
                    sArg.append(" AND contact_has_application == 1");
            } else {
                // The email patterns join the same OR group and its closing parenthesis ends it,
                // matching an address prefix or a domain after "@".
                sArg.append(" OR email LIKE '" + cons + "%"
                        + "' OR email LIKE '%@" + cons + "%')");
            }

            selection = sArg.toString();
        }

        return mContentResolver.query(serverUri, null, selection, null, "first_name ASC ,last_name ASC limit 50");
    }

    /**
     * Chooses the row's avatar: a stored contact shows its photo rounded, or initials on a
     * name-based colour circle when it has no photo; an unknown contact shows the system logo,
     * initials, or a generic user icon.
     */
    private void setLettersAndImage(Contact c, ViewHolder viewHolder) {
        if (c.existsInDatabase()) {
            Drawable drawable = c.getAvatar(null);
            // Without a photo the initials and colour both come from the name, so a given name
            // always gets the same circle.
            if (drawable == null) {
                viewHolder.letters.setVisibility(View.VISIBLE);
                viewHolder.letters.setText(CommonUtils.getInstance(mContext).getTwoLettersName(c.getName()));
                int resource = InfoListActivity.getCircleHashBased(c.getName());
                viewHolder.contactColor.setImageResource(resource);
            } else {
                viewHolder.letters.setVisibility(View.INVISIBLE);
                // The photo is reloaded by person id rather than using the drawable just checked;
                // if rounding yields null the colour circle is used.
                BitmapDrawable bitmapDrawable = CommonUtils.getInstance(mContext).loadAvatarById(c.getParticipantPersonId(), mContext);
                RoundedDrawable roundedDrawable = CommonUtils.getInstance(mContext).createRoundedDrawable(bitmapDrawable.getBitmap());
                if (roundedDrawable != null) {
                    viewHolder.contactColor.setImageDrawable(roundedDrawable);
                } else {
                    int resource = InfoListActivity.getCircleHashBased(c.getName());
                    viewHolder.contactColor.setImageResource(resource);
                }
            }

        } else {
            // System threads get the logo before any name test.
            if (CommonUtils.getInstance(mContext).isSystemThread(c.getNumber(), mContext)) {
                viewHolder.letters.setVisibility(View.INVISIBLE);
                viewHolder.contactColor.setImageResource(R.drawable.button_infocontact_logo);
            } else if (!c.getName().startsWith("+") && !Character.isDigit(c.getName().charAt(0))) {
                // Names not starting with "+" or a digit get initials, e.g. "Dana Levi"; a name
                // like "+15551234" falls to the user icon.
                viewHolder.letters.setVisibility(View.VISIBLE);
                viewHolder.letters.setText(CommonUtils.getInstance(mContext).getTwoLettersName(c.getName()));
                int resource = InfoListActivity.getCircleHashBased(c.getName());
                viewHolder.contactColor.setImageResource(resource);
            } else {
                viewHolder.letters.setVisibility(View.INVISIBLE);
                viewHolder.contactColor.setImageResource(R.drawable.button_infocontact_user);
            }
        }
    }

    /**
     * Reshapes device rows into PROJECTION_PHONE_IP order, keeping one row per number within each
     * raw contact. A first pass creates an empty list per RAW_CONTACT_ID; the second pass adds a
     * row unless that raw contact already emitted a matching number. The input cursor is left open
     * for the caller.
     */
    private Cursor arrangLocalDevices(Cursor cursorNative) {
        MatrixCursor retCursor = new MatrixCursor(PROJECTION_PHONE_IP);

        Object[] rowObject;

        Hashtable<Long, ArrayList<String>> rawContactNumbers = new Hashtable<>();
        List<String> seenNumbers = new ArrayList<>();

        // Besides keys for rawContactNumbers, this pass fills seenNumbers.
        while (cursorNative.moveToNext()) {

            PhoneNumberUtils.formatNumber(cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER)));
            seenNumbers.add(cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER)));
            Long key = cursorNative.getLong(cursorNative.getColumnIndex(Phone.RAW_CONTACT_ID));

            if (!rawContactNumbers.containsKey(key)) {
                ArrayList<String> valObject = new ArrayList<>();
                rawContactNumbers.put(key, valObject);

            }

        }

        // The first pass left the cursor after its last row, so it is rewound before building the
        // output.
        cursorNative.moveToFirst();
        ArrayList<String> dc;
        while (!cursorNative.isAfterLast()) {

            Long key = cursorNative.getLong(cursorNative.getColumnIndex(Phone.RAW_CONTACT_ID));
            dc = rawContactNumbers.get(key);


            String number = cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER));


            // For example raw contact 7 holding "555-1234" and "5551234" keeps only the first,
            // since PhoneNumberUtils.compare treats them as equal.
            if (!isExsit(dc, number)) {
                // one value per projection column
                rowObject = new Object[8];

                rowObject[0] = cursorNative.getLong(cursorNative.getColumnIndex(Phone._ID));
                rowObject[1] = cursorNative.getLong(cursorNative.getColumnIndex(Phone.CONTACT_ID));
                rowObject[2] = cursorNative.getLong(cursorNative.getColumnIndex(Phone.TYPE));
                rowObject[3] = number;
                rowObject[4] = cursorNative.getString(cursorNative.getColumnIndex(Phone.LABEL));
                rowObject[5] = cursorNative.getString(cursorNative.getColumnIndex(Phone.DISPLAY_NAME));
                // Here the kind comes from CommonUtils.isTmNumber rather than tmContacts, as in
                // createContactString.
                rowObject[6] = CommonUtils.isTmNumber(mContext, cursorNative.getString(cursorNative.getColumnIndex(Phone.NUMBER)))
                        ? ContactData.DEVICE_SYNCED_CONTACT : ContactData.DEVICE_ONLY;
                rowObject[7] = 0;



                // Recording the number makes isExsit reject later duplicates of this raw contact.
                dc.add(number);

            } else {
                rowObject = null;
            }
            if (rowObject != null)
                retCursor.addRow(rowObject);
            rowObject = null;
            cursorNative.moveToNext();
        }

        return retCursor;
    }
}
