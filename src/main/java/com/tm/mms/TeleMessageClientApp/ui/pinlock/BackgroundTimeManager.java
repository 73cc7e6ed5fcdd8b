/*
 * Shares one PIN-lock timeout flag across the app through a lazily created instance.
 * startOneTimeBackgroundTimer holds a partial wake lock and schedules a one-shot task after the
 * given delay. When the task fires it releases the lock, then on the UI thread sets the flag,
 * hides the activity's content and action bar, and cancels the timer. stopOneTimeBackgroundTimer
 * cancels a pending run. validateVisible clears the flag and restores the content view. The flag
 * starts true, and start only schedules while it is false, so validateVisible must run before a
 * timer can be armed.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundTimeManager
{
    private static BackgroundTimeManager instance = null;
    private Timer _timer = null;
    /**
     * Static and initially true; didPinlockTimePass reports it.
     */
    private static Boolean pinLockTimePassed = true;
    private Activity _activity;
    /**
     * Keeps the CPU running until the scheduled task fires or the timer is stopped.
     */
    private PowerManager.WakeLock wl = null;
    private BackgroundTimeManager()
    {
    }

    public static BackgroundTimeManager getInstance()
    {
        if (instance == null)
        {
            instance = new BackgroundTimeManager();
        }
        return instance;
    }

    public void startOneTimeBackgroundTimer(Activity activity, long delay)
    {
        Log.d("BackgroundTimeManager", "startOneTimeBackgroundTimer");
        // Nothing is scheduled while the flag is true, so a second call after the timeout has
        // already passed does nothing.
        if (!pinLockTimePassed)
        {
            _activity = activity;
            pinLockTimePassed = false;
            PowerManager pm =(PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps only the CPU awake, not the screen.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
            wl.acquire();

            _timer = new Timer();
            // The delay is in milliseconds, as Timer.schedule expects.
            _timer.schedule(new oneTimeBackgroundTimer(), delay);
        }
    }

    /**
     * Releases the wake lock and cancels the timer only while a run is still pending and the flag
     * is false.
     */
    public void stopOneTimeBackgroundTimer()
    {
        if (!pinLockTimePassed && _timer != null)
        {
            if (wl.isHeld()) {
                wl.release();
            }
            _timer.cancel();
            _timer = null;
        }
    }

    public boolean didPinlockTimePass()
    {
        synchronized(pinLockTimePassed)
        {
            Log.d("BackgroundTimeManager","didPinlockTimePass :" + pinLockTimePassed);
            return pinLockTimePassed;
        }
    }

    /**
     * Clears the flag so the next start call will schedule again. It then makes the stored
     * activity's content visible and drops the reference so it is restored only once.
     */
    public void validateVisible()
    {
        pinLockTimePassed = false;
        if (_activity != null)
        {
            View v = _activity.findViewById(android.R.id.content);
            if (v != null)
            {
                v.setVisibility(View.VISIBLE);
            }
            _activity = null;
        }
    }

    public void activateFuturePin()
    {
        synchronized(pinLockTimePassed)
        {
            pinLockTimePassed = true;
        }
    }

    /**
     * Runs on the Timer's own thread, so all view changes are posted to the activity's UI thread.
     */
    class oneTimeBackgroundTimer extends TimerTask
    {

        @Override
        public void run()
        {
            if (wl.isHeld()) {
                wl.release();
            }
            Log.d("BackgroundTimeManager", "run start handling");
            if (_activity != null)
            {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // The flag is set before the content is hidden, so anything that checks it
                        // after this point sees that the PIN is required.
                        activateFuturePin();
                        if (_activity != null)
                        {
                            _activity.findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
                        }

                        if (_activity != null && _activity.getActionBar() != null)
                        {
                            _activity.getActionBar().hide();
                        }
                        Log.d("BackgroundTimeManager", "15 seconds passed, will need to show pincode");

                        // Cancelling here ends the Timer thread, and nulling the field turns a
                        // later stopOneTimeBackgroundTimer call into a no-op.
                        if (_timer != null)
                        {
                            _timer.cancel();
                            _timer = null;
                        }
                    }
                });
            }
        }
    }

}
