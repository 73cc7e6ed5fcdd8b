/*
 * Keeps a display string and a group flag for each conversation thread id, held in a list inside
 * one shared instance and saved as a JSON array in THREDS_IDS.txt in the app's file directory.
 * Each public method first loads the file into the list if the list is still null. When the file
 * is absent the list stays null, and later calls retry the load until addDataToId creates an empty
 * list. Every change rewrites the whole file from the list. Lookups scan the list in order and
 * match thread ids by string equality.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecepientShowData {

    /**
     * One saved entry: the thread id and group flag are fixed when it is built, and only the
     * display string can change later.
     */
    private class RecepientShowDataObj {
        /**
         * These keys are written by toJSON and read back by objsFromJSON, so renaming any of them
         * stops existing files from loading.
         */
        private static final String JSON_THREAD_ID = "JSON_THREAD_ID";
        private static final String JSON_DATA = "JSON_DATA";
        private static final String JSON_IS_GROUP = "JSON_IS_GROUP";

        private String _threadId;
        private String _showData;
        private boolean _isGroup = false;

        public RecepientShowDataObj(String threadId, String showData, boolean isGroup) {
            _threadId = threadId;
            _showData = showData;
            _isGroup = isGroup;
        }

        public String getThreadId() {
            return _threadId;
        }

        public boolean getIsGroup() {
            return _isGroup;
        }

        public void setShowData(String showData) {
            _showData = showData;
        }

        public String getShowData() {
            return _showData;
        }

        /**
         * Returns null if building the JSON object fails.
         */
        public String toJSON() {
            JSONObject personJSON = new JSONObject();
            String retVal = null;

            try {
                personJSON.put(JSON_THREAD_ID, _threadId);
                personJSON.put(JSON_DATA, _showData);
                personJSON.put(JSON_IS_GROUP, _isGroup);

                retVal = personJSON.toString();
            } catch (JSONException e) {
            }

            return retVal;
        }
    }

    private static RecepientShowData _instanse;
    /**
     * Null until loaded; it stays null when the file does not exist, until addDataToId creates an
     * empty list.
     */
    private ArrayList<RecepientShowDataObj> _objs = null;
    private static final String THREDS_IDS = "THREDS_IDS.txt";



    private RecepientShowData() {
    }

    public static RecepientShowData getInstance() {
        if (_instanse == null) {
            _instanse = new RecepientShowData();
        }

        return _instanse;
    }

    /**
     * With no file and no list nothing is written; otherwise the file is rewritten as an empty
     * JSON array.
     */
    public void deleteAllData( Context context) {

        if (_objs == null) {
            getFromDataStorage( THREDS_IDS, context);
        }

        if (_objs != null) {
            _objs.clear();
            writeToDataStorage( context);
        }
    }

    /**
     * Removes only the first entry with this id, and writes the file only when a match was found.
     */
    public void delteDataAccordingToId(String threadId, Context context) {
        if (_objs == null) {
            getFromDataStorage( THREDS_IDS, context);
        }

        if (_objs != null) {
            for (int i = 0; i < _objs.size(); i++) {
                if (_objs.get(i).getThreadId().equals(threadId)) {
                    _objs.remove(i);
                    writeToDataStorage(context);
                    break;
                }
            }
        }
    }

    /**
     * Keeps only the entries whose id appears in threads, so an empty threads list removes every
     * entry. The file is written once, at the end, and only if something was removed.
     */
    public void deleteOldThreads(ArrayList<String> threads, Context context) {
        if (_objs == null) {
            getFromDataStorage( THREDS_IDS, context);
        }

        if (_objs != null) {
            boolean objsChanged = false;
            for (int i = 0; i < _objs.size(); i++) {
                boolean exist = false;
                for (int j = 0; j < threads.size(); j++) {
                    if (_objs.get(i).getThreadId().equals(threads.get(j))) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) {
                    objsChanged = true;
                    _objs.remove(i);
                    // Removal shifts later entries down by one, so the index steps back to
                    // re-check the slot. Example: with [A,B,C] and threads [B], A is removed and i
                    // returns to 0, where B now sits; B is kept, then C is removed.
                    i--;
                }
            }

            if (objsChanged) {
                writeToDataStorage(context);
            }
        }
    }

    /**
     * Returns null when no entry has this thread id.
     */
    public String getDataAccrodingToId(String threadId, Context context) {
        if (_objs == null) {
            getFromDataStorage( THREDS_IDS, context);
        }

        if (_objs != null) {
            for (int i = 0; i < _objs.size(); i++) {
                if (_objs.get(i).getThreadId().equals(threadId)) {
                    return _objs.get(i).getShowData();
                }
            }
        }

        return null;
    }

    /**
     * Returns false both when the entry is not a group and when no entry has this id.
     */
    public boolean getIsGroupAccrodingToId(String threadId, Context context) {
        if (_objs == null) {
            getFromDataStorage( THREDS_IDS, context);
        }

        if (_objs != null) {
            for (int i = 0; i < _objs.size(); i++) {
                if (_objs.get(i).getThreadId().equals(threadId)) {
                    return _objs.get(i).getIsGroup();
                }
            }
        }

        return false;
    }

    public void addDataToId( String threadId, String data, Context context) {
        addDataToId(threadId, data, false, context);
    }


    /**
     * If the id already exists, only its display string is replaced and the isGroup argument is
     * ignored; the file is rewritten in either case.
     */
    public void addDataToId( String threadId, String data, boolean isGroup, Context context) {
        if (_objs == null) {
            getFromDataStorage( THREDS_IDS, context);
        }

        if (_objs == null) {
            _objs = new ArrayList<RecepientShowDataObj>();
        }

        boolean found = false;
        for (int i = 0; i < _objs.size(); i++) {
            RecepientShowDataObj obj = _objs.get(i);
            if (obj.getThreadId().equals(threadId)) {
                obj.setShowData(data);
                _objs.set(i, obj);
                found = true;
                break;
            }
        }

        if (!found) {
            RecepientShowDataObj obj = new RecepientShowDataObj(threadId, data, isGroup);
            _objs.add(obj);
        }

        writeToDataStorage(context);
    }

    /**
     * If the file does not exist, returns _objs unchanged, which may be null. Otherwise it reads
     * the whole file and replaces _objs with the parsed list.
     */
    private ArrayList getFromDataStorage(  String fileName, Context context) {

        File path = context.getApplicationContext().getFileStreamPath("");
        File file = new File(path, fileName);
        if (!file.exists()) {
            return _objs;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024 * 4];
            int n = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((n = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            // Decodes with the platform default charset, the same one getBytes uses when the file
            // is written.
            String json = new String(bos.toByteArray());
            _objs = objsFromJSON(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return _objs;
    }

    /**
     * _objs is replaced with a fresh list before parsing, so after a JSON error it holds only the
     * entries read before the failure, not its earlier contents.
     */
    private ArrayList objsFromJSON( String json) {
        try {
            _objs = new ArrayList<RecepientShowDataObj>();

            JSONArray persons = new JSONArray(json);
            for (int i = 0; i < persons.length(); i++) {
                JSONObject person = persons.getJSONObject(i);

                boolean isGroup = false;
                // An entry with no group flag, or a non-boolean one, loads as a non-group entry
                // instead of failing the whole parse.
                try {
                    isGroup = person.getBoolean(RecepientShowDataObj.JSON_IS_GROUP);
                }
                catch (Exception e) {}
                RecepientShowDataObj obj = new RecepientShowDataObj(person.getString(RecepientShowDataObj.JSON_THREAD_ID),
                                                                    person.getString(RecepientShowDataObj.JSON_DATA),
                                                                    isGroup);
                _objs.add(obj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _objs;
    }

    /**
     * Rebuilds the file from scratch: the whole list is turned into one JSON array and written
     * over a newly created file.
     */
    private void writeToDataStorage( Context context) {

        String jason = toJason(_objs);

        File path = context.getFileStreamPath("");
        File file = new File(path, THREDS_IDS);
        boolean mkdirs = file.mkdirs();
        System.out.println("sfs" + mkdirs);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            } else {
                // The file is deleted and created again before writing, so the new JSON is not
                // mixed with leftover bytes from a longer previous version.
                file.delete();
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            byte[] buffer = jason.getBytes();
            fos.write(buffer);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each entry's toJSON text is parsed back into a JSONObject so it can be added to the array;
     * an entry whose text fails to parse is left out.
     */
    private String toJason( ArrayList objs) {
        JSONArray jpersons = new JSONArray();

        for (int i = 0; i < objs.size(); i++) {
            RecepientShowDataObj obj = (RecepientShowDataObj)objs.get(i);

            try {
                JSONObject jsonObject = new JSONObject(obj.toJSON());
                jpersons.put(jsonObject);

            } catch (JSONException e) {}
        }

        return jpersons.toString();
    }
}
