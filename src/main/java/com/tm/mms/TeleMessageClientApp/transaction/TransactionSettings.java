package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Presents the MMSC and proxy/port the MMS client is supposed to use.
 */
public class TransactionSettings {
    private static final String TAG = "TransactionSettings";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOGV = DEBUG? true : false;

    // Static fields.
    private static final String[] APN_PROJECTION = {
        "type",
        "mmsc",
        "mmsproxy",
        "mmsport"
    };
    private static final int COLUMN_TYPE                    = 0;
    private static final int COLUMN_MMSC                    = 1;
    private static final int COLUMN_MMSPROXY                = 2;
    private static final int COLUMN_MMSPORT                 = 3;

    static final String APN_TYPE_MMS = "mms";
    static final String APN_TYPE_ALL = "*";

    // Fields.
    private String mServiceCenter;
    private String mProxyAddress;
    private int mProxyPort = -1;

    /**
     * Constructor that infer the right MMSC and proxy/port from the
     * system settings.
     *
     * @param context the context
     * @param apnName the APN name to fetch proxy info from
     */
    
        public TransactionSettings(Context context, String apnName) {
            // With Wi-Fi calling the APN table is not read: a fixed MMSC is used, with no proxy
            // and port 80.
            String MMS_PROXY_ADDRESS_WIFI = null;			//No proxy address for Wifi Connection
            String SP_WIFI_MMSC = "http://68.28.202.9";		//MMSC address in case we want to use MMS_SM over Wifi
            @SuppressWarnings("deprecation")
            boolean isMmsNetworkValid = ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE_MMS);
            @SuppressWarnings("deprecation")
            boolean isWifiNetworkValid = ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI);
            if(CommonUtils.isWifiCalling(context))
            {
            	mServiceCenter =SP_WIFI_MMSC;
                mProxyAddress = MMS_PROXY_ADDRESS_WIFI;
                mProxyPort = 80;
            }
            else
            {
          /* Even if the default APN can be determined, it may not have the
             * information needed. Move down the APN list, searching for the
             * right information.
             */
            Cursor apnCursor = null;

            try {
                // If apnName is null, query all current APN records,
                // otherwise only the apn record with given apnName
                String selection = null;
                String[] selectionArgs = null;
                if (apnName != null) {
                    selection = "apn=?";
                    selectionArgs = new String[] { apnName };
                }
                apnCursor = SqliteWrapper.query(context,
                        context.getContentResolver(),
                        Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
                        APN_PROJECTION,//CAREFUL - We need 'type'
                        selection,
                        selectionArgs,
                        null);
                if (apnCursor == null) {
                    if (LOCAL_LOGV) {
                        Log.e(TAG, "Apn is not found in Database!");
                    }
                    // Returns with the MMSC and proxy null and the port -1, so callers must handle
                    // a null MMSC.
                    return;
                }
            } catch(Exception e) {
            	// apnCursor stays null, the hardcoded settings are used below
            }
           

            boolean foundMmsSettings = false;
            try {
            if(apnCursor != null)
            {
            	// The loop stops at the first MMS-capable row with a non-empty MMSC. A matching
            	// row with an empty MMSC is overwritten by later matches.
            	while (apnCursor.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
            		String type = apnCursor.getString(COLUMN_TYPE);
            		if (!isValidApnType(type, APN_TYPE_MMS)) {
            			continue;
            		}
            		foundMmsSettings = true;
            		mServiceCenter = apnCursor.getString(COLUMN_MMSC);
            		mProxyAddress = apnCursor.getString(COLUMN_MMSPROXY);
            		if (isProxySet()) {
            			String portString = apnCursor.getString(COLUMN_MMSPORT);
            			try {
            				// An empty or non-numeric port leaves mProxyPort at -1 unless an
            				// earlier row set it.
            				mProxyPort = Integer.parseInt(portString);
            			} catch (NumberFormatException e) {
            				if (TextUtils.isEmpty(portString)) {
            					// if the port number is unassigned then it means that it was not set.
            					Log.w(TAG, "mms port not set!");
            				} else {
            					Log.e(TAG, "Bad port number format: " + portString, e);
            				}
            			}
            		}
            	}
            }
            else
            {
            	// Reached only when the query threw, since a null result returns earlier. The
            	// built-in defaults apply only then.
            	if (LOCAL_LOGV) {
            		Log.d(TAG,"Cant Get APN. Use it hardcoded");
            	}
                mServiceCenter = "http://mms.sprintpcs.com";
                mProxyAddress = "68.28.31.7";
                mProxyPort = 80;
               }
            }
            finally{
            	if(apnCursor!=null)
				apnCursor.close();
            }

            // This is only logged; an empty MMSC is still handed to callers.
            if (foundMmsSettings && TextUtils.isEmpty(mServiceCenter)) {
                if (LOCAL_LOGV) {
                    Log.e(TAG, "Invalid APN setting: MMSC is empty");
                }
                
            }
        }
    }

    /**
     * Takes explicit values and skips any APN lookup.
     */
    public TransactionSettings(String mmsc, String proxyAddress, int proxyPort) {
        mServiceCenter = mmsc;
        mProxyAddress = proxyAddress;
        mProxyPort = proxyPort;
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    /**
     * A whitespace-only address counts as no proxy.
     */
    public boolean isProxySet() {
        return (mProxyAddress != null) && (mProxyAddress.trim().length() != 0);
    }

    /**
     * Types are comma-separated and compared exactly, so " mms" with a leading space does not
     * match. Null or empty types count as all types.
     */
    private static boolean isValidApnType(String types, String requestType) {
        // If APN type is unspecified, assume APN_TYPE_ALL.
        if (TextUtils.isEmpty(types)) {
            return true;
        }

        for (String t : types.split(",")) {
            if (t.equals(requestType) || t.equals(APN_TYPE_ALL)) {
                return true;
            }
        }
        return false;
    }
}
