/*
 * Shows one received SMS or IP message as a popup card and offers quick actions on it: reply, call
 * back, open the thread, delete, read the text aloud, or open an MMS in the compose screen.
 * getMainLayout supplies the layout, setupViews finds the views and attaches listeners, and
 * setupMessages fills in the message body, creates the WorkingMessage and applies group-chat
 * styling. Typed reply text flows through the text watcher into that WorkingMessage, and sendMsg
 * attaches the thread's Conversation and sends it. Inherited fields such as _msgId, _threadId,
 * _phoneNumber and _isSmsMessage identify the message, and mListener removes the card when an
 * action finishes.
 */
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
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.List;
import java.util.Locale;

/**
 * Implements the editor-action callback for enter-to-send, the WorkingMessage status callbacks
 * (which are all empty here), and the text-to-speech init callback that starts speaking once the
 * engine is ready.
 */
public class PopUpFragmentIP extends PopUpFragmentBase implements TextView.OnEditorActionListener, WorkingMessage.MessageStatusListener, TextToSpeech.OnInitListener {

    private ImageButton _sendButton;
    private ImageView _imageCallBack;
    private ImageView _imageConversation;
    private ImageView _imageDelete;
    private TextView _textIncomingMsg;
    private View _viewMmsBtn;
    private TextView _textOutgoing;
    private ImageView _ipOrSms;
    private TextView _groupNameTV;
    private TextView _textCounter;

    /**
     * Holds the reply being typed. It is created in setupMessages, updated by mTextEditorWatcher
     * on every edit, and gets its Conversation only at send time in sendMsg.
     */
    private WorkingMessage mWorkingMessage;

    private ImageView _listenBtn;

    /**
     * A new engine is created on each listen click, and the previous one is shut down first;
     * onDestroy releases the last one.
     */
    private TextToSpeech _textToSpeech;

    /**
     * Kept as a field so the delete dialog's positive-button callback can read the checkbox that
     * was inflated in showDeleteDialog.
     */
    private CheckBox dontShow;

    /**
     * Sets the arguments and the listener before the fragment is attached; the listener is what
     * removeThisFragment and delete use to take the card off screen.
     */
    public static PopUpFragmentIP onNewInstance(Bundle args, IManageFragments listener){
        PopUpFragmentIP fragment = new PopUpFragmentIP();
        fragment.setArgs(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null){
            // An SMS shows its body as text; any other message hides the text and shows a button
            // that opens the message in ComposeMessageActivity.
            if(_isSmsMessage){
                _textIncomingMsg.setVisibility(View.VISIBLE);
                _viewMmsBtn.setVisibility(View.GONE);
            }
            else {
                _textIncomingMsg.setVisibility(View.GONE);
                _viewMmsBtn.setVisibility(View.VISIBLE);
                _viewMmsBtn.setOnClickListener(new ClickListener());
            }
            // Lets a long body scroll inside the fixed-height TextView instead of being cut off.
            _textIncomingMsg.setMovementMethod(new ScrollingMovementMethod());

            if(_isSmsMessage){
                _textIncomingMsg.setVisibility(View.VISIBLE);
                _viewMmsBtn.setVisibility(View.GONE);
            }
            else {
                _textIncomingMsg.setVisibility(View.GONE);
                _viewMmsBtn.setVisibility(View.VISIBLE);
                _viewMmsBtn.setOnClickListener(new ClickListener());
            }
            _textIncomingMsg.setMovementMethod(new ScrollingMovementMethod());
        }
        return view;
    }

    @Override
    protected LinearLayout getMainLayout(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container only provides layout parameters; the base class
        // decides where the returned layout is added.
        return (LinearLayout) inflater.inflate(R.layout.receive_msg_popup_ip, container, false);
    }

