/*
 * Holds the quick texts as a String array in memory, mirrored to the app-private file "QuickText"
 * as one serialized object. The constructor loads that file; if loading fails for any reason, it
 * falls back to the default_quick_text resource and writes that out. Each method that changes the
 * texts replaces the array and saves the whole array again, while getAllText hands out the array
 * itself.
 */
package com.tm.mms.TeleMessageClientApp.quicktext;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class QuickTextManager {
    private static String FILENAME = "QuickText";

    /**
     * Codes returned by load; the constructor handles any code other than FS_OK, whether FIRST_RUN
     * or FS_ERROR, the same way.
     */
    private static int FS_OK = 0;
    private static int FS_ERROR = 1;
    private static int FIRST_RUN = 2;

    private String[] _entries;

    public QuickTextManager() {
        if (load() != FS_OK) {
            _entries = TeleMessageAppBase.getTeleMessageAppContext().getResources()
                    .getStringArray(R.array.default_quick_text);
            save();
        }
    }

    private void save() {
        FileOutputStream fos;
        try {
            // MODE_PRIVATE overwrites any earlier file, so each save replaces the whole list;
            // failures are only printed, and the in-memory array stays as set.
            fos = TeleMessageAppBase.getTeleMessageAppContext().openFileOutput(FILENAME,
                    Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(_entries);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private int load() {
        FileInputStream fis = null;
        try {
            fis = TeleMessageAppBase.getTeleMessageAppContext().openFileInput(FILENAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            _entries = (String[]) ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file is the first-run case; unreadable or wrongly typed content is
            // reported as FS_ERROR instead.
            return FIRST_RUN;
        } catch (Exception e) {
            e.printStackTrace();
            return FS_ERROR;
        } finally {
            CommonUtils.closeQuietly(fis);
        }

        return FS_OK;
    }

    public void setEntries(String[] texts) {
        _entries = texts;
        save();
    }

    public String[] getAllText() {
        // Returns the stored array, not a copy, so changing it alters the in-memory list without
        // saving it.
        return _entries;
    }

    public void addNewText(String text) {
        // Copies into an array one longer and appends; e.g. three texts become four, with the new
        // one at index 3.
        String[] newEntries = new String[(_entries.length + 1)];
        int i;
        for (i = 0; i < _entries.length; i++) {
            newEntries[i] = _entries[i];
        }
        newEntries[i] = text;
        _entries = newEntries;
        save();
    }

    public void setAllTextAndSave(String[] entries) {
        this._entries = entries;
        save();
    }

}
