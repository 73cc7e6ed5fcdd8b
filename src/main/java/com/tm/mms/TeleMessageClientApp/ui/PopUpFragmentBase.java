/*
 * Base fragment for a popup that shows one incoming SMS or MMS. Subclasses supply the main layout,
 * and onCreateView wires the shared header views (avatar, sender name, date, counter, navigation
 * arrows and close controls). It then fills them from a Bundle of message extras, taken from
 * setArgs or else from the hosting activity's intent. The host should call setIndex, setTotal and
 * setOneOf before the view is created, because showArrows and the counter text read those values
 * during setup. Arrow clicks hand paging to an IManageFragments listener, while closing may mark
 * the message and its conversation read, queue a server update, and finish the activity.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitSmsManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.transaction.ReminderReceiver;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public abstract class PopUpFragmentBase extends Fragment{
	
	protected QuickContactBadge _avatarView;
	private String _incomingTime;
	protected String _phoneNumber;
	protected TextView _textContactName;
	protected boolean _isSmsMessage;
	protected long _msgId;
	protected long _threadId;
	private String _textToCounter;
	private TextView _messageCounter;
	private TextView _textMsgDate;
	private ImageView _closeButton;
	private ImageView _arrowleft;
	private ImageView _arrowRight;
	private Bundle _bundle;
	/**
	 * Both stay -1 until set; with both at -1, showArrows takes the index == total branch and
	 * shows only the left arrow.
	 */
	private int _total = -1;
	private int _index = -1;
	protected IManageFragments mListener = null;
	/**
	 * Both close targets call closePopup(true), so the mark-read preference alone decides whether
	 * reading is recorded; only CloseIV also queues a server read update, and only when IP
	 * messaging is supported.
	 */
	private class ClickListener implements View.OnClickListener {
		/**
	     * Called when a view has been clicked.
	     *
	     * @param v The view that was clicked.
	     */
		@Override
		public void onClick(View v) {
			
			if (v.getId() == R.id.CloseLayout) 
			{
				_closeButton.setPressed(true);
				closePopup(true);
			}
			else if (v.getId() == R.id.CloseIV)
			{
				if (CommonUtils.getInstance(getActivity()).getSupportIpMessaging())
				{
					updateReadStatusOnServer();
				}
				closePopup(true);
			}
		}
	}
	/**
	 * Read from extras with getLong, so it is 0 when the extra is absent, and
	 * updateReadStatusOnServer then sends nothing.
	 */
	protected Long _serverMsgId;
	/**
	 * Inside the anonymous arrow listeners "this" is the listener, so this field is what passes
	 * the fragment itself to moveToPrev and moveToNext.
	 */
	protected PopUpFragmentBase frag = this;
	
	protected abstract LinearLayout getMainLayout (LayoutInflater inflater, ViewGroup container);
	
	public void setListener(IManageFragments mListener) {
		this.mListener = mListener;
	}
	public void setArgs(Bundle bundle)
	{
		_bundle = bundle;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		LinearLayout l = null;
		
		// Without a parent container the fragment creates no view.
		if (container == null) 
		{
			return null;
		}
		
		l = getMainLayout(inflater, container);
		
		setupViews(l);
		
		// Extras given through setArgs take priority; otherwise the activity's intent extras are
		// used, so a single-message popup needs no setArgs call.
		if (_bundle == null)
			setupMessages(getActivity().getIntent().getExtras());
		else
			setupMessages(_bundle);
		
		return l;
	}
	
	protected void setupViews(LinearLayout l)
	{
		_avatarView = (QuickContactBadge) l.findViewById(R.id.avatar);
		ViewGroup.LayoutParams params = _avatarView.getLayoutParams();
		// 72dp converted for the screen density; at density 2.0 this gives 144 px. The existing
		// params object is changed in place before layout.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
		params.height = (int) px;
		params.width = (int) px;

		_closeButton = (ImageView) l.findViewById(R.id.CloseIV);
		View closeLayout = l.findViewById(R.id.CloseLayout);
		_messageCounter = (TextView) l.findViewById(R.id.messageCounter);
		_textContactName = (TextView) l.findViewById(R.id.ContactPhoneNumTV);
		_textMsgDate = (TextView) l.findViewById(R.id.msgDate);
		_arrowleft = (ImageView) l.findViewById(R.id.arrowLeft);
		_arrowRight = (ImageView) l.findViewById(R.id.arrowRight);
		
		// Must run after the arrow views are found. Listeners are attached only to arrows that are
		// visible at this point.
		showArrows();
		if (_arrowleft.getVisibility() == View.VISIBLE)
		{
			_arrowleft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						hideKeyboard();
						mListener.moveToPrev(frag);
					}
				}
			});
		}
		
		if (_arrowRight.getVisibility() == View.VISIBLE)
		{
			_arrowRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						hideKeyboard();
						mListener.moveToNext(frag);
					}
				}
			});
		}
			
		_closeButton.setOnClickListener(new ClickListener());
		closeLayout.setOnClickListener(new ClickListener());
	}
	/**
	 * Empty hook run before paging; subclasses with text input can override it.
	 */
	protected void hideKeyboard()
	{
		
	}
	/**
	 * Queues UPDATE_MESSAGE_OPERATION with this single id as its extra array, then starts the run
	 * at normal priority. The action, extras and start must come in that order.
	 */
	protected void updateReadStatusOnServer()
	{
		if (_serverMsgId > 0)
		{
			long[] idsToSend = { _serverMsgId};
			TaskHandlerManager.getInstance(getActivity().getApplicationContext()).addAction(getActivity().getApplicationContext(), CommunicateWithServerService.serverOperation.UPDATE_MESSAGE_OPERATION.getID());
			TaskHandlerManager.getInstance(getActivity()).addToExtraArray(idsToSend);
			TaskHandlerManager.getInstance(getActivity().getApplicationContext()).startRunOperation(getActivity(),TaskHandlerManager.Priority.Normal);
		}
	}
	private void closePopup (boolean checkUnReadStatus)
	{
		// Any failure while marking read is logged and swallowed, so the activity still finishes.
		boolean markMsgAsRead = PrefManager.getBooleanPref(getActivity(), R.string.pref_popup_mark_read_key);
		if (markMsgAsRead && checkUnReadStatus) {
			try {
				markAsRead();

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("PopUpFragmentBase","failed to mark as read");
			}
		}

		getActivity().finish();
	}
	/**
	 * Cancels the pending reminder and sets read=1. An SMS row is addressed by appending its id to
	 * the inbox URI, and an MMS row by an _id selection. The update count i is logged, and the
	 * conversation check follows.
	 */
	protected void markAsRead() {
		ReminderReceiver.cancelReminder(this.getActivity().getApplicationContext());
		ContentValues mReadContentValues = new ContentValues(1);
		mReadContentValues.put("read", Integer.valueOf(1));
		int i;
		if( _isSmsMessage)
		{
			Uri uri = ContentUris.withAppendedId(Telephony.Sms.Inbox.CONTENT_URI, _msgId);
			i = SqliteWrapper.update(getActivity().getBaseContext(), getActivity().getContentResolver(), uri, mReadContentValues, null, null);
			Log.d("SqliteWrapper.update sms", "success ? " + i);
			Log.d("SqliteWrapper.update sms", "msgId " + _msgId);
		}
		else
		{
			i = SqliteWrapper.update(getActivity().getBaseContext(), getActivity().getContentResolver(), Telephony.Mms.CONTENT_URI, mReadContentValues, "_id =?", new String[]{Long.toString(_msgId)});
			Log.d("SqliteWrapper.update mms ", "success ? " + i);
			Log.d("SqliteWrapper.update mms", "msgId " + _msgId);
		}
		updateConversationReadStatus();
	}
	
	/**
	 * Counts unread messages still left in the thread across the message stores and marks the
	 * conversation read only when the total is zero. For example, 2 unread in the first store, 0
	 * in the mapped store and 0 MMS give a total of 2, so nothing is marked.
	 */
	protected void updateConversationReadStatus() {
		int totalCount = 0;
		Cursor cSMS; 
		if( CommonUtils.getInstance(getActivity().getBaseContext()).getSupportIpMessaging())
		{
			// With IP messaging, isOffsetID decides which store the thread id belongs to. Each
			// branch counts unread messages in that store, then maps the id to the matching thread
			// in the other store for a second count.
			boolean isIp = CommonUtils.isOffsetID(_threadId);
			long offsetConversationId = _threadId;
			Uri uri;
			if (isIp)
			{
				cSMS = SqliteWrapper.queryFixed(getActivity().getBaseContext(), getActivity().getContentResolver(), UriDeclarationsMsg.TMSms.CONTENT_URI, new String[]{"_id"}, "thread_id =? AND read =?", new String[]{ Long.toString(CommonUtils.revertOffsetID(_threadId)),"0"}, null);
				totalCount = cSMS.getCount();
				// In the IP branch the first query used the reverted id, and the offset id is
				// mapped to a regular SMS thread.
				offsetConversationId = CommonUtils.getInstance(getActivity().getBaseContext()).getThreadId(offsetConversationId);
				uri = Telephony.Sms.CONTENT_URI;
				cSMS.close();
				cSMS = null;
			}
			else
			{
				cSMS = SqliteWrapper.queryFixed(getActivity().getBaseContext(), getActivity().getContentResolver(), Telephony.Sms.CONTENT_URI, new String[]{"_id"}, "thread_id =? AND read =?", new String[]{Long.toString(_threadId),"0"}, null);
				totalCount = cSMS.getCount();
				// In the regular branch split SMS parts are also marked read, and the local thread
				// id is reverted before querying the TM store.
				SplitSmsManager.getInstance().markMsgAsRead(getActivity(), _threadId, _msgId);
				offsetConversationId = CommonUtils.getInstance(getActivity().getBaseContext()).getLocalThreadId(offsetConversationId);
				offsetConversationId = CommonUtils.revertOffsetID(offsetConversationId);
				uri = UriDeclarationsMsg.TMSms.CONTENT_URI;
				cSMS.close();
				cSMS = null;
			}
			// The second store is queried only for a positive mapped id; otherwise cSMS stays
			// null.
			if (offsetConversationId > 0)
			{
				cSMS = SqliteWrapper.queryFixed(getActivity().getBaseContext(), getActivity().getContentResolver(), uri, new String[]{"_id"}, "thread_id =? AND read =?", new String[]{Long.toString(offsetConversationId),"0"}, null);
			}
		}
		else
		{
			cSMS = SqliteWrapper.query(getActivity().getBaseContext(), getActivity().getContentResolver(), Telephony.Sms.CONTENT_URI, new String[]{"_id"}, "thread_id =? AND read =?", new String[]{Long.toString(_threadId),"0"}, null);
		}
		// MMS is always counted with the unmodified _threadId.
		Cursor cMMS = SqliteWrapper.query(getActivity().getBaseContext(), getActivity().getContentResolver(), Telephony.Mms.CONTENT_URI, new String[]{"_id"}, "thread_id =? AND read =?", new String[]{Long.toString(_threadId),"0"}, null);
		
		// A null cSMS, meaning no mapped thread, adds 0 to the total.
		totalCount += ((cSMS != null)? cSMS.getCount() : 0) + cMMS.getCount();
		Log.d("closePopup ", "totalCount " + totalCount + "and  " + cMMS.getCount() + "  " +cMMS.getCount());
		if (totalCount == 0)
		{
	    	Conversation con = Conversation.get(getActivity(),_threadId, true);
			con.markAsRead();
		}
		if( cSMS != null)
		{
			cSMS.close();
		}
		if (cMMS != null)
		{
			cMMS.close();
		}
	}

	protected void setupMessages(final Bundle extras)
    {
    	// getLong and getBoolean return 0 or false for absent keys, and getString returns null.
    	_phoneNumber = extras.getString("com.tm.mmssms.EXTRAS_FROM_ADDRESS");
    	_msgId = extras.getLong("com.tm.mmssms.EXTRAS_MESSAGE_ID");
    	_threadId = extras.getLong("com.tm.mmssms.EXTRAS_THREAD_ID");
    	_isSmsMessage = extras.getBoolean("com.tm.mmssms.EXTRAS_IS_SMS");
    	_incomingTime = extras.getString("com.tm.mmssms.EXTRAS_MESSAGE_TIME");
    	_serverMsgId = extras.getLong("com.tm.mmssms.EXTRAS_SERVER_MESSAGE_ID");
    	String contactName;
    	
		Drawable avatarDrawable = getActivity().getResources().getDrawable(R.drawable.ic_contact_picture);
		if (_phoneNumber != null)
		{
			Contact contact = Contact.get(_phoneNumber, true);
			contactName = contact.getName();
			
			contact.getNumber();
				String[] shortsCodes = getActivity().getResources().getStringArray(R.array.ShortCodesList);
				boolean shortCode = false;
				boolean useEmg = PrefManager.getBooleanPref(getActivity(), R.string.pref_short_code_category_key_cb);
				// The loop runs only when the short-code preference is on. A name equal to any
				// ShortCodesList entry is replaced by the user-edited name, whose default comes
				// from CommonUtils.
				for( int z = 0; z < shortsCodes.length && useEmg; z++)
				{
					if( contactName.equals(shortsCodes[z]))
					{
						contactName = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_edit_short_code_key, CommonUtils.getInstance(getActivity().getApplicationContext()).getShorCodeDefaultName(getActivity().getApplicationContext()));
						shortCode = true;
						break;
					}
				}
				// Without a match the name is read from the contact again, giving the same value
				// as before.
				if( !shortCode)
				{
					contactName = contact.getName();
					contact.getNumber();
				}
					
			Drawable defaultAvatar = getActivity().getResources().getDrawable(R.drawable.ic_contact_picture);
			
			avatarDrawable = contact.getAvatar(defaultAvatar);
			
			// This is an identity comparison: getAvatar returning the exact default object means
			// no contact photo was found.
			if (avatarDrawable == defaultAvatar)
			{
				Contact.updateContactAvatar(contact);
				// Invalidate the cached bitmap in this contact and try
				// again to load the avatar.
				avatarDrawable = contact.getAvatar(defaultAvatar);
			}
			
			// The badge opens a phone-number lookup for unsaved senders and the contact URI for
			// stored ones.
			if (!contact.existsInDatabase())
				_avatarView.assignContactFromPhone(contact.getNumber(), true);
			else
				_avatarView.assignContactUri(contact.getUri());
		}
		else
		{
			// A null sender keeps the default avatar and the badge is left unassigned.
			contactName = getActivity().getResources().getString(R.string.unknown_sender);
		}
		_textContactName.setVisibility(View.VISIBLE);
		_textContactName.setText(contactName);
		_textMsgDate.setText(_incomingTime);
		
		_textContactName.setVisibility(View.VISIBLE);
		_textContactName.setText(contactName);
		_textMsgDate.setText(_incomingTime);
		
		_avatarView.setImageDrawable(avatarDrawable);
		_avatarView.setVisibility(View.VISIBLE);
		
		// Text given through setOneOf; it is null when setOneOf was never called.
		_messageCounter.setText(_textToCounter);
    }
	/**
	 * Index is 1-based and is read by showArrows.
	 */
	public void setIndex(int index) {
		_index = index;
	}
	public void setTotal(int total) {
		_total = total;
	}
	public void setOneOf(String textToCounter)
	{
		_textToCounter = textToCounter;
	}
	/**
	 * Needs the arrow views from setupViews. Index 1 of 1 hides both arrows, 1 of 3 shows right
	 * only, 3 of 3 shows left only, and 2 of 3 shows both. An index above the total, other than 1,
	 * leaves visibility unchanged.
	 */
	public void showArrows()
	{
		if (_index == 1)
		{
			if (_total == 1)
			{
				_arrowRight.setVisibility(View.INVISIBLE);
				_arrowleft.setVisibility(View.INVISIBLE);
			}
			else
			{
				_arrowRight.setVisibility(View.VISIBLE);
				_arrowleft.setVisibility(View.INVISIBLE);
			}
				
		}
		else if (_index == _total)
		{
			_arrowRight.setVisibility(View.INVISIBLE);
			_arrowleft.setVisibility(View.VISIBLE);
		}
		else if (_index < _total)
		{
			_arrowRight.setVisibility(View.VISIBLE);
			_arrowleft.setVisibility(View.VISIBLE);
		}
	}
}
