/*
 * Requests an avatar for every group in the list and counts every response, success or failure
 * alike, in checkForUpdate. When the count reaches the list size, it applies each group's avatar,
 * marks the group fetch done if isGetGroups is set, and posts a background update. One instance
 * serves one batch, since the counter is never reset.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupAvatarManager implements ITMRequest {
    List<NewGroupObj> groups;
    Context _context;
    private int counter = 0;
    boolean isGetGroups;
    boolean viewLabel;

    public GroupAvatarManager(Context context, List<NewGroupObj> groups, boolean isGetGroups, boolean viewLabel) {
        _context = context;
        this.groups = groups;
        this.isGetGroups = isGetGroups;
        this.viewLabel = viewLabel;
    }


    public void executeGroupAvatarRequest() {
        for (NewGroupObj groupObj : groups) {
            TMNetworkManager.getInstance().TMGetGroupAvatarRequest(_context, this, groupObj.getGroupId());
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object object) {
        // Stops at the first group whose ID is a key of the returned map, so a response carrying
        // several IDs sets only one image.
        Map<String, byte[]> map = CommonUtils.uncheckedCast(object);
        for (NewGroupObj groupObj : groups) {
            if (map.containsKey(String.valueOf(groupObj.getGroupId()))) {
                groupObj.setImage(map.get(String.valueOf(groupObj.getGroupId())));
                break;
            }
        }
        checkForUpdate();
    }

    @Override
    public void onFailure(TMRequest request, Object object) {
        checkForUpdate();
    }

    /**
     * Synchronized so concurrent callbacks cannot lose an increment. The final step runs only when
     * the count exactly equals the size, for example on the third response of three. An empty list
     * never reaches it, because no request is sent.
     */
    private synchronized void checkForUpdate() {
        counter++;
        if (counter == groups.size()) {
            for (NewGroupObj group : (ArrayList<NewGroupObj>) groups) {
                GroupOperationUtils.setAvatar(_context, group, viewLabel);
            }

            if (isGetGroups)
                PrefManager.setBooleanPref(_context, R.string.get_group, true);

            GroupOperationUtils.updateOnBackgroundEvent();
        }
    }
}
