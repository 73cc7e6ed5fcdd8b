/*
 * Merges a local contacts cursor and a server contacts cursor into one list, working out the
 * interleaving lazily as positions are visited. onMove fills _sortList from the front up to the
 * requested position, recording for each merged row its source cursor and source row, and then
 * points the inherited mCursor at that row. Local rows below getTmCount are weighed against server
 * rows with contact_has_application = 1 by lowercase name, and names also decide once the local
 * count is passed and the server row lacks the flag. The factory sizes _sortList to the two counts
 * combined.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsNameCursorWrapper;

public class TMAllContactsMergsCursor extends MergeCursor {

        /**
         * Indexes of the two sources in mCursors, fixed by the array order the factory passes.
         */
        private final int LOACL_CURSOR_INDEX = 0;
        private final int SERVER_CURSOR_INDEX = 1;

        /**
         * One slot per merged row, filled in order; a null slot means that position has not been
         * worked out yet.
         */
        private Entry[] _sortList;
        private String sortName; // col name to sort by
        /**
         * Next unread row in each source; these counters only grow, so each source row is placed
         * at most once.
         */
        private int lastIndexLocal = 0;
        private int lastIndexServer = 0;
        /**
         * Number of _sortList slots filled so far; filling resumes from here when a later position
         * is requested.
         */
        private int lastBindIndex = 0;
        /**
         * The first localTMCount local rows, as reported by the wrapper's getTmCount, form one
         * group in the merge rules.
         */
        private int localTMCount = 0;

    public TMAllContactsMergsCursor(Cursor[] cursors, Entry[] sortList, String sortName) {
        super(cursors);
        _sortList = sortList;
        this.sortName = sortName;
        // The cast requires the local cursor to be a ContactsNameCursorWrapper; any other type
        // throws ClassCastException.
        localTMCount = ((ContactsNameCursorWrapper)cursors[LOACL_CURSOR_INDEX]).getTmCount();
    }

    /**
     * Merge two Cursor into a MergeCursor
     * @param localCursor - left Cursor
     * @param serverCursor - right Cursor
     * @param sortName - sort column name (String)
     */
    public static TMAllContactsMergsCursor getTMAllContactsMergsCursor(Cursor localCursor, Cursor serverCursor, String sortName, boolean desc){
        // Sizes the slot array to both counts combined and moves both cursors to their first row;
        // the merge itself is left to onMove.
        int rowCount = localCursor.getCount() + serverCursor.getCount();

        Entry[] entries = new Entry[rowCount];
        localCursor.moveToFirst();
        serverCursor.moveToFirst();

        TMAllContactsMergsCursor mergeCursor = new TMAllContactsMergsCursor(new Cursor[]{localCursor, serverCursor}, entries, sortName);

        return mergeCursor;
    }

    @Override
    public long getLong(int columnIndex) {
        // Reads from whichever source cursor the last successful move selected.
        return this.mCursor.getLong(columnIndex);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean isMovedToNewPosition = false;
        if(mCursors[LOACL_CURSOR_INDEX].isClosed() && mCursors[SERVER_CURSOR_INDEX].isClosed()){
            Log.e("TMContactsMergsCursor", Log.getStackTraceString(new Exception()));
            return isMovedToNewPosition;
        }
        // If the slot is already filled, the loop is skipped and the stored mapping is reused, so
        // going back to earlier positions does no merging work.
        if (_sortList.length >= newPosition) {
            Entry entry = _sortList[newPosition];
            if(entry == null){
                while(lastBindIndex <= newPosition){
                    Entry newEntry = new Entry();
                    _sortList[lastBindIndex] = newEntry;
                    lastBindIndex++;
                    // Both sources are repositioned to their next unread rows before comparing, so
                    // their own positions only serve as working state here.
                    boolean localCursorExist = mCursors[LOACL_CURSOR_INDEX].moveToPosition(lastIndexLocal);
                    boolean serverCursorExist = mCursors[SERVER_CURSOR_INDEX].moveToPosition(lastIndexServer);
                    String key1 = null;
                    String key2 = null;
                    int contact_has_application = 0;
                    if(localCursorExist){
                        String name1 = mCursors[LOACL_CURSOR_INDEX].getString(mCursors[LOACL_CURSOR_INDEX].getColumnIndex(sortName));
                        key1 = name1 == null ? "" : name1.toLowerCase();
                    }

                    if(serverCursorExist) {
                        String name2 = mCursors[SERVER_CURSOR_INDEX].getString(mCursors[SERVER_CURSOR_INDEX].getColumnIndex(sortName));
                        key2 = name2 == null ? "" : name2.toLowerCase();
                    }

                    if(serverCursorExist) {
                        contact_has_application = mCursors[SERVER_CURSOR_INDEX].getInt(mCursors[SERVER_CURSOR_INDEX].getColumnIndex("contact_has_application"));
                    }

                    if(!serverCursorExist && localCursorExist){
                        newEntry.cursor = LOACL_CURSOR_INDEX;
                        newEntry.index = lastIndexLocal;
                        lastIndexLocal++;
                    } else if(serverCursorExist && !localCursorExist){
                        newEntry.cursor = SERVER_CURSOR_INDEX;
                        newEntry.index = lastIndexServer;
                        lastIndexServer++;
                    }else if(localCursorExist && serverCursorExist){

                        // Ties go to the local row. Example with localTMCount 1, local names [Bob,
                        // Ann] and server rows [(Carl,1),(Dan,0)]: position 0 compares bob with
                        // carl and takes Bob; at position 1 the count is passed and Carl has the
                        // flag, so Carl; position 2 compares ann with dan and takes Ann; position
                        // 3 takes Dan as the only row left.
                        if(lastIndexLocal < localTMCount && contact_has_application == 1){

                            if(key1.compareTo(key2) <= 0){
                                newEntry.cursor = LOACL_CURSOR_INDEX;
                                newEntry.index = lastIndexLocal;
                                lastIndexLocal++;
                            } else {
                                newEntry.cursor = SERVER_CURSOR_INDEX;
                                newEntry.index = lastIndexServer;
                                lastIndexServer++;
                            }
                        } else if(lastIndexLocal < localTMCount && contact_has_application == 0 ) {
                            newEntry.cursor = LOACL_CURSOR_INDEX;
                            newEntry.index = lastIndexLocal;
                            lastIndexLocal++;
                        } else if(lastIndexLocal >= localTMCount && contact_has_application == 1){
                            newEntry.cursor = SERVER_CURSOR_INDEX;
                            newEntry.index = lastIndexServer;
                            lastIndexServer++;
                        }else if(lastIndexLocal >= localTMCount && contact_has_application == 0){
                            if(key1.compareTo(key2) <= 0){
                                newEntry.cursor = LOACL_CURSOR_INDEX;
                                newEntry.index = lastIndexLocal;
                                lastIndexLocal++;
                            } else {
                                newEntry.cursor = SERVER_CURSOR_INDEX;
                                newEntry.index = lastIndexServer;
                                lastIndexServer++;
                            }
                        }
                    }else{
                        // Both sources are exhausted, so the position lies past the merged rows
                        // and the move reports failure.
                        return isMovedToNewPosition;
                    }
                }
            }
            // The resolved slot picks the active source cursor, and the move succeeds only if that
            // cursor reaches the stored row.
            mCursor = mCursors[_sortList[newPosition].cursor];
            isMovedToNewPosition = mCursor.moveToPosition(_sortList[newPosition].index);
        }

        return isMovedToNewPosition;
    }

    /**
     * Maps one merged position to a source cursor index (0 local, 1 server) and a row within that
     * cursor.
     */
    private static class Entry{
        public int index;
        public int cursor;
    }
}
