/*
 * Reads the body of an HttpResponse into a String on a background thread, then hands it to the
 * listener on the UI thread and keeps a copy for getResponseString.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class TMHttpResponseToString extends AsyncTask <HttpResponse, Void, String> {

    private String responseString = null;
    private ITMHttpResponseListener listener;

    TMHttpResponseToString(ITMHttpResponseListener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(HttpResponse... response) {

        String output = null;
        try
        {
            // Only the first response is read. An empty argument list or any read failure is
            // caught and gives null, which the listener then receives.
            output = EntityUtils.toString(response[0].getEntity());

        }
        catch (Exception ex)
        {
            Log.e("TMHttpResponseToString - doInBackground", "Exception: " + ex.toString() );

        }

        return output;
    }


    @Override
    protected void onPostExecute(String result) {
        responseString = result;
        Log.d("TMHttpResponseToString", "onPostExecute: result is " + responseString);
        // Called even when result is null, so the listener must handle a failed read.
        listener.onTMHttpResponseToStringFinish(responseString);
    }

    /**
     * Null until onPostExecute has run, and also null after a failed read.
     */
    public String getResponseString(){
        return responseString;
    }
}
