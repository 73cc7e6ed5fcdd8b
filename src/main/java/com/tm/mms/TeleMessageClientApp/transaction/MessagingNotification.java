package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.MultiPopUpActivity;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts and cancels the message notifications: one per conversation with unread incoming
 * messages (its id is the thread id narrowed to int) with reply and mark-as-read actions, a
 * summary of them (2000002), the unread reminder (2000003) and the failed-to-send notice (239).
 * The notification, sound, light, popup, group and per-conversation mute preferences apply.
 */
public class MessagingNotification {

	private static final String TAG = "MessagingNotification";

	public static final int SEND_FAILED_NOTIFICATION_ID = 239;
	public static final int NEW_MESSAGES_SUMMARY_ID = 2000002;
	public static final int REMINDER_NOTIFICATION_ID = 2000003;

	/**
	 * RemoteInput key of the reply action; NotificationReceiver reads the same key.
	 */
	private static final String KEY_TEXT_REPLY = "key_text_reply";

	private static final String GROUP_KEY = "com.tm.mms.TeleMessageClientApp.NEW_MESSAGES";

	/**
	 * Preference keys written by the settings screens (PreferencesMainActivity).
	 */
	private static final String NOTIFICATION_RINGTONE = "pref_key_ringtone";
	private static final String REMINDER_RINGTONE = "pref_key_ringtone_reminder";
	private static final String GROUP_NOTIFICATION_ENABLED = "pref_group_notificatione";
	private static final String MUTE_GROUP_NOTIFICATION = "pref_group_mute";
	private static final String DEFAULT_SOUND = "content://settings/system/notification_sound";

	private static final String CHANNEL_PREFIX = "new_messages_";
	private static final String CHANNEL_SILENT = "messages_silent";

	/**
	 * Launchers that show an unread count on the icon listen for this broadcast.
	 */
	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	private static final String[] SMS_PROJECTION = new String[] { "_id", "thread_id", "address", "body", "date" };
	private static final String[] MMS_PROJECTION = new String[] { "_id", "thread_id", "sub", "date", "server_msg_id" };
	private static final String UNREAD_SELECTION = "read = 0";

	/**
	 * Ids of the conversation notifications now posted.
	 */
	private static final Set<Integer> sPostedThreadIds = new HashSet<Integer>();

	/**
	 * One unread incoming message.
	 */
	private static class UnreadMessage {
		long id;
		long threadId;
		String address;
		String body;
		long date;
		long serverId;
		boolean isIp;
		boolean isMms;
	}

	private MessagingNotification() {
	}

	/**
	 * Brings the notifications in line with the unread messages, without sound or popup.
	 */
	public static void updateNewMessageIndicator(Context context) {
		updateNewMessageIndicator(context, false, false, false, null);
	}

