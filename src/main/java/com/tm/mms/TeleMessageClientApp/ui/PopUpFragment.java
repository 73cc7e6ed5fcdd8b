package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopUpFragment extends PopUpFragmentBase implements TextView.OnEditorActionListener,
		WorkingMessage.MessageStatusListener,TextToSpeech.OnInitListener{

	private Button _sendButton;
	private ImageView _imageCallBack;
	private ImageView _imageConversation;
	private ImageView _imageDelete;
	private ImageView _listenBtn;
	private TextView _textIncomingMsg;
	private View _viewMmsBtn;
	private TextView _textCounter;
	private WorkingMessage mWorkingMessage;
	private TextView _textOutgoing;
	private TextToSpeech _textToSpeech;
	private CheckBox dontShow;

	public static PopUpFragment onNewInstance(Bundle args, IManageFragments listner) {
		PopUpFragment frag = new PopUpFragment();
		frag.setArgs(args);
		frag.setListener(listner);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The base class may return null. In that case none of the views set up in setupViews are
		// touched.
		if (v != null) {

			// If this is an sms hide the MMS Button
			if (_isSmsMessage) {
				_viewMmsBtn.setVisibility(View.GONE);
			}
			// if this is an mms show the MMS button
			else {
				_viewMmsBtn.setVisibility(View.VISIBLE);
				_viewMmsBtn.setOnClickListener(new ClickListener());
			}

			// Make the textView scrollable
			_textIncomingMsg.setMovementMethod(new ScrollingMovementMethod());
		}

		return v;
	}

	@Override
	protected LinearLayout getMainLayout(LayoutInflater inflater, ViewGroup container) {
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.receive_msg_popup, container, false);
		return ll;

	}

	@Override
	protected void setupViews(LinearLayout ll) {
		super.setupViews(ll);

		_sendButton = (Button) ll.findViewById(R.id.SendBtn);

		_sendButton = (Button) ll.findViewById(R.id.SendBtn);
		_imageCallBack = (ImageView) ll.findViewById(R.id.callBack);
		_imageConversation = (ImageView) ll.findViewById(R.id.openConversation);
		_imageDelete = (ImageView) ll.findViewById(R.id.deleteMsg);
		_listenBtn = (ImageView) ll.findViewById(R.id.ListenIV);
		_textIncomingMsg = (TextView) ll.findViewById(R.id.MsgContentTV);
		_viewMmsBtn = ll.findViewById(R.id.ViewMMsButton);
		_textOutgoing = (TextView) ll.findViewById(R.id.ReplyEditText);
		_textCounter = (TextView) ll.findViewById(R.id.TextCounterTV);
		// make conter visible based on pref
		boolean showTextCounter = PrefManager.getBooleanPref(getActivity(), R.string.pref_enable_text_counter_key);
		// The editor-action listener is attached only when the counter is enabled; the text
		// watcher is always attached. Within this class, the watcher is the only place that
		// updates the working message text and the send button, and the button starts disabled.
		_textOutgoing.addTextChangedListener(mTextEditorWatcher);
		if (showTextCounter) {
			_textOutgoing.setOnEditorActionListener(this);
		} else {
			_textCounter.setVisibility(View.GONE);
		}
		_sendButton.setEnabled(false);
		_imageCallBack.setOnClickListener(new ClickListener());
		_imageConversation.setOnClickListener(new ClickListener());
		_imageDelete.setOnClickListener(new ClickListener());
		_sendButton.setOnClickListener(new ClickListener());
		_listenBtn.setOnClickListener(new ClickListener());

		// check whether a speech recognition activity is available
		checkSpeachAbility();
	}

	@Override
	protected void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);

	}

	@Override
	public void onDestroy() {
		if (_textToSpeech != null) {
			_textToSpeech.shutdown();
			_textToSpeech = null;
		}
		super.onDestroy();
	}

	/**
	 * close the popup, this lead to activity to terminate
	 */
	private void removeThisFragment() {
		// make sure the listener is notified
		if (mListener != null) {

			// remove the keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
			mListener.removefragment(this);

		}

	}

	/**
	 * The message is marked read only when the preference is on and the caller asks for it. The
	 * activity finishes either way.
	 */
	private void closePopup(boolean checkUnReadStatus) {
		// we need to check if the message has to be mark as read
		boolean markMsgAsRead = PrefManager.getBooleanPref(getActivity(), R.string.pref_popup_mark_read_key);
		// if we need to mark the message as read/unread
		if (markMsgAsRead && checkUnReadStatus) {
			markAsRead();
		}
		getActivity().finish();
	}

	/**
	 * A null or empty message returns early without sending, and the popup stays open.
	 */
	private void sendMsg(String number, String message) {
		// don't attempt to send an empty message
		if (message == null || message.equals("")) {
			return;
		}
		// init the conversation
		Conversation conv = Conversation.get(getActivity(), ContactList.getByNumbers(number, false, true), false,
				CommonUtils.isOffsetID(_threadId));
		// set the conversation in the working message
		mWorkingMessage.setConversation(conv);
		// add the recipients
		List<String> recipients = new ArrayList<String>();
		recipients.add(number);
		// A popup reply always goes to exactly one recipient, the sender's number.
		mWorkingMessage.setWorkingRecipients(recipients);
		// set the body and send
		mWorkingMessage.setText(message);
		mWorkingMessage.sendFromPopUp();

		// The popup closes only after a send has been issued.
		removeThisFragment();

	}

	/**
	 * Returns true when at least one installed activity can handle speech recognition.
	 */
	private boolean checkSpeachAbility() {
		PackageManager pm = getActivity().getPackageManager();
		List<?> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Deletion targets the SMS or MMS table by _msgId. The message is marked read first so its
	 * notification is cleared before the row disappears.
	 */
	private void delete() {
		Uri uri = ContentUris.withAppendedId(_isSmsMessage ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI,
				_msgId);

		markAsRead();
		// delete the sms or mms row
		SqliteWrapper.delete(getActivity(), getActivity().getContentResolver(), uri, null, null);

		// make sure the listener is notified
		if (mListener != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
			mListener.removefragment(this);

		}

	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.confirm_dialog_title));
		builder.setMessage(getString(R.string.confirm_delete_message));
		// A null listener means "No" only dismisses the dialog.
		builder.setNegativeButton(getString(R.string.no), null);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.confirm_delete_popup, null);
		// The checkbox is kept in a field so the positive-button handler can read it after the
		// dialog is built.
		dontShow  = (CheckBox)v.findViewById(R.id.skip);
		builder.setView(v);
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					
				// if selected don't show
				if (dontShow.isChecked()) {
					// Storing true here makes the delete button skip this dialog from now on and
					// delete directly.
					PrefManager.setBooleanPref(getActivity().getApplicationContext(),
							R.string.pref_popup_ask_delete_key, true);
				}
				delete();
			}
		});

		builder.create().show();
	}

	/* LIstners Implementaion */

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// The user is typing something.
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This counts as activity so extend the time the WorkingMessage
			// will hang around before ditching it.
			getActivity().onUserInteraction();
			mWorkingMessage.setText(s);

			updateSendButtonState();
			updateCounter(s, start, before, count);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * SmsMessage.calculateLength returns {message count, characters used, characters left in the
	 * current part, encoding unit size}. For 10 plain 7-bit characters that is {1, 10, 150, 1},
	 * shown as "10 / 160 (1)".
	 */
	private void updateCounter(CharSequence text, int start, int before, int count) {
		int[] params = SmsMessage.calculateLength(text, false);
		int msgCount = params[0];
		int currentCharsInMsg = params[1];
		int remainingInCurrentMessage = params[2];

		// The message is flagged as needing MMS once the part count reaches the configured
		// SMS-to-MMS threshold.
		mWorkingMessage.setLengthRequiresMms(msgCount >= MmsConfig.getSmsToMmsTextThreshold());
		_textCounter.setText(currentCharsInMsg + " / " + (currentCharsInMsg + remainingInCurrentMessage) + " ("
				+ msgCount + ")");
	}

	/* Text View Listener Implementation */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard is hidden for every editor action. A null event, as sent by IME action
		// buttons, returns true without sending. Only an unshifted Enter key-down sends.
		boolean edited = true;
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);

		if (event != null) {
			// if shift key is down, then we want to insert the '\n' char in the
			// TextView;
			// otherwise, the default action is to send the message.
			if (event.getAction() == KeyEvent.ACTION_DOWN && !event.isShiftPressed()
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// send the text message
				sendMsg(_phoneNumber, _textOutgoing.getText().toString());

			} else {
				edited = false;
			}
		}
		return edited;
	}

	// text to speech listener
	@Override
	public void onInit(int status) {

		// Called by TextToSpeech once the engine has started. QUEUE_FLUSH drops anything still
		// queued before reading the incoming message.
		if (status == TextToSpeech.ERROR) {
			showSpeechUnavailabelDialog();

		} else if (_textToSpeech.speak(_textIncomingMsg.getText().toString(), TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
			// Speak is not available
			showSpeechUnavailabelDialog();

		}
	}

	private void showSpeechUnavailabelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.speech_unavailable_title);
		builder.setMessage(R.string.speak_unavailable_msg);
		builder.setPositiveButton(R.string.yes, null);
		builder.create().show();

	}

	/* MessageStatusListener Implementation */
	@Override
	public void onAttachmentChanged() {
	}

	@Override
	public void onProtocolChanged(boolean mms) {
	}

	@Override
	public void onMessageSent() {
	}

	@Override
	public void onMaxPendingMessagesReached() {
	}

	@Override
	public void onPreMessageSent() {
	}

	/*
	 * Listeners Implementaion End
	 */

	/**
	 * inner class holds all on click events handlers
	 * 
	 */
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.deleteMsg) {
				boolean directDelete = PrefManager.getBooleanPref(getActivity().getApplicationContext(),
						R.string.pref_popup_ask_delete_key);
				if (directDelete) {
					delete();
				} else {
					showDeleteDialog();
				}

			} else if (v.getId() == R.id.openConversation) {
				Intent intent = ComposeMessageActivity.createIntent(getActivity(), _phoneNumber, _threadId);
				startActivity(intent);
				removeThisFragment();

			} else if (v.getId() == R.id.callBack) {
				// ACTION_CALL dials straight away rather than opening the dialer, and it needs the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + _phoneNumber));
				getActivity().startActivity(intent);
				// remove popup
				removeThisFragment();

			} else if (v.getId() == R.id.SendBtn) {
				// remove the notification
				markAsRead();
				sendMsg(_phoneNumber, _textOutgoing.getText().toString());

			} else if (v.getId() == R.id.ListenIV) {

				// Any failure while creating the engine shows the unavailable dialog and opens the
				// system screen for installing voice data.
				try {
					if (_textToSpeech != null) {
						_textToSpeech.shutdown();
					}
					_textToSpeech = new TextToSpeech(getActivity(), (PopUpFragment) frag);
					_textToSpeech.setLanguage(Locale.US);

				} catch (Exception e) {
					showSpeechUnavailabelDialog();
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
				}
			}

			else if (v.getId() == R.id.ViewMMsButton) {
				Conversation conv = Conversation.get(getActivity(), _threadId, true);
				Intent intent = ComposeMessageActivity.createIntent(getActivity(), conv, 205,
						null);
				startActivity(intent);

			}

		}
	}

	@Override
	protected void setupMessages(Bundle args) {
		super.setupMessages(args);
		// if no phone number	was extracted we should disable the reply button
		if (_phoneNumber == null) {
			_textOutgoing.setEnabled(false);

		}

		// the message body
		String body = args.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY");

		// without IP messaging support we should clean the CB# from the message
		if (!CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportIpMessaging()) {
			if (!TextUtils.isEmpty(body)) {

				// Without IP messaging, everything from the first " CB#: " to the end of the body
				// is removed. For example, "Hi CB#: 123" becomes "Hi".
				Pattern p = Pattern.compile(" CB#: ");
				Matcher m = p.matcher(body);
				if (m.find()) {
					int cbStartIndex = m.start();
					String cbOrignalString = body.substring(cbStartIndex);
					body = body.replace(cbOrignalString, "");

				}
			}

		}

		// setup the message body
		if (body != null) {
			SpannableStringBuilder buf = new SpannableStringBuilder(body);

			SmileyParser parser = SmileyParser.getInstance();
			buf.replace(0, body.length(), parser.addSmileySpans(body));
			_textIncomingMsg.setText(buf);

			// An empty body leaves the view's visibility unchanged and only shows it when there is
			// text.
			if (buf.length() > 0) {
				_textIncomingMsg.setVisibility(View.VISIBLE);
			}
		} else {
			_textIncomingMsg.setText("");
			_textIncomingMsg.setVisibility(View.GONE);
		}

		// create a working message object
		mWorkingMessage = WorkingMessage.createEmpty(getActivity(), this);
		// init the conter label
		updateCounter("", 0, 0, 0);
	}

	private void updateSendButtonState() {
		if (_textContactName.getTextSize() > 0 && mWorkingMessage.hasText()) {
			_sendButton.setEnabled(true);
		} else {
			_sendButton.setEnabled(false);
		}
	}
}
