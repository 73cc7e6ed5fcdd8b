/*
 * Deletes, or moves into a "Basic" subfolder, a fixed set of storage files in the app's files
 * directory. After each split-message or CMAS file is handled, the matching in-memory store is
 * cleared. The threads and callback files are handled while holding a lock on their name
 * constants. Both public instance methods swallow every exception, so a failure part way through
 * leaves the remaining files untouched.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;

import java.io.File;

public class TMFileManager {
    public static final String SPLIT_FILE_NAME = "SplitMsgStorage.txt";
    public static final String THREADS_FILE_NAME = "ThreadsDataStorage.txt";
    public static final String CMAS_FILE_NAME = "TMCMASStorage.txt";
    public static final String CALLBACK_FILE_NAME = "callbackStorage.txt";
    public static final String PRIORITY_FILE_NAME = "priorityStorage.txt";
    public static final String GROUP_FILE_NAME = "GroupStorage.txt";
    /**
     * Recursive delete: children are removed depth-first, and their results are ignored. The
     * returned value is only whether dir itself was deleted, so a missing dir returns false. If
     * listFiles gives null, the method returns true without deleting dir.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return true;
            }

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }

        return (dir.delete());
    }

    private void deleteFile(File filesDir, String fileName) {
        File fileToDelete = new File(filesDir, fileName);
        if (fileToDelete.exists()) {
            boolean success = fileToDelete.delete();
            if (!success) {
                Log.e("TMFileManager", "success = " + success);
            }
        }
    }

    public void deleteStorgeFiles(Context context) {

        try {
            File filesDir = context.getFilesDir();
            deleteFile(filesDir, SPLIT_FILE_NAME);
            SplitMsgStorage.getInstance().clear();

            // String constants are interned, so this lock is shared with any other code that
            // synchronizes on the same literal.
            synchronized (THREADS_FILE_NAME) {
                deleteFile(filesDir, THREADS_FILE_NAME);
            }
            deleteFile(filesDir, CMAS_FILE_NAME);
            CMASDataStorage.getInstance().clear();
            synchronized (CALLBACK_FILE_NAME) {
                deleteFile(filesDir, CALLBACK_FILE_NAME);
            }
            deleteFile(filesDir, PRIORITY_FILE_NAME);
        } catch (Exception e) {
        }
    }



    private void moveFile(File filesDir, File newDir, String fileName) {
        File fileToMove = new File(filesDir, fileName);
        if (fileToMove.exists()) {
            // renameTo returns false instead of throwing, so a failed move leaves the file in
            // place and is only logged.
            boolean success = fileToMove.renameTo(new File(newDir, fileName));
            if (!success) {
                Log.e("TMFileManager", "success = " + success);
            }
        }
    }

    public void moveStorgeFiles(Context context) {

        try {
            File filesDir = context.getFilesDir();

            // Any existing Basic folder is deleted first, so a second move replaces the earlier
            // contents instead of merging with them.
            File newDir = new File(filesDir, "/Basic/");
            if (newDir.exists()) {
               deleteDirectory(newDir);
            }
            // A failed mkdir is only logged; the renames that follow then fail one by one and are
            // each logged.
            boolean success = newDir.mkdir();
            if (!success) {
                Log.e("TMFileManager", "success = " + success);
            }

            moveFile(filesDir, newDir, SPLIT_FILE_NAME);

            SplitMsgStorage.getInstance().clear();

            synchronized (THREADS_FILE_NAME) {
                moveFile(filesDir, newDir, THREADS_FILE_NAME);
            }

            moveFile(filesDir, newDir, CMAS_FILE_NAME);

            CMASDataStorage.getInstance().clear();

            synchronized (CALLBACK_FILE_NAME) {
                moveFile(filesDir, newDir, CALLBACK_FILE_NAME);
            }

            moveFile(filesDir, newDir, PRIORITY_FILE_NAME);



        } catch (Exception e) {
        }
    }
}
