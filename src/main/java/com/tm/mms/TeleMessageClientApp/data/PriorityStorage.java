/*
 * Keeps a priority number for each message in the content provider's priority table, and mirrors
 * those rows in one in-memory map keyed by message id. The first getInstance call loads every row
 * into the map. After that, lookups read only the map, while inserts and deletes change the table
 * first and then the map. The two stay in step only as long as every change goes through these
 * methods. A separate path reads priorities from a JSON file in the app's files directory and
 * returns them without touching the table or the map.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriorityStorage {

    private static String TAG = "PriorityStorage";

    /**
     * Maps msg_id to its entry. It is filled once by getInstance and then changed by the write and
     * delete methods; getPriorityNumberByMsgId reads only this map, never the table.
     */
    HashMap<Long,PriorityObj> _priorityHash = null;
    private static PriorityStorage _instance;

    private PriorityStorage() {
    }

    /**
     * Only the first call queries the table; later calls return the same instance, so rows changed
     * outside this class after that are not seen.
     */
    public static synchronized PriorityStorage getInstance(Context context) {
        if (_instance == null) {
            _instance = new PriorityStorage();
            _instance._priorityHash = getFromDataStorage( context);
        }
        return _instance;
    }

    /**
     * A null list does nothing; each element becomes its own inserted row.
     */
    public static void addPrioritiesToDataStorage( ArrayList<PriorityObj> priorityObjs, Context context) {
        if (priorityObjs != null) {
            writeToDataStorage(priorityObjs, context);
        }
    }

    public static void addPriorityToDataStorage( PriorityObj priorityObj, Context context) {
        ArrayList<PriorityObj> priorityObjs = new ArrayList<PriorityObj>();
        priorityObjs.add(priorityObj);

        addPrioritiesToDataStorage(priorityObjs, context);
    }

    public static int deletePriorityByMsgId(long msgId , Context context)
    {
        int i = 0;
        try {
            String whereClause = "msg_id=?";
            String[] whereArgs = new String[]{Long.toString(msgId)};
            // Holds the number of rows removed; it stays 0 when nothing matched or when the delete
            // throws.
            i = SqliteWrapper.delete(context, context.getContentResolver(),  TMAppContentProvider.PRIORITY_CONTENT_URI, whereClause, whereArgs);
            // The cache entry is dropped only after the provider delete returns, so a failing
            // delete leaves the cached priority in place.
            PriorityStorage.getInstance(context)._priorityHash.remove(msgId);
        }
        catch (Exception e) {
            Log.e(TAG,"",e);
        }
        return i;
    }

    public static int deletePriorityByThreadId(long threadId , Context context)
    {
        int i = 0;
        try {
            String whereClause = "thread_id=?";
            String[] whereArgs = new String[]{Long.toString(threadId)};
            i = SqliteWrapper.delete(context, context.getContentResolver(),  TMAppContentProvider.PRIORITY_CONTENT_URI, whereClause, whereArgs);

            // The map is keyed by message id, so finding a thread's entries means scanning every
            // cached value.
            Collection<PriorityObj> objs = PriorityStorage.getInstance(context)._priorityHash.values();
            // remove through the iterator so the cache can be changed while walking it
            Iterator<PriorityObj> iterator = objs.iterator();
            while (iterator.hasNext())
            {
                if (iterator.next().getThreadId() == threadId)
                {
                    iterator.remove();
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG,"",e);
        }
        return i;
    }

    /**
     * Returns -1 when the message has no cached entry or its stored text is not an integer: "5"
     * gives 5, while "high" gives -1.
     */
    public static int getPriorityNumberByMsgId(long msgId , Context context)
    {
        int ret = -1;
        PriorityObj obj = PriorityStorage.getInstance(context)._priorityHash.get(msgId);
        if (obj != null) {
            try {
                ret = Integer.parseInt(obj.getPriorityNumber());
            }
            catch (Exception e)
            {

            }
        }
        return ret;
    }

    private static void writeToDataStorage( ArrayList<PriorityObj> priorityObjs ,Context context) {
        try {
            // One ContentValues is reused for every row; all three keys are overwritten on each
            // pass, so no value carries over from the previous element.
            ContentValues values = new ContentValues(3);
            for (PriorityObj obj : priorityObjs) {
                values.put("msg_id", obj.getMsgId());
                values.put("thread_id", obj.getThreadId());
                values.put("priority_num", obj.getPriorityNumber());
                SqliteWrapper.insert(context, context.getContentResolver(), TMAppContentProvider.PRIORITY_CONTENT_URI, values);
                // If the singleton does not exist yet, getInstance first loads the table, which
                // already includes the row just inserted; an element whose msg_id is already
                // cached replaces the old entry.
                PriorityStorage.getInstance(context)._priorityHash.put(obj.getMsgId(), obj);
            }
        }
        catch (Exception e) {
            Log.e(TAG,"",e);
        }
    }

    /**
     * Builds the cache from every row of the priority table. With no cursor it returns an empty
     * map, and after an exception it returns the rows read so far. When two rows share a msg_id,
     * the one read last wins.
     */
    private static HashMap<Long,PriorityObj> getFromDataStorage( Context context) {

        Cursor cursor = null;
        HashMap<Long,PriorityObj> list = new HashMap<Long,PriorityObj>();
        try {
                cursor = SqliteWrapper.query(context, context.getContentResolver(),
                TMAppContentProvider.PRIORITY_CONTENT_URI,
                null,null, null, null);


        if (cursor == null) {
            return list;
        }

            int cMsgId = cursor.getColumnIndex("msg_id");
            int cThreadId = cursor.getColumnIndex("thread_id");
            int cPriorityNumber = cursor.getColumnIndex("priority_num");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(cMsgId);
                long threadId = cursor.getLong(cThreadId);
                String priorityNum = cursor.getString(cPriorityNumber);
                PriorityObj obj = new PriorityObj(id, threadId, priorityNum);

                list.put(id, obj);
            }


        }
        catch (Exception e) {
            Log.e(TAG,"",e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Reads priorityStorage.txt from the files directory. A missing file or an I/O error yields an
     * empty list; the entries are returned only, not inserted or cached.
     */
    public static ArrayList<PriorityObj> getFromFileDataStorage( Context context) {
        ArrayList<PriorityObj> objs = new ArrayList<>();
        File path =  context.getFilesDir();

        File file = new File(path, "priorityStorage.txt");
        if (!file.exists()) {
            return objs;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024 * 4];
            int n = 0;
            StringBuffer sb = new StringBuffer();
            // Reads in 4 KB chunks, turning each chunk into text and appending it until the stream
            // ends.
            while ((n = fis.read(buffer)) != -1) {
                String s = new String(buffer, 0, n);
                sb.append(s);
            }
            String json = sb.toString();
            objs = priorityFromJSON(json);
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

        return objs;
    }


    /**
     * Expects a JSON array of objects with the keys msgID, threadID and priorityNumber. A
     * malformed element or a missing key stops the loop, and the elements parsed before it are
     * returned.
     */
    private static ArrayList<PriorityObj> priorityFromJSON( String json) {


        ArrayList<PriorityObj> priorityArray = new ArrayList<PriorityObj>();
        try {
            JSONArray prioritys = new JSONArray(json);
            for (int i = 0; i < prioritys.length(); i++) {
                JSONObject priority = prioritys.getJSONObject(i);

                PriorityObj priorityObj = new PriorityObj(priority.getLong("msgID"),
                        priority.getLong("threadID"),
                        priority.getString("priorityNumber"));

                priorityArray.add(priorityObj);
            }

        } catch (JSONException e) {
                e.printStackTrace();
        }
        return priorityArray;
    }
}
