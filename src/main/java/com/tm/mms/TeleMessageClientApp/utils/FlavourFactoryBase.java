/*
 * Factory for network request objects that flavors can subclass. The base builds a
 * TMGetInboxRequest and offers no sent-messages request.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetInboxRequest;

public class FlavourFactoryBase {
    public TMGetInboxRequest createInboxRequest(Context context, ITMRequest theApiListener, ITMNetorkManager theNetworkManagerLi) {
        return new TMGetInboxRequest(context, theApiListener, theNetworkManagerLi);
    }

    public TMRequest createSentRequest(Context context, ITMRequest theApiListener, ITMNetorkManager theNetworkManagerLi, Long recipientId) {
        // Always returns null in the base, so callers must handle a null request.
        return null;
    }
}