    @Override
    protected void setupViews(LinearLayout relLayout) {
        super.setupViews(relLayout);

        _sendButton = (ImageButton) relLayout.findViewById(R.id.SendBtn);
        _imageCallBack = (ImageView) relLayout.findViewById(R.id.callBack);
        _imageConversation = (ImageView) relLayout.findViewById(R.id.openConversation);
        _imageDelete = (ImageView) relLayout.findViewById(R.id.deleteMsg);
        _listenBtn = (ImageView) relLayout.findViewById(R.id.ListenIV);
        _textIncomingMsg = (TextView) relLayout.findViewById(R.id.MsgContentTV);
        _viewMmsBtn = relLayout.findViewById(R.id.ViewMMsButton);
        _textOutgoing = (TextView) relLayout.findViewById(R.id.ReplyEditText);
        _textCounter = (TextView) relLayout.findViewById(R.id.TextCounterTV);
        _ipOrSms = (ImageView) relLayout.findViewById(R.id.ip_or_sms);
        _groupNameTV = (TextView) relLayout.findViewById(R.id.group_name);

        // The editor-action listener and text watcher are always attached; the counter
        // preference only controls whether the counter is shown. The watcher is what copies typed
        // text into the working message and enables the send button.
        boolean showTextCounter = PrefManager.getBooleanPref(getActivity(), R.string.pref_enable_text_counter_key);

        _textOutgoing.setOnEditorActionListener(this);
        _textOutgoing.addTextChangedListener(mTextEditorWatcher);
        //Text counter is disabled, do not show.
        if(!showTextCounter){
            _textCounter.setVisibility(View.GONE);
        }

        // Starts disabled; only updateSendButtonState, run from the text watcher, turns it on once
        // there is reply text.
        _sendButton.setEnabled(false);

        // Each view gets its own ClickListener instance; the instances hold no state and choose
        // the action by the clicked view's id.
        _imageCallBack.setOnClickListener(new ClickListener());
        _imageConversation.setOnClickListener(new ClickListener());
        _imageDelete.setOnClickListener(new ClickListener());
        _sendButton.setOnClickListener(new ClickListener());
        _listenBtn.setOnClickListener(new ClickListener());

        checkSpeachAbility();
    }
    @Override
    protected void hideKeyboard() {
        // Uses the reply field's window token, so _textOutgoing must already have been found in
        // setupViews.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
    }

    @Override
    protected void markAsRead() {
        // The server-side read status is updated first, then the base class's own read handling
        // runs.
        updateReadStatusOnServer();
        super.markAsRead();
    }

    /**
     * Removes this fragment and hide the keyboard
     */
    private void removeThisFragment(){
        // With no listener nothing happens, not even hiding the keyboard, and the card stays on
        // screen.
        if(mListener != null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
            mListener.removefragment(this);
        }
    }

    /**
     * Closes this popup
     * @param checkUnReadStatus - check the user prefrences to see if we should mark the message as read.
     */
    private void closePopup(boolean checkUnReadStatus){
        // The message is marked read only when both the user preference and the argument are true;
        // for example, closePopup(false) never marks it read. In every case the host activity is
        // finished.
        boolean markMsgAsRead = PrefManager.getBooleanPref(getActivity(), R.string.pref_popup_mark_read_key);
        if(markMsgAsRead && checkUnReadStatus){ markAsRead();}
        getActivity().finish();
    }

    /**
     * Send a message to the provided number
     * @param phoneNumber
     * @param message
     */
    private void sendMsg(String phoneNumber, String message){
        // A null or empty reply sends nothing and leaves the popup open.
        if (message != null && !message.equals(""))
        {
            // The Conversation is looked up only now and set before the text, so the
            // WorkingMessage knows its recipients when sendFromPopUp runs.
            Conversation conversation = Conversation.get(getActivity(), _threadId, true);

            mWorkingMessage.setConversation(conversation);
            mWorkingMessage.setText(message);
            mWorkingMessage.sendFromPopUp();
            removeThisFragment();
        }
    }

    /**
     *
     * @return true if speech recognition is supported
     */
    private boolean checkSpeachAbility(){
        PackageManager pm = getActivity().getPackageManager();
        // Counts the installed activities that can handle a speech-recognition intent; zero means
        // no recognizer is available.
        List<?> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities.size() != 0;
    }

