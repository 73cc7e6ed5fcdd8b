package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * One message of a conversation, SMS or MMS, native or IP, read from a row of the message list
 * cursor or built from the values a caller already has.
 * <p>
 * mType is "sms" or "mms". Box ids follow the providers: 1 inbox, 2 sent, 3 draft, 4 outbox,
 * 5 failed, 6 queued; 0 counts as incoming. Dates are kept as stored (SMS in milliseconds, MMS in
 * seconds); getCorrectedTimestamp gives milliseconds for both.
 */
public class MessageItem {

    private static final String TAG = "MessageItem";

    /**
     * tm_msg_type values: an IP message, a label row (broadcast created, chat cleared...), a
     * broadcast text and a broadcast or group multimedia.
     */
    private static final int TM_MSG_TYPE_IP = 2;
    private static final int TM_MSG_TYPE_LABEL = 73;
    private static final int TM_MSG_TYPE_BROADCAST = 74;
    private static final int TM_MSG_TYPE_BROADCAST_MULTIMEDIA = 75;

    /**
     * m_type of an MMS notification whose content is not retrieved yet.
     */
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    /**
     * addr type of the sender of an MMS.
     */
    private static final int ADDR_TYPE_FROM = 137;

    /**
     * Keys of toBundle, the message extras the popup and the reminder read.
     */
    private static final String EXTRAS_FROM_ADDRESS = "com.tm.mmssms.EXTRAS_FROM_ADDRESS";
    private static final String EXTRAS_MESSAGE_BODY = "com.tm.mmssms.EXTRAS_MESSAGE_BODY";
    private static final String EXTRAS_MESSAGE_ID = "com.tm.mmssms.EXTRAS_MESSAGE_ID";
    private static final String EXTRAS_THREAD_ID = "com.tm.mmssms.EXTRAS_THREAD_ID";
    private static final String EXTRAS_IS_SMS = "com.tm.mmssms.EXTRAS_IS_SMS";
    private static final String EXTRAS_MESSAGE_TIME = "com.tm.mmssms.EXTRAS_MESSAGE_TIME";
    private static final String EXTRAS_MESSAGE_TIMESTAMP = "com.tm.mmssms.EXTRAS_MESSAGE_TIMESTAMP";
    private static final String EXTRAS_SERVER_MESSAGE_ID = "com.tm.mmssms.EXTRAS_SERVER_MESSAGE_ID";
    private static final String EXTRAS_REMINDER_COUNT = "com.tm.mmssms.EXTRAS_REMINDER_COUNT";

    protected Context mContext;
    public String mType;
    public long mMsgId;
    public int mBoxId;
    public int mMessageType;
    public int mMessageSize;
    /**
     * The "st" of an MMS row (IP multimedia: 10 not downloaded, 11 downloading, 12 downloaded,
     * 14 cancelled), the "status" of an SMS row.
     */
    public int mMessageStatus;
    public int mErrorType;
    public boolean mLocked;
    public String mBody;
    public String mSubject;
    public Uri mMessageUri;
    public SlideshowModel mSlideshow;
    public int mAttachmentType;
    /**
     * tm_ip_msg_status of an IP message: 1 sent, 2 delivered, 3 read; below 1 not sent yet.
     */
    public int _tmIPsendStatus;

    private String mAddress;
    private String mContact;
    private long mTimestamp;
    private long mThreadId;
    private long mServerId;
    private int mTmMsgType;
    private boolean mIsWebRtcLabel;
    private boolean mIsTTLed;
    private Boolean mIsGroupMessage;
    private int mReminderCount;

