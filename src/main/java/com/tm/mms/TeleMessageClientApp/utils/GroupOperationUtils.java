/*
 * Keeps the local group and broadcast-list records in step with remote changes by rewriting rows
 * of the app's groups, contacts and group-contacts tables through SqliteWrapper and the app
 * content provider. Each change can also be recorded as a label message in the conversation. Most
 * updaters follow the same path: resolve the group id to a thread id, load the ConversationGroup
 * for that pair, and apply the change only when conv.isNeedUpdate(time) accepts the event time.
 * Several also require the own number to still be a recipient, and several finish with
 * removeFromCache so the next ConversationGroup.get reloads from the database. addLabel turns an
 * operation code and two names into localized text and inserts it as a sent IP message.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TableTMContacts;
import com.tm.mms.TeleMessageClientApp.server.network.GroupAvatarManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMCreateGroupRequset;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers only. The class holds no state besides the log tag, so every call reads and
 * writes the database directly.
 */
public class GroupOperationUtils {

    /**
     * Operation codes 1 to 6. addLabel has no case for them; it only switches on the label codes
     * from 98 upward.
     */
    public static final int ADD_MEMBER = 1;
    public static final int REMOVE_MEMBER = 2;
    public static final int EXIT_AND_DEL = 3;
    public static final int SET_NAME = 4;
    public static final int SET_AVATAR = 5;
    public static final int CREATE_GROUP = 6;

    /**
     * Label codes passed as op to addLabel. Each one is a separate case there, and any other value
     * leaves the label text empty.
     */
    public static final int CREATE_BROADCAST_LABEL = 98;
    public static final int CREATE_GROUP_LABEL = 99;
    public static final int CHANGE_AVATAR = 100;
    public static final int CHANGE_GROUP_NAME = 101;
    public static final int MEMBER_JOINED = 102;
    public static final int MEMBER_ADDED_BY = 103;
    public static final int MEMBER_LEFT = 104;
    public static final int MEMBER_REMOVED_BY = 105;
    public static final int YOU_WERE_REMOVED = 106;
    public static final int YOU_WERE_ADDED = 107;
    public static final int YOU_WERE_ADDED_BY_ADMIN = 108;


    private static String TAG ="GroupOperationUtils";


    /**
     * Syncs a list of server group objects into the database. An empty list does nothing.
     */
    public static void updateGroupDb(Context context, ArrayList<NewGroupObj> _groupsObj){

        for (NewGroupObj group : _groupsObj){

            long id = group.getGroupId();

            boolean isExist = false;

            // isRealGroup checks for a row in the groups table. Only then do a thread id and a
            // conversation exist for overridGroupDb to rewrite; otherwise the group is inserted as
            // new.
            if(isRealGroup(context, id)){
                long threadId = getThreadIdByGroupId(context, id);
                ConversationGroup conv = ConversationGroup.get(context, threadId, id);
                overridGroupDb(context, group, conv);
                isExist = true;
            }

            if(!isExist) {
                String myNum = CommonUtils.getMyNum();
                // The owner is compared loosely with PhoneNumberUtils, so numbers that differ only
                // in formatting still count as the own number when setting admin rights.
                boolean isAdmin = PhoneNumberUtils.compare(group.getOwner().getMemberDescriptor(), myNum);

                TMCreateGroupRequset.insertGroupDb(group, isAdmin, false);
            }
        }
    }

