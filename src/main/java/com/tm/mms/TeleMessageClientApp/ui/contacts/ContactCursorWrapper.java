/*
 * Wraps a phone-number cursor and presents a filtered, deduplicated and optionally reordered view
 * of its rows. The constructor scans every row once. It can keep only rows whose _ID is in a
 * local-contacts id set from TmContacts, and it drops a row when PhoneNumberUtils.compare matches
 * its number to one already kept for the same raw contact id. Surviving underlying positions are
 * stored in contactsWithoutDuplicate, and the move methods translate the wrapper's _position
 * through that list into mCursor. In SORT mode, rows whose raw id is in the set come first, and
 * getTmCount reports how many.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class ContactCursorWrapper extends CursorWrapper {
    /**
     * Numbers already accepted per raw contact id; read only while the constructor scans, to
     * detect duplicates.
     */
    private Hashtable<Long, ArrayList<String>> rawContactides = new Hashtable<>();
    private ArrayList<Integer> sortTMContact;
    protected Cursor mCursor;
    private Set<Long> ids = null;
    /**
     * Index into contactsWithoutDuplicate: -1 is before the first row and getCount() is after the
     * last.
     */
    private int _position;
    /**
     * Underlying cursor positions kept, in the order the wrapper presents them; its size is
     * getCount().
     */
    private ArrayList<Integer> contactsWithoutDuplicate;
    public static final int ALL_CONTACTS = 100;
    public static final int IP_ONLY = 101;
    public static final int SMS_ONLY = 102;
    public static final int SORT = 103;
    private int tmCount = 0;

    public ContactCursorWrapper(Cursor cursor, Context context, int mode) {
        super(cursor);
        // Rewinds so the scan below starts at the first row.
        cursor.moveToPosition(-1);
        Log.d("ContactCursorWrapper", "start ContactCursorWrapper");
        this.mCursor = cursor;
        contactsWithoutDuplicate = new ArrayList<>();
        _position = -1;
        // ids stays null in ALL_CONTACTS mode; each later ids lookup is reached only after a mode
        // check, so it is never read then.
        if (mode == IP_ONLY || mode == SMS_ONLY || mode == SORT) {
            TmContacts tmContacts = TmContacts.getInstance(context);
            if (mode == SORT) {
                // SORT tests raw contact ids, while the filter modes test the _ID column, matching
                // what each check below reads.
                ids = tmContacts.getLocalContactsRawIds();
            } else {
                ids = tmContacts.getLocalContactsIds();
            }
        }
        if (mode == SORT)
            sortTMContact = new ArrayList<>();

        while (mCursor.moveToNext()) {
            Long id = mCursor.getLong(mCursor.getColumnIndex(ContactsContract.Data._ID));
            if (mode == IP_ONLY || mode == SMS_ONLY) {
                if (!ids.contains(id))
                    continue;
            }
            Long rawId = getRawId();
            String phone = getMobileString(cursor);
            // Example: rows 0 (raw 7, "5551234"), 1 (raw 7, "5551234") and 2 (raw 9, "5559876")
            // keep positions [0, 2], so getCount() is 2.
            if (rawContactides.containsKey(rawId)) {
                if (!contactHaveThisNum(rawId, phone)) {
                    ArrayList<String> listToAdd = rawContactides.get(rawId);
                    listToAdd.add(phone);
                    if (mode == SORT && ids.contains(rawId)) {
                        sortTMContact.add(mCursor.getPosition());
                    } else {
                        contactsWithoutDuplicate.add(mCursor.getPosition());
                    }
                }
            } else {
                ArrayList<String> newListToAdd = new ArrayList<String>();
                newListToAdd.add(phone);
                rawContactides.put(rawId, newListToAdd);
                if (mode == SORT && ids.contains(rawId)) {
                    sortTMContact.add(mCursor.getPosition());
                } else {
                    contactsWithoutDuplicate.add(mCursor.getPosition());
                }
            }

        }
        // In sort mode the TM contacts come first, followed by the rest
        if (mode == SORT) {
            // Example: TM positions [3, 5] and others [0, 1] become [3, 5, 0, 1] with tmCount 2.
            tmCount = sortTMContact.size();
            sortTMContact.addAll(contactsWithoutDuplicate);
            contactsWithoutDuplicate = sortTMContact;
        }
        mCursor.moveToFirst();
        Log.d("ContactCursorWrapper", "end ContactCursorWrapper");
    }

    protected String getMobileString(Cursor cursor) {
        return mCursor.getString(cursor.getColumnIndex(Phone.NUMBER));
    }

    protected Long getRawId() {
        return mCursor.getLong(mCursor.getColumnIndex(Phone.RAW_CONTACT_ID));
    }

    public int getTmCount() {
        return tmCount;
    }

    private boolean contactHaveThisNum(Long rawId, String phone) {
        ArrayList<String> phones = rawContactides.get(rawId);
        if (phones.size() > 0) {
            for (String num : phones) {
                if (PhoneNumberUtils.compare(num, phone))
                    return true;
            }
        }
        return false;

    }

    @Override
    public int getCount() {
        return contactsWithoutDuplicate.size();
    }

    @Override
    public int getInt(int columnIndex) {
        // The column getters read mCursor directly, which the move methods have already placed on
        // the mapped row.
        return mCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mCursor.getLong(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return mCursor.getString(columnIndex);
    }

    @Override
    public boolean moveToNext() {
        // Past the end, _position becomes the count and mCursor is moved after its last row, so
        // isAfterLast() reports true.
        if ((contactsWithoutDuplicate.size() > (_position + 1))) {
            _position++;
            return mCursor.moveToPosition(contactsWithoutDuplicate.get(_position));
        } else {
            _position = contactsWithoutDuplicate.size();
            mCursor.moveToLast();
            mCursor.moveToNext();
            return false;
        }

    }

    @Override
    public boolean moveToPrevious() {
        // At position 0 or before, _position becomes -1 and the wrapped cursor is placed before
        // its first row.
        if (_position > 0) {
            _position--;
            return mCursor.moveToPosition(contactsWithoutDuplicate.get(_position));
        } else {
            _position = -1;
            mCursor.moveToFirst();
            mCursor.moveToPrevious();
            return false;
        }

    }

    @Override
    public boolean moveToPosition(int position) {
        // Accepts -1 or an index below getCount(); an index at or beyond the count returns false
        // and leaves the position unchanged.
        if (position == -1) {
            _position = -1;
            mCursor.moveToPosition(-1);
            return true;
        } else if (contactsWithoutDuplicate.size() > position) {
            _position = position;
            mCursor.moveToPosition(contactsWithoutDuplicate.get(position));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAfterLast() {
        // With no kept rows, the wrapper is always treated as after last, whatever mCursor's
        // state.
        if (contactsWithoutDuplicate.size() > 0)
            return mCursor.isAfterLast();
        else
            return true;
    }

    @Override
    public int getPosition() {
        return _position;
    }

    @Override
    public boolean moveToLast() {
        // Returns false for an empty view instead of moving.
        return contactsWithoutDuplicate.size() > 0 && moveToPosition(contactsWithoutDuplicate.size() - 1);
    }

    @Override
    public boolean moveToFirst() {
        _position = 0;
        return moveToPosition(0);

    }

}
