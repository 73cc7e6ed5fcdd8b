/*
 * Models a group conversation identified by groupId. Thread data is loaded by local thread id from
 * the all-threads URI. The group name, creation time and avatar are read lazily from the TM groups
 * table whenever getName, getImage, isNeedUpdate or isAnUpdatedAvatar finds them incomplete.
 * Equality, hashing and the static Cache lookups all use groupId, and on a miss a new object is
 * created, put in Cache and returned. The sender of the latest message is found on first use and
 * prefixes the snippet as a colored contact name.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.LogTag;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.security.InvalidParameterException;
import java.util.HashSet;

public class ConversationGroup extends Conversation {

	private static final String TAG = "ConversationGroup";

	/**
	 * A null avatar, an empty name or _createTime of -1 each mark the group details as incomplete,
	 * which makes ensureGroupDetails query again.
	 */
	private String _groupName = "";
	private Bitmap _groupAvatar = null;
	private String _snippetAddress = null;
	private long _createTime = -1L;
	private long imageId = -1l;
	/**
	 * Starts false for the threadId constructor and true for the other two, until
	 * ensureGroupDetails reads the group row.
	 */
	private boolean _groupHavePitcure;
	
	public ConversationGroup(Context context, final long threadId) {
		super(context);

		mRecipients = new ContactList();

		loadConversationGroup(threadId);

	}
	
	public ConversationGroup(Context context, Cursor cursor,
			boolean allowQuery) {
		super(context, cursor, allowQuery);
		_groupHavePitcure = true;
	}

	public ConversationGroup(Conversation cnv, long groupId) {
		super(cnv);
		mRecipients = cnv.getRecipients();
		setRecipientsIds(cnv.getRecipientsIds());
		// Nothing is read from the DB here; the group details load lazily through
		// ensureGroupDetails.
		this.groupId = groupId;
		_groupHavePitcure = true;
		

	}
	
	public String getSnippetAddress(){
		return _snippetAddress;
	}

	/**
	 * Reads the first thread row for threadId and takes groupId from its group_id column; with no
	 * row, the fields keep their defaults.
	 */
	void loadConversationGroup(long threadId) {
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
					groupId = c.getLong(c
							.getColumnIndex("group_id"));
					this.setId(this.mLocalThreadId);
				}
			} finally {
				c.close();
			}
		}
	}

	@Override
	public long getGroupId() {
		return groupId;
	}

	@Override
	public synchronized long ensureLocalThreadId() {
		// Only without a local id, gets or creates one through
		// Telephony.Threads.getOrCreateGroupId, using the recipients and groupId.
		if (mLocalThreadId <= 0) {
			if (groupId == 0){
				Log.e(TAG, "groupID = 0");
				 new InvalidParameterException("no group ID - will create a multi contacts thread");
			}
			mLocalThreadId = getOrCreateThreadId(mContext,
					mRecipients, true, groupId);
		}
		return mLocalThreadId;
	}

	/**
	 * Equality and hashCode use only groupId; a non-Conversation argument returns false through
	 * the caught ClassCastException.
	 */
	@Override
	public synchronized boolean equals(Object obj) {
		try {
			Conversation other = (Conversation) obj;
			return (other.getGroupId() == groupId);
		} catch (ClassCastException e) {
			return false;
		}
		
	}

	@Override
	public synchronized int hashCode() {
		// The hash depends only on groupId, matching equals.
		return (int) (groupId ^ (groupId >>> 32));
	}

	@Override
	public synchronized String toString() {
		return String.format("[%s] (localId %d) (group_id %d)",
				mRecipients.serialize(), mLocalThreadId, groupId);
	}

	/**
	 * Recipient numbers are replaced by cached Contact numbers where available and deduplicated by
	 * the set; group_id is passed on to select the group thread.
	 */
	protected static long getOrCreateThreadId(
			Context context, ContactList list, boolean isTmThred, long group_id) {
		Log.d(TAG, "getOrCreateThreadId + groupID "+group_id);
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

		return Telephony.Threads.getOrCreateGroupId(context, recipients, group_id);
	}
	
	public boolean haveCustomPicture(){
		return _groupHavePitcure;
	}
	
	/**
	 * Returns the cached ConversationGroup for id. A cached entry of another type is removed, then
	 * a new group is loaded from threadId, cached, and returned even if the put reports a
	 * duplicate.
	 */
	public static ConversationGroup get(Context context, long threadId, long id) {
		synchronized(Cache.getInstance()) {
			Conversation conv = Cache.getGroupConversation(id);
			if (conv != null) {
				if (conv instanceof ConversationGroup) {
					return (ConversationGroup) conv;
				} else {
					Log.d(TAG, "conv is not group, remove old from cache and create new one");
					conv.removeFromCache();
				}
			}
			
			ConversationGroup convGroup = new ConversationGroup(context, threadId);
			try {
				Cache.put(convGroup);
			} catch (IllegalStateException e) {
				LogTag.error("Tried to add duplicate Conversation to Cache");
			}

			return convGroup;
		}
		
	}
	
	/**
	 * On a cache miss, gets or creates the group thread from the recipient numbers and id, then
	 * loads the conversation by the returned thread id.
	 */
	public static ConversationGroup get(Context context, ContactList recipients, long id) {
		synchronized(Cache.getInstance()) {
			Conversation cached = Cache.getGroupConversation(id);
			if (cached != null) {
				if (cached instanceof ConversationGroup) {
					return (ConversationGroup) cached;
				}
				Log.d(TAG, "conv is not group, remove old from cache and create new one");
				cached.removeFromCache();
			}
			
			HashSet<String> recipientsSet = new HashSet<String>();
			for (Contact cont : recipients) {
				// try to get from the cache, but verification of existence is
				// not needed here
				Contact cachedContact = Contact.get(cont.getNumber(), false);
				if (cachedContact != null) {
					recipientsSet.add(cachedContact.getNumber());
				} else {
					recipientsSet.add(cont.getNumber());
				}
			}
		
			long group_Id = Telephony.Threads.getOrCreateGroupId(context, recipientsSet, id);
			ConversationGroup conv = new ConversationGroup(context, group_Id);
			try {
				Cache.put(conv);
			} catch (IllegalStateException e) {
				LogTag.error("Tried to add duplicate Conversation to Cache");
			}

			return conv;
		}
		
	}
	
	/**
	 * Uses the newest SMS address only when that SMS's date equals the conversation date.
	 * Otherwise it uses the ct_t column of the newest MMS in the thread from the local DB, and an
	 * empty string when neither gives a value.
	 */
	public void loadLastRecipientName(){
		Uri uri1 = ContentUris.withAppendedId(Uri.parse("content://sms/conversations"), getLocalThreadId());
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
				if(date == this.getDate()){
					smsAddress = c.getString(c.getColumnIndex("address"));
					isSms = true;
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
		
		if(smsAddress!=null){
			_snippetAddress = smsAddress;
		}
		else
			_snippetAddress = "";
	}
	
	@Override
	public String getName() {
		ensureGroupDetails();
		return _groupName;
	}
	
	@Override
	public Bitmap getImage(){
		ensureGroupDetails();
		return _groupAvatar;
	}
	
	public void setName(String name){
		_groupName = name;
	}
	
	/**
	 * Loads the sender on first use. An empty sender gives the plain snippet; otherwise the result
	 * is "Name:snippet" with the name and colon in a fixed color. For example, the name "Ann" gets
	 * a span from 0 to 4, which covers "Ann:".
	 */
	public SpannableStringBuilder getSnippetForGroup(){
		
		if(_snippetAddress == null){
			loadLastRecipientName();
		}
		
		SpannableStringBuilder retStr;
		if(_snippetAddress==null || _snippetAddress.equals("")){
			retStr =  new SpannableStringBuilder(getSnippet());
		}else{
			Contact c = Contact.get(_snippetAddress, true);
			
			retStr = new SpannableStringBuilder(c.getName() + ":" + getSnippet());
			ForegroundColorSpan colorSpan 
				= new ForegroundColorSpan(Color.rgb(38, 37, 37));
			retStr.setSpan(colorSpan, 0, c.getName().length()+1, 
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		return retStr;
	}
	
	public void setSnippetFrom(String from) {
		_snippetAddress = from;
	}

	/**
	 * Returns early only when the avatar, name and create time are all set, so a group with an
	 * empty name queries again on every call. Otherwise it reads the group row by groupId: a
	 * stored picture is decoded and its id kept, and without one the group_contact drawable is
	 * used and imageId becomes 0.
	 */
	private void ensureGroupDetails() {
		byte[] groupImage = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inPurgeable lets the system reclaim the decoded bitmap's pixel memory.
		options.inPurgeable = true;
		
		// query the DB only while some of the details are still missing
		if (_groupAvatar != null && !TextUtils.isEmpty(_groupName) && _createTime != -1)
			return;

		Cursor c = null;
		try {
			c = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(),
					TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),
					TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, "group_id="
							+ groupId, null, null);

			if (c != null && c.moveToNext()) {
				_groupName = c.getString(c.getColumnIndex("group_name"));
				_createTime = c.getLong(c.getColumnIndex("create_time"));
				if(!c.isNull(c.getColumnIndex("group_picture"))){
					groupImage = c.getBlob(c
							.getColumnIndex("group_picture"));
					_groupAvatar = BitmapFactory.decodeByteArray(groupImage, 0,
							groupImage.length, options);
					imageId = c.getLong(c.getColumnIndex("group_picture_id"));
					_groupHavePitcure = true;
				}
				else{
					_groupAvatar = BitmapFactory.decodeResource(TeleMessageAppBase.getTeleMessageAppContext()
							.getResources(),
							R.drawable.group_contact);
					_groupHavePitcure = false;
					imageId = 0 ;
				}
			}

		} catch (Exception e) {
			// On an exception, the ic_chat_group drawable is used only if no picture bytes had
			// been read yet.
			if (groupImage == null) {
				_groupAvatar = BitmapFactory.decodeResource(TeleMessageAppBase.getTeleMessageAppContext()
						.getResources(),
						R.drawable.ic_chat_group);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * True when the given date is later than the create time; if no row was found, -1 remains, so
	 * any non-negative date counts as newer.
	 */
	public boolean isNeedUpdate(long dateToCompare) {
		ensureGroupDetails();
		return dateToCompare > _createTime;
	}
	
	/**
	 * True when the stored picture id matches; imageId is 0 for a group without a picture and -1
	 * before any row is read.
	 */
	public boolean isAnUpdatedAvatar(long imageIdToCompare) {
		ensureGroupDetails();
		return imageId == imageIdToCompare;
	}
	
	
	
	/**
	 * Setting -1 makes the next ensureGroupDetails call query the DB again.
	 */
	public void resetGroupCreateTime(){
		_createTime = -1L;
	}
	
	public long getImageId(){
		return imageId;
	}
	
	@Override
	public String dumpConversation() {
		String regular = super.dumpConversation();
		
		StringBuilder sb = new StringBuilder(regular);
			
		sb.append("_groupName = " + _groupName + " , ");
		sb.append("groupId = " + groupId);
		
		return sb.toString();
	}
	
}
