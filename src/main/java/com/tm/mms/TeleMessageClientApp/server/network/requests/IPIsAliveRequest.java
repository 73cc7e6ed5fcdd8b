/*
 * Checks with the server which recipients of an outgoing IP message run the client, and routes the
 * message accordingly. Message data is an Integer-keyed HashMap shared by preExecute, postExecute
 * and setError. preExecute reads the recipients and message fields, stores outbox URIs under key 6
 * for text messages, and posts the recipient list with a ValidationMode object. postExecute splits
 * the recipients by the returned list, hands non-clients to the native path and leaves the map
 * with client recipients as the result. setError marks key 11 and returns the map.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPIsAliveRequest extends TMRequest {


    private final static String TAG = "IsAliveRequest";
    /**
     * Kept from _messageData so that postExecute and setError work on the same map. Keys 1
     * (recipient array) and 6 (URI array) hold entries paired by index.
     */
    private HashMap<Integer, Object> data;
    public static final String ACTIVE_APP_IS_MANDATORY = "activeAppIsMandatory";
    private boolean isMMS;

    /**
     * Constructor
     *
     * @param context                The context of the bloc.
     * @param listener               Listener for getting post exe.
     * @param networkManagerListener The network manger listener
     */
    public IPIsAliveRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    // [ [ trg1, trg2 ... ], {"class":"telemessage.web.services.ValidationMode","activeAppIsMandatory":false} ]
    protected void preExecute() throws Exception {

        // Unchecked cast. Key 1 must hold a String[] of recipients. For text messages key 8 must
        // hold a Conversation, and key 20 must hold an Integer when no URIs are supplied.
        data = (HashMap<Integer, Object>) _messageData;

        String[] dests = (String[]) data.get(1);
        Uri[] dataUris = new Uri[dests.length];


        Uri[] uris = (Uri[]) data.get(6);
        Conversation conv = (Conversation) data.get(8);
        Long time = (Long) data.get(7);
        long timeStamp = 0;
        if (time != null) {
            timeStamp = time.longValue();
        }

        String subject = (String) data.get(9);
        String ipMsg = (String) data.get(10);

        long replyToServerMsgId = 0;
        if (data.get(19) != null) {
            replyToServerMsgId = ((Long) data.get(19)).longValue();

        }

        // check if we got a file to send (MMS)
        isMMS = data.get(15) != null;

        ArrayList<String> list = new ArrayList<String>();
        int ind = 0;
        for (String dest : dests) {
            list.add(dest);

            if (!isMMS) {
                long threadIdLocal = CommonUtils.revertOffsetID(conv.getLocalThreadId());

                Uri.Builder builder = Uri.parse("content://sms/outbox").buildUpon();
                CommonUtils.appendIPParameter(builder);

                if (uris == null) {
                    // need to create the SMS in the native DB
                    String textAndSubj;

                    // Subject and text are joined, so subject "Hi" and text "see you" give "Hi,
                    // see you"; an empty or null subject leaves just the text.
                    if (TextUtils.isEmpty(subject)) {
                        textAndSubj = ipMsg;
                    } else {
                        textAndSubj = subject + ", " + ipMsg;
                    }

                    // put it in the outbox

                    Uri dataUri = Telephony.Sms.addIPMessageToUri(_context, _context.getContentResolver(), builder.build(), dest,
                            textAndSubj, null, timeStamp,
                            true, false,
                            threadIdLocal,
                            2, ((Integer) data.get(20)).intValue(), replyToServerMsgId, (String) data.get(21));

                    dataUris[ind] = dataUri;

                } else {
                    // Caller-supplied URIs replace the whole array. They need one entry per
                    // recipient, since postExecute indexes them by recipient position.
                    dataUris = uris;
                }

                // Advances only for text messages. For MMS no slot is filled, so key 6 is set to
                // an array of nulls with one slot per recipient.
                ind++;
            }
        }
        // pass the uris se we can update them in the onPostExecute
        data.put(6, dataUris);


        JsonRequestBuilder jsonRequestBuilder = new JsonRequestBuilder(_context);
        jsonRequestBuilder.put(new JSONArray(list));

        JSONObject object = new JSONObject();
        object.put(ACTIVE_APP_IS_MANDATORY, false);
        object.put("class", "telemessage.web.services.ValidationMode");
        jsonRequestBuilder.put(object);
        _postString = jsonRequestBuilder.getRequest().toString();
    }


    protected void postExecute() throws Exception {

        // Key 11 is reset to false on each response; setError is the only code here that sets it
        // to true.
        data.put(11, false);

        JSONObject response = getJasonObject();
        if (response != null) {

            boolean skipRequest;

            if (isMMS) {


                skipRequest = false;
                JSONArray jArray = response.getJSONArray("list");
                String dests[] = (String[]) data.get(1);

                // The IP path is kept only if the server returns exactly the sent recipients in
                // the same order. Dests [A,B] with list [A,B] keep it, while [B,A] stops at index
                // 0. A list of a different length never enters the loop, which leaves skipRequest
                // false.
                for (int ind = 0; jArray.length() == dests.length && ind < jArray.length(); ind++) {

                    // verify that the dests that were sent are returned
                    String des = dests[ind];
                    skipRequest = jArray.get(ind).equals(des);

                    if (!skipRequest) {
                        break;
                    }
                }


                if (skipRequest) {
                    _messageData = data;
                } else {
                    // no client on the recipient 'send' the msg using native stack
                    _messageData = null;

                    // When CommonUtils.isLocationMessage accepts the key 14 value, that value
                    // replaces entries 2, 3 and 10, and key 18 is set to 0 before the message is
                    // sent as a regular SMS.
                    if (CommonUtils.isLocationMessage((String) data.get(14))) {
                        // put the file url instead off the text msg
                        data.put(2, data.get(14));
                        data.put(3, data.get(14));
                        data.put(10, data.get(14));

                        data.put(18, 0);


                        // On a successful send, the row at the key 15 URI is deleted with the IP
                        // parameter appended; on failure the map goes to
                        // handleMultiMediaFailedToSend.
                        if (TMSendIPMessageManager.sendRegualrSms(_context, data)) {
                            Uri outUri = (Uri) data.get(15);
                            SqliteWrapper.delete(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(outUri), null, null);
                        } else {
                            TMSendIPMessageManager.handleMultiMediaFailedToSend(_context, data);
                        }

                    } else {
                        TMSendIPMessageManager.moveIpMultiMediaToNative(_context, data, false);
                    }
                }

            } else {

                Uri[] uris = (Uri[]) data.get(6);

                ArrayList<String> dests = new ArrayList<String>();


                ArrayList<Uri> urisArrayList = new ArrayList<Uri>();


                // that's the SMS dests
                ArrayList<String> smsDests = new ArrayList<String>();
                ArrayList<Uri> smsUris = new ArrayList<Uri>();

                JSONArray jArray = response.getJSONArray("list");


                // for the number we got from the server that have telemessage installed

                String dests_tmp[] = (String[]) data.get(1);

                // Linear search of the returned list for each recipient. Dests [A,B,C] with list
                // [B] put B in the IP lists, and A and C with their URIs in the SMS lists.
                for (int ind = 0; ind < dests_tmp.length; ind++) {
                    boolean found = false;
                    String des = dests_tmp[ind];

                    for (int ind_sub = 0; ind_sub < jArray.length(); ind_sub++) {
                        if (jArray.get(ind_sub).equals(des)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        dests.add(des);
                        urisArrayList.add(uris[ind]);
                    } else {
                        smsDests.add(des);
                        smsUris.add(uris[ind]);
                    }
                }


                if (smsDests.size() > 0) {
                    // non ip msgs, move to set the error state and move to sms DB.!!!

                    HashMap<Integer, Object> smsHashMap = new HashMap<Integer, Object>(data);

                    // The SMS subset goes into a copy of the map, so keys 1 and 6 of data keep
                    // their full values until the IP branch below narrows them.
                    smsHashMap.put(6, smsUris.toArray(new Uri[smsDests.size()]));

                    smsHashMap.put(1, smsDests.toArray(new String[smsDests.size()]));
                    TMSendIPMessageManager.moveIpSmsToNative(_context, smsHashMap);
                }

                // With at least one client recipient, data is narrowed to those recipients and
                // their URIs and becomes the result. With none, the result is null and only the
                // native path handles the message.
                if (dests.size() > 0) {
                    data.put(6, urisArrayList.toArray(new Uri[dests.size()]));
                    data.put(1, dests.toArray(new String[dests.size()]));

                    _messageData = data;
                } else {
                    _messageData = null;
                }
            }
        }
    }

    @Override
    protected Object setError() {
        // Marks the failure on the same map and returns it, so the listener receives the
        // recipients and URIs prepared by preExecute.
        this.data.put(11, true);
        return data;
    }
}
