/*
 * Sends a message to a single number through WorkingMessage and acts as that message's status
 * listener. sendIpMessage sends text inside a conversation the caller supplies. sendMediaMessage
 * loads content from a URI and gets the conversation for that number. Only onMessageSent does
 * anything: it evicts the conversation of the latest send from the cache.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

public class TMForwardManager implements
        WorkingMessage.MessageStatusListener {


    /**
     * Thread of the most recent send. Each send overwrites it, so if two sends overlap,
     * onMessageSent sees only the later thread.
     */
    private long _threadId;
    private Context _context;

    public TMForwardManager(Context context) {
        _context = context;
    }

    public void sendIpMessage(String toPhoneNumber, String message, String uid,
                              int flowNumber, Conversation conv) {

        _threadId = conv.getThreadId();

        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add(toPhoneNumber);

        // This manager is passed as the listener, so its callbacks fire for this message.
        WorkingMessage msg = CommonUtils.getFactroy().createWorkingMessage(_context, this);

        msg.setWorkingRecipients(numbers);
        msg.setText(message);
        msg.setConversation(conv);

        msg.syncWorkingRecipients();

        msg.send(0);
    }

    public void sendMediaMessage(String toPhoneNumber, Uri uri, String description) {
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add(toPhoneNumber);
        Contact contact = Contact.get(toPhoneNumber, true);
        ContactList contactList = new ContactList();
        contactList.add(contact);


        WorkingMessage msg = CommonUtils.getFactroy().createWorkingMessage(_context, this);
        msg.loadFromUri(uri);
        msg.setWorkingRecipients(numbers);

        // Built from a one-contact list, so this is the conversation with just this recipient.
        Conversation conv = Conversation.get(_context, contactList, true, true);

        msg.setConversation(conv);
        msg.syncWorkingRecipients();
        _threadId = conv.getThreadId();
        msg.setText(description);
        msg.send(0);
    }
    @Override
    public void onProtocolChanged(boolean mms) {
    }

    @Override
    public void onAttachmentChanged() {
    }

    @Override
    public void onPreMessageSent() {
    }

    @Override
    public void onMessageSent() {
        // A thread id of 0 or less means no thread, and nothing is evicted.
        if (_threadId > 0) {
            Conversation conv = Conversation.get(_context, _threadId, false);
            conv.removeFromCache();
        }
    }


    @Override
    public void onMaxPendingMessagesReached() {
    }
}
