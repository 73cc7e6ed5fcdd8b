/*
 * Merges several Conversation threads into one entry whose recipient list holds a single EMG
 * contact. The constructor copies the first conversation's state, and setNewConversation appends
 * more, OR-ing the attachment, unread, error and checked flags and adding up the message counts.
 * markAsRead, hasTTLMessages and hasSecuredMessages each act on every collected thread id in one
 * pass. getRecipients returns one contact named after the short code preference when a last
 * message item or a user-chosen contact is set.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.Vector;

public class EMGConversation extends Conversation{

	/**
	 * Kept in step with _conversation, because the constructor and setNewConversation each add one
	 * entry to both vectors.
	 */
	private Vector<Long>              _threadsId;
	private Vector<Conversation>      _conversation;
	private MessageItem               _lastMesageItem;
	private Contact                   _contactChosenByUser;
	private static String TAG = "EMGConversation";
	
	
	public EMGConversation(Conversation conv) {
		super(conv);
		this._threadsId = new Vector<Long>();
		this._conversation = new Vector<Conversation>();
		_conversation.add(conv);
		_threadsId.add(new Long(conv.getThreadId()));
		ContactList list = new ContactList();
		list.add(Contact.getEmgContact());
		// Replaces the recipients copied from conv with a list that holds only the EMG contact.
		mRecipients = list;
	}

	public void setLastMessageItem( MessageItem msgItem )
	{
		_lastMesageItem = msgItem;
	}
	public MessageItem getLastMessageItem()
	{
		return _lastMesageItem;
	}
	public int getNumOfConversations()
	{
		return _threadsId.size();
	}
	public void setNewConversation(Conversation newEMGCon)
	{
		_threadsId .add(newEMGCon.getThreadId());
		// The merged entry shows a flag when any member conversation has it; flags are never
		// cleared here.
		mHasAttachment |= newEMGCon.hasAttachment();
		mHasUnreadMessages |= newEMGCon.hasUnreadMessages();
		mHasError |= newEMGCon.hasError();
		_checked  |= newEMGCon.isChecked();
		mMessageCount += newEMGCon.getMessageCount();
		_conversation.add(newEMGCon);
	}
	@Override
	public void markAsRead()
	{
		if (ServerSettings.getInstance(mContext).isEnhancedMode())
		{
			// For threads 5 and 7 the loop builds "read=0 and (thread_id=5 or thread_id=7 or ",
			// and the trim below produces "read=0 and (thread_id=5 or thread_id=7)".
			String where = "read=0 and (";
			for (int i=0;i<_conversation.size();i++)
			{
				String threadIDStr = Long.toString(_conversation.get(i).getThreadId());
				where += "thread_id" + "=" + threadIDStr + " or ";
			}
			// Cuts off the trailing " or " left by the loop. The constructor always adds one
			// conversation, so the loop runs at least once and " or" is found.
			int lastIndex = where.lastIndexOf(" or");
			where = where.substring(0, lastIndex);
			where += ")";

			Cursor c = SqliteWrapper.query(mContext,
					mContext.getContentResolver(),
					Telephony.Sms.CONTENT_URI,
					new String[] { "server_msg_id" },
					where,
					null,
					null);
			// Sized to the row count, or zero when the query returned null.
			long[] messageIDs = new long[c != null ? c.getCount() : 0];
			int i = 0;
			while (c != null && c.moveToNext())
			{
				messageIDs[i] = c.getLong(c.getColumnIndex("server_msg_id"));
				i++;
			}
			if (c != null)
				c.close();
		}
		// The updates run on a new background thread, so markAsRead returns before they finish,
		// and mHasUnreadMessages is cleared only after all of them have run.
		new Thread(new Runnable(){

			@Override
			public void run() {
				int count = _threadsId.size();
				if (count > 0)
				{
					ContentValues values = new ContentValues(1);
					values.put("read", 1);
					// Each thread update touches only rows that are still unread.
					String where = "read" + "=0";
					for (int i = 0; i < count; i++)
					{
						long id = _threadsId.get(i).longValue();
						// Negative ids are skipped, and id 0 is still updated.
						if (id >= 0)
						{
							Uri threadUri = ContentUris.withAppendedId(
									Telephony.Threads.CONTENT_URI, id);
							if (null != threadUri){
								try{
									SqliteWrapper.update(mContext, mContext
											.getContentResolver(), threadUri, values, where,
											null);
								}catch (Exception e) {
									// A failure on one thread is logged, and the loop goes on with
									// the remaining threads.
									Log.e(TAG,"",e);
								}
							}
						}
					}
					mHasUnreadMessages = false ;
				}			
			}
		}).start();
	}
	/**
	 * The Long is unboxed for the == 0 comparison, so it compares by value. One draft thread among
	 * many makes the whole entry a draft.
	 */
	public boolean isDraft()
	{
		for (int i=0;i<this._threadsId.size();i++)
		{
			if (_threadsId.get(i) == 0) //draft
				return true;
		}
		return false;
	}
	/**
	 * Returns the live vector, so any change a caller makes also changes this object.
	 */
	public Vector<Long>
	getThreadsId()
	{
		return _threadsId;
	}
	public Vector<Conversation> getConversations()
	{
		return _conversation;
	}
	/**
	 * A user-chosen contact wins over the last message item's sender. In both cases a copy of the
	 * contact is renamed to the short code preference, falling back to CommonUtils' default name,
	 * so the source Contact keeps its own name.
	 */
	@Override
	public synchronized ContactList getRecipients()
	{
		ContactList contactList;
		if (_lastMesageItem != null || _contactChosenByUser != null)
		{
			Contact con;
			if (_contactChosenByUser != null)
			{
				con = new Contact(_contactChosenByUser);
			}
			else
			{
				Contact contact =  Contact.get(_lastMesageItem.getAddress(), true);
				con = new Contact(contact);
			}
			String defaultShortCode = CommonUtils.getInstance(mContext).getShorCodeDefaultName(mContext);
			String name = PrefManager.getStringPref(mContext, R.string.pref_edit_short_code_key, defaultShortCode);
			con.setName(name);
			contactList = new ContactList();
			contactList.add(con);
		}
		else
			contactList = super.getRecipients();
		return contactList;
	}
	public void setContactChosenByUser(Contact contact)
	{
		_contactChosenByUser = contact;
	}

	@Override
	public boolean hasTTLMessages() {

		// Vector.toString turns ids 5 and 7 into "[5, 7]", and removing the brackets leaves "5,
		// 7", which is sent as one thread_id query parameter.
		String threadIds = _threadsId.toString();

		if(TextUtils.isEmpty(threadIds)) {
			return false;
		}

		threadIds = threadIds.replace("[", "");
		threadIds = threadIds.replace("]", "");

		Uri.Builder builder = TMContentProvider.MESSAGE_CONF_CONTENT_URI.buildUpon();
		builder.appendQueryParameter("thread_id", threadIds);
		Uri uri = builder.build();

		Cursor result = null;

		try {
			result = SqliteWrapper.query(mContext,
					mContext.getContentResolver(), uri, new String[]{ "message_id" }, null, null, null);
			// Any returned row counts as a TTL message. A query exception is logged, and the
			// method then returns false.
			if (result != null && result.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {

			Log.e(TAG, "", e);

		} finally {
			if (result != null) {
				result.close();
			}
		}

		return false;
	}

	@Override
	public boolean hasSecuredMessages() {

		String threadIds = _threadsId.toString();

		if(TextUtils.isEmpty(threadIds)) {
			return false;
		}

		threadIds = threadIds.replace("[", "");
		threadIds = threadIds.replace("]", "");

		// Uses the same thread id string as hasTTLMessages, plus a tm_msg_type parameter of 1.
		Uri.Builder builder = UriDeclarationsMsg.TMSms.CONTENT_URI.buildUpon();
		builder.appendQueryParameter("thread_id", threadIds);
		builder.appendQueryParameter("tm_msg_type", Integer.toString(1));
		Uri uri = builder.build();

		Cursor result = null;
		try {
			result = SqliteWrapper.query(mContext,
					mContext.getContentResolver(), uri, UriDeclarationsMsg.TMSms.ID_PROJECTION, null, null, null);
			// Any matching row makes this true, and exceptions end in false after logging.
			if (result != null && result.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {

			Log.e(TAG, "", e);

		} finally {
			if (result != null) {
				result.close();
			}
		}

		return false;
	}
}
