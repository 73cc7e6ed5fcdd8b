/*
 * Represents a distribution group as an IParticipant: an id, a name and, when loaded through
 * getByIds, the server contact ids of its members. getByIds builds an OR-joined _id filter,
 * queries the joined distribution data and members sorted by _id, and folds consecutive rows with
 * the same _id into one GlobalGroup. get loads only the name for one id. getContactsOfGlobalGroup
 * hands the raw member cursor to the caller. The IParticipant methods return fixed values, except
 * the id and the name.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import java.util.ArrayList;
import java.util.List;

public class GlobalGroup implements IParticipant{

    public static final String TYPE = "GlobalGroup";
    private static final String TAG = "GlobalGroup";
    private long _groupId;
    /**
     * Left null by the two-argument constructor, so getGlobalGroupsIds can return null.
     */
    private List<Long> _contcatIds;
    private String _groupName;

    /**
     * Returns null, not an empty list, when given no ids.
     */
    public static ArrayList<GlobalGroup> getByIds(Context context, ArrayList<String> listOfIdsPerEmgGroup) {

        if (listOfIdsPerEmgGroup.isEmpty()) {
            return null;
        }
        StringBuilder combinedIds = new StringBuilder();
        Uri uri = TMAppContentProvider.TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI;

        // For ids "3" and "8" this builds "_id = 3 OR _id = 8". The last id is appended after the
        // loop, so no trailing OR is left.
        for (int i = 0; i < listOfIdsPerEmgGroup.size() - 1; i++) {
            combinedIds.append(
                    "_id" + " = " + listOfIdsPerEmgGroup.get(i) + " OR ");
        }
        combinedIds.append(
                "_id" + " = " + listOfIdsPerEmgGroup.get(listOfIdsPerEmgGroup.size() - 1));

        // Sorting by _id keeps each group's rows next to each other, which the grouping loop below
        // depends on.
        Cursor c = context.getContentResolver().query(uri,
                null,
                combinedIds.toString(),
                null, "_id");

        ArrayList<GlobalGroup> listOfGroups = new ArrayList<GlobalGroup>();

        if (c != null) {

            long currEmgGroupId;

            // -1 differs from any real row id, so the first row always starts a new group.
            long prevEmgGroupId = -1;
            String currEmgGroupName;
            long currEmgGroupDistributionId;
            List<Long> listOfMembersInGroup = new ArrayList<Long>();
            if (c.moveToFirst()) {
                do {
                    currEmgGroupId = c.getLong(
                            c.getColumnIndex("_id"));

                    currEmgGroupName = c.getString(
                            c.getColumnIndex("distribution_name"));

                    currEmgGroupDistributionId = c.getLong(
                            c.getColumnIndex("server_contact_id"));
                    // A new _id starts a fresh member list. The GlobalGroup holds that same list
                    // object, so later rows with the same _id add their members to it.
                    if (currEmgGroupId != prevEmgGroupId) {
                        listOfMembersInGroup = new ArrayList<Long>();
                        GlobalGroup emgGroupObj = new GlobalGroup(currEmgGroupId,
                                currEmgGroupName,
                                listOfMembersInGroup);
                        listOfGroups.add(emgGroupObj);
                    }
                    listOfMembersInGroup.add(currEmgGroupDistributionId);
                    prevEmgGroupId = currEmgGroupId;
                } while (c.moveToNext());
            }
            c.close();
        }

        // Empty when the cursor is null or returns no rows.
        return listOfGroups;
    }

    /**
     * The caller must close the returned cursor. The id list must not be empty, because get(size -
     * 1) becomes get(-1) and throws.
     */
    public static Cursor getContactsOfGlobalGroup(Context context,
                                                  ArrayList<String> globalGroupsIds) {
        StringBuilder combinedIds = new StringBuilder();
        Uri uri = TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI;

        for (int i = 0; i < globalGroupsIds.size() - 1; i++) {
            combinedIds.append(
                    "distribution_id" + " = " + globalGroupsIds.get(i) + " OR ");
        }
        combinedIds.append(
                "distribution_id" + " = " + globalGroupsIds.get(globalGroupsIds.size() - 1));

        return context.getContentResolver().query(uri,
                null,
                combinedIds.toString(),
                null, null);

    }

    /**
     * Matches only on both the same id and an equal name. A participant whose name is null makes
     * equals throw.
     */
    public static boolean isListContainsGlobalGroupId(ArrayList<IParticipant> participants,
                                                      GlobalGroup group) {
        for (IParticipant p : participants){
            if (p.getParticipantId() == group.getParticipantId()&&
                    p.getParticipantName().equals(group.getParticipantName())){
                return true;
            }
        }
        return false;
    }

    public GlobalGroup(long groupId, String groupName, List<Long> groupContactIds) {
        _groupId = groupId;
        _groupName = groupName;
        _contcatIds = groupContactIds;
    }

    public GlobalGroup(long groupId, String groupName) {
        _groupId = groupId;
        _groupName = groupName;
    }

    /**
     * Always returns a GlobalGroup. When no row matches, the name stays empty and the member list
     * stays null.
     */
    public static GlobalGroup get(Context context, long id){
        Uri uri = TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI;
        String conditionSql =  "_id" + " = " + id;
        Cursor c = context.getContentResolver().query(uri,
                null,
                conditionSql,
                null, null);
        String name = "";
        if (c!=null && c.moveToFirst()){
            name = c.getString(c.getColumnIndex("distribution_name"));
        }
        if (c != null) {
            c.close();
        }
        return new GlobalGroup(id, name);
    }

    public List<Long> getGlobalGroupsIds() {
        return _contcatIds;
    }


    /**
     * Always false for a group, whatever the stored data holds.
     */
    @Override
    public boolean existsInDatabase() {
        return false;
    }

    @Override
    public Drawable getAvatar(Drawable defaultValue) {
        return defaultValue;
    }
    @Override
    public long getParticipantPersonId() {
        // -1, because a group is not linked to a single person.
        return -1;
    }

    @Override
    public String getParticipantType() {
        return TYPE;
    }

    @Override
    public String getParticipantNumber() {
        return "";
    }

    @Override
    public String getParticipantName() {
        return _groupName;
    }

    @Override
    public long getParticipantId() {
        return _groupId;
    }
}
