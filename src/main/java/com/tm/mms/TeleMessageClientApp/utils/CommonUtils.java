package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Annotation;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.billing.BillingDataStorage;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.IPWorkingMessage;
import com.tm.mms.TeleMessageClientApp.data.IParticipant;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.VisibleActivities;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableCanonicalAddresses;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreads;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.TMChip;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.IPMessagingNewActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.IPPreferencesMainActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.SEMMessagingNewActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.SEMPreferencesMainActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's central helper. The instance (getInstance) holds the messaging mode and the in-memory
 * caches of IP messages: their items, preview bitmaps, transfer progress and the pairing of the
 * phone's threads with the app's own threads. The static methods are small helpers for ids, URIs,
 * numbers, bitmaps and screens.
 */
public class CommonUtils {

	private static final String TAG = "CommonUtils";

	/**
	 * The messaging type of this build: "IP" (secure messages through the app's server, the app
	 * keeps its own message store) or "SEM" (the phone's SMS and MMS only).
	 */
	private static final String APP_TYPE_IP = "IP";
	private static final String APP_TYPE_SEM = "SEM";
	private static final String APP_TYPE = APP_TYPE_IP;

	/**
	 * Ids of the app's own store (threads and messages) are shown moved up by this offset, so they
	 * never meet the ids of the phone's store. Multimedia message ids may be passed negated.
	 */
	private static final long OFFSET_ID = 1000000L;

	/**
	 * The query parameter that sends a message URI to the app's own store.
	 */
	private static final String IP_PARAMETER = "local_db";
	/**
	 * The query parameter of a thread delete that keeps the thread's settings.
	 */
	private static final String SAVE_THREAD_PARAMETER = "save_thread";

	/**
	 * Job id of the app's scheduled work that takes its id from here (JobIntentService needs one
	 * fixed id per service); apart from the other services' ids.
	 */
	private static final int SERVICE_JOB_ID = 1908;

	/**
	 * tm_msg_type of a call label row.
	 */
	private static final int TM_MSG_TYPE_WEBRTC_CALL = 76;

	/**
	 * The marker before a callback number at the end of a message body.
	 */
	private static final String CALLBACK_MARKER = " CB#: ";

	/**
	 * A location in a message: a geo: URI or a map link with "q=" or "ll=" coordinates.
	 */
	private static final Pattern LOCATION_PATTERN = Pattern.compile(
			"(?:geo:|https?://\\S*maps\\S*?[?&](?:q|ll)=)(-?\\d{1,2}(?:\\.\\d+)?),\\s*(-?\\d{1,3}(?:\\.\\d+)?)");

	private static final String ONLY_IP_MESSAGING_KEY = "only_ip_messaging";
	private static final String DEVICE_IDENTIFIER_KEY = "device_identifier";
	private static final String LOCATION_IMAGE_TYPE = "image/png";

