/*
 * Holds the message being composed for one conversation: its text, display text, subject,
 * attachment type, pending recipients and a bitmask of reasons the message must go as MMS. Drafts
 * are read from and written back to the SMS and MMS content providers, mostly on short-lived
 * background threads. send() and the two broadcast methods pick one path: SMS to an email
 * recipient, plain SMS through SmsMessageSender, IP messaging through the network manager or
 * SendHandler, or MMS through the handleSendingMms hook. Many hooks (ensureSlideshow,
 * syncTextToSlideshow, handleSendingMms, getMultimedia) do nothing or return null here, so the
 * behaviour depends on the subclass the factory creates. setConversation must be called before
 * saving, discarding or sending, since those paths dereference mConversation.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.LogTag;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pdu.EncodedStringValue;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MessageSender;
import com.tm.mms.TeleMessageClientApp.transaction.SmsMessageSender;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.ui.Presenter;
import com.tm.mms.TeleMessageClientApp.ui.SlideViewInterface;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base for composed messages; it implements ITMRequest so each instance can be handed to
 * network requests as the callback that receives onSuccess and onFailure.
 */
public abstract class WorkingMessage implements ITMRequest {

	protected static final String TAG = "WorkingMessage";

	private static final boolean DEBUG = false;

	// Database access stuff
	protected final Context mContext;
	protected final ContentResolver mContentResolver;

	/**
	 * Receives protocol switches from updateState and the pre-send and post-send calls from the
	 * send workers; those workers run on background threads, so the callbacks may arrive off the
	 * UI thread.
	 */
	protected final MessageStatusListener mStatusListener;

	/**
	 * MMS_MESSAGE_SIZE_INDEX reads the "m_size" column of this projection.
	 */
	protected static final String[] MMS_OUTBOX_PROJECTION = { "_id", "m_size" };

	/**
	 * Index 0 works for both MMS_OUTBOX_PROJECTION and MMS_DRAFT_PROJECTION, because "_id" is the
	 * first column of each.
	 */
	private static final int MMS_ID_INDEX = 0;
	protected static final int MMS_MESSAGE_SIZE_INDEX = 1;

	/**
	 * Set by discard() and at the end of send() and both broadcast methods; while set, saveDraft
	 * returns quietly and saveAsMms throws. unDiscard clears it.
	 */
	private boolean mDiscarded = false;

	// Result codes of setAttachment()
	public static final int OK = 0;
	/**
	 * The base setAttachment only ever returns OK; the negative codes exist for overriding
	 * implementations.
	 */
	public static final int UNKNOWN_ERROR = -1;
	public static final int MESSAGE_SIZE_EXCEEDED = -2;
	public static final int UNSUPPORTED_TYPE = -3;
	public static final int IMAGE_TOO_LARGE = -4;

	/**
	 * Listener for the sending and protocol state of the message.
	 * 
	 */
	public interface MessageStatusListener {
		/**
		 * This method is called when sending of the message has finished
		 */
		void onMessageSent();

		/**
		 * This method is called when the MMS protocol is changed (Sms->Mms or
		 * Mms->Sms)
		 */
		void onProtocolChanged(boolean mms);

		/**
		 * Called at the start of both send workers, before the thread id is resolved and before
		 * anything is sent.
		 */
		void onPreMessageSent();

		void onAttachmentChanged();

		void onMaxPendingMessagesReached();

	}

	/**
	 * Attachment kinds stored in mAttachmentType. hasAttachment treats any value above TEXT (0) as
	 * an attachment, so TEXT_EMAIL (14) and LOCATION (15) also count as attachments.
	 */
	public static final int TEXT = 0;
	public static final int IMAGE = 1;
	public static final int VIDEO = 2;
	public static final int AUDIO = 3;
	public static final int SLIDESHOW = 4;
	public static final int VCARD = 5;
	public static final int VCAL = 6;
	public static final int APPLICATION = 7;
	public static final int PREVIEW = 8;
	public static final int TEXT_FILE = 9;
	public static final int EXCEL_FILE = 10;
	public static final int PDF_FILE = 11;
	public static final int DOC_FILE = 12;
	public static final int PPT_FILE = 13;
	// working message with TEXT with email
	public static final int TEXT_EMAIL = 14;

	public static final int LOCATION = 15;

	// for ip message - general file storage
	public static final int GENERAL_FILE_STORAGE_CASE = 100;
	/**
	 * Used as an MMS state bit (1 << 2) in updateState and stateString, filling the gap between
	 * HAS_SUBJECT and LENGTH_REQUIRES_MMS; it shares the number 4 with SLIDESHOW but lives in the
	 * separate mMmsState value space.
	 */
	public static final int HAS_ATTACHMENT = 4;

	/**
	 * Static, so it is shared by every instance; each constructor resets it to false and
	 * sendFromPopUp sets it to true just before sending.
	 */
	public static boolean _sentFromPopUp = false;

	/**
	 * Passed with IP message requests and provider inserts; setServerId is a no-op here, so the
	 * value stays 0 unless a subclass assigns it.
	 */
	protected long _serverId;

	protected CharSequence mText;
	/**
	 * When null, every sending path falls back to mText for the displayed copy.
	 */
	private CharSequence mDisplayText;
	protected Conversation mConversation;
	protected Uri mMessageUri;
	protected CharSequence mSubject;
	protected int mAttachmentType;
	/**
	 * Bitmask built from the flag constants below; requiresMms and hasMmsContentToSave are both
	 * true when any bit is set.
	 */
	private int mMmsState;
	/**
	 * Numbers waiting to be turned into contacts; syncWorkingRecipients moves them into the
	 * conversation and resets this to null.
	 */
	private List<String> mWorkingRecipients;
	/**
	 * Handed unchanged to the SMS sender and the IP message preparers; -1 until setPriority is
	 * called.
	 */
	protected int _priority = -1;

	protected String status = "";

	/**
	 * May be null, so send() fetches the instance again before using it.
	 */
	protected GoogleAnalyticsTracker tracker;

	/*
	 * Flags of the MMS state.
	 */
	private static final int RECIPIENTS_REQUIRE_MMS = (1 << 0); // 1
	/**
	 * Bits combine, so an email recipient plus an over-long text gives 1 | 8 = 9, which
	 * stateString prints as "RECIPIENTS_REQUIRE_MMS | LENGTH_REQUIRES_MMS".
	 */
	private static final int HAS_SUBJECT = (1 << 1); // 2
	private static final int LENGTH_REQUIRES_MMS = (1 << 3); // 8
	private static final int FORCE_MMS = (1 << 4); // 16
	private static final int MULTIPLE_RECIPIENTS = (1 << 5); // 32

	/**
	 * Type 3 marks draft rows in the SMS provider; the same clause selects drafts when reading and
	 * deleting them, and updateDraftSmsMessage writes type 3 to match.
	 */
	public static final String SMS_DRAFT_WHERE = "type=3";
	/**
	 * Read with MMS_ID_INDEX for "_id" and MMS_SUBJECT_INDEX for "sub".
	 */
	private static final String[] MMS_DRAFT_PROJECTION = { "_id", "sub", };

