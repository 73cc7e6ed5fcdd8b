/*
 * Builds the entries of an icon list for choosing an attachment action and maps each choice back
 * to a command ID. getData fills the list through addItem with AttachmentListItem entries that
 * each carry a command, and the adapter is built from that list. buttonToCommand reads the command
 * back from a chosen position. getattachmnetType separately turns a localized label into one of
 * the same command IDs.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTypeSelectorAdapter extends IconListAdapter {
    // IDs of the various "add attachment" actions we can take.
    public static final int ADD_IMAGE           = 0;
    public static final int TAKE_PICTURE        = 1;
    public static final int ADD_VIDEO           = 2;
    public static final int RECORD_VIDEO        = 3;
    public static final int ADD_SOUND           = 4;
    public static final int RECORD_SOUND        = 5;
    public static final int ADD_SLIDESHOW       = 6;
    public static final int ADD_APPLICATION     = 7;
    public static final int ADD_APPOINTMENT     = 8;
    public static final int ADD_CONTACT         = 9;
    public static final int ADD_LOCATION        = 10;
    public static final int ADD_ATTACHMENT      = 11;


    // Modes to configure the contents of this selector.
    public static final int MODE_WITH_SLIDESHOW        = 0;
    public static final int MODE_WITHOUT_SLIDESHOW     = 1;

    public AttachmentTypeSelectorAdapter(
            Context context,
            int mode) {
        super(context, getData(mode,context));
    }

    /**
     * Casts the item at the given position, so it throws ClassCastException if that item is not an
     * AttachmentListItem. With the list from getData, position 0 gives RECORD_VIDEO (3) and
     * position 1 gives RECORD_SOUND (5).
     */
    public int buttonToCommand(int whichButton) {
        AttachmentListItem item = (AttachmentListItem)getItem(whichButton);
        return item.getCommand();
    }

    protected static List<IconListItem> getData(int mode,Context context) {
        // Entries are added in display order, and that order fixes the position-to-command
        // mapping. The list holds the same two entries for either mode.
        List<IconListItem> data = new ArrayList<IconListItem>(8);

        addItem(data, context.getString(R.string.attach_record_video), R.drawable.ic_launcher_camera_record, RECORD_VIDEO);
        addItem(data, context.getString(R.string.attach_record_sound), R.drawable.ic_launcher_record_audio, RECORD_SOUND);

        return data;
    }

    protected static void addItem(
            List<IconListItem> data, String title, int resource, int command) {
        AttachmentListItem temp = new AttachmentListItem(title, resource, command);
        data.add(temp);
    }

    /**
     * Compares the label case-insensitively with each localized string in turn and returns the
     * first match, or -1 when none matches. For example, the attach_video string in any letter
     * case yields ADD_VIDEO (2). A null label throws NullPointerException.
     */
    public static int getattachmnetType(Context context,String type)
    { int ret =-1;
        if(type.equalsIgnoreCase(context.getString(R.string.attach_take_photo))){
            ret =TAKE_PICTURE;
        }else if ((type.equalsIgnoreCase(context.getString(R.string.attach_image)))){
           ret =  ADD_IMAGE;
       }else if(type.equalsIgnoreCase(context.getString(R.string.attach_video))) {
           ret =  ADD_VIDEO;
       }else if((type.equalsIgnoreCase(context.getString(R.string.attach_sound)))){
           ret =  ADD_SOUND;
       }else if(type.equalsIgnoreCase(context.getString(R.string.attach_record_sound))){
           ret =  RECORD_SOUND;
       }else if((type.equalsIgnoreCase(context.getString(R.string.attach_location)))){
           ret = ADD_LOCATION;
       }else if((type.equalsIgnoreCase(context.getString(R.string.attach_attachment)))){
           ret  = ADD_ATTACHMENT;
       }

        return ret;

    }


    /**
     * Pairs the title and icon held by IconListItem with a command ID that is fixed at
     * construction.
     */
    public static class AttachmentListItem extends IconListItem {
        private int mCommand;

        public AttachmentListItem(String title, int resource, int command) {
            super(title, resource);
            mCommand = command;
        }

        public int getCommand() {
            return mCommand;
        }
    }

}
