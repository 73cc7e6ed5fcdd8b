/*
 * Lists the fields of a vCard attachment other than its name and photo, one row each showing the
 * value and its type. The constructor parses the vCard from the URI itself and strips the name and
 * image entries. If parsing fails the list is empty and no rows appear. Each bound row decides
 * which action icons are visible and sends their clicks to the AttachedContactDetailsCallBack
 * given at construction.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AttachedContactDetailsRecyclerAdapter extends RecyclerView.Adapter<AttachedContactDetailsRecyclerAdapter.ViewHolder> {

    /**
     * Receives row actions; the activity passes itself here.
     */
    private AttachedContactDetailsCallBack callBack;
    private List<VCardContact> contactInfo;
    private Context context;

    AttachedContactDetailsRecyclerAdapter(Context context, Uri attachmentUri, AttachedContactDetailsCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        try {
            VCardAttachmentModel vCardAttachmentModel = new VCardAttachmentModel(context, attachmentUri);
            contactInfo = vCardAttachmentModel.getContactInfo();
            if (contactInfo == null) {
                throw new MmsException("Could not parse vCard file");
            }
            // Removing inside a forward index loop shifts later items left, so i is stepped back
            // to check the same index again. With [name, photo, phone], index 0 removes name,
            // index 0 again removes photo, and phone stays at index 0.
            for (int i = 0; i < contactInfo.size(); i++) {
                VCardContact contact = contactInfo.get(i);
                if (contact.getKey().equals(context.getString(R.string.vcard_name)) || contact.isImage()) {
                    contactInfo.remove(i);
                    i--;
                }
            }
        } catch (MmsException e) {
            e.printStackTrace();
            // An empty list keeps getItemCount and binding from touching null after a parse
            // failure.
            contactInfo = new ArrayList<>();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attached_contact_details_activity, parent, false);
        ViewHolder viewHolder = new ViewHolder(listItem);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are recycled, so each icon's visibility below is set explicitly on every path
        // instead of relying on the layout.
        final VCardContact vCardContact = contactInfo.get(position);
        holder.sendEmailImageView.setVisibility(View.GONE);
        holder.videoCallImageView.setVisibility(View.GONE);

        // The constructor already removed name and image entries, so every row reaching here gets
        // its value and type text.
        if (!(vCardContact.getKey().equals(context.getString(R.string.vcard_name)) || vCardContact.isImage())) {
            holder.contactNumberTextView.setText(vCardContact.getValue());
            holder.contactTypeTextView.setText(vCardContact.getType());
        }

        if (vCardContact.getKey().equals(context.getString(R.string.vcard_phone)) || vCardContact.getKey().equals(context.getString(R.string.vcard_email))) {
            // The message icon shows for phone and email rows when the value's capability record
            // has IP capability, the device has an enterprise number, or this app is the default
            // SMS app. The capability lookup runs twice, once for the null check and once for
            // hasIpCapability.
            if ((ContactCapability.getContactCapabilityAndUpdateIfNeeded(context, vCardContact.getValue()) != null && ContactCapability.getContactCapabilityAndUpdateIfNeeded(context, vCardContact.getValue()).hasIpCapability())
                    || CommonUtils.hasEnterpriseNumber(context) || CommonUtils.isAppDefaultSms(context)) {
                holder.messageImageView.setVisibility(View.VISIBLE);
            } else {
                holder.messageImageView.setVisibility(View.GONE);
            }
            // Only phone rows get the call icon; email rows get only the message icon.
            if (vCardContact.getKey().equals(context.getString(R.string.vcard_phone))) {
                holder.callImageView.setVisibility(View.VISIBLE);
            } else {
                holder.callImageView.setVisibility(View.GONE);
            }
        } else {
            // Any other key gets no action icons at all.
            holder.messageImageView.setVisibility(View.GONE);
            holder.callImageView.setVisibility(View.GONE);
            holder.videoCallImageView.setVisibility(View.GONE);
            holder.sendEmailImageView.setVisibility(View.GONE);
        }

        // Listeners are replaced on each bind, so a recycled holder acts on the current row's
        // value, captured through the final vCardContact.
        holder.messageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onMessaging(vCardContact.getValue());
            }
        });

        holder.callImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onCalling(vCardContact.getValue());
            }
        });

        holder.videoCallImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onVideoCalling();
            }
        });

        holder.sendEmailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onSendingEmail();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts only the filtered fields, and zero after a parse failure.
        return contactInfo.size();
    }

    /**
     * Looks up the row's views once per inflated item, so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView contactNumberTextView, contactTypeTextView;
        ImageView messageImageView, callImageView, videoCallImageView, sendEmailImageView;

        public ViewHolder(View view) {
            super(view);
            contactNumberTextView = (TextView) view.findViewById(R.id.contact_number_text_view_item_attached_contact_details_activity);
            contactTypeTextView = (TextView) view.findViewById(R.id.contact_type_text_view_item_attached_contact_details_activity);
            messageImageView = (ImageView) view.findViewById(R.id.message_image_view_item_attached_contact_details_activity);
            callImageView = (ImageView) view.findViewById(R.id.call_image_view_item_attached_contact_details_activity);
            videoCallImageView = (ImageView) view.findViewById(R.id.video_call_image_view_item_attached_contact_details_activity);
            sendEmailImageView = (ImageView) view.findViewById(R.id.send_email_image_view_item_attached_contact_details_activity);
        }
    }

    private void onShowMessageButton() {

    }


    /**
     * Row actions the host must handle: message and call get the row's raw value, while video call
     * and email get no argument.
     */
    public interface AttachedContactDetailsCallBack {

        void onMessaging(String value);

        void onCalling(String value);

        void onVideoCalling();

        void onSendingEmail();

    }

}