	/**
	 * Brings the notifications in line with the unread messages.
	 *
	 * @param isReminder      post the unread reminder instead of the conversation notifications
	 * @param isNewMessage    new messages arrived: the reminders restart and the popup may show
	 * @param notify          sound, vibration and light for the conversations in newMsgThreadIds
	 * @param newMsgThreadIds the conversations with new messages; null or empty means all
	 */
	public static synchronized void updateNewMessageIndicator(Context context, boolean isReminder,
			boolean isNewMessage, boolean notify, ArrayList<Long> newMsgThreadIds) {
		List<UnreadMessage> unread = getUnreadMessages(context);
		Log.d(TAG, "updateNewMessageIndicator: " + unread.size() + " unread, reminder=" + isReminder
				+ " new=" + isNewMessage + " notify=" + notify + " threads=" + newMsgThreadIds);
		updateBadge(context, unread.size());

		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		if (!PrefManager.getBooleanPref(context, R.string.pref_key_enable_notifications, true)) {
			cancelConversationNotifications(nm);
			nm.cancel(REMINDER_NOTIFICATION_ID);
			return;
		}

		if (isReminder) {
			postReminder(context, nm, unread.size(), notify);
			// The reminder job (ReminderService, SCHEDULE_NEXT) ends on it.
			EventBus.getDefault().post(new ReminderEvent());
			return;
		}

		// Newest first, grouped by conversation.
		LinkedHashMap<Long, List<UnreadMessage>> threads = new LinkedHashMap<Long, List<UnreadMessage>>();
		for (UnreadMessage m : unread) {
			List<UnreadMessage> list = threads.get(m.threadId);
			if (list == null) {
				list = new ArrayList<UnreadMessage>();
				threads.put(m.threadId, list);
			}
			list.add(m);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean groupEnabled = prefs.getBoolean(GROUP_NOTIFICATION_ENABLED, true);
		boolean groupMuted = prefs.getBoolean(MUTE_GROUP_NOTIFICATION, false);
		boolean allNew = newMsgThreadIds == null || newMsgThreadIds.isEmpty();

		Set<Integer> posted = new HashSet<Integer>();
		boolean alerted = false;
		Set<Long> newThreads = new HashSet<Long>();
		for (Map.Entry<Long, List<UnreadMessage>> entry : threads.entrySet()) {
			long threadId = entry.getKey();
			List<UnreadMessage> messages = entry.getValue();
			UnreadMessage last = messages.get(0);

			Conversation conv = null;
			try {
				conv = Conversation.get(context, threadId, true);
			} catch (Exception e) {
				Log.w(TAG, "no conversation for thread " + threadId + ": " + e);
			}
			boolean isGroup = conv != null && conv.getGroupId() > 0;
			if (isGroup && !groupEnabled) {
				continue;
			}

			String number = last.address;
			if (TextUtils.isEmpty(number) && conv != null && conv.getRecipients() != null
					&& conv.getRecipients().getNumbers().length > 0) {
				number = conv.getRecipients().getNumbers()[0];
			}

			ThreadObj threadObj = null;
			try {
				// A group's settings have no number, so a member's number must not be filled in.
				threadObj = ThreadsStorage.getInstance(context).getObj(threadId, isGroup ? null : number);
			} catch (Exception e) {
				Log.w(TAG, "no thread settings for " + threadId + ": " + e);
			}
			boolean muted = (threadObj != null && threadObj.getMute() == 1) || (isGroup && groupMuted);
			boolean isNewThread = allNew || newMsgThreadIds.contains(threadId);
			boolean alert = notify && isNewThread && !muted;

			String sound = null;
			if (alert) {
				sound = prefs.getString(NOTIFICATION_RINGTONE, DEFAULT_SOUND);
				if (threadObj != null && !TextUtils.isEmpty(threadObj.getSound())
						&& !DEFAULT_SOUND.equals(threadObj.getSound())) {
					sound = threadObj.getSound();
				}
			}

			postConversation(context, nm, threadId, number, conv, messages, alert, sound);
			posted.add((int) threadId);
			if (alert) {
				alerted = true;
			}
			if (isNewThread) {
				newThreads.add(threadId);
			}
		}

		// Conversations read since the last update lose their notification.
		for (Integer id : sPostedThreadIds) {
			if (!posted.contains(id)) {
				nm.cancel(id);
			}
		}
		sPostedThreadIds.clear();
		sPostedThreadIds.addAll(posted);

		if (posted.size() > 1) {
			postSummary(context, nm, unread.size(), posted.size());
		} else {
			nm.cancel(NEW_MESSAGES_SUMMARY_ID);
		}

		if (isNewMessage && !posted.isEmpty()) {
			ReminderService.startService(context, ReminderService.START_SERVICE);
			// Oldest first, so that the popup shows the newest last.
			for (int i = unread.size() - 1; i >= 0; i--) {
				if (newThreads.contains(unread.get(i).threadId)) {
					showPopup(context, unread.get(i));
				}
			}
		}
		if (!alerted) {
			Log.d(TAG, "updateNewMessageIndicator: posted silently");
		}
	}

	/**
	 * Updates the unread count on the launcher icon only.
	 */
	public static void updateBadgeOnly(Context context) {
		updateBadge(context, getUnreadMessages(context).size());
	}

	/**
	 * Posts the failed-to-send notice while a message is in the failed folder, and removes it
	 * when none is.
	 */
	public static void updateSendFailedNotification(Context context) {
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		Set<Long> threads = new HashSet<Long>();
		int count = countFailed(context, Telephony.Sms.CONTENT_URI, false, threads);
		if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
			count += countFailed(context, CommonUtils.appendIPParameter(Telephony.Sms.CONTENT_URI), true, threads);
		}
		if (count == 0 || !PrefManager.getBooleanPref(context, R.string.pref_key_enable_notifications, true)) {
			nm.cancel(SEND_FAILED_NOTIFICATION_ID);
			return;
		}

		Intent intent;
		if (threads.size() == 1) {
			long threadId = threads.iterator().next();
			intent = FlavorConfig.instance().createIntentFromMessagingNotification(context, null, threadId);
		} else {
			intent = FlavorConfig.instance().createIntentFroActiveUser(context, null, false);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, SEND_FAILED_NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String text = context.getString(R.string.message_failed);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				getChannel(context, null, false))
				.setSmallIcon(R.drawable.ic_logo)
				.setContentTitle(context.getString(R.string.failed))
				.setContentText(text)
				.setTicker(text)
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(pi);
		nm.notify(SEND_FAILED_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Removes one notification: a conversation's (its thread id) or one of the fixed ids.
	 */
	public static void cancelNotification(Context context, int notificationId) {
		NotificationManagerCompat.from(context).cancel(notificationId);
		synchronized (MessagingNotification.class) {
			sPostedThreadIds.remove(notificationId);
		}
	}

	/**
	 * The text typed into the reply action of a conversation notification, or null.
	 */
	public static CharSequence getReplyMessage(Intent intent) {
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			return remoteInput.getCharSequence(KEY_TEXT_REPLY);
		}
		return null;
	}

	private static void postConversation(Context context, NotificationManagerCompat nm, long threadId,
			String number, Conversation conv, List<UnreadMessage> messages, boolean alert, String sound) {
		UnreadMessage last = messages.get(0);
		String title = getSenderName(context, number);
		// A group or broadcast is titled by its name, as its row in the conversation list.
		if (conv != null && !TextUtils.isEmpty(conv.getName())) {
			title = conv.getName();
		}
		String text = last.body == null ? "" : last.body;

		Intent open = FlavorConfig.instance().createIntentFromMessagingNotification(context, number, threadId);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int) threadId, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				getChannel(context, alert ? sound : null, alert))
				.setSmallIcon(R.drawable.ic_logo)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(last.date)
				.setShowWhen(true)
				.setNumber(messages.size())
				.setAutoCancel(true)
				.setGroup(GROUP_KEY)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setContentIntent(contentIntent);

