/*
 * Customizes the conversation header in the action bar's custom view after the base class fills it
 * in. The title area stops responding to clicks and the avatar state icon is hidden. A person id
 * of -1 replaces the avatar with an unknown-contact image and hides the initials.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;

public class ContactHeaderWidget extends ContactHeaderWidgetBase {

    public ContactHeaderWidget(Context context) {
        super(context);
    }

    public ContactHeaderWidget(Context context, AttributeSet attrs) {
        // Delegates with a default style of 0.
        super(context, attrs, 0);
    }

    public ContactHeaderWidget(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }



    @Override
    public void setDisplayName(CharSequence name, CharSequence nameAlternative) {
        super.setDisplayName(name,nameAlternative);
        // Clearing after the base call means any listener set during that call is removed too.
        RelativeLayout layout = (RelativeLayout)_actionBar.getCustomView().findViewById(R.id.compose_actionbar_title_layout);
        layout.setOnClickListener(null);
    }

    @Override
    public void setAvatarStateIcon(Conversation conversation)
    {
        if(_actionBar != null) {
            ImageView imageView = (ImageView) _actionBar.getCustomView().findViewById(R.id.avatar_state_icon);
            // INVISIBLE rather than GONE keeps the icon's space in the layout, so nearby views do
            // not shift.
            imageView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setAvatar(String firstName, long personId)
    {
        super.setAvatar(firstName,personId);
        // Only an id of -1 selects the unknown-contact look; any other id keeps the avatar the
        // base call set.
        if (personId==-1) {
            ImageView imageView=(ImageView) _actionBar.getCustomView().findViewById(R.id.action_bar_circle);
            imageView.setImageResource(R.drawable.ab_unknown_contact);
            _actionBar.getCustomView().findViewById(R.id.title_initials).setVisibility(GONE);
        }
    }

}
