/*
 * Keeps each conversation's settings (lock, mute, notification sound, block, hide and phone
 * number) from the content provider's thread-info table in memory. The settings are indexed by
 * local thread id, by native thread id and by phone-number key. The singleton loads every row
 * once, when it is first built. Lookups go through getObj, which tries the thread id before the
 * phone number and fills in any missing ids or number, writing them back. The update methods use
 * getOrCreateObj and then rewrite the whole row by its _id. Static helpers delete conversation
 * threads from the telephony provider; on a full wipe they can first exit active groups over the
 * network, and for some threads they post a "cleared" notice message.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class ThreadsStorage {

    /**
     * Created by the first getInstance call and kept for the life of the process, together with
     * the Context passed on that call.
     */
    private static ThreadsStorage mInstance;

    private static String TAG = "ThreadsStorage";
    /**
     * The three maps hold the same ThreadObj instances, so a setter call on an object is seen
     * through every map. A delete has to remove the object from all three. A phone key maps to a
     * list because several numbers can share a three-digit suffix key.
     */
    private Map<Long, ThreadObj> mLocalThreadCache;
    private Map<Long, ThreadObj> mNativeThreadCache;
    private Map<String, List<ThreadObj>> mPhoneNumbersCache;
    private Context context;

    private ThreadsStorage(Context context) {
        initCaches(context);
        this.context = context;
    }

    /**
     * Only the first call builds the instance and loads the caches; the context argument of later
     * calls is ignored.
     */
    public static synchronized ThreadsStorage getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ThreadsStorage(context);
        }
        return mInstance;
    }

    private void initCaches(Context context) {
        mLocalThreadCache = new HashMap<Long, ThreadObj>();
        mNativeThreadCache = new HashMap<Long, ThreadObj>();
        mPhoneNumbersCache = new HashMap<String, List<ThreadObj>>();
        Cursor threadCursor = null;
        try {
            String[] projection = null;
            String selection = null;
            String sort = null;
            Uri uri = TMAppContentProvider.THREAD_INFO_CONTENT_URI;
            // Null projection, selection and sort order: every column of every row, in the
            // provider's default order.
            threadCursor = SqliteWrapper.query(context, context.getContentResolver(), uri, projection, selection, null, sort);
            if (threadCursor != null) {
                int mThreadIdIdx = threadCursor.getColumnIndex("thread_id");
                int mNativeThreadIdIdx = threadCursor.getColumnIndex("native_thread_id");
                int mLockedIdx = threadCursor.getColumnIndex("thread_locked");
                int mSoundIdx = threadCursor.getColumnIndex("thread_sound");
                int mMuteIdx = threadCursor.getColumnIndex("thread_mute");
                int mPhoneNumberIdx = threadCursor.getColumnIndex("thread_number");
                int mBlockNumberIdx = threadCursor.getColumnIndex("block_number");
                int _idIdx  = threadCursor.getColumnIndex("_id");

                while (threadCursor.moveToNext()) {
                    long threadId = threadCursor.getLong(mThreadIdIdx);
                    long nativeThreadId= threadCursor.getLong(mNativeThreadIdIdx);
                    long locked = threadCursor.getLong(mLockedIdx);
                    String sound = threadCursor.getString(mSoundIdx);
                    long mute = threadCursor.getLong(mMuteIdx);
                    String phoneNumber = threadCursor.getString(mPhoneNumberIdx);
                    long _id = threadCursor.getLong(_idIdx);
                    long block = threadCursor.getLong(mBlockNumberIdx);
                    ThreadObj threadObj = new ThreadObj(threadId, nativeThreadId,locked,sound,mute,phoneNumber, _id, block);
                    // An id of zero or less means "unknown", so a row is indexed only under the
                    // ids it has, and under its phone key only when the number is non-empty.
                    if (threadId > 0) {
                        mLocalThreadCache.put(threadId, threadObj);
                    }
                    if (nativeThreadId > 0) {
                        mNativeThreadCache.put(nativeThreadId, threadObj);
                    }
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        addObjByNumber(phoneNumber, threadObj);
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged and the caches keep whatever rows were read before the failure,
            // so the instance is still built.
            Log.e(TAG, "", e);
        } finally {
            if (threadCursor != null) {
                threadCursor.close();
            }
        }
    }

    /**
     * Return key to access the phoneNumber in hash table.
     * @param phoneNumber - long phone number
     * @return short phone number to be used as primary key
     */
    public String keyPhoneNumber(String phoneNumber) {
        // The key is the last three characters when the value is longer than three characters, is
        // not an email address and those characters parse as a number. For example, "+15551234567"
        // gives "567". Emails, values of three or fewer characters and non-numeric endings such as
        // "55x" fall back to the whole string.
        String key = null;
        if (phoneNumber.length() > 3) {
            if (!UriDeclarationsMsg.TMMms.isEmailAddress(phoneNumber)) {
                String shortNumber = phoneNumber.substring(phoneNumber.length() - 3);
                if (NumberUtils.isNumber(shortNumber) && phoneNumber.length() > 3) {
                    key = shortNumber;
                }
            }
        }
        if (key == null) {
            // The fallback returns the very same String object, which getThreadObjByPhone depends
            // on when it tests the key with != to tell a short key from a full one.
            key = phoneNumber;
        }
        return key;
    }
    public void deleteThreadFromDataStorage(Context context, Conversation conv) {
        // The number is only known for one-to-one conversations (see getNumberFromConversation);
        // otherwise the lookup relies on the thread id alone.
        String phone = getNumberFromConversation(conv);
        ThreadObj threadObj = getThreadObj(conv.getThreadId());
        if (threadObj ==  null) {
            threadObj = getThreadObjByPhone(phone);
        }
        if (threadObj != null) {
            deleteThreadFromDataStorage(context, threadObj);
        }
    }

    public void deleteThreadFromDataStorage(Context context, long threadId, String phone) {
        ThreadObj threadObj = getThreadObj(threadId);
        if (threadObj ==  null) {
            threadObj = getThreadObjByPhone(phone);
        }
        if (threadObj != null) {
            deleteThreadFromDataStorage(context, threadObj);
        }
    }

    public void deleteThreadFromDataStorage(Context context, ThreadObj threadObj) {
        if (threadObj != null) {
            // The object is dropped from every in-memory index before its row is deleted, using
            // the ids it holds, because the maps are keyed by those ids.
            if (threadObj.getThreadId() > 0) {
                mLocalThreadCache.remove(threadObj.getThreadId());
            }
            if (threadObj.getNativeThreadId() > 0) {
                mNativeThreadCache.remove(threadObj.getNativeThreadId());
            }
            removePhoneFromCashe(threadObj);
            String selection =  "_id = " + threadObj.get_id();
            try {
                SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, selection, null);
            } catch (Exception e) {
                // A failed delete is only logged; the cache entries are already gone, so the row
                // would come back on the next process start.
                Log.e(TAG, "deletion form TableThreadInfo failed", e);
            }
        }
    }

    /**
     * Inserts a new thread-info row holding all of the object's fields, then stores the new row's
     * _id in the object. Later updates and deletes select the row by that _id.
     */
    private static void writeToDataStorage(ThreadObj threadObj, Context context) {
        ContentValues values = new ContentValues(7);
        try {
            values.put("thread_id", threadObj.getThreadId());
            values.put("native_thread_id", threadObj.getNativeThreadId());
            values.put("thread_locked", threadObj.getLocked());
            values.put("thread_sound", threadObj.getSound());
            values.put("thread_mute", threadObj.getMute());
            values.put("thread_number", threadObj.getPhoneNumber());
            values.put("thread_hide", threadObj.getHide());
            values.put("block_number", threadObj.getBlock());
            Uri ret = SqliteWrapper.insert(context, context.getContentResolver(),
                    TMAppContentProvider.THREAD_INFO_CONTENT_URI, values);
            // The insert URI's second path segment is read as the new row id; for example, a
            // returned path "/thread_info/17" would give 17. If anything here throws, the error is
            // logged and the object keeps its previous _id.
            long _id = Long.parseLong(ret.getPathSegments().get(1));
            threadObj.set_id(_id);
        } catch (Exception e) {
            Log.e(TAG, "insert to TableThreadInfo failed", e);
        }
    }

    private ThreadObj getThreadObj(long threadId) {
        // Ids for which CommonUtils.isOffsetID is true are looked up in the local-id cache, and
        // all other positive ids in the native-id cache. Zero or negative gives null.
        return (threadId <= 0) ? null: (CommonUtils.isOffsetID(threadId) ? mLocalThreadCache.get(threadId): mNativeThreadCache.get(threadId));
    }

    public void removePhoneFromCashe(ThreadObj threadObj) {
        // An object without a number was never added to the phone cache, so there is nothing to
        // remove.
        if (TextUtils.isEmpty(threadObj.getPhoneNumber())) {
            return;
        }
        List<String> toDelete = new ArrayList<>();
        // Every key is scanned because the match is by object identity rather than by recomputing
        // the object's key.
        for (String key: mPhoneNumbersCache.keySet()) {
            List<ThreadObj> list = mPhoneNumbersCache.get(key);
            for (ThreadObj obj: list) {
                if (obj == threadObj) {
                    list.remove(threadObj);
                    if (list.size() == 0) {
                        toDelete.add(key);
                    }
                    // the list was modified, so iteration must stop here
                    break;
                }
            }
        }
        // Empty lists are removed only after the scan, because removing map entries while
        // iterating keySet would throw ConcurrentModificationException.
        for (String key: toDelete) {
            mPhoneNumbersCache.remove(key);
        }
    }

    public ThreadObj getThreadObjByPhone(String phoneNumber) {
        ThreadObj result = null;
        if (!TextUtils.isEmpty(phoneNumber)) {

            String key = keyPhoneNumber(phoneNumber);
            // True only when keyPhoneNumber made a three-digit suffix key, since its fallback
            // returns the same reference.
            boolean isShortKey = key != phoneNumber;
            List<ThreadObj> foundObjs = null;
            if (mPhoneNumbersCache.containsKey(key)) {
                foundObjs = mPhoneNumbersCache.get(key);
            }
            if (foundObjs != null) {
                for (ThreadObj obj : foundObjs) {
                    // An exact string match is tried only for full keys (emails or short numbers),
                    // because under a suffix key the stored numbers may be formatted differently.
                    if (!isShortKey && phoneNumber.equals(obj.getPhoneNumber())) {
                        result = obj;
                        break;
                    }
                    // This loose telephony comparison matches different formats of the same
                    // number. For example, "+15551234567" stored under key "567" can match a
                    // lookup for "5551234567". The first match in list order wins.
                    if (PhoneNumberUtils.compare(obj.getPhoneNumber(), phoneNumber)) {
                        result = obj;
                        break;
                    }

                }
            }
        }
        return result;
    }

    public ThreadObj getObj(long threadId, String phoneNumber) {
        // Resolves the object by id first, then by phone. It then fills in whichever of local id,
        // native id and number the object lacks from the caller's values, indexes it under the new
        // values and persists it once if anything changed.
        ThreadObj resultObj = getThreadObj(threadId);
        if (resultObj == null) {
            resultObj = getThreadObjByPhone(phoneNumber);
        }
        if (resultObj != null) {
            boolean update = false;
            if (threadId > 0) {
                // A caller id counts only when it is positive; otherwise only the phone number can
                // be filled in.
                if (resultObj.getThreadId() <= 0l) { // fill in the missing local thread id
                    if (CommonUtils.isOffsetID(threadId)) {
                        update = true;
                        resultObj.set_threadId(threadId);
                        mLocalThreadCache.put(threadId, resultObj);
                    } else {
                        // A non-offset id is native, so the local id is looked up through
                        // CommonUtils; nothing changes when that lookup gives 0 or less.
                        long localThreadId =  CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getLocalThreadId(threadId);
                        if (localThreadId > 0) {
                            update = true;
                            resultObj.set_threadId(localThreadId);
                            mLocalThreadCache.put(localThreadId, resultObj);
                        }
                    }
                }
                if (resultObj.getNativeThreadId() <= 0) { // fill in the missing native thread id
                    if (CommonUtils.isOffsetID(threadId)) {
                        // Conversely, an offset (local) id is translated to its native id, and it
                        // is stored only when the result is positive.
                        long nativeThreadId = CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getThreadId(threadId);
                        if (nativeThreadId > 0) {
                            update = true;
                            resultObj.setNativeThreadId(nativeThreadId);
                            mNativeThreadCache.put(nativeThreadId, resultObj);
                        }
                    } else {
                        // Example: an object found by phone with native id 0, and a caller passing
                        // the non-offset id 42. The object gets native id 42, is put in the native
                        // cache under 42 and is flagged for saving.
                        update = true;
                        resultObj.setNativeThreadId(threadId);
                        mNativeThreadCache.put(threadId, resultObj);
                    }
                }
            }


            // A missing phone number is filled in too, and the object is added to the phone cache.
            if (TextUtils.isEmpty(resultObj.getPhoneNumber()) && !TextUtils.isEmpty(phoneNumber)) {
                update = true;
                resultObj.setPhoneNumber(phoneNumber);
                addObjByNumber(phoneNumber, resultObj);
            }

            if (update) {
                // The row is rewritten only when a field changed, and it uses the application
                // context rather than any caller's.
                updateDataStorage(resultObj, TeleMessageApp.getTeleMessageAppContext());
            }
        }
        return resultObj;
    }

    private void addObjByNumber(String number, ThreadObj obj) {
        // The object is appended without a duplicate check, so callers must not add the same
        // object twice under one number.
        String key = keyPhoneNumber(number);
        List<ThreadObj> list = mPhoneNumbersCache.get(key);
        if (list != null) {
            list.add(obj);
        } else {
            list = new ArrayList<>();
            list.add(obj);
            mPhoneNumbersCache.put(key, list);
        }
    }


    private ThreadObj getOrCreateObj(long threadId, String phoneNumber) {
        // When getObj finds nothing, a new object with default settings is created, indexed under
        // the given id (as local or native, decided by isOffsetID) and the number, and inserted as
        // a new row.
        ThreadObj resultObj = getObj(threadId, phoneNumber);
        if (resultObj == null) {
            if (threadId > 0) {
                if (CommonUtils.isOffsetID(threadId)) {
                    // The sound defaults to the Android settings URI for the default notification
                    // sound. The _id is 0 until writeToDataStorage stores the inserted row's id.
                    resultObj = new ThreadObj(threadId, 0, 0, "content://settings/system/notification_sound", 0, phoneNumber, 0, 0);
                    mLocalThreadCache.put(threadId, resultObj);
                } else {
                    resultObj = new ThreadObj(0, threadId, 0, "content://settings/system/notification_sound", 0, phoneNumber, 0, 0);
                    mNativeThreadCache.put(threadId, resultObj);
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    addObjByNumber(phoneNumber, resultObj);
                }
            } else {
                // Without an id, the object is reachable only through the phone cache.
                resultObj = new ThreadObj(0, 0, 0, "content://settings/system/notification_sound", 0, phoneNumber, 0, 0);
                addObjByNumber(phoneNumber, resultObj);
            }
            // The insert runs before the caller's update, so the _id is set and the caller's
            // updateDataStorage targets the new row.
            writeToDataStorage(resultObj, TeleMessageApp.getTeleMessageAppContext());
        }
        return resultObj;
    }

    public void updateLockThread(Context context, long threadId, long nativeThreadId, boolean isLocked, String phoneNumber) {
        // Each update method follows the same pattern: get or create the object, change one field
        // in memory, then rewrite the whole row.
        ThreadObj obj = getOrCreateObj(threadId, phoneNumber);
        // Stored as 1 or 0; checkLockStateThread treats only the value 1 as locked.
        obj.setmLocked(isLocked ? 1 : 0);
        updateDataStorage(obj, context);
    }

    public void updateBlockNumber(Context context, long threadId, String phone, boolean isBlock) {
        ThreadObj obj = getOrCreateObj(threadId, phone);
        obj.setBlock(isBlock ? 1L : 0L);
        updateDataStorage(obj, context);
    }

    public void updateMuteThread(Context context, long threadId, long nativeThreadId, String phoneNumber, boolean isMuted) {
        ThreadObj obj = getOrCreateObj(threadId, phoneNumber);
        obj.setMute(isMuted ? 1 : 0);
        updateDataStorage(obj, context);
    }
    public void updateCustomRingtone(Context context, long threadId, String phoneNumber, String uri) {
        ThreadObj obj = getOrCreateObj(threadId, phoneNumber);
        obj.setmSound(uri);
        updateDataStorage(obj, context);
    }

    public void updateNumberByThreadObj(Context context, ThreadObj threadObj, String phoneNumber) {
         // The target object is resolved by phone number alone (thread id 0). The hide, sound,
         // lock and mute settings of the given object are copied onto it; the block flag is left
         // unchanged.
         ThreadObj obj = getOrCreateObj(0, phoneNumber);
         obj.setHide(threadObj.getHide());
         obj.setmSound(threadObj.getSound());
         obj.setmLocked(threadObj.getLocked());
         obj.setMute(threadObj.getMute());
        updateDataStorage(obj, context);
    }

    public void removeFromDb(Context context,  String phoneNumber, long threadId) {
        // getObj may fill in ids and persist them before the row is deleted.
        ThreadObj obj = getObj(threadId, phoneNumber);
        if (obj != null) {
            deleteThreadFromDataStorage(context, obj);
        }
    }

    private void updateDataStorage(ThreadObj threadObj, Context context) {
        // All eight columns are written to the row whose _id matches the object's; errors are only
        // logged.
        ContentValues values = new ContentValues();
        try {
            String _id =  "_id = " + threadObj.get_id();
            values.put("thread_id", threadObj.getThreadId());
            values.put("native_thread_id", threadObj.getNativeThreadId());
            values.put("thread_locked", threadObj.getLocked());
            values.put("thread_sound", threadObj.getSound());
            values.put("thread_mute", threadObj.getMute());
            values.put("thread_number", threadObj.getPhoneNumber());
            values.put("thread_hide", threadObj.getHide());
            values.put("block_number", threadObj.getBlock());
            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.THREAD_INFO_CONTENT_URI, values, _id, null);
        } catch (Exception e) {
            Log.e(TAG, "Update to TableThreadInfo failed", e);
        }
    }

    public boolean checkLockStateThread(long threadId, String phoneNumber) {
        // False when no object is found by id or phone, and also for any lock value other than 1.
        boolean isLocked = false;
        ThreadObj obj = getObj(threadId, phoneNumber);
        if (obj != null) {
            if (obj.getLocked() == 1) {
                isLocked = true;
            }
        }
        return isLocked;
    }

    public boolean checkLockStateThread(Conversation conversation) {
        return checkLockStateThread(conversation.getThreadId(), getNumberFromConversation(conversation));

    }

    public static String getNumberFromConversation(Conversation conv) {
        // A number is returned only for a conversation that is neither a broadcast nor a group and
        // has exactly one recipient; otherwise the result is null.
        String phoneNumber = null;
        if (!(conv.getBroadcastId() > 0 || conv.getGroupId() > 0)) {
            if (conv != null && conv.getRecipients() != null) {
                if (conv.getRecipients().size() == 1) {
                    phoneNumber = conv.getRecipients().get(0).getNumber();
                }
            }
        }
        return phoneNumber;
    }

    /**
     * Deletes all conversation threads; when wiping, active unlocked groups are exited first.
     * @param context
     */
    public static void deleteAllThreadsFromConversationList(final Context context, final boolean fullWipe, final IDeleteResult result) {
        // With fullWipe, the group ids of active, unlocked group conversations are collected
        // first. If there are any, one network request exits them all, and the deletion runs only
        // after that request succeeds. On failure a toast is shown, nothing is deleted and the
        // callback gets false. Without such groups, everything is deleted at once and the callback
        // gets true.
        final List<Conversation> conversationList = queryAllThreads(context);
        List<Long> selectedGroupList = new ArrayList<>();
        if (fullWipe) {
            for (Conversation conv : conversationList) {
                if (conv.isGroup()) {
                    if (GroupOperationUtils.isActivGroup(context,(ConversationGroup) conv)) {
                        // A null phone means the lock state is looked up by thread id only.
                        if (!getInstance(context).checkLockStateThread(conv.getThreadId(), null)) {
                            selectedGroupList.add(conv.getGroupId());
                        }
                    }
                }
            }
        }
        if (selectedGroupList.size() > 0) {
            TMNetworkManager.getInstance().getUpdateGroupRequest(context, new ITMRequest() {
                @Override
                public void onSuccess(TMRequest request, Object object) {
                    // Runs in the request callback, so the deletion happens after this method has
                    // returned.
                    deleteAllThreadsFromConversationListAfterExitGroups(context, fullWipe, conversationList);
                    result.onFinish(true);
                }
                @Override
                public void onFailure(TMRequest request, Object object) {
                    Toast.makeText(context, context.getString(R.string.on_failure_to_delete_all_conversation_list_activity_base), Toast.LENGTH_SHORT).show();
                    result.onFinish(false);
                }
            }, selectedGroupList, "ExitGroupOperation");
        } else {
            deleteAllThreadsFromConversationListAfterExitGroups(context, fullWipe, conversationList);
            result.onFinish(true);
        }
    }


    public static void deleteAllThreadsFromConversationListAfterExitGroups(final Context context, final boolean fullWipe, final List<Conversation> conversationList) {
        // Each conversation goes through the same per-thread deletion. Locked threads are skipped
        // there, and the shared media caches are cleared once at the end.
        for (Conversation conv : conversationList) {
            deleteConversationThread(context, conv, fullWipe);
        }
        CommonUtils.getInstance(context).clearMultimediaCaches();
    }

    public static void deleteSelectedThreadsFromConversationList(final Context context, final boolean fullWipe,
                                                                 final List<Conversation> conversationList) {
        for (Conversation conv : conversationList) {
            deleteConversationThread(context, conv, fullWipe);
        }
        CommonUtils.getInstance(context).clearMultimediaCaches();
    }

    public static void deleteConversation(final Context context, final Conversation conv, final boolean fullWipe) {
        // The single-conversation form also clears the media caches after the thread is deleted.
        deleteConversationThread(context, conv, fullWipe);
        CommonUtils.getInstance(context).clearMultimediaCaches();
    }

    private static void deleteConversationThread(final Context context, final Conversation conv, final boolean fullWipe) {
        // The conversation's fields are read up front because the deletions below remove the
        // conversation's cached and stored data.
        long threadId = conv.getThreadId();
        long localThreadId = conv.getLocalThreadId();
        long groupID = conv.getGroupId();
        int broadcastId =  conv.getBroadcastId();
        String displayNames = conv.getDisplayNames();
        int conversationType = conv.getConversationType();
        ArrayList<String> globalGroupsIdsList = null;
        if (broadcastId > 0) {
            ArrayList<GlobalGroup> globalGroupList = (ArrayList) conv.getGlobalGroups();
            if (globalGroupList!= null) {
                globalGroupsIdsList = new ArrayList<>();
                for (GlobalGroup gg: globalGroupList) {
                    globalGroupsIdsList.add(gg.getParticipantId() + "");
                }
            }
        }
        // A locked thread returns before any provider, cache or storage deletion and before any
        // notice is posted.
        ThreadObj threadObj = ThreadsStorage.getInstance(context).getThreadObj(conv.getThreadId());
        if (threadObj != null) {
            if (threadObj.getLocked() != 0) {
                return; // locked threads are never deleted
            }
        }
        // Type 1 deletes the thread under its local id, type 2 under its thread id, and type 3
        // under both, clearing stored data for each. Any other type deletes no provider thread but
        // still falls through to the cache removal and notices below.
        switch (conversationType) {
            case 1:
                deletedThreadFromConversationList(context, localThreadId, fullWipe);
                CommonUtils.deleteThreadAllDataStorages(context, conv);
                break;
            case 2:
                deletedThreadFromConversationList(context, threadId, fullWipe);
                CommonUtils.deleteThreadAllDataStorages(context, conv);
                break;
            case 3:
                deletedThreadFromConversationList(context, threadId, fullWipe);
                deletedThreadFromConversationList(context, localThreadId, fullWipe);
                CommonUtils.deleteThreadAllDataStorages(context, conv);
                CommonUtils.deleteThreadAllDataStorages(context, conv.getLocalThreadId(), null);
                break;
            }
        // The conversation is removed from the cache for every type that reaches this point.
        conv.removeFromCache(); // remove from cache for all type cases
        if (groupID > 0) {
            // For a group, a "cleared group" notice is always added to the sent-SMS URI, with the
            // IP parameter appended and keyed by the reverted local thread id, even on a full
            // wipe.
            Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
            CommonUtils.appendIPParameter(builder);
            long key = CommonUtils.revertOffsetID(conv.getLocalThreadId());
            String text = context.getString(R.string.cleared_group);
            com.providers.Telephony.Sms.addIPMessageToUri(context,
                    context.getContentResolver(), builder.build(),
                    displayNames,
                    text,
                    null, System.currentTimeMillis(),
                    true, false, key,
                    73, 0, -1L);
            conv.removeFromCache();
        } else if(!fullWipe) {
            Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
            CommonUtils.appendIPParameter(builder);
            if (broadcastId > 0) {
                CommonUtils.appendIPParameter(builder);
                long key = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                String text = context.getString(R.string.cleared_broadcast);
                com.providers.Telephony.Sms.addIPMessageToUri(context,
                        context.getContentResolver(), builder.build(),
                        displayNames,
                        text,
                        null, System.currentTimeMillis(),
                        true, false, key,
                        73, 0, -1L);
                conv.removeFromCache();
            } else if (conversationType == 1 ||
                    conversationType == 3) {
                long key = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                String text = context.getString(R.string.cleared_chat);
                com.providers.Telephony.Sms.addIPMessageToUri(context,
                        context.getContentResolver(), builder.build(),
                        displayNames,
                        text,
                        null, System.currentTimeMillis(),
                        true, false, key,
                        73, 0, -1L);
                conv.removeFromCache();
            }
        }
    }

    public static void deletedThreadFromConversationList(final Context context, long thread_Id, boolean fullWipe) {
        // The threads URI for the id is passed through UriChooser before use.
        Uri delUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, thread_Id);
        delUri = UriChooser.getUri(delUri);
        // When this is not a full wipe, CommonUtils adds its save-thread parameter to the URI, so
        // the provider receives a different delete request than on a full wipe.
        if (!fullWipe) {
            Uri.Builder builder = delUri.buildUpon();
            CommonUtils.appendSaveThreadParameter(builder);
            delUri = builder.build();
        }
        context.getContentResolver().delete(delUri, null, null);
    }

    // Not implemented; always returns -1.
    public static int deleteAllThreadObj(final Context context) {
        return -1;
    }

    /**
     * Called exactly once per deleteAllThreadsFromConversationList call, with false only when
     * exiting the groups failed.
     */
    public static interface IDeleteResult {
        public void onFinish(boolean success);
    }
    /**
     * Get all threads
     * @return a list of conversations
     */
    public  static List<Conversation> queryAllThreads(Context context) {
        Cursor cursor = null;
        // Builds one Conversation per row of the all-threads URI, using the URI that UriChooser
        // selects.
        List<Conversation> conversationList = new ArrayList<>();
        Uri uri = UriChooser.getUri(Conversation.sAllThreadsUri);
        try {
            cursor = context.getContentResolver().query(uri, null,
                    null, null, null);
            if (cursor == null) {
                // A null cursor gives an empty list.
                return conversationList;
            }
            while (cursor.moveToNext()) {
                Conversation conv = Conversation.createConversationFromCursor(context, cursor, true);
                conversationList.add(conv);
            }
        } catch(Exception e) {
            // On an error, the conversations read so far are still returned.
            Log.e(TAG, "queryAllThreads failed ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversationList;
    }
}
