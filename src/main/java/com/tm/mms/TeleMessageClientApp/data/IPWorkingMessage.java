/*
 * Keeps a message being composed whose media, text and subject live in an IPMultimedia object
 * rather than a slideshow, and overrides the base WorkingMessage hooks so that draft saving,
 * attachment changes and sending all go through that object. Draft saves create a stored
 * multimedia message on the first write and update it after that; mMessageUri is guarded by the
 * instance lock so the background and foreground save paths share one draft. Sending starts a
 * thread that runs sendMmsWorker: it writes the draft, adds a preview part, moves the message to
 * the outbox and hands it to a group, global-group or plain sender. _ipMultimedia must exist, made
 * by ensureSlideshow or loadFromUri, before most methods are called.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ExceedMessageSizeException;
import com.LogTag;
import com.UnsupportContentTypeException;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.Presenter;
import com.tm.mms.TeleMessageClientApp.ui.SlideViewInterface;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;

import java.util.HashMap;

public class IPWorkingMessage extends WorkingMessage {
 

	
	/**
	 * Holds the media, body and subject of the message. It is created by ensureSlideshow or
	 * loadFromUri and nulled by close and correctAttachmentState.
	 */
	private IPMultimedia _ipMultimedia;
	
	public IPWorkingMessage(Context context, MessageStatusListener listener) {
		super(context, listener);
	}

	/**
	 * Returns the IP subclass behind the base type, so callers holding a WorkingMessage still get
	 * the overrides below.
	 */
	public static WorkingMessage createEmpty(Context context, MessageStatusListener listener) {
        // Make a new empty working message.
        WorkingMessage msg = new IPWorkingMessage(context, listener);
        return msg;
		
	}
	
	@Override
	public void  close(){
		super.close();
		// Drops the media model after the base cleanup, so methods that use _ipMultimedia need a
		// fresh ensureSlideshow or loadFromUri afterwards.
		_ipMultimedia = null;
	}
	 
	@Override
	public String getContectType() {
		return _ipMultimedia.getContentType();
	}
	
	@Override
	protected void correctAttachmentState() {
        // Be sure mAttachmentType is set to the right value.
        mAttachmentType = _ipMultimedia.getType();
        // A type of 0 from the media model means nothing is attached: the message falls back to
        // text and its stored copy is deleted. The delete must be queued before mMessageUri is
        // cleared, since it reads that URI.
        if (mAttachmentType == 0) {
            mAttachmentType = WorkingMessage.TEXT;
            _ipMultimedia = null;
            asyncDelete(CommonUtils.appendIPParameter(mMessageUri), null, null);
            mMessageUri = null;
        }
        super.correctAttachmentState();
    }
	
	@Override
	public boolean loadFromUri(Uri uri) {
		// The media model is built before the base load runs, so it is already in place for any
		// overridden hook that the base load calls.
		_ipMultimedia = IPMultimedia.createFromMessageUri(mContext, uri);
		return super.loadFromUri(uri);
	}

	@Override
	protected long getThreadId(Conversation conv) {
		return conv.getLocalThreadId();
	}
	
	
	@Override
		public int setAttachment(int type, Uri dataUri, boolean append) {
		
		// The base class handles its own bookkeeping first; the media model is then updated, and
		// its exceptions become the returned status codes.
		super.setAttachment(type, dataUri, append);

        int result = OK;

        try {
			_ipMultimedia.updateMedia(type, dataUri);
        } catch (UnsupportContentTypeException e) {
            result = UNSUPPORTED_TYPE;
        } catch (ExceedMessageSizeException e) {
            result = MESSAGE_SIZE_EXCEEDED;
        }
        
        if (result == OK) {
            // For type 100 the real attachment type comes from the media model after the update;
            // otherwise the requested type is kept.
            if (type == 100) {
            	mAttachmentType = _ipMultimedia.getType();
            } else {
                mAttachmentType = type;
            }
            mStatusListener.onAttachmentChanged();
        }

        // Runs on every outcome, including failure, so the HAS_ATTACHMENT state always reflects
        // the media model afterwards.
        updateState(HAS_ATTACHMENT, hasAttachment(), true);
        
        return result;
            	
	}

	
	@Override
	protected void ensureSlideshow() {
		// Creates the model only once, so repeated calls keep the existing media.
		if (_ipMultimedia != null) {
			return;
		}
		_ipMultimedia = new IPMultimedia(mContext);
	}

	@Override
	protected void changeMedia(int type, Uri uri) throws MmsException{
		_ipMultimedia.updateMedia(type, uri);
		
	}
	
	@Override
	public void removeOldMmsDraft() {
		_ipMultimedia.removeMultimedia();
	}

	@Override
	protected void appendMedia(int type, Uri uri) throws MmsException {
		// Text is not stored as media; it reaches the model through syncTextToSlideshow instead.
		if (type == WorkingMessage.TEXT) {
			return;
		}
		_ipMultimedia.setMultimedia(type, uri);
	}

	@Override
	public IPMultimedia getMultimedia() {
		return _ipMultimedia;
	}

	@Override
	protected void syncTextToSlideshow() {
		// A null text leaves the model's existing body untouched.
		if (mText != null) {
			_ipMultimedia.setBody(mText.toString());
		}
	}

	@Override
	protected void syncTextFromSlideshow() {
		mText = _ipMultimedia.getBody();
	}

	@Override
	public Uri saveAsMms(boolean notify) {
        super.saveAsMms(notify);
        if (mSubject != null)
        	_ipMultimedia.setSubject(mSubject.toString());
        // Shares the instance lock with both draft-update methods, so only one path can create the
        // draft when mMessageUri is still null.
        synchronized (this) {
        if (mMessageUri == null) {
        	// The draft date is stored in seconds, for example 1700000000123 ms becomes
        	// 1700000000.
        	_ipMultimedia.setDate(System.currentTimeMillis() / 1000L);
            mMessageUri = _ipMultimedia.createDraftMultimedia(mConversation, 0);
        } else {
            	_ipMultimedia.updateDraftMultiMediaMessage(mMessageUri, mConversation, 0);
        }
        return mMessageUri;
        }
	
	}

	@Override
	protected void handleSendingMms(Conversation conv, int typeOfSentMsg) {
		conv.ensureLocalThreadId();
        Uri mmsUri = mMessageUri;
        // A group message is only sent to an active group with more than one recipient.
        if(conv.getGroupId()>0 && (conv.getGroupId()<=0 || !(GroupOperationUtils.isActivGroup(mContext, conv)) || conv.getRecipients().size()<=1)){
        	String msg = "";
        	if(GroupOperationUtils.isActivGroup(mContext, conv))
        		msg = mContext.getString(R.string.one_user_in_group);
        	else 
        		msg = mContext.getString(R.string.this_not_activ_group);
        	CommonUtils.getInstance(mContext).showPopup(mContext, msg);
        }
        else{
        	// The send runs off the calling thread; it captures mMessageUri as mmsUri first, so a
        	// later change to the field does not affect this send.
        	new Thread(new Runnable() {
        		@Override
        		public void run() {
        			
        			try
        			{
	        			// A tracking failure is caught and printed, so it never stops the send
	        			// below.
	        			tracker.trackEvent(
	        				      "WorkingMessage",  // category
	        				      "Send",  // action
	        				      "MMS",   // label
	        				      -1);	       // value
        			}
        			catch(Exception ex) { ex.printStackTrace();}
	        
					sendMmsWorker(conv, mmsUri, null, null, null, _priority, typeOfSentMsg);
							
					long ttlMillis = ServerSettings.getInstance(mContext).getTTLMs();
			        // Only broadcasts get a time-to-live entry, and only when the server setting
			        // is positive. The offset id of the last message is negated before it is
			        // registered.
			        if ((conv.getBroadcastId() > 0) && (ttlMillis > 0)) {
			            long id = conv.getLastMessageId(requiresMms());
		                id = CommonUtils.changeToOffsetID(id) * -1;
		                TTLServiceIP.insertNewMessage(mContext, id, mConversation.getThreadId(), ttlMillis);
			        }
					
				}
			}).start();
			
        }
		// Runs straight after the thread is started, whether or not the send was refused.
		RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
	}
	
	@Override
	protected void sendMmsWorker(Conversation conv, Uri mmsUri, PduPersister persister, SlideshowModel slideshow, SendReq sendReq, int priority, int typeOfSentMsg) {
		
         Log.e("WorkingMessage","sendMmsWorker -1-");
        
         if(sendReq != null && sendReq.getBody() != null){
        	 Log.e("WorkingMessage","sendMmsWorker -2-");
		         if(sendReq.getBody().getPartsNum() > 0){
		        	 status+= "sendReq.getBody is: "+sendReq.getBody().getPart(0).generateLocation() + "\n" ; 
		         }
	          
         }
         Log.e("WorkingMessage","sendMmsWorker -3-");
        Log.e("WorkingMessage","sendMmsWorker -6-");
        mStatusListener.onPreMessageSent();
        long threadId = conv.ensureLocalThreadId();
        Log.e("WorkingMessage","sendMmsWorker -7-");
        if (Log.isLoggable(LogTag.APP, Log.VERBOSE)) {
            LogTag.debug("sendMmsWorker: update draft MMS message " + mmsUri);
        }
        Log.e("WorkingMessage","sendMmsWorker -8-");
        
        // A type of 1 always creates a new draft, even when a URI already exists; otherwise an
        // existing draft is rewritten in place.
        if (mmsUri == null || 1 == typeOfSentMsg) {
            // Create a new MMS message if one hasn't been made yet.
        	mmsUri = _ipMultimedia.createDraftMultimedia(conv, typeOfSentMsg);
        } else {
            // Otherwise, sync the MMS message in progress to disk.
        	_ipMultimedia.updateDraftMultiMediaMessage(mmsUri, conv, typeOfSentMsg);
        }

        String uniqId = CommonUtils.generateUniqueID();
        
        long msgId = ContentUris.parseId(mmsUri);
        
        Uri partUri = Uri.parse("content://mms/" + msgId + "/part");
        
        
        // A preview part is added only for supported video or image content types; other media are
        // sent without one.
        if(MultimediaSupportedTypes.isSupportedVideoType(_ipMultimedia.getContentType()))
        	_ipMultimedia.createPreviewPart(partUri);
        else if(MultimediaSupportedTypes.isSupportedImageType(_ipMultimedia.getContentType()))
        	_ipMultimedia.createImagePreviewPart(partUri);
        
        Log.e("WorkingMessage","sendMmsWorker -9-");
        
        // Be paranoid and clean any draft SMS up.
        if(CommonUtils.getInstance(mContext).getSupportIpMessaging()){
        	if (conv.getLocalThreadId() > 0)
        		deleteDraftSmsMessage(conv.getLocalThreadId());
        }
        else
        	deleteDraftSmsMessage(threadId);
        
        Log.e("WorkingMessage","sendMmsWorker -10-");
        
        long time = ServerTimeManager.get(mContext).getAsyncServerTime();
            
        try
        {
	        ContentValues values = new ContentValues();
	        // The server time is in milliseconds and is stored as seconds.
	        values.put("date", time / 1000);
            values.put("m_type", IPMultimedia.MESSAGE_TYPE_SENDING);
            values.put("tm_mms_uniq_key", uniqId);
            
            mmsUri = _ipMultimedia.move(mmsUri, Telephony.Mms.Outbox.CONTENT_URI, values);
            // A broadcast with no global groups is moved straight on to Sent. If a move throws,
            // the exception is printed and sending continues with the last URI obtained.
            if (conv.getBroadcastId() > 0 && !conv.convHasGlobalGroups())
            	mmsUri = _ipMultimedia.move(mmsUri, Telephony.Mms.Sent.CONTENT_URI, values);
            
            CommonUtils.sendObserverEvent(mContext);
            
        }
        catch(MmsException ex) {ex.printStackTrace();}
         
         Object extraData = TMSendIPMessageManager.prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(), 
        		     _ipMultimedia.getBody(),
        		     _priority,
        		     conv,
        		     _ipMultimedia.getSubject(),
        		     _ipMultimedia.getContentType(),
        		     mmsUri,
        		     _ipMultimedia.getContentSize(),
        		     mContext,_serverId, typeOfSentMsg, uniqId, false);
         
         
         // Group conversations use the group request (id 2), non-broadcasts use SendHandler, and
         // broadcasts with global groups use the global group request (id 3). A broadcast without
         // global groups makes no network request here.
         if(conv.getGroupId() > 0){
        	TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(mContext,this, extraData).setID(2); 
         }else if (conv.getBroadcastId() == 0){     
        	 SendHandler sendMsgHandle = new SendHandler(mContext, (HashMap) extraData, this);
        	 sendMsgHandle.prepareToSendMessage();
         }
         else if (conv.getBroadcastId() > 0 && conv.convHasGlobalGroups()){
         	TMNetworkManager.getInstance().TMGetSendGlobalGroupMessageRequest(mContext, this, extraData).setID(3);
         }
        
        try {
			// Old-message cleanup is wrapped so that its failure is only logged and onMessageSent
			// still fires.
			Recycler.getMmsRecycler().deleteOldMessagesByThreadId(mContext, threadId);
		
        } catch (Exception e) {
            Log.e("WorkingMessage", "Failed to send message: " + mmsUri + ", threadId=" + threadId, e);
        }

        mStatusListener.onMessageSent();
       
       
       }
	
	@Override
	public boolean confirmAttachmentFilesExistence(Context context) {
		
		// Returns true when there is no attachment, or when the media model still holds its
		// attachment URI.
		if (!hasAttachment() || _ipMultimedia.getAttachmentUri() != null)
			return true;
		return false;
		
	}
	
	@Override
	protected void asyncUpdateDraftMmsMessage(Conversation conv) {
        if (Log.isLoggable(LogTag.APP, Log.VERBOSE)) {
            LogTag.debug("asyncUpdateDraftMmsMessage conv=%s mMessageUri=%s",
        		conv, mMessageUri);

        }
        
        if (mSubject != null)
        	_ipMultimedia.setSubject(mSubject.toString());	

        // The model is captured in a local variable, so the background thread keeps using it even
        // if close nulls the field meanwhile.
        final IPMultimedia multimedia = _ipMultimedia;
        new Thread(new Runnable() {
            @Override
            public void run() {
                conv.ensureLocalThreadId();
                conv.setDraftState(true);
               
                // Locks on the outer instance, not the Runnable, so this thread and saveAsMms
                // cannot both create a draft.
                synchronized (IPWorkingMessage.this) {
                if (mMessageUri == null) {
                	mMessageUri = multimedia.createDraftMultimedia(mConversation, 0);
                } else {
                	multimedia.updateDraftMultiMediaMessage(mMessageUri, mConversation, 0);
                }
                }
            }
        }).start();

        // The base update is called right away, without waiting for the thread above to finish.
        super.asyncUpdateDraftMmsMessage(conv);
    }

	@Override
	protected void updateDraftMmsMessage(Conversation conv){
		// With no media model, nothing is saved and the base update is skipped too.
		if (_ipMultimedia == null)
			return;
        if (Log.isLoggable(LogTag.APP, Log.VERBOSE)) {
            LogTag.debug("updateDraftMmsMessage conv=%s mMessageUri=%s",
                    conv, mMessageUri);
        }

        if (mSubject != null)
        	_ipMultimedia.setSubject(mSubject.toString());
        
        conv.ensureLocalThreadId();
        conv.setDraftState(true);
        
        synchronized (this) {
        if (mMessageUri == null) {
        	mMessageUri = _ipMultimedia.createDraftMultimedia(mConversation, 0);
        	Log.d("uri", mMessageUri.toString());
        } else {
        	_ipMultimedia.updateDraftMultiMediaMessage(mMessageUri, mConversation, 0);
        }
        }
        
        // After the synchronous write, the base class's async update is called directly, so the IP
        // override above is not run a second time.
        super.asyncUpdateDraftMmsMessage(conv);
	}
	
	@Override
	protected void asyncDeleteDraftMmsMessage(long threadId) {
		// The thread id is converted back with revertOffsetID before it is matched in the draft
		// table.
		String where = "thread_id" + " = " + CommonUtils.revertOffsetID(threadId); 
		asyncDelete(CommonUtils.appendIPParameter(UriDeclarationsMsg.TMMms.Draft.CONTENT_URI), where, null);
	}
	

	@Override
	public Presenter present(Presenter presenter,
			SlideViewInterface view) {
		// Types 7 and 9 to 13 show an app thumbnail chosen by type, 1 shows the image thumbnail, 2
		// shows the video and 5 shows the vCard with its contact name. Any other type draws
		// nothing. The method always returns null.
		switch(_ipMultimedia.getType()){
			case 5:
				view.setVcard(_ipMultimedia.getAttachmentUri(), _ipMultimedia.getContactName());
  				break;
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				view.setImage("", CommonUtils.getApplicationThumbnail(mContext, _ipMultimedia.getType()));
				break;
			case 1:
				view.setImage("", _ipMultimedia.getThumbnail());
				break;
			case 2:
				view.setVideo("", _ipMultimedia.getAttachmentUri());
			default:
				break;
		}
		return null;
	}

	@Override
	public int getAttachmentType() {		
		return _ipMultimedia.getType();
	}

	@Override
	public void setServerId(long id) {
			_serverId = id;
	}
	
	@Override
	void updateAttachmentType(int attachmentType) {
		// The working type is always set to 14 whatever is passed in; the passed type goes only to
		// the media model, after its old media is removed, and the current text is then copied
		// back in.
		mAttachmentType = 14;
		_ipMultimedia.removeMultimedia();
		_ipMultimedia.setType(attachmentType);
		syncTextToSlideshow();
	}

}
