/*
 * Stores an outgoing IP message and decides how it leaves the device. prepareToSendMessage reads
 * the message from the integer-keyed mData map and writes one outbox SMS row per destination,
 * unless URIs from an earlier attempt are supplied. It then takes one of three paths: a direct
 * send for MMS group conversations, the retry check for enterprise numbers, or one capability
 * discovery per destination. Discovery results arrive in onContactCapabilityResult, which combines
 * them and, after the last one, calls checkIfRetryNeeded. That method retries or schedules on a
 * network error and otherwise calls sendMessage, which sends through the network manager or moves
 * the message to the native SMS/MMS path. mData is shared and changed along the way.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;

public class SendHandler implements ContactCapability.IContactCapabilityResult {
    /**
     * Read by integer key: 1 destinations, 6 row URIs, 7 timestamp, 8 conversation, 9 subject, 10
     * text, 15 MMS URI, 19 reply id. Key 11 receives the network-error flag, and sendMessage may
     * overwrite keys 2, 3, 10 and 18.
     */
    private HashMap<Integer, Object> mData;
    private Context mContext;
    private ITMRequest mListener;
    /**
     * Counts discovery callbacks still outstanding; it is set before any discovery request goes
     * out.
     */
    private int mPendingResults;
    /**
     * Starts true so that ANDing the results stays true only if every destination is capable;
     * mAnyNetworkError starts false and is ORed.
     */
    private boolean mAllCapable = true;
    private boolean mAnyNetworkError;

    public SendHandler(Context context, HashMap<Integer, Object> data, ITMRequest listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    public void prepareToSendMessage() {
        String[] destinations = (String[]) mData.get(1);
        Uri[]uris = new Uri[destinations.length];
        Uri[]oldUris = (Uri[]) mData.get(6);
        Conversation conv = (Conversation) mData.get(8);
        String subject = (String) mData.get(9);
        String ip_message_text = (String) mData.get(10);
        // MMS is detected only by the presence of key 15, not by its value.
        boolean isMMS = mData.get(15) != null;
        Long time = (Long) mData.get(7);
        // A missing timestamp becomes 0.
        long timeStamp = 0;
        if (time != null) {
            timeStamp = time.longValue();
        }
        long replyToServerMsgId = 0;
        if (mData.get(19) != null) {
            replyToServerMsgId = ((Long) mData.get(19)).longValue();
        }

        // Advances only for SMS and indexes uris in destination order.
        int i = 0;
        for (String destination : destinations) {
            if (!isMMS) {
                long threadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                Uri.Builder uriBuilder = Uri.parse("content://sms/outbox").buildUpon();
                CommonUtils.appendIPParameter(uriBuilder);
                if (oldUris == null) {
                    String textAndSubj;
                    // With subject "Hi" and text "there", the stored body is "Hi, there"; an empty
                    // or null subject leaves the text alone.
                    if (TextUtils.isEmpty(subject)) {
                        textAndSubj = ip_message_text;
                    } else {
                        textAndSubj = subject + ", " + ip_message_text;
                    }

                    // tm_msg_type 2 is an IP message
                    Uri uri = Telephony.Sms.addIPMessageToUri(mContext, mContext.getContentResolver(), uriBuilder.build(),
                            destination, textAndSubj, null, timeStamp, true,
                            false, threadId, 2, (Integer) mData.get(20), replyToServerMsgId, (String) mData.get(21));
                    uris[i] = uri;
                } else {
                    // The whole array from the earlier attempt is reused, and no new rows are
                    // inserted for any destination.
                    uris = oldUris;
                }
                i++;
            }
        }

        // For MMS no rows are inserted, so key 6 then holds an array of nulls, one per
        // destination.
        mData.put(6, uris);
        // Group MMS conversations skip discovery and pass isCapable=false, so sendMessage takes a
        // native path.
        if (conv.isMMSGroupConv()) {
            sendMessage(false);
        } else {
            if (CommonUtils.hasEnterpriseNumber(mContext)) {
                // Enterprise numbers skip discovery and count as capable with no network error, so
                // the message goes straight to sendMessageRequest.
                checkIfRetryNeeded(true, false);
            } else {
                // A discovery request runs once per destination; the message is sent once, after
                // all results have arrived.
                mPendingResults = destinations.length;
                // The counter is set before this loop, so a result delivered while the loop is
                // still running counts down from the full total. With no destinations, no callback
                // arrives and nothing is sent.
                for (String destination : destinations) {
                    ContactCapability.sendDiscoveryRequestIfNeeded(mContext, destination, this);
                }
            }
        }

        // Runs after sending has been started; a conversation with no messages is dropped from the
        // cache.
        if (conv.getMessageCount() == 0) {
            //new message only new draft...
            conv.removeFromCache();
        }
    }

    @Override
    public synchronized void onContactCapabilityResult(ContactCapability result, boolean hasNetworkError) {
        mAllCapable &= result.hasIpCapability();
        mAnyNetworkError |= hasNetworkError;
        if (--mPendingResults == 0) {
            checkIfRetryNeeded(mAllCapable, mAnyNetworkError);
        }
    }

    private void checkIfRetryNeeded(boolean isCapable, boolean hasNetworkError) {
        // Stored in mData so the retrier or a scheduled job can read the error state.
        mData.put(11, hasNetworkError);
        if (hasNetworkError) {
            Context context = TeleMessageApp.getTeleMessageAppContext();
            // In IP-only mode without a Wi-Fi or 3G connection, the message is marked and a job is
            // scheduled; otherwise a retry starts at once.
            if (CommonUtils.getInstance(context).onlyIpMessaing()
                    && !CommonUtils.isWifiOr3GConnection(context)) {
                //put schedule job
                TMRequestRetrier.signTheMsg(mData, context, 1);
                NetworkService.scheduleJob(context);
            } else {
                retrySend(context);
            }
        } else {
            // sendMessageRequest reads mListener, so the listener must still be set here; it is
            // cleared only after this branch.
            sendMessage(isCapable);
        }

        // The listener is released once the result has been handled.
        mListener = null;
    }

    private void retrySend(Context context) {
        TMRequestRetrier retrier = new TMRequestRetrier(context, mData);
        retrier.retrySendIp();
    }

    /**
     * A capable recipient always goes to sendMessageRequest. Otherwise SMS moves to native SMS,
     * and MMS takes the location or native-multimedia handling.
     */
    private void sendMessage(boolean isCapable) {
        boolean isMMS = mData.get(15) != null;
        Context context = TeleMessageApp.getTeleMessageAppContext();
        if (!isMMS) {
            if (isCapable) {
                sendMessageRequest();
            } else {
                TMSendIPMessageManager.moveIpSmsToNative(context, mData);
            }
        } else {
            if (isCapable) {
                sendMessageRequest();
            } else {
                Conversation conv = (Conversation) mData.get(8);
                // A non-group location message copies key 14 into keys 2, 3 and 10 and sets key 18
                // to 0, then goes out as a regular SMS. If that succeeds, the IP MMS row at key 15
                // is deleted; if not, it is handled as a failed multimedia send.
                if (!conv.isMMSGroupConv() && CommonUtils.isLocationMessage((String) mData.get(14))) { // assume only one dest
                    mData.put(2, mData.get(14));
                    mData.put(3, mData.get(14));
                    mData.put(10, mData.get(14));
                    mData.put(18, 0);
                    if (TMSendIPMessageManager.sendRegualrSms(context, mData)) {
                        Uri mmsUri = (Uri) mData.get(15);
                        SqliteWrapper.delete(context, context.getContentResolver(), CommonUtils.appendIPParameter(mmsUri),
                                null, null);
                    } else {
                        TMSendIPMessageManager.handleMultiMediaFailedToSend(context, mData);
                    }
                } else {
                    // Location text is copied the same way but sent as native multimedia, after
                    // which the IP MMS row is deleted. A non-location message is moved to native
                    // multimedia without deleting that row.
                    if (CommonUtils.isLocationMessage((String) mData.get(14))) {
                        mData.put(2, mData.get(14));
                        mData.put(3, mData.get(14));
                        mData.put(10, mData.get(14));
                        TMSendIPMessageManager.moveIpMultiMediaToNative(context, mData, false);
                        Uri mmsUri = (Uri) mData.get(15);
                        SqliteWrapper.delete(context, context.getContentResolver(), CommonUtils.appendIPParameter(mmsUri),
                                null, null);
                    } else {
                        TMSendIPMessageManager.moveIpMultiMediaToNative(context, mData, false);
                    }
                }
            }
        }
    }

    private void sendMessageRequest() {
        // The request built from the shared mData is tagged with ID 1.
        TMNetworkManager.getInstance().getSendMessageRequest(TeleMessageApp.getTeleMessageAppContext(), mListener, mData).setID(1);
    }
}
