package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rows of the conversation list, one per thread of the threads cursor, in the cursor's order
 * (newest first). It also keeps the selection of selection mode, and while a search shows results
 * only the matching threads.
 */
public class ConversationListCursorAdapter extends RecyclerView.Adapter<ConversationListCursorAdapter.ViewHolder> {

    private static final String TAG = "ConversationListCursorAdapter";

    private final Context mContext;
    private final ConversationListActivityBase mListFragment;
    private final Object mLock = new Object();

    private Cursor mCursor;
    /**
     * All headers, in the cursor's order.
     */
    private final ArrayList<ConversationHeader> mHeaders = new ArrayList<>();
    /**
     * The same headers by thread id.
     */
    private final ConcurrentHashMap<Long, ConversationHeader> mConversations = new ConcurrentHashMap<>();
    /**
     * The rows shown: all headers, or the matching ones while search results are shown.
     */
    private final ArrayList<ConversationHeader> mShownHeaders = new ArrayList<>();
    private final ArrayList<Long> mSelectedConversations = new ArrayList<>();

    private boolean mSearching = false;
    private HashSet<Long> mSearchResults = null;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ConversationListCursorAdapter(Context context, ConversationListActivityBase listFragment) {
        mContext = context;
        mListFragment = listFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConversationHeader header = mShownHeaders.get(position);
        // The check state lives on the Conversation, so it is set from the selection each time.
        header.setCheck(mSelectedConversations.contains(header.getThreadId()));
        ((ConversationHeaderView) holder.itemView).bind(holder.itemView.getContext(), header, mListFragment);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        ConversationHeaderView headerView = (ConversationHeaderView) holder.itemView;
        if (headerView.getConversationHeader() != null) {
            headerView.unbind();
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mShownHeaders.size();
    }

    /**
     * Takes over the threads cursor of a finished query and closes the previous one. The badge of
     * the list's tab gets the number of conversations with unread messages.
     */
    public void replaceCursor(Cursor cursor) {
        if (mCursor != null && mCursor != cursor) {
            mCursor.close();
        }
        mCursor = cursor;
        loadConversations();

        if (mSearching && mSearchResults != null) {
            mListFragment.handleUpdateSearch(new HashSet<>(mSearchResults));
        } else {
            showAll();
        }

        int unread = 0;
        for (ConversationHeader header : mHeaders) {
            if (header.getConversation().hasUnreadMessages()) {
                unread++;
            }
        }
        mListFragment.updateBadge(unread);
    }

    private void loadConversations() {
        synchronized (mLock) {
            mHeaders.clear();
            mConversations.clear();
            if (mCursor == null || mCursor.isClosed()) {
                return;
            }
            mCursor.moveToPosition(-1);
            while (mCursor.moveToNext()) {
                try {
                    Conversation conv = Conversation.createConversationFromCursor(mContext, mCursor, true);
                    ConversationHeader header = new ConversationHeader(mContext, conv);
                    mHeaders.add(header);
                    mConversations.put(conv.getThreadId(), header);
                } catch (Exception e) {
                    // One bad row does not empty the whole list.
                    Log.e(TAG, "could not read the thread at row " + mCursor.getPosition(), e);
                }
            }
        }
    }

    /**
     * The headers are built when a cursor is taken over; this waits for a build still running on
     * another thread.
     */
    public void waitUntilLoadAllConversations(Context context) {
        synchronized (mLock) {
            Log.d(TAG, "all conversations loaded: " + mHeaders.size());
        }
    }

    public void markAllAsRead(Context context) {
        for (ConversationHeader header : mHeaders) {
            Conversation conv = header.getConversation();
            if (conv.hasUnreadMessages()) {
                conv.markAsRead();
                header.setIsRead(true);
            }
        }
        notifyDataSetChanged();
        mListFragment.updateBadge(0);
    }

    public ConcurrentHashMap<Long, ConversationHeader> getConversations() {
        return mConversations;
    }

    public List<Long> getSelectedConversationList() {
        return mSelectedConversations;
    }

    public void addToSelectedConversationList(long threadId) {
        if (!mSelectedConversations.contains(threadId)) {
            mSelectedConversations.add(threadId);
        }
    }

    public void removeFromSelectedConversation(long threadId) {
        mSelectedConversations.remove(Long.valueOf(threadId));
    }

    /**
     * A search query is on its way; its results come through makeSearch.
     */
    public void startSearch() {
        mSearching = true;
    }

    /**
     * Shows only the threads whose thread id or local thread id is in results. Results that
     * arrive after stopSearch are dropped.
     */
    public void makeSearch(HashSet<Long> results) {
        if (!mSearching) {
            return;
        }
        mSearchResults = results;
        mShownHeaders.clear();
        for (ConversationHeader header : mHeaders) {
            Conversation conv = header.getConversation();
            if (results.contains(conv.getThreadId())
                    || (conv.getLocalThreadId() > 0 && results.contains(conv.getLocalThreadId()))) {
                mShownHeaders.add(header);
            }
        }
        notifyDataSetChanged();
    }

    public void stopSearch() {
        mSearching = false;
        mSearchResults = null;
        showAll();
    }

    private void showAll() {
        mShownHeaders.clear();
        mShownHeaders.addAll(mHeaders);
        notifyDataSetChanged();
    }
}
