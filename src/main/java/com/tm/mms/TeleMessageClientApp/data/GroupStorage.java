/*
 * Keeps group membership entries, each holding a group id, contact id, chosen number and number
 * type, in a lazily loaded in-memory list that mirrors a JSON array in the app's private files
 * directory as GroupStorage.txt. The first call that needs the list reads and parses the file.
 * After that, every query scans the cached list, and every add or delete edits the list and then
 * queues a rewrite of the whole file. Rewrites run on one background thread in the order they were
 * requested, while file reads happen on the caller's thread. Callers obtain the shared instance
 * through getInstance, so they all work on one cached list.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * this class is to manage reading and writing the
 * {@link GroupObj} objects to the device's internal storage
 *
 */
public class GroupStorage {

    /**
     * Cached copy of every stored entry. It is null until the first method that needs it loads the
     * file, and the file is not read again while this field stays non-null.
     */
    private ArrayList<GroupObj> _groupObjs;
    private static GroupStorage _instance;
    /**
     * A single background thread, so queued file rewrites never overlap and complete in the order
     * writeToDataStorage submitted them.
     */
    private final ExecutorService _writer = Executors.newSingleThreadExecutor();

    private GroupStorage() {
    }

    public static GroupStorage getInstance() {
        // Creates the instance on first use; later calls return the same object and therefore the
        // same cached list.
        if (_instance == null) _instance = new GroupStorage();
        return _instance;
    }

