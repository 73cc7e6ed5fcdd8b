/*
 * Builds integer-keyed HashMaps that describe outgoing IP messages, and when such a message has to
 * go out through the phone's own SMS or MMS path, sends it that way or records it as failed.
 * getIPSmsObj and getMultimediaObj read one outbox row from the content provider and pass its
 * columns to the prepare methods. sendOneIPsms chains getIPSmsObj into moveIpSmsToNative. Every
 * map uses one shared set of keys: 1 destination numbers, 2 or 14 text, 5 priority, 6 IP SMS URIs,
 * 8 Conversation, 9 subject and 15 multimedia URI. When CommonUtils.onlyIpMessaing() is true, no
 * native send is tried, and the failure handlers move SMS rows to folder 5 or set err_type on
 * pending-message rows.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.model.AudioModel;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.MediaModel;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.model.TextModel;
import com.tm.mms.TeleMessageClientApp.model.VCardModel;
import com.tm.mms.TeleMessageClientApp.model.VideoModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pdu.PduBody;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static helpers; all state moves through the data maps and the content
 * provider.
 */
public class TMSendIPMessageManager {

    /**
     * Map for a group text send: it has no key 1, so destinations come only from the conversation,
     * and the already-stored IP rows under key 6 are what moveIpSmsToNative later deletes or
     * fails.
     */
    public static Object prepareSendingGlobalGroupMessage(String text, String displayTxt, int priorety, Conversation conv, String subject, String textForSignature, Context context, long parentServerId, Uri[] ipSmsIds) {
        HashMap<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(2, text);
        data.put(3, displayTxt);
        data.put(5, priorety);
        // Key 7 is the server-side clock reading, not the device clock; the multimedia map never
        // gets this key.
        long date = ServerTimeManager.get(context).getAsyncServerTime();
        data.put(7, date);
        data.put(8, conv);
        data.put(9, subject);
        data.put(10, textForSignature);
        data.put(6, ipSmsIds);
        // A parentServerId of -1 means the message replies to nothing, so keys 18 and 19 are then
        // left out; otherwise both hold the same id.
        if (parentServerId != -1) {
            data.put(18, parentServerId);
            data.put(19, parentServerId);
        }
        return data;
    }

    /**
     * Map for a single text send. Key 21 is never null, because null is stored as "", and key 22
     * records whether this is a retry.
     */
    public static Object prepareSendingMessage(String[] destNumbers, String text, String displayTxt, int priorety, Conversation conv, String subject, String textForSignature, Context context, long parentServerId, int typeOfSentMsg, String uniqId, boolean isRetry) {
        HashMap<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(1, destNumbers);
        data.put(2, text);
        data.put(3, displayTxt);
        data.put(5, priorety);
        long date = ServerTimeManager.get(context).getAsyncServerTime();
        data.put(7, date);
        data.put(8, conv);
        data.put(9, subject);
        data.put(10, textForSignature);
        data.put(20, typeOfSentMsg);
        data.put(21, uniqId == null ? "" : uniqId);
        data.put(22, isRetry);
        if (parentServerId != -1) {
            data.put(18, parentServerId);
            data.put(19, parentServerId);
        }
        return data;
    }

    /**
     * Map for a multimedia send. Text goes under key 14 rather than 2, and key 16 carries the
     * value that moveIpMultiMediaToNative reads as the attachment's content type.
     */
    public static Object prepareMultimediaSendingMessage(String[] destNumbers, String text, int priorety, Conversation conv, String subject, String textForSignature, Uri multimediaUri, int multimediaSize, Context context, long parentServerId, int typeOfSentMsg, String uniqeMsgId, boolean isRetry) {
        HashMap<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(1, destNumbers);
        data.put(14, text);
        data.put(5, priorety);
        data.put(8, conv);
        data.put(9, subject);
        data.put(15, multimediaUri);
        data.put(16, textForSignature);
        data.put(17, multimediaSize);
        // Unlike the text maps, key 19 is stored even when parentServerId is -1, while key 18 is
        // still stored only for a real parent.
        data.put(19, parentServerId);
        data.put(20, typeOfSentMsg);
        data.put(22, isRetry);
        data.put(21, uniqeMsgId == null ? "" : uniqeMsgId);

        if (parentServerId != -1) {
            data.put(18, parentServerId);
        }
        return data;
    }