		if (messages.size() > 1) {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (int i = messages.size() - 1; i >= 0; i--) {
				style.addLine(messages.get(i).body);
			}
			style.setSummaryText(messages.size() + " " + context.getString(R.string.unread_messages));
			builder.setStyle(style);
		} else {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		}

		if (alert) {
			builder.setTicker(title + ": " + text);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			int defaults = NotificationCompat.DEFAULT_VIBRATE;
			if (!TextUtils.isEmpty(sound)) {
				builder.setSound(Uri.parse(sound));
			}
			Integer led = getLedColor(context);
			if (led != null) {
				builder.setLights(led, 500, 2000);
			}
			builder.setDefaults(defaults);
		} else {
			builder.setOnlyAlertOnce(true);
			builder.setPriority(NotificationCompat.PRIORITY_LOW);
		}

		if (FlavorConfig.instance().canAnswerThread()) {
			builder.addAction(createReplyAction(context, threadId, number));
		}
		Intent read = new Intent(context, NotificationReceiver.class);
		read.setAction(NotificationReceiver.read);
		read.putExtra("id", threadId);
		PendingIntent readIntent = PendingIntent.getBroadcast(context, (int) threadId, read,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.addAction(R.drawable.ic_check, context.getString(R.string.read), readIntent);

		nm.notify((int) threadId, builder.build());
	}

	/**
	 * With IP messaging the reply goes to NotificationReceiver (sent as an IP message by
	 * NotificationIntentSender); otherwise to NotificationBroadcastReceiver (sent through
	 * WorkingMessage).
	 */
	private static NotificationCompat.Action createReplyAction(Context context, long threadId, String number) {
		Intent reply;
		if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
			reply = new Intent(context, NotificationReceiver.class);
			reply.setAction(NotificationReceiver.replay);
			reply.putExtra("id", threadId);
		} else {
			reply = NotificationBroadcastReceiver.getReplyMessageIntent(context, number, (int) threadId);
		}
		// The reply text is filled in by the system, so this PendingIntent must stay mutable.
		PendingIntent replyIntent = PendingIntent.getBroadcast(context, (int) threadId, reply,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
				.setLabel(context.getString(R.string.send_message))
				.build();
		return new NotificationCompat.Action.Builder(R.drawable.bubble,
				context.getString(R.string.send_message), replyIntent)
				.addRemoteInput(remoteInput)
				.setAllowGeneratedReplies(true)
				.build();
	}