	/**
	 * The colours of the name circles and sender names, picked by the name's hash.
	 */
	private static final int[] CONTACT_COLORS = {
			Color.rgb(0xF9, 0xA8, 0x25), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xEF, 0x6C, 0x00),
			Color.rgb(0xD3, 0x2F, 0x2F), Color.rgb(0x8E, 0x24, 0xAA) };

	public interface Command {
		void execute();
	}

	/**
	 * What may be sent to a recipient of the recipients editor.
	 */
	public enum ContactStatus {
		AUTHORIZED, NOT_AUTHORIZED_IP, NOT_AUTHORIZED_ATTACHMENTS, GLOBAL_GROUP
	}

	private static CommonUtils _instance;
	private static Factory sFactory;

	private final Context mContext;
	private Boolean mOnlyIpMessaging;

	private final HashMap<Long, IPMsgItem> mIPMsgItems = new HashMap<Long, IPMsgItem>();
	private final HashMap<Long, Bitmap> mPreviewBitmaps = new HashMap<Long, Bitmap>();
	private final HashMap<Long, TMProgress> mProgresses = new HashMap<Long, TMProgress>();
	private final HashMap<Long, Long> mLocalThreadIds = new HashMap<Long, Long>();
	private final HashMap<Long, Long> mThreadIds = new HashMap<Long, Long>();

	private CommonUtils(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized CommonUtils getInstance(Context context) {
		if (_instance == null) {
			_instance = new CommonUtils(context);
		}
		return _instance;
	}

	private static Context appContext() {
		return TeleMessageAppBase.getTeleMessageAppContext();
	}

	// ---------------------------------------------------------------- mode

	/**
	 * True for the IP build: secure messages go through the app's server and the app keeps its own
	 * message store beside the phone's.
	 */
	public boolean getSupportIpMessaging() {
		return APP_TYPE_IP.equals(APP_TYPE);
	}

	/**
	 * True while the app sends secure messages only (it is not handling the phone's SMS).
	 */
	public synchronized boolean onlyIpMessaing() {
		if (!getSupportIpMessaging()) {
			return false;
		}
		if (mOnlyIpMessaging == null) {
			mOnlyIpMessaging = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext)
					.getBoolean(ONLY_IP_MESSAGING_KEY, false));
		}
		return mOnlyIpMessaging.booleanValue();
	}

	/**
	 * Stores the mode. When it changes, the screen (if any) is told through handleIpOnly.
	 */
	public void setOnlyIpMessaing(IActivity activity, boolean onlyIp) {
		boolean changed;
		synchronized (this) {
			changed = onlyIpMessaing() != onlyIp;
			mOnlyIpMessaging = Boolean.valueOf(onlyIp);
			PreferenceManager.getDefaultSharedPreferences(mContext).edit()
					.putBoolean(ONLY_IP_MESSAGING_KEY, onlyIp).commit();
		}
		Log.d(TAG, "setOnlyIpMessaing " + onlyIp + (changed ? " (changed)" : ""));
		if (changed && activity != null) {
			activity.handleIpOnly();
		}
	}

	/**
	 * Emergency short-code messages are a feature of the SEM build.
	 */
	public boolean getSupportShortCode() {
		return !getSupportIpMessaging();
	}

	/**
	 * There is one skin ("Default"), so there is no theme to switch to.
	 */
	public boolean getSupportThemeSwitch() {
		return false;
	}

	/**
	 * "IP" or "SEM": the type part of the screens' theme names.
	 */
	public static String getAppType(Context context) {
		return getInstance(context).getSupportIpMessaging() ? APP_TYPE_IP : APP_TYPE_SEM;
	}

	/**
	 * Both SMS and secure messaging are switched off, which can't work: the app must be in one
	 * of the two.
	 */
	public static boolean isAbsurdCase(Context context) {
		return getInstance(context).getSupportIpMessaging()
				&& !PrefManager.getBooleanPref(context, R.string.pref_key_sms_turn_on, false)
				&& !getInstance(context).onlyIpMessaing();
	}

	public static boolean isAppDefaultSms(Context context) {
		if (!IsKitKatAndAbove()) {
			return true;
		}
		return context.getPackageName().equals(android.provider.Telephony.Sms.getDefaultSmsPackage(context));
	}

	public static Factory getFactroy() {
		synchronized (CommonUtils.class) {
			if (sFactory == null) {
				sFactory = new Factory();
			}
			return sFactory;
		}
	}

	/**
	 * The screens and objects that differ between the IP and the SEM build.
	 */
	public static class Factory {
		private boolean isIp() {
			return getInstance(appContext()).getSupportIpMessaging();
		}

		public Intent getPreferencesMainActivityIntent(Context context) {
			return new Intent(context, isIp() ? IPPreferencesMainActivity.class : SEMPreferencesMainActivity.class);
		}

		public Intent getMessagingActivityIntent(Context context) {
			return new Intent(context, isIp() ? IPMessagingNewActivity.class : SEMMessagingNewActivity.class);
		}

		/**
		 * The working message of secure messages, the one kind this build has.
		 */
		public WorkingMessage createWorkingMessage(Context context, WorkingMessage.MessageStatusListener listener) {
			return new IPWorkingMessage(context, listener);
		}
	}

	// ---------------------------------------------------------------- own user

	public static String getMyNum() {
		return PrefManager.getStringPref(appContext(), R.string.my_phone_number, "");
	}

	public static String getMyFirstName() {
		return PrefManager.getStringPref(appContext(), R.string.first_name, "");
	}

	public static String getMyLastName() {
		return PrefManager.getStringPref(appContext(), R.string.last_name, "");
	}

	public static String getMyEmail() {
		return PrefManager.getStringPref(appContext(), R.string.email, "");
	}

	public static boolean isEqualToMyNum(String number) {
		String myNum = getMyNum();
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(myNum)) {
			return false;
		}
		return PhoneNumberUtils.compare(number, myNum);
	}

	/**
	 * The id this device is known by on the server: the Android id, or an id made once on the
	 * device when there is none.
	 */
	public static String getIdentifier(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		id = prefs.getString(DEVICE_IDENTIFIER_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_IDENTIFIER_KEY, id).commit();
		}
		return id;
	}

	public static boolean isPincodeEnabled(Context context) {
		return PrefManager.getBooleanPref(context, R.string.pref_user_enable_pincode, false);
	}

	public static boolean hasEnterpriseNumber(Context context) {
		return ServerSettings.getInstance(context).hasEnterpriseNumber();
	}

	/**
	 * The user's enterprise numbers by country, from the stored list "US:1,2;GB:3".
	 */
	public static ArrayList<EnterpriseNumber> getEnterpriseNumbers(Context context) {
		ArrayList<EnterpriseNumber> result = new ArrayList<EnterpriseNumber>();
		String list = PrefManager.getStringPref(context, R.string.list_of_enterprise_numbers, "");
		if (TextUtils.isEmpty(list)) {
			return result;
		}
		for (String entry : list.split(";")) {
			int colon = entry.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String country = entry.substring(0, colon);
			String numbers = entry.substring(colon + 1);
			if (TextUtils.isEmpty(numbers)) {
				continue;
			}
			result.add(new EnterpriseNumber(country, numbers.split(",")));
		}
		return result;
	}

	/**
	 * The first enterprise number, "" when there is none.
	 */
	public static String getEnterpriseNumber(Context context) {
		ArrayList<EnterpriseNumber> numbers = getEnterpriseNumbers(context);
		if (numbers.isEmpty() || numbers.get(0).getEnterpriseNumbers().length == 0) {
			return "";
		}
		return numbers.get(0).getEnterpriseNumbers()[0];
	}

	/**
	 * An enterprise user registers for voice too; until that is done, ensure IP runs again.
	 */
	public static boolean needEnsureVoice(Context context) {
		return hasEnterpriseNumber(context)
				&& !PrefManager.getBooleanPref(context, R.string.has_voice_ip_token, false);
	}

	public static boolean needReassembly() {
		Context context = appContext();
		return context != null && PrefManager.getBooleanPref(context, R.string.pref_key_reassembly_sms, false);
	}

	/**
	 * Fetches the user's details from the server, which stores them in the preferences.
	 */
	public void getUserdetailsFromServer(Context context) {
		TMNetworkManager.getInstance().TMGetUserDetails(context, new ITMRequest() {
			@Override
			public void onSuccess(TMRequest request, Object res) {
				Log.d(TAG, "user details: success");
			}

			@Override
			public void onFailure(TMRequest request, Object res) {
				Log.d(TAG, "user details: failed");
			}
		});
	}

	/**
	 * The push token changed or was refused: the device registers with the server again (ensure
	 * IP sends the stored token).
	 */
	public static void getFcmToken(Context context) {
		PrefManager.setBooleanPref(context, R.string.has_reg_ip_token, false);
		TaskHandlerManager.getInstance(context).addAction(context,
				CommunicateWithServerService.serverOperation.ENSURE_IP.getID());
		TaskHandlerManager.getInstance(context).startRunOperation(context, TaskHandlerManager.Priority.Normal);
	}

	/**
	 * The server disabled the user: the suspended-user popup is queued (shown now when the app is
	 * on screen).
	 */
	public static void handleUserDisabled(Context context) {
		Log.d(TAG, "handleUserDisabled");
		PrefManager.setBooleanPref(context, R.string.show_user_disabled_pop_up, true);
		DialogManager.turnOnFlag(context, DialogManager.SHOW_SUSPEND_USER);
		if (ActivityHelper.isAppOnForeground) {
			Intent intent = new Intent(IActivity.SETTINGS_CHANGED);
			intent.putExtra(IActivity.EXTRA, IActivity.USER_DISABLED);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Signs the user out (password and activation cleared, the user name kept) and starts the app
	 * again from its launcher screen.
	 */
	public static void logout() {
		Context context = appContext();
		Log.d(TAG, "logout");
		new BillingDataStorage(context).cleanDataStorage(context);
		ActivityHelper.finishAllActivities();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	// ---------------------------------------------------------------- ids and URIs

	public static boolean isOffsetID(long id) {
		return id >= OFFSET_ID || id <= -OFFSET_ID;
	}

	/**
	 * The id as the app shows it; an id that already is one is returned as it is.
	 */
	public static long changeToOffsetID(long id) {
		if (isOffsetID(id)) {
			return id;
		}
		return id < 0 ? id - OFFSET_ID : id + OFFSET_ID;
	}

	/**
	 * The id as the app's store keeps it; an id that is not an offset id is returned as it is.
	 */
	public static long revertOffsetID(long id) {
		if (id >= OFFSET_ID) {
			return id - OFFSET_ID;
		}
		if (id <= -OFFSET_ID) {
			return id + OFFSET_ID;
		}
		return id;
	}

	public static Uri.Builder appendIPParameter(Uri.Builder builder) {
		builder.appendQueryParameter(IP_PARAMETER, "true");
		return builder;
	}

	public static Uri appendIPParameter(Uri uri) {
		if (uri == null || isIPParameter(uri)) {
			return uri;
		}
		return appendIPParameter(uri.buildUpon()).build();
	}

	public static boolean isIPParameter(Uri uri) {
		return uri != null && !uri.isOpaque() && "true".equals(uri.getQueryParameter(IP_PARAMETER));
	}

	public static Uri.Builder appendSaveThreadParameter(Uri.Builder builder) {
		builder.appendQueryParameter(SAVE_THREAD_PARAMETER, "true");
		return builder;
	}

	public static int getServiceId() {
		return SERVICE_JOB_ID;
	}

	public static String generateUniqueID() {
		return UUID.randomUUID().toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> T uncheckedCast(Object obj) {
		return (T) obj;
	}

	/**
	 * The first key whose value equals value, null when there is none.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * "1,2,3" for the ids 1, 2 and 3.
	 */
	public String convertHashSetToString(HashSet<Long> set) {
		return TextUtils.join(",", set);
	}

	public HashSet<Long> convertStringToHashSet(String str) {
		HashSet<Long> set = new HashSet<Long>();
		if (TextUtils.isEmpty(str)) {
			return set;
		}
		for (String part : str.split(",")) {
			part = part.trim();
			if (part.length() == 0) {
				continue;
			}
			try {
				set.add(Long.valueOf(part));
			} catch (NumberFormatException e) {
				Log.e(TAG, "convertStringToHashSet: bad id " + part);
			}
		}
		return set;
	}

	// ---------------------------------------------------------------- IP message caches

	public synchronized IPMsgItem getIPMsgItem(long msgId) {
		return mIPMsgItems.get(Long.valueOf(msgId));
	}

	public synchronized void putIPMsgItem(long msgId, IPMsgItem item) {
		mIPMsgItems.put(Long.valueOf(msgId), item);
	}

	public synchronized void removeIPMsgItem(long msgId) {
		mIPMsgItems.remove(Long.valueOf(msgId));
	}

	public synchronized Bitmap getPreviewBitmap(long msgId) {
		return mPreviewBitmaps.get(Long.valueOf(msgId));
	}

	public synchronized void putPreviewBitmap(long msgId, Bitmap bitmap) {
		if (bitmap == null) {
			mPreviewBitmaps.remove(Long.valueOf(msgId));
		} else {
			mPreviewBitmaps.put(Long.valueOf(msgId), bitmap);
		}
	}

	public synchronized void removePreviewBitmap(long msgId) {
		mPreviewBitmaps.remove(Long.valueOf(msgId));
	}

	public synchronized TMProgress getProgress(long msgId) {
		return mProgresses.get(Long.valueOf(msgId));
	}

	public synchronized void putProgress(long msgId, TMProgress progress) {
		mProgresses.put(Long.valueOf(msgId), progress);
	}

	public synchronized void removeProgress(long msgId) {
		mProgresses.remove(Long.valueOf(msgId));
	}

	/**
	 * Drops the cached message items and previews, e.g. after messages were deleted.
	 */
	public synchronized void clearMultimediaCaches() {
		mIPMsgItems.clear();
		mPreviewBitmaps.clear();
	}

	// ---------------------------------------------------------------- thread pairing

	/**
	 * The app's (offset) thread that pairs with the phone's thread threadId: the app's thread with
	 * the same single recipient. 0 when there is none. An offset id is returned as it is.
	 */
	public long getLocalThreadId(long threadId) {
		if (threadId <= 0) {
			return 0;
		}
		if (isOffsetID(threadId)) {
			return threadId;
		}
		synchronized (this) {
			Long cached = mLocalThreadIds.get(Long.valueOf(threadId));
			if (cached != null) {
				return cached.longValue();
			}
		}
		String address = getNativeThreadAddress(threadId);
		if (TextUtils.isEmpty(address)) {
			return 0;
		}
		Long localThreadId = Telephony.Threads.getLocalThreadId(mContext, address);
		if (localThreadId == null || localThreadId.longValue() <= 0) {
			return 0;
		}
		setLocalThreadId(threadId, localThreadId.longValue());
		return localThreadId.longValue();
	}

	/**
	 * The phone's thread that pairs with the app's thread localThreadId: the phone's thread with
	 * the same single recipient. 0 when there is none. An id that is not an offset id already is
	 * a phone thread and is returned as it is.
	 */
	public long getThreadId(long localThreadId) {
		if (localThreadId <= 0) {
			return 0;
		}
		if (!isOffsetID(localThreadId)) {
			return localThreadId;
		}
		synchronized (this) {
			Long cached = mThreadIds.get(Long.valueOf(localThreadId));
			if (cached != null) {
				return cached.longValue();
			}
		}
		String address = getLocalThreadAddress(revertOffsetID(localThreadId));
		if (TextUtils.isEmpty(address)) {
			return 0;
		}
		long threadId = findNativeThreadId(address);
		if (threadId > 0) {
			setLocalThreadId(threadId, localThreadId);
		}
		return threadId;
	}

	/**
	 * Pairs the phone's thread threadId with the app's thread localThreadId.
	 */
	public synchronized void setLocalThreadId(long threadId, long localThreadId) {
		if (threadId <= 0 || localThreadId <= 0) {
			return;
		}
		mLocalThreadIds.put(Long.valueOf(threadId), Long.valueOf(localThreadId));
		mThreadIds.put(Long.valueOf(localThreadId), Long.valueOf(threadId));
	}

	/**
	 * Pairs the phone's thread given first in pair (its recipient ids second) with the app's thread
	 * localThreadId.
	 */
	public void setThreadId(ArrayList<String> pair, long localThreadId) {
		if (pair == null || pair.isEmpty()) {
			return;
		}
		try {
			setLocalThreadId(Long.parseLong(pair.get(0)), localThreadId);
		} catch (NumberFormatException e) {
			Log.e(TAG, "setThreadId: bad thread id " + pair.get(0));
		}
	}

	/**
	 * The conversation of a single number that joins the phone's thread and the app's thread of
	 * that number, given either one. Null when there is nothing to join.
	 */
	public static Conversation startMatch(Context context, List<String> numbers, long threadId) {
		if (numbers == null || numbers.size() != 1 || threadId <= 0 || TextUtils.isEmpty(numbers.get(0))) {
			return null;
		}
		CommonUtils utils = getInstance(context);
		long nativeThreadId;
		long localThreadId;
		if (isOffsetID(threadId)) {
			localThreadId = threadId;
			nativeThreadId = utils.getThreadId(localThreadId);
			if (nativeThreadId <= 0) {
				try {
					nativeThreadId = android.provider.Telephony.Threads.getOrCreateThreadId(context, numbers.get(0));
				} catch (Exception e) {
					Log.e(TAG, "startMatch: no phone thread for the number: " + e.getMessage());
					return null;
				}
			}
		} else {
			nativeThreadId = threadId;
			localThreadId = utils.getLocalThreadId(nativeThreadId);
		}
		if (nativeThreadId <= 0 || localThreadId <= 0 || nativeThreadId == localThreadId) {
			return null;
		}
		utils.setLocalThreadId(nativeThreadId, localThreadId);
		return Conversation.get(context, nativeThreadId, true);
	}

	private String getNativeThreadAddress(long threadId) {
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(android.provider.Telephony.Sms.CONTENT_URI,
					new String[] { "address" }, "thread_id=?", new String[] { Long.toString(threadId) }, "date DESC");
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "getNativeThreadAddress: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	private long findNativeThreadId(String address) {
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(android.provider.Telephony.Sms.CONTENT_URI,
					new String[] { "thread_id" }, "PHONE_NUMBERS_EQUAL(address, ?)", new String[] { address },
					"date DESC");
			if (c != null && c.moveToFirst()) {
				return c.getLong(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "findNativeThreadId: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
	}

	/**
	 * The recipient of the app's one-to-one thread (as the store keeps its id), null for a group,
	 * a broadcast or a thread with several recipients.
	 */
	private String getLocalThreadAddress(long storedThreadId) {
		Cursor c = null;
		try {
			SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(mContext).getReadableDatabase();
			c = db.rawQuery("SELECT " + TableThreads.COLUMN_RECIPIENT_IDS + ", " + TableThreads.COLUMN_GROUP_ID
					+ ", " + TableThreads.COLUMN_BROADCAST_ID + " FROM " + TableThreads.TABLE_THREADS + " WHERE "
					+ TableThreads.COLUMN_ID + "=?", new String[] { Long.toString(storedThreadId) });
			if (c == null || !c.moveToFirst() || c.getLong(1) != 0 || c.getLong(2) != 0) {
				return null;
			}
			String recipientIds = c.getString(0);
			c.close();
			c = null;
			if (TextUtils.isEmpty(recipientIds) || recipientIds.trim().contains(" ")) {
				return null;
			}
			c = db.rawQuery("SELECT " + TableCanonicalAddresses.COLUMN_ADDRESS + " FROM "
					+ TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES + " WHERE " + TableCanonicalAddresses.COLUMN_ID
					+ "=?", new String[] { recipientIds.trim() });
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "getLocalThreadAddress: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Unread messages (text and multimedia) of one thread; an offset id is a thread of the app's
	 * store. The sms provider answers from the thread's own store when the thread is its
	 * thread_id parameter.
	 */
	public static int unreadMessageCount(Context context, long threadId) {
		if (threadId <= 0) {
			return 0;
		}
		Uri smsUri = UriDeclarationsMsg.TMSms.CONTENT_URI.buildUpon()
				.appendQueryParameter("thread_id", Long.toString(threadId)).build();
		Uri mmsUri;
		if (isOffsetID(threadId)) {
			mmsUri = appendIPParameter(UriDeclarationsMsg.TMMms.CONTENT_URI);
		} else {
			mmsUri = Telephony.Mms.CONTENT_URI;
		}
		String[] args = new String[] { Long.toString(revertOffsetID(threadId)) };
		return count(context, smsUri, "thread_id=? AND read=0", args)
				+ count(context, mmsUri, "thread_id=? AND read=0", args);
	}

	private static int count(Context context, Uri uri, String selection, String[] args) {
		Cursor c = null;
		try {
			c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[] { "_id" }, selection,
					args, null);
			return c == null ? 0 : c.getCount();
		} catch (Exception e) {
			Log.e(TAG, "count " + uri + ": " + e.getMessage());
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * True when the conversation has a locked message. threadUri names the messages to look at;
	 * null means the conversation's own (text and multimedia, in both stores).
	 */
	public static boolean isThereLockedMessages(Context context, Uri threadUri, Conversation conv) {
		if (threadUri != null) {
			return count(context, threadUri, "locked=1", null) > 0;
		}
		if (conv == null) {
			return false;
		}
		long threadId = conv.getThreadId();
		long localThreadId = conv.getLocalThreadId();
		int locked = 0;
		if (threadId > 0 && !isOffsetID(threadId)) {
			String[] args = new String[] { Long.toString(threadId) };
			locked += count(context, Telephony.Sms.CONTENT_URI, "thread_id=? AND locked=1", args);
			locked += count(context, Telephony.Mms.CONTENT_URI, "thread_id=? AND locked=1", args);
		}
		if (localThreadId > 0) {
			String[] args = new String[] { Long.toString(revertOffsetID(localThreadId)) };
			locked += count(context, UriDeclarationsMsg.TMSms.CONTENT_URI, "thread_id=? AND locked=1", args);
			locked += count(context, appendIPParameter(UriDeclarationsMsg.TMMms.CONTENT_URI),
					"thread_id=? AND locked=1", args);
		}
		return locked > 0;
	}

	/**
	 * Removes what the app keeps about the conversation's thread: its settings (ringtone, lock,
	 * mute), split messages, priority and callback numbers.
	 */
	public static void deleteThreadAllDataStorages(Context context, Conversation conv) {
		if (conv == null) {
			return;
		}
		ThreadsStorage.getInstance(context).deleteThreadFromDataStorage(context, conv);
		deleteThreadStorages(context, conv.getThreadId());
	}

	public static void deleteThreadAllDataStorages(Context context, long threadId, String phoneNumber) {
		ThreadsStorage.getInstance(context).deleteThreadFromDataStorage(context, threadId, phoneNumber);
		deleteThreadStorages(context, threadId);
	}

	private static void deleteThreadStorages(Context context, long threadId) {
		if (threadId <= 0) {
			return;
		}
		SplitMsgStorage.getInstance().deleteThreadFromDataStorage(threadId, context);
		PriorityStorage.deletePriorityByThreadId(threadId, context);
		CallbackStorage.deleteCallbackByThreadId(threadId, context);
	}

	public static boolean isMsgTypeWebRtcCall(Cursor cursor) {
		int index = cursor.getColumnIndex("tm_msg_type");
		return index >= 0 && cursor.getInt(index) == TM_MSG_TYPE_WEBRTC_CALL;
	}

	/**
	 * The callback number after " CB#: " in a message body, null when there is none.
	 */
	public static String getCallbackFromBody(String body) {
		if (body == null) {
			return null;
		}
		int index = body.indexOf(CALLBACK_MARKER);
		if (index < 0) {
			return null;
		}
		return body.substring(index + CALLBACK_MARKER.length());
	}

	/**
	 * With an enterprise number, a subject that only names the sending number (or is empty) is
	 * not shown.
	 */
	public static boolean removeSubject(String subject) {
		if (TextUtils.isEmpty(subject) || "null".equals(subject)) {
			return true;
		}
		return isPhoneNumer(subject.trim());
	}

	/**
	 * True when the conversation of the thread is on screen.
	 */
	public static boolean insideSameConv(Context context, long threadId, String from) {
		if (!VisibleActivities.getInstance().isActivityVisible(VisibleActivities.COMPOSE_MESSAGE_ACTIVITY)) {
			return false;
		}
		long current = ComposeMessageActivityBase.getCurrentConversationThreadId();
		if (current <= 0) {
			return false;
		}
		if (current == threadId) {
			return true;
		}
		CommonUtils utils = getInstance(context);
		return (isOffsetID(threadId) && utils.getThreadId(threadId) == current)
				|| (!isOffsetID(threadId) && utils.getLocalThreadId(threadId) == current);
	}

	/**
	 * Tells the open screens that messages changed.
	 */
	public static void sendObserverEvent(Context context) {
		EventBus.getDefault().post(new ObserverEvent());
	}

	// ---------------------------------------------------------------- locations

	public static boolean isLocationMessage(String text) {
		return text != null && LOCATION_PATTERN.matcher(text).find();
	}

	/**
	 * A location sent from a mail program: the location comes with text of its own.
	 */
	public static boolean isMUALocation(String text) {
		if (!isLocationMessage(text)) {
			return false;
		}
		String rest = text.replaceAll("\\S*" + LOCATION_PATTERN.pattern() + "\\S*", "").trim();
		return rest.length() > 0;
	}

	/**
	 * {latitude, longitude} of the first location in the text, null when there is none.
	 */
	public static String[] getLatLonCordinetsFromLocationString(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = LOCATION_PATTERN.matcher(text);
		if (!m.find()) {
			return null;
		}
		return new String[] { m.group(1), m.group(2) };
	}

	/**
	 * The text stored for a location sent from a mail program: the subject and the text.
	 */
	public static String getMUAMessage(Context context, String subject, String text) {
		if (TextUtils.isEmpty(subject) || "null".equals(subject)) {
			return text;
		}
		if (TextUtils.isEmpty(text) || "null".equals(text)) {
			return subject;
		}
		return String.format(context.getString(R.string.message_body_with_subject_format), subject, text);
	}

	/**
	 * The file list of a received location message: one picture of the location, which
	 * storeLocationImage draws once the message is stored. Null when the text holds no location.
	 */
	public static JSONArray createLocation(JSONObject messageDetails) {
		try {
			String[] latLon = getLatLonCordinetsFromLocationString(messageDetails.getString("text"));
			if (latLon == null) {
				return null;
			}
			JSONObject file = new JSONObject();
			file.put("value", "location_" + latLon[0] + "_" + latLon[1] + ".png");
			file.put("fileName", "location.png");
			file.put("mimeType", LOCATION_IMAGE_TYPE);
			JSONArray files = new JSONArray();
			files.put(file);
			return files;
		} catch (JSONException e) {
			Log.e(TAG, "createLocation: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Draws the location of the text (a marker and its coordinates) into the picture part of the
	 * stored multimedia message msgId.
	 */
	public static void storeLocationImage(String text, Uri insertedUri, long msgId) {
		Context context = appContext();
		String[] latLon = getLatLonCordinetsFromLocationString(text);
		if (latLon == null || msgId <= 0) {
			return;
		}
		Uri partsUri = appendIPParameter(Uri.parse("content://mms/" + msgId + "/part"));
		Cursor c = null;
		long partId = -1;
		try {
			c = SqliteWrapper.query(context, context.getContentResolver(), partsUri, new String[] { "_id" },
					"ct=?", new String[] { LOCATION_IMAGE_TYPE }, null);
			if (c != null && c.moveToFirst()) {
				partId = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (partId < 0) {
			Log.e(TAG, "storeLocationImage: no picture part in " + msgId);
			return;
		}
		Bitmap bitmap = drawLocation(context, latLon[0], latLon[1]);
		OutputStream os = null;
		try {
			os = context.getContentResolver().openOutputStream(
					IPMultimedia.getMultimediaUri(Uri.parse("content://mms/part/" + partId)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Exception e) {
			Log.e(TAG, "storeLocationImage: " + e.getMessage(), e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					// nothing left to do
				}
			}
			bitmap.recycle();
		}
	}

	private static Bitmap drawLocation(Context context, String lat, String lon) {
		int size = (int) convertDpToPixel(200, context);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
		float cx = size / 2f;
		float cy = size * 0.4f;
		canvas.drawCircle(cx, cy, size / 12f, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size / 14f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(lat + ", " + lon, cx, size * 0.75f, paint);
		return bitmap;
	}

	/**
	 * Stores the text of a location sent from a mail program as a received secure text message.
	 */
	public static void insertMUALocationMessage(Context context, String from, String text, long date) {
		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add(from);
		Conversation conversation = Conversation.get(context, ContactList.getByNumbers(numbers, false), false, true);
		long threadId = conversation.ensureLocalThreadId();
		Uri.Builder builder = UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI.buildUpon();
		appendIPParameter(builder);
		Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(), builder.build(), from, text, null,
				date, false, false, revertOffsetID(threadId), 2, 0, 0L);
	}

	// ---------------------------------------------------------------- numbers and text

	public static boolean isValidEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	public static boolean isPhoneNumer(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		return PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number));
	}

	/**
	 * A phone number with at least three digits.
	 */
	public static boolean isValidPhoneNo(String number) {
		if (!isPhoneNumer(number)) {
			return false;
		}
		return PhoneNumberUtils.stripSeparators(number).replace("+", "").length() >= 3;
	}

	/**
	 * The last seven digits of a number (the part numbers are matched by), or the number itself
	 * when it is not longer.
	 */
	public static String subPhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		String digits = PhoneNumberUtils.stripSeparators(number).replace("+", "");
		final int minMatch = 7;
		if (digits.length() <= minMatch) {
			return number;
		}
		return digits.substring(digits.length() - minMatch);
	}

	public static boolean isListOfPhonesContainsNumber(List<String> numbers, String number) {
		if (numbers == null || number == null) {
			return false;
		}
		for (String n : numbers) {
			if (n != null && (n.equals(number) || PhoneNumberUtils.compare(n, number))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * In a right-to-left screen, a number starting with '+' keeps its '+' at its left side.
	 */
	public static String supportHebNumberWithPlus(String text) {
		if (text != null && isRTL() && text.startsWith("+")) {
			return "\u202A" + text + "\u202C";
		}
		return text;
	}

	public static boolean isHebrew() {
		String language = Locale.getDefault().getLanguage();
		return "iw".equals(language) || "he".equals(language);
	}

	public static boolean isRTL() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public static boolean isTmNumber(Context context, String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		return TmContacts.getInstance(context).contains(number);
	}

	/**
	 * True when the contact uses the app.
	 */
	public static boolean isTmContact(Context context, Contact contact) {
		return contact != null && isTmNumber(context, contact.getNumber());
	}

	/**
	 * Messages from the app itself or from a short code: the name or number is the app's name,
	 * the short code's name or one of the short codes.
	 */
	public boolean isSystemThread(String nameOrNumber, Context context) {
		if (TextUtils.isEmpty(nameOrNumber)) {
			return false;
		}
		if (nameOrNumber.equals(context.getString(R.string.app_label))
				|| nameOrNumber.equals(getShorCodeDefaultName(context))
				|| nameOrNumber.equals(PrefManager.getStringPref(context, R.string.pref_edit_short_code_key, null))) {
			return true;
		}
		for (String shortCode : context.getResources().getStringArray(R.array.ShortCodesList)) {
			if (shortCode.equals(nameOrNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The name the short-code conversation has until the user names it.
	 */
	public String getShorCodeDefaultName(Context context) {
		return context.getString(R.string.app_label);
	}

	/**
	 * The server contact's name: its display name, else first and last name.
	 */
	public static String getServerDisplayName(Cursor cursor) {
		String name = getString(cursor, "display_name");
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		String first = getString(cursor, "first_name");
		String last = getString(cursor, "last_name");
		return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}

	/**
	 * Up to two initials: of the first and the last word. "" for a name without letters, such as
	 * a number.
	 */
	public String getTwoLettersName(String name) {
		if (name == null) {
			return "";
		}
		String[] words = name.trim().split("\\s+");
		StringBuilder sb = new StringBuilder(2);
		if (words.length > 0 && words[0].length() > 0 && Character.isLetter(words[0].charAt(0))) {
			sb.append(words[0].charAt(0));
		}
		if (words.length > 1 && words[words.length - 1].length() > 0
				&& Character.isLetter(words[words.length - 1].charAt(0))) {
			sb.append(words[words.length - 1].charAt(0));
		}
		return sb.toString().toUpperCase(Locale.getDefault());
	}

	/**
	 * Sorts by name, ignoring case.
	 */
	public static void orderArrayOfParticipants(List<? extends IParticipant> participants) {
		Collections.sort(participants, new Comparator<IParticipant>() {
			@Override
			public int compare(IParticipant a, IParticipant b) {
				String nameA = a.getParticipantName() == null ? "" : a.getParticipantName();
				String nameB = b.getParticipantName() == null ? "" : b.getParticipantName();
				return nameA.compareToIgnoreCase(nameB);
			}
		});
	}

	/**
	 * A time to live in words, e.g. "2 days", "5 hours", "30 minutes".
	 */
	public static String calculateTtlFromMillis(Context context, long millis) {
		if (millis <= 0) {
			return "unlimited";
		}
		long minutes = millis / (60 * 1000);
		long hours = minutes / 60;
		long days = hours / 24;
		if (days > 0 && hours % 24 == 0) {
			return days == 1 ? "1 day" : days + " days";
		}
		if (hours > 0) {
			return hours == 1 ? "1 hour" : hours + " hours";
		}
		return minutes <= 1 ? "1 minute" : minutes + " minutes";
	}

	public static boolean sameDayValidation(long date1, long date2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(date2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	// ---------------------------------------------------------------- recipients editor

	/**
	 * Marks the text of one recipient with its status (an annotation "contactStatus").
	 */
	public static void setContactStatus(Spannable text, int start, int end, ContactStatus status) {
		for (Annotation a : text.getSpans(start, end, Annotation.class)) {
			if ("contactStatus".equals(a.getKey()) && text.getSpanStart(a) == start) {
				text.removeSpan(a);
			}
		}
		text.setSpan(new Annotation("contactStatus", status.name()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Shows the recipient's text from start to end as a tile with its name. exclusiveStart and
	 * inclusiveEnd say whether text typed at the tile's ends joins it.
	 */
	public static void setSpan(Context context, Spannable text, String name, int start, int end,
			boolean exclusiveStart, boolean inclusiveEnd) {
		end = Math.min(end, text.length());
		if (start < 0 || start >= end) {
			return;
		}
		int flags;
		if (exclusiveStart) {
			flags = inclusiveEnd ? Spanned.SPAN_EXCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
		} else {
			flags = inclusiveEnd ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
		}
		text.setSpan(new TMChip(context, name), start, end, flags);
	}

	public static Cursor doContactQuery(Context context, CharSequence text) {
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(text.toString()));
		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER };
		return SqliteWrapper.query(context, context.getContentResolver(), uri, projection,
				"(has_phone_number = '1' OR in_visible_group = '1')", null, "display_name COLLATE NOCASE ASC");
	}

	// ---------------------------------------------------------------- colours and avatars

	public static int getCircleHashBased(String name) {
		switch (hashIndex(name)) {
			case 0: return R.drawable.contact_infoyellow;
			case 1: return R.drawable.contact_infogreen;
			case 2: return R.drawable.contact_infoorange;
			case 3: return R.drawable.contact_infored;
			case 4: return R.drawable.contact_infopurple;
			default: return R.drawable.contact_infogreen;
		}
	}

	public int getComposeCircleHashBased(String name) {
		return getCircleHashBased(name);
	}

	public int getComposeActionBarCircleHashBased(String name) {
		switch (hashIndex(name)) {
			case 0: return R.drawable.button_infocontact_yellow;
			case 1: return R.drawable.button_infocontact_green;
			case 2: return R.drawable.button_infocontact_orange;
			case 3: return R.drawable.button_infocontact_red;
			case 4: return R.drawable.button_infocontact_purple;
			default: return R.drawable.button_infocontact_green;
		}
	}

	/**
	 * The sender's name colour in group chats, the same for the same name.
	 */
	public ColorStateList getContactColorHashBased(Context context, String name) {
		int index = hashIndex(name);
		return ColorStateList.valueOf(CONTACT_COLORS[index < 0 ? 1 : index]);
	}

	/**
	 * 0 to 4 from the name's hash; negative hashes give -4 to -1 (the default colour).
	 */
	private static int hashIndex(String name) {
		return (name == null ? "" : name).hashCode() % 5;
	}

	public RoundedDrawable createRoundedDrawable(Bitmap bitmap) {
		Bitmap square = bitmap;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		if (width > height) {
			square = Bitmap.createBitmap(bitmap, (width - height) / 2, 0, height, height);
		} else if (height > width) {
			square = Bitmap.createBitmap(bitmap, 0, (height - width) / 2, width, width);
		}
		return new RoundedDrawable(square);
	}

	/**
	 * The picture of the phone contact personId, null when it has none.
	 */
	public BitmapDrawable loadAvatarById(long personId, Context context) {
		if (personId <= 0) {
			return null;
		}
		InputStream in = null;
		try {
			Uri contactUri = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
			in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
			if (in == null) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			Log.e(TAG, "loadAvatarById: " + e.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// nothing left to do
				}
			}
		}
	}

	/**
	 * The contact's picture, rounded, or else its initials on a coloured circle.
	 */
	public static void setLettersAndImage(Context context, Contact contact, TextView initials, ImageView avatar) {
		BitmapDrawable picture = null;
		if (contact != null && contact.existsInDatabase()) {
			picture = getInstance(context).loadAvatarById(contact.getParticipantPersonId(), context);
		}
		if (picture != null) {
			avatar.setImageDrawable(getInstance(context).createRoundedDrawable(picture.getBitmap()));
			avatar.setBackgroundResource(0);
			initials.setVisibility(View.GONE);
		} else {
			String name = contact == null ? "" : contact.getName();
			avatar.setImageDrawable(null);
			avatar.setBackgroundResource(getCircleHashBased(name));
			initials.setText(getInstance(context).getTwoLettersName(name));
			initials.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the view's width and height to sizeDp.
	 */
	public void ScaleImageViewParams(ImageView view, Context context, float sizeDp) {
		int px = Math.round(convertDpToPixel(sizeDp, context));
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(px, px);
		} else {
			params.width = px;
			params.height = px;
		}
		view.setLayoutParams(params);
	}

	/**
	 * The picture shown for a document attachment of the WorkingMessage type (spreadsheet, PDF,
	 * text document, presentation, else any file).
	 */
	public static Bitmap getApplicationThumbnail(Context context, int type) {
		int resource;
		switch (type) {
			case WorkingMessage.EXCEL_FILE: resource = R.drawable.exel; break;
			case WorkingMessage.PDF_FILE: resource = R.drawable.pdf; break;
			case WorkingMessage.DOC_FILE: resource = R.drawable.word; break;
			case WorkingMessage.PPT_FILE: resource = R.drawable.pp; break;
			default: resource = R.drawable.file; break;
		}
		Drawable drawable = ContextCompat.getDrawable(context, resource);
		int size = Math.round(convertDpToPixel(48, context));
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	// ---------------------------------------------------------------- sizes

	public static float convertDpToPixel(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int spToPx(float sp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics()));
	}

	public int dpToPx(int dp) {
		return dpToPx(dp, mContext);
	}

	public int dpToPx(double dp, Context context) {
		return Math.round(convertDpToPixel((float) dp, context));
	}

	public static boolean isPortraitMode(Context context) {
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	// ---------------------------------------------------------------- bitmaps and files

	public static int parseOrientationToDegrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			default: return 0;
		}
	}

	/**
	 * The rotation in degrees that the picture file's EXIF data asks for.
	 */
	public static int getImageOrientation(String filePath) {
		try {
			ExifInterface exif = new ExifInterface(filePath);
			return parseOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL));
		} catch (Exception e) {
			Log.e(TAG, "getImageOrientation: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * A copy of the bitmap turned by degrees clockwise.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
		if (bitmap == null || newHeight <= 0 || newWidth <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * The file path of a file or content URI (its _data column), or the text itself when it is a
	 * path already.
	 */
	public static String getRealPathFromURI(String uriString) {
		if (uriString == null) {
			return null;
		}
		Uri uri = Uri.parse(uriString);
		String scheme = uri.getScheme();
		if (scheme == null) {
			return uriString;
		}
		if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = appContext().getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(c.getColumnIndex("_data"));
			}
		} catch (Exception e) {
			Log.e(TAG, "getRealPathFromURI: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * The picture (or a video's first frame) of the URI, scaled down to about 1024 pixels.
	 */
	public static Bitmap convertAndCompressUriToBitmap(String uriString) {
		return convertAndCompressUriToBitmap(uriString, 1024, 1024);
	}

	/**
	 * The picture (or a video's first frame) of the URI, decoded no larger than needed for
	 * width x height pixels and turned upright. Null when it can't be read.
	 */
	public static Bitmap convertAndCompressUriToBitmap(String uriString, float width, float height) {
		if (uriString == null) {
			return null;
		}
		Context context = appContext();
		Uri uri = Uri.parse(uriString);
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(context, uri, bounds);
			if (bounds.outWidth > 0 && bounds.outHeight > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				int sample = 1;
				while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
					sample *= 2;
				}
				options.inSampleSize = sample;
				Bitmap bitmap = decode(context, uri, options);
				String path = getRealPathFromURI(uriString);
				if (bitmap != null && path != null) {
					bitmap = rotateBitmap(bitmap, getImageOrientation(path));
				}
				return bitmap;
			}
			// Not a picture: the first frame of a video.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(context, uri);
				Bitmap frame = retriever.getFrameAtTime();
				if (frame == null) {
					return null;
				}
				float scale = Math.min(1f, Math.min(width / frame.getWidth(), height / frame.getHeight()));
				return scale < 1f ? getResizedBitmap(frame, Math.round(frame.getHeight() * scale),
						Math.round(frame.getWidth() * scale)) : frame;
			} finally {
				retriever.release();
			}
		} catch (Exception e) {
			Log.e(TAG, "convertAndCompressUriToBitmap: " + e.getMessage());
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws Exception {
		if (uri.getScheme() == null) {
			return BitmapFactory.decodeFile(uri.toString(), options);
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the bitmap to a picture file of the app and returns its URI.
	 */
	public static Uri getImageUri(Context context, Bitmap bitmap) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		File file = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			return Uri.fromFile(file);
		} catch (Exception e) {
			Log.e(TAG, "getImageUri: " + e.getMessage());
			return null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					// nothing left to do
				}
			}
		}
	}

	/**
	 * Copies the content of the URI (e.g. a file another app shares) to a file of the app and
	 * returns the file's path.
	 */
	public static String createTempfileForGoogleApp(Context context, Uri uri) {
		String name = uri.getLastPathSegment();
		if (TextUtils.isEmpty(name)) {
			name = "attachment";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		File dir = new File(context.getCacheDir(), "attachments");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + "_" + name);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			copy(in, out);
		} catch (Exception e) {
			Log.e(TAG, "createTempfileForGoogleApp: " + e.getMessage());
			file.delete();
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return file.getAbsolutePath();
	}

	/**
	 * The file a converted copy of the video is kept in.
	 */
	public static String getQualifiedNameForConvertedVideo(String uriString) {
		File dir = new File(appContext().getCacheDir(), "converted_videos");
		dir.mkdirs();
		return new File(dir, "video_" + Integer.toHexString(uriString.hashCode()) + ".mp4").getAbsolutePath();
	}

	/**
	 * Makes the copy of the video that is sent, in the file getQualifiedNameForConvertedVideo
	 * names, and returns its path. The video is copied as it is; it is not encoded again.
	 */
	public static String convertVideoNew(String uriString, int width, int height, int bitRate, int frameRate,
			boolean keepAudio) {
		String target = getQualifiedNameForConvertedVideo(uriString);
		Uri uri = Uri.parse(uriString);
		InputStream in = null;
		OutputStream out = null;
		try {
			if (uri.getScheme() == null) {
				in = new java.io.FileInputStream(uriString);
			} else {
				in = appContext().getContentResolver().openInputStream(uri);
			}
			out = new FileOutputStream(target);
			copy(in, out);
		} catch (Exception e) {
			Log.e(TAG, "convertVideoNew: " + e.getMessage());
			new File(target).delete();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return target;
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
	}

	// ---------------------------------------------------------------- device

	public static boolean IsAndroidVersionBeforICE_CREAM_SANDWICH() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean IsApi16AndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean IsApi23AndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean IsApi24AndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean IsKitKatAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when a data connection (Wi-Fi or mobile) is up.
	 */
	public static boolean isWifiOr3GConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the phone is on Wi-Fi without a mobile connection, so calls and MMS go over Wi-Fi.
	 */
	public static boolean isWifiCalling(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active == null || !active.isConnected() || active.getType() != ConnectivityManager.TYPE_WIFI) {
			return false;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getDataState() != TelephonyManager.DATA_CONNECTED;
	}

	public static boolean isSprintProvider(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return false;
		}
		String name = tm.getSimOperatorName();
		String operator = tm.getSimOperator();
		return (name != null && name.toLowerCase(Locale.US).contains("sprint")) || "310120".equals(operator);
	}

	public static void DismissKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * Plays the short sound resource, unless the ringer is silent or on vibrate.
	 */
	public static void makeSound(Context context, int soundResource) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}
		MediaPlayer player = MediaPlayer.create(context, soundResource);
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	// ---------------------------------------------------------------- screens

	/**
	 * Shows text, or when text is null the string resource given as the last argument. The last
	 * argument is otherwise the toast's duration (Toast.LENGTH_SHORT or LENGTH_LONG; anything else
	 * is short).
	 */
	public static void makeToast(Context context, String text, int resIdOrDuration) {
		if (text == null) {
			Toast.makeText(context, resIdOrDuration, Toast.LENGTH_SHORT).show();
		} else {
			int duration = resIdOrDuration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
			Toast.makeText(context, text, duration).show();
		}
	}

	/**
	 * No data connection.
	 */
	public static void noDataErrorMsg(Context context) {
		makeToast(context, null, R.string.data_disabled_notify_text);
	}

	/**
	 * A message with an OK button on an activity, else a toast.
	 */
	public void showPopup(Context context, String message) {
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
		} else {
			makeToast(context, message, Toast.LENGTH_LONG);
		}
	}

	public static void showSnackBarWithoutAction(View view, String text) {
		Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * text with an action that opens the app's settings screen, where permissions are granted.
	 */
	public static void showPermissionsSnackBar(final Activity activity, View view, String text, String actionText) {
		Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction(actionText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", activity.getPackageName(), null));
				activity.startActivity(intent);
			}
		}).show();
	}

	/**
	 * Asks for the permissions the app needs, pointing to its settings screen.
	 */
	public static void showSnackBarPermission(Activity activity, View view) {
		showPermissionsSnackBar(activity, view,
				activity.getString(R.string.enable_permission_body_message, activity.getString(R.string.app_label)),
				activity.getString(R.string.setting_snack_bar_action_compose_message_activity_base));
	}

	/**
	 * Opens the conversation with the number (a new message when there is none).
	 */
	public static void startMessaging(Context context, String number) {
		Conversation conv = Conversation.getConversation(context, number, false);
		long threadId = conv == null ? 0 : conv.getThreadId();
		Intent intent = ComposeMessageActivity.createIntent(context, number, threadId);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the contact's details.
	 */
	public static void startContactInfoWindow(Context context, Contact contact, boolean isDbContact) {
		Intent intent = new Intent(context, ContactDetailsActivity.class);
		intent.putExtra("num", contact.getNumber());
		intent.putExtra("isDbContact", isDbContact);
		intent.putExtra("serverContactId", contact.getServerId());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Notification sounds by name, the default sound first.
	 */
	public static Map<String, String> getNotificationSoundsMap(Context context) {
		Map<String, String> sounds = new LinkedHashMap<String, String>();
		sounds.put(context.getString(R.string.default_notification_sound),
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		Cursor c = null;
		try {
			RingtoneManager manager = new RingtoneManager(context);
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			c = manager.getCursor();
			while (c != null && c.moveToNext()) {
				String title = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				Uri uri = manager.getRingtoneUri(c.getPosition());
				if (title != null && uri != null && !sounds.containsKey(title)) {
					sounds.put(title, uri.toString());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getNotificationSoundsMap: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sounds;
	}

	/**
	 * Lets the user pick the conversation's notification sound; each choice is played (the one
	 * playing is kept in ringtones[0]) and OK stores it for the thread.
	 */
	public static void showRingtoneAlertDialog(final Activity activity, ThreadObj threadObj,
			final Map<String, String> sounds, final Ringtone[] ringtones, final TextView soundNameView,
			final long threadId, final String phoneNumber) {
		final String[] names = sounds.keySet().toArray(new String[sounds.size()]);
		String current = threadObj != null ? threadObj.getSound() : null;
		int checked = 0;
		for (int i = 0; i < names.length; i++) {
			if (sounds.get(names[i]).equals(current)) {
				checked = i;
			}
		}
		final int[] selected = new int[] { checked };
		new AlertDialog.Builder(activity)
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected[0] = which;
						stopRingtone(ringtones);
						Ringtone ringtone = RingtoneManager.getRingtone(activity, Uri.parse(sounds.get(names[which])));
						ringtones[0] = ringtone;
						if (ringtone != null) {
							ringtone.play();
						}
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopRingtone(ringtones);
						String name = names[selected[0]];
						ThreadsStorage.getInstance(activity.getApplicationContext()).updateCustomRingtone(
								activity.getApplicationContext(), threadId, phoneNumber, sounds.get(name));
						soundNameView.setText(name);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopRingtone(ringtones);
					}
				})
				.show();
	}

	private static void stopRingtone(Ringtone[] ringtones) {
		if (ringtones[0] != null && ringtones[0].isPlaying()) {
			ringtones[0].stop();
		}
	}
}
