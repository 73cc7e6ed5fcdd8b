/*
 * Overrides the sibling entry points of SiblingRequestManagerBase with empty bodies, so calls
 * through this type start no request and ignore callbacks. getSiblingWasDone reports true, and
 * getInstance builds a new instance on each call.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;

public class SiblingRequestManager extends SiblingRequestManagerBase implements ITMRequest
        {

private static final String TAG = "SiblingRequestManager";

private Context _context;



public SiblingRequestManager(Context c) {
    super(c);
}

public static SiblingRequestManager getInstance(Context context){
    return new SiblingRequestManager(context);
}

@Override
public void executeGetSiblingRequest() {
}

public void executeGetSiblingRequestIfNeeded() {
}

@Override
public void onSuccess(TMRequest request, Object obj) {
}

@Override
public void onFailure(TMRequest request, Object obj) {
}

public static boolean getSiblingWasDone(Context context) {
 return true;
}



}
