/*
 * Binds one list row per phone number or email address of a contact, with parallel lists supplying
 * each entry and its type label. getView builds or reuses a row through ViewHolder and wires the
 * call and info buttons. It then decides whether the entry belongs to a TM contact, colours the
 * number and chooses whether the send button appears. That TM flag is stored as the number view's
 * tag so the touch listener can later pick matching normal and pressed colours. A single shared
 * Rect carries the row bounds from a touch-down to the following move events.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.ChatInfoActivity;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;

public class PhoneListAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Read by position together with types, so types must have at least as many entries as phones
     * or getView throws IndexOutOfBoundsException.
     */
    private final ArrayList<String> phones;
    private final ArrayList<String> types;
    /**
     * Reused by every row; it holds the visible bounds captured at the last ACTION_DOWN, and
     * ACTION_MOVE tests the finger against them.
     */
    private Rect rect = new Rect();
    /**
     * Selects how TM membership is decided in getView and lets group contacts keep the send button
     * in shouldShowSendButton.
     */
    private Contact.ContactType contactType;

    public PhoneListAdapter(Context context, ArrayList<String> phones, ArrayList<String> types, Contact.ContactType type) {
        super(context, R.layout.contact_details, phones);
        this.context = context;
        this.phones = phones;
        this.types = types;
        this.contactType = type;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        // reuse views
        if (rowView == null) {
            // The context must be an Activity, otherwise this cast throws ClassCastException; the
            // call button's listener makes the same cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.contact_details, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.contact_type = (TextView) rowView.findViewById(R.id.contact_type);
            viewHolder.contact_phone = (TextView) rowView.findViewById(R.id.contact_phone);
            viewHolder.send2contact = (ImageButton) rowView.findViewById(R.id.send2contact);
            viewHolder.call2contact = (ImageButton) rowView.findViewById(R.id.call2contact);
            viewHolder.phoneNumberInfo = (ImageButton) rowView.findViewById(R.id.infoContact);
            viewHolder.wrap = (RelativeLayout) rowView.findViewById(R.id.send_wrap);

            // Right-aligns the number for right-to-left locales but forces left-to-right text
            // direction so the digits keep their order.
            if (CommonUtils.isRTL()) {
                viewHolder.contact_phone.setGravity(Gravity.RIGHT);
                viewHolder.contact_phone.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            // Saving the holder on the row lets recycled rows skip the findViewById lookups.
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String phoneNumber = phones.get(position);
        String phoneType = types.get(position);

        //handle call function
        bindCallButton(holder, phoneNumber);
        //handle info function
        bindInfoButton(holder, phoneNumber);

        boolean isTMContact = false;
        //TODO check if the contact we see in contact screen is email or phone contact, its valid only in personal contact, in group its not...
        if (contactType == Contact.ContactType.SERVER_EMAIL_CONTACT || contactType == Contact.ContactType.SERVER_MOBILE_CONTACT) {
            Contact contact = Contact.get(phoneNumber, true);
            isTMContact = CommonUtils.isTmContact(context, contact);
        } else {
            isTMContact = contactType == Contact.ContactType.GROUP_CONTACT || TmContacts.getInstance(context).contains(phoneNumber);
        }

        // Must run before addSendButton, because in IP-only mode it clears the send button
        // background and addSendButton then sets a new one when the button is shown.
        addNumToTextView(holder, phoneNumber, isTMContact);

        holder.contact_type.setText(phoneType);

        // A recycled row may still hold a click listener from another position, so the hidden case
        // explicitly removes it.
        if (shouldShowSendButton(isTMContact, phoneNumber)) {
            addSendButton(holder, phoneNumber, isTMContact);
            addSendFunc(holder);
        } else {
            holder.send2contact.setVisibility(View.GONE);
            holder.wrap.setOnClickListener(null);
        }

        return rowView;
    }

    /**
     * Returns true unless IP-only messaging is on and the entry is not a TM contact. In that case
     * the button still shows when the user has an enterprise number and the entry is neither an
     * email nor the user's own number, or when the contact is a group. Example: IP-only mode, a
     * non-TM personal contact and no enterprise number give false.
     */
    private boolean shouldShowSendButton(boolean isTMContact, String phoneNumber) {
        boolean showButton = true;
        if (CommonUtils.getInstance(context).onlyIpMessaing() && !isTMContact) {
            boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(context);
            //a user with an enterprise number may send to other phone numbers, but not to emails or to his own number
            if (hasEnterpriseNumber && !Telephony.Mms.isEmailAddress(phoneNumber) &&
                    !CommonUtils.isEqualToMyNum(phoneNumber)) {
                showButton = true;
            } else {
                if (contactType == Contact.ContactType.GROUP_CONTACT) {
                    showButton = true;
                } else {
                    showButton = false;
                }
            }
        }
        return showButton;
    }

    /**
     * Shown only for entries that are not valid emails and pass the phone-number check. INVISIBLE
     * rather than GONE keeps the button's space so rows stay aligned. The listener reads the
     * number back from the button's tag.
     */
    private void bindCallButton(ViewHolder holder, String phoneNum) {
        if (!CommonUtils.isValidEmail(phoneNum) && CommonUtils.isPhoneNumer(phoneNum)) {
            holder.call2contact.setVisibility(View.VISIBLE);
            holder.call2contact.setTag(phoneNum);
            holder.call2contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String num = (String) v.getTag();
                    WebRtcHelper.startColling((Activity) context, num);
                }
            });
        } else {
            holder.call2contact.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the same email and phone checks and the same invisibility rule as the call button. A
     * tap opens ChatInfoActivity for the number stored in the tag.
     */
    private void bindInfoButton(ViewHolder holder, String phoneNum) {
        if (!CommonUtils.isValidEmail(phoneNum) && CommonUtils.isPhoneNumer(phoneNum)) {
            holder.phoneNumberInfo.setVisibility(View.VISIBLE);
            holder.phoneNumberInfo.setTag(phoneNum);
           holder.phoneNumberInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String num = (String) v.getTag();
                    handleInfoButton(num);
                }
            });
        } else {
            holder.phoneNumberInfo.setVisibility(View.INVISIBLE);
        }
    }

    private void handleInfoButton(String num) {
        Intent intent = new Intent(context, ChatInfoActivity.class);
        intent.putExtra("PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY", num);
        context.startActivity(intent);
    }

    /**
     * The click handler reads the number from the row's own text view, not from a captured
     * variable. If the conversation has no messages, a new chat message is inserted and the
     * conversation is dropped from its cache before the compose screen opens.
     */
    private void addSendFunc(ViewHolder holder) {
        holder.wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = ((TextView) v.findViewById(R.id.contact_phone));
                String phoneNum = (String) tv.getText();
                Conversation conversation = Conversation.getConversation(context, phoneNum, true);

                if (conversation.getMessageCount() == 0) {
                    MessageUtils.insertNewChatMessage(context, conversation);
                    conversation.removeFromCache();
                }

                context.startActivity(ComposeMessageActivity.createIntent(context, conversation, 206, null));
            }
        });
        holder.wrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The text view's tag holds the Boolean written by addNumToTextView. TM rows use
                // tm_contact normally and no_tm_contact while pressed, and non-TM rows use the
                // reverse.
                TextView tv = ((TextView) v.findViewById(R.id.contact_phone));
                int color;
                int selectedColor;

                if ((Boolean) tv.getTag()) {
                    color = context.getResources().getColor(R.color.tm_contact);
                    selectedColor = context.getResources().getColor(R.color.no_tm_contact);
                } else {
                    color = context.getResources().getColor(R.color.no_tm_contact);
                    selectedColor = context.getResources().getColor(R.color.tm_contact);
                }
                ImageButton btn = (ImageButton) v.findViewById(R.id.send2contact);
                int eventAction = event.getAction();
                switch (eventAction) {
                    // On touch-down the button is marked selected and the text takes the pressed
                    // colour. Leaving the captured bounds, lifting the finger or any other action
                    // restores the normal colour.
                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        v.getLocalVisibleRect(rect);
                        btn.setSelected(true);
                        tv.setTextColor(selectedColor);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // finger moves on the screen
                        int newX = (int) event.getX();
                        int newY = (int) event.getY();
                        if (!rect.contains(newX, newY)) {
                            btn.setSelected(false);
                            tv.setTextColor(color);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        btn.setSelected(false);
                        tv.setTextColor(color);
                        // finger leaves the screen
                        break;
                    default:
                        tv.setTextColor(color);
                        btn.setSelected(false);
                        break;
                }
                // Returning false leaves the event unconsumed, so the row's click listener still
                // fires.
                return false;
            }
        });
    }

    /**
     * Colours the number by TM membership and stores that Boolean as the view's tag for the touch
     * listener. In IP-only mode a non-TM entry also loses its send button background.
     */
    private void addNumToTextView(ViewHolder holder, String phoneNum, boolean isTMContact) {
        holder.contact_phone.setText(phoneNum);
        int color = isTMContact ? R.color.tm_contact : R.color.no_tm_contact;
        holder.contact_phone.setTextColor(context.getResources().getColor(color));
        holder.contact_phone.setTag(isTMContact);

        if (CommonUtils.getInstance(context).onlyIpMessaing()) {
            if (!isTMContact) {
                holder.send2contact.setBackground(null);
            }
        }
    }

    /**
     * A TM contact or a user with an enterprise number gets the IP send icon, except for email
     * addresses, which always get the SMS icon. Every other case also gets the SMS icon.
     */
    private void addSendButton(ViewHolder holder, String phoneNum, boolean isTm) {
        int im;
        boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(context);
        if (isTm || hasEnterpriseNumber) {
            if (UriDeclarationsMsg.TMMms.isEmailAddress(phoneNum)) {
                im = R.drawable.send_sms_selector;
            } else {
                im = R.drawable.send_ip_selector;
            }
        } else {
            im = R.drawable.send_sms_selector;
        }

        holder.send2contact.setBackgroundResource(im);
        holder.send2contact.setTag(phoneNum);
        holder.send2contact.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the row's child views so each getView call on a recycled row avoids repeated lookups.
     */
    static class ViewHolder {
        public TextView contact_type;
        public TextView contact_phone;
        public ImageButton send2contact;
        public ImageButton call2contact;
        public ImageButton phoneNumberInfo;
        public RelativeLayout wrap;
    }
}
