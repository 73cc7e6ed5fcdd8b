/*
 * Keeps a placeholder view and the list shown one at a time. A single data observer is moved from
 * the old adapter to the new one in setAdapter, and it calls updateEmptyView after each full
 * change, insert or remove. setEmptyView runs the same check, so the adapter and the empty view
 * can be set in either order.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows an empty view instead of itself while its adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * One instance is shared across adapters, so setAdapter unregisters exactly the observer it
     * registered. Only these three events are handled; a change or move within a range keeps the
     * item count, so the visibility would come out the same.
     */
    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering first stops a replaced adapter from toggling this view's visibility later.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        // A null adapter also reaches here, but updateEmptyView returns at once and the last
        // visibility stays.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Nothing changes until both the empty view and the adapter are set.
     */
    private void updateEmptyView() {
        if (mEmptyView == null || getAdapter() == null) {
            return;
        }
        boolean isEmpty = getAdapter().getItemCount() == 0;
        // Example: with 0 items the empty view is shown and the list is set GONE, so it takes no
        // layout space; with 3 items this is reversed.
        mEmptyView.setVisibility(isEmpty ? VISIBLE : GONE);
        setVisibility(isEmpty ? GONE : VISIBLE);
    }
}
