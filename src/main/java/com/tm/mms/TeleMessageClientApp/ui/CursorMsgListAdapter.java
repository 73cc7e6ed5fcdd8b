package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMessageItem;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CursorMsgListAdapter extends CursorAdapter implements IChatItemClick {

    public final static int SPLIT_ITEM = 4;

    static final int COLUMN_MSG_TYPE = 0;
    static final int COLUMN_ID = 1;
    static final int COLUMN_THREAD_ID = 2;
    static final int COLUMN_SMS_ADDRESS = 3;
    static final int COLUMN_SMS_BODY = 4;
    static final int COLUMN_SMS_DATE = 5;
    static final int COLUMN_SMS_DATE_SENT = 6;
    static final int COLUMN_SMS_READ = 7;
    static final int COLUMN_SMS_TYPE = 8;
    static final int COLUMN_SMS_STATUS = 9;
    static final int COLUMN_SMS_LOCKED = 10;
    static final int COLUMN_SMS_ERROR_CODE = 11;

    static final int COLUMN_MMS_SUBJECT = 12;
    static final int COLUMN_MMS_SUBJECT_CHARSET = 13;
    static final int COLUMN_MMS_DATE = 14;
    static final int COLUMN_MMS_DATE_SENT = 15;
    static final int COLUMN_MMS_READ = 16;
    static final int COLUMN_MMS_MESSAGE_TYPE = 17;
    static final int COLUMN_MMS_MESSAGE_BOX = 18;
    static final int COLUMN_MMS_DELIVERY_REPORT = 19;
    static final int COLUMN_MMS_READ_REPORT = 20;
    static final int COLUMN_MMS_ERROR_TYPE = 21;
    static final int COLUMN_MMS_LOCKED = 22;
    static final int COLUMN_MMS_STATUS = 23;
    static final int COLUMN_MMS_TEXT_ONLY = 24;

    public static final int INCOMING_ITEM_TYPE_SMS = 0;
    public static final int OUTGOING_ITEM_TYPE_SMS = 1;
    public static final int INCOMING_ITEM_TYPE_MMS = 2;
    public static final int OUTGOING_ITEM_TYPE_MMS = 3;

    public ArrayList<Long> currentSelectedItemsIds;
    public ArrayList<String> currentSelectedItemsTypes;

    public boolean _choseLockedMsg = false;

    private IdsArrayList selectedItems;
    private final ColumnsMap mColumnsMap;
    private ComposeMessageActivityBase.OnDataSetChangedListener mOnDataSetChangedListener;
    protected LayoutInflater mInflater;
    private final LinkedHashMap<Long, MessageItem> mMessageItemCache;
    private final ListView mListView;

    private static final String TAG = "MessageListAdapter";
    private static final boolean LOCAL_LOGV = false;
    private static final int CACHE_SIZE = 50;

    private Context mContext;
    private Handler mMsgListItemHandler;
    private String mHighlight;
    private boolean mIsGroupConversation;

    private String searchString;

    private int _unreadCount;
    private int _realPositionForUnreadSeparator;
    private boolean separatorIsSet;

    private Boolean _previousMessageFromMe;
    public static int currentPosition = 0;

    public CursorMsgListAdapter(Context context, Cursor c, ListView listView, boolean useDefaultColumnsMap, String highlight, boolean isGroupConversation,String searchString) {
        super(context, c, false /* auto-requery */);

        _unreadCount = 0;
        _realPositionForUnreadSeparator = 0;
        separatorIsSet = false;

        _previousMessageFromMe = null;
        currentSelectedItemsIds = new ArrayList<Long>();
        currentSelectedItemsTypes = new ArrayList<String>();

        mContext = context;
        mHighlight = null;
        mListView = listView;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsGroupConversation = isGroupConversation;
        this.searchString = searchString;
        this.selectedItems = new IdsArrayList();
        mMessageItemCache = new LinkedHashMap<Long, MessageItem>(10, (float) 1.0, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > CACHE_SIZE;  // Evict oldest entry if we're over capacity
            }
        };

        if (useDefaultColumnsMap) {
            mColumnsMap = new ColumnsMap();
        } else {
            mColumnsMap = new ColumnsMap(c);
        }

        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof ChatListItem) {
                    ChatListItem mli = (ChatListItem) view;
                    mli.unBind();
                }
            }
        });


        clearSelectedItems();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        if (view instanceof ChatListItem) {
            String type = cursor.getString(mColumnsMap.mColumnMsgType);
            long msgId = cursor.getLong(mColumnsMap.mColumnMsgId);

            MessageItem previousMsgItem = null;
            if (cursor.moveToPrevious()) {
                String prevtype = cursor.getString(mColumnsMap.mColumnMsgType);
                long prevmsgId = cursor.getLong(mColumnsMap.mColumnMsgId);
                previousMsgItem = getCachedMessageItem(prevtype, prevmsgId, cursor);
                if (previousMsgItem != null) {
                    _previousMessageFromMe = previousMsgItem.isSentFromMe();
                    if (previousMsgItem.isBroadcastLabel()) {
                        _previousMessageFromMe = null;
                    }
                }
                //previousMsgItem is used as a var to determine according to its type if
                //the previous message was sent or not.
            } else {
                _previousMessageFromMe = null;
            }

            cursor.moveToNext();
            MessageItem msgItem = getCachedMessageItem(type, msgId, cursor);

            if (msgItem != null) {
                ChatListItem mli = (ChatListItem) view;
                boolean showDateSperator = checkIfShowDate(cursor);

                mli.setClickInterface(this);
                if (!separatorIsSet) {
                    _realPositionForUnreadSeparator = setUnreadSeparator(cursor);
                }
                if (_realPositionForUnreadSeparator == (cursor.getCount() - cursor.getPosition())) {
                    // set unread messages separator and count.
                    mli.bind(context, msgItem, showDateSperator, _unreadCount, searchString, _previousMessageFromMe, previousMsgItem);
                } else {
                    mli.bind(context, msgItem, showDateSperator, 0, searchString, _previousMessageFromMe, previousMsgItem);
                }
            }
        }
    }

    public void setOnDataSetChangedListener(ComposeMessageActivityBase.OnDataSetChangedListener l) {
        mOnDataSetChangedListener = l;
    }

    public void setMsgListItemHandler(Handler handler) {
        mMsgListItemHandler = handler;
    }

    public void setIsGroupConversation(boolean isGroup) {
        mIsGroupConversation = isGroup;
    }

    public void cancelBackgroundLoading() {}

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mMessageItemCache.clear();
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged(this);
        }
    }

    @Override
    protected void onContentChanged() {
        if (getCursor() != null && !getCursor().isClosed()) {
            if (mOnDataSetChangedListener != null) {
                mOnDataSetChangedListener.onContentChanged();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        int resourceId = R.layout.chat_list_item;
        View v = inflater.inflate(resourceId, parent, false);
        return v;
    }

    public MessageItem getCachedMessageItem(String type, long msgId, Cursor c) {

        MessageItem item = mMessageItemCache.get(getKey(type, msgId));
        if (item == null && c != null && isCursorValid(c)) {
            try {
                if (SplitMsgStorage.getInstance().getSplitMsgObjByIds(c.getLong(mColumnsMap.mColumnThreadId), msgId, mContext) != null) {
                    item = new SplitMessageItem(new MessageItem(mContext, type, c, mColumnsMap, mHighlight));
                } else {
                    item = new MessageItem(mContext, type, c, mColumnsMap, mHighlight);
                }
                mMessageItemCache.put(getKey(item.mType, item.mMsgId), item);
            } catch (MmsException e) {
                Log.e(TAG, "getCachedMessageItem: ", e);
            }
        }
        return item;
    }

    private boolean isCursorValid(Cursor cursor) {
        // Check whether the cursor is valid or not.
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return false;
        }
        return true;
    }

    public static long getKey(String type, long id) {
        if (type.equals("mms")) {
            return -id;
        } else {
            return id;
        }
    }

    /**
     * returns true if list items are enabled
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Implement interface Adapter
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Implement interface Adapter
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    private int getItemViewType(Cursor cursor) {
        int type = -1;

        String msgType = cursor.getString(mColumnsMap.mColumnMsgType);
        if ("sms".equals(msgType)) {
            int boxId = cursor.getInt(mColumnsMap.mColumnSmsType);
            type = (boxId == 1 || boxId == 0) ? INCOMING_ITEM_TYPE_SMS : OUTGOING_ITEM_TYPE_SMS;
        } else {
            int boxId = cursor.getInt(mColumnsMap.mColumnMmsMessageBox);
            type = (boxId == 1 || boxId == 0) ? INCOMING_ITEM_TYPE_MMS : OUTGOING_ITEM_TYPE_MMS;
        }

        return type;
    }

    public void onEditMode(boolean bEdit) {
        notifyDataSetInvalidated();
    }

    public void addRemoveIdToList(long id, String type, boolean bAdd) {
        if ((currentSelectedItemsIds.contains(id) == false) && (bAdd)) {
            currentSelectedItemsIds.add(id);
            currentSelectedItemsTypes.add(type);
        } else if ((currentSelectedItemsIds.contains(id)) && (!bAdd)) {
            int pos = currentSelectedItemsIds.indexOf(id);
            currentSelectedItemsIds.remove(id);
            currentSelectedItemsTypes.remove(pos);
        }
    }

    public void setHasLocked(boolean hasLocked) {
        _choseLockedMsg = hasLocked;
    }

    public boolean getHasLocked() {
        return _choseLockedMsg;
    }

    public void clearSelectedItems() {
        currentSelectedItemsIds.clear();
        currentSelectedItemsTypes.clear();
        _choseLockedMsg = false;
        this.selectedItems.clear();
    }

    public ArrayList<Long> getSelectedItemsIds() {
        return currentSelectedItemsIds;
    }

    public ArrayList<String> getSelectedItemsTypes() {
        return currentSelectedItemsTypes;
    }

    public boolean isChecked(long id) {
        return currentSelectedItemsIds.contains(id);

    }

    private boolean checkIfShowDate(Cursor cursor) {

        long thisDateLong;
        long prevDateLong;
        boolean isSms;
        String prevDate = null;
        long prevDateLongTemp = -1;

        String thisDate = cursor.getString(cursor.getColumnIndex("date"));
        isSms = !(cursor.getString(mColumnsMap.mColumnMsgType).equals("mms"));

        thisDateLong = AndroidFlavorUtils.getStandardTimeStamp(Long.valueOf(thisDate), isSms);


        if (cursor.getPosition() > 0 && cursor.moveToPrevious() == true) {
            prevDate = cursor.getString(cursor.getColumnIndex("date"));
            isSms = !(cursor.getString(mColumnsMap.mColumnMsgType).equals("mms"));

            prevDateLongTemp = AndroidFlavorUtils.getStandardTimeStamp(Long.valueOf(prevDate), isSms);


            cursor.moveToNext();
        }
        prevDateLong = prevDateLongTemp;

        // need to show date if the prev date is null or not of the same day.
        if (prevDate == null || !CommonUtils.sameDayValidation(thisDateLong, prevDateLong)) {
            return true;
        }
        return false;

    }

    @Override
    public boolean toggleItem(ChatListItemBase chatListItem) {

        return (toggleSelection(chatListItem));
    }

    @Override
    public IdsArrayList getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public Activity getCallingActivity() {
        return (ComposeMessageActivity) (this.mContext);
    }

    public boolean toggleSelection(ChatListItemBase chatListItem) {

        MessageItem m = chatListItem.getMessageItem();
        long id = CursorMsgListAdapter.getKey(m.mType, m.getMessageId());

        boolean alreadySelected = selectedItems.contains(id);
        selectView(alreadySelected, chatListItem, id);
        return !alreadySelected;
    }

    public void removeSelection() {
        this.selectedItems = new IdsArrayList();
    }

    public void selectView(boolean alreadySelected, ChatListItemBase chatListItem, long id) {


        Cursor cursor = this.getCursor();
        cursor.moveToPosition(-1);
        /**
         * find the row of the clicked message, then step back to the message before it.
         */
        while (cursor.moveToNext()) {
            long msgId = cursor.getLong(mColumnsMap.mColumnMsgId);
            if (msgId == chatListItem.getMessageItem().getMessageId()) {
                break;
            }
        }
        MessageItem previousMsgItem = null;
        if (cursor.moveToPrevious()) {
            String type = cursor.getString(mColumnsMap.mColumnMsgType);
            long msgId = cursor.getLong(mColumnsMap.mColumnMsgId);
            previousMsgItem = getCachedMessageItem(type, msgId, cursor);
            if (previousMsgItem != null) {
                _previousMessageFromMe = previousMsgItem.isSentFromMe();
                if (previousMsgItem.isBroadcastLabel()) {
                    _previousMessageFromMe = null;
                }
            }
            //previousMsgItem is used as a var to determine according to its type if
            //the previous message was sent or not.
        } else {
            _previousMessageFromMe = null;
        }
        cursor.moveToNext();


        if (!alreadySelected) {
            this.selectedItems.add(id);
            chatListItem.setSelectedView(true, chatListItem.getMessageItem(), _previousMessageFromMe);
        } else {
            this.selectedItems.remove(id);
            chatListItem.setSelectedView(false, chatListItem.getMessageItem(), _previousMessageFromMe);
        }

        this.addRemoveIdToList(chatListItem.getMessageItem().mMsgId, chatListItem.getMessageItem().mType, !alreadySelected);
    }

    public int getSelectedCount() {
        return this.selectedItems.size();

    }

    public ArrayList<Long> getSelectedIds() {
        return this.selectedItems;
    }

    public void setUnreadCount(int unreadCount) {
        _unreadCount = unreadCount;
        separatorIsSet = false;

    }

    public MessageItem getSingleSelectedItem() {
        return selectedItems.size() == 1 ? mMessageItemCache.get(selectedItems.get(0)) : null;
    }

    /**
     * This function is used to position the unread messages separator when opened conversation.
     *
     * @return the real position of the separator
     */
    private int setUnreadSeparator(Cursor cursor) {
        int retIndex = 0;

        if (_unreadCount > 0) {
            int savePos = cursor.getPosition();

            cursor.moveToLast();
            cursor.moveToNext();
            int i = 0;
            int unread = 0;

            while (i != _unreadCount && cursor.moveToPrevious()
                    && !cursor.isBeforeFirst()) {

                int msg_type = cursor.getInt(cursor.getColumnIndex("tm_msg_type"));

                if ((msg_type != 73)
                        && (!CommonUtils.isMsgTypeWebRtcCall(cursor))) {
                    i++;
                }
                unread++;
            }

            retIndex = unread;
            cursor.moveToPosition(savePos);
        }

        separatorIsSet = true;
        return retIndex;
    }

    /**
     * Callback invoked when the data set or the content of the adapter has changed.
     */
    public interface OnDataSetChangedListener {
        void onDataSetChanged(MessageListAdapter adapter);

        void onContentChanged(MessageListAdapter adapter);
    }


}
