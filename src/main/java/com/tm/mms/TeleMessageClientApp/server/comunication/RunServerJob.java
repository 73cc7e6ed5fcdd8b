/*
 * Runs the sibling request from SiblingRequestManager as a network-constrained JobScheduler job.
 * The job finishes when a JobEvent arrives on the EventBus. scheduleJob converts the given extras
 * to a PersistableBundle and schedules the job under the id from CommonUtils.getServiceId().
 * onStartJob keeps the params and returns true, so the job stays active until onMessageEvent calls
 * jobFinished or the system stops it. onStopJob drops the job without rescheduling.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RunServerJob extends JobService {
    private static final String TAG = "RunServerJob";

    public static final String JOB_TYPE = "job_type";
    public static final int SERVER_COMMUNICATE = 0;
    public static final int ADDRESSBOOK = 1;


    /**
     * Non-null only between onStartJob and the finish or stop, which keeps jobFinished from being
     * called twice for one run.
     */
    private JobParameters params = null;
    public static void scheduleJob(Context context, Bundle extras) {

        // JobInfo extras must be a PersistableBundle; when the conversion gives null, the job is
        // built without extras.
        PersistableBundle bundle = JobUtils.toPersistableBundle(extras);

        ComponentName componentName = new ComponentName(context, RunServerJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(CommonUtils.getServiceId(), componentName);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        if (bundle != null) {
            builder.setExtras(bundle);
        }
        JobInfo jobInfo = builder.build();

        JobScheduler jobScheduler;
        // API 23+ can look up the scheduler by class; older versions use the name lookup and a
        // cast.
        if (CommonUtils.IsApi23AndAbove()) {
            jobScheduler = context.getSystemService(JobScheduler.class);
        } else {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        jobScheduler.schedule(jobInfo);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob");

        // Stored before the request starts, so an event that arrives during the request can still
        // finish this job.
        this.params = params;

        SiblingRequestManager.getInstance(this).executeGetSiblingRequestIfNeeded(true);

        // True keeps the job active until a JobEvent or a system stop ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob");

        clearJob();
        EventBus.getDefault().unregister(this);

        // Returning false tells JobScheduler not to retry this run.
        return false; //drop it
    }

    private void clearJob() {
        this.params = null;
    }
    //This service should not get calls from startService
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onMessageEvent(JobEvent event){
        Log.d(TAG, "get onMessageEvent");
        if (this.params != null) {
            jobFinished(this.params, false);
            clearJob();
        }

    }
}
