/*
 * Supplies shared message-list actions to its subclasses: forwarding SMS and MMS items, locking
 * and unlocking them, copying their text, and acting on links found in a message body. Links are
 * found with Linkify, split by scheme into a URI_TYPES value plus an address, and offered in an
 * action dialog. The chosen action is dispatched to intents for browsing, adding a contact, email,
 * SMS, an in-app conversation or a call. Forwarding either asks the subclass to show a recipient
 * picker through showFirstDialog or opens ForwardMessageActivity at once. Subclasses implement
 * showFirstDialog and may override the afterMessageLocked and exitEditMode hooks.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ExceedMessageSizeException;
import com.UnsupportContentTypeException;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMessageItem;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pdu.EncodedStringValue;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MessageListActionsActivity extends ActivityBase{

    /**
     * Kinds of link that parseUri can return: mailto gives EMAIL, tel gives PHONE, http gives URL
     * and https gives URLS. showSecondDialog treats any value not matched earlier, including
     * PHONE, as a phone-style link.
     */
    protected enum URI_TYPES {EMAIL, PHONE, URL, URLS, OTHER}
    /**
     * Cleared by forward before a forward starts; the subclass reads it.
     */
    protected boolean _needToSaveDraft;
    /**
     * Set to true on the background thread in lockMessage just before the provider update; nothing
     * in this class resets it.
     */
    protected boolean _afterLock;
    private static final String TAG = "MessageListActionsActivity";

    
	  /**
	   * Entries of the link action dialog. Each one holds a numeric id, an English label, an icon
	   * drawable (-1 for CANCEL, which is drawn without an icon) and the string resource that the
	   * dialog actually shows. OPENS and ADD_TO_CONTACT_S are the https twins of OPEN and
	   * ADD_TO_CONTACT, and handleClickItem passes ssl=true for them.
	   */
	  public enum ACTIONS {
		    ADD_TO_CONTACT(0, "Add to contacts", R.drawable.contact, R.string.add_to_contacts), 
		    OPEN(1, "Open", R.drawable.site, R.string.open), 
		    SEND_EMAIL(2, "Send Email", R.drawable.to_mail, R.string.send_email), 
		    SEND_MESSAGE(3, "Send message", R.drawable.bubble, R.string.send_message), 
		    CALL(4, "Call", R.drawable.call, R.string.do_call), 
		    CANCEL(5, "Cancel", -1, R.string.cancel),
		    OPENS(6, "Open", R.drawable.site, R.string.open),
		    ADD_TO_CONTACT_S(7, "Add to contacts", R.drawable.contact, R.string.add_to_contacts);
		    
		    
		    private final int id;
		    private final String explain;
		    private final int res;
		    private final int explainResId;
		    
		    ACTIONS(int id, String explain, int res, int strId) {
		        this.id = id; 
		        this.explain = explain;
		        this.res = res;
		        this.explainResId = strId;
		    }
		    
		    public int getId() {return id;}
		    public String getExplain() {return explain;}
		    public int getRes() {return res;}
		    public int getExplainResId() {return explainResId;}
		}
    
	 
	  /**
	   * Called with true by forwardMessageMethod when a non-MMS item has usable forward targets,
	   * so the subclass can offer a choice of recipient before forward is called.
	   */
	  public abstract void showFirstDialog(boolean isMmsSelected);
	  
	  
    /**
     * An MMS item, or a text item with no qualifying callback number or link, is forwarded at once
     * with no preset address; otherwise the subclass shows its chooser first.
     */
    protected void forwardMessageMethod(MessageItem msgItem) {

        if (!msgItem.isMms() && isForwardMenuEnable(msgItem)) {
            showFirstDialog(true);
        } else {
            forward(null, msgItem);
        }

    }
    
    /**
     * An empty uri, or the new-recipient placeholder that editListToForwad puts first in the list,
     * becomes null, so forwardMessage sets no sms_address and the user picks the recipient.
     */
    protected void forward(String uri, MessageItem msgItem) {
        _needToSaveDraft = false;

        if (TextUtils.isEmpty(uri) || uri.equalsIgnoreCase(getString(R.string.new_recepient))){
            uri = null;
        }

        forwardMessage(msgItem, uri, this);
    }


    /**
     * @param msgItem
     * @return true if Forward menu item should be enabled. False otherwise
     */
    private boolean isForwardMenuEnable(MessageItem msgItem){
        // True when the message has a callback number or at least one link. In IP-only mode this
        // is narrowed: the callback number must be a TM number, or some tel: link must hold one.
        // Example: IP-only mode, no callback number and a body with a link to a non-TM phone gives
        // false.
        boolean rc;
        boolean other_messaging = CommonUtils.getInstance(this).onlyIpMessaing();
        String number = getCallbackNumber(msgItem);
        ArrayList<String> uris = getUris(msgItem);
        if (!TextUtils.isEmpty(number) || uris.size() != 0) {
            if (other_messaging) {
                if (!TextUtils.isEmpty(number) && CommonUtils.isTmNumber(this, number)) {
                    rc = true;
                } else {
                    rc = false;
                    // cutPrefix empties the uris list; that is harmless because this list is local
                    // to the method.
                    ArrayList<Pair<URI_TYPES, String>> rs = cutPrefix(uris);
                        for (Pair<URI_TYPES, String> pair : rs) {
                            if (pair.first == URI_TYPES.PHONE && 
                                CommonUtils.isTmNumber(this, pair.second)) {
                                    rc = true;
                                    break;
                            }
                        }
                }
            } else {
                // Always true here, because the outer condition already required a number or a
                // link.
                if (uris.size() > 0 || !TextUtils.isEmpty(number)) {
                    rc = true;
                } else {
                    rc = false;
                }
            }
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * Split messages are made of several stored messages, so each part id is tried in order until
     * CallbackStorage returns a non-null number. Other items are looked up by id plus timestamp.
     * Returns null when nothing is found, including when the list of split ids is empty.
     */
    private String getCallbackNumber(MessageItem msgItem) {
        String number;
        int i=0;
        if (msgItem instanceof SplitMessageItem) {
            ArrayList<Long> msg_ids = new ArrayList<Long>(((SplitMessageItem)msgItem).getMessagesId());
            number = null;
            while (number==null && i < msg_ids.size()){
                number = CallbackStorage.getCallbackNumberByMsgId(msg_ids.get(i).longValue(), this).first;
                i++;
            }
        } else {
            number = CallbackStorage.getCallbackNumberByMsgIdAndTS(msgItem.getMessageId(), msgItem.getTimeStamp(), this);
        }
        return number;
	}

    /**
     * createIntent with thread 0 gives an ACTION_VIEW intent, and setClassName at the end replaces
     * its component, so ForwardMessageActivity always opens. For MMS a draft copy must be stored
     * first; if that fails a toast is shown and nothing opens.
     */
    protected static void forwardMessage(MessageItem msgItem, String address, Context con) {

        Intent intent = createIntent(con, 0);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);

        Uri uri = null;
        if (msgItem.mType.equals("sms") || msgItem.mType.equals("split")) {
            String subject = con.getString(R.string.forward_prefix);
            // Example: a forward prefix of "Fwd:" and a body of "hi" give "\nFwd: hi". With auto
            // signature on and a signature of "S" the result becomes "\nS\nFwd: hi".
            String body = "\n" + subject + " " + msgItem.mBody;
            		body = addAutoSignatureOnMenuCommand(new StringBuffer(body), con);
            intent.putExtra("sms_body", body);
        	
            // This compares against menu_forward_to_new_address, a different string resource from
            // the new_recepient placeholder that forward clears.
            if (address != null && !address.equals(con.getString(R.string.menu_forward_to_new_address))) {
                intent.putExtra("sms_address", address);
            }
        } else {
       		String subject =con.getString(R.string.forward_prefix);
            // The MMS subject is the forward prefix followed directly by the original subject,
            // with no space between; a null subject leaves only the prefix.
            if (msgItem.mSubject != null) {
                subject += msgItem.mSubject;
            }

            // Add `FWD:` to the forwarded message body
            String body = "FWD:\n" + (TextUtils.isEmpty(msgItem.mBody) ? "" : msgItem.mBody);
            intent.putExtra("sms_body", body);

            if (address != null && !address.equals(con.getString(R.string.menu_forward_to_new_address))) {
                intent.putExtra("sms_address", address);
            }

            // IP messaging builds the draft through IPMultimedia. Otherwise the slideshow is
            // copied into a SendReq and persisted into the MMS draft box. Both branches yield the
            // draft uri that is passed on as msg_uri.
            if (CommonUtils.getInstance(con).getSupportIpMessaging()) {
                try {
                    uri = IPMultimedia.createNewDraftFromMsgItem(con, msgItem, address, subject);
                } catch (UnsupportContentTypeException e) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, e);
                    CommonUtils.makeToast(con, null, R.string.cannot_save_message);
                    return;
                } catch (ExceedMessageSizeException emse) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, emse);
                    CommonUtils.makeToast(con, null, R.string.cannot_save_message);
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, e);
                    CommonUtils.makeToast(con, null, R.string.cannot_save_message);
                    return;
                }

            } else {
                try{
                    SendReq sendReq = new SendReq();
                    sendReq.setSubject(new EncodedStringValue(subject));
                    sendReq.setBody(msgItem.mSlideshow.makeCopy(con));
                    PduPersister persister = PduPersister.getPduPersister(con);
                    uri = persister.persist(sendReq,
                            Telephony.Mms.Draft.CONTENT_URI);
                } catch (MmsException e) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, e);
                    CommonUtils.makeToast(con, null, R.string.cannot_save_message);
                    return;
                }
            }

            intent.putExtra("msg_uri", uri);
        }
        intent.setClassName(con, "com.tm.mms.TeleMessageClientApp.ui.ForwardMessageActivity");
        con.startActivity(intent);
    }

    /**
     * A positive thread id opens that conversation through its uri. Zero or a negative id targets
     * ComposeMessageActivity explicitly with no data.
     */
    protected static Intent createIntent(Context context, long threadId) {
        Log.d(TAG,"createIntent(Context context, long threadId)");
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (threadId > 0) {
            intent.setData(Conversation.getUri(threadId));
        } else {
            intent.setComponent(new ComponentName(context, ComposeMessageActivity.class));
        }

        return intent;
    }
    
	  /**
	   * Puts "\n" plus the saved signature in front of the text when the auto-signature preference
	   * is on, and changes the given buffer in place. If the preference is on but no signature is
	   * saved, the default "" still adds a leading newline.
	   */
	  protected static String addAutoSignatureOnMenuCommand(StringBuffer text, Context context) {
		  boolean auto = PrefManager.getBooleanPref(context, R.string.pref_auto_signature_key, false);
		  if (auto) {
			  String signature= PrefManager.getStringPref(context, R.string.pref_add_signature_key, "");
			  text.insert(0,"\n" + signature);
		  }
		  return text.toString();
		    
	  }
	  /**
	   * The in-memory flag changes at once, while the provider write runs on a background thread
	   * so the caller is not blocked. Type "sms" uses the SMS provider and every other type,
	   * including "split", uses the MMS provider. IP MMS messages also get the IP parameter added
	   * to the uri.
	   */
	  protected void lockMessage(MessageItem msgItem, boolean locked) {
	        msgItem.mLocked = locked;
	        // lock on or off
	        Uri uri;
	        if ("sms".equals(msgItem.mType)) {
	            uri = Telephony.Sms.CONTENT_URI;
	        } else {
	            uri = Telephony.Mms.CONTENT_URI;
	        }
	        final Uri uri1 = (msgItem.isIPMessage() && msgItem.isMms()) ?
	                CommonUtils.appendIPParameter(ContentUris.withAppendedId(uri, msgItem.mMsgId)) : 
	                ContentUris.withAppendedId(uri, msgItem.mMsgId);
	        final ContentValues values =  new ContentValues(1);
	        // The provider stores locked as an integer, 1 or 0.
	        values.put("locked", locked ? 1 : 0);
	        new Thread(new Runnable() {
				@Override
				public void run() {
					_afterLock = true;
			        SqliteWrapper.update(MessageListActionsActivity.this, getContentResolver(),
			                                uri1, values, null, null);
			        
			        // afterMessageLocked runs on yet another new thread once the update returns,
			        // so overrides must not touch views directly.
			        new Thread(new Runnable() {
						@Override
						public void run() {
							 MessageListActionsActivity.this.afterMessageLocked();
						}
					}).start();
				}
	        	
	        }).start();
	    }

	    /**
	     * Hook that runs after the lock update has been written; it does nothing unless a subclass
	     * overrides it.
	     */
	    protected void afterMessageLocked(){};
	    
	    /**
	     * A null item is ignored, and in that case no toast is shown either.
	     */
	    protected void copyTextMessage(MessageItem msgItem) {
	    	if (msgItem != null) {
	    		copyToClipboard(msgItem.getmBody());
	    		CommonUtils.makeToast(getBaseContext(), null, R.string.copied);
	    	}
	    }
	    
	    @SuppressWarnings("deprecation")
		protected void copyToClipboard(String str) {
	        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	        clip.setText(str);
	    }
	    
	    protected ArrayList<String> getUris(MessageItem msgItem) {
	        String mBody = msgItem.mBody;
	        // The "" + concatenation turns a null body into the literal text "null" instead of
	        // throwing. Linkify.ALL marks web addresses, email addresses, phone numbers and map
	        // addresses.
	        final SpannableString msg = new SpannableString("" + mBody);
	        Linkify.addLinks(msg, Linkify.ALL);
	        
	        URLSpan[] spans = msg.getSpans(0, msg.length(), URLSpan.class);
	        return MessageUtils.extractUris(spans);
	    }
	    
	  
	    /**
	     * Changes the list in place. A PHONE pair holding the new-recipient label goes in at index
	     * 0, and forward later maps that label to null. http (URL) entries are dropped, and in
	     * IP-only mode email entries are dropped too; https (URLS) entries stay.
	     */
	    protected void editListToForwad(ArrayList<Pair<URI_TYPES, String>> rs) {
	        rs.add(0, new Pair<URI_TYPES, String>(URI_TYPES.PHONE, getString(R.string.new_recepient)));
	        for (Iterator<Pair<URI_TYPES, String>> it = rs.iterator(); it.hasNext();){
	            Pair<URI_TYPES, String> pair = it.next();
	            if (pair.first == URI_TYPES.URL) it.remove();
	            if (pair.first == URI_TYPES.EMAIL && CommonUtils.getInstance(this).onlyIpMessaing()) {
	                it.remove(); // Don't send sms or mail
	            }
	        }


	    }


	    /**
	     * Drains the given list, so the caller's list is empty afterwards. Each value is kept
	     * once, in order of first appearance, and values parseUri rejects are skipped. Example:
	     * ["tel:1", "mailto:a@b", "tel:1"] gives [(PHONE, "1"), (EMAIL, "a@b")].
	     */
	    protected ArrayList<Pair<URI_TYPES, String>> cutPrefix(ArrayList<String> uris){
	        ArrayList<Pair<URI_TYPES, String>> rs = new ArrayList<Pair<URI_TYPES, String>>();
	        
	        while (uris.size() > 0){
	            Log.d(TAG, "adding" + uris.get(0));
	            String next = uris.remove(0);
	            while (uris.contains(next))uris.remove(next);
	            Pair<URI_TYPES, String> p = parseUri(next); 
	            if (p != null){
	                rs.add(p);
	            }
	        }
	        return rs;	        
	    }
	    
	    protected Pair<URI_TYPES, String> parseUri(String next){
	        String trim = null;
	        Pair<URI_TYPES, String> rc = null;
	       
	        //separate link prefix from it address
	        int indexOf = next.indexOf(":");
	        if (indexOf >= 0){
	            trim = next.substring(0, indexOf);
	            next = next.substring(indexOf+1);
	        }

	        if ("mailto".equalsIgnoreCase(trim)){
	            rc = new Pair<URI_TYPES, String>(URI_TYPES.EMAIL, next);
	        }
	        else if ("tel".equalsIgnoreCase(trim)) {
	            rc = new Pair<URI_TYPES, String>(URI_TYPES.PHONE, next);
	        }
	        else if ("http".equalsIgnoreCase(trim)) {
	            next = next.substring(2);
	            rc = new Pair<URI_TYPES, String>(URI_TYPES.URL, next);
	        }
	        else if ("https".equalsIgnoreCase(trim)) {
	            next = next.substring(2);
	            rc = new Pair<URI_TYPES, String>(URI_TYPES.URLS, next);
	        }

	        return rc; 
	    }
	    
	    
	    /**
	     * Links whose scheme parseUri does not know are ignored without any message.
	     */
	    public void handleLinkClick(String link) {
	        Pair<URI_TYPES, String> pair =  parseUri(link);
	        if (pair != null )showSecondDialog(pair.first,pair.second);
	    }
	  
	    
	    /**
	     * CANCEL is never passed here, because the dialog filters it out.
	     */
	    protected void handleClickItem(ACTIONS action, String link){

	        if (action == ACTIONS.OPEN){
	            openUrl(link, false);
	        } else if (action == ACTIONS.OPENS){
	            openUrl(link, true);
	        } else if (action == ACTIONS.CALL){
	            makeCall(link);
	        } else if ( action == ACTIONS.SEND_MESSAGE) {
	            // In IP-only mode a number outside TM cannot be reached in-app, so the system SMS
	            // chooser is used instead.
	            if (CommonUtils.getInstance(this).onlyIpMessaing() && !CommonUtils.isTmNumber(this, link)){
	                sendByOtherApp(link);	//use another app instead of chat window!
	            } else {
	                sendToOtherContact(link);
	            }
	        } else if (action == ACTIONS.SEND_EMAIL){
	    
	            // Outside IP-only mode an email address is opened as an in-app conversation; in
	            // IP-only mode an external mail app is used.
	            if (!CommonUtils.getInstance(this).onlyIpMessaing()) {
	                sendToOtherContact(link);
	            } else {
	                sendMailByIntent(link);
	            }
	    
	        } else if (action == ACTIONS.ADD_TO_CONTACT || action == ACTIONS.ADD_TO_CONTACT_S){
	    
	            addToContact(link, action==ACTIONS.ADD_TO_CONTACT_S);
	        }
	    }
	    
	    
	    

	    protected void addToContact(String link, boolean ssl) {
	        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
	    
	        if (Telephony.Mms.isEmailAddress(link)){
	            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, link);
	        } else if (Telephony.Mms.isPhoneNumber(link)){
	            intent.putExtra(ContactsContract.Intents.Insert.PHONE, link);
	        } else {
	            ArrayList<ContentValues> values = new ArrayList<ContentValues>(); 
	            ContentValues value = new ContentValues();
	            value.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
	            String href = link;
	            if (!link.startsWith("https://") && !link.startsWith("http://")) href = (ssl?"https://":"http://") + link;
	            value.put(ContactsContract.CommonDataKinds.Website.URL, href);
	            value.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
	            values.add(value);
	            intent.putExtra(ContactsContract.Intents.Insert.DATA, values);
	        }
	        this.startActivity(intent);
	    }
	    
	    /**
	     * Opens a chooser of apps that handle smsto: with an empty body. The chooser has no title
	     * and uses the same request code, 10, as sendMailByIntent.
	     */
	    protected void sendByOtherApp(String link) {
	        Uri uri = Uri.parse("smsto:" + link);
	        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
	        it.putExtra("sms_body", "");
	        startActivityForResult(Intent.createChooser(it, null), 10);
	    }
	    
	    
	    protected void sendMailByIntent(String link){
	        Uri uri = Uri.parse("mailto:" + link);
	        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
	        it.putExtra(Intent.EXTRA_EMAIL, new String[]{link});
	        startActivityForResult(Intent.createChooser(it, null), 10);
	    }
	    
	    
	    /**
	     * Adds back the scheme that parseUri removed, choosing https when ssl is set, unless the
	     * link already starts with one.
	     */
	    protected void openUrl(String link, boolean ssl) {
	    
	        String href = link;
	        if (!href.startsWith("https://") && !href.startsWith("http://")) href = (ssl?"https://":"http://") + link;
	    
	        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
	        this.startActivity(openUrlIntent);
	    }
	    
	    protected void makeCall(String link) {
	        WebRtcHelper.startColling(this, link);
	    }
	    
	    protected void sendToOtherContact(String link) {
	        // The third argument is true, and the conversation returned here is used as non-null
	        // below.
	        Conversation conv = Conversation.getConversation(this, link, true);
	    
	        //send dummy message so it will be possible to open conversation
	        if (conv.getMessageCount() == 0) {
	            // The placeholder is written to the sent box with the IP parameter, the server
	            // time and the thread id converted by revertOffsetID.
	            Uri.Builder buid = Uri.parse("content://sms/sent").buildUpon();
	            CommonUtils.appendIPParameter(buid);
	            long id = CommonUtils.revertOffsetID(conv.getLocalThreadId());
	            String body = getString(R.string.new_chat);
	            long date = ServerTimeManager.get(this).getAsyncServerTime();
	    
	            Telephony.Sms.addIPMessageToUri(TeleMessageAppBase.getTeleMessageAppContext(),
	                                  TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), 
	                                  buid.build(), conv.getDisplayNames(), body, null, date, 
	                                  true, false, id, 73, 
	                                  0, 0L);
	            // The cached conversation is dropped and loaded again so that its state includes
	            // the message just inserted.
	            conv.removeFromCache();
	        	Conversation.get(this, id, true);
	        }
	    
	        // The thread id is positive here, so the intent carries the conversation uri.
	        // setClassName then sends it to ForwardMessageActivity with the first recipient's
	        // number as sms_address.
	        Intent intent = createIntent(this, conv.getLocalThreadId());
	        intent.putExtra("exit_on_sent", true);
	        intent.putExtra("forwarded_message", true);
	        intent.putExtra("sms_address", conv.getRecipients().get(0).getNumber());
	        intent.setClassName(this, "com.tm.mms.TeleMessageClientApp.ui.ForwardMessageActivity");
	        this.startActivity(intent);
	    }


	    /**
	     * Actions depend on the link type: web links get add-to-contact and open (the https
	     * variants for URLS), email gets add-to-contact and send email, and any other type gets
	     * add-to-contact, send message only if the flavor allows forwarding, and call. Cancel
	     * always comes last, and the link is the dialog title.
	     */
	    protected void showSecondDialog(URI_TYPES type, String link) {
	        final List<ACTIONS> actions = new ArrayList<ACTIONS>();
	        final String link_uri = new String(link);
	        if (type == URI_TYPES.URL){
	            actions.add(ACTIONS.ADD_TO_CONTACT);
	            actions.add(ACTIONS.OPEN);
	        } else if (type == URI_TYPES.URLS){
	            actions.add(ACTIONS.ADD_TO_CONTACT_S);
	            actions.add(ACTIONS.OPENS);
	        } else if (type == URI_TYPES.EMAIL ) {
	            actions.add(ACTIONS.ADD_TO_CONTACT);
	            actions.add(ACTIONS.SEND_EMAIL);
	        }
	        else {
	            actions.add(ACTIONS.ADD_TO_CONTACT);
	            if (FlavorConfig.instance().isAllowForward()) actions.add(ACTIONS.SEND_MESSAGE);
	            actions.add(ACTIONS.CALL);
	        }
	        actions.add(ACTIONS.CANCEL);	//add Cancel action
	        
	        
	     
	         ListAdapter adapter = new ArrayAdapter<ACTIONS>(this, R.layout.select_uri_item, actions){
	    
	        // One holder field serves the whole adapter and is reassigned on each getView call;
	        // the per-row holder lives in the row view's tag.
	        ViewHolder holder;
	            
	        class ViewHolder{
	                TextView text;
	                ImageView image;
	                RelativeLayout expose;
	                RelativeLayout hide;
	                ACTIONS action;
	                String str;
	        }   
	               
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	                LayoutInflater inflater = (LayoutInflater)MessageListActionsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                // A new row is inflated and its child views found only once; a recycled row
	                // gets its holder back from the tag.
	                if (convertView == null) {
	                    convertView = inflater.inflate(R.layout.select_uri_item, null); 
	                    holder = new ViewHolder();
	                    holder.text = (TextView) convertView.findViewById(R.id.action);
	                    holder.image = (ImageView) convertView.findViewById(R.id.image);
	                    holder.expose = (RelativeLayout) convertView.findViewById(R.id.phase2);
	                    holder.hide = (RelativeLayout) convertView.findViewById(R.id.phase1);
	                    convertView.setTag(holder);
	                } else {
	                    holder = (ViewHolder)convertView.getTag();
	                }
	                
	                
	                
	                holder.action = actions.get(position);
	                holder.str = MessageListActionsActivity.this.getString(holder.action.getExplainResId());
	                holder.text.setText(MessageListActionsActivity.this.getString(holder.action.getExplainResId()));
	                // The Cancel row hides the icon layout and shows its label in link color in
	                // the other layout. Every other row shows its icon and black text.
	                if (holder.action == ACTIONS.CANCEL) {
	                    holder.expose.setVisibility(View.GONE);
	                    holder.hide.setVisibility(View.VISIBLE);
	                    ((TextView)holder.hide.findViewById(R.id.texturi)).setTextColor(MessageListActionsActivity.this.getResources().getColor(R.color.link_color)); 
	                    ((TextView)holder.hide.findViewById(R.id.texturi)).setText(holder.str);
	    
	                } else {
	                    holder.expose.setVisibility(View.VISIBLE);
	                    holder.hide.setVisibility(View.GONE);
	                    holder.image.setImageResource(actions.get(position).getRes());
	                    holder.text.setTextColor(MessageListActionsActivity.this.getResources().getColor(android.R.color.black));
	                }
	                return convertView;
	            }
	         };
	         
	         
	         View view = MessageListActionsActivity.this.getLayoutInflater().inflate(R.layout.custom_title_dialog, null, false);
	         TextView title = ((TextView)view.findViewById(R.id.title));  
	         title.setText(link_uri);
	     
	         AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int item) {
	                 // Whichever row is tapped, including Cancel, edit mode ends and the dialog
	                 // closes.
	                 if (actions.get(item) != ACTIONS.CANCEL) {
	                     MessageListActionsActivity.this.handleClickItem(actions.get(item),link_uri);
	                 }
	                 MessageListActionsActivity.this.exitEditMode();
	                 dialog.dismiss();
	             }
	         });
	         builder.setCancelable(true);
	         // Back or a tap outside the dialog also ends edit mode, matching the click path.
	         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                MessageListActionsActivity.this.exitEditMode();
	                
	            };
	        });
	        builder.setCustomTitle(view);
	         AlertDialog alert = builder.create();
	         alert.show();
	    
	    
	    }
	    
	    /**
	     * Hook called whenever the link dialog closes; it does nothing unless a subclass overrides
	     * it.
	     */
	    public void exitEditMode(){}

}
