package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityGroupBase;

import java.util.ArrayList;

/**
 * A tab that shows a stack of child activities in its own place: a child started here replaces
 * the one on screen, and when a child finishes, the one beneath it comes back. When the last
 * child finishes, the tab itself finishes.
 */
public class TabGroupActivity extends ActivityGroupBase {

	private static final String TAG = "TabGroupActivity";

	/**
	 * The ids of the children on the stack, the one on screen last.
	 */
	private ArrayList<String> mIdList = new ArrayList<String>();

	/**
	 * Shows the activity of intent, under id, in place of the child on screen. With keepPrevious
	 * the child on screen stays beneath it and comes back when it finishes; without it, the
	 * children so far are destroyed and the new one is the first of the stack.
	 */
	public void startChildActivity(String id, Intent intent, boolean keepPrevious) {
		LocalActivityManager manager = getLocalActivityManager();
		if (!keepPrevious) {
			for (int i = mIdList.size() - 1; i >= 0; i--) {
				destroy(mIdList.remove(i), manager);
			}
		}
		Window window = manager.startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			// An id started again moves to the top instead of appearing twice.
			mIdList.remove(id);
			mIdList.add(id);
			setContentView(window.getDecorView());
		}
	}

	/**
	 * A child finished: it is destroyed and the child beneath it is shown again. The first child
	 * finishing finishes the tab.
	 */
	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;
		if (index < 1) {
			finish();
			return;
		}
		destroy(mIdList.remove(index), manager);

		String lastId = mIdList.get(index - 1);
		Activity last = manager.getActivity(lastId);
		if (last == null) {
			Log.d(TAG, "no activity for " + lastId);
			finish();
			return;
		}
		Window window = manager.startActivity(lastId, last.getIntent());
		setContentView(window.getDecorView());
	}

	/**
	 * Destroys the child with this id. Returns false when there is no manager.
	 */
	public boolean destroy(String id, LocalActivityManager lam) {
		if (lam == null) {
			return false;
		}
		lam.destroyActivity(id, true);
		return true;
	}

	/**
	 * Back goes to the child on screen, which decides what it returns before it finishes.
	 */
	@Override
	public void onBackPressed() {
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current != null) {
			current.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
