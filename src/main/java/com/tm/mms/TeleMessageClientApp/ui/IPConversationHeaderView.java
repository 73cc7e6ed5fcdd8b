/*
 * Conversation header that extends the base header's avatar setup: when the first contact is not
 * in the database, the avatar becomes the app logo and the contact name is hidden. Avatar taps are
 * disabled in every case, and the unchecked state uses a fixed background color resource.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;

public class IPConversationHeaderView extends IPConversationHeaderViewBase {

    public IPConversationHeaderView(Context context) {
        super(context);
    }

    public IPConversationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setAvatarParams() {
        super.setAvatarParams();
        ConversationHeader ch = mConversationHeader;

        // Only the first contact is checked, and an empty contact list leaves the base avatar as
        // it is.
        if (ch.getContacts().size() > 0) {
            Contact ct = ch.getContacts().get(0);
            if (!ct.existsInDatabase()) {
                mAvatarView.setImageResource(R.drawable.ic_logo);
                ((TextView) (findViewById(R.id.contacts_name))).setVisibility(GONE);
            }
        }
        // Clearing the listener after the base setup means tapping the avatar does nothing in this
        // header.
        _avatarLayout.setOnClickListener(null);

    }

    @Override
    protected void setUncheckedBackgroundColor() {
        View background = this.findViewById(R.id.bacground_view);

        background.setBackgroundColor(getResources().getColor(R.color.unchecked_background_color));

    }

}