	private static void postSummary(Context context, NotificationManagerCompat nm, int messageCount,
			int threadCount) {
		Intent intent = FlavorConfig.instance().createIntentFroActiveUser(context, null, false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, NEW_MESSAGES_SUMMARY_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String text = messageCount + " " + context.getString(R.string.unread_messages);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				getChannel(context, null, false))
				.setSmallIcon(R.drawable.ic_logo)
				.setContentTitle(context.getString(R.string.notification_multiple_title))
				.setContentText(text)
				.setNumber(messageCount)
				.setGroup(GROUP_KEY)
				.setGroupSummary(true)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.setContentIntent(pi);
		nm.notify(NEW_MESSAGES_SUMMARY_ID, builder.build());
	}

	private static void postReminder(Context context, NotificationManagerCompat nm, int count, boolean notify) {
		if (count == 0) {
			nm.cancel(REMINDER_NOTIFICATION_ID);
			return;
		}
		String sound = null;
		if (notify && PrefManager.getBooleanPref(context, R.string.pref_reminder_sound_cb_key, true)) {
			sound = PreferenceManager.getDefaultSharedPreferences(context).getString(REMINDER_RINGTONE,
					DEFAULT_SOUND);
		}
		String text = count == 1 ? context.getString(R.string.one_unread_message)
				: count + " " + context.getString(R.string.unread_messages);
		Intent intent = FlavorConfig.instance().createIntentFroActiveUser(context, null, false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, REMINDER_NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				getChannel(context, sound, notify))
				.setSmallIcon(R.drawable.ic_logo)
				.setContentTitle(context.getString(R.string.notification_multiple_title))
				.setContentText(text)
				.setTicker(text)
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(pi);
		if (!TextUtils.isEmpty(sound)) {
			builder.setSound(Uri.parse(sound));
		}
		nm.notify(REMINDER_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Hands a new message to the popup while it is in front (its new intent), or starts the popup
	 * when popups are on and the app is not in front.
	 */
	private static void showPopup(Context context, UnreadMessage m) {
		if (!MultiPopUpActivity.isOnForeground
				&& (!PrefManager.getBooleanPref(context, R.string.pref_enable_popup_key, true)
						|| ActivityHelperBase.isAppOnForeground)) {
			return;
		}
		MessageItem item = new MessageItem(context, m.isMms ? "mms" : "sms", m.id, 1, m.address, m.body, m.date,
				m.serverId);
		item.setThreadId((int) m.threadId);
		if (m.isIp) {
			item.setTmMsgType(2);
		}
		Intent popup = new Intent(context, MultiPopUpActivity.class);
		popup.putExtras(item.toBundle());
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		try {
			context.startActivity(popup);
		} catch (Exception e) {
			Log.e(TAG, "showPopup failed", e);
		}
	}

	private static void cancelConversationNotifications(NotificationManagerCompat nm) {
		synchronized (MessagingNotification.class) {
			for (Integer id : sPostedThreadIds) {
				nm.cancel(id);
			}
			sPostedThreadIds.clear();
		}
		nm.cancel(NEW_MESSAGES_SUMMARY_ID);
	}

	private static String getSenderName(Context context, String number) {
		if (TextUtils.isEmpty(number)) {
			return context.getString(R.string.unknown_sender);
		}
		try {
			Contact contact = Contact.get(number, true);
			if (contact != null && !TextUtils.isEmpty(contact.getName())) {
				return contact.getName();
			}
		} catch (Exception e) {
			Log.w(TAG, "no contact for " + number + ": " + e);
		}
		return number;
	}

	/**
	 * The light colour of the pref_blink_led_color_list preference, or null for none.
	 */
	private static Integer getLedColor(Context context) {
		String none = context.getString(R.string.pref_led_color_none);
		String value = PrefManager.getStringPref(context, R.string.pref_blink_led_color_list_key, none);
		if (TextUtils.isEmpty(value) || value.equalsIgnoreCase(none)) {
			return null;
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The channel of a notification. From Android 8 sound and light belong to the channel, so
	 * each sound and light choice has its own channel; quiet notifications share one.
	 */
	private static String getChannel(Context context, String sound, boolean alert) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return alert ? CHANNEL_PREFIX + "default" : CHANNEL_SILENT;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String name = context.getString(R.string.messages);
		if (!alert) {
			if (nm.getNotificationChannel(CHANNEL_SILENT) == null) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_SILENT, name,
						NotificationManager.IMPORTANCE_LOW);
				channel.setSound(null, null);
				nm.createNotificationChannel(channel);
			}
			return CHANNEL_SILENT;
		}
		Integer led = getLedColor(context);
		String id = CHANNEL_PREFIX + Integer.toHexString(((sound == null ? "" : sound) + "|" + led).hashCode());
		if (nm.getNotificationChannel(id) == null) {
			NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
			if (TextUtils.isEmpty(sound)) {
				channel.setSound(null, null);
			} else {
				channel.setSound(Uri.parse(sound), new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			}
			channel.enableVibration(true);
			if (led != null) {
				channel.enableLights(true);
				channel.setLightColor(led);
			}
			nm.createNotificationChannel(channel);
		}
		return id;
	}

	private static void updateBadge(Context context, int count) {
		Intent badge = new Intent(ACTION_BADGE_COUNT_UPDATE);
		badge.putExtra("badge_count", count);
		badge.putExtra("badge_count_package_name", context.getPackageName());
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null && launch.getComponent() != null) {
			badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		}
		context.sendBroadcast(badge);
	}

	/**
	 * Unread incoming messages, newest first: SMS (with IP messaging the app's provider answers the
	 * inbox with the native and the IP SMS together, the IP ones with offset ids), and with IP
	 * messaging the multimedia messages too (their thread ids as conversations know them, with the
	 * offset).
	 */
	private static List<UnreadMessage> getUnreadMessages(Context context) {
		List<UnreadMessage> result = new ArrayList<UnreadMessage>();
		addUnread(context, Telephony.Sms.Inbox.CONTENT_URI, false, false, result);
		if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
			addUnread(context, CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI), true, true, result);
		}
		java.util.Collections.sort(result, new java.util.Comparator<UnreadMessage>() {
			@Override
			public int compare(UnreadMessage a, UnreadMessage b) {
				return a.date < b.date ? 1 : (a.date == b.date ? 0 : -1);
			}
		});
		return result;
	}

	private static void addUnread(Context context, Uri uri, boolean isIp, boolean isMms, List<UnreadMessage> out) {
		Cursor c = null;
		try {
			c = SqliteWrapper.query(context, context.getContentResolver(), uri,
					isMms ? MMS_PROJECTION : SMS_PROJECTION, UNREAD_SELECTION, null, "date DESC");
			if (c == null) {
				return;
			}
			while (c.moveToNext()) {
				UnreadMessage m = new UnreadMessage();
				m.id = c.getLong(c.getColumnIndex("_id"));
				m.threadId = c.getLong(c.getColumnIndex("thread_id"));
				// The phone's own messages have no server id.
				int serverId = c.getColumnIndex("server_msg_id");
				if (serverId >= 0) {
					m.serverId = c.getLong(serverId);
				}
				if (isMms) {
					m.body = c.getString(c.getColumnIndex("sub"));
					if (TextUtils.isEmpty(m.body)) {
						m.body = context.getString(R.string.message);
					}
					m.date = c.getLong(c.getColumnIndex("date"));
					// MMS dates are in seconds.
					if (m.date < 100000000000L) {
						m.date *= 1000L;
					}
				} else {
					m.address = c.getString(c.getColumnIndex("address"));
					m.body = c.getString(c.getColumnIndex("body"));
					m.date = c.getLong(c.getColumnIndex("date"));
				}
				if (isIp && m.threadId > 0 && !CommonUtils.isOffsetID(m.threadId)) {
					m.threadId = CommonUtils.changeToOffsetID(m.threadId);
				}
				m.isIp = isIp || CommonUtils.isOffsetID(m.id);
				m.isMms = isMms;
				out.add(m);
			}
		} catch (Exception e) {
			Log.e(TAG, "addUnread failed for " + uri, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private static int countFailed(Context context, Uri uri, boolean isIp, Set<Long> threads) {
		Cursor c = null;
		int count = 0;
		try {
			c = SqliteWrapper.query(context, context.getContentResolver(), uri,
					new String[] { "thread_id" }, "type = ?", new String[] { "5" }, null);
			if (c == null) {
				return 0;
			}
			while (c.moveToNext()) {
				long threadId = c.getLong(0);
				if (isIp && threadId > 0 && !CommonUtils.isOffsetID(threadId)) {
					threadId = CommonUtils.changeToOffsetID(threadId);
				}
				threads.add(threadId);
				count++;
			}
		} catch (Exception e) {
			Log.e(TAG, "countFailed failed for " + uri, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}
}
