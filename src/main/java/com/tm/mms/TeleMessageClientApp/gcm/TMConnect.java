/*
 * Runs one prepared HttpPost in the background with a fresh DefaultHttpClient and reports back on
 * the UI thread. A response goes to listener.onTMGotHttpResponse. A failed request, which comes
 * back as null, is only logged, except in enhanced mode with no connected network: then, if the
 * app is in the foreground and app_enable_ip_data_check is "On", a SETTINGS_CHANGED broadcast
 * carrying DATA_DISABLED is sent.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TMConnect extends AsyncTask <Void, Void, HttpResponse> {

    private static String TAG = "TMConnect";
    private ITMHttpResponseListener listener;
    private HttpPost httpPost;
    private Context context;

    public TMConnect(ITMHttpResponseListener listener, HttpPost httppost, Context context){

        this.listener = listener;
        this.httpPost = httppost;
        this.context = context;
    }

    @Override
    protected HttpResponse doInBackground(Void... args) {

        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpPost) ;

            return response;
        }
        catch (Exception e)
        {
            Log.d(TAG, "doInBackground: HTTP request failed: " + e);
            // Null is the failure signal for onPostExecute; the exception itself is not passed on.
            return null;
        }

    }

    @Override
    protected void onPostExecute(HttpResponse result) {

        // Read before the null check, so ServerSettings is queried on every completion, successful
        // or not.
        boolean isEnhancedMode = ServerSettings.getInstance(context).isEnhancedMode();
        if(result!=null){

            // The listener is called only on success; on failure it is not notified at all.
            listener.onTMGotHttpResponse(result);
        }else{
            if (isEnhancedMode && !isDataEnabled()){

                Log.d("TMConnect", "onPostExecute: Data (WIFI / 3G) is disabled !!!");
                String isDataDisabledCheck = context.getResources().getString(R.string.app_enable_ip_data_check);
                // The resource string must equal "On" exactly, case included. When the app is in
                // the background nothing is sent or stored.
                if (ActivityHelper.isAppOnForeground && isDataDisabledCheck.equals("On")){
                    Log.d(TAG, "App is onForeGround, show Data is disabled popup");
                    Intent intent = new Intent ("com.tm.mms.SETTINGS_CHANGED");
                    intent.putExtra("EXTRA", IActivity.DATA_DISABLED);
                    context.sendBroadcast(intent);
                }

            }
            else{
                Log.d("TMConnect", "onPostExecute: result is null, probably due to network problem");
            }
        }

    }

    /**
     * Uses the application context rather than the stored one. Returns false when there is no
     * active network or when it is not connected.
     */
    public boolean isDataEnabled() {

        ConnectivityManager connMgr = (ConnectivityManager) TeleMessageAppBase.
                getTeleMessageAppContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }

}
