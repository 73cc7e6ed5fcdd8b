/*
 * Models a broadcast conversation: a Conversation identified by broadcastId that also carries a
 * broadcast name and a space-separated string of global group ids. Constructors load the thread
 * row through sAllThreadsUri and then read tm_recipientsIds and global_groups_ids from TMThreads.
 * That table is keyed by mThreadId passed through CommonUtils.revertOffsetID, and the same key is
 * used when the id strings are written back. The GlobalGroup list is built lazily from the id
 * string and kept until setGlobalGroupsToNull. The static get methods look up Cache by broadcast
 * id while holding the Cache instance lock, and on a miss they create, cache and return a new
 * object.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.LogTag;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ConversationBroadcast extends Conversation {

	private static final String TAG = "ConversationBroadcast";

	/**
	 * Filled from _globalGroupIds by fillGlobalGroupsArray, or given directly by the constructor
	 * that takes a group list; null means not built yet or no ids.
	 */
	protected List<GlobalGroup> _globalGroups = null; // hold the global gorups
														// object in early
														// usage
	protected String _globalGroupIds = null; // global groups ids as loaded
												// from DB
	
	private String _broadcastName;
	/**
	 * Set by loadLastRecipientName to the sender of the latest message, or to an empty string when
	 * none is found, and also by setSnippetFrom.
	 */
	private String _snippetAddress;

	public ConversationBroadcast(Context context, final long threadId) {
		super(context);

		// Recipients start as an empty list before the stored thread row is loaded.
		mRecipients = new ContactList();

		loadConversationBroadcast(threadId);

	}

	public ConversationBroadcast(Context context, final long threadId,
			final ArrayList<GlobalGroup> groups) {
		super(context);
		mRecipients = new ContactList();
		// Because getGlobalGroups rebuilds only when the list is null, these preset groups are
		// returned without a DB lookup.
		_globalGroups = groups;
		loadConversationBroadcast(threadId);
	}

	public ConversationBroadcast(Context context, Cursor cursor,
			boolean allowQuery) {
		super(context, cursor, allowQuery);

		// broadcast_name is read only when the cursor has that column; global_groups_ids is read
		// without that check, so the cursor is expected to include it.
		int broadcast_name_colum = cursor.getColumnIndex("broadcast_name");
		if (broadcast_name_colum != -1) {
			setBroadcastName(cursor.getString(cursor
					.getColumnIndex("broadcast_name")));
		}
		
		_globalGroupIds = cursor.getString(cursor.getColumnIndex("global_groups_ids"));
	}

	// clone from anotherconservation. should be only for broadcast!!
	public ConversationBroadcast(Conversation cnv, int broadcastId) {
		// Recipients and their ids come from the source conversation, then the stored row for its
		// local thread id is loaded on top.
		super(cnv);
		mRecipients = cnv.getRecipients();
		setRecipientsIds(cnv.getRecipientsIds());
		this.broadcastId = broadcastId;
		loadConversationBroadcast(cnv.getLocalThreadId());

	}

	void loadConversationBroadcast(long threadId) {
		// Queries the all-threads URI with a local_thread_id parameter and no selection, and reads
		// only the first row.
		Uri tmThreadUri = sAllThreadsUri;
		Uri.Builder builder = tmThreadUri.buildUpon();
		builder.appendQueryParameter("local_thread_id", String.valueOf(threadId));

		final Cursor c = SqliteWrapper.query(mContext,
				mContext.getContentResolver(), builder.build(), null, null,
				null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					fillFromCursor(mContext, this, c, true);
					_globalGroupIds = c
							.getString(c.getColumnIndex("global_groups_ids"));
					_broadcastName = c
							.getString(c.getColumnIndex("broadcast_name"));
					
					// The id is taken from mLocalThreadId as filled from the row.
					this.setId(this.mLocalThreadId);
				}
			} finally {
				c.close();
			}
		}
		
		// Runs even when no thread row was found, and re-reads tm_recipientsIds and
		// global_groups_ids from TMThreads.
		loadtmContactsIds();
	}

	@Override
	public boolean convHasGlobalGroups() {
		// The first getGlobalGroups call may query the DB; the second call reuses the list it
		// built.
		return (getGlobalGroups() != null && getGlobalGroups().size() > 0);
	}

	/**
	 * Joins the ids with single spaces and persists them, so ["4","9"] becomes "4 9" once the
	 * trailing space is removed. A null or empty list leaves both the field and the DB unchanged.
	 */
	public void updateBroadcastGlobalGroupIds(
			Context context, ArrayList<String> globalGroupsIds) {
		if (globalGroupsIds != null && globalGroupsIds.size() > 0) {
			StringBuilder strGlobalGroupsIds = new StringBuilder();
			for (String ggId : globalGroupsIds) {
				strGlobalGroupsIds.append(ggId + " ");
			}
			// delete last char - space
			strGlobalGroupsIds.deleteCharAt(strGlobalGroupsIds.length() - 1);
			
			_globalGroupIds = strGlobalGroupsIds.toString();
			
			
			String selection ="_id=?";
			// Same row key that loadtmContactsIds reads with.
			String[] selectionArgs = {Long.toString(CommonUtils.revertOffsetID(mThreadId))};
			
			ContentValues cv = new ContentValues(1);
			cv.put("global_groups_ids", _globalGroupIds);
			
			SqliteWrapper.update(context,
					context.getContentResolver(),
					CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
					cv, selection, selectionArgs);
		}

	}

	/**
	 * Expects _globalGroupIds to be non-null. An empty string gives a null list instead of a
	 * lookup; otherwise every space-separated token is passed to GlobalGroup.getByIds.
	 */
	public void fillGlobalGroupsArray() {

		String[] arr = _globalGroupIds.split(" ");

		ArrayList<String> groups = new ArrayList<String>(Arrays.asList(arr));

		if (_globalGroupIds.equals("")) {
			_globalGroups = null;
		} else {
			_globalGroups = GlobalGroup.getByIds(mContext, groups);
		}
	}

	@Override
	public List<GlobalGroup> getGlobalGroups() {

		// Builds the list once while ids are present; after setGlobalGroupsToNull, the next call
		// rebuilds it from the current id string.
		if (_globalGroups == null && !TextUtils.isEmpty(_globalGroupIds)) {
			fillGlobalGroupsArray();
		}
		return _globalGroups;
	}

	@Override
	public void setGlobalGroupsToNull() {
		_globalGroups = null;

	}

	@Override
	public void loadtmContactsIds() {

		// Projection order matters: column 0 is read as tm_recipientsIds and column 1 as
		// global_groups_ids.
		String selections[] = { "tm_recipientsIds",
				"global_groups_ids" };

		String selection = "_id=?";

		String selectionArgs[] = { Long.toString(CommonUtils
				.revertOffsetID(mThreadId)) };

		Cursor c = SqliteWrapper.query(mContext,
				mContext.getContentResolver(), CommonUtils
						.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
				selections, selection, selectionArgs, null);

		if (c != null) {
			// If no row matches, both fields keep their previous values.
			if (c.moveToFirst()) {
				_tmContactsIds = c.getString(0);
				_globalGroupIds = c.getString(1);
			}
			c.close();
		}
	}

	@Override
	public String dumpConversation() {
		String regular = super.dumpConversation();

		StringBuilder sb = new StringBuilder(regular);

		sb.append("_globalGroupIds = " + _globalGroupIds + " , ");
		sb.append("broadcastId = " + getBroadcastId() + " , ");
		sb.append("_broadcastName = " + _broadcastName + " , ");

		return sb.toString();
	}

	/**
	 * Removes every occurrence of id from either the global group ids or the recipient ids, writes
	 * the rest back, and returns true only if the id was present and the update touched at least
	 * one row. For example, "3 7 3 9" with id 3 becomes "7 9".
	 */
	@Override
	public boolean removeBroadcastTmId(Long id, Boolean isGlobalGroup) {
		boolean ret = true;
		String idStr = id.toString();

		String allRecipiendsIds = isGlobalGroup ? getGlobalGroupsIds()
				: getTMRecipientsIds();

		String[] recipientsIdsList = allRecipiendsIds.split(" ");
		StringBuilder updatedIdList = new StringBuilder();
		int listLen = recipientsIdsList.length;
		boolean isIdExist = false;

		for (int index = 0; index < listLen; index++) {
			if (idStr.equals(recipientsIdsList[index]) == false) {
				updatedIdList.append(recipientsIdsList[index] + " ");
			} else { // id found - do not put it into new list!
				isIdExist = true;
			}

		}

		// Drops the trailing space; if every token matched, the builder stays empty and an empty
		// string is written.
		if (updatedIdList.length() > 0) {
			updatedIdList = updatedIdList.deleteCharAt(updatedIdList.length() - 1);
		}

		int ret_update = 0;
		if (isGlobalGroup) {
			ret_update = updateBroadcastGlobalGroupIds(mContext,
					updatedIdList.toString());
		} else {
			ret_update = updateBroadcastTmIds(mContext,
					updatedIdList.toString(), true);
		}

		// When the id was absent, the unchanged list is still written, but the result is false.
		ret = isIdExist && ret_update > 0 ? true : false;
		return ret;
	}

	/**
	 * Stores the string exactly as given and returns the row count reported by the update.
	 */
	@Override
	public int updateBroadcastGlobalGroupIds(Context context,
			String globalGroupsIds) {

		_globalGroupIds = globalGroupsIds;
		
		String selection ="_id=?";
		String[] selectionArgs = {Long.toString(CommonUtils.revertOffsetID(mThreadId))};
		
		ContentValues cv = new ContentValues(1);
		cv.put("global_groups_ids", _globalGroupIds);
		
		
		int ret =  SqliteWrapper.update(context,
				context.getContentResolver(),
				CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
				cv,selection, selectionArgs);
		
		return ret;

	}

	@Override
	public String getGlobalGroupsIds() {

		// Only a null field triggers a reload from TMThreads; an empty string is returned as it
		// is.
		if (null == _globalGroupIds) {
			loadtmContactsIds();
		}

		return _globalGroupIds;
	}

	@Override
	public int getBroadcastId() {

		return broadcastId;
	}
	
	
	@Override
	public synchronized long ensureLocalThreadId() {
		// Only without a local id, gets or creates a thread from the recipients' numbers in the
		// local DB; the broadcast id argument 0 is used only in the log line.
		if (mLocalThreadId <= 0) {
			mLocalThreadId = getOrCreateThreadId(mContext,
					mRecipients, true, 0);
		}
		return mLocalThreadId;
	}

	/**
	 * Equality and hashCode depend only on broadcastId, whatever the recipients; a
	 * non-Conversation argument returns false through the caught ClassCastException.
	 */
	@Override
	public synchronized boolean equals(Object obj) {
		try {
			Conversation other = (Conversation) obj;
			return (other.getBroadcastId() == broadcastId);
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public synchronized int hashCode() {
		return broadcastId;
	}

	@Override
	public synchronized String toString() {
		return String.format("[%s] (localId %d) (broadcast_Id %d)",
				mRecipients.serialize(), mLocalThreadId, broadcastId);
	}

	
	/**
	 * Each number is replaced by the cached Contact's number when Contact.get finds one, and the
	 * set removes duplicate numbers before Telephony.Threads.getOrCreateThreadId runs.
	 */
	protected static long getOrCreateThreadId(
			Context context, ContactList list, boolean localDb, int broadcast_id) {
		Log.d(TAG, "getOrCreateThreadId + broadcastId "+broadcast_id);
		HashSet<String> recipients = new HashSet<String>();

		for (Contact cont : list) {
			// try to get from the cache
			Contact cachedContact = Contact.get(cont.getNumber(), false);
			if (cachedContact != null) {
				recipients.add(cachedContact.getNumber());
			} else {
				recipients.add(cont.getNumber());
			}
		}
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("getOrCreateThreadId %s", recipients);
		}
		
		return Telephony.Threads.getOrCreateThreadId(context, recipients, localDb);
	}
	
	/**
	 * Returns the cached entry for id if it is a ConversationBroadcast. A cached entry of another
	 * type is removed and replaced by a new object loaded from threadId, and that object is
	 * returned even if Cache.put reports a duplicate.
	 */
	public static ConversationBroadcast get(Context context, long threadId, int id) {
		synchronized(Cache.getInstance()) {
			Conversation conv = Cache.getBroadcastConversation(id);
			if (conv != null) {
				if (conv instanceof ConversationBroadcast) {
					return (ConversationBroadcast) conv;
				} else {
					Log.d(TAG, "conv is not group, remove old from cache and create new one");
					conv.removeFromCache();
				}
			}
			
			ConversationBroadcast convBroadcast = new ConversationBroadcast(context, threadId);
			try {
				Cache.put(convBroadcast);
			} catch (IllegalStateException e) {
				LogTag.error("Tried to add duplicate Conversation to Cache");
			}

			return convBroadcast;
		}
		
	}
	
	/**
	 * On a cache miss, gets or creates the broadcast thread from the recipients' numbers and id,
	 * then loads the conversation by the returned thread id.
	 */
	public static ConversationBroadcast get(Context context, ContactList recipients, int id) {
		synchronized(Cache.getInstance()) {
			Conversation cached = Cache.getBroadcastConversation(id);
			if (cached != null) {
				if (cached instanceof ConversationBroadcast) {
					return (ConversationBroadcast) cached;
				}
				Log.d(TAG, "conv is not group, remove old from cache and create new one");
				cached.removeFromCache();
			}
			
			HashSet<String> recipientsSet = new HashSet<String>();
			for (Contact cont : recipients) {
				Contact cachedContact = Contact.get(cont.getNumber(), false);
				if (cachedContact != null) {
					recipientsSet.add(cachedContact.getNumber());
				} else {
					recipientsSet.add(cont.getNumber());
				}
			}
		
			long group_Id = Telephony.Threads.getOrCreateBroadcast(context, recipientsSet, id);
			ConversationBroadcast conv = new ConversationBroadcast(context, group_Id);
			try {
				Cache.put(conv);
			} catch (IllegalStateException e) {
				LogTag.error("Tried to add duplicate Conversation to Cache");
			}

			return conv;
		}
		
	}
	
	/**
	 * Sets _snippetAddress from the newest SMS address when that SMS's date equals the
	 * conversation date. Otherwise it uses the ct_t column of the newest MMS in the thread from
	 * the local DB, or an empty string when neither gives a value.
	 */
	public void loadLastRecipientName(){
		Uri CONVERSATION_URI = Uri.parse("content://sms/conversations");
		Uri uri1 = ContentUris.withAppendedId(CONVERSATION_URI, getLocalThreadId());
		Uri uri2 = Telephony.Mms.CONTENT_URI;
		
		Cursor c = SqliteWrapper.query(mContext,
				mContext.getContentResolver(), uri1, new String[] {
						 "address", "date"},
						null, null, "date DESC");
		boolean isSms = false;
		String smsAddress = null;
		
		if (c != null) {

			// only the latest SMS is checked against the conversation date
			if (c.moveToNext()){
				long date = c.getLong(c.getColumnIndex("date"));
				// Only an exact date match counts; any other date falls through to the MMS query
				// below.
				if(date == this.getDate()){
					isSms = true;
					smsAddress = c.getString(c.getColumnIndex("address"));
				}
				
			}
			
			c.close();
		}
		
		if(!isSms){
			Uri.Builder b = uri2.buildUpon();
			CommonUtils.appendIPParameter(b);
			b.appendQueryParameter("local_db", "true");
			
			// The MMS thread_id is getThreadId() passed through CommonUtils.revertOffsetID.
			String[] selections = {""+CommonUtils.revertOffsetID(this.getThreadId())};
			String selection = "thread_id=?";
			
			c = SqliteWrapper.query(mContext,
					mContext.getContentResolver(),b.build(), new String []{"ct_t", "date"},
					selection, selections, "date DESC");
			
			if(c!=null) {
				if (c.moveToNext()){
					smsAddress = c.getString(c.getColumnIndex("ct_t"));
				}
				c.close();
			}
		}
		
		if(smsAddress!=null)
			_snippetAddress = smsAddress;
		else
			_snippetAddress = "";
	}	
	
	@Override
	public String getBroadcastName(){
		return _broadcastName;
	}
	
	/**
	 * The display name is the broadcast name, which may be null.
	 */
	@Override
	public String getName(){
		return getBroadcastName();
	}
	
	@Override
	public void setBroadcastName(String name){
		_broadcastName = name;
	}
	
	public void setSnippetFrom(String from) {
		_snippetAddress = from;
	}
}
