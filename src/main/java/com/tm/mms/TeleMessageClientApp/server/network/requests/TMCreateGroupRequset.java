/*
 * Builds a create-group request from a map of group details and turns the server's reply into
 * stored groups. preRun reads the subject, an optional image value and a semicolon-separated
 * member string. It keeps the split numbers in mem and serializes one CreateGroupInfo entry as the
 * post string. postRun must run after preRun on the same instance, because it pairs each
 * per-member add result with mem by index. For every successful result it builds a group plus a
 * companion holding the members that failed, and stores the group through insertGroupDb.
 * insertGroupDb is static, writes the group row and adds timeline labels to the group
 * conversation.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteConstraintException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMCreateGroupRequset extends TMRequest {

    private static String TAG = "TMCreateGroupRequset";
    /**
     * The map carried in _messageData. preRun sends its values, and postRun reads "subject" and
     * "imageByte" from it again.
     */
    private Map<String, Object> groupDetails;
    /**
     * Member numbers in the order they were sent; postRun matches them by position against the
     * server's per-member results.
     */
    private String[] mem = null;
    private final String SUCCESS = "SUCCESS";

    public TMCreateGroupRequset(Context cxt, ITMRequest tmRequest, ITMNetorkManager netorkManager) {
        super(cxt, tmRequest, netorkManager);
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
        groupDetails = CommonUtils.uncheckedCast(_messageData);
        JSONArray detailsArray = new JSONArray();
        JSONObject details = new JSONObject();

        details.put("class", "telemessage.web.services.dialoggroup.info.operation.CreateGroupInfo");
        details.put("groupId", 0);
        details.put("name", groupDetails.get("subject"));

        JSONObject image = null;
        if (groupDetails.containsKey("groupImage")) {
            image = new JSONObject();
            image.put("class", "telemessage.web.services.FileMessage");
            image.put("type", 0);
            image.put("value", groupDetails.get("groupImage"));
            image.put("fileName", "groupAvatar.jpg");
            image.put("mimeType", "image/jpeg");
        }
        // When no image was given, image is null and org.json's put with a null value removes the
        // key, so "image" is left out of the request.
        details.put("image", image);

        String groupMembers = (String) groupDetails.get("groupMembers");
        String delims = "[;]";
        // The regex "[;]" matches a literal semicolon, so "111;222;" gives ["111","222"] because
        // trailing empty strings are dropped, while "111;;222" keeps an empty middle entry. A
        // missing groupMembers value throws here.
        mem = groupMembers.split(delims);

        JSONArray memberDescriptors = new JSONArray();
        for (String string : mem) {
            memberDescriptors.put(string);
        }
        details.put("memberMobileNumbers", memberDescriptors);

        detailsArray.put(details);
        requestBuilder.put(detailsArray);

        _postString = requestBuilder.getRequest().toString();

    }

    @Override
    protected void postRun() throws Exception {
        JSONObject jsonObject = getJasonObject();
        // getJSONArray throws if the reply has no "results" array, which fails the whole postRun.
        JSONArray res = jsonObject.getJSONArray("results");

        List<NewGroupObj> groups = new ArrayList<NewGroupObj>();
        
        // Declared outside the loop, so a name or image set for one result stays set for later
        // results in the same reply.
        String groupName = "";
        byte[] image = null;
        
        for (int i = 0; i < res.length(); i++) {
            if (res.isNull(i)) continue;
            JSONObject createGroupResult = res.getJSONObject(i);
            // Only results whose resDesc equals SUCCESS, ignoring case, produce groups; null
            // entries and other results are skipped without a record.
            if (createGroupResult.getString("resDesc").equalsIgnoreCase(SUCCESS)) {
                long time = createGroupResult.getLong("executionDate");
                List<GroupMember> numbersList = new ArrayList<GroupMember>();
                List<GroupMember> failedMembers = new ArrayList<GroupMember>();

                if (!createGroupResult.isNull("addResultInfos")) {
                    JSONArray add = createGroupResult.getJSONObject("addResultInfos").getJSONArray("results");
                    // Walks mem rather than the add array, so add must hold at least mem.length
                    // entries or getString throws. For example, mem ["111","222"] with add
                    // ["SUCCESS","FAILED"] puts 111 in numbersList and 222 in failedMembers. This
                    // comparison is exact and case-sensitive.
                    for (int index = 0; index < mem.length; index++) {
                        if (add.getString(index).equals(SUCCESS)) {
                            GroupMember gm = new GroupMember(mem[index]);
                            numbersList.add(gm);
                        } else {
                            GroupMember gm = new GroupMember(mem[index]);
                            failedMembers.add(gm);
                        }
                    }
                }
                long groupId = createGroupResult.getLong("groupId");
                // The stored name is the subject sent in the request, not a value from the reply.
                // It is used only when nameResultInfo reports success; otherwise it stays empty.
                if (!createGroupResult.isNull("nameResultInfo")) {
                    JSONObject name = createGroupResult.getJSONObject("nameResultInfo");
                    if (name.getString("resDesc").equalsIgnoreCase(SUCCESS)) {
                        groupName = (String) groupDetails.get("subject");
                    }
                }
                
                if (!createGroupResult.isNull("imageResultInfo")) {
                    JSONObject name = createGroupResult.getJSONObject("imageResultInfo");
                    // The stored image bytes come from "imageByte", a key separate from the
                    // "groupImage" value that was sent.
                    if (name.getString("resDesc").equalsIgnoreCase(SUCCESS) && groupDetails.containsKey("imageByte")) {
                        image = (byte[]) groupDetails.get("imageByte");
                    }
                }

                // With a null owner and isAdmin true, insertGroupDb records the local number as
                // the owner.
                GroupMember owner = null;
                NewGroupObj group = new NewGroupObj(groupId, groupName, image, (ArrayList<GroupMember>) numbersList, owner, time);
                // Marker entry with id -1 and time -1 that carries only the members who failed. It
                // follows its group in the list, so the result alternates group, failed, group,
                // failed.
                NewGroupObj failedToAdd = new NewGroupObj(-1, "", null, (ArrayList<GroupMember>) failedMembers, null, -1);
                groups.add(group);
                groups.add(failedToAdd);

                // isAdmin true and alreadyExists false make insertGroupDb write the creation and
                // member-joined labels.
                insertGroupDb(group, true, false);
            }
        }
        // Replaces the request map with the result list: two entries per successful result, or an
        // empty list when none succeeded.
        _messageData = CommonUtils.uncheckedCast(groups);
    }

    /**
     * Stores the members and owner as contacts, resolves the conversation for the group id, and
     * writes one groups row. It then adds either a single member-added label (alreadyExists) or a
     * creation label followed by one joined label per member. The time of group is advanced as a
     * side effect.
     */
    public static void insertGroupDb(NewGroupObj group, boolean isAdmin, boolean alreadyExists) {
        Log.d(TAG, "insertGroupDb ");

        ArrayList<String> numbers = new ArrayList<String>();
        for (int i = 0; i < group.getGroupMembers().size(); i++) {
            
            String n = group.getGroupMembers().get(i).getMemberDescriptor();
            numbers.add(n);
        }

        GroupOperationUtils.insertGroupContactsDb(TeleMessageAppBase.getTeleMessageAppContext(), group.getGroupMembers(), true);

        String owner = null;
        Contact ownerContact = null;

        // if not inviting to existing group - it's a new group so the owner is
        // me
        if ((group.getOwner() != null && !TextUtils.isEmpty(group.getOwner().getMemberDescriptor())) || !isAdmin) {
            owner = group.getOwner().getMemberDescriptor();
            ownerContact = Contact.get(owner, true);
            ArrayList<GroupMember> ownerList = new ArrayList<GroupMember>();
            ownerList.add(group.getOwner());
            GroupOperationUtils.insertGroupContactsDb(TeleMessageAppBase.getTeleMessageAppContext(), ownerList, true);
        } else {

            owner = CommonUtils.getMyNum();
            ownerContact = Contact.get(owner, true);
        }

        ContactList contactslist = ContactList.getByNumbers(numbers, false);

        // The owner is added so the conversation's recipients include them, even if they are not
        // in the member list.
        if (ownerContact != null && !contactslist.contains(ownerContact)) {
            contactslist.add(ownerContact);
        }

        ConversationGroup conv = ConversationGroup.get(TeleMessageAppBase.getTeleMessageAppContext(), contactslist, group.getGroupId());
        String[] members = conv.getRecipients().getNumbers();

        // phone_numbers ends with a separator after every recipient, e.g. "111;222;".
        StringBuilder sb = new StringBuilder();
        for (String string : members) {
            sb.append(string + ";");
        }
        String mem = sb.toString();

        long localThreadId = conv.getLocalThreadId();
        ContentValues values = new ContentValues(9);
        values.put("group_id", group.getGroupId());
        values.put("group_name", group.getGroupName());

        // The picture and its id are written only when the image has more than one byte; otherwise
        // those columns are not set.
        if (group.getImage() != null && group.getImage().length > 1) {
            values.put("group_picture", group.getImage());
            values.put("group_picture_id", group.getImageId());
        }
        values.put("is_admin", isAdmin ? 1 : 0);
        values.put("admin_name", owner);
        values.put("last_update_time", group.getTime());
        values.put("create_time", group.getTime());
        values.put("phone_numbers", mem);
        values.put("thread_id", localThreadId);

        // On a constraint violation, the existing row with this group_id is deleted and the insert
        // is tried once more. If the delete removed nothing, no row is written.
        try {
            SqliteWrapper.insert(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, values);
        } catch (SQLiteConstraintException exception) {
            Log.d(TAG, TAG, exception);
            int delete = SqliteWrapper.delete(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, "group_id = " + group.getGroupId(), null);
            if (delete > 0) {
                SqliteWrapper.insert(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, values);
            }
        }

        if (alreadyExists) {

            // ownerContact is dereferenced here, so it must not be null when alreadyExists is
            // true.
            GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext(), conv, GroupOperationUtils.MEMBER_ADDED_BY, ownerContact.getName(), TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you),
                    group.getTime());

        } else {

            CommonUtils.appendIPParameter(Uri.parse("content://sms/sent").buildUpon());
            CommonUtils.revertOffsetID(localThreadId);

            String groupCreator;

            // The creator shows as the localized "you" for admins, otherwise as the owner's
            // contact name.
            if (isAdmin) {
                groupCreator = TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you);
            } else {
                groupCreator = ownerContact.getName();
            }

            GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext(), conv, GroupOperationUtils.CREATE_GROUP_LABEL, groupCreator, group.getGroupName(), group.getTime());

            // The owner is removed from contactslist so they get no member-joined label; this
            // changes the list used for the conversation lookup above.
            if (ownerContact != null && contactslist.contains(ownerContact)) {
                contactslist.remove(ownerContact);
            }

            // With a group time T and two other members, the creation label and the first joined
            // label both get T, and the second joined label gets T+1. The local number is shown as
            // "you".
            for (Contact c : contactslist) {
                if (CommonUtils.isEqualToMyNum(c.getNumber())) {

                    GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext(), conv, GroupOperationUtils.MEMBER_JOINED, "", TeleMessageAppBase.getTeleMessageAppContext().getResources().getString(R.string.you), group.getTime());

                } else {

                    GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext(), conv, GroupOperationUtils.MEMBER_JOINED, "", c.getName(), group.getTime());
                }
                group.setTime(group.getTime() + 1); // each label gets a later time than the previous one
            }
        }
        conv.clearThreadId();
    }

}