	private static final int MMS_SUBJECT_INDEX = 1;

	private static final String[] SMS_BODY_PROJECTION = { "body", };

	private static final int SMS_BODY_INDEX = 0;

	/**
	 * Each new instance starts as plain text with an empty body and clears the shared pop-up flag.
	 */
	public WorkingMessage(Context context, MessageStatusListener listener) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mStatusListener = listener;
		mAttachmentType = TEXT;
		mText = "";
		_sentFromPopUp = false;
		tracker = GoogleAnalyticsTracker.getInstance();
	}

	/**
	 * Drops references only; after close, any path that calls toString on mText or uses
	 * mConversation throws NullPointerException.
	 */
	public void close() {
		mText = null;
		mDisplayText = null;
		mMessageUri = null;
		mSubject = null;
		mConversation = null;
	}

	/**
	 * Static factory method to create a new (currently empty) WorkingMessage.
	 */

	public static WorkingMessage createEmpty(Context context, MessageStatusListener listener) {
		// The concrete subclass comes from the factory, so this class never creates itself
		// directly.
		WorkingMessage msg = CommonUtils.getFactroy().createWorkingMessage(context, listener);
		return msg;
	}

	/**
	 * Load a working message from the specified Uri.
	 */
	public static WorkingMessage load(Context context, MessageStatusListener listener, Uri uri) {

		// A URI already under the MMS draft content URI is loaded as is; any other URI is first
		// moved into drafts. With IP messaging, a URI under the IP draft URI is also left in place
		// and the rest move through IPMultimedia.move with empty values; otherwise PduPersister
		// moves it. A failed move returns null.
		if (!uri.toString().startsWith(Telephony.Mms.Draft.CONTENT_URI.toString())) {
			try {
				if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
					if (!uri.toString().startsWith(UriDeclarationsMsg.TMMms.Draft.CONTENT_URI.toString())) {
						Log.e(TAG, "load: moving to draft");
						uri = IPMultimedia.move(context, uri, Telephony.Mms.Draft.CONTENT_URI,
								new ContentValues());

					}
				} else {
					PduPersister persister = PduPersister.getPduPersister(context);
					if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
						LogTag.debug("load: moving %s to drafts", uri);
					}
					// Move the message into MmsProvider and mark it as a draft.
					uri = persister.move(uri, Telephony.Mms.Draft.CONTENT_URI);

				}

			} catch (MmsException e) {
				LogTag.error("Can't move %s to drafts", uri);
				return null;
			}
		}
		WorkingMessage msg = CommonUtils.getFactroy().createWorkingMessage(context, listener);
		// The base loadFromUri always returns true, so a null result here can only come from a
		// subclass override.
		if (!msg.loadFromUri(uri)) {
			msg = null;
		}

		return msg;
	}

	public String getContectType() {
		return null;
	}

	/**
	 * Mirrors hasAttachment into the HAS_ATTACHMENT state bit, so a loaded attachment forces MMS;
	 * notify is false, so the listener hears no protocol change.
	 */
	protected void correctAttachmentState() {
		updateState(HAS_ATTACHMENT, hasAttachment(), false);
	}

	/**
	 * Records the URI, pulls text out of the slideshow (a no-op here), then recomputes the
	 * attachment bit, which depends on what the sync loaded.
	 */
	public boolean loadFromUri(Uri uri) {

		mMessageUri = uri;
		syncTextFromSlideshow();
		correctAttachmentState();
		return true;
	}

	/**
	 * Load the draft of the conversation, or an empty message if there is no
	 * draft.
	 */
	public static WorkingMessage loadDraft(Context context, MessageStatusListener listener, Conversation conv) {
		// Falls back to a fresh empty message when the conversation has no usable draft, so a
		// caller gets a message rather than null.
		WorkingMessage msg = CommonUtils.getFactroy().createWorkingMessage(context, listener);
		if (!msg.loadFromConversation(conv)) {
			msg = createEmpty(context, listener);
		}
		return msg;
	}

	/**
	 * Returns 0 here, so the base loadFromConversation always stops at its thread check and
	 * reports no draft.
	 */
	protected long getThreadId(Conversation conv) {
		return 0L;
	}

	private boolean loadFromConversation(Conversation conv) {
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("loadFromConversation %s", conv);
		}

		long threadId = getThreadId(conv);
		// Thread ids of zero or below mean no thread exists yet, so there is no draft to find.
		if (threadId <= 0) {
			return false;
		}

		// Look for an SMS draft first.
		mText = readDraftSmsMessage(mContext, threadId, conv);
		if (!TextUtils.isEmpty(mText)) {
			return true;
		}

		// Look for an MMS draft next.
		StringBuilder sb = new StringBuilder();
		// The builder collects the draft's subject, if it has one, as a side channel next to the
		// returned URI.
		Uri uri = readDraftMmsMessage(mContext, threadId, sb);
		if (uri != null) {
			if (loadFromUri(uri)) {
				if (sb.length() > 0) {
					// notify is false because loading must not fire protocol-change callbacks.
					setSubject(sb.toString(), false);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Changes only the text; the MMS length bit is managed separately through
	 * setLengthRequiresMms.
	 */
	public void setText(CharSequence s) {
		mText = s;
	}

	public void setDisplayText(CharSequence s) {
		mDisplayText = s;
	}

	public CharSequence getText() {
		return mText;
	}

	public boolean hasText() {
		return !TextUtils.isEmpty(mText);
	}

	/**
	 * Add an attachment to the message. The base implementation only makes
	 * sure the slideshow is set up.
	 * 
	 * @param type
	 *            Type of this attachment, such as image, video, etc
	 * @param dataUri
	 *            Uri containing the attachment data (or the empty string if
	 *            removing the attachment)
	 * @param append
	 *            true if we should add the attachment to a new slide
	 */
	public int setAttachment(int type, Uri dataUri, boolean append) {

		Log.d(TAG, "set Attachment!!!!!!");
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("setAttachment type=%d uri %s", type, dataUri);
		}

		// Make sure mSlideshow is set up.
		ensureSlideshow();

		return OK;
	}

	public boolean isWorthSaving() {
		// FORCE_MMS is tested on its own, so an empty message after saveAsMms still counts as
		// worth saving.
		return hasText() || hasSubject() || hasAttachment() || hasSlideshow() || (mMmsState & FORCE_MMS) > 0;
	}

	protected void ensureSlideshow() {
	}

	protected void changeMedia(int type, Uri uri) throws MmsException {
	}

	public void removeOldMmsDraft() {
	}

	protected void appendMedia(int type, Uri uri) throws MmsException {
	}

	public boolean hasAttachment() {
		return (mAttachmentType > 0);
	}

	public SlideshowModel getSlideshow() {
		return null;
	}

	public IPMultimedia getMultimedia() {
		return null;
	}

	public boolean hasSlideshow() {
		return mAttachmentType == SLIDESHOW;
	}

	/**
	 * Stores the value only; notify is not used and no MMS state bit changes here.
	 */
	public void setSubject(CharSequence s, boolean notify) {
		mSubject = s;
	}

	public CharSequence getSubject() {
		return mSubject;
	}

	public boolean hasSubject() {
		return !TextUtils.isEmpty(mSubject);
	}

	protected void syncTextToSlideshow() {
	}

	protected void syncTextFromSlideshow() {
	}

	/**
	 * Turns an empty subject such as "" into null before an MMS save.
	 */
	private void removeSubjectIfEmpty(boolean notify) {
		// If we don't have a subject, make sure to set it to null.
		if (!hasSubject()) {
			setSubject(null, notify);
		}
	}

	/**
	 * Resolves recipients first because the MMS steps and the later thread lookup both read the
	 * conversation's recipients; the slideshow work runs only when some MMS state bit is set.
	 */
	private void prepareForSave(boolean notify) {

		// Make sure our working set of recipients is resolved
		// to first-class Contact objects before we save.
		syncWorkingRecipients();

		if (hasMmsContentToSave()) {
			ensureSlideshow();
			syncTextToSlideshow();
			removeSubjectIfEmpty(notify);
		}

	}

	/*
	 * Moves the working recipients into the conversation.
	 */
	public void syncWorkingRecipients() {
		// Needs mConversation to be set whenever numbers are pending; the list is dropped after
		// the move, so a second call does nothing.
		if (mWorkingRecipients != null) {
			ContactList recipients = ContactList.getByNumbers(mWorkingRecipients, false);
			mConversation.setRecipients(recipients);
			mWorkingRecipients = null;
		}
	}

	/**
	 * Throws after discard. Sets FORCE_MMS with notify, prepares the message, makes sure the
	 * conversation has a thread and marks it as holding a draft. It returns the current
	 * mMessageUri, which this method does not create, so it is null unless a load or subclass code
	 * set it.
	 */
	public Uri saveAsMms(boolean notify) {
		if (mDiscarded) {
			throw new IllegalStateException("save() called after discard()");
		}

		updateState(FORCE_MMS, true, notify);

		prepareForSave(true /* notify */);

		// Make sure we are saving to the correct thread ID.
		mConversation.ensureThreadId();
		mConversation.setDraftState(true);

		return mMessageUri;
	}

	/**
	 * Returns false here, so saveDraft's SMS branch always goes on to check the text.
	 */
	protected boolean isSubjectEmpty() {
		return false;
	}

	/**
	 * Returns silently after discard and throws when no conversation is set. MMS content goes to
	 * the sync or async MMS hook; otherwise only non-empty text is written, on a background
	 * thread. The conversation is flagged as having a draft in every case, even when nothing was
	 * written.
	 */
	public void saveDraft(boolean sync) {
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("saveDraft");
		}

		if (mDiscarded) {
			return;
		}

		if (mConversation == null) {
			throw new IllegalStateException("saveDraft() called with no conversation");
		}

		prepareForSave(false);

		if (requiresMms()) {
			if (sync) {
				updateDraftMmsMessage(mConversation);
			} else {
				asyncUpdateDraftMmsMessage(mConversation);
			}
		} else {
			if (!isSubjectEmpty()) {
				String content = mText == null ? null : mText.toString();
				if (!TextUtils.isEmpty(content)) {
					asyncUpdateDraftSmsMessage(mConversation, content);
				}
			}
		}

		mConversation.setDraftState(true);
	}

	/**
	 * A second call throws. Deletes the saved message URI, with the IP parameter appended, and the
	 * thread's SMS draft, both asynchronously, then clears the conversation's draft flag;
	 * mConversation must be set.
	 */
	public void discard() {
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("discard");
		}

		if (mDiscarded) {
			throw new IllegalStateException("discard() called twice");
		}

		mDiscarded = true;

		// Delete our MMS message, if there is one.
		if (mMessageUri != null) {
			asyncDelete(CommonUtils.appendIPParameter(mMessageUri), null, null);
		}

		// Delete the sms thread if needed.
		asyncDeleteDraftSmsMessage(mConversation);
		// Reset the converstion state
		mConversation.setDraftState(false);

	}

	public void unDiscard() {
		mDiscarded = false;
	}

	public boolean isDiscarded() {
		return mDiscarded;
	}

	/**
	 * Writes the keys that readStateFromBundle reads back. An MMS with no URI yet is saved
	 * synchronously first so it has one; if the URI is still null afterwards, nothing is stored
	 * for the body.
	 */
	public void writeStateToBundle(Bundle bundle) {
		if (hasSubject()) {
			bundle.putString("subject", mSubject.toString());
		}

		if (mMessageUri != null) {
			bundle.putParcelable("msg_uri", mMessageUri);
		} else if (requiresMms()) {
			// mMessageUri can be null because we haven't had a draft saved yet.
			saveDraft(true);
			// One more check to assure the draft was saved, prevent some
			// monkeys from pressing the Home key during draft saving.
			if (mMessageUri != null) {
				bundle.putParcelable("msg_uri", mMessageUri);
			}
		} else if (hasText()) {
			bundle.putString("sms_body", mText.toString());
		}
	}

	/**
	 * A null bundle leaves the message unchanged. The subject is set even when absent (null), and
	 * a stored URI takes precedence over "sms_body".
	 */
	public void readStateFromBundle(Bundle bundle) {
		if (bundle != null) {
			String subject = bundle.getString("subject");
			setSubject(subject, false);

			Uri uri = (Uri) bundle.getParcelable("msg_uri");
			if (uri != null) {
				loadFromUri(uri);
			} else {
				String body = bundle.getString("sms_body");
				mText = body;
			}
		}
	}

	public void setWorkingRecipients(List<String> numbers) {
		mWorkingRecipients = numbers;
	}

	public List<String> getWorkingRecipients() {
		return mWorkingRecipients;
	}

	/**
	 * conv must be non-null; both MMS-related bits are recomputed from its recipients without
	 * notifying the listener.
	 */
	public void setConversation(Conversation conv) {
		mConversation = conv;

		// Convert to MMS if a recipient is an email address.
		setHasEmail(conv.getRecipients().containsEmail(), false);

		setHasMultipleRecipients(conv, false);
	}

	public Conversation getConversation() {
		return mConversation;
	}

	/**
	 * Sets the MMS conversion flag to true or false
	 * 
	 * @param notify
	 *            true if allowed to notify
	 */
	public void setHasEmail(boolean hasEmail, boolean notify) {
		// On CDMA phones or with IP messaging this changes nothing. With an email gateway
		// configured the recipients bit is cleared; otherwise it follows hasEmail.
		TelephonyManager mTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int type = mTM.getPhoneType();
		if (type != TelephonyManager.PHONE_TYPE_CDMA && !CommonUtils.getInstance(mContext).getSupportIpMessaging()) {
			if (MmsConfig.getEmailGateway() != null) {
				updateState(RECIPIENTS_REQUIRE_MMS, false, notify);
			} else
				updateState(RECIPIENTS_REQUIRE_MMS, hasEmail, notify);
		}
	}

	/**
	 * Returns true if this message would require MMS to send.
	 */
	public boolean requiresMms() {
		// Any set bit means MMS; for example a state of 16 (FORCE_MMS alone) returns true.
		return (mMmsState > 0);
	}

	/**
	 * Sets the whether or not the current message requires MMS to send based on
	 * the message length.
	 * 
	 */
	public void setLengthRequiresMms(boolean mmsRequired) {
		// Ignored when IP messaging is supported; otherwise the change notifies the listener.
		if (!CommonUtils.getInstance(mContext).getSupportIpMessaging()) {
			updateState(LENGTH_REQUIRES_MMS, mmsRequired, true);
		}
	}

	private static String stateString(int state) {
		if (state == 0)
			return "<none>";

		StringBuilder sb = new StringBuilder();
		if ((state & RECIPIENTS_REQUIRE_MMS) > 0)
			sb.append("RECIPIENTS_REQUIRE_MMS | ");
		if ((state & HAS_SUBJECT) > 0)
			sb.append("HAS_SUBJECT | ");
		if ((state & HAS_ATTACHMENT) > 0)
			sb.append("HAS_ATTACHMENT | ");
		if ((state & LENGTH_REQUIRES_MMS) > 0)
			sb.append("LENGTH_REQUIRES_MMS | ");
		if ((state & FORCE_MMS) > 0)
			sb.append("FORCE_MMS | ");
		if ((state & MULTIPLE_RECIPIENTS) > 0)
			sb.append("MULTIPLE_RECIPIENTS | ");

		// Removes the trailing " | " left by the last appended flag.
		sb.delete(sb.length() - 3, sb.length());
		return sb.toString();
	}

	/**
	 * Sets or clears one bit, then reports only transitions between zero and nonzero to the
	 * listener. Example: a state of 17 (FORCE_MMS | RECIPIENTS_REQUIRE_MMS) with the recipients
	 * bit cleared becomes 16; because the old state had another bit, it drops to 0 and
	 * onProtocolChanged(false) fires. Setting FORCE_MMS from 0 gives 16 and keeps it, because the
	 * old state had no other bits.
	 */
	protected void updateState(int flag, boolean set, boolean notify) {
		final int oldMmsState = mMmsState;
		if (set)
			mMmsState |= flag;
		else
			mMmsState &= ~flag;

		// A forced MMS alone does not survive the removal of other flags
		if (mMmsState == FORCE_MMS) {
			if ((oldMmsState & ~FORCE_MMS) > 0) {
				mMmsState = 0;
			}
		}

		if (notify) {
			if (oldMmsState == 0 && mMmsState != 0) {
				mStatusListener.onProtocolChanged(true);
			} else if (oldMmsState != 0 && mMmsState == 0) {
				mStatusListener.onProtocolChanged(false);
			}
		}

		if (oldMmsState != mMmsState) {
			if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
				LogTag.debug("updateState: %s%s = %s", (set ? "+" : "-"), stateString(flag),
						stateString(mMmsState));
			}
		}
	}

	/**
	 * Sends with type 0 after raising the shared flag that each new instance resets.
	 */
	public void sendFromPopUp() {
		_sentFromPopUp = true;
		send(0);
	}

	/**
	 * A no-op in this class, so MMS branches send nothing unless a subclass overrides it.
	 */
	protected void handleSendingMms(Conversation conv, int typeOfSentMsg) {
	}

	/**
	 * Send the message as either an mms or an sms.
	 */
	public void send(final int typeOfSentMsg) {
		if (tracker == null)
			tracker = GoogleAnalyticsTracker.getInstance();

		if (Log.isLoggable("Mms:transaction", android.util.Log.VERBOSE)) {
			LogTag.debug("send");
		}

		final Conversation conv = mConversation;

		prepareForSave(true /* notify */);

		String msgTxt = TextUtils.isEmpty(mText) ? "" : mText.toString();
		// addressContainsEmailToMms runs before !requiresMms and may itself set
		// RECIPIENTS_REQUIRE_MMS, so the second test sees the updated state; the feature string
		// resource must read exactly "true".
		if (addressContainsEmailToMms(conv, msgTxt) && !requiresMms()
				&& mContext.getResources().getString(R.string.app_sms_to_email_feature).equals("true")) {
			// Make sure we are in a thread.
			conv.ensureThreadId();

			final String msgText = mText.toString();
			final String displayMsgText = mDisplayText == null ? mText.toString() : mDisplayText.toString();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						tracker.trackEvent("WorkingMessage", "Send", "SMS", -1);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fromWhere 1 marks the email path; the text is sent without subject
					// formatting.
					sendSmsWorker(conv, msgText, displayMsgText, 1);
				}
			});
			thread.start();
			// Runs on the calling thread right after the worker starts, using the thread id
			// ensured above.
			RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
		} else if (!requiresMms() && !addressContainsEmailToMms(conv, msgTxt)) {
			final String msgText = mText.toString();
			final String displayMsgText = mDisplayText == null ? mText.toString() : mDisplayText.toString();

			// The IP message keeps the display text without the subject
			final String ipMessageText = displayMsgText;
			String subject = "";

			String sendText = msgText;
			String sendDisplayText = displayMsgText;

			// A subject is folded into both texts using the same format resource, and the subject
			// format is kept separately for IP messages.
			if (!TextUtils.isEmpty(mSubject)) {
				sendText = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject,
						msgText);
				sendDisplayText = String.format(mContext.getString(R.string.message_body_with_subject_format),
						mSubject, displayMsgText);
				subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
			}

			final String finalSubject = subject;
			final String finalSendText = sendText;
			final String finalSendDisplayText = sendDisplayText;

			boolean isIpMessaging = CommonUtils.getInstance(mContext).getSupportIpMessaging();
			if (!isIpMessaging || (isIpMessaging && requiresMms())) {
				// Make sure we are in a thread.
				conv.ensureThreadId();

				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							tracker.trackEvent("WorkingMessage", "Send", "SMS", -1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						sendSmsWorker(conv, finalSendText, finalSendDisplayText, 0);
					}
				});
				thread.start();
				RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
			} else {
				// In a group conversation that is inactive, or active but with at most one
				// recipient, only a pop-up is shown and nothing is sent; the message text depends
				// on whether the group is active.
				if (conv.getGroupId() > 0
						&& (!GroupOperationUtils.isActivGroup(mContext, conv) || conv.getRecipients().size() <= 1)) {
					String msg = (GroupOperationUtils.isActivGroup(mContext, conv)) ? mContext
							.getString(R.string.one_user_in_group) : mContext
							.getString(R.string.this_not_activ_group);
					CommonUtils.getInstance(mContext).showPopup(mContext, msg);

				}

				else {
					// IP sending runs off the calling thread; the worker resolves the local thread
					// id itself.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {

							sendIPSmsWorker(conv, finalSendText, finalSendDisplayText, finalSubject, ipMessageText,
									_serverId, typeOfSentMsg);
						}
					});
					thread.start();

				}

				// Updated in both IP outcomes, including the pop-up case where nothing was sent.
				RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());

			}

		} else {

			// Audio MMS sends without text, so the text is dropped from both the message and the
			// multimedia body; a text-only MMS is marked TEXT_EMAIL and its text moves into the
			// body. getMultimedia returns null in this class, so both steps need a subclass
			// override.
			if (hasAttachment() && mAttachmentType == WorkingMessage.AUDIO && !TextUtils.isEmpty(mText)) {
				mText = null;
				getMultimedia().setBody(null);
			} else if (mAttachmentType == WorkingMessage.TEXT && !TextUtils.isEmpty(mText)) {
				// move the text to display message
				ensureSlideshow();
				updateAttachmentType(WorkingMessage.TEXT_EMAIL);
				getMultimedia().setBody(mText.toString());
			}
			handleSendingMms(conv, typeOfSentMsg);
		}

		// clean up
		mDiscarded = true;

		Log.d(TAG, "need to make popup 0");
	}

	public void sendMessageToGlobalGroups(Uri uri) {

		// Builds the same subject-formatted texts as send(), then sends them as one global group
		// request for the single given URI.
		final String msgText = mText.toString();
		final String displayMsgText = mDisplayText == null ? mText.toString() : mDisplayText.toString();

		String subject = "";
		String ipMessageText = displayMsgText;

		String sendText = msgText;
		String sendDisplayText = displayMsgText;

		// Decide if we need format subject for multi mms
		if (!TextUtils.isEmpty(mSubject)) {
			sendText = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, msgText);
			sendDisplayText = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject,
					displayMsgText);
			subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
		}

		Uri[] uris = { uri };

		Object data = TMSendIPMessageManager.prepareSendingGlobalGroupMessage(sendText, sendDisplayText, _priority,
				mConversation, subject, ipMessageText, mContext, _serverId, uris);

		// 3 - send global group message request
		TMNetworkManager.getInstance().TMGetSendGlobalGroupMessageRequest(mContext, this, data).setID(3);

	}

	/**
	 * A no-op here, so mAttachmentType keeps its value in the base class.
	 */
	void updateAttachmentType(int attachmentType) {
	}

	public void handleBroadcast() {

		// The cast throws ClassCastException unless the conversation is a ConversationBroadcast,
		// and the local thread id must exist before the offset ID is reverted below.
		mConversation.ensureLocalThreadId();
		ConversationBroadcast conv = (ConversationBroadcast) mConversation;
		prepareForSave(true /* notify */);

		boolean hasGlobalGroups = conv.convHasGlobalGroups();

		String msgTxt = mText.toString();
		if (addressContainsEmailToMms(conv, msgTxt) && !requiresMms()
				&& mContext.getResources().getString(R.string.app_sms_to_email_feature).equals("true")) {
			// Make sure we are in a thread.
			conv.ensureThreadId();

			final String displayMsgText = mDisplayText == null ? mText.toString() : mDisplayText.toString();

			Uri.Builder builder;

			// With global groups the record goes to the outbox, since it is still to be sent to
			// those groups; otherwise it goes straight to the sent box.
			if (hasGlobalGroups)
				builder = Telephony.Sms.Outbox.CONTENT_URI.buildUpon();
			else
				builder = Telephony.Sms.Sent.CONTENT_URI.buildUpon();

			CommonUtils.appendIPParameter(builder);
			// Offset
			long threadID = CommonUtils.revertOffsetID(mConversation.getLocalThreadId());

			// Records the message locally with the IP parameter and the reverted local thread id;
			// nothing is sent over the network on this path.
			Telephony.Sms.addIPMessageToUri(mContext, mContentResolver, builder.build(),
					mConversation.getDisplayNames(), displayMsgText, null, System.currentTimeMillis(), true, false,
					threadID, 74, 0, _serverId);
			RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());

		} else if (requiresMms()) {

			// Handle Sending Mms
			handleSendingMms(conv, 0);

		} else {
			final String msgText = mText.toString();
			final String displayMsgText = mDisplayText == null ? mText.toString() : mDisplayText.toString();

			String subject = "";

			String sendText = msgText;
			String sendDisplayText = displayMsgText;

			if (!TextUtils.isEmpty(mSubject)) {
				sendText = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject,
						msgText);
				sendDisplayText = String.format(mContext.getString(R.string.message_body_with_subject_format),
						mSubject, displayMsgText);
				subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
			}

			// Offset
			long threadID = CommonUtils.revertOffsetID(mConversation.getLocalThreadId());

			Uri.Builder builder;

			if (hasGlobalGroups)
				builder = Telephony.Sms.Outbox.CONTENT_URI.buildUpon();
			else
				builder = Telephony.Sms.Sent.CONTENT_URI.buildUpon();

			CommonUtils.appendIPParameter(builder);

			Uri uri = Telephony.Sms.addIPMessageToUri(mContext, mContentResolver, builder.build(),
					mConversation.getDisplayNames(), sendDisplayText, subject, System.currentTimeMillis(), true,
					false, threadID, 74, 0, _serverId);

			RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());

			// Only a positive TTL in IP-only mode registers the last message of the thread for
			// expiry.
			long ttl = ServerSettings.getInstance(mContext).getTTLMs();

			if (ttl > 0 && CommonUtils.getInstance(mContext).onlyIpMessaing()) {

				long messageId = conv.getLastMessageId(requiresMms());

				if (!requiresMms()) {
					// SMS ids are offset, MMS ids are offset and negated, so the two kinds map to
					// different keys.
					messageId = CommonUtils.changeToOffsetID(messageId);
				} else {
					messageId = CommonUtils.changeToOffsetID(messageId) * (-1);
				}
				TTLServiceIP.insertNewMessage(mContext, messageId, mConversation.getThreadId(), ttl);

			}

			if (hasGlobalGroups) {
				// Passes the provider URI just inserted, so the global group request refers to the
				// outbox record.
				sendMessageToGlobalGroups(uri);
			}

		}

		// clean up
		mDiscarded = true;

		Log.d(TAG, "need to make popup 0");
	}

	public void handleSMSBroadcast() {

		// Same shape as handleBroadcast but writes to the native sent box under the conversation's
		// real thread id, with no IP parameter, TTL entry or global group send.
		mConversation.ensureLocalThreadId();
		prepareForSave(true /* notify */);

		String msgTxt = mText.toString();
		if (addressContainsEmailToMms(mConversation, msgTxt) && !requiresMms()
				&& mContext.getResources().getString(R.string.app_sms_to_email_feature).equals("true")) {
			// Make sure we are in a thread.
			mConversation.ensureThreadId();

			final String displayMsgText = mDisplayText == null ? mText.toString() : mDisplayText.toString();

			Uri.Builder builder;

			builder = Telephony.Sms.Sent.CONTENT_URI.buildUpon();

			long threadID = mConversation.getThreadId();

			Telephony.Sms.addMessageToUri(mContext, mContentResolver, builder.build(),
					mConversation.getDisplayNames(), displayMsgText, null, System.currentTimeMillis(), true, false,
					threadID);
			RecipientIdCache.updateNumbers(mConversation.getThreadId(), mConversation.getRecipients());

		} else if (requiresMms()) {

			// Handle Sending Mms
			handleSendingMms(mConversation, 0);

		} else {
			final String msgText = mText.toString();
			final String displayMsgText = mDisplayText == null ? mText.toString() : mDisplayText.toString();

			String subject = "";

			String sendText = msgText;
			String sendDisplayText = displayMsgText;

			if (!TextUtils.isEmpty(mSubject)) {
				sendText = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject,
						msgText);
				sendDisplayText = String.format(mContext.getString(R.string.message_body_with_subject_format),
						mSubject, displayMsgText);
				subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
			}

			long threadID = mConversation.getThreadId();

			Uri.Builder builder;

			builder = Telephony.Sms.Sent.CONTENT_URI.buildUpon();

			Telephony.Sms.addMessageToUri(mContext, mContentResolver, builder.build(),
					mConversation.getDisplayNames(), sendDisplayText, subject, System.currentTimeMillis(), true,
					false, threadID);

			RecipientIdCache.updateNumbers(mConversation.getThreadId(), mConversation.getRecipients());

		}

		// clean up
		mDiscarded = true;

		Log.d(TAG, "need to make popup 0");
	}

	private boolean addressContainsEmailToMms(Conversation conv, String text) {

		// Returns true when the message must go as SMS-to-email or MMS. With an email gateway, any
		// email or alias recipient whose "address text" string needs more than one SMS part
		// switches the message to MMS and returns at once. Example: an address plus text of 170
		// GSM characters needs 2 parts, so params[0] is 2 and RECIPIENTS_REQUIRE_MMS is set.
		// Otherwise the result is whether any recipient is an email address or alias.
		boolean bEmail = true;
		// if both sms (not for ip messaging) to email and mms to email are
		// supported:
		// if the mail is one of the recipients we should continue with sending
		// operation in MMS protocol
		TelephonyManager mTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int type = mTM.getPhoneType();
		if (MmsConfig.getEmailGateway() != null) {
			String[] dests = conv.getRecipients().getNumbers();
			for (String dest : dests) {
				if (Telephony.Mms.isEmailAddress(dest) || MessageUtils.isAlias(dest)) {

					String mtext = dest + " " + text;
					int[] params = SmsMessage.calculateLength(mtext, false);
					// Index 0 of SmsMessage.calculateLength is the number of SMS parts the text
					// needs.
					if (params[0] > 1) {
						bEmail = true;
						// notify is true, so the listener hears the switch to MMS if no bit was
						// set before.
						updateState(RECIPIENTS_REQUIRE_MMS, true, true);

						ensureSlideshow();
						syncTextToSlideshow();
						return bEmail;
					}
				}

			}
		}

		// otherwise we check if we have at least one email in the destination
		bEmail = false;
		String[] dests = conv.getRecipients().getNumbers();
		for (String dest : dests) {
			if (Telephony.Mms.isEmailAddress(dest) || MessageUtils.isAlias(dest)) {
				bEmail = true;
				break;
			}
		}
		return bEmail;
	}

	/**
	 * Runs on a background thread from send(). It re-ensures the thread id because recipients may
	 * have changed, removes the thread's MMS draft (a no-op here), then sends and trims old
	 * messages. Send errors are only logged, and onMessageSent is called either way.
	 */
	private void sendSmsWorker(Conversation conv, String msgText, String displayMsgText, int fromWhere) {
		mStatusListener.onPreMessageSent();
		// Make sure we are still using the correct thread ID for our
		// recipient set.
		long threadId = conv.ensureThreadId();

		String[] dests = conv.getRecipients().getNumbers();

		// Delete the MMS draft of this thread.
		asyncDeleteDraftMmsMessage(threadId);

		MessageSender sender = new SmsMessageSender(mContext, dests, msgText, displayMsgText, threadId, _priority);

		try {
			sender.sendMessage(threadId);

			// Recycle old messages of the thread
			Recycler.getSmsRecycler().deleteOldMessagesByThreadId(mContext, threadId);

		} catch (Exception e) {
			Log.e(TAG, "Failed to send SMS message, threadId=" + threadId, e);
		}
		mStatusListener.onMessageSent();
	}

	/**
	 * Group conversations use a group request with ID 2; other conversations go through
	 * SendHandler, with this object as the callback in both cases. Errors from trimming old
	 * messages are swallowed, and onMessageSent follows once the requests are issued.
	 */
	private void sendIPSmsWorker(Conversation conv, String msgText, String displayMsgText, String subject,
			String sentDisplatMsgText, long serverId, int typeOfSentMsg) {

		Log.d(TAG, "sendIPSmsWorker- ip msg text = " + sentDisplatMsgText);
		mStatusListener.onPreMessageSent();

		String[] dests = conv.getRecipients().getNumbers();

		// IP messages use the local thread id rather than the provider thread id.
		long threadId = conv.ensureLocalThreadId();

		Log.d(TAG, "sendIPSmsWorker- threadId after ensure  = " + threadId);

		Object con = TMSendIPMessageManager.prepareSendingMessage(dests, msgText, displayMsgText, _priority, conv,
				subject, sentDisplatMsgText, mContext, serverId, typeOfSentMsg, CommonUtils.generateUniqueID(), false);

		if (conv.getGroupId() > 0) {
			Log.d(TAG, "sendIPSmsWorker- GET_SEND_GROUP_MESSAGE_REQUEST");
			// 2 - send group message request
			TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(mContext, this, con).setID(2);
		} else {
			Log.d(TAG, "sendIPSmsWorker- IS_ALIVE_REQUEST_ID");
			final SendHandler h = new SendHandler(mContext, (HashMap<Integer, Object>) con, this);
			h.prepareToSendMessage();

		}

		try {

			// Recycle old messages of the thread
			Recycler.getSmsRecycler().deleteOldMessagesByThreadId(mContext, conv.getThreadId());

		} catch (Exception e) {

		}

		mStatusListener.onMessageSent();
	}

	private void sendEmail(final String address, final String emailBody) {
		// Starts an email chooser from a background thread; FLAG_ACTIVITY_NEW_TASK is needed
		// because the context need not be an Activity.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sms received");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

				Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(chooser);

			}
		}).start();

	}

	protected void sendMmsWorker(Conversation conv, Uri mmsUri, PduPersister persister, SlideshowModel slideshow,
			SendReq sendReq, int priority, int typeOfSentMms) {
	}

	/**
	 * Returns false in this class.
	 */
	public boolean confirmAttachmentFilesExistence(Context context) {
		return false;
	}

	/**
	 * Returns the first draft MMS of the thread as a URI and appends its subject, if any, to sb;
	 * returns null when there is none. With IP messaging, the native draft URI is queried with the
	 * IP parameter and the reverted thread id, but the returned URI is built on the IP draft
	 * content URI.
	 */
	private static Uri readDraftMmsMessage(Context context, long threadId, StringBuilder sb) {
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("readDraftMmsMessage tid=%d", threadId);
		}

		ContentResolver cr = context.getContentResolver();
		Uri uri;
		String where;
		Cursor c;
		if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
			uri = UriDeclarationsMsg.TMMms.Draft.CONTENT_URI;
			where = "thread_id = " + CommonUtils.revertOffsetID(threadId);
			c = SqliteWrapper.query(context, cr,
					CommonUtils.appendIPParameter(Telephony.Mms.Draft.CONTENT_URI), MMS_DRAFT_PROJECTION,
					where, null, null);
		} else {
			uri = Telephony.Mms.Draft.CONTENT_URI;
			where = "thread_id = " + threadId;
			c = SqliteWrapper.query(context, cr, Telephony.Mms.Draft.CONTENT_URI, MMS_DRAFT_PROJECTION,
					where, null, null);
		}

		try {
			if (c.moveToFirst()) {
				// Only the first matching row is used even when several drafts exist.
				uri = ContentUris.withAppendedId(uri, c.getLong(MMS_ID_INDEX));

				// Get the subject. There may not be one.
				String subject = c.getString(MMS_SUBJECT_INDEX);
				if (subject != null) {
					sb.append(subject);
				}
				return uri;
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * Builds an MMS request addressed to the conversation's numbers, with an optional subject and
	 * the current time in seconds, for example 12,345 ms giving 12.
	 */
	public static SendReq makeSendReq(Conversation conv, CharSequence subject) {
		String[] dests = conv.getRecipients().getNumbers(true);

		// CDMA phones get the numbers without the plus prefix
		TelephonyManager mTM = (TelephonyManager) conv.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// On CDMA phones a leading plus is stripped from each number before encoding.
		if (mTM.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			dests = MessageUtils.removePlusPrefix(dests);
		}

		SendReq req = new SendReq();
		EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(dests);
		// When no numbers encode, the request is left without a "to" field.
		if (encodedNumbers != null) {
			req.setTo(encodedNumbers);
		}

		if (!TextUtils.isEmpty(subject)) {
			req.setSubject(new EncodedStringValue(subject.toString()));
		}

		req.setDate(System.currentTimeMillis() / 1000L);

		return req;
	}

	/**
	 * Does nothing for thread ids of zero or below. Inserts a type-3 row that SMS_DRAFT_WHERE
	 * later finds, storing the reverted thread id; with IP messaging the IP parameter is added,
	 * otherwise the thread's MMS draft is also removed so only one kind of draft remains.
	 */
	private void updateDraftSmsMessage(long threadId, String contents) {
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("updateDraftSmsMessage tid=%d, contents=\"%s\"", threadId, contents);
		}

		boolean supportIpMessaging = CommonUtils.getInstance(mContext).getSupportIpMessaging();
		if (threadId > 0) {
			ContentValues values = new ContentValues(3);
			values.put("thread_id", CommonUtils.revertOffsetID(threadId));
			values.put("body", contents);
			values.put("type", 3);
			Uri.Builder builder = Telephony.Sms.CONTENT_URI.buildUpon();

			if (supportIpMessaging) {
				CommonUtils.appendIPParameter(builder);
			}

			SqliteWrapper.insert(mContext, mContentResolver, builder.build(), values);
			if (!supportIpMessaging) {
				asyncDeleteDraftMmsMessage(threadId);
			}
		}
	}

	/**
	 * The base MMS draft save only clears the SMS draft, so a thread does not keep both kinds; the
	 * sync variant below does the same.
	 */
	protected void asyncUpdateDraftMmsMessage(Conversation conv) {
		asyncDeleteDraftSmsMessage(conv);
	}

	protected void updateDraftMmsMessage(Conversation conv) {
		asyncDeleteDraftSmsMessage(conv);
	}

	/**
	 * Returns "" for thread ids of zero or below or when no draft exists. After reading, a
	 * background thread deletes the thread's draft rows and, if the conversation then has no
	 * messages, clears its thread id and broadcasts a refresh.
	 */
	private static String readDraftSmsMessage(final Context context, long threadId, final Conversation conv) {

		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("readDraftSmsMessage tid=%d", threadId);
		}

		final ContentResolver cr = context.getContentResolver();

		String body = "";

		// If it's an invalid thread, don't bother.
		if (threadId <= 0) {
			return body;
		}

		final Uri thread_uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
		Cursor c = SqliteWrapper.query(context, cr, thread_uri, SMS_BODY_PROJECTION, SMS_DRAFT_WHERE, null, null);

		try {
			if (c.moveToFirst()) {
				// Get the message body.
				body = c.getString(SMS_BODY_INDEX);
			}
		} finally {
			c.close();
		}

		// Now that we've loaded the draft, all traces of it need to be removed.
		// run the content provider in another thread!
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locks on the context, as asyncUpdateDraftSmsMessage does with mContext, so the
				// two serialize when they share the same context object.
				synchronized (context) {
					SqliteWrapper.delete(context, cr, thread_uri, SMS_DRAFT_WHERE, null);
					if (conv.getMessageCount() == 0) {
						conv.clearThreadId();
						sendBroadcastIntent(context);
					}
				}
			}
		}).start();

		return body;
	}

	/**
	 * Asks listeners of the background-event action to refresh the conversation list.
	 */
	private static void sendBroadcastIntent(Context context) {
		Intent updateIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
		updateIntent.putExtra("EXTRA", IActivity.REFRESH_CONV);
		context.sendBroadcast(updateIntent);

	}

	/**
	 * Resolves the thread id inside the background thread (local id for IP messaging, provider id
	 * otherwise), flags the draft, then writes it; the lock keeps it from overlapping the draft
	 * deletion in readDraftSmsMessage.
	 */
	private void asyncUpdateDraftSmsMessage(final Conversation conv, final String contents) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mContext) {
					long threadId = 0L;
					if (CommonUtils.getInstance(mContext).getSupportIpMessaging()) {
						threadId = conv.ensureLocalThreadId();
					} else {
						threadId = conv.ensureThreadId();
					}
					conv.setDraftState(true);
					updateDraftSmsMessage(threadId, contents);

				}
			}
		}).start();

	}

	/**
	 * Fire-and-forget deletion with no lock, so it is not ordered against the other draft threads.
	 */
	protected void asyncDelete(final Uri uri, final String selection, final String[] selectionArgs) {
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			LogTag.debug("asyncDelete %s where %s", uri, selection);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				SqliteWrapper.delete(mContext, mContentResolver, uri, selection, selectionArgs);

			}
		}).start();

	}

	/**
	 * Uses the local thread id with IP messaging; ids of zero or below mean no thread, so nothing
	 * is deleted.
	 */
	protected void asyncDeleteDraftSmsMessage(Conversation conv) {
		long threadId = 0L;
		if (CommonUtils.getInstance(mContext).getSupportIpMessaging()) {
			threadId = conv.getLocalThreadId();
		} else {
			threadId = conv.getThreadId();
		}

		if (threadId > 0) {
			asyncDelete(ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
					SMS_DRAFT_WHERE, null);
		}
	}

	/**
	 * Synchronous form of asyncDeleteDraftSmsMessage that takes the thread id directly.
	 */
	protected void deleteDraftSmsMessage(long threadId) {
		SqliteWrapper.delete(mContext, mContentResolver,
				ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId), SMS_DRAFT_WHERE, null);
	}

	protected void asyncDeleteDraftMmsMessage(long threadId) {

	}

	// ///////////////////// IP Messaging - setPriority, getPriority,
	// getAttachmentType

	public void setPriority(int priority) {
		_priority = priority;
	}

	public int getPriority() {
		return _priority;
	}

	/**
	 * Maps a MIME type to an attachment constant by its top-level part, and for "text" and
	 * "application" by its subtype. Examples: "image/png" gives IMAGE, "text/x-vcard" gives VCARD
	 * because the subtype contains "vcard", "text/plain" gives TEXT_FILE, and an unknown top level
	 * stays TEXT. Non-empty input must contain '/', since substring(0, -1) throws otherwise.
	 */
	public static int getAttachmentType(String contentTpe) {
		int type = TEXT;
		if (!StringUtils.isEmpty(contentTpe)) {
			String dir = contentTpe.substring(0, contentTpe.lastIndexOf('/'));
			if (dir.equalsIgnoreCase("image")) {
				type = IMAGE;
			} else if (dir.equalsIgnoreCase("video")) {
				type = VIDEO;
			} else if (dir.equalsIgnoreCase("audio")) {
				type = AUDIO;
			} else if (dir.equalsIgnoreCase("text")) {
				contentTpe = contentTpe.substring(contentTpe.lastIndexOf('/') + 1);
				if (contentTpe.toLowerCase().contains("vcard")) {
					type = VCARD;
				} else if (contentTpe.equalsIgnoreCase("vcal")) {
					type = VCAL;
				} else
					type = TEXT_FILE;
			} else if (dir.equalsIgnoreCase("application")) {

				if (contentTpe.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
						|| contentTpe.equalsIgnoreCase("application/msword")) {
					type = DOC_FILE;
				}

				else if (contentTpe.equalsIgnoreCase("application/excel")
						|| contentTpe.equalsIgnoreCase("application/vnd.ms-excel")
						|| contentTpe.equalsIgnoreCase("application/x-excel")
						|| contentTpe.equalsIgnoreCase("application/x-msexcel")
						|| contentTpe.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")

				) {
					type = EXCEL_FILE;
				}

				else if (contentTpe.equalsIgnoreCase("application/mspowerpoint")
						|| contentTpe.equalsIgnoreCase("application/powerpoint")
						|| contentTpe.equalsIgnoreCase("application/vnd.ms-powerpoint")
						|| contentTpe.equalsIgnoreCase("application/x-mspowerpoint")
						|| contentTpe.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
					type = PPT_FILE;
				}

				else if (contentTpe.equalsIgnoreCase("application/pdf")) {
					type = PDF_FILE;
				}

				else {
					type = APPLICATION;
				}

			}

		}
		return type;
	}

	/**
	 * Returns -1 in this class; getIntAttachmentType returns the stored field instead.
	 */
	public int getAttachmentType() {
		return -1;

	}

	public Presenter present(Presenter presenter, SlideViewInterface disp) {
		return null;
	}

	// ///////// callback interface implementation
	@Override
	public void onSuccess(TMRequest request, Object res) {

		// Any completed request triggers an observer event so views can refresh.
		CommonUtils.sendObserverEvent(mContext);

	}

	/**
	 * Retries the failed request later when there is no connection, otherwise
	 * handles the message as failed or moves it to the native messages.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onFailure(TMRequest request, Object res) {

		// Request ID 1 is the send check, 2 a group send and 3 a global group send. With no Wi-Fi
		// or 3G connection the message is marked for retry with its request code and a job is
		// scheduled; with a connection it is handled as failed. For ID 1 outside IP-only mode, the
		// message is instead moved to native messaging.
		HashMap<Integer, Object> data = (HashMap<Integer, Object>) CommonUtils.uncheckedCast(res);

		CommonUtils.sendObserverEvent(mContext);

		// 1 - is alive request, 2 - send group message request, 3 - send
		// global group message request
		if (request.getID() == 1) {

			if (CommonUtils.getInstance(mContext).onlyIpMessaing()) {
				if (!CommonUtils.isWifiOr3GConnection(mContext)) {

					TMRequestRetrier.signTheMsg(data, mContext, 1);
					NetworkService.scheduleJob(mContext);

				} else {
					TMSendIPMessageManager.handleFailedToSend(mContext, data);
				}

			} else {

				// An entry under key 15 routes the message through the multimedia move; otherwise
				// it is moved as an SMS.
				if (data.get(15) != null) {

					TMSendIPMessageManager.moveIpMultiMediaToNative(mContext, data, false);

				} else {
					TMSendIPMessageManager.moveIpSmsToNative(mContext, data);
				}
			}

		} else if (request.getID() == 2 || request.getID() == 3) {

			if (!CommonUtils.isWifiOr3GConnection(mContext)) {
				// The stored retry code equals the request ID, 2 or 3.
				int reqID = 0;
				if (request.getID() == 2) {
					reqID = 2;
				} else
					reqID = 3;

				TMRequestRetrier.signTheMsg(data, mContext, reqID);
				NetworkService.scheduleJob(mContext);

			} else {
				TMSendIPMessageManager.handleFailedToSend(mContext, data);
			}

		}

	}

	/**
	 * A no-op in this class, so _serverId is unchanged by this call.
	 */
	public void setServerId(long serverIDForConv) {
	}

	public void setHasMultipleRecipients(Conversation conv, boolean notify) {
		// Only ever sets the bit; a conversation that stops being an MMS group does not clear it
		// here.
		if (conv.isMMSGroupConv()) {
			updateState(MULTIPLE_RECIPIENTS, true, notify);
		}
	}

	/**
	 * Returns whether any MMS state flag is set
	 * 
	 * @return Returns true if the message has MMS content to save else false
	 */
	private boolean hasMmsContentToSave() {
		// Same test as requiresMms: any set bit counts, including FORCE_MMS alone.
		return mMmsState != 0;
	}

	public int getIntAttachmentType() {
		return mAttachmentType;
	}
}
