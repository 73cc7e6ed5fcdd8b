/*
 * Filters a contacts cursor down to one row per contact, where rows whose local_raw_id values
 * differ only in sign count as the same contact. The constructor scans every row once and records
 * the position of the first row for each absolute id. All navigation then steps through that
 * position list, mapping each virtual position to an underlying one. getCount, getPosition and
 * isAfterLast report on the filtered view, while column reads come from the wrapped cursor's
 * current row.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

public class CompanyCursorWrapper extends CursorWrapper {

    /**
     * Used as a set of absolute ids already seen.
     */
    private Hashtable<Long, Long> hash = new Hashtable<Long, Long>();
    protected Cursor mCursor;
    /**
     * Underlying positions of the kept rows in ascending order; the index in this list is the
     * virtual position.
     */
    private ArrayList<Integer> contactsWithoutDuplicate;
    /**
     * Virtual position: -1 before the first row and getCount() after the last.
     */
    private int _position;
    public CompanyCursorWrapper(Cursor cursor) {
        super(cursor);
        cursor.moveToPosition(-1);
        mCursor = cursor;
        contactsWithoutDuplicate = new ArrayList<Integer>();
        _position = -1;
        // keep only the first row of each contact, matching ids regardless of sign
        while(mCursor.moveToNext()){
            Long x = mCursor.getLong(mCursor.getColumnIndex("local_raw_id"));
            x = Math.abs(x);
            if(hash.get(x) == null){
                hash.put(x, x);
                contactsWithoutDuplicate.add(mCursor.getPosition());
            }
        }
        mCursor.moveToFirst();
    }

    protected String getMobileString(Cursor cursor) {
        // The column index comes from the passed cursor, the value from the wrapped one.
        return mCursor.getString(cursor.getColumnIndex("mobile"));
    }

    protected Long getRawId(){
        return mCursor.getLong(mCursor.getColumnIndex("_id"));
    }

    @Override
    public int getCount(){
        return contactsWithoutDuplicate.size();
    }

    @Override
    public int getInt(int column){
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column){
        return mCursor.getLong(column);
    }

    @Override
    public String getString(int column){
        return mCursor.getString(column);
    }


    @Override
    public boolean moveToNext () {
        boolean isSet;
        if(contactsWithoutDuplicate.size() > _position + 1){
            isSet = mCursor.moveToPosition(contactsWithoutDuplicate.get(++_position));
        }
        else {
            // Past the end, the underlying cursor is parked after its last row so isAfterLast
            // reports true; _position moves to getCount().
            _position = contactsWithoutDuplicate.size();
            mCursor.moveToLast();
            mCursor.moveToNext();
            isSet = false;
        }
        return isSet;
    }

    @Override
    public boolean moveToPrevious () {
        boolean isSet;
        if(_position > 0){
            isSet = mCursor.moveToPosition(contactsWithoutDuplicate.get(--_position));
        }
        else {
            _position = -1;
            mCursor.moveToFirst();
            mCursor.moveToPrevious();
            isSet = false;
        }
        return isSet;
    }

    @Override
    public boolean moveToPosition(int position){
        boolean isSet;
        if(position == -1) {
            _position = -1;
            mCursor.moveToPosition(-1);
            isSet = true;
        }
        else if(contactsWithoutDuplicate.size() > position){
            _position = position;
            mCursor.moveToPosition(contactsWithoutDuplicate.get(position));
            isSet = true;
        }
        else
            isSet = false;
        return isSet;
    }
    @Override
    public boolean isAfterLast(){
        // After last means the wrapped cursor sits beyond the last kept row; an empty result
        // always counts as after last.
        return contactsWithoutDuplicate.size() > 0 ? mCursor.getPosition() > contactsWithoutDuplicate.get(contactsWithoutDuplicate.size() - 1) : true;
    }

    @Override
    public boolean  moveToFirst(){
        _position = 0;
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast(){
        // An empty list returns false without moving.
        return contactsWithoutDuplicate.size() > 0 && moveToPosition(contactsWithoutDuplicate.size() - 1);
    }

    @Override
    public int getPosition(){
        return _position;
    }
}