    /**
     * clear all the group from the storage
     *
     * @param context
     * @return void
     */
    public void deleteAllGroupsFromDataStorage(Context context) {
        // Loads the list first so that an existing file is emptied even if nothing was read yet;
        // when the list is already empty, no rewrite is queued.
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);
        if (_groupObjs != null && _groupObjs.size() != 0) {
            _groupObjs.clear();
            writeToDataStorage(_groupObjs, context);
        }
    }

    public void clear() {
        // Empties only the cached list and queues no write, so the file keeps its entries; because
        // the field stays non-null, later calls work on the empty list instead of rereading the
        // file.
        if (_groupObjs != null) _groupObjs.clear();
    }

    /**
     * remove the group from storage
     * 
     * @param id ,
     *            the id of the group
     * @param context
     * @return void
     */
    public void deleteGroupFromDataStorage(long id, Context context) {
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);
        if (_groupObjs != null && _groupObjs.size() != 0) {
            GroupObj groudObj;
            // The index advances only when nothing was removed, because removal shifts the next
            // entry into the current slot; with entries for groups 4, 4 and 9 and id 4, the loop
            // removes at index 0 twice and then steps past 9.
            for (int i = 0; i < _groupObjs.size();) {
                groudObj = _groupObjs.get(i);
                if (groudObj.getGroupId() == id)
                    _groupObjs.remove(groudObj);
                else
                    i++;
            }
            // The file is rewritten whenever the list was non-empty, even if no entry matched.
            writeToDataStorage(_groupObjs, context);
        }
    }

    /**
     * remove the specific contact from the specific group
     * 
     * @param groupId
     * @param contactId
     * @param context
     * @return void
     */
    public void deleteContactFromGroup(long groupId, long contactId, Context context) {
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);
        // Locks on the list object itself, the same monitor used by the type lookup, the
        // number-by-type lookup and the group size count, so those scans do not run in the middle
        // of this removal.
        synchronized (_groupObjs) {
            if (_groupObjs != null && _groupObjs.size() != 0) {
                GroupObj groudObj;
                for (int i = 0; i < _groupObjs.size();) {
                    groudObj = _groupObjs.get(i);
                    // Removes every entry of this contact in this group, whatever its number or
                    // type.
                    if (groudObj.getGroupId() == groupId && groudObj.getContactId() == contactId)
                        _groupObjs.remove(groudObj);
                    else
                        i++;
                }
                writeToDataStorage(_groupObjs, context);
            }
        }
    }

    /**
     * delete the entries of the specific contact and number type from the specific group
     * 
     * @param groupId
     * @param contactId
     * @param numberType
     * @param context
     * @return void
     */
    public synchronized void deleteEntryFromGroups(Long groupId, long contactId, String numberType,
                                                   Context context) {
        // Holds both the instance monitor and the list monitor; only entries whose group, contact
        // and type all match are removed, with a case-sensitive type comparison, so the contact's
        // other numbers stay in the group.
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);
        synchronized (_groupObjs) {
            if (_groupObjs != null && _groupObjs.size() != 0) {
                GroupObj groudObj;
                for (int i = 0; i < _groupObjs.size();) {
                    groudObj = _groupObjs.get(i);
                    if (groudObj.getGroupId() == groupId
                            && groudObj.getContactId() == contactId
                            && groudObj.getType().equals(numberType))
                        _groupObjs.remove(groudObj);
                    else
                        i++;
                }
                writeToDataStorage(_groupObjs, context);
            }
        }
    }

    /**
     * add group to storage
     * 
     * @param groupObj
     * @param context
     * @return void
     */
    public void addGroupToDataStorage(GroupObj groupObj, Context context) {
        // A null argument is ignored without loading or writing anything.
        if (groupObj != null) {
            if (_groupObjs == null) _groupObjs = getFromDataStorage(context);

            boolean exists = false;
            for (int i = 0; i < _groupObjs.size(); i++) {
                // An entry counts as a duplicate when group, contact and chosen number match, with
                // TextUtils.equals treating two null numbers as equal; the type is not compared,
                // so the same number under a different type is still rejected.
                if (_groupObjs.get(i).getGroupId() == groupObj.getGroupId()
                        && _groupObjs.get(i).getContactId() == groupObj.getContactId()
                        && TextUtils.equals(_groupObjs.get(i).getChosenNumber(), groupObj.getChosenNumber())) {
                    exists = true;
                }
            }
            // Only a new entry triggers a rewrite; a duplicate leaves both the list and the file
            // unchanged.
            if (!exists) {
                _groupObjs.add(groupObj);
                writeToDataStorage(_groupObjs, context);
            }
        }
    }

    /**
     * add list of gropus to the storage
     * 
     * @param groupObjs
     * @param context
     * @return void
     */
    public void addGroupsToDataStorage(ArrayList<GroupObj> groupObjs, Context context) {
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);
        // Appends every given entry without the duplicate check that addGroupToDataStorage
        // performs, then queues one rewrite for the whole batch.
        _groupObjs.addAll(groupObjs);
        writeToDataStorage(_groupObjs, context);
    }

    /**
     * get the contact Id by group Id
     * 
     * @param groupId
     * @param context
     * @return long
     */
    public long getContactIdByGroupId(long groupId, Context context) {
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);

        // Returns the contact of the first entry in list order whose group matches, so for a group
        // with several contacts the result depends on insertion order; -1 means no entry has this
        // group id.
        for (GroupObj groupObj : _groupObjs) {
            if (groupObj.getGroupId() == groupId) {
                return groupObj.getContactId();
            }
        }
        return -1L;

    }

    /**
     * get the contact's numbers by group id and contact id
     * 
     * @param groupId
     * @param contactId
     * @param context
     * @return ArrayList<String>
     */
    public ArrayList<String> getNumberByGroupIdandContactId(long groupId, long contactId,
                                                            Context context) {
        ArrayList<String> numberType = new ArrayList<String>();
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);

        for (GroupObj groupObj : _groupObjs) {
            // Entries with a null or empty chosen number are skipped, and a number appears twice
            // in the result if two entries carry it.
            if (groupObj.getGroupId() == groupId && groupObj.getContactId() == contactId
                    && groupObj.getChosenNumber() != null
                    && !groupObj.getChosenNumber().equals(""))
                numberType.add(groupObj.getChosenNumber());
        }

        return numberType;
    }

    /**
     * get the contact's types by group id and contact id
     * 
     * @param groupId
     * @param contactId
     * @param context
     * @return ArrayList<String>
     */
    public ArrayList<String> getTypesbyGroupIdandContactId(long groupId, long contactId,
                                                           Context context) {
        ArrayList<String> numberType = new ArrayList<String>();
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);

        synchronized (_groupObjs) {
            for (GroupObj groupObj : _groupObjs) {
                // Only null types are excluded, so empty-string types are returned, unlike the
                // number lookups, which drop empty values.
                if (groupObj.getGroupId() == groupId && groupObj.getContactId() == contactId
                        && groupObj.getType() != null)
                    numberType.add(groupObj.getType());
            }
            return numberType;
        }
    }

    /**
     * get number by groupId and contactId and Type
     * 
     * @param groupId
     * @param contactId
     * @param numberType
     * @param context
     * @return String
     */
    public String getNumberByGroupIdandContactIdandType(long groupId, long contactId,
                                                        String numberType, Context context) {
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);

        synchronized (_groupObjs) {
            for (GroupObj groupObj : _groupObjs) {
                // The first entry whose type matches decides the result: if its number is null or
                // empty, the method returns null without looking at later entries with the same
                // type.
                if (groupObj.getGroupId() == groupId && groupObj.getContactId() == contactId
                        && TextUtils.equals(groupObj.getType(), numberType)) {
                    if (groupObj.getChosenNumber() != null
                            && !groupObj.getChosenNumber().equals(""))
                        return groupObj.getChosenNumber();
                    else
                        return null;
                }
            }
            return null;
        }
    }

    /**
     * get the group size by groupId
     * 
     * @param groupId
     * @param context
     * @return int
     */
    public int getGroupSize(long groupId, Context context) {
        // Map keys collect distinct contact ids, so a contact with several numbers in the group
        // counts once; entries for group 3 with contact 5 under two numbers plus contact 8 give a
        // size of 2.
        HashMap<Long, Integer> contactIds = new HashMap<Long, Integer>();
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);
        synchronized (_groupObjs) {
            for (GroupObj groupObj : _groupObjs) {
                if (groupObj.getGroupId() == groupId) {
                    contactIds.put(groupObj.getContactId(), 0);
                }
            }
            return contactIds.entrySet().size();
        }
    }

    /**
     * get the type by neumber
     * 
     * @param groupId
     * @param contactId
     * @param number
     * @param context
     * @return String
     */
    public String getTypeByGroupIdandContactIdandChosenNumber(long groupId, long contactId,
                                                              String number, Context context) {
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);

        for (GroupObj groupObj : _groupObjs) {
            // The number comparison is exact and case-sensitive; the first matching entry decides,
            // and an empty or null type on that entry gives null.
            if (groupObj.getGroupId() == groupId && groupObj.getContactId() == contactId
                    && groupObj.getChosenNumber() != null
                    && groupObj.getChosenNumber().equals(number)) {
                if (groupObj.getType() != null && !groupObj.getType().equals(""))
                    return groupObj.getType();
                else
                    return null;
            }
        }
        return null;
    }

    /**
     * check if the number exists in the storage
     * 
     * @param groupId
     * @param contactId
     * @param number
     * @param type
     * @param context
     * @return boolean
     */
    public boolean existsInStorage(long groupId, long contactId, String number, String type,
                                   Context context) {
        boolean res = false;
        if (_groupObjs == null) _groupObjs = getFromDataStorage(context);

        for (GroupObj groupObj : _groupObjs) {

            // Null entries and entries lacking a number or type are skipped rather than compared.
            if (groupObj != null && groupObj.getChosenNumber() != null
                    && groupObj.getType() != null) {
                // The number must match exactly while the type matches ignoring case; the loop
                // keeps scanning after a match, but the result stays true.
                if (groupObj.getGroupId() == groupId && groupObj.getContactId() == contactId
                        && groupObj.getChosenNumber().equals(number)
                        && groupObj.getType().equalsIgnoreCase(type)) res = true;
            } else
                continue;

        }

        return res;

    }

    /**
     * Parses the stored JSON array, reading each element's groupID and contactID as ints and
     * chosenNumber and type as strings.
     */
    private ArrayList<GroupObj> threadsFromJSON(String json) {

        GroupObj groupObj;
        ArrayList<GroupObj> groupsArr = new ArrayList<GroupObj>();

        try {
            JSONArray jsonGroupArr = new JSONArray(json);
            for (int i = 0; i < jsonGroupArr.length(); i++) {
                JSONObject jsonGroup = jsonGroupArr.getJSONObject(i);
                groupObj = new GroupObj(jsonGroup.getInt("groupID"), jsonGroup.getInt("contactID"),
                        jsonGroup.getString("chosenNumber"), jsonGroup.getString("type"));

                groupsArr.add(groupObj);
            }

        } catch (JSONException e) {
            // A parse error ends the loop, so the returned list holds only the elements before the
            // bad one; empty or malformed text yields an empty list rather than an exception.
            e.printStackTrace();
        }

        return groupsArr;

    }

    /**
     * Builds the array by parsing each entry's own toJSON text back into an object, so the file
     * format is whatever GroupObj.toJSON emits.
     */
    private String toJSON(ArrayList<GroupObj> groups) {

        GroupObj groupObj;
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            groupObj = groups.get(i);
            try {
                // An entry whose text fails to parse is left out silently, so it disappears from
                // the file on this rewrite.
                JSONObject jsonGroup = new JSONObject(groupObj.toJSON());
                jsonArr.put(jsonGroup);
            } catch (JSONException e) {
            }
        }

        return jsonArr.toString();
    }

    private void writeToDataStorage(final ArrayList<GroupObj> objects, final Context context) {
        // The JSON is built on the calling thread, so it reflects the list as it is when the
        // write is requested. Writes run one at a time, in request order.
        final String strToWrite = toJSON(objects);
        _writer.execute(new Runnable() {
            public void run() {
                // String literals with the same text are interned, so this lock and the one in
                // getFromDataStorage are the same object, and a load never reads the file while a
                // rewrite is in progress.
                synchronized ("GroupStorage.txt") {
                    File file = context.getFilesDir();
                    FileOutputStream stream = null;
                    File localFile;

                    localFile = new File(file, "GroupStorage.txt");
                    try {
                        // An existing file is deleted and recreated before writing, so its content
                        // is replaced rather than appended to.
                        if (!localFile.exists()) {
                            localFile.createNewFile();
                        } else {
                            localFile.delete();
                            localFile.createNewFile();
                        }

                        stream = new FileOutputStream(localFile);
                        // getBytes uses the platform default charset, and getFromDataStorage
                        // decodes with that same default.
                        stream.write(strToWrite.getBytes());
                        stream.flush();
                    } catch (IOException e) {
                        // Write failures are only printed; the cached list already holds the
                        // change, so memory and file can differ until the next successful rewrite.
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        });
    }

    private ArrayList<GroupObj> getFromDataStorage(Context context) {
        synchronized ("GroupStorage.txt") {
            ArrayList<GroupObj> myString = new ArrayList<GroupObj>();
            File file = context.getFilesDir();
            FileInputStream stream = null;
            File localFile;
            ByteArrayOutputStream buffer;

            localFile = new File(file, "GroupStorage.txt");
            // A missing file means no entries have been saved yet, so an empty list is returned.
            if (!localFile.exists()) {
                // did not exists
                return new ArrayList<GroupObj>();
            }
            try {
                stream = new FileInputStream(localFile);
                byte[] b = new byte[4096];

                buffer = new ByteArrayOutputStream();
                // Reads in 4096-byte chunks until end of stream, so the whole file is collected
                // before parsing.
                for (int n; (n = stream.read(b)) != -1;) {
                    buffer.write(b, 0, n);
                }

                myString = threadsFromJSON(buffer.toString());
            } catch (IOException e) {
                // On a read error the method returns the empty list it started with, so callers
                // never receive null from here.
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return myString;
        }
    }
}
