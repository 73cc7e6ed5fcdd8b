/*
 * Asks the server which of a list of numbers belong to users running the client. preRun posts the
 * numbers with a ValidationMode object, and postRun replaces _messageData with the set of numbers
 * the server returns in its list field. dumpPost and dumpResponse write network traces with
 * username and password values masked.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryRequest extends TMRequest {


    public static final String ACTIVE_APP_IS_MANDATORY = "activeAppIsMandatory";
    private final static String TAG = "IsAliveRequest";


    /**
     * Constructor
     *
     * @param context                The context of the bloc.
     * @param listener               Listener for getting post exe.
     * @param networkManagerListener The network manger listener
     */
    public DiscoveryRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    // [ [numbers to validate], {"class":"telemessage.web.services.ValidationMode","activeAppIsMandatory":false} ]
    @Override
    protected void preRun() throws Exception {

        // Message data must be a List of number strings; each one becomes an element of the first
        // array of the request.
        List<String> contactsToValidate = CommonUtils.uncheckedCast(_messageData);


        JsonRequestBuilder jsonRequestBuilder = new JsonRequestBuilder(_context);
        jsonRequestBuilder.put(new JSONArray(contactsToValidate));

        JSONObject object = new JSONObject();
        object.put(ACTIVE_APP_IS_MANDATORY, false);
        object.put("class", "telemessage.web.services.ValidationMode");
        jsonRequestBuilder.put(object);
        _postString = jsonRequestBuilder.getRequest().toString();
    }


    @Override
    protected void postRun() throws Exception {
        JSONObject response = getJasonObject();
        // When the parsed response is null, _messageData is left as it was. Duplicate numbers in
        // list collapse into one entry of the HashSet.
        if (response != null) {
            HashSet<String> contactsWithTelemessage = new HashSet<>();
            JSONArray clients = response.getJSONArray("list");
            for (int i = 0; i < clients.length(); i++) {
                contactsWithTelemessage.add((String) clients.get(i));
            }

            _messageData = contactsWithTelemessage;
        }

    }

    @Override
    protected void dumpPost() {
        String dumpRequestString = _postString;
        Pattern pattern;
        if (_postString != null) {
            // password dumping
            pattern = Pattern.compile("\"(?i)(password|username)\":\"[\\w\\p{Punct}&&[^&]]*?\""); //Capture password and username if they exist
            dumpRequestString = pattern.matcher(dumpRequestString).replaceAll("\"$1\":\"****\"");//Set * instead of real password.
        }
        Log.bigNetworkTrace(getClass().getName(), "execute ; url =" + _url.toString() + " postString = " + dumpRequestString);
    }

    @Override
    protected void dumpResponse() {
        // Relies on _messageData still holding the raw response string, so this has to run before
        // postRun swaps in the HashSet.
        String response = (String) _messageData;
        String dumpResponseString;

        Pattern pattern;

        // password dumping
        pattern = Pattern.compile("\"(?i)(Password|Username|password|username)\"?: ?\"?[\\w\\p{Punct}&&[^&]]*?\""); //Capture password and username if they exist
        dumpResponseString = pattern.matcher(response).replaceAll("\"$1\":\"****\"");//Set * instead of real password.
        Log.bigNetworkTrace(getClass().getName(), "execute ; response =" + dumpResponseString);
    }
}
