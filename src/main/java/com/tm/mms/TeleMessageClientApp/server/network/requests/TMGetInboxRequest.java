/*
 * Pulls new incoming messages from the server, stores them in the local message providers and
 * acknowledges them on the next call. preRun builds the request from values saved by the previous
 * postRun: a TTL, the last server time stamp and the JSON list of IDs handled last time. postRun
 * walks the returned "messagePresentationInfos" array and stores each entry as a multimedia or
 * text inbox message. It then updates unread counts, notifications, auto-forwarding and TTL
 * expiry, and saves the new time stamp and confirmation list for the next preRun. postExecute runs
 * after postRun and reads the fields postRun fills (fallbackMessages, oldfallback, isFirstTime) to
 * merge messages that were also sent by SMS fallback.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.CallbackObj;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.transaction.TMForwardManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.IPSMSUnifier;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that fetches the inbox; postRun reads the server reply and postExecute later uses the
 * fallback state that postRun collected.
 */
public class TMGetInboxRequest extends TMRequest implements ITMRequest {
    private static final String TAG = "TMGetInboxRequest";
    /**
     * Filled by postRun with each message flagged "hadSMSFallback" (plus its local thread_id and
     * msg_id), except on the first run; postExecute consumes it.
     */
    private JSONArray fallbackMessages = new JSONArray();
    /**
     * True when the saved list of fallback IDs not yet deleted is anything other than "[]", so
     * unification still runs in postExecute even if this reply added no fallback messages.
     */
    private boolean oldfallback = false;
    /**
     * Read from preferences in postRun; it stays false until a postRun finds that the reply parsed
     * with a messages array has no entries to handle. While it is true, fallback messages are not
     * collected and postExecute skips unification.
     */
    private boolean isFirstTime;

    public TMGetInboxRequest(Context context, ITMRequest listener,
                             ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder jsonRequest = new JsonIPRequestBuilder(_context);

        //Put message TTL
        jsonRequest.put(1296000000); // 15 days in milliseconds

        //Put messages time stamp up to when we got messages
        long lastTimeStamp = PrefManager.getLongPref(_context, R.string.tm_last_received_messages_time_stamp, System.currentTimeMillis() - 300000L);

        // With no saved value the default is five minutes (300000 ms) before now, so the first
        // request only asks for recent messages.
        jsonRequest.put(lastTimeStamp);

        //Put the IDs of the last received messages as confirmation
        String confirmationList = PrefManager.getStringPref(_context, R.string.tm_last_received_messages_ids, "[]" );
        // These are the server IDs saved at the end of the previous postRun; sending them back
        // acknowledges that those messages were handled. The default "[]" sends an empty
        // acknowledgement.
        jsonRequest.put(new JSONArray(confirmationList));

        // The built JSON becomes the POST body sent by the base request.
        _postString = jsonRequest.getRequest().toString();
    }

