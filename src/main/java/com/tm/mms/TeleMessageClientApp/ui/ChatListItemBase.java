/*
 * Renders one chat message row. bind() takes a MessageItem and calls setBubbleUI to choose the
 * bubble background, alignment, avatar, status icon and label mode. For non-SMS items it then
 * calls inflateMmsView or inflateAudioView, and last it runs the time-to-live check, which
 * reorders the date row. Attachment layouts sit in four ViewStubs that the code switches between.
 * Download state is shared through the item's mMessageStatus, the TMProgress and IPMsgItem that
 * CommonUtils caches per message id, and a lazily built TMDownloadProgressBar that unBind tears
 * down. The row also serves as network callback, progress observer and slide view, and it passes
 * taps and long presses to IChatItemClick for multi-selection.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.text.BidiFormatter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaData;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.TransactionService;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.IDownloadProgressBarListener;
import com.tm.mms.TeleMessageClientApp.utils.ITMProgress;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMDownloadProgressBar;
import com.tm.mms.TeleMessageClientApp.utils.TMProgress;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

public class ChatListItemBase extends LinearLayout implements ITMRequest, SlideViewInterface, ImessageInterface, ITMProgress, IDownloadProgressBarListener {

    static final int MSG_LIST_EDIT_MMS = 1;
    static final int MSG_LIST_EDIT_SMS = 2;
    /**
     * Codes for the switch in setStatusIndicator. IP messages feed getTmReadStatus() straight into
     * that switch, so the values 1 to 3 also serve as the sent, delivered and read codes of that
     * status, and any value below 1 is replaced by failed or pending first.
     */
    private static final int STATUS_SENT = 1;
    private static final int STATUS_DELIVERED = 2;
    private static final int STATUS_READ = 3;
    private static final int STATUS_FAILED = 4;
    private static final int STATUS_PENDING = 5;
    private static final int STATUS_SENT_SMS = 6;
    private static final int STATUS_SENT_MMS = 7;
    /**
     * No case handles this value in the switch of setStatusIndicator, so a WebRTC call label falls
     * to the default branch and both status views are hidden.
     */
    private static final int STATUS_WEBRTC_CALL_LABEL = 8;

    /**
     * Intent extra key that carries the vCard attachment URI, as a string, to
     * AttachedContactDetailsActivityBase when the shared-contact avatar or stub is tapped.
     */
    public static final String VCARD_ATTACHMENT_URI_KEY = "VCARD_ATTACHMENT_URI_KEY";


    private static final String TAG = "ChatListItemBase";
    private Context mContext;
    /**
     * The currently bound item, replaced by bind or setMessageItem after they detach the old
     * item's progress observer. Click listeners read this field when tapped, so on a recycled row
     * they act on whichever item is bound at that moment.
     */
    private MessageItem _messageItem;
    protected ImageView _avatar;
    protected TextView _senderInitials;
    /**
     * Whether the row above is outgoing. null means there is no such row, and the background code
     * then treats it as matching neither side.
     */
    protected Boolean _previousMessageFromMe;
    /**
     * Drawable chosen by setBackgroundId and applied by setSelectedView when the row is not
     * selected, so setBackgroundId has to run before setSelectedView, as setBubbleUI does.
     */
    private int backGroundId;
    private LinkifiedTextView _messageText;
    private TextView _messageDate;
    private ImageView _sentStatus;
    private TextView _sentStatusText;
    private TextView _senderName;
    private TextView _dateSeperator;
    private LinearLayout _chatBubbleLayout;
    private TextView _unreadSeperator;
    private RelativeLayout _unreadLayout;
    private ViewStub _mmsLayoutViewStub;
    private ViewStub _mmsForFilesViewStub;
    private ViewStub _mmsForContactsViewStub;
    private ViewStub _mmsAudioLayoutViewStub;
    private RelativeLayout _dateAndVLayout;
    private IChatItemClick _clickInterface;
    private RelativeLayout _avatarWraper;
    private RelativeLayout _innerMainLayout;
    private LinearLayout _bubbleFinalBG;
    private TextView _labelText;
    private TextView _mmsBodyText;
    private ThumbnailImageView _imageView;
    /**
     * Holds the request last issued by startDownloading; results come back through onSuccess and
     * onFailure because this row is passed as the callback.
     */
    private TMRequest _downloadMultimediaRequest;
    /**
     * Built on first use with the view ids of whichever attachment layout needs it first (files or
     * contact card). It is kept across calls until unBind finishes it and sets it to null.
     */
    private TMDownloadProgressBar tmDownloadProgressBar;
    private View _mmsView;
    private LinearLayout _buttonsLinearLayout;
    /**
     * Remaining-lifetime text that isMsgTTLed fills in and bind then writes into the ttl_time
     * view.
     */
    private String _ttlTime;
    private TextView _callDuration;
    private LinearLayout _callAgainCallBackLayout;
    private TextView _callAgainText;

    private LinearLayout _sentAndDateWrap;
    private LinearLayout _webRtcLabel;

    /**
     * inflateMmsView compares whole kilobytes against the KB form (2 * 1024 = 2048). The MB form
     * is compared in inflateAudioView after the size has been converted to megabytes.
     */
    private final int SIZE_FOR_AUTO_DOWNLOAD_IN_MB = 2;
    private final int SIZE_FOR_AUTO_DOWNLOAD_IN_KB = SIZE_FOR_AUTO_DOWNLOAD_IN_MB * 1024;
    private boolean _avatarAlreadySet = false;

    public ChatListItemBase(Context context) {
        super(context);
    }

    /**
     * Constructor used by layout inflation; every view field stays null until onFinishInflate
     * runs.
     */
    public ChatListItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Looks up the fixed child views once. Views inside the attachment stubs exist only after
        // a ViewStub has been made visible, so they are fetched with findViewById each time they
        // are needed instead of being cached here.
        super.onFinishInflate();
        _messageText = (LinkifiedTextView) findViewById(R.id.message_text);
        // Registers the row with the text view so that a long press on the text reaches
        // onMessageLongClick and starts selection just like a long press on the bubble.
        _messageText.setMessageInterface(this);
        _senderName = (TextView) findViewById(R.id.sender_name);
        _dateSeperator = (TextView) findViewById(R.id.section_date);
        _messageDate = (TextView) findViewById(R.id.sentDateTV);
        _sentStatus = (ImageView) findViewById(R.id.read_status_indocator);
        _sentStatusText = (TextView) findViewById(R.id.status_text);
        _sentAndDateWrap = (LinearLayout) findViewById(R.id.dateAndVWrap);
        _dateAndVLayout = (RelativeLayout) findViewById(R.id.dateAndV);
        _avatar = (ImageView) findViewById(R.id.avatar);
        _avatarWraper = (RelativeLayout) findViewById(R.id.avatarOuterLayout);
        _chatBubbleLayout = (LinearLayout) findViewById(R.id.chat_bubble_layout);
        _unreadSeperator = (TextView) findViewById(R.id.unread_seperator);
        _unreadLayout = (RelativeLayout) findViewById(R.id.unread_indicator_layout);
        _senderInitials = (TextView) findViewById(R.id.senderInitials);
        _mmsLayoutViewStub = (ViewStub) findViewById(R.id.mms_layout_view_stub);
        _mmsForFilesViewStub = (ViewStub) findViewById(R.id.document_layout__ip_item_view_stub);
        _mmsForContactsViewStub = (ViewStub) findViewById(R.id.contact_layout__ip_item_view_stub);
        _mmsAudioLayoutViewStub = (ViewStub) findViewById(R.id.mms_audio_layout_view_stub);
        _buttonsLinearLayout = (LinearLayout) findViewById(R.id.buttons_layout_chat_list_item_base);
        _innerMainLayout = (RelativeLayout) findViewById(R.id.inner_main_item_layout);
        _bubbleFinalBG = (LinearLayout) findViewById(R.id.chat_bubble_overlay);
        _labelText = (TextView) findViewById(R.id.label_text);
        _callDuration = (TextView) findViewById(R.id.call_duration);
        _callAgainCallBackLayout = (LinearLayout) findViewById(R.id.callAgainCallBackLayout);
        _callAgainText = (TextView) findViewById(R.id.callAgainTextView);

        _webRtcLabel = (LinearLayout) findViewById(R.id.webrtc_label);
    }

    /**
     * Reads the message's configuration row to decide whether to show a lifetime countdown. It
     * returns false when no row exists or the row is marked expired, and true otherwise. As a side
     * effect it leaves the countdown text in _ttlTime for bind to show.
     */
    public boolean isMsgTTLed() {
        long msgId = _messageItem.mMsgId;
        // Non-SMS messages are looked up under the negated id, so MMS id 42 is queried as
        // message_id = -42.
        if (!_messageItem.isSms()) msgId *= -1;
        String selection = "message_id = " + msgId;
        String[] projection = new String[]{
                "ttd_date",
                "is_expired"
        };

        Cursor c = SqliteWrapper.query(getContext(), getContext().getContentResolver(),
                TMContentProvider.MESSAGE_CONF_CONTENT_URI, projection,
                selection, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                long is_expired = c.getLong(c.getColumnIndex("is_expired"));
                // An expired row returns false before any text is built, so bind hides the
                // countdown and shows the lock star instead.
                if (is_expired == 1) {
                    c.close();
                    return false;
                }
                // Remaining time is ttd_date minus the server clock in milliseconds. For example,
                // 77 hours left gives days = 3.2 and the days text with 3. 30 hours gives 1.25
                // days, which hits the one-day text. 90 minutes gives hour = 1 and the one-hour
                // text. 5 minutes gives the minutes text with 5. A ttd_date already in the past
                // gives a negative min, which lands in the last branch.
                long current_time = ServerTimeManager.get(getContext()).getAsyncServerTime();
                long verion_ttd = c.getLong(c.getColumnIndex("ttd_date"));
                long time_left = verion_ttd - current_time;
                long min = time_left / (60 * 1000);
                long hour = time_left / (60 * 60 * 1000);
                double days = hour / 24.0;
                if (days >= 2) {
                    _ttlTime = getContext().getString(R.string.ttl_days_left, (int) days);
                } else if (hour >= 24 && hour < 48) {
                    _ttlTime = getContext().getString(R.string.ttl_one_day_left);
                } else if (hour >= 2 && hour < 24) {
                    _ttlTime = getContext().getString(R.string.ttl_hours_left, (int) hour);
                } else if (hour >= 1 && hour < 2) {
                    _ttlTime = getContext().getString(R.string.ttl_one_hour_left);
                } else if (min >= 1 && min < 60) {
                    if ((int) min > 1) {
                        _ttlTime = getContext().getString(R.string.ttl_minutes_left, (int) min);
                    } else {
                        _ttlTime = getContext().getString(R.string.ttl_one_minute_left);
                    }
                } else if (min < 1) {
                    _ttlTime = getContext().getString(R.string.ttl_less_than_minute);
                }
                // Any row that is not expired returns true, including one whose ttd_date has
                // passed.
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    /**
     * Fills the row for msgItem. showDate and numOfUnread come from the caller. previousMessage
     * and previousMsgItem describe the row above and drive the short-bubble and group-avatar
     * choices. mContext is stored here, while the rest of the class uses getContext().
     */
    public void bind(Context context, MessageItem msgItem, boolean showDate, int numOfUnread, String searchString, Boolean previousMessage, MessageItem previousMsgItem) {
        mContext = context;

        if (_messageItem != null) {
            // Detaches this row from the progress of the message it showed before, so a recycled
            // row stops receiving setMax/setProgress calls for a message it no longer displays.
            TMProgress progress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (progress != null) {
                progress.registerObserver(null);
            }
        }

        _messageItem = msgItem;
        _previousMessageFromMe = previousMessage;

        // The time under the bubble comes from the corrected timestamp, while the day separator
        // below uses the flavor-adjusted standard timestamp.
        String displayDate = getDisplayDate(msgItem.getCorrectedTimestamp(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
        _messageDate.setText(displayDate);

        // The unread banner is hidden first, and only the incoming branch of setBubbleUI turns it
        // back on.
        _unreadLayout.setVisibility(View.GONE);

        if (showDate) {
            _dateSeperator.setVisibility(View.VISIBLE);
            Calendar cal1 = Calendar.getInstance();
            long timeStamp = AndroidFlavorUtils.getStandardTimeStamp(_messageItem.getTimeStamp(), _messageItem.isSms());
            cal1.setTimeInMillis(timeStamp);

            Calendar todayCal = Calendar.getInstance();
            // The separator shows the "today" string for the current day, a date without year for
            // earlier days of the current year, and a date with year otherwise.
            if (DateUtils.isSameDay(cal1, todayCal)) {
                _dateSeperator.setText(R.string.today);
            } else {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timeStamp);
                int messageYear = c.get(Calendar.YEAR);

                c.setTimeInMillis(System.currentTimeMillis());
                int currentYear = c.get(Calendar.YEAR);

                int flags;

                if (currentYear == messageYear) {
                    flags = android.text.format.DateUtils.FORMAT_SHOW_DATE;
                } else {
                    flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR;
                }
                String timestamp = getDisplayDate(timeStamp, flags);
                _dateSeperator.setText(timestamp);
            }
        } else {
            _dateSeperator.setVisibility(View.GONE);
        }

        if (msgItem.isIPMessage()) {

        }

        // Click and long-click listeners are reset on every bind because setBubbleUI sets both to
        // null for broadcast labels. Setting them before setBubbleUI lets a label still clear
        // them, while a recycled row gets them back.
        setLongClickable(true);
        setOnLongClickListener(getOnLongClickListener());
        setOnClickListener(_onClickListener);
        setBubbleUI(msgItem, searchString, numOfUnread, previousMessage, previousMsgItem);

        if (msgItem.isBroadcastLabel()) {

        }

        if (!msgItem.isSms()) {
            // Audio attachments get the audio player layout and every other non-SMS item the
            // generic attachment layout. A NullPointerException while inflating, for instance from
            // a missing cached IPMsgItem, is logged and the row is left without attachment UI.
            if (msgItem.mAttachmentType == WorkingMessage.AUDIO) {
                try {
                    inflateAudioView();
                } catch (NullPointerException ex) {
                    Log.e(TAG, "infalteAudioView: ", ex);
                }

            } else {
                try {
                    inflateMmsView();
                } catch (NullPointerException ex) {
                    Log.e(TAG, "inflateMmsView: ", ex);
                }
            }
        } else {
            // SMS rows hide every attachment stub and the button bar so that a recycled row does
            // not keep the previous message's attachment.
            _mmsLayoutViewStub.setVisibility(View.GONE);
            _mmsAudioLayoutViewStub.setVisibility(View.GONE);
            _mmsForFilesViewStub.setVisibility(View.GONE);
            _mmsForContactsViewStub.setVisibility(View.GONE);
            _buttonsLinearLayout.setVisibility(View.GONE);
        }

        LinearLayout ttlView = (LinearLayout) findViewById(R.id.ttl_view);
        ImageView star = (ImageView) findViewById(R.id.stared);

        // isMsgTTLed must run before _ttlTime is read just below. When it returns true, the date
        // row's children are removed and re-added in a side-dependent order.
        if (isMsgTTLed()) {
            TextView ttlTime = (TextView) findViewById(R.id.ttl_time);
            ttlView.setVisibility(VISIBLE);
            ttlTime.setText(_ttlTime);
            // Outgoing: countdown first, then the date and ticks, with no clock icon, black text
            // and 8dp right padding. Incoming: date first, then the countdown with the clock icon
            // in red. The star is re-added but hidden in both, so a message with a countdown never
            // shows the lock star.
            if (msgItem.isSentFromMe()) {
                findViewById(R.id.clock_icon).setVisibility(View.GONE);
                ttlTime.setTextColor(Color.BLACK);
                _sentAndDateWrap.removeAllViews();
                _sentAndDateWrap.addView(ttlView);
                ttlTime.setPadding(0, 0, (int) (CommonUtils.convertDpToPixel(8, getContext())), 0);
                _sentAndDateWrap.addView(_dateAndVLayout);
                _sentAndDateWrap.addView(star);
                star.setVisibility(View.GONE);
            } else {
                findViewById(R.id.clock_icon).setVisibility(View.VISIBLE);
                ttlTime.setTextColor(Color.RED);
                _sentAndDateWrap.removeAllViews();
                ttlTime.setPadding(0, 0, 0, 0);
                _sentAndDateWrap.addView(_dateAndVLayout);
                _sentAndDateWrap.addView(ttlView);
                _sentAndDateWrap.addView(star);
                star.setVisibility(View.GONE);
            }
            // The result is stored on the item so that later users of the MessageItem see the same
            // TTL decision this row made.
            msgItem.setIsTTLed(true);
        } else {
            ttlView.setVisibility(GONE);
            msgItem.setIsTTLed(false);
            // Without a countdown, the star shows exactly when the message is locked.
            star.setVisibility(msgItem.mLocked ? VISIBLE : View.GONE);
        }
    }

    /**
     * Case-insensitive substring test of the body. An empty body or empty search string gives
     * false; for example, body "Hello" with search "ELL" gives true.
     */
    public boolean isMsgSearch(MessageItem msgItm, String searchString) {
        String msg = msgItm.getmBody();
        boolean isSearched = false;

        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(searchString)) {
            msg = msg.toLowerCase();
            String search = searchString.toLowerCase();
            if (msg.contains(search)) {
                isSearched = true;
            }
        }
        return isSearched;
    }

    private String getDisplayDate(long milis, int flags) {
        // Formatting follows the device locale and the 12/24-hour setting through the framework
        // date formatter; flags choose time, date or date with year.
        String time = android.text.format.DateUtils.formatDateTime(getContext(), milis, flags);
        return time;
    }

    /**
     * Releases what a bind acquired: the shared audio player's link to this message and the
     * download progress bar. A later bind then starts clean.
     */
    public void unBind() {
        if (_messageItem != null) {
            if (_messageItem.isIPMessage()) {
                if (_messageItem.mAttachmentType == WorkingMessage.AUDIO) {
                    // The global player is unregistered only when it is tied to this message id,
                    // so unbinding other rows leaves a playing clip alone.
                    if (TmAudioMediaPlayer.isThisViewNeedRegister(null, _messageItem.getMessageId())) {
                        TmAudioMediaPlayer.getInstance().unRegister();
                    }
                }
            }
        }
        if (tmDownloadProgressBar != null) {
            // The bar is finished and dropped, so the next attachment layout builds a new one with
            // its own view ids.
            tmDownloadProgressBar.finishProgress();
            tmDownloadProgressBar = null;
        }
    }

    public MessageItem getMessageItem() {
        return _messageItem;
    }

    /**
     * Chooses the resting bubble drawable. Outgoing and incoming bubbles use the short "_s"
     * variant when the body matches the search or when the row above is from the same side. For
     * incoming rows, newSenderIncoming switches back to the full balloon. Broadcast and WebRTC
     * labels get bubble_label.
     */
    public void setBackgroundId(MessageItem msgItem, String searcString, Boolean previousMessageFromMe, boolean newSenderIncoming) {
        if (msgItem.isSentFromMe() && !msgItem.isBroadcastLabel() && !msgItem.isWebRtcLabel()) {

            if (msgItem.isMsgSearch(searcString)) {
                backGroundId = R.drawable.balloon_blue_s;
            } else {
                backGroundId = R.drawable.balloon_blue;
            }

            // A null previousMessageFromMe leaves the search-based choice in place; only an
            // explicit true switches an outgoing bubble to the short variant.
            if (previousMessageFromMe != null && previousMessageFromMe)
                backGroundId = R.drawable.balloon_blue_s;
        } else if (!msgItem.isSentFromMe() && !msgItem.isBroadcastLabel() && !msgItem.isWebRtcLabel()) {
            if (msgItem.isMsgSearch(searcString)) {
                backGroundId = R.drawable.balloon_white_s;
            } else {
                backGroundId = R.drawable.balloon_white;
            }

            if (previousMessageFromMe != null && !previousMessageFromMe)
                backGroundId = R.drawable.balloon_white_s;

            // Example: an incoming group message under another incoming message picks
            // balloon_white_s from the line above. If the sender differs, it is set back to
            // balloon_white so that the new sender starts a full bubble.
            if (newSenderIncoming)
                backGroundId = R.drawable.balloon_white;

        } else {
            backGroundId = R.drawable.bubble_label;
        }
    }

    /**
     * Lays out the bubble for msgItem in one of four modes: outgoing, incoming, broadcast label or
     * WebRTC label. It sets background, selection look, text direction, status, avatar, alignment
     * and margins, and finally lets WebRtcHelper adjust the row.
     */
    public void setBubbleUI(MessageItem msgItem, String searcString, int numOfUnread, Boolean previousMessageFromMe, MessageItem previousMsgItem) {
        RelativeLayout.LayoutParams params;
        long id = msgItem.getMessageId();

        boolean newGroupMessageSender = false;
        // A new group sender is flagged only when both items and both addresses are present and
        // the addresses differ; any missing value leaves it false.
        if (msgItem != null && previousMsgItem != null)
            if (msgItem.getAddress() != null && previousMsgItem.getAddress() != null) {

                if (msgItem.isGroupMessage() && !msgItem.getAddress().equals(previousMsgItem.getAddress())) {
                    newGroupMessageSender = true;
                } else {
                    newGroupMessageSender = false;
                }
            }

        setBackgroundId(msgItem, searcString, previousMessageFromMe, newGroupMessageSender);

        // Selection is looked up by message type together with id, because an SMS and an MMS can
        // share a numeric id.
        if (_clickInterface != null && _clickInterface.getSelectedItems().contains(msgItem.mType, id)) {
            setSelectedView(true, msgItem, previousMessageFromMe);
        } else {
            setSelectedView(false, msgItem, previousMessageFromMe);
        }

        int px1 = CommonUtils.getInstance(getContext()).dpToPx(1, getContext());
        setPadding(0, px1, 0, px1);
        _innerMainLayout.setPadding(0, 0, 0, 0);

        // Text gravity follows the body's detected direction, so right-to-left text hugs the right
        // edge of the bubble and left-to-right text the left edge.
        if(!TextUtils.isEmpty(msgItem.getmBody()) && !msgItem.isWebRtcLabel()) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (BidiFormatter.getInstance().isRtl(msgItem.getmBody())) {
                lp.gravity= Gravity.RIGHT;
            }else {
                lp.gravity= Gravity.LEFT;
            }

            _messageText.setLayoutParams(lp);
        }

        if(_clickInterface!=null) {
            // The text view receives the hosting activity, cast to MessageListActionsActivity, so
            // the calling activity has to be of that type whenever a click interface is set.
            _messageText.setActivity((MessageListActionsActivity) _clickInterface.getCallingActivity());
        }

        if (msgItem.isSentFromMe() && !msgItem.isBroadcastLabel() && !msgItem.isWebRtcLabel()) {

            // An empty body hides the text view. IP location messages also keep it hidden but
            // still get their text set.
            if(TextUtils.isEmpty(msgItem.getmBody())) {
                _messageText.setVisibility(View.GONE);
            } else {
                if(msgItem.isIPMessage() && CommonUtils.isLocationMessage(msgItem.getMsgBody())) {
                    _messageText.setVisibility(View.GONE);
                }else {
                    _messageText.setVisibility(View.VISIBLE);
                }
                _messageText.setText(msgItem.getmBody());
            }
            setStatusIndicator(msgItem);
            _avatar.setVisibility(View.GONE);
            _avatarWraper.setVisibility(View.GONE);
            _senderName.setVisibility(View.GONE);
            _dateAndVLayout.setVisibility(VISIBLE);
            _sentAndDateWrap.setVisibility(View.VISIBLE);
            _senderInitials.setVisibility(View.GONE);
            params = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();
            // Outgoing bubbles align right; addRule with 0 clears the left alignment a recycled
            // incoming row may have left. The margins work out to 63dp on the left and 9dp on the
            // right.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

            int pxR = CommonUtils.getInstance(getContext()).dpToPx(9, getContext());
            int pxL = CommonUtils.getInstance(getContext()).dpToPx(63, getContext());

            params.setMargins(pxL, 0, pxR, 0);
            _innerMainLayout.setLayoutParams(params);

            _dateAndVLayout.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) _dateAndVLayout.getLayoutParams();
            p.gravity = Gravity.RIGHT;
            _dateAndVLayout.setLayoutParams(p);
            LinearLayout.LayoutParams grav = (LinearLayout.LayoutParams) _sentAndDateWrap.getLayoutParams();
            grav.gravity = Gravity.RIGHT;
            _sentAndDateWrap.setLayoutParams(grav);
            _labelText.setVisibility(View.GONE);
        } else if (!msgItem.isSentFromMe() && !msgItem.isBroadcastLabel() && !msgItem.isWebRtcLabel()) {
            if(TextUtils.isEmpty(msgItem.getmBody())) {
                _messageText.setVisibility(View.GONE);
            } else {
                if(msgItem.isIPMessage() && CommonUtils.isLocationMessage(msgItem.getMsgBody())) {
                    _messageText.setVisibility(View.GONE);
                }else {
                    _messageText.setVisibility(View.VISIBLE);
                }
                _messageText.setText(msgItem.getmBody());
            }
            // A non-empty subject replaces the text set above with the localized subject label,
            // the subject and a newline before the body; otherwise the body is set again.
            String subject = msgItem.getmSubject();
            if (subject != null && !subject.equals("")) {
                _messageText.setText(getContext().getString(R.string.subject_) + " " + subject + "\n" + msgItem.getmBody());
            } else {
                _messageText.setText(msgItem.getmBody());
            }
            _dateAndVLayout.setVisibility(VISIBLE);
            _sentAndDateWrap.setVisibility(View.VISIBLE);

            if (msgItem.isGroupMessage()) {
                // A group message from the same sender as the row above makes the avatar INVISIBLE
                // rather than GONE. The space is kept, so consecutive bubbles from that sender
                // stay aligned.
                if (previousMsgItem != null && msgItem.getAddress().equals(previousMsgItem.getAddress())) {

                    _avatarWraper.setVisibility(View.INVISIBLE);
                    _avatar.setVisibility(View.INVISIBLE);
                    _senderName.setVisibility(View.GONE);

                    params = (RelativeLayout.LayoutParams) _avatarWraper.getLayoutParams();
                    params.setMargins((int) CommonUtils.convertDpToPixel(9, getContext()), 0, 0, 0);

                } else {
                    // The first message of a sender run shows avatar and name; the name is
                    // coloured from a hash of the contact name, and an extra 11dp top margin and
                    // 4dp top padding separate the run.
                    _avatar.setVisibility(View.VISIBLE);
                    _avatarWraper.setVisibility(View.VISIBLE);
                    _senderName.setVisibility(View.VISIBLE);
                    _senderName.setTextColor(getTextColor(msgItem));
                    _senderName.setText(msgItem.getmContact());
                    params = (RelativeLayout.LayoutParams) _avatarWraper.getLayoutParams();
                    params.setMargins((int) CommonUtils.convertDpToPixel(9, getContext()), (int) CommonUtils.convertDpToPixel(11, getContext()), 0, 0);
                    _innerMainLayout.setPadding(0, (int) CommonUtils.convertDpToPixel(4, getContext()), 0, 0);
                }
            } else {
                _avatar.setVisibility(View.GONE);
                _avatarWraper.setVisibility(View.GONE);
                _senderName.setVisibility(View.GONE);
            }
            _sentStatus.setVisibility(View.GONE);
            _sentStatusText.setVisibility(View.GONE);
            // The avatar image is resolved for every incoming row, even when the avatar is hidden
            // or invisible.
            setAvatarFromContact(msgItem);

            params = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();
            // Incoming bubbles align left with a 30dp right margin, the mirror of the outgoing
            // rules above.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            int px = CommonUtils.getInstance(getContext()).dpToPx(30, getContext());

            params.setMargins(0, 0, px, 0);
            _innerMainLayout.setLayoutParams(params);

            _dateAndVLayout.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) _dateAndVLayout.getLayoutParams();
            p.gravity = Gravity.LEFT;
            _dateAndVLayout.setLayoutParams(p);
            LinearLayout.LayoutParams grav = (LinearLayout.LayoutParams) _sentAndDateWrap.getLayoutParams();
            grav.gravity = Gravity.LEFT;
            _sentAndDateWrap.setLayoutParams(grav);

            // The unread banner appears only on incoming rows with a positive count. One message
            // uses the singular string, while for example 3 shows "3 " followed by the
            // unread-messages string and the banner requests focus.
            if (numOfUnread > 0) {
                _unreadLayout.setVisibility(View.VISIBLE);
                if (numOfUnread == 1) {
                    _unreadSeperator.setText(R.string.one_unread_message);
                } else {
                    _unreadSeperator.setText(numOfUnread + " " + getContext().getString(R.string.unread_messages));
                    _unreadSeperator.requestFocus();
                }
            } else {
                _unreadLayout.setVisibility(View.GONE);
            }
            _labelText.setVisibility(View.GONE);

        } else if (msgItem.isBroadcastLabel()) {
            _avatar.setVisibility(View.GONE);
            _avatarWraper.setVisibility(View.GONE);
            _senderName.setVisibility(View.GONE);
            _dateAndVLayout.setVisibility(View.GONE);
            _sentAndDateWrap.setVisibility(View.GONE);
            _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
            _messageText.setVisibility(GONE);
            _labelText.setText(msgItem.getmBody());
            _labelText.setVisibility(VISIBLE);
            setOnLongClickListener(null);
            setOnClickListener(null);
            _senderInitials.setVisibility(View.GONE);
            params = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            _innerMainLayout.setLayoutParams(params);

        } else if (msgItem.isWebRtcLabel()) {
            // A WebRTC call label hides everything normally shown and stretches across the row;
            // WebRtcHelper fills in the row afterwards.
            _avatar.setVisibility(View.GONE);
            _avatarWraper.setVisibility(View.GONE);
            _senderName.setVisibility(View.GONE);
            _dateAndVLayout.setVisibility(View.GONE);
            _sentAndDateWrap.setVisibility(View.GONE);
            _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
            _messageText.setVisibility(GONE);
            _labelText.setVisibility(View.GONE);
            _senderInitials.setVisibility(View.GONE);
            params = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            _innerMainLayout.setLayoutParams(params);

        }

        String displayDate = getDisplayDate(msgItem.getCorrectedTimestamp(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
        // Called for every item type with the activity, or null when no click interface is set.
        // After bind, msgItem and _messageItem are the same object.
        WebRtcHelper.updateWebRtcChatListItem(_clickInterface != null ? _clickInterface.getCallingActivity() : null,
                msgItem, _messageItem, _webRtcLabel, _innerMainLayout, displayDate);

    }

    public static boolean isFailedMessage(MessageItem msgItem) {
        // An MMS counts as failed from error type 10 upward, an SMS when it is in the failed box (5)
        boolean isMmsFailure = msgItem.isMms() && msgItem.mErrorType >= 10;

        boolean isSmsFailure = msgItem.isSms() && (msgItem.mBoxId == 5);
        return (isMmsFailure || isSmsFailure);
    }

    protected ColorStateList getTextColor(MessageItem msgItem) {
        // The colour comes from a hash of the contact name, so a given sender gets the same colour
        // on every row.
        return CommonUtils.getInstance(getContext()).getContactColorHashBased(getContext(), msgItem.getmContact());
    }


    /**
     * Maps the message to a status code and shows the matching icon and label. Broadcasts outside
     * groups show as sent and WebRTC labels hide both views. Non-IP messages become failed,
     * pending or a plain SMS/MMS icon. IP messages take their read status, or failed/pending when
     * that is below 1.
     */
    public void setStatusIndicator(MessageItem msgItem) {

        int statusType;

        if ((msgItem.isBroadcastMessage() || msgItem.isBroadcastMultimedia()) && !msgItem.isGroupMessage()) {
            statusType = STATUS_SENT;
        } else if (msgItem.isWebRtcLabel()) {
            statusType = STATUS_WEBRTC_CALL_LABEL;
        } else {
            if (!msgItem.isIPMessage()) {
                final int boxId = msgItem.getBoxId();
                // The message could be a failure if it have both outgoing message and an error type.
                if (msgItem.isOutgoingMessage() && isFailedMessage(msgItem)) {
                    // Failure is checked before the box id, so an outgoing message that failed
                    // shows as failed even while its box still says pending.
                    statusType = STATUS_FAILED;
                } else if (boxId == 4 || boxId == 6) {
                    // outbox or queued
                    statusType = STATUS_PENDING;
                } else {
                    if (msgItem.isMms()) {
                        statusType = STATUS_SENT_MMS;
                    } else {
                        statusType = STATUS_SENT_SMS;
                    }
                }
            } else {
                // Check if we have statues for Message
                statusType = msgItem.getTmReadStatus();

                // Example: an IP message with read status 0 that isFailedMessage rejects shows the
                // pending icon and text.
                if (statusType < 1) {
                    // If the message is failed
                    if (isFailedMessage(msgItem)) {
                        statusType = STATUS_FAILED;
                    } else {
                        statusType = STATUS_PENDING;
                    }

                }
            }

        }

        switch (statusType) {
            case STATUS_SENT:
                _sentStatus.setImageResource(R.drawable.statuses_chatstatusessent);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.sent);
                break;
            case STATUS_DELIVERED:
                _sentStatus.setImageResource(R.drawable.statuses_chatstatusesdelivered);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.delivered);
                break;
            case STATUS_READ:
                _sentStatus.setImageResource(R.drawable.statuses_chatread);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.read);
                break;
            case STATUS_FAILED:
                _sentStatus.setImageResource(R.drawable.statuses_chatstatusesfailed);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.failed);
                break;
            case STATUS_PENDING:
                _sentStatus.setImageResource(R.drawable.statuses_chatstatusessending);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.pending);
                break;
            // Plain SMS and MMS statuses show only an icon, with no status text.
            case STATUS_SENT_SMS:
                _sentStatus.setImageResource(R.drawable.statuses_chatstatusessms);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.GONE);
                break;
            case STATUS_SENT_MMS:
                _sentStatus.setImageResource(R.drawable.mms);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.GONE);
                break;

            default:
                _sentStatus.setVisibility(View.GONE);
                _sentStatusText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public OnLongClickListener getOnLongClickListener() {
        // Long press enters selection mode when nothing is selected: it toggles this row, gives
        // haptic feedback if the toggle succeeded, and reports the new count to
        // ComposeMessageActivity. While a selection already exists, the press is consumed and
        // changes nothing.
        return new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (_clickInterface != null && _clickInterface.getSelectedItems().size() <= 0) {
                    if (_clickInterface.toggleItem(ChatListItemBase.this)) {
                        setHapticFeedbackEnabled(true);
                        performHapticFeedback(2);
                    }
                    ((ComposeMessageActivity) _clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
                }
                return true;
            }
        };
    }

    /**
     * Tap handler for the row. It hides the soft keyboard, and while selection mode is active it
     * toggles this row and updates the count; outside selection mode a tap on the bubble itself
     * does nothing else.
     */
    private OnClickListener _onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_clickInterface != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        _clickInterface.getCallingActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                View view = _clickInterface.getCallingActivity().getCurrentFocus();
                if (view != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (_clickInterface.getSelectedItems().size() != 0) {
                    _clickInterface.toggleItem(ChatListItemBase.this);
                    ((ComposeMessageActivity) _clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
                }
            }
        }
    };

    public void setClickInterface(IChatItemClick chatItemClickInterface) {
        _clickInterface = chatItemClickInterface;
    }

    private static final int AVATAR_SMALL_HEIGHT_WIDTH = 50;
    private static final int AVATAR_LARGE_HEIGHT_WIDTH = 80;

    /**
     * Fills the avatar for an incoming row. A contact in the database without a photo gets
     * initials over a hash-coloured circle, and one with a photo gets the photo. Otherwise the app
     * logo is used for a system thread and the unknown-contact image for everyone else. A click on
     * the avatar opens the contact info window.
     */
    public void setAvatarFromContact(final MessageItem msgItem) {

        CommonUtils.getInstance(getContext()).ScaleImageViewParams(_avatar, getContext(), 37);

        String address = msgItem.getmAddress();

        Contact contact = null;
        Drawable avatar = null;
        boolean existsInDb = false;
        // Contact.get is skipped for an empty address, leaving contact null and sending the row to
        // the unknown-contact image.
        if (!TextUtils.isEmpty(address)) {
            contact = Contact.get(address, true);
        }

        if (contact != null) {
            existsInDb = contact.existsInDatabase();

            avatar = contact.getAvatar(null);
            if (avatar == null) {
                // If no avatar is cached, the contact's avatar is refreshed once and read again
                // before the code falls back to initials.
                Contact.updateContactAvatar(contact);
                avatar = contact.getAvatar(null);
            }
            contact.getParticipantPersonId();
        }

        if (existsInDb && avatar == null) {
            _senderInitials.setVisibility(View.VISIBLE);
            String senderInitials = CommonUtils.getInstance(getContext()).getTwoLettersName(msgItem.getmContact());
            _senderInitials.setText(senderInitials);
            int avatarRes = CommonUtils.getInstance(getContext()).getComposeCircleHashBased(msgItem.getmContact());
            _avatar.setImageResource(avatarRes);
        } else if (existsInDb && avatar != null) {

            _avatar.setImageDrawable(avatar);
            _senderInitials.setVisibility(View.GONE);
        } else {
            if (contact != null && CommonUtils.getInstance(getContext()).isSystemThread(contact.getName(), getContext())) {
                _avatar.setImageResource(R.drawable.ic_actionbarlogo);
                _senderInitials.setVisibility(View.GONE);
            } else {
                Drawable d = getResources().getDrawable(R.drawable.ab_unknown_contact);
                _senderInitials.setVisibility(View.GONE);
                _avatar.setImageDrawable(d);
            }
        }

        _avatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The contact is fetched again by address when tapped, so the window reflects the
                // contact as it is at click time.
                Contact contact = Contact.get(msgItem.getmAddress(), true);
                if (contact != null) {
                    CommonUtils.startContactInfoWindow(getContext(), contact, contact.existsInDatabase());
                }
            }
        });
    }

    @Override
    public void setImage(String name, Bitmap bitmap) {
        ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
        if (name == null) {
            for (int i = 0; i < _messageItem.mSlideshow.size(); i++) {
                ImageModel imageModel = _messageItem.mSlideshow.get(i).getImage();
                if (imageModel != null) {
                    iv.setImageBitmap(imageModel.getBitmap());
                    break;
                }
            }
        } else {
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture);
            }
            Bitmap b = Bitmap.createBitmap(bitmap);
            iv.setImageBitmap(b);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setVisibility(VISIBLE);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_clickInterface != null) {
                        InputMethodManager inputManager = (InputMethodManager)
                                _clickInterface.getCallingActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        View view = _clickInterface.getCallingActivity().getCurrentFocus();
                        if (view != null) {
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                        // Outside selection mode a tap opens the attachment; during selection it
                        // toggles the row like a tap on the bubble does.
                        if (_clickInterface.getSelectedItems().size() == 0) {
                            onclickMultimedia();
                        } else {
                            _clickInterface.toggleItem(ChatListItemBase.this);
                            ((ComposeMessageActivity) _clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
                        }
                    }
                }

            });
            iv.setOnLongClickListener(getOnLongClickListener());

        }
    }

    /**
     * Opens the bound message's attachment. For IP messages, a location body starts
     * LocationActivity with the parsed coordinates and anything else goes to
     * MessageUtils.showMultiMedia. For MMS, the storage read permission must already be granted;
     * otherwise permissions are requested and nothing opens until the next tap.
     */
    protected void onclickMultimedia() {
        if (_messageItem.isIPMessage()) {
            IPMsgItem item = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
            if (item.body != null && CommonUtils.isLocationMessage(item.body)) {
                String[] latlon = CommonUtils.getLatLonCordinetsFromLocationString(item.body);
                Intent intent = new Intent(getContext(), LocationActivity.class);
                // The location string is split into latitude at index 0 and longitude at index 1;
                // parseDouble throws NumberFormatException if either part is not a number.
                intent.putExtra("Latitude", Double.parseDouble(latlon[0]));
                intent.putExtra("Longitude", Double.parseDouble(latlon[1]));
                getContext().startActivity(intent);
            } else {
                MessageUtils.showMultiMedia(getContext(), item.attachmentUri, item.contentType);
            }
        } else {

            if (!(CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
                handlePermissions();
            } else {
                MessageUtils.viewMmsMessageAttachment(getContext(),
                        _messageItem.getmMessageUri(), _messageItem.mSlideshow);
            }

        }

    }

    /**
     * Collects whichever of the external-storage read and write permissions are missing and
     * requests them together through the calling activity, so _clickInterface must be set by then.
     */
    private void handlePermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (!(CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!(CommonUtils.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // 959 is the request code the activity receives back in its permission-result
            // callback.
            ActivityCompat.requestPermissions(_clickInterface.getCallingActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 959);
        }
    }

    /**
     * Formats the cached IP attachment size, given in bytes, as KB or MB. Bytes are truncated to
     * whole kilobytes first. For example, "512000" becomes "500 KB" and "3670016" becomes 3584 KB,
     * which exceeds 1024 and prints "3.5 MB". A missing item or size returns an empty string.
     */
    public String getSizeOfMultimedia() {
        IPMsgItem ipMsg = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
        String s = "";
        if (ipMsg != null && ipMsg.size != null && !ipMsg.size.equals("")) {
            String kbmb = "KB";
            double size = (int) (Double.parseDouble(ipMsg.size) / 1024);
            if (size > 1024) {
                kbmb = "MB";
                size = size / 1024;
                s = new DecimalFormat("##.##").format(size) + " " + kbmb;
            } else {
                s = (int) size + " " + kbmb;
            }
        }
        return s;
    }

    /**
     * Swaps the bound item without re-rendering, detaching the old item's progress observer first
     * exactly as bind does.
     */
    public void setMessageItem(MessageItem item) {
        if (_messageItem != null) {
            TMProgress progress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (progress != null)
                progress.registerObserver(null);
        }
        _messageItem = item;
    }

    /**
     * Shows the generic attachment layout and then specialises it. Incoming MMS in box 1 that is
     * not downloaded gets download controls, document or contact cards, a size label and possibly
     * an automatic download. Everything else gets the content itself: images, video previews,
     * audio, document or contact cards, or the MMS slideshow presenter.
     */
    public void inflateMmsView() {
        // Making the stub visible inflates its layout on first use, which is why this comes before
        // the findViewById calls for multimedia_play_video and the other attachment views below.
        _mmsLayoutViewStub.setVisibility(View.VISIBLE);
        _mmsForFilesViewStub.setVisibility(View.GONE);
        _mmsAudioLayoutViewStub.setVisibility(View.GONE);
        _mmsForContactsViewStub.setVisibility(View.GONE);
        _buttonsLinearLayout.setVisibility(View.GONE);
        ImageView downloadButton = (ImageView) findViewById(R.id.multimedia_play_video);

        boolean isDocumentFile = false;
        int type = 0;
        IPMsgItem ipMsg = null;
        boolean isVCARDFile = false;

        downloadButton.setVisibility(GONE);
        findViewById(R.id.video_data_text).setVisibility(GONE);
        if (_messageItem.isIPMessage()) {
            // The IP attachment type is read from the cached IPMsgItem; a missing cache entry
            // throws here, which bind catches. For non-IP items the type stays 0 and both flags
            // stay false.
            ipMsg = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());

            type = ipMsg.attachmentType;
            if (type == WorkingMessage.TEXT_FILE ||
                    type == WorkingMessage.APPLICATION ||
                    type == WorkingMessage.DOC_FILE ||
                    type == WorkingMessage.EXCEL_FILE ||
                    type == WorkingMessage.PPT_FILE ||
                    type == WorkingMessage.PDF_FILE) {
                isDocumentFile = true;
            } else {
                isDocumentFile = false;
            }

            if (type == WorkingMessage.VCARD) {
                isVCARDFile = true;
            } else {
                isVCARDFile = false;
            }
        }

        // Download controls apply to MMS in box 1 whose status is not "already downloaded" and
        // which isDownloaded() does not report as downloaded; all other items take the else branch
        // that shows content.
        if (_messageItem.isMms() &&
                _messageItem.getBoxId() == 1 &&
                _messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_ALREADY_DOWNLOAD
                && !_messageItem.isDownloaded()) {
            // The spinner replaces the download button when the item is marked as downloading or
            // DownloadManager reports state 129 for its URI.
            if (_messageItem.mMessageStatus == IPMultimedia.MESSAGE_INCOMING_DOWNLOADING ||
                    DownloadManager.getInstance().getState(_messageItem.getmMessageUri()) == 129) {
                findViewById(R.id.download_multimedia_view).setVisibility(View.GONE);
                findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.download_multimedia_view).setVisibility(View.VISIBLE);
                findViewById(R.id.download_progress).setVisibility(View.GONE);
            }
            ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
            iv.setImageResource(R.color.transparent);

            // The download button switches to the spinner at once. It then fetches IP messages
            // through startDownloading and plain MMS by starting TransactionService with the
            // message URI and type 1.
            findViewById(R.id.download_multimedia_view).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.download_multimedia_view).setVisibility(View.GONE);
                    if (_messageItem.isIPMessage()) {
                        startDownloading();
                    } else {
                        Intent intent = new Intent(getContext(), TransactionService.class);
                        intent.putExtra("uri", _messageItem.getmMessageUri().toString());
                        intent.putExtra("type", 1);
                        getContext().startService(intent);
                    }
                }
            });
            TMProgress progress = null;
            // Only IP messages have a TMProgress to attach to the progress bar; for plain MMS it
            // stays null.
            if (_messageItem.isIPMessage()) {
                progress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            }

            // Each document type picks its icon and localized type label for the files card, and
            // VCARD builds the contact card. Other types, including 0 for non-IP items, add
            // nothing here.
            switch (type) {
                case WorkingMessage.TEXT_FILE:
                    int imageResource = R.drawable.file;
                    String documentType = getContext().getString(R.string.text_file_type_chat_list_item_base);
                    inflateMmsForFiles(imageResource, documentType);
                    break;
                case WorkingMessage.APPLICATION:
                    imageResource = R.drawable.file;
                    documentType = getContext().getString(R.string.application_type_chat_list_item_base);
                    inflateMmsForFiles(imageResource, documentType);
                    break;
                case WorkingMessage.DOC_FILE:
                    imageResource = R.drawable.word;
                    documentType = getContext().getString(R.string.word_type_chat_list_item_base);
                    inflateMmsForFiles(imageResource, documentType);
                    break;
                case WorkingMessage.PDF_FILE:
                    documentType = getContext().getString(R.string.pdf_file_type_chat_list_item_base);
                    imageResource = R.drawable.pdf;
                    inflateMmsForFiles(imageResource, documentType);
                    break;
                case WorkingMessage.EXCEL_FILE:
                    documentType = getContext().getString(R.string.excel_file_type_chat_list_item_base);
                    imageResource = R.drawable.exel;
                    inflateMmsForFiles(imageResource, documentType);
                    break;
                case WorkingMessage.PPT_FILE:
                    documentType = getContext().getString(R.string.ppt_file_type_chat_list_item_base);
                    imageResource = R.drawable.pp;
                    inflateMmsForFiles(imageResource, documentType);
                    break;
                case WorkingMessage.VCARD:
                    inflateVcardForFile(ipMsg.attachmentUri);
                    break;
                default:
                    break;

            }

            // Documents and vCards use different progress-bar, download and close view ids because
            // they live in different stub layouts.
            if (isDocumentFile) {
                createDownloadProgressBar(progress, R.id.download_progress_bar, R.id.downloadImage, R.id.ic_close);
            } else if (isVCARDFile) {
                createDownloadProgressBar(progress, R.id.download_progress_bar1, R.id.downloadImageButton, R.id.ic_closeButton);
            }

            TextView multimediaSize = (TextView) findViewById(R.id.multimedia_size);
            // Decides between automatic download and a manual download card. The size is reduced
            // to whole kilobytes. Below 2048 KB, and unless the user cancelled, an IP message that
            // is not already downloading starts downloading at once. Otherwise documents and
            // vCards show their card with a download button.
            if (ipMsg != null && ipMsg.size != null && !ipMsg.size.equals("")) {
                double size = (int) (Double.parseDouble(ipMsg.size) / 1024);
                // Example: a 1500 KB PDF downloads automatically, while a 5000 KB PDF shows the
                // files card and waits for a tap on its download image.
                if (size < SIZE_FOR_AUTO_DOWNLOAD_IN_KB && _messageItem.mMessageStatus != IPMultimedia.MESSAGE_CANCEL_DOWNLOADING) {
                    if (_messageItem.isIPMessage()) {
                        if (_messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_DOWNLOADING) {
                            findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                            findViewById(R.id.download_multimedia_view).setVisibility(View.GONE);
                            startDownloading();
                        }
                    }
                } else if (isDocumentFile) {
                    _mmsLayoutViewStub.setVisibility(View.GONE);
                    _mmsForFilesViewStub.setVisibility(View.VISIBLE);
                    _mmsAudioLayoutViewStub.setVisibility(View.GONE);
                    _mmsForContactsViewStub.setVisibility(View.GONE);
                    _buttonsLinearLayout.setVisibility(View.GONE);
                    ImageView downloadImageButton = (ImageView) findViewById(R.id.downloadImage);
                    downloadImageButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startDownloading();
                        }
                    });
                } else if (isVCARDFile) {

                    _mmsLayoutViewStub.setVisibility(View.GONE);
                    _mmsForFilesViewStub.setVisibility(View.GONE);
                    _mmsAudioLayoutViewStub.setVisibility(View.GONE);
                    _mmsForContactsViewStub.setVisibility(View.VISIBLE);
                    _buttonsLinearLayout.setVisibility(View.GONE);
                    ImageView downloadImageButton = (ImageView) findViewById(R.id.downloadImageButton);
                    downloadImageButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startDownloading();
                        }
                    });

                }
                // The same size label rule as getSizeOfMultimedia: 3584 KB shows "3.5 MB" and 700
                // KB shows "700 KB".
                String kbmb = "KB";
                if (size > 1024) {
                    kbmb = "MB";
                    size = size / 1024;
                    multimediaSize.setText(new DecimalFormat("##.##").format(size) + " " + kbmb);
                } else {
                    multimediaSize.setText((int) size + " " + kbmb);
                }
            }
        } else {
            // Content branch: the download button and spinner are hidden because nothing remains
            // to fetch here.
            findViewById(R.id.download_multimedia_view).setVisibility(View.GONE);
            findViewById(R.id.download_progress).setVisibility(View.GONE);

            // Outgoing items switch to the document or contact stub when the type calls for it,
            // give the image view 16dp top and 4dp bottom margins, and clear any image a recycled
            // row left behind.
            if (_messageItem.isSentFromMe()) {
                if (isDocumentFile) {
                    _mmsForFilesViewStub.setVisibility(View.VISIBLE);
                    _mmsLayoutViewStub.setVisibility(View.GONE);
                    _mmsForContactsViewStub.setVisibility(View.GONE);
                    _buttonsLinearLayout.setVisibility(View.GONE);
                }
                if (isVCARDFile) {
                    _mmsForFilesViewStub.setVisibility(View.GONE);
                    _mmsLayoutViewStub.setVisibility(View.GONE);
                    _mmsForContactsViewStub.setVisibility(View.VISIBLE);
                    _buttonsLinearLayout.setVisibility(View.GONE);
                }
                ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();

                int pxT = CommonUtils.getInstance(getContext()).dpToPx(16, getContext());
                int pxD = CommonUtils.getInstance(getContext()).dpToPx(4, getContext());


                params.setMargins(0, pxT, 0, pxD);
                iv.setLayoutParams(params);
                iv.setImageResource(0);
            }


            if (_messageItem.isIPMessage()) {

                // IP message text is capped at 206dp so it lines up with the attachment previews.
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        206, getContext().getResources().getDisplayMetrics());
                _messageText.setMaxWidth((int) px);
                Log.i("ChatListItemBase - IPMsgItem", "ipMsg =  " + ipMsg);
                switch (type) {
                    case WorkingMessage.TEXT:
                    case WorkingMessage.TEXT_EMAIL:
                        _mmsLayoutViewStub.setVisibility(View.GONE);
                        break;
                    case WorkingMessage.IMAGE:
                        // Image previews come from the per-message bitmap cache. On a miss they
                        // are decoded from the preview file when one exists, or else a thumbnail
                        // is built from the attachment; the result goes back into the cache either
                        // way.
                        Bitmap bitmap = CommonUtils.getInstance(getContext()).getPreviewBitmap(_messageItem.getMessageId());
                        if (bitmap == null) {
                            if(ipMsg.previewUri != null) {
                                String filePath = CommonUtils.getRealPathFromURI(IPMultimedia.getMultimediaUri(ipMsg.previewUri).toString());
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                bitmap = BitmapFactory.decodeFile(filePath, options);
                                CommonUtils.getInstance(getContext()).putPreviewBitmap(_messageItem.getMessageId(), bitmap);
                            }else {
                                bitmap = MultimediaData.createThumbnailBitmap(getContext(), 480, ipMsg.attachmentUri, null, false);
                                CommonUtils.getInstance(getContext()).putPreviewBitmap(_messageItem.getMessageId(), bitmap);
                            }
                        }
                        setImage("", bitmap);
                        break;
                    case WorkingMessage.VIDEO:
                        downloadButton.setImageResource(R.drawable.video_player);
                        // With no preview URI, the cached IPMsgItem is dropped and reloaded from
                        // the message URI, then stored again; the preview check below runs on the
                        // fresh copy.
                        if (ipMsg.previewUri == null) {
                            CommonUtils.getInstance(getContext()).removeIPMsgItem(_messageItem.getMessageId());
                            ipMsg = new IPMsgItem();
                            ipMsg.load(getContext(), _messageItem.getmMessageUri());
                            CommonUtils.getInstance(getContext()).putIPMsgItem(_messageItem.getMessageId(), ipMsg);

                        }
                        // Still no preview: a 100 by 100 thumbnail is made from the video itself.
                        // With a preview: the preview is shown with the play button and a label of
                        // duration and size, or size alone when no duration is found.
                        if (ipMsg.previewUri == null) {
                            createAndSetVideo("", IPMultimedia.getMultimediaUri(ipMsg.attachmentUri));
                        } else {
                            setVideoPreview(getContext(), "", IPMultimedia.getMultimediaUri(ipMsg.previewUri));
                            downloadButton.setVisibility(View.VISIBLE);
                            findViewById(R.id.video_data_text).setVisibility(View.VISIBLE);
                            IPMsgItem item = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                            String length = MessageUtils.getMultimediaLength(getContext(), item.attachmentUri, item.contentType, true);
                            if(length == null) {
                                ((TextView) findViewById(R.id.video_data_text)).setText(getSizeOfMultimedia());
                            }else {
                                ((TextView) findViewById(R.id.video_data_text)).setText(
                                        length + " , " + getSizeOfMultimedia());
                            }
                            // The play button resolves the IPMsgItem again at tap time, so it uses
                            // whatever is cached then rather than the copy from bind time.
                            downloadButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (_messageItem.isIPMessage()) {
                                        IPMsgItem item = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                                        MessageUtils.showMultiMedia(getContext(), item.attachmentUri, item.contentType);
                                    } else {
                                        MessageUtils.viewMmsMessageAttachment(getContext(),
                                                null, _messageItem.mSlideshow);
                                    }
                                }
                            });

                        }
                        break;
                    case WorkingMessage.AUDIO:
                        // Audio inside the generic layout shows no picture, only the play button
                        // and a duration/size label.
                        ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
                        iv.setImageBitmap(null);
                        downloadButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.video_data_text).setVisibility(View.VISIBLE);
                        IPMsgItem item = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                        String length = MessageUtils.getMultimediaLength(getContext(), item.attachmentUri, item.contentType, true);
                        if(length == null) {
                            ((TextView) findViewById(R.id.video_data_text)).setText(getSizeOfMultimedia());
                        }else {
                            ((TextView) findViewById(R.id.video_data_text)).setText(
                                    length + " , " + getSizeOfMultimedia());
                        }
                        downloadButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (_messageItem.isIPMessage()) {
                                    IPMsgItem item = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                                    MessageUtils.showMultiMedia(getContext(), item.attachmentUri, item.contentType);
                                } else {
                                    MessageUtils.viewMmsMessageAttachment(getContext(),
                                            null, _messageItem.mSlideshow);
                                }
                            }
                        });

                        break;
                    case WorkingMessage.TEXT_FILE:
                        int imageResource = R.drawable.file;
                        String documentType = getContext().getString(R.string.text_file_type_chat_list_item_base);
                        inflateMmsForFiles(imageResource, documentType);
                        break;
                    case WorkingMessage.DOC_FILE:
                        imageResource = R.drawable.word;
                        documentType = getContext().getString(R.string.word_type_chat_list_item_base);
                        inflateMmsForFiles(imageResource, documentType);
                        break;
                    case WorkingMessage.APPLICATION:
                        imageResource = R.drawable.file;
                        documentType = getContext().getString(R.string.application_type_chat_list_item_base);
                        inflateMmsForFiles(imageResource, documentType);
                        break;
                    case WorkingMessage.PDF_FILE:
                        documentType = getContext().getString(R.string.pdf_file_type_chat_list_item_base);
                        imageResource = R.drawable.pdf;
                        inflateMmsForFiles(imageResource, documentType);
                        break;
                    case WorkingMessage.EXCEL_FILE:
                        documentType = getContext().getString(R.string.excel_file_type_chat_list_item_base);
                        imageResource = R.drawable.exel;
                        inflateMmsForFiles(imageResource, documentType);
                        break;
                    case WorkingMessage.PPT_FILE:
                        documentType = getContext().getString(R.string.ppt_file_type_chat_list_item_base);
                        imageResource = R.drawable.pp;
                        inflateMmsForFiles(imageResource, documentType);
                        break;
                    case WorkingMessage.VCARD:
                        inflateVcardForFile(ipMsg.attachmentUri);
                        break;
                    default:
                        break;

                }
            } else {
                // Non-IP MMS: text-only messages hide the media stub, and any other non-audio type
                // is handed to the MMS thumbnail presenter with this row as its slide view, which
                // calls back into setImage or setVideo.
                downloadButton.setImageResource(R.drawable.video_player);

                // Audio attachments (type 3) are shown by inflateAudioView
                if (WorkingMessage.AUDIO != _messageItem.mAttachmentType) {
                    if (_messageItem.getmAttachmentType() == WorkingMessage.TEXT) {
                        _mmsLayoutViewStub.setVisibility(View.GONE);
                    } else {
                        PresenterFactory.getPresenter(
                                "MmsThumbnailPresenter", getContext(), this,
                                _messageItem.getmSlideshow()).present();
                    }
                }
            }

        }
    }

    /**
     * Attaches the download bar to the given stub views, creating it only if none exists yet. With
     * a TMProgress, this row registers as its observer and so receives setMax and setProgress.
     * Without one, the bar is hidden unless the item is marked as downloading.
     */
    private void createDownloadProgressBar(TMProgress progress, int downloadProgressBarButton, int downloadImageButton, int closeButton) {
        if (tmDownloadProgressBar == null) {
            tmDownloadProgressBar = new TMDownloadProgressBar((ProgressBar) findViewById(downloadProgressBarButton),
                    (ImageView) findViewById(downloadImageButton), (ImageView) findViewById(closeButton), this);
        }
        if (progress != null) {
            tmDownloadProgressBar.createProgressBar(getContext());
            progress.registerObserver(this);
        } else {
            tmDownloadProgressBar.createProgressBar(getContext());
            if (_messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_DOWNLOADING) {
                tmDownloadProgressBar.hideProgress();
            }
        }
    }

    /**
     * Builds the shared-contact card. Outgoing items get a progress bar tied to the upload
     * progress, while incoming ones only refresh an existing bar. Once the attachment is
     * downloaded, the vCard is parsed for name, numbers, emails and photo, and the add, message,
     * invite and details actions are wired. Before that, a placeholder avatar and text are shown.
     */
    private void inflateVcardForFile(Uri attachmentUri) {


        if (_messageItem.isSentFromMe()) {
            if (tmDownloadProgressBar == null) {
                tmDownloadProgressBar = new TMDownloadProgressBar((ProgressBar) findViewById(R.id.download_progress_bar1),
                        (ImageView) findViewById(R.id.downloadImageButton),
                        (ImageView) findViewById(R.id.ic_closeButton),
                        this);
            }
            TMProgress progress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (progress != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
                progress.registerObserver(this);
            } else {
                tmDownloadProgressBar.createProgressBar(getContext());
            }
        } else {
            if (tmDownloadProgressBar != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
            }
        }

        _mmsLayoutViewStub.setVisibility(View.GONE);
        _mmsForFilesViewStub.setVisibility(View.GONE);
        _mmsAudioLayoutViewStub.setVisibility(View.GONE);
        _mmsForContactsViewStub.setVisibility(View.VISIBLE);
        // Unlike the other attachment layouts, the contact card also shows the button bar below
        // it.
        _buttonsLinearLayout.setVisibility(View.VISIBLE);

        if (_messageItem.isIPMessage()) {
            if (_messageItem.isDownloaded()) {

                ArrayList<String> phoneListWithType = new ArrayList<String>();
                ArrayList<String> phoneList = new ArrayList<String>();
                String contactName = null;
                String contactPhoneNumber = null;
                BitmapDrawable picture = null;
                byte[] bitmapBytes = new byte[0];
                List<VCardContact> contactInfo = null;
                // Whether the app is the default SMS app or the user has an enterprise number
                // decides if the message-this-contact button is offered without further checks.
                boolean isDefaultMessagingApp = PrefManager.getBooleanPref(getContext(), R.string.pref_key_sms_turn_on, false);
                boolean isEnterpriseNumber = CommonUtils.hasEnterpriseNumber(getContext());
                try {
                    contactInfo = new VCardAttachmentModel(_messageItem.getmContext(), IPMultimedia.getMultimediaUri(attachmentUri)).getContactInfo();
                    if (contactInfo == null) {
                        throw new MmsException("Could not parse vCard file");
                    }
                    // Entries are matched by key against localized resource strings. Both phone
                    // numbers and emails go into the invite lists as "type: value" and as raw
                    // values, and each one gets a capability lookup. contactPhoneNumber keeps the
                    // last phone found.
                    for (int i = 0; i < contactInfo.size(); i++) {
                        VCardContact vCardContact = contactInfo.get(i);
                        if (vCardContact.getKey().equals(getContext().getString(R.string.vcard_name))) {
                            contactName = vCardContact.getValue();
                        } else if (vCardContact.getKey().equals(getContext().getString(R.string.vcard_phone))) {
                            contactPhoneNumber = vCardContact.getValue();
                            phoneListWithType.add(vCardContact.getType() + ": " + vCardContact.getValue());
                            phoneList.add(vCardContact.getValue());
                            ContactCapability.getContactCapabilityAndUpdateIfNeeded(getContext(), contactPhoneNumber);

                        } else if (vCardContact.getKey().equals(getContext().getString(R.string.vcard_email))) {
                            phoneListWithType.add(vCardContact.getType() + ": " + vCardContact.getValue());
                            phoneList.add(vCardContact.getValue());
                            ContactCapability.getContactCapabilityAndUpdateIfNeeded(getContext(), vCardContact.getValue());
                        } else if (vCardContact.isImage()) {
                            // A photo entry is Base64 text; the decoded bytes are kept for contact
                            // creation and also turned into the bitmap for the card.
                            bitmapBytes = Base64.decodeBase64(vCardContact.getValue().getBytes());
                            picture = new BitmapDrawable(BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length));
                        }
                    }
                    ((TextView) findViewById(R.id.contactNameTextView_contact_layout_ip_item)).setText(contactName);

                    setLettersAndImage(picture, contactName);
                } catch (MmsException e) {
                    e.printStackTrace();
                }

                TextView addToContactListButton =
                        (TextView) findViewById(R.id.addToContactChatListItemBase);

                TextView messageToContactListButton =
                        (TextView) findViewById(R.id.messageToContactChatListItemBase);

                TextView inviteToTelemessageButton =
                        (TextView) findViewById(R.id.inviteToTelemessageChatListItemBase);

                View separatorView = findViewById(R.id.separatorButtonViewChatListItemBase);

                final String finalContactPhoneNumber = contactPhoneNumber;

                final List<VCardContact> finalContactInfo = contactInfo;
                final byte[] finalBitmapBytes = bitmapBytes;

                if (!_messageItem.isSentFromMe()) {

                    // On received cards, "add to contacts" asks whether to add to an existing
                    // contact (negative button) or create a new one (positive button), passing the
                    // parsed entries and photo bytes.
                    addToContactListButton.setVisibility(View.VISIBLE);
                    addToContactListButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            (new AlertDialog.Builder(getContext())).setMessage(getContext().getString(R.string.create_or_add_contact_chat_list_item_base))
                                    .setNegativeButton(getContext().getString(R.string.existing_contact_chat_list_item_base), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            MessageUtils.addAsContactConfirmed(getContext(), finalContactInfo, finalBitmapBytes, false);
                                        }
                                    }).setPositiveButton(getContext().getString(R.string.new_contact_chat_list_item_base), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MessageUtils.addAsContactConfirmed(getContext(), finalContactInfo, finalBitmapBytes, true);
                                }
                            }).show();
                        }
                    });

                    if (isDefaultMessagingApp || isEnterpriseNumber) {
                        separatorView.setVisibility(View.VISIBLE);
                        messageToContactListButton.setVisibility(View.VISIBLE);
                        inviteToTelemessageButton.setVisibility(View.GONE);
                    } else {
                        separatorView.setVisibility(View.GONE);
                        messageToContactListButton.setVisibility(View.GONE);
                    }


                } else {
                    addToContactListButton.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                    messageToContactListButton.setBackgroundResource(R.drawable.button_outcoming_top_border);

                    // On sent cards, messaging is offered when the app can send by itself or when
                    // the number is a known TmContacts member; otherwise an invite button offers
                    // every parsed number and email.
                    if (isDefaultMessagingApp || isEnterpriseNumber) {
                        messageToContactListButton.setVisibility(View.VISIBLE);
                        inviteToTelemessageButton.setVisibility(View.GONE);
                    } else {
                        if (TmContacts.getInstance(getContext()).contains(finalContactPhoneNumber)) {
                            messageToContactListButton.setVisibility(View.VISIBLE);
                            inviteToTelemessageButton.setVisibility(View.GONE);
                        } else {
                            messageToContactListButton.setVisibility(View.GONE);
                            inviteToTelemessageButton.setVisibility(View.VISIBLE);
                            inviteToTelemessageButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    invite(getContext(), phoneListWithType, phoneList);
                                }
                            });
                        }
                    }
                }

                // The message button always targets the last phone number parsed, whichever branch
                // made it visible.
                messageToContactListButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        sendMessageInThread(finalContactPhoneNumber);
                    }
                });

                // Tapping the avatar or the card opens the contact details screen with the
                // attachment URI as a string extra.
                final Uri finalAttachmentUri = attachmentUri;
                ((ImageView) findViewById(R.id.avatar_contact_layout_ip_item)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), AttachedContactDetailsActivityBase.class);
                        intent.putExtra(VCARD_ATTACHMENT_URI_KEY, IPMultimedia.getMultimediaUri(finalAttachmentUri).toString());
                        getContext().startActivity(intent);
                    }

                });

                _mmsForContactsViewStub.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), AttachedContactDetailsActivityBase.class);
                        intent.putExtra(VCARD_ATTACHMENT_URI_KEY, IPMultimedia.getMultimediaUri(finalAttachmentUri).toString());
                        getContext().startActivity(intent);
                    }

                });

            } else {
                ((ImageView) findViewById(R.id.avatar_contact_layout_ip_item)).setImageResource(R.drawable.ab_unknown_contact);
                ((TextView) findViewById(R.id.contactNameTextView_contact_layout_ip_item)).setText(R.string.shared_contact_default_text_text_view);
            }

        }
    }

    /**
     * With more than one entry a chooser lists "type: value" lines, and the chosen index picks the
     * raw address from listNumbers. Both lists must be the same size; empty lists send nothing.
     */
    public void invite(final Context context, final ArrayList<String> listNumbersWithValue, final ArrayList<String> listNumbers) {

        final String[] numbers = new String[listNumbersWithValue.size()];
        listNumbersWithValue.toArray(numbers);

        // A single entry skips the dialog and invites it directly.
        if (listNumbersWithValue.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.invite)
                    .setItems(numbers, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                sendInvite(context, listNumbers.get(which));
                        }
                    });
            builder.show();
        } else if (!listNumbers.isEmpty()) {
            sendInvite(context, listNumbers.get(0));

        }
    }

    /**
     * Opens a chooser to send the invitation text to one address, and does nothing unless
     * onlyIpMessaing() returns true. Email addresses get a mailto compose with the invite subject,
     * and numbers an SMS compose with the invite text as sms_body. EXTRA_TEXT carries the text for
     * any other app picked.
     */
    private void sendInvite(Context context, String number) {

        if (CommonUtils.getInstance(getContext()).onlyIpMessaing()) {

            Uri uri;
            Intent it;
            if (Telephony.Mms.isEmailAddress(number)) {
                uri = Uri.parse("mailto:" + number);
                it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra(Intent.EXTRA_EMAIL, new String[]{number});
                it.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_subject));
            } else {
                uri = Uri.parse("sms:" + number);
                it = new Intent(Intent.ACTION_VIEW, uri);

                // From KitKat on, the SMS intent uses SENDTO and targets the default SMS app when
                // one is set; older versions use the view action with the MMS-SMS mime type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    it.setAction(Intent.ACTION_SENDTO);
                    String defaultSmsPackageName = android.provider.Telephony.Sms.getDefaultSmsPackage(context);
                    if (defaultSmsPackageName != null) {
                        it.setPackage(defaultSmsPackageName);
                    }
                } else {
                    it.setAction(Intent.ACTION_VIEW);
                    it.setType("vnd.android-dir/mms-sms");
                }

                it.putExtra("sms_body", context.getString(R.string.invite_message));
            }
            it.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_message));
            context.startActivity(Intent.createChooser(it, null));
        }
    }

    /**
     * Opens the compose screen for phoneNumber. getConversation is asked to create the
     * conversation if needed, and a conversation with no messages first gets a new-chat entry
     * inserted and is dropped from the cache, so later lookups reload it with that entry.
     */
    public void sendMessageInThread(String phoneNumber) {

        Conversation conv = Conversation.getConversation(getContext(), phoneNumber, true);
        if (conv.getMessageCount() == 0) {
            MessageUtils.insertNewChatMessage(getContext(), conv);
            conv.removeFromCache();
        }

        Intent intent = ComposeMessageActivity.createIntent(getContext(), conv, 206, null);
        getContext().startActivity(intent);
    }

    /**
     * Draws the shared-contact avatar. With no picture it shows two-letter initials on a colour
     * circle picked by name hash. With a picture it shows a rounded copy, falling back to the
     * colour circle when rounding returns null. Clearing the bitmap first keeps a recycled row
     * from showing the old photo.
     */
    public void setLettersAndImage(BitmapDrawable contactPic2, String fullName) {
        ImageView contactAvatar = ((ImageView) findViewById(R.id.avatar_contact_layout_ip_item));
        TextView senderInitialsTextView = ((TextView) findViewById(R.id.senderInitialsTextView));
        int resourceColor;
        RoundedDrawable rounded;
        contactAvatar.setImageBitmap(null);
        if (contactPic2 == null) {
            senderInitialsTextView.setVisibility(View.VISIBLE);
            senderInitialsTextView.setText(CommonUtils.getInstance(getContext()).getTwoLettersName(fullName));
            resourceColor = CommonUtils.getCircleHashBased(fullName);
            contactAvatar.setImageResource(resourceColor);

        } else {
            senderInitialsTextView.setVisibility(View.GONE);
            rounded = CommonUtils.getInstance(getContext()).createRoundedDrawable(contactPic2.getBitmap());
            if (rounded != null) {
                contactAvatar.setImageDrawable(rounded);
            } else {
                resourceColor = CommonUtils.getCircleHashBased(fullName);
                contactAvatar.setImageResource(resourceColor);
            }
        }

    }

    /**
     * Requests the IP attachment unless a download is already running. The status is re-read from
     * the provider's "st" column first, because the cached item can be stale. A failed query is
     * logged and the cached status is used instead.
     */
    private void startDownloading() {

        Uri uri = _messageItem.getmMessageUri();

        try {
            Cursor c = SqliteWrapper.query(getContext(), getContext().getContentResolver(),
                    CommonUtils.appendIPParameter(uri), new String[]{"st"},
                            null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    _messageItem.mMessageStatus = c.getInt(c.getColumnIndex("st"));
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // status 11 marks a download already in progress
        if (_messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_DOWNLOADING) {
            // The request runs with the application context and this row as callback, and the
            // status is set to downloading at once, so a second tap or bind before the provider
            // updates does not start another request.
            _downloadMultimediaRequest = TMNetworkManager.getInstance().downloadMultimediaRequest(TeleMessageAppBase.getTeleMessageAppContext(), this, _messageItem.getmMessageUri());
            _messageItem.mMessageStatus = IPMultimedia.MESSAGE_INCOMING_DOWNLOADING;
        }
    }

    /**
     * Shows the document card with the type icon. For downloaded IP items it writes a size and
     * type line and the file name. A tap downloads an incoming file that is not yet fetched or was
     * cancelled, opens a downloaded or sent IP file once storage permission is granted, and shows
     * other items through the MMS slideshow viewer.
     */
    private void inflateMmsForFiles(int imageResource, String documentType) {
        if (_messageItem.isSentFromMe()) {
            if (tmDownloadProgressBar == null) {
                tmDownloadProgressBar = new TMDownloadProgressBar((ProgressBar) findViewById(
                        R.id.download_progress_bar), (ImageView) findViewById(R.id.downloadImage),
                        (ImageView) findViewById(R.id.ic_close), this);
            }
            TMProgress progress = CommonUtils.getInstance(getContext()).getProgress(
                    _messageItem.getMessageId());
            if (progress != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
                progress.registerObserver(this);
            } else {
                tmDownloadProgressBar.createProgressBar(getContext());
            }
        } else {
            if (tmDownloadProgressBar != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
            }
        }
        _mmsLayoutViewStub.setVisibility(View.GONE);
        _mmsForContactsViewStub.setVisibility(View.GONE);
        _buttonsLinearLayout.setVisibility(View.GONE);
        _mmsForFilesViewStub.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) findViewById(R.id.document_type_image_view);
        imageView.setImageResource(imageResource);
        if (_messageItem.isIPMessage()) {
            IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(
                    _messageItem.getMessageId());

            if (_messageItem.isDownloaded()) {
                // The size is a double after truncation, so for example "204800" bytes prints
                // "200.0 KB • " followed by the type label.
                double size = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
                TextView documentInfoText = (TextView) findViewById(R.id.document_info_text_view);
                documentInfoText.setText(size + " KB" + " " + "\u2022" + " " + documentType);
            } else {
                ((TextView) findViewById(R.id.document_info_text_view)).setText(null);
            }
            TextView doucmentTitle = (TextView) findViewById(R.id.document_title_text_view);
            doucmentTitle.setText(ipMsgItem.fileName);
        }
        final View layout = findViewById(R.id.document_info_layout);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incoming files still downloading fall into this branch but match neither status,
                // so taps are ignored until the download ends.
                if (_messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_ALREADY_DOWNLOAD && !_messageItem.isSentFromMe()) {
                    if (_messageItem.mMessageStatus == IPMultimedia.MESSAGE_INCOMING_NOT_DOWNLOAD
                            || _messageItem.mMessageStatus == IPMultimedia.MESSAGE_CANCEL_DOWNLOADING) {
                        startDownloading();
                    }

                } else if (_messageItem.isIPMessage()) {
                    if (!(CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
                        handlePermissions();
                    } else {
                        IPMsgItem item = CommonUtils.getInstance(getContext())
                                .getIPMsgItem(_messageItem.getMessageId());
                        MessageUtils.showMultiMedia(getContext(), item.attachmentUri, item.contentType);
                    }
                } else {
                    MessageUtils.viewMmsMessageAttachment(getContext(), null,
                            _messageItem.mSlideshow);
                }
            }
        });
        layout.setOnLongClickListener(getOnLongClickListener());
    }

    /**
     * Draws the pressed or resting look. When selected, bubbles use the pressed drawable for their
     * side and short/full variant, WebRTC labels get the missed-call pressed colour, and the
     * overlay drops to 0.8 alpha. When not selected, backGroundId is restored, WebRTC rows are
     * made transparent and alpha returns to 1.
     */
    public void setSelectedView(boolean showSelected, MessageItem msgItem, Boolean previousMessageFromMe) {
        if (showSelected) {

            if (msgItem.isSentFromMe() && !msgItem.isBroadcastLabel()  && !msgItem.isWebRtcLabel()) {
                if (previousMessageFromMe != null && previousMessageFromMe) {
                    _chatBubbleLayout.setBackgroundResource(R.drawable.balloon_blue_s_press);
                } else {
                    _chatBubbleLayout.setBackgroundResource(R.drawable.balloon_blue_press);
                }
            } else if (!msgItem.isSentFromMe() && !msgItem.isBroadcastLabel()  && !msgItem.isWebRtcLabel()) {
                if (previousMessageFromMe != null && !previousMessageFromMe) {
                    _chatBubbleLayout.setBackgroundResource(R.drawable.balloon_white_s_press);
                } else {
                    _chatBubbleLayout.setBackgroundResource(R.drawable.balloon_white_press);
                }
            }  else if (msgItem.isWebRtcLabel()) {
                _webRtcLabel.setBackgroundColor(getResources().getColor(R.color.miss_call_pressed));

            }
            _bubbleFinalBG.setAlpha((float) 0.8);
        } else {
            _chatBubbleLayout.setBackgroundResource(backGroundId);
            if (msgItem.isWebRtcLabel()) {
                _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
                _webRtcLabel.setBackgroundColor(Color.TRANSPARENT);
            }
            _bubbleFinalBG.setAlpha((float) 1);
        }
    }

    /**
     * These slide-view callbacks are left empty; among the slide callbacks in this class, only
     * setImage and setVideo draw anything into the row.
     */
    @Override
    public void reset() {

    }

    @Override
    public void setVisibility(boolean visible) {

    }

    @Override
    public void setImageRegionFit(String fit) {

    }

    @Override
    public void setImageVisibility(boolean visible) {

    }

    /**
     * Shows a thumbnail of the video, or the missing-video image, shrunk to at most 100 by 100
     * pixels through resizeBitmap.
     */
    public void createAndSetVideo(String name, Uri video) {
        Bitmap bitmap = VideoAttachmentView.createVideoThumbnail(getContext(), video);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_video);
        }
        int newWidth = 100;
        int newHeight = 100;
        bitmap = resizeBitmap(bitmap, newWidth, newHeight);
        ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
        iv.setImageBitmap(bitmap);
        iv.setVisibility(VISIBLE);
    }

    /**
     * MMS video preview: the thumbnail is resized to 151dp by 115dp and centred without cropping.
     * A tap opens the video or toggles selection, and the play overlay is shown.
     */
    public void createAndSetVideoMMS(String name, Uri video) {
        Bitmap bitmap = VideoAttachmentView.createVideoThumbnail(getContext(), video);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_video);
        }

        int pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getContext().getResources().getDisplayMetrics());
        int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, getContext().getResources().getDisplayMetrics());

        bitmap = CommonUtils.getResizedBitmap(bitmap, pxHeight, pxWidth);
        ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setImageBitmap(bitmap);
        iv.setVisibility(VISIBLE);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        _clickInterface.getCallingActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                View view = _clickInterface.getCallingActivity().getCurrentFocus();
                if (view != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (_clickInterface.getSelectedItems().size() == 0) {
                    onclickMultimedia();
                } else {
                    _clickInterface.toggleItem(ChatListItemBase.this);
                    ((ComposeMessageActivity) _clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
                }
            }
        });

        iv.setOnLongClickListener(getOnLongClickListener());
        findViewById(R.id.multimedia_play_video).setVisibility(View.VISIBLE);
    }

    @Override
    public void setVideo(String name, Uri video) {
        // Presenter callback for MMS video slides; it uses the dp-sized MMS preview rather than
        // the 100-pixel one.
        createAndSetVideoMMS(name, video);
    }

    /**
     * Shows an already generated preview image scaled to 151dp by 115dp; an
     * IllegalArgumentException from decoding is logged, and a null result falls back to the
     * missing-video thumbnail.
     */
    public void setVideoPreview(Context context, String name, Uri video) {

        float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, context.getResources().getDisplayMetrics());
        float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, context.getResources().getDisplayMetrics());
        Bitmap bitmap = null;
        try {
            bitmap = CommonUtils.convertAndCompressUriToBitmap(video.toString(), pxWidth, pxHeight);
        }catch (IllegalArgumentException e) {
            Log.d(TAG, "setVideoPreview - failed to convertAndCompressUriToBitmap");
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_video);
        }

        ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
        iv.setImageBitmap(bitmap);
        iv.setVisibility(VISIBLE);
    }

    @Override
    public void setVideoVisibility(boolean visible) {

    }

    @Override
    public void startVideo() {

    }

    @Override
    public void stopVideo() {

    }

    @Override
    public void pauseVideo() {

    }

    @Override
    public void seekVideo(int seekTo) {

    }

    @Override
    public void setAudio(Uri audio, String name, Map<String, ?> extras) {

    }

    @Override
    public void startAudio() {

    }

    @Override
    public void stopAudio() {

    }

    @Override
    public void pauseAudio() {

    }

    @Override
    public void seekAudio(int seekTo) {

    }

    @Override
    public void setText(String name, String text) {

    }

    @Override
    public void setTextVisibility(boolean visible) {

    }

    @Override
    public void setVcard(Uri vcard, String name) {

    }

    @Override
    public void setVcal(Uri vcal, String title) {

    }

    /**
     * Shows the audio player layout and hands it the item. Incoming IP MMS that is not yet
     * downloaded gets download controls and automatic download. An item the global player is
     * already tied to is re-bound so playback continues in this view. Everything else gets an idle
     * player.
     */
    public void inflateAudioView() {
        _mmsLayoutViewStub.setVisibility(View.GONE);
        _mmsForFilesViewStub.setVisibility(View.GONE);
        _mmsForContactsViewStub.setVisibility(View.GONE);
        _mmsAudioLayoutViewStub.setVisibility(View.VISIBLE);
        _buttonsLinearLayout.setVisibility(View.GONE);
        AudioChatListItem acl = (AudioChatListItem) findViewById(R.id.audio_wrrap);
        acl.setMsgItem(_messageItem);

        if (_messageItem.isIPMessage() && _messageItem.isMms() &&
                _messageItem.getBoxId() == 1 &&
                _messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_ALREADY_DOWNLOAD) {

            // While downloading only the spinner shows; otherwise the download button shows and
            // the player is made invisible so that its space is kept.
            if (_messageItem.mMessageStatus == IPMultimedia.MESSAGE_INCOMING_DOWNLOADING) {
                findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.download_audio_multimedia_view).setVisibility(View.VISIBLE);
                findViewById(R.id.download_progress).setVisibility(View.GONE);
                ((AudioChatListItem) findViewById(R.id.audio_wrrap)).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.download_audio_multimedia_view).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                    ((AudioChatListItem) findViewById(R.id.audio_wrrap)).setVisibility(View.INVISIBLE);
                    findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);

                    // IP items download through startDownloading, while other items start
                    // TransactionService with the message URI and type 1, as in inflateMmsView.
                    if (_messageItem.isIPMessage()) {
                        startDownloading();
                    } else {
                        Intent intent = new Intent(getContext(), TransactionService.class);
                        intent.putExtra("uri", _messageItem.getmMessageUri().toString());
                        intent.putExtra("type", 1);
                        getContext().startService(intent);

                    }
                }
            });

            IPMsgItem ipMsg = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
            TextView multimediaSize = (TextView) findViewById(R.id.multimedia_size);
            if (ipMsg != null && ipMsg.size != null && !ipMsg.size.equals("")) {
                String kbmb = "KB";
                // The size goes bytes to whole KB and, above 1024 KB, to MB. Example: "3670016" is
                // 3584 KB, which becomes 3.5 MB; that is not under 2, so the user must tap.
                // "1572864" becomes 1.5 MB and downloads automatically.
                double size = (int) (Double.parseDouble(ipMsg.size) / 1024);
                if (size > 1024) {
                    kbmb = "MB";
                    size = size / 1024;

                    acl.setViewStart(new DecimalFormat("##.##").format(size) + " " + kbmb);
                    multimediaSize.setText(new DecimalFormat("##.##").format(size) + " " + kbmb);


                    if (size < SIZE_FOR_AUTO_DOWNLOAD_IN_MB) {
                        if (_messageItem.isIPMessage()) {
                            if (_messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_DOWNLOADING &&
                                    _messageItem.mMessageStatus != IPMultimedia.MESSAGE_CANCEL_DOWNLOADING) {
                                findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                                findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                                acl.setVisibility(View.INVISIBLE);
                                startDownloading();
                            }
                        }
                    }


                } else {
                    // Sizes of 1024 KB or less always start an automatic download unless one is
                    // running or was cancelled.
                    acl.setViewStart((int) size + " " + kbmb);
                    multimediaSize.setText((int) size + " " + kbmb);


                    if (_messageItem.isIPMessage()) {
                        if (_messageItem.mMessageStatus != IPMultimedia.MESSAGE_INCOMING_DOWNLOADING &&
                                _messageItem.mMessageStatus != IPMultimedia.MESSAGE_CANCEL_DOWNLOADING) {
                            findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                            acl.setVisibility(View.INVISIBLE);
                            findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                            startDownloading();
                        }
                    }

                }

            }
        } else if (TmAudioMediaPlayer.isThisViewNeedRegister(null, _messageItem.getMessageId())) {
            findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
            findViewById(R.id.download_progress).setVisibility(View.GONE);
            acl.initView();
            acl.setVisibility(View.VISIBLE);
            TmAudioMediaPlayer.getInstance().bind(acl);
        } else {
            findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
            findViewById(R.id.download_progress).setVisibility(View.GONE);
            acl.initView();
            acl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMessageLongClick() {
        // Long presses on the text view are routed through the same listener as the bubble, so
        // they follow the same selection rules.
        OnLongClickListener listener = getOnLongClickListener();
        listener.onLongClick(this);
    }

    /**
     * Shrinks a bitmap only when either side exceeds the target, scaling each axis independently.
     * Example: 200 by 50 against 100 by 100 scales by 0.5 and 2.0, giving 100 by 100, so the
     * aspect ratio is not kept. A bitmap within bounds is returned unchanged.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        if (width > newWidth || height > newHeight) {
            matrix.postScale(scaleWidth, scaleHeight);
            // RECREATE THE NEW BITMAP
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                    true);
        }
        return bitmap;

    }

    /**
     * Hides every attachment stub and the button bar, leaving only the text bubble.
     */
    public void removeMmsView() {
        _mmsLayoutViewStub.setVisibility(View.GONE);
        _mmsAudioLayoutViewStub.setVisibility(View.GONE);
        _mmsForFilesViewStub.setVisibility(View.GONE);
        _mmsForContactsViewStub.setVisibility(View.GONE);
        _buttonsLinearLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(TMRequest request, Object res) {
        // A successful download only hides the spinner; the row shows the content when it is bound
        // again.
        findViewById(R.id.download_progress).setVisibility(View.GONE);
    }

    @Override
    public void onFailure(TMRequest request, Object res) {
        // On failure the spinner is replaced by the download button again and the image is
        // cleared. The null checks allow for a layout that never inflated those views.
        findViewById(R.id.download_progress).setVisibility(View.GONE);
        View v = findViewById(R.id.download_multimedia_view);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        ImageView iv = (ImageView) findViewById(R.id.multimedia_view);
        if (iv != null) {
            iv.setImageResource(R.color.transparent);
        }
    }


    @Override
    public void setMax(int max) {
        if (tmDownloadProgressBar != null) {
            tmDownloadProgressBar.setMaximum(max);
        }
    }

    @Override
    public void setProgress(int progress) {
        if (tmDownloadProgressBar != null) {
            tmDownloadProgressBar.showProgress(progress);
        }

    }

    @Override
    public void onCloseProgress() {
        if (_messageItem.isSentFromMe()) {
            TMProgress progress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (progress != null) {
                progress.cancelRequest();
            }

        } else {
            TMProgress progress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (progress != null) {
                progress.cancelRequest();
            }
        }
    }

    @Override
    public TMProgress getProgress() {
        return CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
    }
}
