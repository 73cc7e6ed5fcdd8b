/*
 * Static helpers that keep callback records (message id, thread id, timestamp, callback number) in
 * a content-provider table keyed by msg_id. Writes update by msg_id and insert only when no row
 * matched, so each message id keeps one current record. Reads return every row as CallbackObj
 * objects or look up one number and timestamp by message id. Deletes go by message id, a batch of
 * ids, or thread id. A separate reader parses a JSON array from a private file into the same
 * objects.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsApp;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackStorage {

    private static String TAG = "CallbackStorage";

    /**
     * Returns every stored row; the list is empty when the query yields no cursor or fails.
     */
    public static ArrayList<CallbackObj> getCallbackFromDataStorage(Context context){
        return getFromDataStorage(context);
    }

    /**
     * A null list is ignored and an empty one writes nothing.
     */
    public static void addCallbacksToDataStorage(final ArrayList<CallbackObj> callbacks, final Context context) {
        if(callbacks != null) {
            writeToDataStorage(callbacks, context);
        }
    }

    public static void addCallbackToDataStorage(final CallbackObj callback, Context context){
        ArrayList<CallbackObj> callbacks = new ArrayList<>();
        callbacks.add(callback);
        addCallbacksToDataStorage(callbacks, context);
    }

    /**
     * Returns the number and timestamp from the first matching row. With no match, or on any
     * exception (which is logged), the pair is (null, -1).
     */
    public static Pair<String, Long> getCallbackNumberByMsgId(long msgId, Context context) {

        Cursor cursor = null;
        String callbackNumber = null;
        long timestamp = -1;

        try {
            String where = "msg_id=?";
            final String[] selectionArgs = new String[] {Long.toString(msgId)};

            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    TMAppContentProvider.CALLBACK_CONTENT_URI, null, where, selectionArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int callback_number_index = cursor.getColumnIndex("callback_number");
                    final int time_stamp_index = cursor.getColumnIndex("timestamp");

                    callbackNumber = cursor.getString(callback_number_index);
                    timestamp = cursor.getLong(time_stamp_index);
                }
            }

        } catch(Exception e){
            Log.e(TAG, "", e);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        Pair<String, Long> numAndData = new Pair<>(callbackNumber, timestamp);

        return numAndData;
    }

    /**
     * Returns just the number half of getCallbackNumberByMsgId, so null when no row matches.
     */
    public static String getCallbackNumberByMsgIdAndTS(long msgId, long timeStamp, Context context ){
        Pair<String, Long> numAndData = getCallbackNumberByMsgId(msgId, context);
        return numAndData.first;
    }

    private static void writeToDataStorage(final ArrayList<CallbackObj> objects, final Context context){
        // One ContentValues is reused for every object; the capacity covers the four columns
        // written.
        ContentValues values = new ContentValues(4);

        // The try wraps the whole loop, so an exception on one object is logged and the remaining
        // objects are not written.
        try{
            for(CallbackObj obj : objects) {
                String where = "msg_id = ?";
                String[] selectionArgs = new String[]{"" + obj.getMsgId()};

                // An earlier insert added msg_id to the shared values; removing it keeps the next
                // update from rewriting the matched row's key to the previous object's id.
                values.remove("msg_id");
                values.put("thread_id", obj.getThreadId());
                values.put("timestamp", obj.getMsgTs());
                values.put("callback_number", obj.getCallbackNumber());

                // Update an existing row first; insert only if none matched
                int updatedRows = SqliteWrapper.update(context, context.getContentResolver(), UriDeclarationsApp.TMCallback.CONTENT_URI, values, where, selectionArgs);
                // For example, if no row has msg_id 7, the update returns 0, so msg_id 7 is added
                // and a new row is inserted with all four columns.
                if(updatedRows < 1) {
                    values.put("msg_id", obj.getMsgId());
                    SqliteWrapper.insert(context, context.getContentResolver(), UriDeclarationsApp.TMCallback.CONTENT_URI, values);
                }

            }
        } catch(Exception e){
            Log.e(TAG, "", e);
        }
    }


    private static ArrayList<CallbackObj> getFromDataStorage( final Context context){
        final ArrayList<CallbackObj> callbackArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    UriDeclarationsApp.TMCallback.CONTENT_URI, null, null, null, null);
            // With no cursor an empty list is returned at once; the finally block still runs with
            // a null cursor.
            if (cursor == null) {
                return callbackArray;
            }

            // Column indices are looked up once, before the row loop.
            final int message_id_index = cursor.getColumnIndex("msg_id");
            final int callback_number_index = cursor.getColumnIndex("callback_number");
            final int callback_thread_index = cursor.getColumnIndex("thread_id");
            final int msg_ts_index = cursor.getColumnIndex("timestamp");


            while (cursor.moveToNext()) {
                final long message_id = cursor.getLong(message_id_index);
                final String callback_number = cursor.getString(callback_number_index);
                final long callback_tid = cursor.getLong(callback_thread_index);
                final long msg_ts = cursor.getLong(msg_ts_index);

                final CallbackObj obj = new CallbackObj(message_id, callback_number, callback_tid,msg_ts);
                callbackArray.add(obj);
            }
        } catch (Exception e){
            Log.e(TAG, "", e);
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return callbackArray;
    }

    /**
     * Expects a JSON array of objects holding msgID and callbackNumber. Thread id and timestamp
     * are set to 0. On a JSONException the objects parsed before the bad element are still
     * returned.
     */
    private static ArrayList<CallbackObj> callbackFromJSON(String jsonStr){
        ArrayList<CallbackObj> callbackArray = new ArrayList<CallbackObj>();
        JSONObject callback;
        CallbackObj callbackObj;

        try {
            JSONArray callbacks = new JSONArray(jsonStr);
            for(int i=0 ; i < callbacks.length();i++) {
                callback = callbacks.getJSONObject(i);
                callbackObj = new CallbackObj(callback.getLong(CallbackObj.JSON_MSG_ID_STR), callback.getString(CallbackObj.JSON_CALLBACK_NUMBER_STR),0,0);
                callbackArray.add(callbackObj);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        return callbackArray;
    }

    public static ArrayList<CallbackObj> getFromFileDataStorage(final Context context){
        // The lock is the interned string literal, so every block in the process synchronized on
        // this same literal shares it.
        synchronized("callbackStorage.txt") {
            ArrayList<CallbackObj> callbackArray = new ArrayList<>();
            final File filesDir = context.getFilesDir();
            final File storageFile = new File(filesDir, "callbackStorage.txt");

            // A missing file gives an empty list rather than an error.
            if (!storageFile.exists()) {
                return callbackArray;
            }

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(storageFile);
                final byte[] buf = new byte[4096];
                final StringBuffer sb = new StringBuffer();
                int read;
                while ((read = fis.read(buf)) != -1) {
                    final String str = new String(buf, 0, read);
                    sb.append(str);
                }

                final String jsonStr = sb.toString();
                // The list is replaced only after the whole file has been read, so an IOException
                // leaves the empty list to be returned.
                callbackArray = callbackFromJSON(jsonStr);
            } catch (IOException e) {
                Log.e(TAG, "", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
            return callbackArray;
        }
    }

    /**
     * Deletes up to 1000 ids per statement. For example, 2500 ids run three deletes of 1000, 1000
     * and 500, and their counts are summed. Null or empty input returns 0. Unlike the other delete
     * methods there is no catch, so provider exceptions reach the caller.
     */
    public static int deleteCallbackByMsgId(long[] msgIds, Context context){
        int deletedRows  = 0;

        if(msgIds != null && msgIds.length != 0) {
            int start = 0;
            final int end = msgIds.length;
            int iterationSize = 1000;

            // Delete in batches of up to iterationSize ids per statement
            while(start < end) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append('(');

                // start carries over between batches, and the loop stops either at iterationSize
                // ids or at the end of the array.
                for (int id = 0; id < iterationSize && start < end; id++, start++) {
                    stringBuilder.append(msgIds[start] + " ,");
                }

                // Each batch holds at least one id, so a trailing comma always exists. For ids 3
                // and 9 the text goes from "(3 ,9 ," to "(3 ,9 )".
                stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));
                stringBuilder.append(')');

                String inString = "msg_id in " + stringBuilder.toString();
                deletedRows += SqliteWrapper.delete(context, context.getContentResolver(),
                        TMAppContentProvider.CALLBACK_CONTENT_URI, inString, null);

            }
        }
        return deletedRows;
    }

    /**
     * Deletes every row with this message id. Exceptions are logged and the method then returns 0.
     */
    public static int deleteCallbackByMsgId(long msgId, Context context){
        int deletedRows = 0;
        try {
            String where = "msg_id = ? ";

            String[] selectionArgs = new String[] {Long.toString(msgId)};

            deletedRows = SqliteWrapper.delete(context, context.getContentResolver(),
                    TMAppContentProvider.CALLBACK_CONTENT_URI, where, selectionArgs);

        } catch(Exception e){
            Log.e(TAG, "", e);
        }
        return deletedRows;
    }

    /**
     * Deletes every callback row for the thread and returns the count. Exceptions are logged and
     * the method then returns 0.
     */
    public static int deleteCallbackByThreadId(long threadId, Context context){
        int deletedRows = 0;
        try {
            String where = "thread_id = ? ";

            String[] selectionArgs = new String[] {Long.toString(threadId)};

            deletedRows = SqliteWrapper.delete(context, context.getContentResolver(),
                    TMAppContentProvider.CALLBACK_CONTENT_URI, where, selectionArgs);

        } catch(Exception e){
            Log.e(TAG, "", e);
        }
        return deletedRows;
    }

}
