package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.FragmentActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Popup over other apps for new messages. Each message arrives as the extras of an intent (the
 * bundle of MessageItem.toBundle); a message arriving while the popup is open is added to the
 * ones it holds, and the arrows move between them. One message is shown at a time, in a
 * PopUpFragmentIP with IP messaging, a PopUpFragment without it, or a SecurePopUpFragment (no
 * text, a tap opens the conversation) while the PIN lock is on. The popup closes with its last
 * message.
 */
public class MultiPopUpActivity extends FragmentActivityBase implements IManageFragments {

	private static final String TAG = "MultiPopUpActivity";
	private static final String SAVED_MESSAGES = "messages";
	private static final String SAVED_CURRENT = "current";

	private static final String EXTRAS_MESSAGE_ID = "com.tm.mmssms.EXTRAS_MESSAGE_ID";
	private static final String EXTRAS_IS_SMS = "com.tm.mmssms.EXTRAS_IS_SMS";

	/**
	 * True while the popup is in front: MessagingNotification then hands it each new message.
	 */
	public static boolean isOnForeground;

	private ArrayList<Bundle> _messages = new ArrayList<Bundle>();
	private int _current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_popup_activity);

		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_MESSAGES)) {
			ArrayList<Bundle> saved = savedInstanceState.getParcelableArrayList(SAVED_MESSAGES);
			if (saved != null) {
				_messages = saved;
			}
			_current = savedInstanceState.getInt(SAVED_CURRENT, _messages.size() - 1);
		} else {
			addMessage(getIntent());
			_current = _messages.size() - 1;
		}

		if (_messages.isEmpty()) {
			finish();
			return;
		}
		showMessage(_current);
	}

	/**
	 * A new message goes after the ones held and is shown at once.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (addMessage(intent)) {
			showMessage(_messages.size() - 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isOnForeground = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(SAVED_MESSAGES, _messages);
		outState.putInt(SAVED_CURRENT, _current);
	}

	/**
	 * Returns false when the intent carries no message, or one already held.
	 */
	private boolean addMessage(Intent intent) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras == null || !extras.containsKey(EXTRAS_MESSAGE_ID)) {
			Log.d(TAG, "addMessage: no message in the intent");
			return false;
		}
		long msgId = extras.getLong(EXTRAS_MESSAGE_ID);
		boolean isSms = extras.getBoolean(EXTRAS_IS_SMS);
		for (Bundle b : _messages) {
			if (b.getLong(EXTRAS_MESSAGE_ID) == msgId && b.getBoolean(EXTRAS_IS_SMS) == isSms) {
				return false;
			}
		}
		_messages.add(new Bundle(extras));
		return true;
	}

	private void showMessage(int index) {
		if (_messages.isEmpty()) {
			finish();
			return;
		}
		_current = Math.max(0, Math.min(index, _messages.size() - 1));
		PopUpFragmentBase fragment = createFragment(_messages.get(_current));
		fragment.setIndex(_current + 1);
		fragment.setTotal(_messages.size());
		fragment.setOneOf(getString(R.string.popup_counter, _current + 1, _messages.size()));
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.popup_container, fragment)
				.commitAllowingStateLoss();
	}

	private PopUpFragmentBase createFragment(Bundle args) {
		if (isPinLockOn()) {
			return SecurePopUpFragment.onNewInstance(args, this);
		}
		if (CommonUtils.getInstance(this).getSupportIpMessaging()) {
			return PopUpFragmentIP.onNewInstance(args, this);
		}
		return PopUpFragment.onNewInstance(args, this);
	}

	/**
	 * While the user protects the app with a PIN, message text is not shown outside it.
	 */
	private boolean isPinLockOn() {
		return PrefManager.getBooleanPref(this, R.string.pref_user_enable_pincode, false)
				&& !TextUtils.isEmpty(ServerSettings.getInstance(this).getPINCode());
	}

	@Override
	public void moveToPrev(Fragment currentFragment) {
		if (_current > 0) {
			showMessage(_current - 1);
		}
	}

	@Override
	public void moveToNext(Fragment currentFragment) {
		if (_current < _messages.size() - 1) {
			showMessage(_current + 1);
		}
	}

	/**
	 * The message shown is done with (answered, deleted or opened): the next one is shown, or
	 * the popup closes when it was the last.
	 */
	@Override
	public void removefragment(Fragment currentFragment) {
		if (_current >= 0 && _current < _messages.size()) {
			_messages.remove(_current);
		}
		if (_messages.isEmpty()) {
			finish();
		} else {
			showMessage(_current);
		}
	}

	/**
	 * The SMS copy of an IP message was deleted once the IP message came (msgData of
	 * MESSAGE_FROM_THREAD_DELETED). If the popup shows that SMS, it now marks the message as an
	 * IP message.
	 */
	public void updateSMStoIP(long threadId, long deletedMessageId, String messageOldText, String receiver) {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.popup_container);
		if (!(shown instanceof PopUpFragmentIP)) {
			return;
		}
		PopUpFragmentIP ipFragment = (PopUpFragmentIP) shown;
		CharSequence text = ipFragment.getIncomingText();
		boolean sameMessage = ipFragment._msgId == deletedMessageId
				|| (ipFragment._threadId == threadId && text != null && TextUtils.equals(text.toString(), messageOldText)
						&& PhoneNumberUtils.compare(ipFragment._phoneNumber, receiver));
		if (sameMessage) {
			ipFragment.changeSMS2IPIcon();
		}
	}
}
