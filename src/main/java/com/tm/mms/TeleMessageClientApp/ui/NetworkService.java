package com.tm.mms.TeleMessageClientApp.ui;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Resends the IP messages that failed for lack of a connection (those TMRequestRetrier.signTheMsg
 * marked) once the device is online again. It runs as a job with a network constraint, or at
 * once when started with state 1 while a connection exists.
 */
public class NetworkService extends JobService {

	private static final String TAG = "NetworkService";

	/**
	 * One fixed id, so scheduling again replaces the pending job instead of adding one.
	 */
	private static final int JOB_ID = 1906;

	/**
	 * Extra of the start intent; 1 asks for a resend as soon as there is a connection.
	 */
	public static final String EXTRA_STATE = "state";

	/**
	 * Schedules the resend for when any network is available.
	 */
	public static void scheduleJob(Context context) {
		ComponentName componentName = new ComponentName(context, NetworkService.class);
		JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build();
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {
			int result = jobScheduler.schedule(jobInfo);
			Log.d(TAG, "scheduleJob: result " + result);
		}
	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		Log.d(TAG, "onStartJob");
		new Thread(new Runnable() {
			@Override
			public void run() {
				resendPending();
				jobFinished(params, false);
			}
		}, TAG).start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Messages not yet resent keep their mark and are taken by the next job.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		int state = intent == null ? 0 : intent.getIntExtra(EXTRA_STATE, 0);
		Log.d(TAG, "onStartCommand state=" + state);
		if (state == 1 && CommonUtils.isWifiOr3GConnection(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					resendPending();
					stopSelf(startId);
				}
			}, TAG).start();
		} else {
			scheduleJob(this);
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private void resendPending() {
		try {
			// false: only the messages marked for resend (tm_pending_status > 0).
			TMRequestRetrier.retryOnAppStart(getApplicationContext(), false);
			TMRequestRetrier.retryMultimediaOnAppStart(getApplicationContext(), false);
		} catch (Exception e) {
			Log.e(TAG, "resendPending failed", e);
		}
	}
}
