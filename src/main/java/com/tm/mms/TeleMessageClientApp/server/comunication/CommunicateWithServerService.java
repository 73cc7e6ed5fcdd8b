/*
 * Runs the shared CommunicateWithServerHandleManager work as a one-shot JobScheduler job.
 * scheduleJob queues the job under a rotating id. onStartJob registers this service as the
 * manager's callback and event bus subscriber, then asks the manager to handle the job. If the
 * work goes on in the background, the JobParameters are kept so that the callbacks
 * (tryStopService, handleTryStop, onFinishService) can later call jobFinished and clear them.
 * onStopJob saves the current task state, and the job is then rescheduled either by this class or
 * by the system.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class CommunicateWithServerService extends JobService
        implements CommunicateWithServerHandleManager.CommunicateWithServerHandleManagerCallBack{

    /**
     * Job ids cycle through 100 to 199: MIN_ID is included and MAX_ID never is.
     */
    private static final int MIN_ID = 100;
    private static final int MAX_ID = 200;
    private static final String TAG = "CommunicateWithServerService";
    private static final Long JOB_PERRIODIC = 60000L;
    /**
     * Id for the next scheduled job; it is static, so every scheduleJob call in the process shares
     * it.
     */
    private static int JOB_ID = MIN_ID;

    private CommunicateWithServerHandleManager communicateWithServerHandleManager;
    private JobParameters params = null;

    /**
     * Server operation codes; apart from UNKNOWN, each id is a distinct power of two from 1 to
     * 128.
     */
    public enum serverOperation{
        UNKNOWN(0),
        GET_USER_UPDATES(1),
        ENSURE_IP(2),
        UPDATE_MESSAGE_OPERATION(4),
        GET_GROUP_OPERATION_UPDATE(8),
        GET_ALL_GROUPS(16),
        GET_ADDRESS_BOOK_OPRATION(32),
        GET_INBOX(64),
        GET_FOLDER_UPDATE(128);


        private int id;
        /**
         * Filled once by the static block from values(), keyed by each constant's id.
         */
        private static final Map<Integer, serverOperation> intToTypeMap = new HashMap<Integer, serverOperation>();
        static {
            for (serverOperation type : serverOperation.values()) {
                intToTypeMap.put(type.id, type);
            }
        }

        serverOperation(int id){
            this.id = id;
        }

        public int getID(){
            return id;
        }

        /**
         * An id with no constant, such as 3, maps to UNKNOWN rather than null.
         */
        public static serverOperation getOperationByID(int id){
            serverOperation operation = intToTypeMap.get(id);
            if (operation == null) {
                operation = UNKNOWN;
            }
            return operation;
        }

    }

    @Override
    public synchronized void tryStopService() {
        jobFinished(params, onStopJob(null));
        params = null;
        Log.d(TAG, "tryStopService params=null");
    }

    @Override
    public void handleTryStop() {
        TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).clearActions(TeleMessageApp.getTeleMessageAppContext());
        jobFinished(params, false);
        params = null;
        Log.d(TAG, "onFailure params=null");
    }

    /**
     * Wraps around: from 199 the id becomes 200, which is at least MAX_ID, so it resets to 100.
     */
    public static void incJobId(){
        JOB_ID++;
        if (JOB_ID >= MAX_ID){
            JOB_ID = MIN_ID;
        }
    }

    public static void scheduleJob(Context context, boolean reschedule) {
        Log.d(TAG, "inside scheduleJob start");
        ComponentName componentName = new ComponentName(context, CommunicateWithServerService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
        // The id is advanced after the builder takes it, so the next call uses a different id; a
        // second job with the same id would replace the pending one.
        incJobId();
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // The job runs no sooner than 100 ms, and the override deadline forces it to run by 3 s
        // even if the network constraint is unmet.
        builder.setMinimumLatency(100);
        builder.setOverrideDeadline(3000);
        JobInfo jobInfo = builder.build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
        Log.d(TAG, "inside scheduleJob finish");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        communicateWithServerHandleManager.unregisterEventBus();
        // Also stops IdleService, which drives the same manager singleton.
        stopService(new Intent(this, IdleService.class));
        Log.d(TAG, "Destroying service");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean ret;
        communicateWithServerHandleManager = CommunicateWithServerHandleManager.getInstance();
        // The manager is a singleton shared with IdleService; whichever service set the callback
        // last receives its stop and finish calls.
        communicateWithServerHandleManager.setCommunicateWithServerHandleManagerCallBack(this);
        communicateWithServerHandleManager.registerEventBus();
        Log.d(TAG, "onStartJob id=" + params.getJobId());
        ret = communicateWithServerHandleManager.handleJob();

        // True means the manager is still working in the background; the params are kept so a
        // later callback can end the job.
        if (ret) {
            this.params = params;
            Log.d(TAG, "onStartJob save params");

        }

        return ret;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        //we should save the current state and stop the service.

        TaskHandlerManager.getInstance(this).saveCurrentJob(this);
        // Action 0 is stored after the current job is saved, so the next run restarts from the
        // saved job.
        TaskHandlerManager.getInstance(this).setCurrentAction(0);
        communicateWithServerHandleManager.unregisterEventBus();
        boolean ret;

        // On API 24+ the job is rescheduled here with a fresh id, and false is returned so the
        // system does not reschedule it as well.
        if (CommonUtils.IsApi24AndAbove()) {
            scheduleJob(this, true);
            ret = false; //we are rescheduing
        } else {
            ret = true; //let the system reschedule

        }

        return ret;
    }

    @Override
    public void onFinishService() {

        // The params are null when the job has already been finished by another callback or ended
        // without background work.
        if (params != null) {
            jobFinished(params, false);
            params = null;
            Log.d(TAG, "handleJob params=null");

        } else {
            Log.d(TAG, "handleJob params  is null!!!!");
        }

    }

}
