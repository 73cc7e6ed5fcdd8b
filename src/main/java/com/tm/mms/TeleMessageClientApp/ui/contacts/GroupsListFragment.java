/*
 * Lists the contact groups that are not deleted, sorted by title ignoring case, and keeps their
 * check marks in step with the hosting activity, which owns the selection. The fragment asks
 * isGroupSelected before each toggle and after each load and only mirrors the answer. The host
 * must implement OnGroupsInteractionListener, checked in onAttach; the loader starts in
 * onActivityCreated, once the list view exists.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The phone book's groups, each chosen or dropped with a tap. Choosing a group is handed to the
 * hosting activity, which adds the group's members.
 */
public class GroupsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int GROUPS_QUERY = 12;

	private OnGroupsInteractionListener mOnGroupsInteractionListener;
	private SimpleCursorAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the listener fails when attached, not at the first tap.
		try {
			mOnGroupsInteractionListener = (OnGroupsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGroupsInteractionListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor; onLoadFinished supplies one.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
				new String[] { ContactsContract.Groups.TITLE }, new int[] { android.R.id.text1 }, 0);
		setListAdapter(mAdapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// restartLoader drops any earlier result, so a recreated screen queries the groups again.
		getLoaderManager().restartLoader(GROUPS_QUERY, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list has already flipped the row's check before this call; setting it from the
		// activity's answer keeps both in step.
		if (mOnGroupsInteractionListener.isGroupSelected(id)) {
			mOnGroupsInteractionListener.onGroupRemoved(id);
			l.setItemChecked(position, false);
		} else {
			mOnGroupsInteractionListener.onGroupSelected(id);
			l.setItemChecked(position, true);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows with DELETED set are left out; _ID is needed by the cursor adapter and is the id
		// handed to the listener.
		return new CursorLoader(getActivity(), ContactsContract.Groups.CONTENT_URI,
				new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
				ContactsContract.Groups.DELETED + "=?", new String[] { "0" },
				ContactsContract.Groups.TITLE + " COLLATE NOCASE");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		// The checks follow what the activity has chosen, also after the list is reloaded.
		ListView listView = getListView();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			listView.setItemChecked(i, mOnGroupsInteractionListener.isGroupSelected(mAdapter.getItemId(i)));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is releasing the old cursor, so the adapter must stop using it.
		mAdapter.swapCursor(null);
	}

	public interface OnGroupsInteractionListener {

		void onGroupSelected(long id);

		void onGroupRemoved(long id);

		void onGroupSelectionCleared();

		boolean isGroupSelected(long id);
	}
}