    /**
     * Each server message ends in one of three ways: stored as MMS (one inbox row per file),
     * stored as SMS, or only acknowledged. In nearly every case its ID goes into the confirmation
     * list; that list and the reply's time stamp are what the next preRun sends.
     */
    @Override
    protected void postRun() throws Exception {

        JSONObject jasonObject = getJasonObject();

        // The preference is read without a default, and any stored value other than "[]" (compared
        // without regard to case) marks earlier fallback messages as still pending.
        oldfallback = !PrefManager.getStringPref(_context, R.string.tm_fallback_messages_ids_not_deleted).equalsIgnoreCase("[]");

        Uri insertedUri = null;

        // With no parsed reply nothing is stored and no preference is changed, so the next request
        // resends the same time stamp and confirmation list.
        if (jasonObject != null) {

            JSONArray curMessages = new JSONArray();
            JSONArray jMessageArr = jasonObject.getJSONArray("messagePresentationInfos");

            // _messageData receives 2 here; in the normal path further down it becomes a Boolean
            // telling whether the confirmation list is empty.
            if(jMessageArr == null){
                _messageData = 2;
            }
            else{
                //Insert all messages, and collect their IDs for the confirmation list
                int length = jMessageArr.length();

                JSONObject jMessageDetails;

                Long id;
                String from = null;
                String subject;
                String body = "";
                long ttl;
                long locationmsg = 0;
                String subjectBody = "";
                String callback = "";
                long dialogGroupId;
                List<Long> newMessageThreadIds = new ArrayList<>();
                // Read once per reply; it decides whether fallback messages are kept for
                // unification and whether the first-retrieve broadcast is sent.
                isFirstTime = PrefManager.getBooleanPref(_context, R.string.tm_ip_pop_up_first_time, true);

                //Confirmation list of the handled message IDs
                StringBuilder sbConfirmationList = new StringBuilder("[");

                // The label lets the per-file loop skip the rest of a whole message when its group
                // thread is missing or its date is outdated.
                messageLoop:
                for(int i = 0 ; i < length ; i++){
                    boolean isLocationMessage = false;
                    callback = "";
                    boolean newfallback = false;

                    //Create a jason object that holds all message information
                    jMessageDetails = jMessageArr.getJSONObject(i);

                    // The flag is optional; when it is absent or null the message is treated as
                    // not having had an SMS fallback.
                    if(!jMessageDetails.isNull("hadSMSFallback")){
                        newfallback = jMessageDetails.getBoolean("hadSMSFallback");
                    }

                    /* Confirmation messages are only acknowledged */
                    if(Long.valueOf(jMessageDetails.getLong("messageType")) == 190L){
                        sbConfirmationList.append(jMessageDetails.get("id"));
                        sbConfirmationList.append(",");
                        continue;
                    }

                    // A missing or unparsable "ttl" gives -1, so the message is stored but never
                    // scheduled for expiry. Only a value of exactly 0 skips storage.
                    try{
                        ttl = Long.parseLong(jMessageDetails.getString("ttl"));
                    }
                    catch (Exception e){
                        ttl = -1;
                    }

                    /* A message with TTL == 0 is acknowledged without being stored */
                    if(ttl == 0){
                        sbConfirmationList.append(jMessageDetails.get("id"));
                        sbConfirmationList.append(",");
                        continue;
                    }

                    /* Check if we have multimedia */
                    JSONArray fileMessages = null;
                    // A message without a "fileMessages" array makes getJSONArray throw; only
                    // location texts are then turned into a file list, and anything else goes down
                    // the text-message path.
                    try{
                        fileMessages = jMessageDetails.getJSONArray("fileMessages");
                    }
                    catch (JSONException e){

                        //check it's that location message
                        if(CommonUtils.isLocationMessage(jMessageDetails.getString("text"))){
                            // The location message is saved with the already-downloaded state, and
                            // its image is stored near the end of the loop using the local ID in
                            // locationmsg.
                            isLocationMessage = true;
                            fileMessages = CommonUtils.createLocation(jMessageDetails);
                            //A MUA location message is also stored as a separate text message
                            if(CommonUtils.isMUALocation(jMessageDetails.getString("text"))){
                                // The separate MUA text is dated one millisecond before the server
                                // date. Example: a server date of 1000000 gives 999999, so it
                                // sorts just before the location message.
                                long newMUADate = jMessageDetails.getLong("date");
                                newMUADate -=1;
                                String subjectMUA = jMessageDetails.getString("subject");
                                String fromMUA = jMessageDetails.getString("from");
                                String textMUA = CommonUtils.getMUAMessage(_context, subjectMUA, jMessageDetails.getString("text"));
                                CommonUtils.insertMUALocationMessage(_context, fromMUA, textMUA, newMUADate);
                                // If no location file list could be built, only the MUA text is
                                // stored. That message is then skipped without adding its ID to
                                // the confirmation list.
                                if(fileMessages == null){
                                    continue;
                                }
                            }
                        }
                    }

                    ContentValues values = null;

                    long msgDate = 0;
                    long msg_id = 0;
                    long threadIdTM = 0;
                    boolean isMultimedia = false;
                    boolean isblockNumber = false;
                    // Computed once per message; together with removeSubject it decides whether
                    // the subject is cleared.
                    boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(_context);
                    // Each file becomes its own MMS inbox row sharing the server ID; messageIds
                    // and server_msg_ids keep one slot per file.
                    if(fileMessages != null && fileMessages.length() > 0){

                        int msgCount = fileMessages.length();

                        long[] messageIds = new long[msgCount];
                        long[] server_msg_ids = new long[msgCount];
                        for(int j = 0 ; j < msgCount ; j++){

                            isMultimedia = true;

                            JSONObject jMessageJson = fileMessages.getJSONObject(j);
                            String path = jMessageJson.getString("value");
                            String contentId = jMessageJson.getString("fileName");
                            String mimeType = jMessageJson.getString("mimeType");

                            // Plain-text attachments are stored with the text/html content type.
                            if(mimeType.equals("text/plain")) {
                                mimeType = "text/html";
                            }
                            //The message date is shifted by 2 seconds
                            msgDate = ((Long.valueOf(jMessageDetails.getLong("date"))) + 2000);

                            //Add one second per file so the files of one message get separate dates
                            GregorianCalendar delayDateByJ = new GregorianCalendar();
                            // The server date gets 2000 ms added, then j seconds for file j.
                            // Example: date 1000000 gives 1002000 for file 0 and 1003000 for file
                            // 1, so the files of one message sort in order.
                            delayDateByJ.setTime(new Date(msgDate));
                            delayDateByJ.add(Calendar.SECOND, j);
                            msgDate = delayDateByJ.getTimeInMillis();

                            dialogGroupId = jMessageDetails.getLong("dialogGroupId");

                            //Insert details of message
                            from = jMessageDetails.getString("from");

                            //block function for messages
                            final ThreadObj threadObj = ThreadsStorage.getInstance(_context)
                                    .getThreadObjByPhone(from);
                            // A sender counts as blocked only when a thread is stored for that
                            // phone number and its block value is above zero.
                            if (threadObj == null) {
                                isblockNumber = false;
                            } else if (threadObj.getBlock() > 0) {
                                isblockNumber = true;
                            } else {
                                isblockNumber = false;
                            }

                            /*We form a ContentValues so we can save the msg in the DB*/
                            id = jMessageDetails.getLong("id");
                            // With an enterprise number, removeSubject can make the subject be
                            // dropped entirely.
                            if (hasEnterpriseNumber && CommonUtils.removeSubject(jMessageDetails.getString("subject"))){
                                subject = "";
                            } else {
                                subject = jMessageDetails.getString("subject");
                            }
                            body = jMessageDetails.getString("text");
                            long size = jMessageDetails.getLong("size");

                            // A JSON null read through getString arrives as the literal text
                            // "null", so both fields are cleared in that case.
                            if(subject.equals("null"))
                                subject = "";
                            if(body.equals("null"))
                                body = "";

                            values = new ContentValues(6);
                            values.put("read", Integer.valueOf(jMessageDetails.getBoolean("isRead") ? 1 : 0));
                            values.put("tm_msg_type", 2);
                            values.put("server_msg_id", id);

                            // Box 1 and the receiving type mark the row as incoming; a normal file
                            // starts as not downloaded.
                            values.put("msg_box", 1);
                            values.put("m_type", IPMultimedia.MESSAGE_TYPE_RECIVING);
                            if(!isLocationMessage)
                                values.put("st", IPMultimedia.MESSAGE_INCOMING_NOT_DOWNLOAD );
                            else
                                values.put("st", IPMultimedia.MESSAGE_INCOMING_ALREADY_DOWNLOAD );
                            // MMS rows store the date in seconds (1003000 ms becomes 1003), while
                            // the SMS path below stores milliseconds.
                            values.put("date", msgDate / 1000);

                            ArrayList<String> receipient = new ArrayList<String>();
                            receipient.add(from);
                            ContactList recipients = ContactList.getByNumbers(receipient, false);
                            Conversation conversation = null;
                            // For a group message whose group has no local thread, the ID is still
                            // acknowledged and every remaining file of that message is skipped, so
                            // the message is dropped.
                            if (dialogGroupId > 0) {
                                long threadGroupId = GroupOperationUtils.getThreadIdByGroupId(_context, dialogGroupId);
                                if (threadGroupId <= 0) {
                                    // confirm the message delivered.
                                    sbConfirmationList.append(jMessageDetails.get("id"));
                                    sbConfirmationList.append(",");
                                    continue messageLoop;
                                }
                                // check if message invalid by date
                                conversation = ConversationGroup.get(_context, threadGroupId,dialogGroupId);
                                ConversationGroup groupConv = (ConversationGroup) conversation;
                                // When isNeedUpdate rejects the message date, the message is
                                // acknowledged but not stored.
                                if (groupConv.isNeedUpdate(msgDate) == false) {
                                    sbConfirmationList.append(jMessageDetails.get("id"));
                                    sbConfirmationList.append(",");
                                    continue messageLoop;
                                }
                            } else {
                                conversation = Conversation.get(_context, recipients , false, true);
                            }
                            // The local thread ID is made sure to exist before it is written into
                            // the row. If the conversation has no native messages, its thread ID
                            // is cleared afterwards.
                            threadIdTM = conversation.ensureLocalThreadId();
                            if(conversation.getNativeMsgCount() == 0){
                                conversation.clearThreadId();
                            }
                            // The provider receives the thread ID converted by revertOffsetID,
                            // while threadIdTM keeps the local value used for TTL and thread
                            // lookup.
                            values.put("thread_id", CommonUtils.revertOffsetID(threadIdTM));
                            values.put("ct_t", from);

                            if (!StringUtils.isEmpty(subject)) {
                                values.put("sub", subject);
                            }

                            // Private messages from a blocked sender are not inserted; insertedUri
                            // stays null and the message is still acknowledged below. Group
                            // messages are stored even from blocked senders.
                            if (dialogGroupId <= 0 && isblockNumber) {
                                insertedUri = null;
                            } else {
                                // Put the data to the DB
                                insertedUri = SqliteWrapper.insert(_context, _context.getContentResolver(),
                                        CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI), values);
                                long localMsgId = ContentUris.parseId(insertedUri);
                                locationmsg = localMsgId;

                                Uri partsUri = Uri.parse("content://mms/" + localMsgId + "/part");

                                // The text body is stored once, as a text_0.txt part on the first
                                // file's row only. The question hook may add columns before that
                                // part is inserted.
                                if( !StringUtils.isEmpty(body) && (j == 0) ){
                                    /* Save body */
                                    ContentValues valuesBody = new ContentValues();
                                    valuesBody.put("text", body);
                                    createQuestionMessage(body, msgDate, from, valuesBody);
                                    valuesBody.put("cl", "text_0.txt");
                                    valuesBody.put("cid", "<text_0>");
                                    valuesBody.put("ct", "text/plain");

                                    SqliteWrapper.insert(_context, _context.getContentResolver(),
                                            CommonUtils.appendIPParameter(partsUri), valuesBody);
                                }

                                /*Save multimiadia part of the message*/
                                ContentValues valuesFileData = new ContentValues();
                                valuesFileData.put("cl", path);
                                valuesFileData.put("cid", "<" + contentId + ">");
                                valuesFileData.put("name", contentId);
                                valuesFileData.put("ct", mimeType);
                                valuesFileData.put("ctt_s", size);
                                /* Insert data to DB. We don't care about the URI since it just insert data part of the files */
                                SqliteWrapper.insert(_context, _context.getContentResolver(),
                                        CommonUtils.appendIPParameter(partsUri), valuesFileData);

                                // Every file except the last is scheduled for expiry here, with j
                                // extra seconds. Example: ttl 30 with three files gives 30000 ms
                                // for file 0 and 31000 ms for file 1. The last file is scheduled
                                // after the loop with 30000 ms, using msg_id. A negative ID marks
                                // an MMS row.
                                messageIds[j] = localMsgId;
                                if(j < msgCount - 1 && ttl > 0){
                                    TTLServiceIP.insertNewMessage(_context, isMultimedia ? -1 * localMsgId : localMsgId, threadIdTM, (j + ttl) * 1000);
                                }
                            }
                            // The server ID is added once per file, so a two-file message with ID
                            // 5 gives "5,5," in the list.
                            sbConfirmationList.append(jMessageDetails.get("id"));
                            sbConfirmationList.append(",");
                            server_msg_ids[j] = id;
                        }

                    }
                    else{

                        /* We got some text message */

                        //Insert details of message
                        msgDate = ((Long.valueOf(jMessageDetails.getLong("date"))) + 2000);
                        // The text path repeats the same date shift (+2000 ms), block check and
                        // subject rules as the file path, but stores a single SMS row.
                        from = jMessageDetails.getString("from");

                        //block function for messages
                        final ThreadObj threadObj = ThreadsStorage.getInstance(_context)
                                .getThreadObjByPhone(from);
                        if (threadObj == null) {
                            isblockNumber = false;
                        } else if (threadObj.getBlock() > 0) {
                            isblockNumber = true;
                        } else {
                            isblockNumber = false;
                        }
                        /*We form a ContentValues so we can save the msg in the DB*/
                        id = jMessageDetails.getLong("id");
                        if (hasEnterpriseNumber && CommonUtils.removeSubject(jMessageDetails.getString("subject"))){
                            subject = "";
                        } else {
                            subject = jMessageDetails.getString("subject");
                        }

                        body = jMessageDetails.getString("text");
                        if(subject.equals("null"))
                            subject = "";
                        if(body.equals("null"))
                            body = "";

                        // The stored body combines subject and text. Both present gives the
                        // formatted pair; only one present gives that one alone; neither gives "".
                        if(!TextUtils.isEmpty(body) && !TextUtils.isEmpty(subject) ){
                            subjectBody = String.format( _context.getString(R.string.message_body_with_subject_format), subject, body);
                        }
                        else if(TextUtils.isEmpty(body) && TextUtils.isEmpty(subject)){
                            subjectBody = "";
                        }
                        else if(TextUtils.isEmpty(body)){
                            subjectBody = subject;
                        }
                        else{
                            subjectBody = body;
                        }

                        // When a callback number is found, everything from the first " CB#: "
                        // marker to the end is cut off the body. Example: "Hi CB#: 5551234" gives
                        // "Hi", and 5551234 is kept as the callback.
                        callback = CommonUtils.getCallbackFromBody(subjectBody);
                        if (callback != null){
                            callback = callback.trim();
                        }
                        if (!TextUtils.isEmpty(callback)){
                            Pattern pattern = Pattern.compile(" CB#: ");
                            Matcher matcher = pattern.matcher(subjectBody);
                            boolean found = matcher.find();
                            if (found){
                                int start_1 = matcher.start();
                                String add = subjectBody.substring(start_1);

                                subjectBody = subjectBody.replace(add, "");
                            }
                        }

                        values = new ContentValues(6);
                        // SMS rows keep the date in milliseconds, unlike the MMS rows above.
                        values.put("date", msgDate);
                        values.put("read", Integer.valueOf(jMessageDetails.getBoolean("isRead") ? 1 : 0));
                        values.put("address", from);
                        values.put("server_msg_id", id);
                        values.put("subject", subject);
                        values.put("tm_msg_type", 2);

                        values.put("body", subjectBody);

                        // Hook that receives the raw text and the row values before the insert;
                        // here it does nothing.
                        createAnswerMessage(body, msgDate, from, values);

                        dialogGroupId = jMessageDetails.getLong("dialogGroupId");
                        // Group text messages use the group's local thread; when none exists, or
                        // the date check fails, the message is acknowledged and skipped.
                        if (dialogGroupId > 0) {
                            // get the group thread id
                            threadIdTM = GroupOperationUtils.getThreadIdByGroupId(_context, dialogGroupId);
                            if (threadIdTM <= 0) {
                                // confirm the message delivered.
                                sbConfirmationList.append(jMessageDetails.get("id"));
                                sbConfirmationList.append(",");
                                continue;
                            }
                            // check if message invalid by date
                            ConversationGroup conversation = ConversationGroup.get(_context, threadIdTM,dialogGroupId);
                            if (conversation.isNeedUpdate(msgDate) == false) {
                                sbConfirmationList.append(jMessageDetails.get("id"));
                                sbConfirmationList.append(",");
                                continue;
                            }

                            // add the sender as a group member
                            String senderFirstName = "";
                            String senderLastName = "";
                            // Sender names are optional, so a missing or null field leaves an
                            // empty string.
                            if(!jMessageDetails.isNull("senderFirstName")){
                                senderFirstName = jMessageDetails.getString("senderFirstName");
                            }
                            if(!jMessageDetails.isNull("senderLastName")){
                                senderLastName = jMessageDetails.getString("senderLastName");
                            }
                            values.put("thread_id", CommonUtils.revertOffsetID(threadIdTM));
                            ArrayList<GroupMember> groupMembers = new ArrayList<GroupMember>();
                            GroupMember groupMember = new GroupMember(senderFirstName, senderLastName, from);
                            groupMembers.add(groupMember);
                            // The sender is added to the group contacts so the group member can be
                            // shown by name.
                            GroupOperationUtils.insertGroupContactsDb(TeleMessageAppBase.getTeleMessageAppContext(), groupMembers, false);
                        }

                        Uri.Builder builder = UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI.buildUpon();
                        CommonUtils.appendIPParameter(builder);

                        // As in the file path, private messages from blocked senders are
                        // acknowledged but not stored.
                        if (dialogGroupId <= 0 && isblockNumber) {
                            insertedUri = null;
                        } else {
                            // Put the data to the DB
                            insertedUri = SqliteWrapper.insert(_context, _context.getContentResolver(),
                                    builder.build(), values);
                        }
                        sbConfirmationList.append(jMessageDetails.get("id"));
                        sbConfirmationList.append(",");
                    }

                    /**
                     * Find the thread of the inserted message
                     */
                    long tthreadId = 0;
                    // A null URI (blocked sender or failed insert) leaves tthreadId at 0, so
                    // unread counts, notifications and forwarding are skipped for this message.
                    if (insertedUri == null){
                        Log.e(TAG, "Failed to insert message to DB, msg content: "
                                + jMessageDetails.toString());

                    } else if (threadIdTM != 0){
                        // A thread ID is already known for MMS and group messages; the local
                        // message ID is taken from the first path segment of the inserted URI.
                        tthreadId = threadIdTM;
                        msg_id = Long.parseLong(insertedUri.getPathSegments().get(0));
                    } else {
                        // Private text messages get their thread only after the insert, so the
                        // inbox is queried by msg_id for the thread_id column. A failed query
                        // leaves tthreadId at 0.
                        if (insertedUri != null){
                            Cursor cursor = null;
                            try{
                                msg_id = Long.parseLong(insertedUri.getPathSegments().get(0));

                                // The query goes to the MMS or SMS inbox URI depending on the path
                                // that stored the message.
                                if (isMultimedia){
                                    Uri.Builder uriBuilder = MessageUtils.MMS_INBOX_CONTENT_URI.buildUpon();
                                    uriBuilder.appendQueryParameter("msg_id", String.valueOf(msg_id));

                                    cursor = SqliteWrapper.query(_context, _context.getContentResolver(), uriBuilder.build(), new String[] { "thread_id"},  null, null, null);
                                }else {
                                    Uri.Builder uriBuilder = MessageUtils.SMS_INBOX_CONTENT_URI.buildUpon();
                                    CommonUtils.appendIPParameter(uriBuilder);
                                    uriBuilder.appendQueryParameter("msg_id", String.valueOf(msg_id));

                                    cursor = SqliteWrapper.query(_context, _context.getContentResolver(), uriBuilder.build(), new String[] { "thread_id"},  null, null, null);
                                }

                                if (cursor != null && cursor.moveToNext()){
                                    tthreadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                                }
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                            finally{
                                if (cursor != null){
                                    cursor.close();
                                }
                            }
                        }
                    }

                    // Everything in this block needs a resolved thread; an unresolved thread skips
                    // it.
                    if (tthreadId > 0){
                        boolean isMessageExistCaseMulti = false;
                        // The callback is saved only when it looks like a global phone number.
                        if (!TextUtils.isEmpty(callback) && PhoneNumberUtils.isGlobalPhoneNumber(callback)){
                            CallbackStorage.addCallbackToDataStorage(new CallbackObj(msg_id, callback, tthreadId, msgDate), _context);
                        }

                        Conversation conversationObj = Conversation.get(_context, tthreadId, true);
                        // When the message belongs to the conversation being shown, it is marked
                        // read at once and a sound plays instead of raising the unread count.
                        if (CommonUtils.insideSameConv(_context, tthreadId, from)){
                            isMessageExistCaseMulti = true;
                            conversationObj.markAsReadNonThreaded();
                            ComposeMessageActivityBase.resetUnreadCount(_context);
                            CommonUtils.makeSound(_context, R.raw.uneven_c5);
                        }  else  {
                            // Fallback messages don't raise the unread count or a notification;
                            // each thread is listed once for the notification update.
                            if (!newfallback) {
                                if (!newMessageThreadIds.contains(tthreadId)) {
                                    newMessageThreadIds.add(tthreadId);
                                }
                                conversationObj.setUnreadMessagesCount(conversationObj.unreadMessagesCount() + 1);
                            }
                        }

                        // Auto-forward is off unless the preference is set, and fallback messages
                        // are never forwarded.
                        if (PrefManager.getBooleanPref(_context, R.string.pref_key_enable_auto_forward, false)){
                            TMForwardManager forwardManager;
                            if (!newfallback) {
                                if (!isMultimedia) {
                                    String strBody = subjectBody;
                                    // from is replaced with the contact name here; it only goes
                                    // into the forwarded text.
                                    from = Contact.get(from, true).getName();
                                    String msgText = "Sender:" + from + "\nFwd: " + subjectBody;
                                    String newNumberToForward = PrefManager.getStringPref(_context, R.string.pref_key_set_auto_forward_number, "");
                                    if (!TextUtils.isEmpty(newNumberToForward)) {
                                        ArrayList<String> sendTo = new ArrayList<String>();
                                        sendTo.add(newNumberToForward);
                                        ContactList contactList = ContactList.getByNumbers(sendTo, false);
                                        Conversation conversationObject = Conversation.get(_context, contactList, false, true);
                                        // Forwarded text has the form "Sender:<name>\nFwd: <body>"
                                        // plus the signature for the target conversation, and is
                                        // sent to the configured number.
                                        msgText = SignatureUtils.addSignature(_context, msgText, conversationObject.getUri(), conversationObject.getLocalThreadId());

                                        forwardManager = new TMForwardManager(_context);
                                        int ipProviderId = -1;
                                        forwardManager.sendIpMessage(newNumberToForward, msgText, strBody, ipProviderId, conversationObject);
                                    }
                                } else {
                                    // A multimedia message is not forwarded as text; its download
                                    // starts instead, unless the sender's conversation is the one
                                    // currently shown.
                                    if (!isMessageExistCaseMulti) {
                                        Uri tempUri = Uri.parse("content://mms/" + msg_id);
                                        TMNetworkManager.getInstance().downloadMultimediaRequest(TeleMessageAppBase.getTeleMessageAppContext(), null, CommonUtils.appendIPParameter(tempUri));
                                    }
                                }
                            }
                        }
                    }
                    // The message is recorded for postExecute with its local thread and message
                    // IDs; this is skipped on the first run.
                    if (newfallback && !isFirstTime) {
                        jMessageDetails.put("thread_id", tthreadId);
                        jMessageDetails.put("msg_id", msg_id);
                        fallbackMessages.put(jMessageDetails);
                    }

                    // The TTL is in seconds and becomes milliseconds here; -1 stays negative and
                    // is not scheduled. For MMS this covers the last file, through msg_id.
                    ttl *= 1000;
                    if(ttl > 0){
                        TTLServiceIP.insertNewMessage(_context, isMultimedia ? msg_id * -1 : msg_id, tthreadId, ttl);
                    }
                    // The location image is attached to the row that holds the location message.
                    if(isLocationMessage){
                        CommonUtils.storeLocationImage((String)jMessageDetails.get("text"), insertedUri, locationmsg );
                    }
                }
                // Observers are notified once per reply, not once per message.
                if(length > 0){
                    CommonUtils.sendObserverEvent(_context);
                }
                // The notification is updated only for threads that received non-fallback messages
                // from another conversation.
                if (length > 0 && newMessageThreadIds.size() > 0){
                    Log.d("TMGEtInboxRequest", "before updateNewMessageIndicator");
                    MessagingNotification.updateNewMessageIndicator(_context, false, true, true,
                            new ArrayList<Long>(newMessageThreadIds));
                }

                sbConfirmationList.append("]");
                String confirmationList = sbConfirmationList.toString();
                // The trailing comma is removed. Example: "[5,7," plus "]" gives "[5,7]"; with no
                // IDs the list stays "[]".
                confirmationList = confirmationList.replace(",]", "]");

                // getLong throws when "timeStamp" is missing, so the preferences below are updated
                // only when the server sent one.
                Long timeStampToSave = jasonObject.getLong("timeStamp");
                boolean invalidToken = jasonObject.optBoolean("invalidToken", false);

                //If the folder date was never set, initialize it with the server time stamp
                if(PrefManager.getLongPref(_context, R.string.get_message_folder_last_date, 0) == 0)
                    PrefManager.setLongPref(_context, R.string.get_message_folder_last_date, timeStampToSave);
                // The time stamp and ID list are read by the next preRun, so both must be saved
                // together.
                PrefManager.setLongPref(_context, R.string.tm_last_received_messages_time_stamp, timeStampToSave);
                PrefManager.setStringPref(_context, R.string.tm_last_received_messages_ids, confirmationList);

                //If we don't have a confirmation list, then we got no messages the last time around
                _messageData = confirmationList.equalsIgnoreCase("[]");

                // An empty confirmation list on the first run ends first-time mode: both flags are
                // stored and the first-retrieve broadcast is sent.
                if((Boolean)_messageData && isFirstTime){
                    PrefManager.setBooleanPref(_context, R.string.tm_ip_pop_up_first_time, false);
                    PrefManager.setBooleanPref(_context, R.string.getinboxDone, true);
                    Intent intent = new Intent("com.tm.mms.FIRST_DATA_RETRIEVE_COMPLETE");
                    TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);
                }
                // The server flags a stale token, and a new FCM token is requested.
                if(invalidToken) {
                    CommonUtils.getFcmToken(_context);
                }
                // Records when this inbox check finished.
                ActivityHelperBase._lastRestartCheck = System.currentTimeMillis();
            }
        }

    }

    /**
     * Empty hook called with the body text and the values of the body part before it is inserted;
     * overrides can add columns.
     */
    public void createQuestionMessage(String subjectBody, Long msgDate, String from, ContentValues values) {
    }

    /**
     * Empty hook called with the text and the SMS row values before they are inserted.
     */
    public void createAnswerMessage(String subjectBody, Long msgDate, String from, ContentValues values) {
    }

    /**
     * No-op listener callback.
     */
    public void onSuccess(TMRequest request, Object data) {
        // do nothing
    }

    /**
     * No-op listener callback.
     */
    public void onFailure(TMRequest request, Object data) {
        // do nothing
    }

    /**
     * After full run
     */
    @Override
    protected void postExecute() throws Exception{
        // Unification runs only after the first run, and only if postRun collected fallback
        // messages or earlier ones are still pending (oldfallback).
        if (!isFirstTime) {
            if (fallbackMessages.length() != 0 || oldfallback) {
                IPSMSUnifier uni = new IPSMSUnifier(_context);
                uni.ProcessUnification(fallbackMessages);
            }
        }
    }

    /**
     * Retry count this request reports to the base request.
     */
    @Override
    public int getNumberOfTries() {
        return 3;
    }
}
