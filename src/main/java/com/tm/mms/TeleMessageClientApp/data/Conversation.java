package com.tm.mms.TeleMessageClientApp.data;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.LogTag;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitSmsManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.transaction.ReminderService;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DraftCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ConversationGroup and ConversationBroadcast are built where a Conversation is expected, so they
 * are subtypes. Several hooks here return neutral defaults for plain conversations: getName,
 * getImage, getBroadcastName, getGlobalGroups, convHasGlobalGroups and setBroadcastName. Because
 * they are non-final, the subtypes can override them.
 */
public class Conversation implements Serializable 
{
    private static final String TAG = "Mms/conv";
    private static final boolean DEBUG = false;

    /**
     * The threads content URI with simple=true appended. loadFromThreadId uses it for
     * single-thread loads, and startQueryForAll uses it after passing it through UriChooser.
     */
    public static final Uri sAllThreadsUri =
        Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

	/**
	 * Values returned by getConversationType. A local id of 0 or less means native-only. A local
	 * id equal to the native id means IP-only. Anything else means both sides are merged.
	 */
	public static final int MERGE_TYPE = 3,
			                ONLY_NATIVE_TYPE = 2,
			                ONLY_IP_TYPE = 1;
	
    /**
     * Display status codes that updateConversationWithLastMsg stores in _lastMessageStatus, which
     * also uses -1 when none applies. getSnippet checks specifically for
     * MSG_STATUS_SENT_BROADCAST.
     */
    protected static final int MSG_STATUS_OUTBOX = 0;
    protected static final int MSG_STATUS_SENT = 1;
    protected static final int MSG_STATUS_DELIVERED = 2;
    protected static final int MSG_STATUS_READ = 3;
    protected static final int MSG_STATUS_FAILED = 4;
    protected static final int MSG_STATUS_SENT_MMS = 5;
    protected static final int MSG_STATUS_BROADCAST_LABEL = 6;
    protected static final int MSG_STATUS_SENT_BROADCAST = 7;
    
    protected final Context mContext;

    /**
     * Native thread id, with 0 meaning no thread yet. When IP messaging is on it can hold the same
     * offset-form value as mLocalThreadId, and that equality marks an IP-only conversation.
     */
    protected long mThreadId;
    /**
     * Thread id in the local IP database, held in offset form. The code passes it through
     * CommonUtils.revertOffsetID before using it as a raw thread_id in SQL selections. A value of
     * 0 means no local thread.
     */
    protected long mLocalThreadId;
	/**
	 * Holds the date as it was before the server offset was added in
	 * fillFromCursorWithPartialRecipientsInfo. It stays 0 when no offset was applied, and
	 * getOrignalDate then falls back to mDate.
	 */
	private long mOrignalDate;
    /**
     * Sort date of the conversation: the sort_index column when it exists and is non-null,
     * otherwise the date column.
     */
    private long mDate; 
    protected int mMessageCount;
    protected String mSnippet;
    //true/false means: read or not
    public boolean mHasUnreadMessages;
    /**
     * Set to the cursor's unread_message_count minus the extra parts of split messages (see
     * fillExtraParams), and zeroed by markAsReadNonThreaded.
     */
    private int mUnreadMessagesCount;
    /**
     * Snapshot of mUnreadMessagesCount that markAsRead takes before the background pass zeroes the
     * live count.
     */
    private int mLastUnreadMessagesCount = 0;
    
    protected boolean mHasError;
    protected boolean mHasAttachment;    
    /**
     * Filled from the same message_count column as mMessageCount. getConversation compares it
     * across the local and native lookups.
     */
    protected  int _nativeMessageCount;    
    /**
     * Positive for group conversations. isGroup, isMMSGroupConv and the recipient-list cache
     * lookup all test it.
     */
    protected  long groupId = 0;
    /**
     * Positive for broadcast conversations. createConversationFromCursor and get(threadId) use it
     * to pick ConversationBroadcast, and Cache.getBroadcastConversation matches on it.
     */
    protected int broadcastId = 0;

    /**
     * Localized label for the attachment of the newest IP MMS, set by
     * setLastMessageMultimediaType. It is reset to null at the start of each
     * updateConversationWithLastMsg call.
     */
    private String _lastMessageMultimediaType;
    /**
     * One of the MSG_STATUS_* codes or -1, written only by updateConversationWithLastMsg. It
     * starts at 0, which equals MSG_STATUS_OUTBOX.
     */
    private long _lastMessageStatus;
    
    protected boolean _checked = false;
    
    private String _displayNames;
    
    public void setDisplayNames(String displayNames)
    {
    	_displayNames = displayNames;
    }
    
    public String getDisplayNames()
    {
    	return _displayNames;
    }
    
	/**
     * The ContactList for this thread.
     */
    protected ContactList mRecipients;

    /**
     * The recipient ids of this thread. Kept private so that access
     * goes through getRecipientsIds.
     */
    private String mRecipientsIds;

    /**
     * Stays -1 until setLastReadDate is called.
     */
    private long lastReadDate = -1;
    /**
     * Shared, lazily built content values that set read to 1, used by markAsReadNonThreaded.
     * Because the field is static, one instance serves every conversation.
     */
    private static ContentValues mReadContentValues;

    /**
     * Re-entry guard for loading all threads. loadingThreads reads it under the Cache lock.
     */
    private static boolean mLoadingThreads;
    
    /**
     * Space-separated TM recipient ids. Null means not loaded yet, which makes getTMRecipientsIds
     * query the TM threads table.
     */
    protected String _tmContactsIds = null;

    /**
     * Creates an unsaved conversation with empty recipients and thread id 0, so getUri returns
     * null until ensureThreadId or ensureLocalThreadId assigns an id.
     */
    public Conversation(Context context) {
        mContext = context;
        mRecipients = new ContactList();
        mRecipientsIds = "";        
        mThreadId = 0;
    }

	/**
	 * Loads the thread from the provider. On any failure it falls back to empty recipients with
	 * both ids set to zero.
	 */
	protected Conversation(Context context, long threadId, boolean allowQuery) {
        mContext = context;
        if (!loadFromThreadId(threadId, allowQuery)) {
            mRecipients = new ContactList();
            mThreadId = 0;
            mLocalThreadId = 0;
        }
    }

    /**
     * Fills every field from the cursor's current row, so the caller must have positioned the
     * cursor already.
     */
    protected Conversation(Context context, Cursor cursor, boolean allowQuery) {
        mContext = context;

        fillFromCursor(context, this, cursor, allowQuery);
    }

    /**
     * Copies recipients, date, counts, snippet, flags, checked state and both thread ids. The
     * ContactList reference is shared, not cloned. Group id, broadcast id and the recipient id
     * strings are not copied, so get(threadId) passes the group or broadcast id to the subtype
     * constructors separately. _nativeMessageCount takes the old mMessageCount.
     */
    public Conversation(Conversation oldConversation) {
        mContext = oldConversation.mContext;
        mRecipients = oldConversation.mRecipients;
        mDate = oldConversation.mDate;
        mMessageCount = oldConversation.mMessageCount;
        mSnippet = oldConversation.mSnippet;
        mHasUnreadMessages = oldConversation.mHasUnreadMessages;
        mHasAttachment = oldConversation.mHasAttachment;
        mHasError = oldConversation.mHasError;
        _checked = oldConversation._checked;
        mThreadId = oldConversation.mThreadId;
        _nativeMessageCount = oldConversation.mMessageCount;
        mLocalThreadId = oldConversation.mLocalThreadId;
        mUnreadMessagesCount = oldConversation.mUnreadMessagesCount;
    }
    
    /**
     * Unlike setRecipients, this leaves both thread ids untouched and does not take the object's
     * lock.
     */
    public void setContactList(ContactList contactList)
    {
        mRecipients = contactList;        
    }
    
    public void setDate(long date)
    {
        mDate = date;        
    }
    
    /**
     * Sets only the native id. The local id and the cache entry are left as they are.
     */
    public void setId(long id) {
    	mThreadId = id;        
    }
    public int getNativeMsgCount() {
    	return _nativeMessageCount;        
    }
    
    public void setNativeMsgCount(int count) {
    	_nativeMessageCount = count;        
    }  
    
    public void setTMRecipientsIds(String ids) {
    	_tmContactsIds = ids;        
    }  
    
