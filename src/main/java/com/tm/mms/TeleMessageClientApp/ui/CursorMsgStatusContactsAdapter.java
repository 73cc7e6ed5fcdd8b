/*
 * Shows a message's delivery status as one list built from a single cursor, in which each row is
 * either a section header (read, delivered, sent) or a contact. getItemViewType picks a header
 * type from the row's "title_cursor_index" column, and otherwise classifies a contact by which of
 * its read or delivered dates is nonzero. newView inflates the matching layout and caches its
 * child views in a ViewHolder, and bindView fills them from the cursor. Section totals and the
 * placement of the "show complete list" link come from a TMMsgStatusContactsMergeCursor, which
 * must be supplied through setMergeCursor before rows are bound. Clicks on that link and on the
 * sent-section toggle go to the IAdapterListner, while taps on read contacts expand or collapse
 * them in place.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMsgStatusContactsMergeCursor;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor adapter for the message status contacts list
 */
public class CursorMsgStatusContactsAdapter extends CursorAdapter implements View.OnClickListener {
    /**
     * Contact types 0-2 and header types 3-5 together make the six types reported by
     * getViewTypeCount, and the list uses them as indices, so every value must stay in 0..5.
     */
    public static final int CONTACT_VIEW_TYPE_READ = 0;
    public static final int CONTACT_VIEW_TYPE_DELIVERED = 1;
    public static final int CONTACT_VIEW_TYPE_SENT = 2;
    protected LayoutInflater mInflater;
    private IAdapterListner mListner;
    public static final int STATUS_VIEW_TYPE_READ = 3;
    public static final int STATUS_VIEW_TYPE_DELIVERED = 4;
    public static final int STATUS_VIEW_TYPE_SENT = 5;
    /**
     * bindView reads totals and visible counts from this for both header and contact rows, so it
     * must be set before the list binds.
     */
    private TMMsgStatusContactsMergeCursor mMergeCursor;
    /**
     * Cast to MessageStatusDetailsActivity in bindView and onClick, so the adapter only works
     * inside that activity.
     */
    private Context mContext;
    /**
     * Device values of the read-contact rows that are currently expanded; bindView checks it so a
     * recycled view gets the right open or closed state, and onClick adds a value only when it is
     * absent, so values are never duplicated.
     */
    private List<String> openCells = new ArrayList<>();

    public interface IAdapterListner {
        //called on 'show complete list' and sent contacts toggle clicks
        void onClick(int type);
    }

    /**
     * Context, cursor and flags go unchanged to CursorAdapter; the listener receives the type tag
     * of clicked complete-list links and of the sent toggle.
     */
    public CursorMsgStatusContactsAdapter(Context context, Cursor c, int flags, IAdapterListner aListner) {
        super(context, c, flags);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListner = aListner;
    }

