/*
 * Collects log messages in two separate ways. addToLog keeps timestamped entries in an in-memory
 * list on the single shared instance, and getStrLog drains that list into one newline-separated
 * string. addToLogFile prefixes a millisecond timestamp and appends the line to a text file on
 * external storage from a background thread. Private helpers convert entry lists to and from a
 * JSON array keyed by JSON_TS and JSON_DATA, and read or overwrite a file in the app's private
 * file directory, so those two pairs share one format.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMLog {

    /**
     * Created lazily by getIntance and then reused, so every caller shares the same _list.
     */
    private static TMLog _instance = null;
    private static final String LOG_FILE_NAME = "MYLOG.txt";
    private static final String TMLOG_FILE_NAME = "TMLog.txt";
    /**
     * Filled by addToLog and emptied by getStrLog; entries stay here until a caller drains them.
     */
    private ArrayList<LogObject> _list;

    private TMLog() {
        _list = new ArrayList<>();
    }

    public static TMLog getIntance() {
        if (_instance == null) _instance = new TMLog();
        return _instance;
    }

    /**
     * Each entry is rendered through LogObject.toString and followed by "\n". The list is cleared
     * afterwards, so a second call with no addToLog in between returns an empty string. The
     * Context argument is not read.
     */
    public String getStrLog(Context c) {
        StringBuffer strBuffer = new StringBuffer();
        String strToShow = "";
        if (_list == null) {
            strToShow = "logObjs is null";
            return strToShow;
        } else {
            for (int i = 0; i < _list.size(); i++) {
                LogObject logObj = _list.get(i);
                strBuffer.append(logObj.toString());
                strBuffer.append("\n");
            }
            _list.clear();
            strToShow = strBuffer.toString();
        }

        return strToShow;
    }

    /**
     * A new thread is started for every call, so the caller never waits on file I/O.
     */
    private static void writeToTMlogFile(final String strToWrite) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                // The lock is the shared String constant, so concurrent writes never interleave
                // within a line. Which waiting thread gets the lock next is not fixed, though, so
                // lines can land in a different order than the calls.
                synchronized (TMLOG_FILE_NAME) {

                    FileOutputStream fos = null;
                    String strFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/" + TMLOG_FILE_NAME;
                    File f = new File(strFile);
                    try {
                        if (!f.exists())
                            f.createNewFile();

                        // The true flag opens the file in append mode, so earlier lines are kept
                        // and each call adds one line.
                        fos = new FileOutputStream(f, true);
                        String newLine = "\n";
                        // getBytes uses the platform default charset.
                        byte[] buffer = strToWrite.getBytes();
                        byte[] newLineBytes = newLine.getBytes();
                        fos.write(buffer);
                        fos.write(newLineBytes);
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        t.start();
    }

    public void addToLogFile(String strToWrite) {

        // For a message "start" at time 12345 ms, the file receives "12345 - start" followed by a
        // newline.
        String strTS = "" + System.currentTimeMillis();
        strToWrite = strTS + " - " + strToWrite;
        writeToTMlogFile(strToWrite);
    }


    /**
     * Besides printing to standard output, the entry only goes to memory; it reaches no file here.
     */
    public void addToLog(String data) {
        System.out.println(data);

        String strTS = "" + System.currentTimeMillis();
        LogObject logObj = new LogObject(strTS, data);
        _list.add(logObj);

    }

    /**
     * Returns null when the file does not exist, or when reading throws before parsing. Otherwise
     * it returns whatever objsFromJSON produces.
     */
    private ArrayList<LogObject> getFromDataStorage(Context c) {

        ArrayList<LogObject> logObjs = null;
        FileInputStream fis = null;
        File storePathDir = c.getApplicationContext().getFileStreamPath("");
        File storePathFullPath = new File(storePathDir,
                LOG_FILE_NAME);

        if (!storePathFullPath.exists())
            return logObjs;

        try {
            fis = new FileInputStream(storePathFullPath);
            byte[] buffer = new byte[4096];
            int i = -1;
            StringBuffer sb = new StringBuffer();
            // The file is read in 4096-byte chunks until read returns -1, then parsed as one
            // string.
            while ((i = fis.read(buffer)) != -1) {
                String s = new String(buffer, 0, i);
                sb.append(s);
            }

            String jsonFile = sb.toString();
            logObjs = objsFromJSON(jsonFile);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return logObjs;
    }

    /**
     * The list is created before parsing. Invalid JSON therefore gives an empty list rather than
     * null, and a bad element midway leaves only the entries before it.
     */
    private ArrayList<LogObject> objsFromJSON(String jsonFile) {

        ArrayList<LogObject> logObjs = null;

        try {
            logObjs = new ArrayList<>();
            JSONArray jsa = new JSONArray(jsonFile);

            for (int i = 0; i < jsa.length(); i++) {
                JSONObject r = jsa.getJSONObject(i);
                LogObject recepientObj = new LogObject(r.getString(LogObject.JSON_TS),
                        r.getString(LogObject.JSON_DATA));
                logObjs.add(recepientObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

        return logObjs;
    }

    private void writeToDataStorage(final ArrayList<LogObject> logObjs, final Context c) {

        // The whole list is written as one JSON array, the same shape objsFromJSON reads back.
        String strToWrite = toJason(logObjs);

        FileOutputStream fos = null;
        File storePathDir = c.getFileStreamPath("");
        File storePathFullPath = new File(storePathDir
                , LOG_FILE_NAME);
        boolean what = storePathFullPath.mkdirs();
        System.out.println("sfs" + what);
        try {
            if (!storePathFullPath.exists())
                storePathFullPath.createNewFile();
            else {
                // An existing file is deleted and recreated, so each call replaces the previous
                // contents instead of appending.
                storePathFullPath.delete();
                storePathFullPath.createNewFile();
            }

            fos = new FileOutputStream(storePathFullPath);

            byte[] buffer = strToWrite.getBytes();
            fos.write(buffer);
            fos.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Each entry's JSON string is parsed back into a JSONObject before being added to the array.
     * Entries whose parsing throws are left out silently.
     */
    private String toJason(ArrayList<LogObject> logObjs) {

        JSONArray jpersons = new JSONArray();

        for (int i = 0; i < logObjs.size(); i++) {
            LogObject tempPerson = logObjs.get(i);
            try {
                jpersons.put(new JSONObject(tempPerson.toJSON()));

            } catch (JSONException e) {
                // ignore json exception
            }
        }
        return jpersons.toString();
    }

    private class LogObject {
        private String _timeStamp;
        private String _showData;

        /**
         * For a timestamp "123" and data "hi", this builds "123 -  hi - ". Note the double space
         * from the separate " " step. A null field is replaced by a placeholder message rather
         * than failing.
         */
        public String toString() {
            String excp = "";
            if (_timeStamp != null) {
                excp = excp + _timeStamp;
                excp = excp + " - ";
            } else
                excp = excp + "TimeStamp is null - ";

            excp = excp + " ";

            if (_showData != null) {
                excp = excp + _showData;
                excp = excp + " - ";
            } else
                excp = excp + "ShowData is null - ";

            return excp;
        }


        public LogObject(String timeStamp, String showData) {
            _timeStamp = timeStamp;
            _showData = showData;
        }

        public String getTimeStamp() {
            return _timeStamp;
        }


        public void setShowData(String showData) {
            _showData = showData;
        }

        public String getShowData() {
            return _showData;
        }

        /**
         * These key names must match between toJSON and objsFromJSON for a round trip to work.
         */
        private static final String JSON_TS = "JSON_TS";
        private static final String JSON_DATA = "JSON_DATA";

        /**
         * Returns null if either put throws; otherwise returns a one-object JSON string.
         */
        public String toJSON() {

            JSONObject nr = new JSONObject();
            String strToRet = null;
            try {
                nr.put(JSON_TS, _timeStamp);
                nr.put(JSON_DATA, _showData);
                strToRet = nr.toString();
            } catch (JSONException e) {
            }
            return strToRet;
        }

    }
}