    /**
     * Reads tm_recipientsIds for this thread from the TM threads table, matching _id against
     * mThreadId after reverting it from offset form. If no row matches, _tmContactsIds keeps its
     * old value, which may be null, so getTMRecipientsIds will query again on the next call.
     */
    public void loadtmContactsIds() {
    	String[] projection = { "tm_recipientsIds" };
		String where = "_id=?";
		String[] selectionArgs = { Long.toString(CommonUtils.revertOffsetID(mThreadId))};
		
		Cursor c = SqliteWrapper
		.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI), projection, where, selectionArgs, null);

        if (c != null) {
        	if (c.moveToFirst()) {
        		_tmContactsIds = c.getString(0);
        	}
        	c.close();
        }  
    }
    
    public String getTMRecipientsIds() {
    	if (_tmContactsIds == null) {
			loadtmContactsIds();
		}

        return _tmContactsIds;
    }
    
    /**
     * Picks the class from the row: a positive group_id wins over a positive broadcast_id, and a
     * missing column (index -1) counts as zero. For example, group_id 0 with broadcast_id 5 gives
     * a ConversationBroadcast, and group_id 2 with broadcast_id 5 gives a ConversationGroup.
     */
    public static Conversation createConversationFromCursor(Context context, Cursor cursor, boolean allowQuery) {
    	int index = cursor.getColumnIndex("group_id");
    	Conversation conv = null;
    	if (index != -1 && cursor.getInt(index) > 0) {
    		conv = new ConversationGroup(context, cursor, allowQuery); 		
    	}
    	else {
    		index = cursor.getColumnIndex("broadcast_id");
    		if (index != -1 && cursor.getInt(index) > 0) {
    			conv = new ConversationBroadcast(context, cursor, allowQuery);
    		}
    		else {
    			conv = new Conversation(context, cursor, allowQuery);
    		}
    	}
        return conv;
    }

    /**
     * Create a new conversation with no recipients. {@link setRecipients} can
     * be called as many times as you like; the conversation will not be
     * created in the database until {@link ensureThreadId} is called.
     */
    public static Conversation createNew(Context context) {
        return new Conversation(context);
    }
    
    /**
     * Synchronized on the class, so lookups by thread id run one at a time. A cached entry is
     * reused only if its ids still agree with the links CommonUtils reports. Otherwise it is
     * evicted, reloaded from the provider, upgraded to a group or broadcast subtype if needed, and
     * cached again.
     */
    public static synchronized Conversation get(Context context, long threadId, boolean allowQuery) 
    {
            // Cache.get matches an offset-form id against each entry's local id and any other id
            // against its native id.
            Conversation conv = Cache.get(threadId);
   			if (conv != null) {
    			if (CommonUtils.getInstance(context)
    					.getSupportIpMessaging()) {
	                // The entry was cached without a local id. If a local thread now exists for
	                // its native id, the entry is dropped so the reload picks up both sides.
	                if(conv.mLocalThreadId == 0){
	          			conv.mLocalThreadId =  CommonUtils.getInstance(context).getLocalThreadId(conv.mThreadId);
	                    if(conv.mLocalThreadId > 0){
	                    	Cache.remove(conv.getThreadId());
	                    	conv = null;
	                    }
	                }
	                else if(conv.mLocalThreadId == conv.mThreadId) {
	                    if(CommonUtils.getInstance(context).getThreadId(conv.mLocalThreadId) > 0L){
	                    	Cache.remove(conv.getThreadId());
	                    	conv = null;
	                    }	
	                }
	                else if (CommonUtils.getInstance(context).getThreadId(conv.getLocalThreadId()) == 0L) {
	            		Cache.remove(conv.getThreadId());
	                    conv = null;
	        		}
	                else if (CommonUtils.getInstance(context).getLocalThreadId(conv.getThreadId()) == 0) {
	                    Cache.remove(conv.getThreadId());
	                    conv = null;
	                }	
    			}
    			
    			if (conv != null) {
    				return conv;
    			}
            }
            conv = new Conversation(context, threadId, allowQuery);
            
            // A row carrying a group or broadcast id is rebuilt as the matching subtype before
            // caching, so the plain object is not what this method caches or returns.
            if (conv.getGroupId() != 0) {
            	conv = new ConversationGroup(conv, conv.getGroupId());
            }
            else if (conv.getBroadcastId() != 0) {
            	conv = new ConversationBroadcast(conv, conv.getBroadcastId());
            }
            
            // put throws when an equal conversation is already cached, meaning the same recipients
            // or the same native id. That case is only logged, and the new object is still
            // returned without being cached.
            try {
            	Cache.put(conv);
            } catch (IllegalStateException e) {
                LogTag.error("Tried to add duplicate Conversation to Cache");
            }                        
        return conv;
    }
    

    /**
     * Finds the conversation for a single number. The cache is checked by recipient list first.
     * With createIfNotExist, the local thread is found or created, the native one is used instead
     * when the local side has no messages but the native side does, and CommonUtils.startMatch may
     * then replace the result. Otherwise only an existing local thread id is looked up, and null
     * comes back when there is none.
     */
    public static Conversation getConversation(Context context, String phoneNum, boolean createIfNotExist) {
    	List<String> numList = new ArrayList<String>();
    	numList.add(phoneNum);
    	ContactList contactList = ContactList.getByNumbers(numList, true);
    	synchronized (Cache.getInstance()) {
			Conversation conv = Cache.get(contactList); 
			if (conv != null) {
				return conv;
			}
		}
    	Conversation conv = null;
    	if (createIfNotExist) {
    		conv = Conversation.get(context, contactList, true, true);
        	
        	// For example, a local thread with 0 messages and a native thread with 3 messages
        	// gives the native conversation.
        	if (conv.getMessageCount() == 0) {
        		Conversation tmpConv = Conversation.get(context, contactList, true, false);
        		if (tmpConv.getNativeMsgCount() != 0) {
        			conv = tmpConv;
        		}
        	}
        	
        	// startMatch receives the number list and the chosen thread id. A non-null result
        	// replaces the conversation found above.
        	Conversation c = CommonUtils.startMatch(context, contactList.getListNumber(false), conv.getThreadId());
        	if (c != null) {
        		conv = c;
        	}
    	}
    	else {
        	// A null result means there is no thread for the number, and the method then returns
        	// null.
        	Long threadId = Telephony.Threads.getLocalThreadId(context, phoneNum);
        	if(threadId != null)
        	{
        		conv = get(context, threadId.longValue(), true);
        	}
    	}
    	
    	return conv;
    }
    
    /**
     * An empty recipient list gives a new unsaved conversation that is not cached. Otherwise the
     * lookup and any creation happen under the Cache lock, so two callers with the same recipients
     * cannot both create and cache one. The recipient-list lookup skips group and broadcast
     * conversations.
     */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery, boolean isLocal) {
        Conversation conv = null;
    	if (recipients.size() < 1) {
    		conv = Conversation.createNew(context);
    	}
    	else {
			synchronized (Cache.getInstance()) {
				conv = Cache.get(recipients);
				if (conv == null) {
					conv = createConv(context, recipients, allowQuery, isLocal);
				}            
			}
    	}
		return conv;
	}    


    /**
     * Finds or creates the thread for the recipients (in the local database when isLocal is true),
     * loads it and caches it. Unlike get(threadId), it never turns the result into a group or
     * broadcast subtype.
     */
    public static Conversation createConv(Context context, ContactList recipients, boolean allowQuery, boolean isLocal) {
		long threadId = getOrCreateThreadId(context,	recipients, isLocal);
		Conversation conv = new Conversation(context, threadId, allowQuery);
		try {
			Cache.put(conv);
		} catch (IllegalStateException e) {
			LogTag.error("Tried to add duplicate Conversation to Cache");
		}        
    	return conv;
    }
    
    /**
     * A null URI gives a new unsaved conversation. A URI with at least two path segments is
     * treated as a thread URI, so a path like a/42 loads thread 42. If that segment is not a
     * number, it falls through and treats the scheme-specific part as recipient numbers.
     */
    public static Conversation get(Context context, Uri uri,
            boolean allowQuery, boolean isLocal) {
    	Conversation conversation;
    	if (uri == null) {
    		conversation = Conversation.createNew(context);
        } else  {
        	if (uri.getPathSegments().size() >= 2) {
        		try
        		{
        			long threadId = Long.parseLong(uri.getPathSegments().get(1));
        			return get(context, threadId, allowQuery);
        		}catch (NumberFormatException exception) {
        			LogTag.error("Invalid URI: " + uri);
        		}
        	}
        	String recipient = uri.getSchemeSpecificPart();
        	conversation = get(context, ContactList.getByNumbers(recipient,allowQuery, true),allowQuery, isLocal);
        }

        return conversation;
    }
    
    /**
     * Only conversations with zero or one recipient can match. A thread URI never matches. Any
     * other URI's numbers are resolved and compared with mRecipients using ContactList.equals.
     */
    public boolean sameRecipient(Uri uri) {
        int size = mRecipients.size();
        // if the recipients of the current conversation is only one and the
        // incoming recipients is null, it will also return true.
        if (size <= 1) {
            if (uri == null) {
                return size == 0;
            }

            if (uri.getPathSegments().size() >= 2) {  // Conversation URI
                return false;
            }

            String recipient = uri.getSchemeSpecificPart();
            ContactList incomingRecipient = ContactList.getByNumbers(recipient,
                    false /* don't block */, false /* don't replace number */);
            return mRecipients.equals(incomingRecipient);
        }
        return false;
    }

    /**
     * Builds a fresh conversation that is not cached, with allowQuery false for the contact
     * lookup.
     */
    public static Conversation from(Context context, Cursor cursor) {
        return from(context, cursor, false);
    }
    
    /**
     * Find the conversation matching in the specified Cursor.
     *
     * @param context The context object.
     * @param cursor A cursor pointing to the conversation.
     * @return A conversation that matches the Cursor.
     */
    public static Conversation from(Context context, Cursor cursor, boolean allowLock) {
        // allowLock is passed as the constructor's allowQuery flag.
        return new Conversation(context, cursor, allowLock);
    }


    /**
     * Built once on first use and reused for every later update, since the values never change.
     */
    private void  buildReadContentValues() {
        if (mReadContentValues == null) {
            mReadContentValues = new ContentValues(1);
            mReadContentValues.put("read", 1);
        }
    }

    /**
     * Marks all messages in this conversation as read and updates
     * relevant notifications.  This method returns immediately;
     * work is dispatched to a background thread.
     */
    public synchronized void markAsRead() {

        // Saved before the background pass zeroes the live count, so getmLastUnreadMessagesCount
        // still reports how many were unread. The lock is released as soon as the thread starts;
        // the worker takes it again in markAsReadNonThreaded.
        mLastUnreadMessagesCount = mUnreadMessagesCount;
        new Thread(new Runnable() {
            public void run() {
                markAsReadNonThreaded();
            }
        }).start();
    }
    
    
    /**
     * Does nothing for an unsaved conversation (null URI). Split SMS parts are marked read first.
     * For conversations with a local id, the server ids of unread incoming IP SMS and IP MMS are
     * then gathered and queued as one update-message operation. Finally every unread row under the
     * thread URI is set to read, and the in-memory unread state is cleared.
     */
    public synchronized void markAsReadNonThreaded() {
        Uri threadUri = getUri();
        if (threadUri != null) {
        	SplitSmsManager.getInstance().markThreadAsRead(mContext, mThreadId);
            Uri.Builder builder = threadUri.buildUpon();
            buildReadContentValues();
            // Only conversations with a local IP thread report reads to the server.
            if(mLocalThreadId > 0){
            	//IP SMS
            	Cursor ipSmscursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                        ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, mLocalThreadId),
                        new String[]{"server_msg_id"},
                        "read=0 AND type=1", null, null);

            	//IP MMS Unread
            	Uri.Builder uriBuilder = CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI).buildUpon();
            	CommonUtils.appendIPParameter(uriBuilder);
            	uriBuilder.appendQueryParameter("local_db", "true");
            	Cursor ipMmscursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
            			uriBuilder.build(),
                        new String[]{"server_msg_id"},
                        "read=0 AND msg_box=1 AND thread_id="+CommonUtils.revertOffsetID(mLocalThreadId), null, null);
            	// The array is sized from both cursor counts so each server id gets a slot: SMS
            	// ids fill it first, then MMS ids, with i continuing across both loops.
            	int size = 0;
            	if(ipSmscursor != null){
            		size += ipSmscursor.getCount();
            	}
            	if(ipMmscursor != null){
            		size += ipMmscursor.getCount();
            	}
            	long[] msgsIdToUpdate = new long[size];
            	int i=0;
            	if(ipSmscursor != null){
            		while(ipSmscursor.moveToNext()){
            			msgsIdToUpdate[i] = ipSmscursor.getLong(ipSmscursor.getColumnIndex("server_msg_id"));
            			i++;
            		}
            		ipSmscursor.close();
            	}
            	if(ipMmscursor != null){
            		while(ipMmscursor.moveToNext()){
            			msgsIdToUpdate[i] = ipMmscursor.getLong(ipMmscursor.getColumnIndex("server_msg_id"));
            			i++;
            		}
            		ipMmscursor.close();
            	}
            	// No server operation is queued when there are no unread IP messages. Otherwise
            	// the update action is added, its array of server ids attached, and the run
            	// started.
            	if(msgsIdToUpdate.length != 0){
            		TaskHandlerManager.getInstance(mContext).addAction(mContext, CommunicateWithServerService.serverOperation.UPDATE_MESSAGE_OPERATION.getID());
            		TaskHandlerManager.getInstance(mContext).addToExtraArray(msgsIdToUpdate);
            		TaskHandlerManager.getInstance(mContext).startRunOperation(mContext, TaskHandlerManager.Priority.Normal);
            	}
            }
            // The local id is appended even when it is 0, so the provider always receives the
            // parameter.
            builder.appendQueryParameter("local_thread_id", String.valueOf(mLocalThreadId));
            int count = SqliteWrapper.update(mContext, mContext.getContentResolver(),
                            builder.build(), mReadContentValues, "read=0", null);

        	// Cleared no matter how many rows the update changed, so the list shows the
        	// conversation as read right away.
        	mHasUnreadMessages = false;
        	mUnreadMessagesCount = 0;
        	
            // The badge and the fixed-id notification are refreshed, and ReminderService is
            // restarted, only when at least one row actually changed from unread to read.
            if (count > 0) {
                MessagingNotification.updateBadgeOnly(mContext);
                MessagingNotification.cancelNotification(mContext, 2000002);

                ReminderService.startService(mContext, 12);
            }

            // The per-thread notification id is the native thread id cast to int.
            MessagingNotification.cancelNotification(mContext, (int) mThreadId);            
        }
    }

    /**
     * Returns the Uri for this conversation.  Will be null if the conversation
     * has not been created in the database yet.
     */
    public Uri getUri() {
        if (mThreadId <= 0) {
            return null;
        }

        return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId);
    }

    /**
     * Builds the thread URI for any id, including 0 or negative values, with no check of the kind
     * the instance getUri makes.
     */
    public static Uri getUri(long threadId) {
    	return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
	}

    /**
     * Returns the thread ID of this conversation.  Can return 0 if
     * this is a new conversation (no messages sent or received), and
     * ensureThreadId has not yet been called.
     */
    public long getThreadId() {
        return mThreadId;
    }
    
    public long getLocalThreadId() {
        return mLocalThreadId;
    }

    public synchronized void setLocalThreadId(long localThreadId) {
        mLocalThreadId = localThreadId;
    }

    /**
     * Guarantees that the conversation has been created in the database.
     * This will make a blocking database call if it hasn't.
     *
     * @return The thread ID of this conversation in the database
     */
    public long ensureThreadId() {
    	synchronized (this) {
	    	if (CommonUtils.getInstance(mContext)
					.getSupportIpMessaging()) {
				// With IP messaging on, a conversation whose two ids are equal (IP-only, or both
				// still 0) gets a native thread for its recipients. For a single recipient,
				// startMatch links the two sides and supplies the recipient id string. If that
				// throws NullPointerException, this entry is evicted, the local id is cleared, and
				// the ids are taken from a fresh load of the native thread. When no native thread
				// comes back, the local id becomes the thread id.
				if(mThreadId == mLocalThreadId){
		            mThreadId = getOrCreateThreadId(mContext, mRecipients, false);
		            if(mThreadId > 0){
		            	if(mRecipients.size()==1){
		            		try {
			            		ArrayList<String> list = new ArrayList<String> ();
			            		list.add(mRecipients.get(0).getNumber());
			            		Conversation conv = CommonUtils.startMatch(mContext, list,
			            				mLocalThreadId);
			            		mRecipientsIds = conv.getRecipientsIds();
			            	} catch (NullPointerException e) {
			            		//In case we have invalid mLocalThreadId 
			            		Log.e(TAG, "ensureThreadId ", e);
			            		removeFromCache();
			            		mLocalThreadId = 0;
			            		Conversation conv = Conversation.get(mContext, mThreadId, false);
			            		mRecipientsIds = conv.mRecipientsIds;
			            	}
		            	} 
					}
		            else{
		            	// SMS only IP conversation
		                mThreadId = mLocalThreadId;
		            }
		        }
			} else {
				// Without IP messaging, a positive thread id is kept as it is, and only an unsaved
				// conversation creates or finds one.
				if (mThreadId <= 0) {
					mThreadId = getOrCreateThreadId(mContext, mRecipients, false);
				}
			}
	    	// A missing local id is then looked up from the native id, so later calls see both
	    	// sides of a merged conversation.
	    	if(CommonUtils.getInstance(mContext)
					.getSupportIpMessaging()){
	    		if(mLocalThreadId == 0){
	    			mLocalThreadId = CommonUtils.getInstance(mContext).getLocalThreadId(mThreadId);
	    		}
	        }
	        return mThreadId;
    	}
    }

    /**
     * Finds or creates the local-database thread for the recipients when no local id is set. A
     * missing native id is then taken from the link CommonUtils reports, or set equal to the local
     * id when no native thread is linked. For example, local 7 with no linked native thread leaves
     * both ids at 7, which makes the conversation IP-only.
     */
    public synchronized long ensureLocalThreadId() {
        if(mLocalThreadId <= 0){
            mLocalThreadId = getOrCreateThreadId(mContext, mRecipients, true);
            if(mThreadId <= 0){
            	mThreadId = CommonUtils.getInstance(mContext).getThreadId(mLocalThreadId);
            	if(mThreadId==0){
            		mThreadId = mLocalThreadId;
            	}
            }
        }
        return mLocalThreadId;
    }


    /**
     * Evicts the entry by its current native id before zeroing both ids. After this, getUri
     * returns null and the next ensureThreadId finds or creates a thread again.
     */
    public synchronized void clearThreadId() {
        if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
            LogTag.debug("clearThreadId old threadId was: " + mThreadId + " now zero");
        }
        // remove ourself from the cache
        Cache.remove(mThreadId);

    	mThreadId = 0;

        mLocalThreadId = 0;
    }

    /**
     * Evicts the entry by its native thread id and leaves both ids unchanged.
     */
    public synchronized void removeFromCache() {
        if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
            LogTag.debug("clearThreadId old threadId was: " + mThreadId + " now zero");
        }
        Cache.remove(mThreadId);
    }

    public synchronized void setRecipients(ContactList list) {
        mRecipients = list;
        
    	// Invalidate thread ID because the recipients don't match up to the thread ID anymore.
    	mThreadId = 0;
        mLocalThreadId = 0;
    }

    public synchronized ContactList getRecipients() {
        return mRecipients;
    }

    public int unreadMessagesCount(){
    	return mUnreadMessagesCount;
    }
    
    /**
     * Replaces the recipients but keeps both thread ids, so getUri and id-based cache lookups keep
     * pointing at the same thread.
     */
    public synchronized void setRecipientsLeaveThreadIntact(ContactList list) {
        mRecipients = list;
    }

    /**
     * Returns true if a draft message exists in this conversation.
     */
    public synchronized boolean hasDraft() {
    	// With IP messaging the draft is keyed only by the local id, so a native-only conversation
    	// reports no draft. Without it, the draft is keyed by the native id.
    	if(CommonUtils.getInstance(mContext)
				.getSupportIpMessaging()){
    		if(mLocalThreadId > 0){
    			return DraftCache.getInstance().hasDraft(mLocalThreadId);
    		}
        }
        else if (mThreadId > 0) {
            return DraftCache.getInstance().hasDraft(mThreadId);
        }

        return false;
    }

    /**
     * Sets whether or not this conversation has a draft message.
     */
    public synchronized void setDraftState(boolean hasDraft) {
    	// Uses the same key choice as hasDraft. When there is no usable id, the state is not
    	// recorded anywhere.
    	if(CommonUtils.getInstance(mContext)
				.getSupportIpMessaging()){
    		if(mLocalThreadId > 0){
    			DraftCache.getInstance().setDraftState(mLocalThreadId, hasDraft);
    		}
        }
        else if (mThreadId > 0) {
            DraftCache.getInstance().setDraftState(mThreadId, hasDraft);
        }
    }

    public long getDate()
    {
    	return mDate;
    }

    public int getMessageCount()
    {
    	return mMessageCount;
    }
    
    public synchronized void setMessageCount(int messageCount)
    {
    	mMessageCount = messageCount;
    }

    /**
     * The no-subject placeholder, which the fill methods store for an empty snippet, is shown as
     * the attachment label. A last status of MSG_STATUS_SENT_BROADCAST overrides both that and the
     * stored text and yields an empty string. Any other snippet is returned as stored.
     */
    public  synchronized String getSnippet(){
    	String s;
        if (mSnippet != null && mSnippet.equalsIgnoreCase(mContext.getString(R.string.no_subject_view)) &&
        		_lastMessageStatus != (long) MSG_STATUS_SENT_BROADCAST) {
            s = mContext.getString(R.string.attachment_view);
        }
        else if (_lastMessageStatus == (long) MSG_STATUS_SENT_BROADCAST) {
        	s = "";
        }
        else {
        	s = mSnippet;
        }
        
    	return s;    	
    }    
   
    public synchronized void setSnippet(String snippet)
    {
    	mSnippet = snippet;
    }
    
    public String getRecipientsIds()
    {
    	return mRecipientsIds;
    }
    
    public synchronized void setRecipientsIds(String recipientsIds)
    {
    	 mRecipientsIds = recipientsIds;
    }

    public boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public boolean hasAttachment() {
        return mHasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
    	mHasAttachment = hasAttachment;
	}


    public boolean hasError() {
        return mHasError;
    }

    /**
     * Normalizes each number through the contact cache (Contact.get without a lookup), falling
     * back to the number as given. Collecting the numbers in a set collapses duplicates before the
     * provider finds or creates the thread.
     */
    private static long getOrCreateThreadId(
    		Context context, ContactList list, boolean localDb) {
        Set<String> recipients = new HashSet<String>();

        for (Contact c : list) {
        	Contact cacheContact = Contact.get(c.getNumber(), false);
        	if (cacheContact != null) {
        		recipients.add(cacheContact.getNumber());
        	}
        	else {
        		recipients.add(c.getNumber());
        	}
        }
        if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
            LogTag.debug("getOrCreateThreadId %s", recipients);
        }
        return Telephony.Threads.getOrCreateThreadId(context, recipients, localDb);
    }

    /**
     * Returns the cached entry for the broadcast id when it is a ConversationBroadcast. A cached
     * entry of another class fails the cast; the exception is caught, the whole cache is logged,
     * and the entry for threadId is evicted. A new ConversationBroadcast is then built outside the
     * Cache lock and cached, with a duplicate only logged.
     */
    public static ConversationBroadcast getBroadcastConversation(Context context, long threadId, long broadcastId) {
    	synchronized (Cache.getInstance()) {
			Conversation conv = Cache.getBroadcastConversation(broadcastId);
			if (conv != null) {
				try {
					return (ConversationBroadcast) conv;
				} catch (Exception e) {
					dumpAllConversationCache();
					Cache.remove(threadId);
				}
			}
		}
    	
    	ConversationBroadcast broadcastConv = null;
    	broadcastConv = new ConversationBroadcast(context, threadId);
		try {
			Cache.put(broadcastConv);
		} catch (IllegalStateException e) {
			LogTag.error("Tried to add duplicate Conversation to Cache", new Object[] {});
		}
		return broadcastConv;
    }
    
    /**
     * The whole lookup and any creation run under the Cache lock. Numbers are normalized and
     * collapsed as in getOrCreateThreadId, and the provider's broadcast call finds or creates the
     * thread for those recipients and the broadcast id.
     */
    public static ConversationBroadcast getBroadcastConversation(Context context, ContactList contactsList, ArrayList<GlobalGroup> gllist, long broadcastId) {
    	synchronized (Cache.getInstance()) {
			ConversationBroadcast conv = (ConversationBroadcast) Cache.getBroadcastConversation(broadcastId);
			if (conv != null) {
				return conv;
			}
			
			Set<String> recipients = new HashSet<String>();

			for (Contact c : contactsList) {
        		Contact cacheContact = Contact.get(c.getNumber(), false);
        		if (cacheContact != null) {
        			recipients.add(cacheContact.getNumber());
        		}
        		else {
        			recipients.add(c.getNumber());
        		}
			}
			long threadId = Telephony.Threads.getOrCreateBroadcast(context,	recipients, broadcastId);
			ConversationBroadcast broadcastConv = new ConversationBroadcast(context, threadId, gllist);
			try {
				Cache.put(broadcastConv);
			} catch (IllegalStateException e) {
				LogTag.error("Tried to add duplicate Conversation to Cache");
			}
			
			return broadcastConv;
    	}
    }
    
    /**
     * Two conversations are equal when their recipient lists are equal, or failing that when their
     * native thread ids match. An argument of another class fails the cast and gives false.
     */
    @Override
    public synchronized boolean equals(Object obj) {
        try {
            Conversation other = (Conversation)obj;
            
            if(mRecipients.equals(other.mRecipients)){
            	return true;
            }else if(mThreadId == other.mThreadId){
            	return true;
            }
            return false;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * One hash for every conversation: equals matches on the recipient list or on the thread ID
     * alone, so a hash of either field would differ for some equal pairs. The cache's set then
     * checks each cached conversation with equals.
     */
    @Override
    public synchronized int hashCode() {
        return 0;
    }

    /**
     * Shows the serialized recipients and the native thread id.
     */
    @Override
    public synchronized String toString() {
        return String.format("[%s] (tid %d)", mRecipients.serialize(), mThreadId);
    }

    /**
     * Deletes through the provider's obsolete-threads URI with no selection, so the provider
     * decides which threads go.
     */
    public static void cleanup(Context context) {
        // Clean up any empty threads.
        SqliteWrapper.delete(context,
                context.getContentResolver(),
                Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
    }

    /**
     * Start an AsyncQueryHandler that will load the ConversationCache with
     * all threads.
     *
     * @param handler An AsyncQueryHandler that will control the cache
     */
    public static void startQueryForAll(AsyncQueryHandler handler, int token) {
        // Cancelling any pending query with the same token first means only the newest load
        // reports back.
        handler.cancelOperation(token);

        // This query will pull all threads from the database.
        Uri uri = UriChooser.getUri(sAllThreadsUri);
        
        // Fetches all columns, newest first, ordered by the date column that AndroidFlavorUtils
        // names.
        handler.startQuery(token, null, uri,
                null, null, null,
                AndroidFlavorUtils.getDateQueryTableString()+" DESC");
    }

    /**
     * Without deleteAll, only unlocked messages are deleted (locked=0). With IP messaging and a
     * positive local id, the local id is appended as local_thread_id on the delete URI.
     */
    public static void startDelete(AsyncQueryHandler handler, int token, boolean deleteAll, long threadId, long localThreadId) {   	
    	Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
    	Uri newUri = UriChooser.getUri(uri);
        // Handle deleteAll
        String selection = deleteAll ? null : "locked=0";
        if(CommonUtils.getInstance(TeleMessageAppBase.getTeleMessageAppContext()).getSupportIpMessaging()
        		&& localThreadId > 0){
        	Uri.Builder builder = newUri.buildUpon();
        	builder.appendQueryParameter("local_thread_id", String.valueOf(localThreadId));
        	newUri = builder.build();
        }	
    	handler.startDelete(token, null, newUri, selection, null);
    }
    
    /**
     * Issues one delete per id, all under the same token, and no local ids are passed. A null
     * array does nothing.
     */
    public static void startDeleteSeverals(AsyncQueryHandler handler, int token, boolean deleteAll, long[] threadsId) {
    	for(int i=0; threadsId!=null && i<threadsId.length; i++){
    		long threadId = threadsId[i];
        	Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        	Uri newUri = UriChooser.getUri(uri);
            // Handle deleteAll
            String selection = deleteAll ? null : "locked=0";
        	handler.startDelete(token, null, newUri, selection, null);
    	}
    }

    /**
     * Deletes across all threads. Unless deleteAll is set, locked messages are kept.
     */
    public static void  startDeleteAll(AsyncQueryHandler handler, int token, boolean deleteAll) {
        // Handle deleteAll
        String selection = deleteAll ? null : "locked=0";
        
        Uri newUri = UriChooser.getUri(Telephony.Threads.CONTENT_URI);

        handler.startDelete(token, null, newUri, selection, null);
    }

    /**
     * A threadId of -1 queries across all messages through the TM MmsSms URI; any other value uses
     * the thread URI. The local id is appended only when it is positive and differs from threadId,
     * which is the merged case. threadId is also passed as the query cookie.
     */
    public static void  startQueryHaveLockedMessages(
    				long localThreadId ,AsyncQueryHandler handler, long threadId, int token) {
        handler.cancelOperation(token);
        Uri uri = UriDeclarationsMsg.TMMmsSms.CONTENT_URI;
        if (threadId != -1) {
            uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        }
        
    	Uri newUri = UriChooser.getUri(uri);
    	if ((localThreadId > 0) && localThreadId != threadId) {
        	Uri.Builder uriBuilder = newUri.buildUpon();
        	uriBuilder.appendQueryParameter("local_thread_id", String.valueOf(localThreadId));
        	newUri = uriBuilder.build();
        }        
        handler.startQuery(token, new Long(threadId), newUri,
                UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, "locked=1", null, null);
    }
    
    /**
     * Queries the locked-messages URI, newest first. The array of thread ids is passed only as the
     * cookie and does not filter the query.
     */
    public static void  startQueryHaveLockedMessages(
			AsyncQueryHandler handler, Long[] threadId, int token) {
			handler.cancelOperation(token);
			Uri uri = Telephony.MmsSms.CONTENT_LOCKED_URI;
			
			Uri newUri = UriChooser.getUri(uri);
			handler.startQuery(token, threadId, newUri,
				null, null, null, "date DESC");
   }
    
    /**
     * Ids, dates, counts, snippet and flags are filled under the conversation's lock. Recipients
     * are then resolved outside that lock, since ContactList.getByIds may query contacts when
     * allowQuery is true, and only the final assignment takes the lock again.
     */
    protected static void fillFromCursor(Context context, Conversation conv,
            Cursor c, boolean allowQuery) {
    	
    	synchronized (conv) {
        	fillExtraParams(context, conv, c);

        	conv.mRecipientsIds = c.getString(c.getColumnIndex("recipient_ids"));

        	// sort_index overrides date when the column exists and its value is non-null. For
        	// example, a null sort_index with date 1000 gives mDate 1000.
        	int sortindexCol = c.getColumnIndex("sort_index");
        	if(sortindexCol!=-1) {
	        	String sort_index = c.getString(sortindexCol);
	        	if(sort_index!=null){
	        		conv.mDate = c.getLong(sortindexCol);
	        	}else{
	        		conv.mDate = c.getLong(c.getColumnIndex("date"));
	        	}
        	} else {
        		conv.mDate = c.getLong(c.getColumnIndex("date"));
        	}
          
        	conv.mMessageCount  = c.getInt(c.getColumnIndex("message_count"));
        	conv._nativeMessageCount = c.getInt(c.getColumnIndex("message_count"));
        	// single-recipient MMS messages may have NULL for subject
            // in the database
            String mSubject = MessageUtils.extractEncStrFromCursor(c, c.getColumnIndex("snippet"),
            		c.getColumnIndex("snippet_cs"));

            // A null or empty snippet becomes the no-subject placeholder, which getSnippet later
            // maps to the attachment label.
            if(TextUtils.isEmpty(mSubject) ) {
            	mSubject = context.getString(R.string.no_subject_view);
            }

        	conv.mSnippet = mSubject;
        	conv.mHasUnreadMessages = (c.getInt(c.getColumnIndex("read")) == 0);
        	conv.mHasError = (c.getInt(c.getColumnIndex("error")) != 0);
        	conv.mHasAttachment = (c.getInt(c.getColumnIndex("has_attachment")) != 0);
        	// Overwrites any group id that fillExtraParams set, whenever the group_id column is
        	// present.
        	int groupIdIdx = c.getColumnIndex("group_id");
        	if (groupIdIdx != -1){
        		conv.groupId = c.getLong(groupIdIdx);
        	}
    	}
    	String recipientIds = c.getString(c.getColumnIndex("recipient_ids"));
        // onlyIpMessages reads the ids set by fillExtraParams above, so this call has to come
        // after that block.
        ContactList recipients = ContactList.getByIds(recipientIds, allowQuery, conv.onlyIpMessages());
        
        synchronized (conv) {
        	conv.mRecipients = recipients;
		}
    }
    
    /**
     * Rebuilds the recipients from the stored id string, passing withAvatar through to
     * ContactList.
     */
    public static void fillConversationRecipientsWithAvatarControl(Conversation conv, boolean withAvatar)
    {
        String recipientIds = conv.getRecipientsIds();
        ContactList recipients = ContactList.getByIdsWithAvatarControl(recipientIds, withAvatar, conv.onlyIpMessages());
        
        synchronized (conv) {
        	conv.mRecipients = recipients;
		}
    }
    
    /**
     * Loads avatars only for contacts whose getAvatar(null) returns null. A null recipient list is
     * skipped.
     */
    public static void  loadRecipientsAvatar(Conversation conv)
    {
        ContactList recipients = conv.mRecipients;

        if(recipients!=null)
        for(int i=0;i<recipients.size();i++)
        {
        	Contact contact = recipients.get(i);
        	
        	if(contact.getAvatar(null)==null)
        	{
        		//load contact avatar here:
        		Contact.updateContactAvatar(contact);
        	}
        }
    }
    
    /**
     * Sets the native id from _id. With IP messaging, it then works out the local id, takes
     * group_id directly for IP-only rows, corrects the unread count for split messages, and copies
     * broadcast and TM recipient ids when those columns exist.
     */
    private static void fillExtraParams(Context context, Conversation conv, Cursor c) {
    	conv.mThreadId = c.getLong(c.getColumnIndex("_id"));

    	if(CommonUtils.getInstance(context)
				.getSupportIpMessaging()){
    		int local_thread_index = c.getColumnIndex("local_id");
    		// A local_id column gives the local id, and that id also becomes the thread id when
    		// _id is not positive.
    		if(local_thread_index != -1){
    			conv.mLocalThreadId = c.getLong(local_thread_index);
    			if(conv.mThreadId <= 0){
    				conv.mThreadId = conv.mLocalThreadId;
    			}
    		}else{
    			// With no local_id column, an offset-form _id is treated as the local id itself,
    			// which makes the row IP-only.
    			if(CommonUtils.isOffsetID(conv.mThreadId)){
    				conv.mLocalThreadId = conv.mThreadId;
    			}
    		}
    		if(conv.mThreadId == conv.mLocalThreadId){
    			conv.groupId = c.getLong(c.getColumnIndex("group_id"));
    		}

    		int isSmsSnippetIndex = c.getColumnIndex("is_snippet_sms");
    		if(isSmsSnippetIndex!=-1){
    			conv.setIsSnippetSms(c.getInt(isSmsSnippetIndex) == 1);
    		}
    		
    		int unread_message_count = c.getColumnIndex("unread_message_count");
    		if(unread_message_count != -1)
    		{
    			int unread_count = c.getInt(unread_message_count);
    			
    			// Each split message counts as one unread item, so a split with n unread parts
    			// takes n-1 off the total. For example, 7 unread rows with one split holding 3
    			// unread parts gives 7 - (3-1) = 5.
    			HashMap<Long, SplitMgObj> splitHash = SplitMsgStorage.getInstance().getSplitMsgObjByThreadId(context, conv.getThreadId());
    			if(splitHash != null)
    			{
    				// Copying the values into a set counts each split object once, even when
    				// several keys map to it.
    				HashSet<SplitMgObj> splits = new HashSet<SplitMgObj> (splitHash.values());
    				Iterator<SplitMgObj> iter = splits.iterator();
    				while (iter.hasNext())
    				{
    					SplitMgObj obj = iter.next();
    					if(obj.unreadCount() > 0)
    						unread_count -= obj.unreadCount()-1;
    				}
    			}
    			
    			conv.setUnreadMessagesCount(unread_count);
    		}
    		
    		c.getColumnNames();
    		int broadcast_id_colum = c.getColumnIndex("broadcast_id");
    		if (broadcast_id_colum != -1) {
    			conv.setBroadcastId(c.getInt(broadcast_id_colum));    			
    		}

    		int tm_recipient_ids_colum = c.getColumnIndex("tm_recipientsIds");
    		if (tm_recipient_ids_colum != -1) {
    			conv.setTMRecipientsIds(c.getString(tm_recipient_ids_colum));    			
    		}
    		
        }
    }

    //a small hack to override the broadcast name in BroadcastConversation
    protected void setBroadcastName(String name) {	}

    /**
     * Fills the same fields as fillFromCursor but leaves recipients as an empty list while keeping
     * the id string, so fillConversationRecipientsWithAvatarControl can resolve them later.
     */
    public static void fillFromCursorWithPartialRecipientsInfo(Context context, Conversation conv,
                                                               Cursor c) {
    	synchronized (conv) {
        	fillExtraParams(context, conv, c);
        	
        	conv.mRecipientsIds = c.getString(c.getColumnIndex("recipient_ids"));

        	int sortindexCol = c.getColumnIndex("sort_index");
        	if(sortindexCol!=-1){
	        	String sort_index = c.getString(sortindexCol);
	        	if(sort_index==null){
	        		conv.mDate = c.getLong(c.getColumnIndex("date"));
	        	}else{
	        		conv.mDate = c.getLong(sortindexCol);
	        	}
        	}else{
        		conv.mDate = c.getLong(c.getColumnIndex("date"));
        	}
        	
        	//Apply time offset for messages in the future (scheduled messages)
        	if(CommonUtils.getInstance(context).getSupportIpMessaging() && conv.isSnippetSms() ){
        		long offset = ServerTimeManager.get(context).getServerOffsetTime();
        		conv.mOrignalDate = conv.mDate; 
        		conv.mDate = conv.mDate + offset;        		
        	}
        	
        	conv.mMessageCount  = c.getInt(c.getColumnIndex("message_count"));
        	conv._nativeMessageCount = c.getInt(c.getColumnIndex("message_count"));
        	// single-recipient MMS messages may have NULL for subject
            // in the database.
            String mSubject = MessageUtils.extractEncStrFromCursor(c, c.getColumnIndex("snippet"),
            		c.getColumnIndex("snippet_cs"));

            if(TextUtils.isEmpty(mSubject)) {
            	mSubject = context.getString(R.string.no_subject_view);
            }

        	conv.mSnippet = mSubject;
        	conv.mHasUnreadMessages = (c.getInt(c.getColumnIndex("read")) == 0);
        	conv.mHasError = (c.getInt(c.getColumnIndex("error")) != 0);
        	conv.mHasAttachment = (c.getInt(c.getColumnIndex("has_attachment")) != 0);
        	
        	conv.mRecipients = new ContactList();  
		}
    }

    public static void resetCache() {
    	Cache.resetCache();
    }

    /**
     * Only resets the cache; the context is not used.
     */
    public static void init(final Context context) {
        resetCache();
    }

    public static boolean loadingThreads() {
        synchronized (Cache.getInstance()) {
            return mLoadingThreads;
        }
    }

    private static void cacheAllThreads(Context context) {
        if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
            LogTag.debug("[Conversation] cacheAllThreads");
        }
        if (mLoadingThreads) {
            return;
        }
        mLoadingThreads = true;

        // Keep track of what threads are now on disk so we
        // can discard anything removed from the cache.
        HashSet<Long> threadsOnDisk = new HashSet<Long>();

        // Query for all conversations.
        
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                            sAllThreadsUri,
                            null, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    long threadId = c.getLong(c.getColumnIndex("_id"));
                    threadsOnDisk.add(threadId);

                    // Try to find this thread in our cache.
                    Conversation conv = Cache.get(threadId);
                    if (conv != null) {
                        // Conversation is in cache -- refresh it from the cursor.
                        fillFromCursor(context, conv, c, true);
                        continue;
                    }

                    conv = new Conversation(context, c, true);  // will hit database

                    try {
                        synchronized (Cache.getInstance()) {
                            Cache.put(conv);
                        }
                    } catch (IllegalStateException e) {
                        LogTag.error("Tried to add duplicate Conversation to Cache");
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            synchronized (Cache.getInstance()) {
                mLoadingThreads = false;
            }
        }

        // Purge the cache of threads that no longer exist on disk.
        Cache.keepOnly(threadsOnDisk);
    }

    /**
     * With IP messaging, the row is selected through URI parameters instead of a selection string.
     * An offset id is sent as local_thread_id plus its linked native thread_id. A native id is
     * sent as thread_id plus its linked local id converted to offset form. Without IP messaging a
     * plain _id selection is used. Only the first row is read.
     */
    private boolean loadFromThreadId(long threadId, boolean allowQuery) {
        Cursor c;
    	if(CommonUtils.getInstance(TeleMessageAppBase.getTeleMessageAppContext())
				.getSupportIpMessaging()){
        	boolean isOffsetID =  CommonUtils.isOffsetID(threadId);
        	
            Uri.Builder uriBuilder = sAllThreadsUri.buildUpon();        		
        	if(isOffsetID){
                uriBuilder.appendQueryParameter("local_thread_id", String.valueOf(threadId));
                long id = CommonUtils.getInstance(mContext).getThreadId(threadId);
                if(id > 0){
                	uriBuilder.appendQueryParameter("thread_id", String.valueOf(id));
                }
                c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
	                        uriBuilder.build(), null, null, null, null);
        	}else{
                uriBuilder.appendQueryParameter("thread_id", String.valueOf(threadId));
                long localThreadId =  CommonUtils.getInstance(mContext).getLocalThreadId(threadId);
                if(localThreadId > 0){
                	uriBuilder.appendQueryParameter("local_thread_id", String.valueOf(CommonUtils.changeToOffsetID(localThreadId)));
                }
                else {
                	// A native id of 0 with no linked local id returns false before any query is
                	// made.
                	if (threadId == 0) {
                		return false;
                	}
                }
                
                c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
	                			uriBuilder.build(), null, null, null, null);
        	}
        }
        else{
            c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                    sAllThreadsUri,
                    null, "_id=" + threadId, null, null);
        }
        if (c == null) {
            LogTag.error("loadFromThreadId: Can't find thread ID " + threadId);
            return false;
        }

        // A missing row, or any exception while filling, returns false. The finally block closes
        // the cursor on every path.
        try {
            if (c.moveToFirst()) {
                fillFromCursor(mContext, this, c, allowQuery);
                return true;
            }

            LogTag.error("loadFromThreadId: Can't find thread ID " + threadId);
        } catch(Exception e){
        	// a failure while filling counts as not loaded
        	return false;
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Replaces or extends the space-separated id string, then writes it to tm_recipientsIds for
     * this thread and returns the number of rows updated. For example, '4 7' plus ' 9 ' with
     * removeOld false gives '4 7 9'. The in-memory string changes even when no row matches.
     */
    public int updateBroadcastTmIds(Context context, String ids, boolean removeOld) {
    	String replaceIds = ids.trim();
    	if (_tmContactsIds == null || removeOld) {
    		_tmContactsIds = replaceIds;
		} 
		else {
			if (_tmContactsIds.endsWith(" ")) {
				_tmContactsIds = _tmContactsIds.concat(replaceIds);				 
			} else {
				_tmContactsIds = _tmContactsIds.concat(" " + replaceIds);
			}	
		}
    	    	    	
    	String where = "_id=?";
		String[] selectionArgs = { Long.toString(CommonUtils.revertOffsetID(mThreadId))};

		ContentValues values = new ContentValues(1);
		values.put("tm_recipientsIds", _tmContactsIds);
		
        int count = SqliteWrapper.update(context, context.getContentResolver(),
        	CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI), values, where, selectionArgs);
        
        return count;
    }
       
    /**
     * Linear-scan cache over a concurrent set, so every lookup walks all entries. Membership tests
     * use Conversation.equals together with the constant hashCode. Iterating the
     * ConcurrentHashMap-backed set does not throw when other threads change it.
     */
    protected static class Cache {
        private static Cache sInstance = new Cache();
        private Set<Conversation> mCache = Collections.newSetFromMap(
                new ConcurrentHashMap<Conversation, Boolean>());
        static Cache getInstance() {
            return sInstance;
        }

        private Cache() {
        }

        /**
         * Returns the first entry that matches: offset-form ids are compared with each entry's
         * local id, all other ids with its native id.
         */
        static Conversation get(long threadId) {
        	
        	dumpCache();
        	
        	boolean isLocal = CommonUtils.isOffsetID(threadId);
        	
            for (Conversation c : sInstance.mCache) {
            	if (isLocal) {
            		if (c.getLocalThreadId() == threadId) {
            			return c;
            		}
            	}
            	else if (c.getThreadId() == threadId) {
            		return c;
            	}
            }
            return null;
        }

        /**
         * Only plain conversations match (group id and broadcast id both 0), so a group or
         * broadcast with the same members is never returned for a recipient lookup.
         */
        static Conversation get(ContactList list) {
            for (Conversation c : sInstance.mCache) {
            	if (c.getRecipients().equals(list)) {
            		if ( (c.getGroupId() == 0) && (c.getBroadcastId() == 0) )
            			return c;
            	}
            }
            return null;
        }

		/**
		 * Passing 0 returns any cached conversation whose group id is 0.
		 */
		static Conversation getGroupConversation(long groupId) {
            for (Conversation c : sInstance.mCache) {
            	if (groupId == c.getGroupId()) {
            		return c;
            	}
            }
			return null;
		}
		
		/**
		 * Passing 0 returns any cached conversation whose broadcast id is 0.
		 */
		static Conversation getBroadcastConversation(long broadcastId) {
            for (Conversation c : sInstance.mCache) {
            	if (broadcastId == c.getBroadcastId()) {
            		return c;
            	}
            }
			return null;
		}

		/**
		 * Swaps in a new empty set rather than clearing the old one, so a loop already iterating
		 * the old set finishes on it.
		 */
		static void resetCache() {
        	sInstance.mCache = Collections.newSetFromMap(
				    new ConcurrentHashMap<Conversation, Boolean>());
    	}
        
        /**
         * Because equals matches on recipients or native id, a different object with the same
         * recipients or the same thread id is also refused, and callers catch the
         * IllegalStateException.
         */
        static void put(Conversation c) {
            // refuse a conversation that is already cached
            if (sInstance.mCache.contains(c)) {
                throw new IllegalStateException("cache already contains " + c +
                                                " threadId: " + c.mThreadId);
            }
            sInstance.mCache.add(c);            
        }

        /**
         * Removes at most one entry, the first whose native id matches. Entries that match only by
         * local id are left alone.
         */
        static void remove(long threadId) {
        	for (Conversation c : sInstance.mCache) {
        		if (c.getThreadId() == threadId) {
                    // If the set cannot find the object, the whole cache is cleared. This way no
                    // stale entry stays reachable.
                    boolean res = sInstance.mCache.remove(c);
                    if (!res) {
                    	sInstance.mCache.clear();
                    }
                    Log.d(TAG, "res = " + res);
                    break;
        		}
			}
        }

        static void dumpCache(){
        	
        }

        /**
         * Drops every entry whose native thread id is not in the set, using the iterator's remove,
         * which the concurrent set supports during iteration.
         */
        static void keepOnly(Set<Long> threads) {
            Iterator<Conversation> iter = sInstance.mCache.iterator();
            while (iter.hasNext()) {
                Conversation c = iter.next();
                if (!threads.contains(c.getThreadId())) {
                    iter.remove();
                }
            }
        }
    }
    
    public boolean convHasGlobalGroups() {
		return false;
	}    
    
    // returns true if the id was found
    public boolean removeBroadcastTmId(Long recipientId, Boolean isGlobalGroup) {
    	boolean found = false;
    	String IdStr = recipientId.toString();
    	String[] splitedIds = getTMRecipientsIds().split(" ");
    	StringBuilder newIds = new StringBuilder();
    	
    	for (int i=0; i<splitedIds.length; i++) {
    		if (!IdStr.equals(splitedIds[i])) {
    			newIds.append(splitedIds[i] + " ");
    		} 
    		else {
    			found = true;
    		}
    	}
    	// Drops the trailing space that the loop leaves after the last kept id.
    	if (newIds.length() > 0) {
    		newIds = newIds.deleteCharAt(newIds.length()-1);
    	}
    	
    	updateBroadcastTmIds(mContext, newIds.toString(), true);
    	return found;
    }
    
    public void setChecked(boolean checked)
    {
    	_checked = checked;
    }
    
    /**
     * Set from the is_snippet_sms column. It selects the native or IP branch in
     * updateConversationWithLastMsg and triggers the date offset in
     * fillFromCursorWithPartialRecipientsInfo.
     */
    private boolean mIsSnippetSms;

	public synchronized void setIsSnippetSms(boolean isSnippetSms) {	  
		mIsSnippetSms = isSnippetSms;
	}   
    
	public boolean isSnippetSms()
	{
		return mIsSnippetSms;
	}
	
    public boolean isChecked()
    {
    	return _checked;
    }
    
    public boolean hasTTLMessages(){
    	return false;
    }

    public boolean hasSecuredMessages(){
    	return false;
    }
    
    /**
     * True under IP messaging when the two ids are equal, which includes both being 0, or when
     * only the local id is set. For example, local 5 with thread 5 gives true, and local 5 with
     * thread 12 gives false.
     */
    public boolean onlyIpMessages(){
    	if(CommonUtils.getInstance(mContext).getSupportIpMessaging() && 
    			(mLocalThreadId == mThreadId || 
    			 mLocalThreadId > 0  && mThreadId <= 0)){
    		return true;
    	}
    	return false;
    }
    
    public synchronized void setUnreadMessagesCount(int unreadMessagesCount) {

        mUnreadMessagesCount = unreadMessagesCount;
        
	}
    
    /**
     * Log line with both ids, each recipient and the recipient id string.
     */
    public String dumpConversation() {
		StringBuilder sb = new StringBuilder();
		sb.append("mThreadId = " + mThreadId + " , ");
		sb.append("mLocalThreadId = " + mLocalThreadId + " , ");
		for (Contact cl : mRecipients) {
			sb.append(cl.toString() + " ; ");
		}
		sb.append(" , mRecipientsIds = " + mRecipientsIds);

		return sb.toString();
	}
    
    public static void dumpAllConversationCache() {
		Log.i(TAG, "dumpAllConversationCache");

		Set<Conversation> convs = Cache.getInstance().mCache;
		for (Conversation conversation : convs) {
			Log.i(TAG, conversation.dumpConversation());
		}

	}   
    
    /**
     * This method checks what is the type of the conversation.
     * @return the type of the conversation: IP conversation, Native converasation or Merge.
     */
    public int getConversationType()
    {
    	// A local id of 0 or less means native-only even if the native id is also 0. For example,
    	// local 5 with thread 5 gives IP-only, and local 5 with thread 12 gives merge.
    	if (mLocalThreadId <= 0) {
    		return ONLY_NATIVE_TYPE;
    	}
    	
    		
    	if (mLocalThreadId == mThreadId) {
    		return ONLY_IP_TYPE;
    	}
    	
    	return MERGE_TYPE;        
    }
    
	/**
	 * Returns the date without the server offset: mOrignalDate when it was set, otherwise mDate.
	 */
	public long getOrignalDate() {
		if (mOrignalDate == 0) {
			return mDate;
		}
		else {
			return mOrignalDate;
		}
	}
	
	public  long getMessageOrThreadId() {

		return mThreadId;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getName() {
		return "";
	}

	public Bitmap getImage() {		
		return null;
	}
	
	public void setBroadcastId(int id) {
		broadcastId = id;
	}

	public int getBroadcastId() {
		return broadcastId;
	}

	public long getLastReadDate() {
		return lastReadDate;
	}

	public void setLastReadDate(long lastReadDate) {
		this.lastReadDate = lastReadDate;
	}    
	
	public boolean isGroup() {
		return groupId > 0;
	}
    
	public boolean isBroadcast() {
		return broadcastId > 0;
	}
	
	/**
	 * Finds the newest message, sets _lastMessageStatus (and the attachment label for IP MMS), and
	 * returns true when that message failed. For an SMS snippet it compares the newest native SMS
	 * with the newest native MMS by date. Otherwise it takes the newest IP SMS only if its date
	 * equals getOrignalDate, and falls back to the newest IP MMS.
	 */
	public boolean updateConversationWithLastMsg() {
		boolean ret = false;
		Cursor cursor;
		boolean isLastIDSms=isSnippetSms();
		
		_lastMessageMultimediaType = null;
		
		//check if last message is sms or mms
		if(isLastIDSms)
		{		
	    	boolean lastIsAttach = false;
	    	String selection = "thread_id=";
	    	selection+= getThreadId();
	    
	    	String dateColumn = AndroidFlavorUtils.getDateQueryTableString();
			cursor = SqliteWrapper.queryFixed(mContext, mContext.getContentResolver(),
					Telephony.Sms.CONTENT_URI,
	                new String[] { dateColumn, "type", "_id"},
	                selection, null, AndroidFlavorUtils.getDateQueryTableString() + " DESC");
			
	    	// Fetched up front, limited to one row, so its date can be compared with the newest
	    	// SMS.
	    	Cursor cMMS = SqliteWrapper.queryFixed(mContext, mContext.getContentResolver(), Telephony.Mms.CONTENT_URI,
					new String[] { "_id", "msg_box", "_id", "date"},
	    			selection, null, "date  DESC LIMIT 1");
	    	if(cursor != null){
		    	if (cursor.moveToNext()) {
		    		long date = cursor.getLong(cursor.getColumnIndex(dateColumn));
		    		
		    		long datemms=0;
		    		if(cMMS!=null && cMMS.moveToFirst()) {
		    			datemms =cMMS.getInt(cMMS.getColumnIndex("date"));
		    		}
		    		// The MMS date is normalized through AndroidFlavorUtils before the comparison.
		    		// When there is no MMS row, the value fed in is 0.
		    		datemms= AndroidFlavorUtils.getStandardTimeStamp(datemms, false);
		    		if(date > datemms) {//this is the last message by date.
			    		lastIsAttach = false;

						if(cMMS!=null) {  
							cMMS.close();
						}

				    	int boxId = cursor.getInt(cursor.getColumnIndex("type"));
				    	
				    	switch (boxId) 
						{
							case 4: // outbox
									_lastMessageStatus = MSG_STATUS_OUTBOX;
							break;
							case 2: // sent
									_lastMessageStatus = MSG_STATUS_SENT;
							break;
							case 5: // failed
									_lastMessageStatus = MSG_STATUS_FAILED;
							break;
							default:
									_lastMessageStatus = -1;
							break;
						}
						if(boxId == 5)
						{
							 ret = true;
						}
						else ret = false;
					
						// When the newest SMS belongs to a split message, the snippet becomes the
						// body that SplitMsgStorage holds for it.
						SplitMgObj splitMgObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(getThreadId(), cursor.getLong(cursor.getColumnIndex("_id")), mContext);
						if(splitMgObj != null)
						{
							setSnippet(splitMgObj.getMsgBody());
						}
		    		}else {
		    			lastIsAttach = true;
		    		}
		    	}else {//no sms
		    		lastIsAttach = true;
		    	}
		    	
		    }
	    	else {
		    	lastIsAttach = true;
		    }
	    	
	    	if (lastIsAttach) {
	    		// Re-queried only when the earlier MMS query returned null.
	    		if(cMMS==null ) {//if not initialized yet
	    			cMMS = SqliteWrapper.query(mContext, mContext.getContentResolver(), Telephony.Mms.CONTENT_URI,
							new String[] { "_id", "msg_box" },
			    			selection, null, "date  DESC LIMIT 1");
	    		}
		    	if(cMMS!=null) {
		    		if (cMMS.moveToFirst()) { // handling of incoming mms
		    			//set last message snippet 
		    			if (mSnippet.contains("part/text/plain:")) {
		    				mSnippet = mSnippet.split("part/text/plain:")[1];
		    			}
		    		
		    			//set last status 
		    			int boxId = cMMS.getInt(cMMS.getColumnIndex("msg_box"));
			    		
			    		// An outbox MMS in a conversation flagged with an error is checked against
			    		// the pending messages. An err_type of 10 or more marks it failed and
			    		// skips the box mapping below.
			    		if(boxId == 4 && hasError()){
			    			long id =cMMS.getLong(cMMS.getColumnIndex("_id"));
			    			Uri.Builder uriBuilder =  Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon();
			    			uriBuilder.appendQueryParameter("protocol", "mms");
			    			
			    			Cursor c = SqliteWrapper.query(mContext,mContext.getContentResolver(),
			                		uriBuilder.build(), new String[] { "err_type" },
			                		"msg_id=" + id, null, null);
			    			
			    			if (c != null) {
			                	if (c.moveToNext()) {
			                		int errorType = c.getInt(c.getColumnIndex("err_type"));
			                		if (errorType >= 10) {
			                			ret = true;                       // permanent failure
			            			}else ret = false;
			            			if(ret){
			            				_lastMessageStatus = MSG_STATUS_FAILED;
			            			}
			            		}
			                    c.close();
			                }
						}
			    		if(!ret)switch (boxId) 
			    		{
			    			case 4: // outbox
			    					_lastMessageStatus = MSG_STATUS_OUTBOX;
			    			break;
			    			case 2: // sent
			    					_lastMessageStatus = MSG_STATUS_SENT_MMS;
			    			break;
			    			default:
			    				    _lastMessageStatus = -1;
			    			break;
			    		}//end switch
					}
		    	}
		    	if(cMMS!=null) {
		    		cMMS.close();
		    	}
	    	}			
		}else
		{
			// IP branch: rows whose tm_msg_type_of_sent_msg is 1 are left out of both the SMS and
			// the MMS query.
			String selection = "tm_msg_type_of_sent_msg != 1";
			
			String mmsSelection = "tm_msg_type_of_sent_msg != 1 AND thread_id="+ CommonUtils.revertOffsetID(getLocalThreadId());

			Uri smsUri = Telephony.Sms.CONTENT_URI;
			// The SMS thread is chosen through a thread_id URI parameter carrying the offset id,
			// while the MMS selection puts the reverted id in SQL.
			smsUri = smsUri.buildUpon().appendQueryParameter("thread_id", "" + getLocalThreadId()).build();
			boolean lastIsAttach;
			
			String dateColumn = "date";
			
			cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),smsUri,
                                        new String[] { dateColumn,
                                        				"type",
                                        				"tm_ip_msg_status",
                                        				"tm_msg_type",
                                        				"tm_msg_type_of_sent_msg"},
                                        selection, null, dateColumn + " DESC");
			
	    	if (cursor != null) {
		    	if (cursor.moveToNext()) {
		    		long date = cursor.getLong(cursor.getColumnIndex(dateColumn));
		    	    // The newest IP SMS counts only when its date equals the conversation's
		    	    // unshifted date. Otherwise the newest item is taken to be an MMS and queried
		    	    // below.
		    	    if(date == getOrignalDate()) {
		    	    	lastIsAttach = false;//this is the last message by date.
		    	    }
		    	    else  lastIsAttach = true;
		    	    if(!lastIsAttach){
				    	int boxId = cursor.getInt(cursor.getColumnIndex("type"));
				    	if(boxId == 5) ret = true;
				    	else ret = false;
				    	
				    	int msgType = cursor.getInt(cursor.getColumnIndex("tm_msg_type"));
				    	
				    	switch (boxId) 
						{
							case 4: // outbox
									_lastMessageStatus = MSG_STATUS_OUTBOX;
							break;
							case 2: // sent
									// For a sent IP SMS the IP delivery status picks the label.
									// Unknown statuses get the broadcast label, except for message
									// type 73 or WebRTC call rows, which get -1.
									int msgStatus = cursor.getInt(cursor.getColumnIndex("tm_ip_msg_status"));
									
									switch(msgStatus){
										case 1:
											_lastMessageStatus = MSG_STATUS_SENT;
											break;
										case 2:
											_lastMessageStatus = MSG_STATUS_DELIVERED;
											break;
										case 3:
											_lastMessageStatus = MSG_STATUS_READ;
											break;
										default:
											if(
													msgType == 73 ||
													CommonUtils.isMsgTypeWebRtcCall(cursor)
													){
												_lastMessageStatus = -1;
											}else{
												_lastMessageStatus = MSG_STATUS_BROADCAST_LABEL;
											}	
											
											break;									
									}
									break;
							case 5: // failed
									_lastMessageStatus = MSG_STATUS_FAILED;
							break;
							default:
									_lastMessageStatus = -1;
							break;
						}
		    	    }
		    	    else{
		    	    	lastIsAttach=true;
		    	    }
		    	} 
		    	else{
		    		lastIsAttach=true;
		    	}
	    	}
	    	else  {
	    		lastIsAttach=true;
	    	}
	    	
	    	if (lastIsAttach) {//Last message is MMS
	    		Uri.Builder uriBuilder = Telephony.Mms.CONTENT_URI.buildUpon();
            	CommonUtils.appendIPParameter(uriBuilder);        	
            	uriBuilder.appendQueryParameter("local_db", "true");
            	
            	Cursor mmsCursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
            			uriBuilder.build(),
                        new String[]{"_id",
            					"tm_ip_msg_status",
            					"msg_box",
            					"tm_msg_type",
            					"tm_msg_type_of_sent_msg"},
                        mmsSelection, null, dateColumn + " DESC LIMIT 1");
	    		if (mmsCursor != null)
	    		{
			    	if (mmsCursor.moveToNext()) {
			    		int boxId = mmsCursor.getInt(mmsCursor.getColumnIndex("msg_box"));			    			
			    		long msgid =  mmsCursor.getLong(mmsCursor.getColumnIndex("_id"));
			    		int msgType = mmsCursor.getInt(mmsCursor.getColumnIndex("tm_msg_type"));
			    		
		    			// The IP message item comes from the CommonUtils cache, or is loaded from
		    			// the TM MMS table and stored there, before its attachment type sets the
		    			// label.
		    			IPMsgItem ipMsgItem = CommonUtils.getInstance(mContext).getIPMsgItem(CommonUtils.revertOffsetID(msgid));
		    			if(ipMsgItem == null){
				    		Uri uri = ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, msgid);
				    		ipMsgItem = new IPMsgItem();
				    		ipMsgItem.load(mContext, uri);
				    		CommonUtils.getInstance(mContext).putIPMsgItem(msgid, ipMsgItem);
				    	} 	

			    		setLastMessageMultimediaType(ipMsgItem);
			    		// Same failure check as the native branch, with the MMS id reverted from
			    		// offset form for the pending-messages lookup.
			    		if(boxId == 4 && hasError()){
			    			long id = CommonUtils.revertOffsetID(mmsCursor.getLong(mmsCursor.getColumnIndex("_id")));
			    			Uri.Builder uriBuilder1 = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon();
			    			uriBuilder1.appendQueryParameter("protocol", "mms");
			    			
			    			Cursor c = SqliteWrapper.query(mContext,mContext.getContentResolver(),
			    					CommonUtils.appendIPParameter(uriBuilder1.build()), new String[] { "err_type" },
			                		"msg_id=" + id, null, null);
			    			
			    			if (c != null) {
			                	if (c.moveToNext()) {
			                		int errorType = c.getInt(c.getColumnIndex("err_type"));
			                		if (errorType >= 10) {
			                			ret = true;                       // permanent failure
			            			}else ret = false;
			            			if(ret){
			            				_lastMessageStatus = MSG_STATUS_FAILED;
			            			}
			            		}
			                    c.close();
			                }
						}
			    		if(!ret)switch (boxId) 
			    		{
			    			case 4: // outbox
			    					_lastMessageStatus = MSG_STATUS_OUTBOX;
			    			break;
			    			
			    			case 2: // sent
			    			{
		    					// For a sent IP MMS the same delivery-status rules as for IP SMS
		    					// apply.
		    					int msgStatus = mmsCursor.getInt(mmsCursor.getColumnIndex("tm_ip_msg_status"));
		    					
		    					switch(msgStatus){
		    					case 2:
		    						_lastMessageStatus = MSG_STATUS_DELIVERED;
		    						break;
		    					case 1:
		    						_lastMessageStatus = MSG_STATUS_SENT;
		    						break;
		    					case 3:
		    						_lastMessageStatus = MSG_STATUS_READ;
		    							break;
		    					default:
		    						if(msgType == 73 ||
											CommonUtils.isMsgTypeWebRtcCall(mmsCursor)){
		    							_lastMessageStatus = -1;
		    						}else{
		    							_lastMessageStatus = MSG_STATUS_BROADCAST_LABEL;
		    						}
		    						break;
		    					}
			    			}
			    			break;
			    			default:
			    				    _lastMessageStatus = -1;
			    			break;
			    		}//end switch
					}	
			    	else
			    	{
			    		_lastMessageStatus = MSG_STATUS_SENT_BROADCAST;
			    	}
			    	mmsCursor.close();
			    }
	    	}			
		}	    	
		
    	if (cursor != null) {
    		cursor.close();
    	}
    	
    	return ret;    	
    }
	
	/**
	 * Known attachment types map to localized labels, and an image whose body is a location gets
	 * the location label. Any other item falls back to its MIME main type: text gives the document
	 * label, and anything else is shown with its first letter upper-cased, so font/ttf gives Font.
	 */
	private void setLastMessageMultimediaType(IPMsgItem ipMsgItem){
		switch(ipMsgItem.attachmentType){
			case WorkingMessage.IMAGE:
				if(CommonUtils.isLocationMessage(ipMsgItem.body)) {
					_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_location);
				} else {
					_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_image);
				}
				break; 
			case WorkingMessage.VIDEO:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_video); 
				break; 
			case WorkingMessage.AUDIO:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_audio); 
				break; 
			case WorkingMessage.EXCEL_FILE:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_excel); 
				break; 
			case WorkingMessage.PDF_FILE:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_pdf); 
				break; 
			case WorkingMessage.DOC_FILE:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_doc); 
				break; 
			case WorkingMessage.VCARD:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_vcard); 
				break; 
			case WorkingMessage.APPLICATION:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_application); 
				break; 
			case WorkingMessage.PPT_FILE:
				_lastMessageMultimediaType = mContext.getString(R.string.multimedia_type_snippet_ppt);
				break;
			default:
				String[] type = ipMsgItem.contentType.split("/");
				if(type.length>0){ 					
					if (type[0].toLowerCase().equals("text")) {
						_lastMessageMultimediaType = mContext.getString(R.string.document);
					} else {
						_lastMessageMultimediaType = Character.toUpperCase(type[0].charAt(0)) + type[0].substring(1);
					}
				}
				break;
		}
	}
	
	/**
	 * Returns the id of the newest message in the local thread, or 0 when there is none. SMS comes
	 * from the SMS table ordered by date; MMS comes from the local IP MMS table limited to one
	 * row, with the long id cast to int.
	 */
	public int getLastMessageId(boolean isMultimedia)
	{
		Cursor cursor;
		int id = 0;
		
		if(!isMultimedia)
		{
			String selection = "thread_id=";
			
			selection+= CommonUtils.revertOffsetID(getLocalThreadId());
			
			String dateColumn = "date";
			
			cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
					Telephony.Sms.CONTENT_URI,
					new String[] { "_id"},
	                selection, null, dateColumn + " DESC");
			
			if (cursor != null) {
		    	if (cursor.moveToNext()) {
		    		id = cursor.getInt(cursor.getColumnIndex("_id"));
		    	}
		    	cursor.close();
		    }
			return id;
		}
		else
		{
			String selection = "thread_id=";
			selection+= CommonUtils.revertOffsetID(getLocalThreadId());
			
			String dateColumn = "date";
			
			Uri.Builder uriBuilder = Telephony.Mms.CONTENT_URI.buildUpon();
        	CommonUtils.appendIPParameter(uriBuilder);        	
        	uriBuilder.appendQueryParameter("local_db", "true");
        	
        	Cursor mmsCursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
        			uriBuilder.build(),
                    new String[]{"_id",
        					"tm_ip_msg_status",
        					"msg_box"},
                    selection, null, dateColumn + " DESC LIMIT 1");

        	if (mmsCursor != null) {
		    	if (mmsCursor.moveToNext()) {
		    		id = (int) mmsCursor.getLong(mmsCursor.getColumnIndex("_id"));
		    	}
		    	mmsCursor.close();
		    }
			return id;
		}
	}

	public long getLastMessageStatus() {		
		return _lastMessageStatus;
	}

	public String getLastMessageMultimediaType() {	
		return _lastMessageMultimediaType;
	}

	public int getmLastUnreadMessagesCount() {
		return mLastUnreadMessagesCount;
	}	

	public void setmLastUnreadMessagesCount(int mLastUnreadMessagesCount) {
		this.mLastUnreadMessagesCount = mLastUnreadMessagesCount;
	}

	/**
	 * Hands out sequential ids from a preference that starts at 1 and saves the next value. For
	 * example, the first call returns 1 and stores 2.
	 */
	static public int getNewBroadcastId(Context context) {
		int id = PrefManager.getIntPref(context, R.string.broadcast_id, 1);
		PrefManager.setIntPref(context, R.string.broadcast_id, id+1);
		return id;
	}

	public String getBroadcastName() {	
		return "";
	}
	public List<GlobalGroup> getGlobalGroups() { return null; }

	public void setGlobalGroupsToNull() {
		
	}
	
	public String getGlobalGroupsIds() {
		return "";
	}

	public int updateBroadcastGlobalGroupIds(Context context, String ids) {		
		return -1;
	}
	
	 /**
	 * Returns the number of unread messages in this conversation, without
	 * updating the number of messages in its state.
	 * @return the number of unread messages
	 */
	public int unreadCountRequest() {
		if ( mThreadId <= 0 ) { // no thread yet, so no unread messages
			return 0;
		}
		
		// Counts unread messages on the side or sides that getConversationType selects. Merged
		// conversations add both sides, so 2 unread IP plus 3 native gives 5.
		switch ( getConversationType() ) {
		case ONLY_IP_TYPE:
			return CommonUtils.unreadMessageCount(mContext, mLocalThreadId);
		case ONLY_NATIVE_TYPE:
			return CommonUtils.unreadMessageCount(mContext, mThreadId);
		case MERGE_TYPE:
			return CommonUtils.unreadMessageCount(mContext, mLocalThreadId) + CommonUtils.unreadMessageCount(mContext, mThreadId);
		}
		
		return 0;
	
	}
	
	 /**
	 * Returns true if this conversation has more than one phone number in it, and it has no broadcast id or group id
	 */
	public boolean isMMSGroupConv(){
		return ( broadcastId <= 0 && groupId <= 0 && mRecipients.size() > 1 );		
	}
	
	/**
	 * Returns the phone number of this conversation, or null.
	 */
	public String getNumberOrNull(){
		return ThreadsStorage.getNumberFromConversation(this);
	}	
}