    /**
     * Replaces a stored group's name, admin, admin flag, picture, timestamps and member list with
     * the server's version. conv must be a ConversationGroup because it is cast below; any other
     * Conversation subclass throws ClassCastException. No isNeedUpdate check is made here.
     */
    public static void overridGroupDb(Context context,NewGroupObj group, Conversation conv) {

        long threadId = conv.getLocalThreadId();
        long groupId = conv.getGroupId();

        ContentValues values = new ContentValues();
        values.put("group_name", group.getGroupName());

        GroupMember owner = group.getOwner();

        values.put("admin_name", owner.getMemberDescriptor());

        String myNum = CommonUtils.getMyNum();


        // is_admin is 1 only when the owner's descriptor loosely matches the own number, and 0
        // otherwise.
        if(PhoneNumberUtils.compare(group.getOwner().getMemberDescriptor(), myNum)){
            values.put("is_admin", 1);
        }else {
            values.put("is_admin", 0);
        }

        byte[] avatar = group.getImage();
        values.put("group_picture", avatar);

        // The single group time fills both timestamps, so after an override create_time equals
        // last_update_time.
        values.put("last_update_time", group.getTime());
        values.put("create_time", group.getTime());

        // The member list written below is every group member followed by the owner, who is
        // appended last.
        ArrayList<Contact> allContacts= new ArrayList<Contact>();
        ArrayList<GroupMember> gm = group.getGroupMembers();

        for(GroupMember mem : gm){
            allContacts.add(Contact.get(mem.getMemberDescriptor(), true));
        }

        allContacts.add(Contact.get(owner.getMemberDescriptor(), true));

        // This uses the same flag pair as removeContacts: true for updateDatabase, then false for
        // updateGroupTable. It passes the complete member list rather than a delta. addContacts
        // uses the opposite pair and passes only the new contacts.
        InfoListActivity.updateDatabase(context, allContacts, (ConversationGroup)conv, true);

        InfoListActivity.updateGroupTable(context, groupId, allContacts, false, group.getTime());

        if (values.size() > 0) {

            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?",
                    new String[] { Long.toString(conv.getGroupId()) });
        }

        // threadId and groupId were read at the start, so clearing the thread id here does not
        // change the values used by the writes above.
        conv.clearThreadId();