    /**
     * Delete this message
     */
    private void delete(){
        // The row URI is built from the SMS content URI and _msgId for both SMS and IP messages.
        Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, _msgId);
        // Marked read before the row is deleted, while the message still exists.
        markAsRead();
        SqliteWrapper.delete(getActivity(), getActivity().getContentResolver(), uri, null, null);
        //IP messages also have a cached item and a preview bitmap to remove
        if(!_isSmsMessage && CommonUtils.isOffsetID(_msgId)){
            CommonUtils.getInstance(getActivity()).removeIPMsgItem(_msgId);
            CommonUtils.getInstance(getActivity()).removePreviewBitmap(_msgId);
        }
        if(mListener != null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
            mListener.removefragment(this);
        }
    }

    /**
     * Show a dialog that asks the user if he is sure he wishes to delete the message.
     */
    private void showDeleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.confirm_dialog_title));
        builder.setMessage(getString(R.string.confirm_delete_message));
        // A null listener makes "no" simply close the dialog without deleting.
        builder.setNegativeButton(getString(R.string.no), null);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.confirm_delete_popup, null);
        dontShow = (CheckBox) view.findViewById(R.id.skip);

        builder.setView(view);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ticking the box stores true in the ask-delete preference, which ClickListener
                // reads as "delete directly", so later deletes skip this dialog.
                if(dontShow.isChecked()){
                    PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_popup_ask_delete_key, true);
                }
                delete();
            }
        });
        builder.create().show();
    }

    /**
     * Update the text counter
     * @param text is entire text of all messages including last
     * @param start - the offset in the string
     * @param count
     */
    private void updateCounter(CharSequence text,
                               int start, int before, int count) {
        // The false argument lets the platform choose the encoding from the text itself instead of
        // forcing 7-bit.
        int[] params = SmsMessage.calculateLength(text, false);
        /* SmsMessage.calculateLength returns an int[4] with:
         *   int[0] being the number of SMS's required,
         *   int[1] the number of code units used,
         *   int[2] is the number of code units remaining until the next message.
         *   int[3] is the encoding type that should be used for the message.
         */
        int msgCount = params[0];
        int currentCharsInMsg = params[1];
        int remainingInCurrentMessage = params[2];

        // Tells the WorkingMessage that the text must go as MMS once it needs as many SMS parts as
        // the configured threshold or more.
        mWorkingMessage.setLengthRequiresMms(
                msgCount >= MmsConfig.getSmsToMmsTextThreshold());

        // For example, 10 GSM characters give params [1, 10, 150, ...], which is shown as "10 /
        // 160 (1)": the characters used, the capacity of the current part, and the number of
        // parts.
        _textCounter.setText(currentCharsInMsg + " / " + (currentCharsInMsg + remainingInCurrentMessage)
                + " (" + msgCount + ")");
    }

    /**
     * This text watcher will update the text-counter so that the user knows how many characters he has left.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // The text is copied into mWorkingMessage before the send button is updated, because
            // updateSendButtonState checks mWorkingMessage.hasText().
            try {
                //This is so the user wont be timed out if he writes a msg on the popUp.
                getActivity().onUserInteraction();
                mWorkingMessage.setText(s);
                updateSendButtonState();
                updateCounter(s, start, before, count);
            }
            catch (Exception e) {
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        //Hide the keyboard
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);

        // if shift key is down, then we want to insert the '\n' char in the TextView;
        // otherwise, the default action is to send the message.
        if (event != null) {
            // Only an Enter key-down without Shift sends the reply and consumes the event; any
            // other key event returns false so the TextView applies its default handling, such as
            // inserting a newline.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && !event.isShiftPressed()
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                sendMsg(_phoneNumber, _textOutgoing.getText().toString());
                return true;
            }
            return false;
        }

        // A null event, as delivered for an IME action button, is consumed without sending
        // anything.
        return true;
    }


    private class ClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.deleteMsg)
            {
                // True means the user chose earlier in the dialog to skip the confirmation, so the
                // message is deleted at once.
                boolean directDelete = PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_popup_ask_delete_key);

                if(directDelete)
                {
                    delete();
                }
                else
                {
                    showDeleteDialog();
                }
            }
            else if (v.getId() == R.id.openConversation)
            {
                // Opens the full thread, then removes the popup card.
                Intent i = ComposeMessageActivity.createIntent(getActivity(), _threadId);
                startActivity(i);
                removeThisFragment();
            }
            else if (v.getId() == R.id.callBack)
            {
                // ACTION_CALL places the call directly rather than opening the dialer with the
                // number filled in.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+ _phoneNumber));
                getActivity().startActivity(callIntent);
                removeThisFragment();
            }
            else if (v.getId() == R.id.SendBtn)
            {
                // The message is marked read even when the reply is empty and sendMsg does
                // nothing.
                markAsRead();
                sendMsg(_phoneNumber, _textOutgoing.getText().toString());

            }
            else if(v.getId() == R.id.ListenIV){
                try{
                    // Speaking does not start here; it begins in onInit once the new engine
                    // reports that it is ready.
                    if(_textToSpeech != null){
                        _textToSpeech.shutdown();
                    }
                    _textToSpeech = new TextToSpeech(getActivity(), PopUpFragmentIP.this);
                    _textToSpeech.setLanguage(Locale.US);
                }
                catch (Exception e) {
                    //Show dialog if no support for text-to-speech is found.
                    showSpeechUnavailabelDialog();
                    //Show download text-to-speech dialog
                    Intent installIntent = new Intent();
                    // If creating the engine throws, the user is told and sent to the system
                    // screen that installs text-to-speech data.
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
            }
            else if(v.getId() == R.id.ViewMMsButton)
            {
                Conversation conv = Conversation.get(getActivity(), _threadId, true);
                Intent i = ComposeMessageActivity.createIntent(getActivity(), conv, 205, null);
                startActivity(i);
            }
        }
    }

    /**
     * Empty: the popup is already removed right after sendFromPopUp in sendMsg, so no send
     * callback is needed.
     */
    @Override
    public void onMessageSent() {}

    @Override
    public void onMaxPendingMessagesReached() {}

    @Override
    protected void setupMessages(Bundle savedInstanceState) {
        super.setupMessages(savedInstanceState);

        // Offset ids mark IP messages and get the IP icon; any other message keeps the icon the
        // layout shows by default.
        if(CommonUtils.isOffsetID(_msgId)){
            _ipOrSms.setImageResource(R.drawable.ip_icon);
        }

        //Determine whether we should show the reply-view or not
        if(_phoneNumber == null){
            //Since response is NULL we don't give the user the option of sending a message.
            _textOutgoing.setEnabled(false);
        }

        // The body is read from the passed bundle, so a null savedInstanceState would throw here.
        String messageBody =savedInstanceState.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY");
        if (messageBody != null) {
            SpannableStringBuilder buf = new SpannableStringBuilder(messageBody);
            SmileyParser parser = SmileyParser.getInstance();

            // Replaces the whole plain body with the smiley-spanned version, so the emoticons
            // display as images.
            buf.replace(0, savedInstanceState.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY").length(),
                    parser.addSmileySpans(savedInstanceState.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY")));
            _textIncomingMsg.setText(buf);
        }
        else {
            _textIncomingMsg.setText("");
        }

        // Created after the views exist; the text watcher and sendMsg both rely on this instance.
        mWorkingMessage = WorkingMessage.createEmpty(getActivity(), this);

        // Fills the counter for empty text so it shows a value before the user types anything.
        updateCounter("", 0, 0, 0);

        //Group chat.
        Conversation cnv = Conversation.get(getActivity(), _threadId, true);
        // A non-zero group id marks a group chat: the group's name and image replace the contact
        // avatar, the contact name moves to the bottom, the IP/SMS icon is hidden, and the avatar
        // stops reacting to clicks.
        if(cnv.getGroupId() != 0){
            _groupNameTV.setVisibility(View.VISIBLE);
            ConversationGroup cnvgrp = ConversationGroup.get(getActivity(), _threadId, cnv.getGroupId());
            _groupNameTV.setText(cnvgrp.getName());
            _avatarView.setImageBitmap(cnvgrp.getImage());

            RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) _textContactName.getLayoutParams();
            // A value of 0 clears the top alignment and a non-zero value sets bottom alignment,
            // which moves the name under the group name.
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            _textContactName.setLayoutParams(lp);

            _ipOrSms.setVisibility(View.GONE);
            _avatarView.setClickable(false);
        }
        else{
            _avatarView.setClickable(true);
        }
    }
    /**
     * Change the icon of that points to the message type (IP or Regular SMS)
     */
    public void changeSMS2IPIcon(){
        // Sets the IP icon unconditionally, even if setupMessages showed the SMS icon.
        _ipOrSms.setImageResource(R.drawable.ip_icon);
    }

    @Override
    public void onProtocolChanged(boolean mms) {
    }

    @Override
    public void onAttachmentChanged() {
    }
    private void updateSendButtonState() {
        // Send is enabled only when the contact-name view reports a positive text size and the
        // WorkingMessage holds text.
        if ((_textContactName.getTextSize() > 0) && mWorkingMessage.hasText()) {
            _sendButton.setEnabled(true);
        } else {
            _sendButton.setEnabled(false);
        }
    }

    @Override
    public void onInit(int status) {
        //Text-to-speech initialization failed
        if(status == TextToSpeech.ERROR){
            showSpeechUnavailabelDialog();
        }
        //Initialized, start speaking
        else {
            // QUEUE_FLUSH drops anything still queued and speaks the current body, including
            // smiley text, as a string.
            int code = _textToSpeech.speak(_textIncomingMsg.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
            //Error occurred
            if(code == TextToSpeech.ERROR){
                showSpeechUnavailabelDialog();
            }
        }

    }

    /**
     * A single button only closes the dialog; no retry or install action is tied to it.
     */
    private void showSpeechUnavailabelDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.speech_unavailable_title);
        builder.setMessage(R.string.speak_unavailable_msg);
        builder.setPositiveButton(R.string.yes, null);
        builder.create().show();
    }

    @Override
    public void onPreMessageSent() {
    }

    @Override
    public void onDestroy() {
        // Releases the engine's resources and clears the reference so the fragment does not hold a
        // dead engine.
        if(_textToSpeech != null){
            _textToSpeech.shutdown();
            _textToSpeech = null;
        }
        super.onDestroy();
    }

    public CharSequence getIncomingText(){
        // Returns the displayed body, which includes any smiley spans added in setupMessages.
        return _textIncomingMsg.getText();
    }
}
