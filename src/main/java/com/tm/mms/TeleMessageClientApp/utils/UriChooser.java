package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * Chooses between the phone's message providers (content://sms, content://mms,
 * content://mms-sms) and the app's own ones. With IP messaging the app keeps its IP messages in
 * its own databases, and its providers answer for the phone's messages too; so a phone URI is
 * turned into the app's (same path and query, the app's authority). Without IP messaging the
 * phone's providers are used as they are. Any other URI is returned unchanged.
 */
public class UriChooser {

	private static final String APP_AUTHORITY_PREFIX = "com.tm.mms.TeleMessageClientApp.data.contentprovider.";
	private static final String SMS_AUTHORITY = "sms";
	private static final String MMS_AUTHORITY = "mms";
	private static final String MMS_SMS_AUTHORITY = "mms-sms";

	private static Context sContext;

	/**
	 * Called once at start; until then every URI is returned unchanged.
	 */
	public static void setContext(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Uri getUri(Uri uri) {
		if (uri == null || !useAppProviders()) {
			return uri;
		}
		String authority = uri.getAuthority();
		if (SMS_AUTHORITY.equals(authority) || MMS_AUTHORITY.equals(authority)
				|| MMS_SMS_AUTHORITY.equals(authority)) {
			return uri.buildUpon().authority(APP_AUTHORITY_PREFIX + authority).build();
		}
		return uri;
	}

	/**
	 * Like getUri, for multimedia (content://mms) URIs only.
	 */
	public static Uri getMmsUri(Uri uri) {
		if (uri != null && MMS_AUTHORITY.equals(uri.getAuthority())) {
			return getUri(uri);
		}
		return uri;
	}

	/**
	 * The stream of an attachment read through uri, ready to use. The app's providers hand out
	 * attachments as they were stored, so the stream is returned as it is.
	 */
	public static InputStream getDecipheredInStream(InputStream in, Uri uri) {
		return in;
	}

	private static boolean useAppProviders() {
		return sContext != null && CommonUtils.getInstance(sContext).getSupportIpMessaging();
	}
}