    /**
     * Needs keys 1, 2, 3, 5 and 8. Key 5 must hold an Integer, or unboxing throws. Send errors are
     * printed, and false is returned.
     */
    public static boolean sendRegualrSms(Context context, HashMap<Integer, Object> data) {
        String[] dest = (String[]) data.get(1);
        Conversation conv = (Conversation) data.get(8);
        String displayText = (String) data.get(3);
        String msgText = (String) data.get(2);
        int priority = (Integer) data.get(5);
        // Both ids are captured before ensureThreadId runs, because that call can replace the
        // conversation's thread id.
        long oldLocalTheradId = conv.getLocalThreadId();
        long oldThreadId = conv.getThreadId();
        long threadId;

        // For conversation type 1, a real thread id is obtained and the CommonUtils mapping from
        // the local thread id is pointed at it. Any other type reuses the thread id the
        // conversation already had.
        if (conv.getConversationType() == 1) {
            threadId = conv.ensureThreadId();
            // The conversation is reloaded by the new thread id so that its recipient ids can be
            // copied back onto conv and into the stored pair.
            Conversation oldConv = Conversation.get(context, threadId, true);
            conv.setLocalThreadId(oldLocalTheradId);
            conv.setRecipientsIds(oldConv.getRecipientsIds());
            CommonUtils.getInstance(context).setLocalThreadId(threadId, oldLocalTheradId);
            ArrayList<String> newPair = new ArrayList<String>();
            newPair.add("" + threadId);
            newPair.add(oldConv.getRecipientsIds());//we don't change the rec ids
            // The reloaded conversation's thread id is cleared only after its recipient ids have
            // been copied into newPair.
            oldConv.clearThreadId();
            CommonUtils.getInstance(context).setThreadId(newPair, oldLocalTheradId);
        } else {
            threadId = oldThreadId;
        }


        // Builds an SmsMessageSender from the map's destinations, text, display text and priority,
        // sends on the chosen thread id, and reports any exception as false.
        MessageSender sender = new SmsMessageSender(context, dest, msgText, displayText, threadId, priority);
        try {
            sender.sendMessage(threadId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Resends IP text messages through the regular SMS path. On success the IP rows under key 6
     * are deleted; on failure, or when only IP messaging is allowed, those rows go to the failed
     * folder instead.
     */
    public static void moveIpSmsToNative(final Context context, final HashMap<Integer, Object> data) {
        if (!CommonUtils.getInstance(context).onlyIpMessaing()) {
            Conversation conv = (Conversation) data.get(8);
            conv.ensureThreadId();
            Uri[] ipIds = (Uri[]) data.get(6);
            // If the native send fails, the IP rows are kept and marked failed rather than
            // deleted, so the message is not lost.
            if (!sendRegualrSms(context, data)) {
                handleIPFailedToSend(context, data);
                return;
            }
            for (Uri ipSmsId : ipIds) {
                // Each URI should delete exactly one row. Any other count is only logged, and the
                // loop goes on with the remaining URIs.
                if (SqliteWrapper.delete(context, context.getContentResolver(), ipSmsId, null, null) != 1) {
                    Log.e("TMSendIPMessageManage", " failed to delete message " + ipSmsId + " to sent folder");
                }
            }
        } else {
            Uri[] ipIds = (Uri[]) data.get(6);
            for (Uri ipSmsId : ipIds) {
                handleIPFailedToSend(context, ipSmsId);
            }
        }
    }

    /**
     * Chooses the failure handler from the map's shape: a key 15 multimedia URI means an MMS,
     * anything else is treated as IP SMS and needs key 6.
     */
    public static void handleFailedToSend(Context context, HashMap<Integer, Object> data) {
        if (data.get(15) != null) {
            handleMultiMediaFailedToSend(context, data);
        } else {
            handleIPFailedToSend(context, data);
        }
    }

    /**
     * Moves every URI in key 6 to the failed folder, one call per URI.
     */
    public static void handleIPFailedToSend(Context context, HashMap<Integer, Object> data) {
        Uri[] ipIds = (Uri[]) data.get(6);
        for (Uri ipSmsId : ipIds) {
            handleIPFailedToSend(context, ipSmsId);
        }
    }

    public static void handleMultiMediaFailedToSend(Context context, HashMap<Integer, Object> data) {
        Uri mmsUri = (Uri) data.get(15);
        handleMultiMediaFailedToSend(context, mmsUri);
    }

    /**
     * Same lookup as handleMultiMediaFailedToSend, but it writes err_type 4 instead of 10 on the
     * pending-message row.
     */
    public static void handleMultiMediaFailedToSendAndPending(Context context, final Uri mmsUri) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("err_type", 4);
        long msgId = ContentUris.parseId(mmsUri);
        // The row id is the last path segment of the URI, then passed through revertOffsetID
        // before it is matched against msg_id in the pending-messages table.
        msgId = CommonUtils.revertOffsetID(msgId);
        // Because msgId is a long, the concatenated where clause is always numeric. An update
        // count of 0 means no pending row matched, and this is only logged.
        if (SqliteWrapper.update(context, context.getContentResolver(), CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI), contentValue, "msg_id=" + msgId, null) == 0) {
            Log.e("TMSendIPMessageManager", "failed to update");
        }

    }

    /**
     * Marks the multimedia message failed by setting err_type 10 on its pending-message row, found
     * with the same id conversion as above.
     */
    public static void handleMultiMediaFailedToSend(Context context, final Uri mmsUri) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("err_type", 10);
        long msgId = ContentUris.parseId(mmsUri);
        msgId = CommonUtils.revertOffsetID(msgId);
        if (SqliteWrapper.update(context, context.getContentResolver(), CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI), contentValue, "msg_id=" + msgId, null) == 0) {
            Log.e("TMSendIPMessageManager", "failed to update");
        }

    }

    public static void handleIPFailedToSend(Context context, Uri ipSmsId) {
        // 5 is the failed messages folder
        Telephony.Sms.moveMessageToFolder(context, ipSmsId, 5);
    }

    /**
     * Resends an IP multimedia message as a native MMS. If only IP messaging is allowed, the user
     * instead gets a toast and the message is marked failed; fromRetrier chooses which of the two
     * toast texts is shown.
     */
    public static void moveIpMultiMediaToNative(final Context context, final HashMap<Integer, Object> data, boolean fromRetrier) {
        final Uri mmsUri = (Uri) data.get(15);
        if (CommonUtils.getInstance(context).onlyIpMessaing()) {
            String message;
            if (fromRetrier) {
                message = context.getResources().getString(R.string.message_failed);

            } else {
                message = context.getResources().getString(R.string.no_tm_service);

            }
            // The toast is posted to the main looper, so it shows on the UI thread whatever thread
            // calls this method.
            Handler mainHandler = new Handler(context.getMainLooper());
            final String toastStr = message;
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    CommonUtils.makeToast(context, toastStr, Toast.LENGTH_SHORT);
                }
            };

            mainHandler.post(myRunnable);
            handleMultiMediaFailedToSend(context, mmsUri);
        } else {
            final Conversation conv = (Conversation) data.get(8);
            final String text = (String) data.get(14);
            final String subject = (String) data.get(9);
            // Unboxing key 5 throws if the priority is missing, before the worker thread starts.
            final int priority = (Integer) data.get(5);
            final String contentTypeMultimedia = (String) data.get(16);
            // The build and send run on a new thread, so this method returns at once. The result
            // is visible only through database changes: the IP copy deleted on success, err_type
            // 10 on failure.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Uri mmsTransactionUri = null;
                    File videoFile = null;
                    String converetdVideoFile = "";

                    conv.ensureThreadId();
                    try {
                        SlideshowModel slideshow = SlideshowModel.createNew(context);
                        SlideModel slide = new SlideModel(slideshow);
                        slideshow.add(slide);
                        MediaModel media = null;
                        // The content type from key 16 selects the branch below: 1 builds an
                        // image, 2 a video, 3 an audio, 5 a vCard. Any other value throws
                        // MmsException, which the catch turns into a failure mark.
                        int messageType = WorkingMessage.getAttachmentType(contentTypeMultimedia);
                        //handling the multimedia part
                        IPMultimedia ipMultiMedia = new IPMultimedia(context);
                        // If the stored IP message has no loadable media URI, the slide gets only
                        // the optional text part.
                        Uri originalUri = ipMultiMedia.loadUri(mmsUri);
                        if (originalUri != null) {
                            originalUri = IPMultimedia.getMultimediaUri(originalUri);
                            Uri newUri = originalUri;
                            if (messageType == 1) {
                                try {
                                    media = new ImageModel(context, originalUri, slideshow.getLayout().getImageRegion());

                                } catch (Exception e) {
                                    // image could not be used as is, store a resized copy and retry
                                    ipMultiMedia.updateUriData(MessageUtils.resizeImage(context, originalUri).getData(), newUri);
                                    media = new ImageModel(context, newUri, slideshow.getLayout().getImageRegion());
                                }
                            } else if (messageType == 2) {
                                // A converted video left at the qualified path is reused; only
                                // when that file is absent is conversion run, and media is built
                                // only if a converted file then exists.
                                videoFile = new File(CommonUtils.getQualifiedNameForConvertedVideo(originalUri.toString()));
                                if (!videoFile.exists()) {
                                    converetdVideoFile = CommonUtils.convertVideoNew(originalUri.toString(), 150, 200, -1, -1, true);
                                    videoFile = new File(converetdVideoFile);
                                }
                                if (videoFile.exists()) {
                                    newUri = Uri.fromFile(videoFile);
                                    media = new VideoModel(context, contentTypeMultimedia, videoFile.getPath(), newUri, slideshow.getLayout().getImageRegion());
                                }

                            } else if (messageType == 3) {
                                media = new AudioModel(context, originalUri);
                            } else if (messageType == 5) {
                                media = new VCardModel(context, originalUri);
                            } else {
                                throw new MmsException("no mms support");
                            }

                            slide.add(media);
                        }

                        // A text part is added only for non-empty text, so an attachment-only
                        // message carries no text slide.
                        if (!StringUtils.isEmpty(text)) {
                            TextModel textModel = new TextModel(context, "text/plain", "text_0.txt", slideshow.getLayout().getTextRegion());
                            slide.add(textModel);
                            textModel.setText(text);
                        }

                        PduPersister persister = PduPersister.getPduPersister(context);
                        SendReq sendReq = WorkingMessage.makeSendReq(conv, subject);
                        PduBody pb = slideshow.toPduBody();
                        sendReq.setBody(pb);
                        // The request is persisted as a draft first, because both senders need its
                        // URI. mmsTransactionUri is set only when this succeeds, which is what
                        // lets the catch clean it up.
                        mmsTransactionUri = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);
                        slideshow.sync(pb);
                        // On API levels from LOLLIPOP_MR1 up, MmsMessageSenderNew is used unless
                        // both the carrier check and the Wi-Fi calling check in CommonUtils are
                        // true; otherwise the older sender is given the slideshow size and
                        // priority.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                                (!CommonUtils.isSprintProvider(context) || !CommonUtils.isWifiCalling(context))) {
                            new MmsMessageSenderNew(context, sendReq, mmsTransactionUri).sendMessage();

                        } else {
                            MessageSender sender = new MmsMessageSender(context, mmsTransactionUri, slideshow.getCurrentMessageSize(), priority);
                            sender.sendMessage(conv.getThreadId());
                        }

                        // The converted video file is removed after the send call has returned.
                        if (videoFile != null) {
                            videoFile.delete();
                        }
                        // The IP copy is deleted only after the native send returned without an
                        // exception; appendIPParameter points the delete at the IP store.
                        if (SqliteWrapper.delete(context, context.getContentResolver(), CommonUtils.appendIPParameter(mmsUri), null, null) == 0) {
                            Log.e("TMSendIPMessageManage", "failed to delete message");
                        }

                    } catch (Exception e) {
                        // On any failure, the partly created draft is deleted so that no orphan
                        // native MMS remains, and then the IP message is marked failed.
                        if (mmsTransactionUri != null) {
                            if (SqliteWrapper.delete(context, context.getContentResolver(),
                                    mmsTransactionUri, null, null) == 0) {
                                Log.e("TMSendIPMessageManage",
                                        "failed to delete mms message");
                            }
                        }

                        TMSendIPMessageManager.handleMultiMediaFailedToSend(context, mmsUri);
                        e.printStackTrace();
                    }
                }
            };
            thread.start();

        }
    }

    /**
     * Rebuilds a multimedia send map from an outbox MMS row and its parts. It returns null when
     * either cursor is null, when no row matches, or when the map could not be built.
     */
    public static Object getMultimediaObj(final Context context, long msgId, boolean isRetry) {

        Object result = null;
        // The outbox URI gets the IP parameter and local_db=true, so the query is meant to reach
        // the app's own store rather than the shared provider.
        Uri localDb = Telephony.Mms.Outbox.CONTENT_URI;
        Uri.Builder builder = localDb.buildUpon();
        CommonUtils.appendIPParameter(builder);
        builder.appendQueryParameter("local_db", "true");
        localDb = builder.build();
        ContentResolver resolver = context.getContentResolver();
        Cursor msgsCursor = null;
        Cursor partCursor = null;
        try {
            msgsCursor = SqliteWrapper.query(context, resolver, ContentUris.withAppendedId(localDb, msgId), null, null, null, null);
            // Parts are read from the mms part path for the same id, with the IP parameter, so
            // they come from the same store as the message row.
            Uri uri = Uri.parse("content://mms/" + msgId + "/part");
            uri = CommonUtils.appendIPParameter(uri);
            partCursor = SqliteWrapper.query(context, resolver, uri, null, null, null, null);
            if (msgsCursor != null && partCursor != null) {
                try {
                    String text = "";
                    String textOfMultimedia = "";
                    while (msgsCursor.moveToNext()) {
                        // The part with cid <text_0> supplies the message text. The value kept
                        // from the other matched part is its ct column, which later becomes key 16
                        // and chooses the media branch.
                        while (partCursor.moveToNext()) {
                            String contentId = partCursor.getString(partCursor.getColumnIndex("cid"));
                            if (contentId.equals("<text_0>")) {
                                text = partCursor.getString(partCursor.getColumnIndex("text"));
                            } else if (contentId.equals("<filename without text>")) {
                                textOfMultimedia = partCursor.getString(partCursor.getColumnIndex("ct"));
                            }
                        }
                        long threadId = msgsCursor.getLong(msgsCursor.getColumnIndex("thread_id"));
                        long mmsId = msgsCursor.getLong(msgsCursor.getColumnIndex("_id"));
                        String mmsSubject = msgsCursor.getString(msgsCursor.getColumnIndex("sub"));
                        long parentRef = msgsCursor.getLong(msgsCursor.getColumnIndex("tm_reply_to_server_id"));
                        // A missing subject is replaced with "", so key 9 is never null for these
                        // maps.
                        if (mmsSubject == null) {
                            mmsSubject = "";
                        }
                        int priority = PriorityStorage.getPriorityNumberByMsgId(mmsId, context.getApplicationContext());
                        Conversation conv = Conversation.get(context, threadId, true);
                        int multimediaSize = msgsCursor.getInt(msgsCursor.getColumnIndex("m_size"));
                        int typeOfSentMsg = msgsCursor.getInt(msgsCursor.getColumnIndex("tm_msg_type_of_sent_msg"));
                        // Only a retry carries the stored unique key into key 21; a first send
                        // passes "" and false.
                        if (isRetry) {
                            String uniqeMsgId = msgsCursor.getString(msgsCursor.getColumnIndex("tm_mms_uniq_key"));
                            // Key 15 is rebuilt as the outbox URI plus msgId, and the failure
                            // handlers later parse that id back out of it.
                            result = prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(), text, priority, conv, mmsSubject, textOfMultimedia, ContentUris.withAppendedId(Telephony.Mms.Outbox.CONTENT_URI, msgId), multimediaSize, context, parentRef, typeOfSentMsg, uniqeMsgId, true);
                        } else {
                            result = prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(), text, priority, conv, mmsSubject, textOfMultimedia, ContentUris.withAppendedId(Telephony.Mms.Outbox.CONTENT_URI, msgId), multimediaSize, context, parentRef, typeOfSentMsg, "", false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (msgsCursor != null) {
                msgsCursor.close();
            }
            if (partCursor != null) {
                partCursor.close();
            }
        }
        return result;
    }

    /**
     * Rebuilds a text send map from an outbox SMS row. The map gets no key 6, so the caller must
     * add the IP URIs before moveIpSmsToNative.
     */
    public static Object getIPSmsObj(final Context context, long ipId, boolean isRetry) {
        Uri ipSms = Telephony.Sms.Outbox.CONTENT_URI;
        Object result = null;
        ContentResolver resolver = context.getContentResolver();
        // Rows are read in ascending date order, and each row overwrites result, so the last row
        // read is the one returned.
        Cursor cursor = SqliteWrapper.query(context, resolver, ContentUris.withAppendedId(ipSms, ipId), null, null, null, "date ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String text = cursor.getString(cursor.getColumnIndex("body"));
                    String[] dest = new String[1];
                    dest[0] = cursor.getString(cursor.getColumnIndex("address"));
                    long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                    ipId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // The reply server id is passed as parentServerId; 0 is not treated as "no
                    // parent", only -1 is.
                    long serverId = cursor.getLong(cursor.getColumnIndex("reply_to_server_msg_id"));
                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                    int typeOfSentMsg = cursor.getInt(cursor.getColumnIndex("tm_msg_type_of_sent_msg"));
                    if (subject == null) {
                        subject = "";
                    }
                    int priority = PriorityStorage.getPriorityNumberByMsgId(ipId, context.getApplicationContext());
                    Conversation conv = Conversation.get(context, threadId, true);
                    // Both the display text and the signature text are set to the raw body.
                    String displayText = text;
                    String textForSign = text;
                    String uniqId = cursor.getString(cursor.getColumnIndex("tm_sms_uniq_key"));
                    result = prepareSendingMessage(dest, text, displayText, priority, conv, subject, textForSign, context, serverId, typeOfSentMsg, uniqId, true);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Sends one stored IP SMS natively. Nothing happens when no row is found, because getIPSmsObj
     * then returns null.
     */
    public static void sendOneIPsms(Context context, long ipId) {
        Object ob = getIPSmsObj(context, ipId, false);
        if (ob != null) {
            HashMap<Integer, Object> data = CommonUtils.uncheckedCast(ob);
            Uri[] uris = new Uri[1];
            // Key 6 is built from the general SMS URI and the same id, so that moveIpSmsToNative
            // can later delete or fail exactly this row.
            uris[0] = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, ipId);
            data.put(6, uris);
            TMSendIPMessageManager.moveIpSmsToNative(context, data);
        }

    }

}
