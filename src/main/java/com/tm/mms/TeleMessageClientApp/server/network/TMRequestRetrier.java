/*
 * Resends outgoing IP text and multimedia messages and acts as the callback listener for those
 * sends. Each instance wraps one message's integer-keyed data map. The constructor raises a shared
 * static counter, and every success or failure callback lowers it, posting a RetrierEvent once it
 * reaches zero. retrySendIp schedules timed resends and falls back to native sending when no
 * retries remain. The static methods rebuild messages from outbox rows and dispatch them directly,
 * as broadcast (request ID 3) or as group (request ID 2); onFailure uses those IDs to mark the row
 * pending or hand the failure on.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.server.comunication.RetrierEvent;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class TMRequestRetrier implements ITMRequest {

    /**
     * Set to this instance in the constructor and handed to each RetryTask, so a scheduled resend
     * reports its outcome back to this same retrier.
     */
    private ITMRequest _listener;
    private Context _context;
    /**
     * The message data map; retrySendIp and the callbacks cast it to HashMap<Integer, Object>.
     */
    private Object _res;
    private final String TAG = "TMRequestRetrier";
    /**
     * Number of retriers still waiting for a callback. It is raised under the class lock in the
     * constructor and lowered in sendEvent; resetCounter sets it to zero directly.
     */
    public static Integer _refCount =0;

    public TMRequestRetrier(Context context, Object res) {
        _context = context;
        _res = res;
        _listener=this;
        synchronized (TMRequestRetrier.class) {
            _refCount++;
        }
    }

    /**
     * The map holds a network-failure flag under key 11 and the retry counter object under key 12.
     * The first call on a map creates a counter allowing 4 resends; later calls reuse it. With 4
     * allowed, the task raises the count to 1, 2, 3 and 4; on the next call 4 < 4 is false, so the
     * message moves to native sending.
     */
    public void retrySendIp() {
        HashMap<Integer, Object> data = (HashMap<Integer, Object>) _res;

        Boolean networkFail = (Boolean) data.get(11);

        TMRequestRetryObject retryObject = (TMRequestRetryObject) data.get(12);
        long retryInterval;
        // When only IP messaging is allowed, the wait between resends is 60 seconds; otherwise it
        // is 5 seconds.
        if (CommonUtils.getInstance(_context).onlyIpMessaing()) {
            retryInterval = 60 * 1000;
        }
        else {
            retryInterval = 5 * 1000;
        }

        // A missing flag counts as false, so the message goes straight to native sending without
        // any retry.
        if (networkFail != null && networkFail == true) {
            if (retryObject != null) {
                if (!isAliveIPRequestRetry(retryObject, data, retryInterval, _listener, _context)) {
                    moveIPToNative(data);
                }
            } else {
                int maxRetries=4;
                TMRequestRetryObject retObject = new TMRequestRetryObject(maxRetries);
                // Storing the counter in the map lets a later call for the same message continue
                // the count instead of starting again at zero.
                data.put(12, retObject);
                if (!isAliveIPRequestRetry(retObject, data, retryInterval, _listener, _context)) {
                    moveIPToNative(data);
                    Log.d(TAG, "finished retries fallback to sms");
                }
            }
        } else {
            moveIPToNative(data);
        }
    }

    /**
     * Returns true when a resend was scheduled and false when the counter is used up. Each resend
     * gets its own Timer, which runs on its own background thread.
     */
    private boolean isAliveIPRequestRetry (TMRequestRetryObject retryObject, Object data, long retryInterval, ITMRequest listener, Context context) {
        boolean result=false;
        TimerTask retryTask;
        Timer myTimer;


        if (retryObject.hasMoreRetries()) {
            retryTask = new RetryTask(retryObject,data,listener,context);
            myTimer = new Timer();
            ((RetryTask) retryTask)._timer = myTimer;
            myTimer.schedule(retryTask, retryInterval);
            result=true;
        }

        return result;
    }

    private class RetryTask extends TimerTask  {
        TMRequestRetryObject _retryObj;
        Object _data;
        ITMRequest _listener;
        Context _context;
        Timer _timer;

        public RetryTask(TMRequestRetryObject retryObject, Object data, ITMRequest listener, Context context) {
            _retryObj=retryObject;
            _data=data;
            _listener=listener;
            _context=context;
        }

        @Override
        public void run() {
            // The schedule is single-shot, so cancelling here only ends the timer thread and drops
            // no later runs.
            if (_timer != null) {
                _timer.cancel();
            }
            // The attempt is counted before the resend starts, so the next hasMoreRetries check
            // already includes this attempt.
            _retryObj.setnumOfRetries(_retryObj.getnumOfRetries()+1);
            Log.d(TAG,"retry number " + _retryObj.getnumOfRetries());

            // Resends the same map through the same listener, so a further network failure reaches
            // the same retrier with the counter under key 12 intact.
            SendHandler sendHandler = new SendHandler(_context, (HashMap<Integer, Object>) _data, _listener);
            sendHandler.prepareToSendMessage();
        }
    }

    /**
     * Walks the SMS outbox oldest first and keeps only rows whose thread_id passes isOffsetID. A
     * row is resent when onStart is true or its tm_pending_status is above zero. Status 2 loads a
     * group conversation, status 3 a broadcast, and any other value a plain conversation. An
     * exception in one row is caught so the remaining rows are still processed, and the cursor is
     * closed in finally.
     */
    public static void retryOnAppStart(Context context,  boolean onStart)
    {
        Uri uri = Telephony.Sms.Outbox.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = SqliteWrapper.query(context, resolver, uri, null, null, null, "date ASC");
        Object res;
        try
        {
            if (c != null)
            {
                while (c.moveToNext())
                {
                  long threadId = c.getLong(c.getColumnIndex("thread_id"));
                    boolean isSharedApp = CommonUtils.isOffsetID(threadId);
                  if (isSharedApp)
                  {
                    try {
                      int status = c.getInt(c.getColumnIndex("tm_pending_status"));
                      int typeOfSentMessage= c.getInt(c.getColumnIndex("tm_msg_type_of_sent_msg"));
                      // On a non-start run, only rows marked pending by signTheMsg are resent.
                      if (onStart || status > 0)
                      {
                              long msgId = c.getLong(c.getColumnIndex("_id"));
                              Log.d("start","the tm_pending_status exists");
                              String msgText = c.getString(c.getColumnIndex("body"));
                              Conversation conv=null;
                              long serverIdToReply = c.getLong(c.getColumnIndex("reply_to_server_msg_id"));
                              String subject = c.getString(c.getColumnIndex("subject"));
                              String finalSubject = subject == null ? "" : subject;
                              int priority = PriorityStorage.getPriorityNumberByMsgId(msgId,context.getApplicationContext());
                              if (status == 2) {
                                conv = ConversationGroup.get(context, threadId, true);
                              } else if (status == 3) {
                                conv = ConversationBroadcast.get(context, threadId, true);
                              } else {
                                conv = Conversation.get(context, threadId, true);
                              }
                              String formatMessage = msgText;
                              String ipContent = msgText;
                              String uniqKey = c.getString(c.getColumnIndex("tm_sms_uniq_key"));
                              res=TMSendIPMessageManager.prepareSendingMessage(conv.getRecipients().getNumbers(),msgText, formatMessage,priority,conv,finalSubject,ipContent,context,serverIdToReply,typeOfSentMessage,uniqKey,true);
                              HashMap<Integer, Object> data = (HashMap<Integer, Object>) CommonUtils.uncheckedCast(res);

                              Uri[] callBackUri={ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId)};
                              // Key 6 holds the callback URIs; signTheMsg updates the SMS row
                              // through them.
                              data.put(6,callBackUri);
                              if (status > 0) {
                                  // Clears the pending mark before the resend. If the resend later
                                  // fails while offline, onFailure sets the mark again, and a
                                  // later scan picks the row up.
                                  signTheMsg(data, context, 0);
                              }
                              // Group status, or a conversation with a positive group id, goes out
                              // as a group request tagged 2. Status 3 goes out as a broadcast
                              // request tagged 3, and anything else goes through SendHandler. The
                              // tags decide the branch taken in onFailure.
                              if (status != 2 && conv.getGroupId() <= 0) {
                                    if (status == 3) {
                                      TMNetworkManager.getInstance().TMGetSendGlobalGroupMessageRequest(context, new TMRequestRetrier(context, data), data).setID(3);
                                    }
                                    else {
                                        new SendHandler(context, data, new TMRequestRetrier(context, data)).prepareToSendMessage();
                                    }
                                }
                                else {
                                TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(context, new TMRequestRetrier(context, data), data).setID(2);
                              }
                      }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                  }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A message id of 0 means no filter: every multimedia outbox row is considered.
     */
    public static void retryMultimediaOnAppStart(Context context,  boolean onStart) {
        retryMultimediaOnAppStart(context, onStart, 0);
    }

    /**
     * Queries the local multimedia outbox. For each row it looks up the pending-messages entry
     * whose msg_id is revertOffsetID of the row id. The message is resent only when that entry
     * exists and its err_type is below 10. The text comes from the part with cid <text_0>, and the
     * content type from the part with cid <filename without text>. The three cursors are reused
     * across rows and all closed in finally.
     */
    public static void retryMultimediaOnAppStart(Context context,  boolean onStart,long messageID) {
        Uri uri = Telephony.Mms.Outbox.CONTENT_URI;
        Uri.Builder builder = uri.buildUpon();
        CommonUtils.appendIPParameter(builder);
        builder.appendQueryParameter("local_db", "true");
        uri = builder.build();
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        Cursor partc = null;
        Cursor failedMessages = null;
        try {
            c = SqliteWrapper.query(context, resolver, uri, null, null, null, null);
            while(c!=null&& c.moveToNext()) {
                  int status = c.getInt(c.getColumnIndex("tm_pending_status"));
                        long msgId = c.getLong(c.getColumnIndex("_id"));
                        // With a positive messageID, every other row is skipped.
                        if (messageID > 0 && msgId != messageID) {
                            continue;
                        }
                    // reset the error type of the requested message
                    if (messageID > 0) {
                        ContentValues contentValue = new ContentValues();
                        contentValue.put("err_type", 0);
                        // A failed reset is only logged; the row is still processed.
                        if (SqliteWrapper.update(context, context.getContentResolver(), CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI), contentValue, "msg_id=" + CommonUtils.revertOffsetID(msgId), null) == 0) {
                            Log.e("TMSendIPMessageManager", "failed to update");
                        }
                    }

                        // The cursor from the previous row is closed before reassignment, so only
                        // one stays open.
                        if (failedMessages != null) {
                            failedMessages.close();
                        }
                        failedMessages = SqliteWrapper.query(context, resolver, CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI), null, "msg_id=" + CommonUtils.revertOffsetID(msgId), null, null);
                        int count = failedMessages.getCount();
                        if (count > 0) {
                            // Moves onto the first row, which the err_type read in the resend
                            // check needs.
                            failedMessages.moveToNext();
                            failedMessages.getInt(failedMessages.getColumnIndex("err_type"));

                        }
                        // An explicitly requested message is resent even when it is not marked
                        // pending and this is not a start run.
                        if (onStart || status > 0 || messageID > 0) {
                            if (failedMessages != null && failedMessages.getCount() > 0) {
                                 // Rows with no pending-messages entry, or with err_type 10 or
                                 // higher, are left in the outbox untouched.
                                 if (failedMessages.getInt(failedMessages.getColumnIndex("err_type")) < 10) {

                                    Uri partUri = Uri.parse("content://mms/" + msgId+ "/part");
                                    partUri = CommonUtils.appendIPParameter(partUri);
                                  if (partc != null) {
                                    partc.close();
                                  }
                                  partc = SqliteWrapper.query(context, resolver, partUri, null, null, null, null);
                                  if (partc != null) {
                                    try {

                                      String msgText = "";
                                      String cid = "";
                                      String contentType = "";
                                      while (partc.moveToNext()) {
                                        cid = partc.getString(partc.getColumnIndex("cid"));
                                        // A part with a null cid throws here; the catch below logs
                                        // it and skips only this message.
                                        if (cid.equals("<text_0>")) {
                                          // If several parts match, the last one read wins.
                                          msgText = partc.getString(partc.getColumnIndex("text"));
                                        } else if (cid.equals("<filename without text>")) {
                                          contentType = partc.getString(partc.getColumnIndex("ct"));
                                        }
                                      }
                                      long threadId = c.getLong(c.getColumnIndex("thread_id"));
                                      String subject = c.getString(c.getColumnIndex("sub"));
                                      long serverIdToReply = c.getLong(c.getColumnIndex("tm_reply_to_server_id"));
                                      String finalSubject = subject == null ? "" : subject;
                                      int priority = PriorityStorage.getPriorityNumberByMsgId(msgId, context.getApplicationContext());
                                      Conversation conv;
                                      if (status == 2) {
                                        conv = ConversationGroup.get(context, threadId, true);
                                      } else if (status == 3) {
                                        conv = ConversationBroadcast.get(context, threadId, true);
                                      } else {
                                        conv = Conversation.get(context, threadId, true);
                                      }
                                      int contentSize = c.getInt(c.getColumnIndex("m_size"));
                                      int typeOfMsg = c.getInt(c.getColumnIndex("tm_msg_type_of_sent_msg"));
                                      String uniqMEssageId = c.getString(c.getColumnIndex("tm_mms_uniq_key"));
                                      // The message's outbox URI is passed in so the prepared
                                      // message refers to the stored row.
                                      Object msg = TMSendIPMessageManager.prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(), msgText, priority, conv, finalSubject, contentType, ContentUris.withAppendedId(Telephony.Mms.Outbox.CONTENT_URI, msgId), contentSize, context, serverIdToReply, typeOfMsg, uniqMEssageId, true);
                                      HashMap<Integer, Object> data = (HashMap<Integer, Object>) CommonUtils.uncheckedCast(msg);
                                      Uri[] callBackUri = {ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId)};
                                      // As for SMS, key 6 holds the callback URI, here pointing at
                                      // the multimedia row.
                                      data.put(6, callBackUri);
                                      if (status > 0) {
                                        signTheMsg(data, context, 0);
                                      }
                                      // Same routing as for SMS: group request tagged 2, broadcast
                                      // request tagged 3, otherwise SendHandler.
                                      if (status != 2 && conv.getGroupId() <= 0) {
                                        if (status == 3) {
                                          TMNetworkManager.getInstance().TMGetSendGlobalGroupMessageRequest(context, new TMRequestRetrier(context, data), data).setID(3);
                                        } else {
                                          new SendHandler(context, data, new TMRequestRetrier(context, data)).prepareToSendMessage();
                                        }
                                      } else {
                                        TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(context, new TMRequestRetrier(context, data), data).setID(2);

                                      }
                                    }catch (Exception ex){
                                      ex.printStackTrace();
                                    }
                                  }
                                }
                                }
                            }
                        }
            }finally{
            if (c!=null) {
                c.close();
            }
            if (partc!=null) {
                partc.close();
            }
            if (failedMessages!=null) {
                failedMessages.close();
            }
            }
    }

    /**
     * Runs only when the flavor allows answering threads. Text retries run first, then multimedia,
     * then stuck downloads, all on the calling thread.
     */
    public static void retryAllMessageOnStart(Context context, boolean onStart) {
        if (FlavorConfig.instance().canAnswerThread()) {
            retryOnAppStart(context,  onStart);
            retryMultimediaOnAppStart(context,  onStart);
        // resume downloads left unfinished
            resumeStuckMultimediaDownloads(context);
        }
    }

    /**
     * Finds multimedia rows whose st column equals 11 in the local IP store and starts a new
     * download for each, passing no listener.
     */
    public static void resumeStuckMultimediaDownloads(Context context) {
        // find downloads left in the stuck state
        String selection = "st = ?";
        Uri.Builder builder = Telephony.Mms.CONTENT_URI.buildUpon();
        CommonUtils.appendIPParameter(builder);
        builder.appendQueryParameter("local_db", "true");

        Cursor mmsCursor = SqliteWrapper.query(context, context.getContentResolver(),
                builder.build(), new String[] { "_id" }, selection,
                new String[] { Integer.toString(11) }, "");

        // On an empty cursor this returns false. The count check below keeps the do-while from
        // reading a row that is not there.
        mmsCursor.moveToFirst();

        // restart each of them
        if (mmsCursor.getCount() > 0) {
            // A do-while is used because the cursor is already on its first row; it handles that
            // row before advancing.
            do {
                long mmsId = mmsCursor.getLong(mmsCursor.getColumnIndex("_id"));
                Uri mmsUri = ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, mmsId);

                TMNetworkManager.getInstance().downloadMultimediaRequest(context,
                        null, mmsUri);

            } while (mmsCursor.moveToNext());
        }

        mmsCursor.close();
    }

    /**
     * Loads the multimedia data for the id and does nothing if none is found. Otherwise it resets
     * err_type in the pending-messages entry, whose msg_id is revertOffsetID of the id, and sends.
     * A failed update is only logged, and the send still runs.
     */
    public static void retryMultimediaOneTime(Context context, long id) {
        Object res = TMSendIPMessageManager.getMultimediaObj(context, id, true);
        if (res != null) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("err_type", 0);
            long msgId = CommonUtils.revertOffsetID(id);
            if (SqliteWrapper.update(context, context.getContentResolver(), CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI), contentValue, "msg_id=" + msgId, null) == 0) {
                Log.e("TMSendIPMessageManager", "failed to update");
            }
            HashMap<Integer, Object> data = (HashMap<Integer, Object>) CommonUtils.uncheckedCast(res);
            SendHandler sendHandler = new SendHandler(context, data, new TMRequestRetrier(context, data));
            sendHandler.prepareToSendMessage();
        }
    }

    /**
     * Loads the SMS data for the id and, when found, sets the row's type column to 4. It then
     * points key 6 at that row so later status updates reach it, and sends through SendHandler
     * with a new retrier.
     */
    public static void retryOneIP(Context context, long id) {
        Object res = TMSendIPMessageManager.getIPSmsObj(context, id, true);
        if (res != null) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("type", 4);
            if (SqliteWrapper.update(context, context.getContentResolver(), ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), contentValue, null, null) == 0) {
                Log.e("TMSendIPMessageManager", "failed to update");
            }
            HashMap<Integer, Object> data = (HashMap<Integer, Object>) CommonUtils.uncheckedCast(res);
            Uri[] callBackUri = {ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id)};
            data.put(6, callBackUri);
            SendHandler sendHandler = new SendHandler(context, data, new TMRequestRetrier(context, data));
            sendHandler.prepareToSendMessage();
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object res) {
        // A request tagged 0 that returns a result starts the follow-up send request, tagged 1,
        // with this same retrier as its listener. The counter is lowered on every callback
        // regardless.
        if (request.getID() == 0 && res != null) {
            TMNetworkManager.getInstance().getSendMessageRequest(_context, this, res).setID(1);
        }
        sendEvent();
    }

    /**
     * For a tagged-1 send when only IP messaging is allowed: with no Wi-Fi or mobile data the row
     * is marked pending with 1; with a connection it goes to handleFailedToSend. Without that
     * restriction it falls back to native sending. For group (2) and broadcast (3) failures while
     * offline, the row is marked with the same number and a network job is scheduled, so a later
     * scan routes it the same way. For example, an offline broadcast failure stores 3 and is
     * resent as broadcast. Other tags only post the event.
     */
    @Override
    public void onFailure(TMRequest request, Object res) {
        HashMap<Integer, Object> hashMap = (HashMap<Integer, Object>) CommonUtils.uncheckedCast(res);

        if (request.getID() == 1) {

            if (CommonUtils.getInstance(_context).onlyIpMessaing()) {
                if (!CommonUtils.isWifiOr3GConnection(_context)) {
                    TMRequestRetrier.signTheMsg(hashMap, _context, 1);
                }
                else {
                    TMSendIPMessageManager.handleFailedToSend(_context,hashMap);
                }
            }
            else {
                moveIPToNative(hashMap);
            }


        } else if (request.getID() == 2 || request.getID() == 3 ) {
            if (!CommonUtils.isWifiOr3GConnection(_context)) {
                if (request.getID() == 2) {
                    TMRequestRetrier.signTheMsg(hashMap, _context, 2);
                }
                else {
                    TMRequestRetrier.signTheMsg(hashMap, _context, 3);
                }
                NetworkService.scheduleJob(_context);
            }
            else {
            TMSendIPMessageManager.handleFailedToSend(_context,hashMap);
            }
        }

        sendEvent();
    }

    /**
     * Posts RetrierEvent when the last outstanding retrier finishes; a value below zero also
     * triggers it.
     */
    private void sendEvent(){
        synchronized (TMRequestRetrier.class) {
            _refCount--;
            if (_refCount <= 0) {
                EventBus.getDefault().post(new RetrierEvent());
            }
        }
    }

    /**
     * A value under key 15 marks the message as multimedia; without it the map is treated as an
     * SMS.
     */
    private void moveIPToNative(HashMap<Integer, Object> data) {
        Object smsId = data.get(15);
        if (smsId != null) {
            TMSendIPMessageManager.moveIpMultiMediaToNative(_context,data,true);
        }
        else {
            TMSendIPMessageManager.moveIpSmsToNative(_context, data);
        }
    }

    /**
     * Writes tm_pending_status = sign, where 0 clears the mark. For multimedia, the message under
     * key 15 (a Uri) moves into the outbox with that status and the pending-failure handling runs;
     * the result is 1, or -1 on MmsException. For SMS, each URI under key 6 is updated, and the
     * row count from the last update is returned, or -1 when the array is empty. Key 6 must be
     * present on that path, since iterating a null array throws.
     */
    public static int signTheMsg(HashMap<Integer, Object> data, Context context,int sign) {
        Uri[] uris;
        Object smsId = data.get(15);
        int ret=-1;
        if (smsId != null) {
            Uri uri = (Uri)data.get(15);
            ContentValues statusValue = new ContentValues(1);
            statusValue.put("tm_pending_status", Integer.valueOf(sign));
            try {
                IPMultimedia.move(context, uri, Telephony.Mms.Outbox.CONTENT_URI, statusValue);
                TMSendIPMessageManager.handleMultiMediaFailedToSendAndPending(context, uri);
                ret = 1;
            } catch (MmsException e) {
                e.printStackTrace();
            }
        }
        else {
            uris = (Uri[]) data.get(6);
            ContentValues statusValue = new ContentValues(1);
            statusValue.put("tm_pending_status", Integer.valueOf(sign));
            for (Uri uri : uris) {
                ret=SqliteWrapper.update(context, context.getContentResolver(), uri, statusValue,null, null);
            }
        }
        return ret;
    }

    /**
     * Sets the counter to zero outside the class lock used by the constructor and sendEvent.
     */
    public static void resetCounter(){
        _refCount=0;
    }
}