        conv = ConversationGroup.get(context, threadId, groupId);
    }


    /**
     * Adds newContacts to a group's membership and, when viewLabel is set, writes an added-by
     * label for each contact that was not already a member. Nothing happens when
     * conv.isNeedUpdate(time) is false. initiator may be null; in that case only the own number
     * gets a label.
     */
    public static void addContacts(Context context, ArrayList<Contact> newContacts, long groupId,
                                   long time, boolean viewLabel, Contact initiator) {

        Log.d(TAG, "addContacts");

        long threadId = getThreadIdByGroupId(context, groupId);

        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);

        // Membership is read before the database update. Contacts already found here get no label,
        // so re-adding an existing member produces no message.
        ContactList oldMem = conv.getRecipients();

        Log.d(TAG,"addContacts - threadId ="+threadId+", groupId = "+groupId+", ids = "+conv.getRecipientsIds());

        if(conv.isNeedUpdate(time)) {
            Log.d(TAG, "conv.isNeedUpdate");
            InfoListActivity.updateDatabase(context, newContacts, conv, false);

            /*add contacts to group table*/
            InfoListActivity.updateGroupTable(context, groupId, newContacts, true, time);

            // The conversation is fetched again after the writes, so labels go to the conversation
            // that has the new recipients.
            ConversationGroup reloadedConv = ConversationGroup.get(context, threadId, groupId);

            Log.d(TAG, "addContacts after update db, ids = " + reloadedConv.getRecipientsIds());

            if (viewLabel) {

                for (Contact contact : newContacts) {

                    if (!oldMem.contains(contact)) {

                        // For the own number, the you string goes in the target slot. addLabel's
                        // MEMBER_ADDED_BY case then chooses the "added you" wording, with the
                        // contact's own name as the actor.
                        if (CommonUtils.isEqualToMyNum(contact.getNumber())) {
                            addLabel(context, reloadedConv, MEMBER_ADDED_BY, contact.getName(), context.getString(R.string.you), time);
                        } else {
                            if (initiator != null) {
                                addLabel(context, reloadedConv, MEMBER_ADDED_BY, initiator.getName(), contact.getName(), time);
                            }
                        }
                    }
                }
            }

            // Drops the cached conversation so the next ConversationGroup.get builds it again from
            // the updated tables.
            reloadedConv.removeFromCache();
        }
    }


    /**
     * Removes rcontacts from a group and, when viewLabel is set, writes a left or removed-by label
     * for each one. The call is skipped unless isNeedUpdate(time) accepts the time and the own
     * number is still a recipient.
     */
    public static void removeContacts(Context context, ArrayList<Contact> rcontacts, long groupId,
                                      long time, boolean viewLabel, Contact initiator){

        Log.d(TAG, "removeContacts from gid = "+ groupId);


        long threadId = getThreadIdByGroupId(context, groupId);

        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);

        Log.d(TAG,"removeContacts - threadId "+threadId);

        if(conv.isNeedUpdate(time) && isActivGroup(context, conv)) {

            // The database receives the full remaining membership, not the removed delta. Example:
            // members A, B and C with rcontacts [B] give stayContacts [A, C].
            ArrayList<Contact> stayContacts = getStayList(conv, rcontacts);

            InfoListActivity.updateDatabase(context, stayContacts, conv, true);

            /*remove contacts from group table*/
            InfoListActivity.updateGroupTable(context, groupId, stayContacts, false, time);

            if (viewLabel) {
                // Label choice per removed contact: the own number with an initiator gives
                // "initiator removed you", and the own number without one gives "left". Any other
                // number gives "left" when there is no initiator or the initiator has that same
                // number; otherwise it gives "initiator removed contact".
                for (Contact contact : rcontacts) {

                    if (CommonUtils.isEqualToMyNum(contact.getNumber())) {

                        if (initiator != null) {
                            addLabel(context, conv, MEMBER_REMOVED_BY, initiator.getName(), context.getString(R.string.you), time);
                        } else {
                            addLabel(context, conv, MEMBER_LEFT, contact.getName(), "", time);
                        }

                    } else {

                        if (initiator != null) {
                            if (PhoneNumberUtils.compare(contact.getNumber(), initiator.getNumber())) {
                                addLabel(context, conv, MEMBER_LEFT, contact.getName(), "", time);
                            } else {
                                addLabel(context, conv, MEMBER_REMOVED_BY, initiator.getName(), contact.getName(), time);
                            }
                        } else {
                            addLabel(context, conv, MEMBER_LEFT, contact.getName(), "", time);
                        }
                    }
                }
            }

            // Cleared so the next ConversationGroup.get reflects the smaller membership.
            conv.removeFromCache();
        }

    }


    /**
     * Returns conv's current recipients minus every contact whose number matches one in rcontacts
     * under PhoneNumberUtils.compare. Recipients are first copied into a new ContactList, so
     * removals here never edit conv's own list. The ContactList is returned as the
     * ArrayList<Contact> the signature declares. An empty rcontacts returns all recipients.
     */
    public static ArrayList<Contact> getStayList(ConversationGroup conv, ArrayList<Contact> rcontacts) {

        Log.d(TAG, "getStayList");

        ContactList cl = new ContactList();

        ContactList old = conv.getRecipients();

        for(Contact contact : old){
            cl.add(contact);
        }
            Iterator<Contact> itr = cl.iterator();

            while(itr.hasNext()){

                Contact contact = itr.next();

                for(Contact rcontact : rcontacts){
                    if(PhoneNumberUtils.compare(contact.getNumber(),
                            rcontact.getNumber())){
                        // Iterator.remove deletes during the loop without a
                        // ConcurrentModificationException. The break ends the inner scan because
                        // this contact is already gone.
                        itr.remove();
                        break;
                    }
                }
            }

        Log.d(TAG,"getStayList size - "+cl.size());

        return cl;

    }

    /**
     * Renames the group and stores the event time as last_update_time. It only acts when the time
     * is accepted and the own number is still a recipient.
     */
    public static void updateGroupName(Context context, long groupId, String name,
                                       long time, String initiator, boolean viewLabel){

        Log.d(TAG, "updateGroupName");

        long threadId = getThreadIdByGroupId(context, groupId);

        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);

        Log.d(TAG, "updateGroupName - threadId = "+threadId+", gid = "+groupId);

        if(conv.isNeedUpdate(time) && isActivGroup(context, conv)) {

            ContentValues values = new ContentValues();
            values.put("group_name", name);
            values.put("last_update_time", time);

            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?",
                    new String[]{Long.toString(conv.getGroupId())});

            if (viewLabel) {
                // initiator is the actor here. An empty string or the you string makes addLabel
                // use the "you changed the name" wording, with the new name as the target.
                addLabel(context, conv, CHANGE_GROUP_NAME, initiator, name, time);
            }

            conv.removeFromCache();
        }
    }

    /**
     * Sets the group's admin number and is_admin flag. Unlike the other updaters, it does not
     * require the own number to be a recipient; it only needs isNeedUpdate(time) to accept the
     * time. No label is written.
     */
    public static void UpdateAdmin(Context context, long groupId, String adminPhone, long time){

        Log.d(TAG, "UpdateAdmin");

        long threadId = getThreadIdByGroupId(context, groupId);

        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);

        Log.d(TAG,"UpdateAdmin - threadId = "+threadId+", gid = "+groupId);

        if(conv.isNeedUpdate(time)) {

            // Capacity 3 matches the three values put below.
            ContentValues values = new ContentValues(3);
            values.put("admin_name", adminPhone);
            values.put("last_update_time", time);

            if(CommonUtils.isEqualToMyNum(adminPhone)){
                values.put("is_admin", 1);
            }else {
                values.put("is_admin", 0);
            }

            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?",
                    new String[]{Long.toString(conv.getGroupId())});

            conv.removeFromCache();
        }
    }

    /**
     * Returns the stored admin_name for groupId, or an empty string when no row matches.
     */
    public static String getAdminName(Context context, long groupId){

        Cursor c = null;
        String adminName = "";

        try {
            c = SqliteWrapper.query(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, null,
                    "group_id=" + groupId, null, null);

            if (c != null && c.moveToNext()) {

                // Only the first matching row is read.
                adminName = c.getString(c.getColumnIndex("admin_name"));
            }
        }
        catch (Exception e){
            e.printStackTrace();

            // on failure fall back to the own number
            if(TextUtils.isEmpty(adminName)){
                adminName = CommonUtils.getMyNum();
            }

            // The finally block still runs and closes the cursor before this return completes.
            return adminName;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return adminName;
    }

     /**
      * Handles a remote avatar change. When the stored picture is not already the one with
      * imageId, a GroupAvatarManager request is started with viewLabel passed on to it, and the
      * method returns without writing a label here. Otherwise only a label is added. initiator is
      * read only for that label, so it must be non-null when viewLabel is true and the avatar is
      * already current.
      */
     public  static void updateAvatarManager(Context context, long groupId,
                                            long time, long imageId, GroupMember initiator, boolean viewLabel){

       long threadId = getThreadIdByGroupId(context, groupId);

        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);

         if(conv.isNeedUpdate(time) && isActivGroup(context, conv)) {

           if(!conv.isAnUpdatedAvatar(imageId)) {

         // The request object carries the group id, the stored name, the initiator, the time and
         // the image id. The two null arguments are left empty.
         NewGroupObj groupObj = new NewGroupObj(groupId, conv.getName(), null, null, initiator, time);
         groupObj.setImageId(imageId);
         List<NewGroupObj> list = new ArrayList<NewGroupObj>();
         list.add(groupObj);

         GroupAvatarManager gam = new GroupAvatarManager(context, list, false, viewLabel);
         gam.executeGroupAvatarRequest();

                   return;
           }

       if(viewLabel) {
           addLabel(context, conv, CHANGE_AVATAR, initiator.getFirstName(), "", time);
       }
         }
    }

    /**
     * Broadcasts the BACKGROUND_EVENT action with IActivity.REMOTE_GROUP_CHANGES as its EXTRA. It
     * uses the application context, so callers need no Context of their own.
     */
    public static void updateOnBackgroundEvent() {

        Intent updateIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
        updateIntent.putExtra("EXTRA", IActivity.REMOTE_GROUP_CHANGES);
        TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(updateIntent);
    }

    /**
     * Stores a fetched avatar: the picture bytes, picture id and group time. It writes without
     * checking isNeedUpdate or membership. The group's owner field is treated as the person who
     * changed the icon when building the label.
     */
    public static void setAvatar(Context context, NewGroupObj group, boolean viewLabel){

        long groupId = group.getGroupId();

        long threadId = getThreadIdByGroupId(context, groupId);

        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);

        ContentValues values = new ContentValues();
        values.put("group_picture", group.getImage());
        values.put("group_picture_id", group.getImageId());
        values.put("last_update_time", group.getTime());

        GroupMember initiator = group.getOwner();

        SqliteWrapper.update(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                values, "group_id = ?", new String[] { Long.toString(conv.getGroupId()) });


        Contact member = Contact.get(initiator.getMemberDescriptor(), true);

        if(viewLabel) {
            addLabel(context, conv, CHANGE_AVATAR, member.getName(), "", group.getTime());
        }

        conv.removeFromCache();
    }



    /**
     * Reads the thread_id column of the groups row for groupId. Returns 0 when there is no row,
     * the cursor is null or the query throws. Callers in this class pass that value straight into
     * ConversationGroup.get without checking it.
     */
    public static long getThreadIdByGroupId(Context context, long groupId){

        Log.d(TAG, "getThreadIdByGroupId - "+groupId);
        long threadId =0;

        String selection = "group_id=" + groupId;
        Cursor c = null;

        try {

            c = SqliteWrapper.query(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, null,
                    selection, null, null);

            // moveToFirst reads only the first matching row.
            if (c != null && c.moveToFirst()) {

                threadId = c.getLong(c.getColumnIndex("thread_id"));

            }
        } catch (Exception e){
            e.printStackTrace();
        }
        finally {


            if (c != null)
                c.close();

        }

        Log.d(TAG, "getThreadIdByGroupId - threadId =  "+threadId);

        return threadId;
    }

    /**
     * Inserts a contacts-table row for each group member that is neither a known TM number nor the
     * own number, and marks it with the group-contact type. Rows are only inserted, never updated.
     * An exception from any member stops the loop for the rest.
     */
    public static void insertGroupContactsDb( Context context , ArrayList<GroupMember> contacts, boolean isNew) {

        Log.d(TAG, "insertGroupContactsDb");

        Cursor c = null;
        try {

            for (GroupMember groupMember : contacts) {

                boolean isExist = false;
                String num = groupMember.getMemberDescriptor();

                // A member already known as a TM number gets no new row and no group-contact type.
                if(CommonUtils.isTmNumber(context, num))
                    isExist = true;

                ContentValues cv = new ContentValues(7);
                cv.put("first_name", groupMember.getFirstName());
                cv.put("last_name", groupMember.getLastName());
                cv.put("email", "");
                cv.put("mobile", groupMember.getMemberDescriptor());
                cv.put("display_name", groupMember.getFirstName() + " " + groupMember.getLastName());

                if (!isExist) {
                    cv.put("contact_type", TableTMContacts.TM_CONTACT_TYPE_GROUP_CONTACT);
                }

                if (!isExist) {
                    Log.d(TAG, "insertGroupContactsDb - !isExist");

                    if (!CommonUtils.isEqualToMyNum(groupMember.getMemberDescriptor())) {

                        Log.d(TAG, "!CommonUtils.isEqualToMyNum");

                        // An empty first name is replaced by the member descriptor so the row has
                        // a visible name. display_name, set above, keeps the original names.
                        if (groupMember.getFirstName().equals("")) {
                            cv.put("first_name", groupMember.getMemberDescriptor());
                        }

                        Uri res =  null;

                        res = SqliteWrapper.insertFixed(context, context.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, cv);
                        Log.d("insertGroupContactDb", res.toString());
                    }
                } else {
                    Log.d(TAG, "insertGroupContactsDb - isExist");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(c != null){
                c.close();
            }
        }
    }


    /**
     * For each contact, finds its row in the group-contacts table and lowers its counter, deleting
     * the row when the counter is 1. A single cursor over the whole table is queried once and
     * rewound for every contact, so all counter values come from that one query.
     */
    public static void removeGroupContactDb(Context context, ArrayList<Contact> contacts){

       Log.d(TAG, "removeGroupContactDb");

        Cursor c = null;
        try {

            c = SqliteWrapper.queryFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, null, null, null, null);

            if (c != null) {


                for (Contact groupMember : contacts) {

                    // Rewinding restarts the scan for each contact. An empty table skips every
                    // contact.
                    if (c.moveToFirst()) {

                        String number = groupMember.getNumber();

                        while (true) {

                            String num = c.getString(c.getColumnIndex("mobile"));

                            // The match is loose, but the delete and update below select on the
                            // stored mobile string exactly, so they affect every row holding that
                            // exact value.
                            if (PhoneNumberUtils.compare(num, number)) {

                                int count = c.getInt(c.getColumnIndex("counter"));

                                // Example: a counter of 3 becomes 2, and a counter of 1 removes
                                // the row. Both branches break, so only the first matching row per
                                // contact is handled.
                                if (count == 1) {

                                    SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                                            TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI,
                                            "mobile = ?", new String[]{num});
                                    break;

                                } else {
                                    ContentValues cv = new ContentValues(1);
                                    cv.put("counter", count - 1);
                                    SqliteWrapper.updateFixed(context, context.getContentResolver(),
                                            TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, cv,
                                            "mobile = ?", new String[]{num});
                                    break;

                                }
                            }
                            if (!c.moveToNext())
                                break;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {

            if(c != null){
                c.close();
            }

        }
    }

    /**
     * Deletes the conversation thread for threadId. It appends the id to the Telephony threads
     * URI, maps that URI through UriChooser.getUri, and adds local_thread_id as a query parameter
     * before the delete.
     */
    public static void deleteGroup(Context context, long threadId) {

        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        Uri newUri = UriChooser.getUri(uri);
        Uri.Builder builder = newUri.buildUpon();
        builder.appendQueryParameter("local_thread_id",String.valueOf(threadId));
        newUri = builder.build();

        SqliteWrapper.delete(context, context.getContentResolver(), newUri, null, null);
    }


    /**
     * True when the groups table has at least one row for groupId. False when there are no rows,
     * the cursor is null or the query throws.
     */
    public static boolean isRealGroup(Context context, long groupId){
        boolean ret = false;

        Cursor c = null;
        try {
            c = SqliteWrapper.query(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, "group_id = ?",
                    new String[]{Long.toString(groupId)}, null);

            if(c != null && c.getCount() > 0){
                ret = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally
        {
             if(c != null){
                 c.close();
             }
        }

        return ret;
    }


    /**
     * True only when the own number loosely matches one of conv's recipients; an empty recipient
     * list gives false. removeContacts, updateGroupName and updateAvatarManager use it to ignore
     * changes to groups whose recipients lack the own number.
     */
    public static boolean isActivGroup(Context context, Conversation conv){

            boolean result = false;

            String num;
            ContactList cl = conv.getRecipients();

            String myNum = CommonUtils.getMyNum();

            for (Contact contact : cl) {

                num = contact.getNumber();

                if(PhoneNumberUtils.compare(myNum,num)){
                    result = true;
                    break;
                }
            }

            return  result;
    }


        /**
         * Builds localized label text for op and stores it as a sent IP message in conv's thread.
         * whoExecuted is the actor and wasExecutedOn the target; a value equal to the you string,
         * ignoring case, marks the local user. An op with no case leaves the text empty, but the
         * message is still inserted.
         */
        public static void addLabel(Context context, Conversation conv, int op, String whoExecuted, String wasExecutedOn, long time){

        String title = "";

        switch (op) {

            case CREATE_BROADCAST_LABEL:

                // A target that is all digits and equals 1 selects the one-recipient wording; any
                // other target is shown as text. A digit string too long for an int makes parseInt
                // throw.
                if((wasExecutedOn.matches("[0-9]+")) && (Integer.parseInt(wasExecutedOn) == 1)){
                    title = context.getString(R.string.new_broadcast_list_message_one);
                }
                else {
                    if(whoExecuted.equalsIgnoreCase(context.getString(R.string.you))) {
                        title = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(
                                R.string.you_created_new_broadcast_list_message), wasExecutedOn);
                    }
                    else {
                        title = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(
                                R.string.new_broadcast_list_message), whoExecuted, wasExecutedOn);
                    }
                }
                break;

            case CREATE_GROUP_LABEL:

                if(whoExecuted.equalsIgnoreCase(context.getString(R.string.you))){
                    title = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you_new_group_message), wasExecutedOn);
                }
                else {
                    title = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.new_group_message), whoExecuted, wasExecutedOn);
                }
                break;

            case CHANGE_AVATAR:
                // An empty actor means the local user changed the icon.
                if (TextUtils.isEmpty(whoExecuted)) {
                    title = context.getString(R.string.you_change_group_icon);
                } else {
                    title = whoExecuted + " " + context.getString(R.string.change_group_icon);
                }
                break;

            case CHANGE_GROUP_NAME:

                if (TextUtils.isEmpty(whoExecuted)) {
                    title = context.getString(R.string.you_change_group_name, wasExecutedOn);
                } else if(whoExecuted.equalsIgnoreCase(context.getString(R.string.you))) {
                    title = context.getString(R.string.you_change_group_name, wasExecutedOn);
                } else {
                    title = whoExecuted +" "+ context.getString(R.string.change_group_name, wasExecutedOn);
                }

                break;

            case MEMBER_JOINED:

                if (TextUtils.isEmpty(wasExecutedOn)) {
                    title = context.getString(R.string.you_member_was_joined);
                } else if (wasExecutedOn.equalsIgnoreCase(context.getString(R.string.you))) {
                    title = context.getString(R.string.you_member_was_joined);
                } else {
                    title = context.getString(R.string.member_was_joined, wasExecutedOn);
                }

                break;

            case MEMBER_ADDED_BY:

                // A positive group id takes the group wording. A zero or negative id takes the
                // broadcast-list wording, which shows only the target.
                if(conv.getGroupId() > 0) {
                    if (whoExecuted.equalsIgnoreCase(context.getString(R.string.you))) {
                        title = context.getString(R.string.you_added_group_member) +" "+ wasExecutedOn;
                    } else if (wasExecutedOn.equalsIgnoreCase(context.getString(R.string.you))) {
                        title = whoExecuted +" "+ context.getString(R.string.added_group_member_you);
                    } else {
                        title = whoExecuted +" "+ context.getString(R.string.added_group_member)+" "+wasExecutedOn;
                    }
                }
                else {
                    title = context.getString(R.string.added_broadcast_member, wasExecutedOn);

                }
                break;

            case MEMBER_LEFT:

                // In the group branch, whoExecuted is the member who left, not someone acting on
                // another member.
                if(conv.getGroupId() > 0) {
                    if (whoExecuted.equalsIgnoreCase(context.getString(R.string.you))) {
                        title = context.getString(R.string.you_group_member_left);
                    }
                    else {
                        title = context.getString(R.string.group_member_left, whoExecuted);
                    }
                }else {
                    title = context.getString(R.string.broadcast_ask_to_remove, whoExecuted);
                }
                break;

            case MEMBER_REMOVED_BY:

                if(conv.getGroupId() > 0) {

                    if (whoExecuted.equalsIgnoreCase(context.getString(R.string.you))) {
                        title = context.getString(R.string.you_removed_contact)+" " + wasExecutedOn;
                    } else if (wasExecutedOn.equalsIgnoreCase(context.getString(R.string.you))) {
                        title = context.getString(R.string.group_removed_you, whoExecuted);
                    } else {
                        title = whoExecuted + " " + context.getString(R.string.group_removed_contact)+" "+wasExecutedOn;
                    }
                }else {
                    title = context.getString(R.string.broadcast_removed_contact, wasExecutedOn);
                }
                break;

            case YOU_WERE_REMOVED:

                title = context.getString(R.string.you_have_been_removed);
                break;

            case YOU_WERE_ADDED:
                title = context.getString(R.string.you_were_added_to_the_group);
                break;

            case YOU_WERE_ADDED_BY_ADMIN:
                title = String.format(context.getString(R.string.you_were_added_to_the_group_by_admin), whoExecuted);
                break;
        }

        // The label is written to the sent SMS URI with CommonUtils' IP parameter appended, so it
        // is stored as an IP message.
        Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
        CommonUtils.appendIPParameter(builder);

        // The conversation's local thread id is passed through CommonUtils.revertOffsetID before
        // it is used as the message's thread.
        long threadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());

        /*add new message to db*/
        Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(),
                builder.build(), conv.getDisplayNames() , title,
                null, time, true,
                false, threadId, 73, 0, 0L);
    }
}
