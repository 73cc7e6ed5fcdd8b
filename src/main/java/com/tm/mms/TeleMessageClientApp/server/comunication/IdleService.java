/*
 * Runs the same CommunicateWithServerHandleManager singleton as a started service rather than as a
 * scheduled job. onCreate registers this service as the manager's callback and event bus
 * subscriber, and each onStartCommand asks the manager to handle a job. The manager's callbacks
 * stop the service, either after saving the current task state or after discarding the queued
 * actions.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;

public class IdleService extends Service
        implements CommunicateWithServerHandleManager.CommunicateWithServerHandleManagerCallBack{
    private static String TAG = "IdleService";

    private CommunicateWithServerHandleManager communicateWithServerHandleManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // On API 26+ the service runs in the foreground, with a notification on the channel the
        // app makes at start. The notification id must be non-zero.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
            startForeground(10011001, new Notification.Builder(this, TeleMessageAppBase.NOTIFICATION_CHANNEL_ID).build());
        }

        communicateWithServerHandleManager = CommunicateWithServerHandleManager.getInstance();
        communicateWithServerHandleManager.setCommunicateWithServerHandleManagerCallBack(this);
        // Registered once per service instance; both tryStopService and onDestroy unregister it.
        communicateWithServerHandleManager.registerEventBus();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");
        communicateWithServerHandleManager.handleJob();
        // START_STICKY makes the system recreate the service after it is killed; the intent is not
        // read, so a null redelivery is harmless.
        return START_STICKY;
    }

    @Override
    public synchronized void tryStopService() {

        TaskHandlerManager.getInstance(this).saveCurrentJob(this);
        TaskHandlerManager.getInstance(this).setCurrentAction(0);
        communicateWithServerHandleManager.unregisterEventBus();
        stopSelf();
        Log.d(TAG, "tryStopService ");
    }

    @Override
    public void handleTryStop() {

        TaskHandlerManager.getInstance(this).clearActions(this);

        stopSelf();
        Log.d(TAG, "onFailure ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        communicateWithServerHandleManager.unregisterEventBus();
        Log.d(TAG, "Destroying service");
    }

    @Override
    public void onFinishService() {
        Log.d(TAG, "onFinishService");
        stopSelf();

    }

}
