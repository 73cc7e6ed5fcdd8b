/*
 * Adjusts a chat list row's avatar after the base class sets it. The avatar stops taking clicks,
 * and a sender whose address resolves to a contact that is not in the database gets the app logo
 * in place of initials.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;

public class ChatListItem extends ChatListItemBase{

    public ChatListItem(Context context) {
        super(context);
    }

    public ChatListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setAvatarFromContact(MessageItem msgItem)
    {
        super.setAvatarFromContact(msgItem);
        _avatar.setOnClickListener(null);
        Contact contact=null;
        String userIdTmp = msgItem.getmAddress();
        // An empty or null address leaves contact null, so the base avatar stays as it is.
        if (!TextUtils.isEmpty(userIdTmp)) {
            contact = Contact.get(userIdTmp, true);
        }
        //use the Telemessage default contact image instead of a Unknown icon.
        if(contact != null && !contact.existsInDatabase()) {
            _avatar.setImageResource(R.drawable.ic_actionbarlogo);
            _senderInitials.setVisibility(GONE);
        }

    }
}
