/*
 * Runs the get-all-groups request until it is recorded as done in the get_group preference, where
 * false or unset means still needed. A success whose Boolean result is false sets the flag. A true
 * result leaves it unset, so the next executeGetGroupIfNeeded asks again, and a failure resets the
 * flag to false.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class GetGroupListener implements ITMRequest {
    private static final String TAG = "getGroup";

    private Context _context;

    public GetGroupListener(Context c) {
        _context = c;
    }

    public void executeGetGroupIfNeeded() {
        boolean needGetGroup = !PrefManager.getBooleanPref(_context, R.string.get_group, false);
        if (needGetGroup) {
            Log.d(TAG, "execute GetGroupRequest");
            TMNetworkManager.getInstance().getAllgroups(_context, this);
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object obj) {
        // The result must be a non-null Boolean, since it is unboxed directly.
        boolean needImage = (Boolean) CommonUtils.uncheckedCast(obj);
        if (!needImage)
            PrefManager.setBooleanPref(_context, R.string.get_group, true);
    }

    @Override
    public void onFailure(TMRequest request, Object obj) {
        PrefManager.setBooleanPref(_context, R.string.get_group, false);
    }

    public static void setGroupsWasDone(Context context, boolean wasDone){
        PrefManager.setBooleanPref(context, R.string.get_group, wasDone);
    }

    public static boolean GetGroupsWasDone(Context context){
       return PrefManager.getBooleanPref(context, R.string.get_group, false);
    }



}
