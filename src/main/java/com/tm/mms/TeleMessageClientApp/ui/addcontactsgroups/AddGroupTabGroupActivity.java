/*
 * Hosts the group-adding tab as a tab group. onCreate starts an analytics session and launches
 * AddGroupsActivity as the first child, and onResume logs a page view. destroy ends the analytics
 * session and removes a child from a LocalActivityManager. It does this by calling destroyActivity
 * and also deleting the child's record from the manager's private collections by reflection.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class AddGroupTabGroupActivity extends TabGroupActivity 
{
	private GoogleAnalyticsTracker tracker;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        //Google analytics
    	tracker = GoogleAnalyticsTracker.getInstance();
    	// Start the tracker in manual dispatch mode...
    	tracker.setAnonymizeIp(true);
    	// The session starts here, and destroy dispatches and stops it.
    	tracker.startNewSession("UA-00000000-0", this);

        startChildActivity("Show Groups Activity", new Intent(this, AddGroupsActivity.class), false);
    }
	
	@Override
	protected void onResume()
	{
		tracker.trackPageView("/AddGroupTabGroupActivity");
		super.onResume();
	}
	
	
	/**
	 * Returns false only when no manager is given. A reflection failure is printed, and true is
	 * still returned.
	 */
	public boolean destroy(String id, LocalActivityManager lam)
	{
		tracker.dispatch();
		tracker.stopSession();

		boolean isDone = true;
		if(lam != null)
		{
			// Passing false destroys the child activity without finishing it.
			lam.destroyActivity(id, false);
			try
			{
				// remove the destroyed activity's record from the manager's internal collections
				Field f = LocalActivityManager.class.getDeclaredField("mActivities");
				if(f != null)
				{
					f.setAccessible(true);
					Map<String, Object> mActivities = (Map<String, Object>) f.get(lam);
					if(mActivities != null)
						mActivities.remove(id);
					
					// The same id is also stored in a second list of records, whose id field is
					// read by reflection to find the matching record.
					f = LocalActivityManager.class.getDeclaredField("mActivityArray");
					if(f != null)
					{
						f.setAccessible(true);
						ArrayList<Object> mActivityArray = (ArrayList<Object>) f.get(lam);
						if(mActivityArray != null)
						{
							for(Object record : mActivityArray)
							{
								f = record.getClass().getDeclaredField("id");
								if(f != null)
								{
									f.setAccessible(true);
									String _id = (String) f.get(record);
									if(id.equals(_id))
									{
										// Returns right after the removal, so the for-each
										// iterator is never advanced over the changed list.
										mActivityArray.remove(record);
										return isDone;
									}
								}
							}
						}
					}
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		else
		{
			isDone = false;
		}
		
		return isDone;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Opens search through the shared helper; returning false tells the framework that search
		// was not started here.
		ActivityHelper.showSearch(this);
		return false;
	}
}