    @Override
    public View newView(Context context, final Cursor cursor, ViewGroup parent) {
        int layout = R.layout.msg_status_list_contact_item;
        int statusListItem = R.layout.msg_status_list_status_item;
        final ViewHolder holder = new ViewHolder();
        View view = null;
        // The list only recycles a view into a row of the same view type, so each branch fills
        // just the holder fields its layout has.
        switch (getItemViewType(cursor)) {
            case CONTACT_VIEW_TYPE_READ:
            case CONTACT_VIEW_TYPE_SENT:
            case CONTACT_VIEW_TYPE_DELIVERED:
                view = mInflater.inflate(layout, null, false);
                holder.contactName = (TextView) view.findViewById(R.id.msg_list_contact_name);
                holder.avatar = (ImageView) view.findViewById(R.id.msg_list_contact_avatar);
                holder.avatarInitials = (TextView) view.findViewById(R.id.msg_list_contact_initials);
                holder.tmIcon = (ImageView) view.findViewById(R.id.conversation_type_icon);
                holder.time = (TextView) view.findViewById(R.id.msg_list_contact_date);

                holder.completeListLayout = view.findViewById(R.id.complete_list_layout);
                // The adapter handles its own clicks; onClick tells them apart by view id and
                // reads the Integer tag that bindView sets.
                holder.completeListLayout.setOnClickListener(this);

                holder.contactLayout = view.findViewById(R.id.contact_layout);
                holder.contactLayout.setOnClickListener(this);

                holder.readDateLayout = view.findViewById(R.id.read_date_layout);
                holder.deliveredDateLayout = view.findViewById(R.id.delivered_date_layout);
                holder.readDate = (TextView) view.findViewById(R.id.read_date);
                holder.deliveredDate = (TextView) view.findViewById(R.id.delivered_date);
                holder.contactListBackground = view.findViewById(R.id.contact_list_background);

                holder.contactName.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
                holder.time.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
                holder.deliveredDate.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
                holder.readDate.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
                // The read-date row is fixed per view type: read contacts show it and delivered or
                // sent contacts hide it, and because recycling keeps the type, setting it once
                // here is enough.
                holder.readDateLayout.setVisibility((CONTACT_VIEW_TYPE_DELIVERED == getItemViewType(cursor) ||
                        CONTACT_VIEW_TYPE_SENT == getItemViewType(cursor)) ?
                        View.GONE : View.VISIBLE);
                break;
            case STATUS_VIEW_TYPE_READ:
            case STATUS_VIEW_TYPE_SENT:
            case STATUS_VIEW_TYPE_DELIVERED:
                view = mInflater.inflate(statusListItem, null, false);
                holder.readByCount = (TextView) view.findViewById(R.id.msg_list_status_num_of_contacts);
                holder.leftCount = (TextView) view.findViewById(R.id.msg_list_status_num_left);
                holder.status = (TextView) view.findViewById(R.id.msg_list_status);
                holder.left = (TextView) view.findViewById(R.id.msg_list_status_left);
                holder.openSentContactsBtn = (ImageView) view.findViewById(R.id.open_sent_contacts_btn);
                holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
                holder.contactListBackgroundStatusItem = view.findViewById(R.id.contact_list_background_status_item);
                break;
        }

        // onClick reaches this holder through the tag of contact_layout's parent, which only works
        // if that parent is this inflated root view.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int type = getItemViewType(cursor);
        final ViewHolder holder = (ViewHolder) view.getTag();
        switch (type) {
            case STATUS_VIEW_TYPE_READ:
            case STATUS_VIEW_TYPE_SENT:
            case STATUS_VIEW_TYPE_DELIVERED:
                // For header rows the "device_value" column holds the section title rather than a
                // contact value.
                String statusName = cursor.getString(cursor.getColumnIndex("device_value"));
                holder.status.setText(statusName);
                // The sent header has no "left" count; instead it shows the toggle button tagged
                // with its type, so a click passes STATUS_VIEW_TYPE_SENT to the listener.
                if (STATUS_VIEW_TYPE_SENT == type) {
                    holder.leftCount.setVisibility(View.GONE);
                    holder.left.setVisibility(View.GONE);
                    holder.readByCount.setVisibility(View.INVISIBLE);
                    holder.openSentContactsBtn.setVisibility(View.VISIBLE);
                    holder.openSentContactsBtn.setTag(type);
                    holder.openSentContactsBtn.setOnClickListener(this);
                    holder.statusIcon.setImageResource(R.drawable.statuses_chatstatusessent_header);
                    holder.contactListBackgroundStatusItem.setVisibility(View.GONE);
                    // The background strip is shown only when the sent section has nothing to list
                    // below its header.
                    if (mMergeCursor.getSentCountToShow() == 0) {
                        holder.contactListBackgroundStatusItem.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactListBackgroundStatusItem.setVisibility(View.GONE);
                    }
                } else {
                    holder.leftCount.setVisibility(View.VISIBLE);
                    holder.left.setVisibility(View.VISIBLE);
                    // The count is followed by a space so it sits apart from the "left" label.
                    int readLeft = cursor.getInt(cursor.getColumnIndex("left_count_column"));
                    holder.leftCount.setText(readLeft + " ");
                    holder.openSentContactsBtn.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    if (STATUS_VIEW_TYPE_READ == type) {
                        holder.statusIcon.setImageResource(R.drawable.statuses_chatstatusesdelivered_header);
                        // Read and delivered headers show the background strip only when their
                        // section's total is zero.
                        if (mMergeCursor.getTotalReadCount() == 0) {
                            holder.contactListBackgroundStatusItem.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactListBackgroundStatusItem.setVisibility(View.GONE);
                        }
                    } else {
                        holder.statusIcon.setImageResource(R.drawable.statuses_chatstatusesdelivered_gray_header);
                        if (mMergeCursor.getTotalDeliveredCount() == 0) {
                            holder.contactListBackgroundStatusItem.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactListBackgroundStatusItem.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case CONTACT_VIEW_TYPE_READ:
            case CONTACT_VIEW_TYPE_DELIVERED:
            case CONTACT_VIEW_TYPE_SENT:
                String display1and1ID;

                long readData1and1UTC = cursor.getLong(cursor.getColumnIndex("msg_status_read_date"));
                long deliveredData1and1UTC = cursor.getLong(cursor.getColumnIndex("msg_status_delivered_date"));
                // The read date takes priority: with read 0 and delivered D the row shows D, and
                // with both nonzero it shows the read date.
                long dateUTC = readData1and1UTC == 0 ? deliveredData1and1UTC : readData1and1UTC;
                String date = MessageStatusDetailsActivity.getDisplayDate(context, dateUTC);

                String dbValue = cursor.getString(cursor.getColumnIndex("device_value"));
                holder.contactNum = dbValue;
                Contact contact = Contact.getContactWithAvatarControl(dbValue, false);
                String contactName = contact.getParticipantName();

                holder.contactName.setText(contactName);

                // Initials come from the first two whitespace-separated words: "Ann Lee" gives
                // "AL", "Ann" gives "A", and a blank name splits to a single empty string and
                // gives "".
                String[] splitName = contactName.trim().split("\\s+");
                holder.avatarInitials.setText(splitName[0].isEmpty() ? "" : "" + splitName[0].charAt(0) + (splitName.length > 1 ? splitName[1].charAt(0) : ""));

                holder.time.setVisibility(View.VISIBLE);
                holder.time.setText(date);

                if (CONTACT_VIEW_TYPE_READ == type) {
                    // Restores the expanded state kept in openCells, because this view may last
                    // have shown a different contact.
                    showReadDetailes(holder, openCells.contains(dbValue));

                    // The complete-list link appears only on the read row at the position equal to
                    // getReadCountToShow(), only when more than 50 read contacts exist, and only
                    // until the activity reports the full list was requested.
                    if (!((MessageStatusDetailsActivity) mContext).isShowCompleteListReadClicked() && mMergeCursor.getTotalReadCount() > 50 &&
                            mMergeCursor.getReadCountToShow() == cursor.getPosition()) {
                        holder.completeListLayout.setVisibility(View.VISIBLE);
                        holder.completeListLayout.setClickable(true);
                        holder.completeListLayout.setTag(type);
                        holder.contactListBackground.setVisibility(View.VISIBLE);
                    } else {
                        holder.completeListLayout.setVisibility(View.GONE);
                        // Whether or not the link shows, that same row gets the background strip
                        // that closes the read section.
                        if (mMergeCursor.getReadCountToShow() == cursor.getPosition()) {
                            holder.contactListBackground.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactListBackground.setVisibility(View.GONE);
                        }
                    }

                    // Read rows always show the read date; the delivered date shows "----" when it
                    // is zero.
                    display1and1ID = MessageStatusDetailsActivity.getDisplayDate(context, readData1and1UTC);
                    holder.readDate.setText(display1and1ID);
                    display1and1ID = deliveredData1and1UTC > 0 ?
                            MessageStatusDetailsActivity.getDisplayDate(context, deliveredData1and1UTC) :
                            "----";
                    holder.deliveredDate.setText(display1and1ID);
                } else if (CONTACT_VIEW_TYPE_DELIVERED == type) {
                    // The +1 accounts for the delivered header row: with the read header at 0, 50
                    // read rows at 1-50 and the delivered header at 51, 50 visible delivered rows
                    // end at position 50 + 50 + 1 = 101, where the link and the background strip
                    // go.
                    if (!((MessageStatusDetailsActivity) mContext).isShowCompleteListDeliveredClicked() && mMergeCursor.getTotalDeliveredCount() > 50 &&
                            mMergeCursor.getDeliveredCountToShow() + mMergeCursor.getReadCountToShow() + 1 ==
                                    cursor.getPosition()) {
                        holder.completeListLayout.setVisibility(View.VISIBLE);
                        holder.completeListLayout.setTag(type);
                        holder.contactListBackground.setVisibility(View.VISIBLE);
                    } else {
                        holder.completeListLayout.setVisibility(View.GONE);
                        if (mMergeCursor.getDeliveredCountToShow() + mMergeCursor.getReadCountToShow() + 1 == cursor.getPosition()) {
                            holder.contactListBackground.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactListBackground.setVisibility(View.GONE);
                        }
                        holder.completeListLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Sent contacts have no date to show, no link and no background strip.
                    holder.completeListLayout.setVisibility(View.GONE);
                    holder.time.setVisibility(View.GONE);
                    holder.contactListBackground.setVisibility(View.GONE);
                }

                // onClick expands a row only when this tag is CONTACT_VIEW_TYPE_READ.
                holder.contactLayout.setTag(type);
                break;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the six type constants, since getItemViewType returns values 0 to 5.
        return 6; // this is the total number we use
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the adapter's cursor to the position and returns it, so the
        // cursor overload reads that row.
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    private int getItemViewType(Cursor cursor) {
        int result;
        // A missing column gives -1, which like any value other than 0-2 falls to the contact
        // classification.
        int index = cursor.getColumnIndex("title_cursor_index");
        int i = index > -1 ? cursor.getInt(cursor.getColumnIndex("title_cursor_index")) : index;
        switch (i) {
            case 0:
                result = STATUS_VIEW_TYPE_READ;
                break;
            case 1:
                result = STATUS_VIEW_TYPE_DELIVERED;
                break;
            case 2:
                result = STATUS_VIEW_TYPE_SENT;
                break;
            default:
                long readData1and1UTC = cursor.getLong(cursor.getColumnIndex("msg_status_read_date"));
                long deliveredData1and1UTC = cursor.getLong(cursor.getColumnIndex("msg_status_delivered_date"));
                // The read date is checked first, so a contact with both dates counts as read;
                // with neither it counts as sent.
                result = (readData1and1UTC > 0) ? CONTACT_VIEW_TYPE_READ :
                        (deliveredData1and1UTC > 0) ? CONTACT_VIEW_TYPE_DELIVERED : CONTACT_VIEW_TYPE_SENT;
        }
        return result;
    }

    protected class ViewHolder {
        TextView readByCount;
        TextView leftCount;
        ImageView openSentContactsBtn;
        TextView left;
        TextView status;
        TextView contactName;
        ImageView avatar;
        View contactLayout;
        View readDateLayout;
        View deliveredDateLayout;
        TextView readDate;
        TextView deliveredDate;
        TextView avatarInitials;
        ImageView statusIcon;
        ImageView tmIcon;
        TextView time;
        View completeListLayout;
        View contactListBackground;
        View contactListBackgroundStatusItem;
        String contactNum;
    }

    //this method sets visibility of readDate and deliveredDate, the height of the cell and the date visibility depending on the open value
    private void showReadDetailes(ViewHolder holder, boolean open) {
        View contactLayout = holder.contactLayout;
        View readDateLayout = contactLayout.findViewById(R.id.read_date_layout);
        View deliveredDateLayout = contactLayout.findViewById(R.id.delivered_date_layout);

        View date = contactLayout.findViewById(R.id.msg_list_contact_date);

        // Open read cells are 85dp tall and closed ones 55dp, and the new LayoutParams replace any
        // that contact_layout had.
        if (open) {
            int pxSmall = CommonUtils.getInstance(mContext).dpToPx(85);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    pxSmall
            );
            contactLayout.setLayoutParams(params);
            readDateLayout.setVisibility(View.VISIBLE);
            deliveredDateLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the date's space in the expanded cell.
            date.setVisibility(View.INVISIBLE);
        } else {
            int pxSmall = CommonUtils.getInstance(mContext).dpToPx(55);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    pxSmall
            );
            contactLayout.setLayoutParams(params);
            readDateLayout.setVisibility(View.GONE);
            deliveredDateLayout.setVisibility(View.GONE);
            date.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every view registered with this listener gets an Integer tag in bindView before it can
        // be clicked, which this unboxing relies on.
        int type = (int) v.getTag();
        if (v.getId() == R.id.complete_list_layout) {
            mListner.onClick(type);
        } else if (v.getId() == R.id.contact_layout && type == CONTACT_VIEW_TYPE_READ) {
            ViewHolder holder = (ViewHolder) (((RelativeLayout) v.getParent())).getTag();
            //if cell is opened ,close it and vice versa
            boolean toAddContact = !openCells.contains(holder.contactNum);
            showReadDetailes(holder, toAddContact);

            // Keeps openCells in step with what was just drawn, so later rebinding after scrolling
            // shows the same state.
            if (toAddContact) {
                openCells.add(holder.contactNum);
            } else {
                openCells.remove(holder.contactNum);
            }

        } else if (v.getId() == R.id.open_sent_contacts_btn) {
            ImageView openBtn = (ImageView) v.findViewById(R.id.open_sent_contacts_btn);
            // The arrow is chosen from the activity's state as read before the listener is
            // notified.
            if (((MessageStatusDetailsActivity) mContext).isShowSentContacts()) {
                openBtn.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
            } else {
                openBtn.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
            }

            mListner.onClick(type);
        }
    }

    /**
     * Call before the adapter binds any row, since bindView reads this cursor's counts.
     */
    public void setMergeCursor(TMMsgStatusContactsMergeCursor mergeCursor) {
        mMergeCursor = mergeCursor;
    }
}
