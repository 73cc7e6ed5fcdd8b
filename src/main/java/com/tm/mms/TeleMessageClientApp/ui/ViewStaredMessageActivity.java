/*
 * Shows the messages whose locked flag is set (the starred messages) in a list, and lets the user
 * select them to delete, unstar, copy or forward. onResume calls loadListOfMessages, which queries
 * the locked rows on an AsyncTask and swaps a new StaredCursorAdapter into the ListView. It then
 * closes the previous cursor and clears the selection. The adapter binds each row as a chat bubble
 * and routes taps and long presses into the shared _selectedMessageItems list;
 * onPrepareOptionsMenu reads that list to decide which actions to show. Delete and lock changes
 * both finish by reloading the list on the UI thread.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class ViewStaredMessageActivity extends MessageListActionsActivity {

    private static final String TAG = "ViewStaredMessageActivity";
    /**
     * Intent extra keys; both ids fall back to -1 when the extra is absent, and getLockedMessages
     * treats a -1 local thread id as "all threads".
     */
    public static final String THREAD_ID = "tid";
    public static final String LOCAL_THREAD_ID = "ltid";
    private ProgressDialog _dialog;
    private StaredCursorAdapter _adapter;
    private ListView _staredMessageListView;
    private RelativeLayout _noStaredLayout;
    long _clickTime;
    private long _threadId, _locatThreadId;
    /**
     * Selection shared by the adapter's click handlers and the menu; single-item actions always
     * use element 0, and every reload empties the list.
     */
    List<MessageItem> _selectedMessageItems;
    long _pressDuration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_stared_message);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Only _locatThreadId decides the query URI in getLockedMessages; _threadId is read here
        // but does not change which URI is built.
        _threadId = getIntent().getExtras().getLong(THREAD_ID, -1);
        _locatThreadId = getIntent().getExtras().getLong(LOCAL_THREAD_ID, -1);
        _staredMessageListView = (ListView) findViewById(R.id.stared_message_list);
        _noStaredLayout = (RelativeLayout) findViewById(R.id.no_stared);
        _selectedMessageItems = new ArrayList<>();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up star or delete changes made on other screens, such as
        // the compose screen opened from a row.
        loadListOfMessages();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor held by the current adapter so it is not left open once the activity
        // is gone.
        if (_adapter != null && _adapter.getCursor() != null) {
            _adapter.getCursor().close();
        }
    }

    public void loadListOfMessages() {
        // The query runs in doInBackground while a non-cancelable progress dialog blocks input;
        // all view changes wait for onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                _dialog = new ProgressDialog(ViewStaredMessageActivity.this);
                _dialog.setMessage(getString(R.string.progress_dialog_msg));
                _dialog.setIndeterminate(true);
                _dialog.setCancelable(false);
                _dialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Only the field is assigned here; the ListView keeps showing the old adapter
                // until onPostExecute swaps it in.
                _adapter = new StaredCursorAdapter(ViewStaredMessageActivity.this, getLockedMessages());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                _dialog.dismiss();
                // Items selected from the old cursor would no longer match the new rows, so the
                // selection is cleared; invalidateOptionsMenu below then hides the selection
                // actions.
                _selectedMessageItems.clear();
                // The old adapter is captured before the swap, and its cursor is closed only after
                // the new adapter is attached and only if it is a different adapter, so the list
                // never points at a closed cursor.
                CursorAdapter oldAdapter = (CursorAdapter) _staredMessageListView.getAdapter();
                _staredMessageListView.setAdapter(_adapter);
                if (oldAdapter != null && oldAdapter != _adapter && oldAdapter.getCursor() != null) {
                    oldAdapter.getCursor().close();
                }
                _staredMessageListView.setSelectionFromTop(0, 0);
                // An empty result hides the list and shows the no-starred placeholder instead.
                if (_adapter.getCount() > 0) {
                    _staredMessageListView.setVisibility(View.VISIBLE);
                    _noStaredLayout.setVisibility(View.GONE);
                } else {
                    _staredMessageListView.setVisibility(View.GONE);
                    _noStaredLayout.setVisibility(View.VISIBLE);
                }
                invalidateOptionsMenu();
                // The selection is now empty, so the bars go back to their untinted look.
                tintSystemBars(false);
            }
        }.execute();
    }


    public void deleteMessage() {
        // A copy is taken on the UI thread so that selection changes made while the worker loop
        // runs do not alter the iteration.
        final List<MessageItem> selected = _selectedMessageItems == null ? null : new ArrayList<MessageItem>(_selectedMessageItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each message gets an SMS or MMS content URI by id, which UriChooser.getUri may
                // then replace before the delete.
                for (int i = 0; selected != null && i < selected.size(); i++) {
                    int ans = 0;
                    Uri uri;
                    boolean isMMs = false;
                    long messageId = selected.get(i).getMessageId();
                    if (selected.get(i).isMms()) {
                        uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
                        isMMs = true;
                    } else {
                        uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                    }
                    uri = UriChooser.getUri(uri);
                    // For ids that CommonUtils.isOffsetID accepts, the IP parameter is added to
                    // the URI; for MMS ones the cached IP item and preview bitmap are also dropped
                    // before the row is deleted.
                    if (CommonUtils.isOffsetID(messageId)) {
                        uri = CommonUtils.appendIPParameter(uri);
                        if (isMMs) {
                            CommonUtils.getInstance(getApplicationContext()).removeIPMsgItem(messageId);
                            CommonUtils.getInstance(getApplicationContext()).removePreviewBitmap(messageId);
                        }
                    }
                    ans = SqliteWrapper.delete(getApplicationContext(), getContentResolver(), uri, null, null);
                    // The delete count is only logged; a failed delete of 0 rows does not stop the
                    // loop or the reload.
                    Log.d("DELETE", "IS DELETE = " + ans);
                }
                // The reload must start on the UI thread because it creates and executes an
                // AsyncTask and touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadListOfMessages();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.tm.mms.TeleMessageClientApp.R.menu.stared_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Visibility follows the selection size. With 0, all four actions are hidden. With 1,
        // delete and unstar are shown, copy only if the flavor allows it and the item is SMS, and
        // forward if the flavor allows it. With 2 or more, only delete is shown. For example,
        // selecting two SMS leaves only delete.
        if (_selectedMessageItems.size() == 0) {
            menu.findItem(R.id.stared_menu_delete).setVisible(false);
            menu.findItem(R.id.stared_menu_copy).setVisible(false);
            menu.findItem(R.id.stared_menu_forward).setVisible(false);
            menu.findItem(R.id.stared_menu_star_message).setVisible(false);

        } else if (_selectedMessageItems.size() == 1) {
            menu.findItem(R.id.stared_menu_delete).setVisible(true);
            menu.findItem(R.id.stared_menu_copy).setVisible(FlavorConfig.instance().isAllowCopy() && _selectedMessageItems.get(0).isSms());
            menu.findItem(R.id.stared_menu_forward).setVisible(FlavorConfig.instance().isAllowForward());
            menu.findItem(R.id.stared_menu_star_message).setVisible(true);
            // A non-empty selection tints the system bars; handleSelectPress and onPostExecute
            // undo this when the selection empties.
            tintSystemBars(true);
        } else {
            menu.findItem(R.id.stared_menu_delete).setVisible(true);
            menu.findItem(R.id.stared_menu_copy).setVisible(false);
            menu.findItem(R.id.stared_menu_forward).setVisible(false);
            menu.findItem(R.id.stared_menu_star_message).setVisible(false);
            tintSystemBars(true);


        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == com.tm.mms.TeleMessageClientApp.R.id.stared_menu_star_message) {
            // Passing false clears the lock flag on the first selected item; the list is refreshed
            // through afterMessageLocked when that callback runs.
            lockMessage(_selectedMessageItems.get(0), false);
        } else if (id == R.id.stared_menu_delete) {
            deleteMessage();
        } else if (id == R.id.stared_menu_copy) {
            copyTextMessage(_selectedMessageItems.get(0));
        } else if (id == R.id.stared_menu_forward) {
            MessageItem m = _selectedMessageItems.get(0);
            forward(null, m);
            // After forwarding, this screen is closed rather than left with a stale selection.
            finish();
        } else if (id == android.R.id.home) {
            finish();
        }
        // Rebuilds the menu after any action so visibility matches the current selection.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    public Cursor getLockedMessages() {
        Uri newUri;
        // Both branches with _locatThreadId equal to -1 give the plain threads URI; otherwise the
        // local id is appended. For example, ltid=42 queries the threads URI with /42 added.
        if (_threadId == -1 && _locatThreadId == -1) {
            newUri = Telephony.Threads.CONTENT_URI;
        } else if (_locatThreadId == -1) {
            newUri = Telephony.Threads.CONTENT_URI;
        } else {
            newUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, _locatThreadId);
        }
        // Only rows with locked=1 are returned, newest first, using the TMThreads message
        // projection that the adapter's ColumnsMap reads.
        Cursor c = SqliteWrapper.query(getApplicationContext(), getContentResolver(),
                newUri, UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, "locked=1",
                null, "date DESC");

        return c;
    }

    /**
     * The raw date is first normalized by getStandardTimeStamp, which depends on whether it is
     * SMS. A timestamp on the current calendar day shows the "today" string. Other dates get a
     * formatted date, with the year added only when it differs from the current year; for example,
     * a message from last year shows day, month and year.
     */
    private String showDate(long date, boolean isSms) {
        Calendar cal1 = Calendar.getInstance();
        long timeStamp = AndroidFlavorUtils.getStandardTimeStamp(date, isSms);
        cal1.setTimeInMillis(timeStamp);

        Calendar todayCal = java.util.Calendar.getInstance();

        String string;
        if (DateUtils.isSameDay(cal1, todayCal)) {
            string = getString(R.string.today);
        } else {

            // One Calendar is reused to read the message year and then the current year for the
            // comparison.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeStamp);
            int messageYear = c.get(Calendar.YEAR);
            c.setTimeInMillis(System.currentTimeMillis());
            int currentYear = c.get(Calendar.YEAR);
            int flags;
            if (currentYear == messageYear) {
                flags = android.text.format.DateUtils.FORMAT_SHOW_DATE;
            } else {
                flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR;
            }

            string = getDisplayDate(timeStamp, flags);
        }
        return string;
    }

    /**
     * Formats the timestamp with the platform date formatter under the given flags, using the base
     * context for locale settings.
     */
    private String getDisplayDate(long milis, int flags) {
        String time = android.text.format.DateUtils.formatDateTime(
                this.getBaseContext(),
                milis,
                flags);

        return time;
    }

    @Override
    public void handleActionBar() throws Exception {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.bookmarked);

        }
        changeBackButtonColor("#000000");
    }

    @Override
    public void showFirstDialog(boolean show) {
        // The show flag is ignored; this always forwards the first selected item.
        MessageItem m = _selectedMessageItems.get(0);
        forward(null, m);
    }

    @Override
    protected void afterMessageLocked() {
        // Posted to the UI thread because the callback may arrive off it, and loadListOfMessages
        // must start its AsyncTask on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadListOfMessages();

            }
        });
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any failure to start the target activity, such as no app handling the intent, shows a
        // toast instead of crashing.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            CommonUtils.makeToast(this, null, R.string.cant_open_document);
            e.printStackTrace();
        }
    }

    @Override
    public int getBackgroundId() {
        return R.drawable.star_messages_background;
    }

    /**
     * Keeps its own reference to the constructor cursor and answers getCount from it; column
     * indexes are resolved once into ColumnsMap.
     */
    public class StaredCursorAdapter extends CursorAdapter {

        ColumnsMap mColumnsMap;
        Cursor cursor;

        public StaredCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            mColumnsMap = new ColumnsMap(cursor);
            this.cursor = cursor;

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Every row uses the same layout, and bindView casts its root to ChatListItemBase, so
            // that layout's root must be that type.
            int layout = R.layout.chat_list_stared_item;
            LayoutInflater i = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = i.inflate(layout, parent, false);
            return v;
        }

        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            TextView tvName = (TextView) view.findViewById(R.id.sender_name1);
            final LinkifiedTextView tvBody = (LinkifiedTextView) view.findViewById(R.id.message_text);
            tvBody.setActivity(ViewStaredMessageActivity.this);
            TextView tvDate = (TextView) view.findViewById(R.id.section_date1);

            // If MessageItem cannot be built, the row's texts and listeners are cleared so a
            // recycled view does not keep the previous row's content or click actions.
            String type = cursor.getString(mColumnsMap.mColumnMsgType);
            MessageItem msgItem = null;
            try {
                msgItem = new MessageItem(context, type, cursor, mColumnsMap, null);
            } catch (MmsException e) {
                e.printStackTrace();
                tvBody.setText(null);
                tvName.setText(null);
                tvDate.setText(null);
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                return;
            }
            String body = msgItem.getmBody();
            String contact = msgItem.getmContact();
            // The date column is read as text and parsed as a long. The day label uses the
            // normalized timestamp from showDate, while the time label below formats the raw
            // value.
            String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            tvBody.setText(body);
            tvBody.setTextColor(Color.BLACK);

            // For group and broadcast messages with a named conversation, the group name follows a
            // triangle, as in "Alice ▶ Team"; an empty name leaves the contact unchanged.
            if (msgItem.isGroupMessage() || msgItem.isBroadcastMessage() || msgItem.isBroadcastMultimedia()) {
                Conversation conv = Conversation.get(ViewStaredMessageActivity.this, msgItem.getThreadId(), false);
                String groupName = conv.getName();

                if (!groupName.isEmpty()) {
                    char c = '\u25b6';
                    String s = String.valueOf(c);
                    contact = contact + " " + s + " " + groupName;
                }
            }

            tvName.setText(contact);

            Long dateLong = Long.parseLong(date);

            tvDate.setText(showDate(dateLong, msgItem.isSms()));
            // Sent messages get the blue bubble plus a status indicator; received ones get the
            // white bubble.
            if (msgItem.isSentFromMe()) {
                view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_blue_s);
                ((ChatListItemBase) view).setStatusIndicator(msgItem);
            } else {
                view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_white_s);
            }

            String time = android.text.format.DateUtils.formatDateTime(context,
                    dateLong, android.text.format.DateUtils.FORMAT_SHOW_TIME);

            ((TextView) view.findViewById(R.id.sentDateTV)).setText(time);
            // MMS rows attach the item to the ChatListItemBase view. Attachment type 3 inflates
            // the audio view and hides the video play button; others inflate the generic MMS view.
            if (msgItem.isMms()) {
                final ChatListItemBase chatListItem = (ChatListItemBase) view;
                ((ChatListItemBase) view).setMessageItem(msgItem);
                // attachment type 3 is audio
                if (msgItem.mAttachmentType == 3) {
                    try {
                        ((ChatListItemBase) view).inflateAudioView();
                        view.findViewById(R.id.chat_list_item).findViewById(R.id.multimedia_play_video).setVisibility(View.GONE);
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "infalteAudioView: ", ex);
                    }
                } else {
                    ((ChatListItemBase) view).inflateMmsView();
                }

                // The multimedia view may be absent, so the click handler that forwards to
                // onclickMultimedia is set only when it exists.
                if (view.findViewById(R.id.chat_list_item).findViewById(R.id.multimedia_view) != null){
                    view.findViewById(R.id.chat_list_item).findViewById(R.id.multimedia_view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            chatListItem.onclickMultimedia();
                        }
                    });
                }

                // Location messages show only their attachment view, so the body text is hidden.
                if (CommonUtils.isLocationMessage(msgItem.getmBody())) {
                    tvBody.setVisibility(View.GONE);
                } else {
                    tvBody.setVisibility(View.VISIBLE);
                }
            } else {
                ((ChatListItemBase) view).removeMmsView();
                // Non-MMS rows first drop any attachment view left by a recycled MMS row, then
                // show the body again, since a location row may have hidden it.
                tvBody.setVisibility(View.VISIBLE);
            }

            final MessageItem finalMsgItem = msgItem;

            // With nothing selected, a tap opens the conversation at this message and closes this
            // screen; once a selection exists, taps toggle selection instead.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_selectedMessageItems.size() == 0) {
                        Conversation conv = Conversation.get(ViewStaredMessageActivity.this, finalMsgItem.getThreadId(), false);
                        openThread(conv, finalMsgItem);
                        finish();
                    } else {
                        handleSelectPress(view, finalMsgItem);
                    }

                }
            });

            // A long press always toggles selection, and returning true consumes the event so the
            // click handler does not also run.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    handleSelectPress(view, finalMsgItem);

                    return true;
                }
            });

            // Hides the parts of the shared chat item layout that this list does not use.
            view.findViewById(R.id.chat_list_item).findViewById(R.id.clock_icon).setVisibility(View.GONE);
            view.findViewById(R.id.chat_list_item).findViewById(R.id.avatarOuterLayout).setVisibility(View.GONE);
            view.findViewById(R.id.chat_list_item).findViewById(R.id.section_date).setVisibility(View.GONE);
            view.findViewById(R.id.chat_list_item).findViewById(R.id.unread_indicator_layout).setVisibility(View.GONE);
            view.findViewById(R.id.chat_list_item).findViewById(R.id.label_text).setVisibility(View.GONE);
            view.findViewById(R.id.chat_list_item).findViewById(R.id.sender_name).setVisibility(View.GONE);

        }

        /**
         * Toggles the item with List.contains and remove, so matching depends on MessageItem
         * equality. The bubble switches between the normal and pressed drawables to show the
         * state, and the bars lose their tint when the last item is deselected.
         */
        public void handleSelectPress(View view, MessageItem finalMsgItem) {
            if (_selectedMessageItems.contains(finalMsgItem)) {
                _selectedMessageItems.remove(finalMsgItem);
                if (finalMsgItem.isSentFromMe()) {
                    view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_blue_s);
                } else {
                    view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_white_s);
                }
            } else {
                _selectedMessageItems.add(finalMsgItem);
                if (finalMsgItem.isSentFromMe()) {
                    view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_blue_s_press);
                } else {
                    view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_white_s_press);
                }
            }
            if (_selectedMessageItems.size() == 0) {
                tintSystemBars(false);
            }
            invalidateOptionsMenu();

        }

        @Override
        public int getCount() {
            // Counts from the cursor given at construction, which is the same one CursorAdapter
            // was built with.
            return cursor.getCount();
        }


        protected void openThread(Conversation conv, MessageItem msgItem) {
            // The message id is passed so the compose screen can locate that message;
            // REORDER_TO_FRONT brings an existing compose activity forward instead of stacking a
            // new one.
            Intent intent = ComposeMessageActivity.createIntent(ViewStaredMessageActivity.this, conv, msgItem.getMessageId(), 208);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

    }

}