    /**
     * Reads the message at the cursor's current row. Columns missing from the cursor keep their
     * defaults.
     */
    public MessageItem(Context context, String type, Cursor cursor, ColumnsMap columnsMap, String highlight)
            throws MmsException {
        mContext = context;
        mType = type;
        mMsgId = cursor.getLong(columnsMap.mColumnMsgId);
        mThreadId = cursor.getLong(columnsMap.mColumnThreadId);
        mTimestamp = getLong(cursor, "date");
        mLocked = getInt(cursor, "locked") != 0;
        mTmMsgType = getInt(cursor, "tm_msg_type");
        _tmIPsendStatus = getInt(cursor, "tm_ip_msg_status");
        mServerId = getLong(cursor, "server_msg_id");
        mIsWebRtcLabel = CommonUtils.isMsgTypeWebRtcCall(cursor);

        if (isIPMessage() && mThreadId > 0 && !CommonUtils.isOffsetID(mThreadId)) {
            // IP rows keep the reverted thread id; conversations know the thread by its offset id.
            mThreadId = CommonUtils.changeToOffsetID(mThreadId);
        }

        if (isSms()) {
            mBoxId = cursor.getInt(columnsMap.mColumnSmsType);
            mMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mMsgId);
            mAddress = getString(cursor, "address");
            mBody = getString(cursor, "body");
            mSubject = getString(cursor, "subject");
            mMessageStatus = getInt(cursor, "status");
            mErrorType = getInt(cursor, "error_code");
            mAttachmentType = WorkingMessage.TEXT;
        } else {
            mBoxId = cursor.getInt(columnsMap.mColumnMmsMessageBox);
            mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
            mSubject = getString(cursor, "sub");
            mMessageType = getInt(cursor, "m_type");
            mMessageSize = getInt(cursor, "m_size");
            mMessageStatus = getInt(cursor, "st");
            mErrorType = getInt(cursor, "err_type");
            if (isIPMessage()) {
                loadIPMultimedia(getString(cursor, "ct_t"));
            } else {
                loadNativeMultimedia(getString(cursor, "address"));
            }
        }
    }

    /**
     * A message known by its values only, for example from an intent. The thread, subject, uri
     * and attachment are set afterwards by the caller.
     */
    public MessageItem(Context context, String type, long msgId, int boxId, String address, String body,
                       long timeStamp) {
        this(context, type, msgId, boxId, address, body, timeStamp, 0);
    }

    public MessageItem(Context context, String type, long msgId, int boxId, String address, String body,
                       long timeStamp, long serverId) {
        mContext = context;
        mType = type;
        mMsgId = msgId;
        mBoxId = boxId;
        mAddress = address;
        mBody = body;
        mTimestamp = timeStamp;
        mServerId = serverId;
    }

    /**
     * Copy for the items that wrap another one.
     */
    public MessageItem(MessageItem other) {
        mContext = other.mContext;
        mType = other.mType;
        mMsgId = other.mMsgId;
        mBoxId = other.mBoxId;
        mMessageType = other.mMessageType;
        mMessageSize = other.mMessageSize;
        mMessageStatus = other.mMessageStatus;
        mErrorType = other.mErrorType;
        mLocked = other.mLocked;
        mBody = other.mBody;
        mSubject = other.mSubject;
        mMessageUri = other.mMessageUri;
        mSlideshow = other.mSlideshow;
        mAttachmentType = other.mAttachmentType;
        _tmIPsendStatus = other._tmIPsendStatus;
        mAddress = other.mAddress;
        mContact = other.mContact;
        mTimestamp = other.mTimestamp;
        mThreadId = other.mThreadId;
        mServerId = other.mServerId;
        mTmMsgType = other.mTmMsgType;
        mIsWebRtcLabel = other.mIsWebRtcLabel;
        mIsTTLed = other.mIsTTLed;
        mIsGroupMessage = other.mIsGroupMessage;
        mReminderCount = other.mReminderCount;
    }

    /**
     * The body and the file of an IP multimedia come from its IP item, which is also kept in
     * CommonUtils for the row that shows it. The sender of an incoming one is in its "ct_t".
     */
    private void loadIPMultimedia(String from) {
        IPMsgItem ipMsgItem = CommonUtils.getInstance(mContext).getIPMsgItem(mMsgId);
        if (ipMsgItem == null) {
            ipMsgItem = new IPMsgItem();
            ipMsgItem.load(mContext, ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, mMsgId));
            CommonUtils.getInstance(mContext).putIPMsgItem(mMsgId, ipMsgItem);
        }
        mBody = ipMsgItem.body;
        mAttachmentType = ipMsgItem.attachmentType;
        if (!isSentFromMe()) {
            if (from == null) {
                from = queryIPMultimediaSender();
            }
            mAddress = from;
        }
    }

    private String queryIPMultimediaSender() {
        return queryFirst(CommonUtils.appendIPParameter(mMessageUri), "ct_t", null, null);
    }

    /**
     * A native MMS: its text part is the body and, once retrieved, its slides are loaded. The
     * attachment type follows the first slide.
     */
    private void loadNativeMultimedia(String address) throws MmsException {
        mBody = queryTextPart();
        if (!isSentFromMe()) {
            mAddress = TextUtils.isEmpty(address) ? queryMmsSender() : address;
        }
        if (mMessageType == MESSAGE_TYPE_NOTIFICATION_IND) {
            mAttachmentType = WorkingMessage.TEXT;
            return;
        }
        mSlideshow = SlideshowModel.createFromMessageUri(mContext, mMessageUri);
        mAttachmentType = WorkingMessage.TEXT;
        if (mSlideshow != null && mSlideshow.size() > 0) {
            if (mSlideshow.size() > 1) {
                mAttachmentType = WorkingMessage.SLIDESHOW;
            } else {
                SlideModel slide = mSlideshow.get(0);
                if (slide.hasImage()) {
                    mAttachmentType = WorkingMessage.IMAGE;
                } else if (slide.hasVideo()) {
                    mAttachmentType = WorkingMessage.VIDEO;
                } else if (slide.hasAudio()) {
                    mAttachmentType = WorkingMessage.AUDIO;
                } else if (slide.hasVcard()) {
                    mAttachmentType = WorkingMessage.VCARD;
                }
            }
        }
    }

    private String queryTextPart() {
        return queryFirst(Uri.parse("content://mms/" + mMsgId + "/part"), "text", "ct=?",
                new String[]{"text/plain"});
    }

    private String queryMmsSender() {
        return queryFirst(Uri.parse("content://mms/" + mMsgId + "/addr"), "address", "type=?",
                new String[]{Integer.toString(ADDR_TYPE_FROM)});
    }

    /**
     * The column's value in the first row the query gives, or null.
     */
    private String queryFirst(Uri uri, String column, String selection, String[] selectionArgs) {
        String value = null;
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                new String[]{column}, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    value = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return value;
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? 0 : c.getInt(index);
    }

    private static long getLong(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? 0 : c.getLong(index);
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    public boolean isSms() {
        return !isMms();
    }

    /**
     * An IP message is marked in tm_msg_type or, when read from the app's own tables, has an
     * offset id.
     */
    public boolean isIPMessage() {
        return mTmMsgType == TM_MSG_TYPE_IP || CommonUtils.isOffsetID(mMsgId);
    }

    /**
     * Anything not in the inbox (or the "all" box) was sent from this device.
     */
    public boolean isSentFromMe() {
        return mBoxId != 1 && mBoxId != 0;
    }

    /**
     * Still on its way out: MMS in the outbox, SMS in the outbox, failed or queued box.
     */
    public boolean isOutgoingMessage() {
        if (isMms()) {
            return mBoxId == 4;
        }
        return mBoxId == 4 || mBoxId == 5 || mBoxId == 6;
    }

    public boolean isBroadcastLabel() {
        return mTmMsgType == TM_MSG_TYPE_LABEL;
    }

    public boolean isBroadcastMessage() {
        return mTmMsgType == TM_MSG_TYPE_BROADCAST;
    }

    public boolean isBroadcastMultimedia() {
        return mTmMsgType == TM_MSG_TYPE_BROADCAST_MULTIMEDIA;
    }

    public boolean isWebRtcLabel() {
        return mIsWebRtcLabel;
    }

    /**
     * True when the message's conversation is a group. Looked up once.
     */
    public boolean isGroupMessage() {
        if (mIsGroupMessage == null) {
            boolean group = false;
            if (mThreadId > 0) {
                try {
                    Conversation conv = Conversation.get(mContext, mThreadId, true);
                    group = conv != null && conv.getGroupId() > 0;
                } catch (Exception e) {
                    Log.e(TAG, "isGroupMessage: ", e);
                }
            }
            mIsGroupMessage = group;
        }
        return mIsGroupMessage;
    }

    /**
     * A multimedia is downloaded once its content is there: an IP one at status 12 (or when it
     * was sent from here), a native one once it is more than a notification.
     */
    public boolean isDownloaded() {
        if (isIPMessage()) {
            return isSentFromMe() || mMessageStatus == IPMultimedia.MESSAGE_INCOMING_ALREADY_DOWNLOAD;
        }
        return mMessageType != MESSAGE_TYPE_NOTIFICATION_IND;
    }

    /**
     * Case-insensitive substring match. An empty body or search string never matches.
     */
    public boolean isMsgSearch(String searchString) {
        if (TextUtils.isEmpty(mBody) || TextUtils.isEmpty(searchString)) {
            return false;
        }
        return mBody.toLowerCase().contains(searchString.toLowerCase());
    }

    public long getMessageId() {
        return mMsgId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public void setThreadId(int threadId) {
        mThreadId = threadId;
        mIsGroupMessage = null;
    }

    public int getBoxId() {
        return mBoxId;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setTmMsgType(int tmMsgType) {
        mTmMsgType = tmMsgType;
    }

    public int getTmReadStatus() {
        return _tmIPsendStatus;
    }

    /**
     * The date as stored in the row.
     */
    public long getTimeStamp() {
        return mTimestamp;
    }

    /**
     * The date in milliseconds, whichever store the message is in.
     */
    public long getCorrectedTimestamp() {
        return AndroidFlavorUtils.getStandardTimeStamp(mTimestamp, isSms());
    }

    public String getAddress() {
        return mAddress;
    }

    public String getmAddress() {
        return mAddress;
    }

    public String getMsgBody() {
        return mBody;
    }

    public String getmBody() {
        return mBody;
    }

    public String getmSubject() {
        return mSubject;
    }

    public void setmSubject(String subject) {
        mSubject = subject;
    }

    public Uri getmMessageUri() {
        return mMessageUri;
    }

    public void setmMessageUri(Uri messageUri) {
        mMessageUri = messageUri;
    }

    public int getmAttachmentType() {
        return mAttachmentType;
    }

    public void setmAttachmentType(int attachmentType) {
        mAttachmentType = attachmentType;
    }

    public SlideshowModel getmSlideshow() {
        return mSlideshow;
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * The sender's name for an incoming message, "You" for one sent from here.
     */
    public String getmContact() {
        if (mContact == null) {
            if (isSentFromMe()) {
                mContact = mContext.getString(R.string.you);
            } else if (!TextUtils.isEmpty(mAddress)) {
                mContact = Contact.get(mAddress, true).getName();
            } else {
                mContact = mContext.getString(R.string.unknown_sender);
            }
        }
        return mContact;
    }

    public void setIsTTLed(boolean isTTLed) {
        mIsTTLed = isTTLed;
    }

    public void incrementReminderCount() {
        mReminderCount++;
    }

    /**
     * The message as the popup and the reminder take it.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(EXTRAS_FROM_ADDRESS, mAddress);
        b.putString(EXTRAS_MESSAGE_BODY, mBody);
        b.putLong(EXTRAS_MESSAGE_ID, mMsgId);
        b.putLong(EXTRAS_THREAD_ID, mThreadId);
        b.putBoolean(EXTRAS_IS_SMS, isSms());
        b.putLong(EXTRAS_MESSAGE_TIMESTAMP, getCorrectedTimestamp());
        b.putString(EXTRAS_MESSAGE_TIME, DateUtils.formatDateTime(mContext, getCorrectedTimestamp(),
                DateUtils.FORMAT_SHOW_TIME));
        b.putLong(EXTRAS_SERVER_MESSAGE_ID, mServerId);
        b.putInt(EXTRAS_REMINDER_COUNT, mReminderCount);
        return b;
    }
}
