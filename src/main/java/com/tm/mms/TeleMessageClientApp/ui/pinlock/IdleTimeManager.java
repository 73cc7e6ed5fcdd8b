/*
 * Tracks the time of the last user interaction in a shared static timestamp. Once started for an
 * activity, a Timer thread checks it every second and shows that activity's pin lock after the
 * inactivity limit. Screens call resetIdleTime on input, while startIdleTimer and stopIdleTimer
 * bind and unbind the activity. setDialogCallback wraps a dialog's window callback so touches
 * inside dialogs also count as activity. The wrapper forwards most events to the original callback
 * and reaches some callbacks through Method objects looked up by name when the singleton is
 * created.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a singleton class that handle the user inactivity.
 */
public class IdleTimeManager {

    /**
     * Static, so all callers share one timestamp; it is set when the class loads, which gives a
     * full idle period before the first lock check.
     */
    private static long _lastTime = System.currentTimeMillis();
    private static IdleTimeManager instance = null;
    /**
     * Method handles found on Window.Callback in the constructor. Any of them may be null, and
     * each use checks for null before invoking.
     */
    private static Method actionModeFinished = null;
    private static Method onActionModeStarted = null;
    private static Method onWindowStartingActionMode = null;
    private static Method dispatchGenericMotionEvent = null;
    private static Method dispatchKeyShortcutEvent = null;
    private Timer _timer = null;
    /**
     * Volatile because startIdleTimer and stopIdleTimer write it while IdleTimer.run reads it on
     * the Timer thread.
     */
    private volatile Activity _activity = null;
    /**
     * In milliseconds, default 15 seconds; each tick compares the elapsed time against it.
     */
    private int _inactivityTime = 15 * 1000;

    private IdleTimeManager() {
        actionModeFinished = getMethod("actionModeFinished(");
        onActionModeStarted = getMethod("onActionModeStarted(");
        onActionModeStarted = getMethod("onWindowStartingActionMode(");
        dispatchGenericMotionEvent = getMethod("dispatchGenericMotionEvent(");
        dispatchKeyShortcutEvent = getMethod("dispatchKeyShortcutEvent(");
    }

    /**
     * Returns the first public Window.Callback method whose generic signature contains the given
     * text, or null if none does. The trailing "(" in each argument anchors the match at the end
     * of a method name.
     */
    private Method getMethod(String methodName) {
        Method[] methods = Window.Callback.class.getMethods();
        for (Method method : methods) {
            if (method.toGenericString().contains(methodName)) {
                return method;
            }
        }

        return null;
    }

    /**
     * The instance is created on the first call, so the constructor's reflection lookups run only
     * then.
     */
    public static IdleTimeManager getInstance() {
        if (instance == null) {
            instance = new IdleTimeManager();
        }

        return instance;
    }

    public long getTime() {
        return _lastTime;
    }

    public void resetIdleTime() {
        _lastTime = System.currentTimeMillis();
    }

    /**
     * The activity is bound and the time reset before scheduling, which gives the user a fresh
     * period. The first check runs after 15 seconds and then every second, whatever
     * setInActivityTime has set.
     */
    public void startIdleTimer(Activity activity) {
        this._activity = activity;
        resetIdleTime();
        _timer = new Timer();
        _timer.schedule(new IdleTimer(), 15 * 1000, 1000);
    }

    public void stopIdleTimer() {
        // Clearing the activity first makes any later tick return early; stopIdleTimer cancels the
        // timer created by startIdleTimer.
        this._activity = null;
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    public void setDialogCallback(Dialog dialog) {
        // The original callback is captured so each override below can delegate to it.
        final Window.Callback callBack = dialog.getWindow().getCallback();
        dialog.getWindow().setCallback(new Window.Callback() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                callBack.onWindowFocusChanged(hasFocus);
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                callBack.onWindowAttributesChanged(attrs);
            }

            public boolean onSearchRequested() {
                return callBack.onSearchRequested();
            }

            @Override
            public boolean onSearchRequested(SearchEvent searchEvent) {
                return false;
            }

            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return callBack.onPreparePanel(featureId, view, menu);
            }

            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                callBack.onPanelClosed(featureId, menu);
            }

            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                return callBack.onMenuOpened(featureId, menu);
            }

            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return callBack.onMenuItemSelected(featureId, item);
            }

            @Override
            public void onDetachedFromWindow() {
                callBack.onDetachedFromWindow();
            }

            @Override
            public View onCreatePanelView(int featureId) {
                return callBack.onCreatePanelView(featureId);
            }

            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return callBack.onCreatePanelMenu(featureId, menu);
            }

            @Override
            public void onContentChanged() {
                callBack.onContentChanged();
            }

            @Override
            public void onAttachedToWindow() {
                callBack.onAttachedToWindow();
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {

            }

            @Override
            public void onActionModeStarted(ActionMode mode) {

            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                return callBack.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(android.view.MotionEvent event) {
                // Only touch events reset the idle time here; key events and other events pass
                // through unchanged.
                resetIdleTime();
                return callBack.dispatchTouchEvent(event);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                return callBack.dispatchPopulateAccessibilityEvent(event);
            }

            @Override
            public boolean dispatchKeyEvent(android.view.KeyEvent event) {
                return callBack.dispatchKeyEvent(event);
            }

            @Override
            public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
                return null;
            }

            @Nullable
            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                return null;
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                // Returns false when the method handle is null or the invocation throws; otherwise
                // it returns the original callback's result.
                boolean ret = false;
                try {
                    if (dispatchGenericMotionEvent != null) {
                        ret = (Boolean) dispatchGenericMotionEvent.invoke(callBack, event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return ret;
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                boolean ret = false;
                try {
                    if (dispatchKeyShortcutEvent != null) {
                        ret = (Boolean) dispatchKeyShortcutEvent.invoke(callBack, event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return ret;
            }

            // These Object-typed methods are not overrides. They forward to the original callback
            // through reflection and swallow any failure; onWindowStartingActionMode returns null
            // in that case.
            public void onActionModeFinished(Object mode) {
                try {
                    if (actionModeFinished != null) {
                        actionModeFinished.invoke(callBack, mode);
                    }
                } catch (Exception e) {

                }
            }

            public void onActionModeStarted(Object mode) {
                try {
                    if (onActionModeStarted != null) {
                        onActionModeStarted.invoke(callBack, mode);
                    }
                } catch (Exception e) {

                }
            }

            public Object onWindowStartingActionMode(Object callback) {
                try {
                    if (onWindowStartingActionMode != null) {
                        return onWindowStartingActionMode.invoke(callBack, callback);
                    }
                } catch (Exception e) {

                }
                return null;
            }


        });
    }

    /**
     * The new limit takes effect on the next tick, because IdleTimer reads the field each time it
     * runs.
     */
    public void setInActivityTime(int inactivityTime) {
        _inactivityTime = inactivityTime;
    }

    //---------------------------------------------------------------------------------------------
    private class IdleTimer extends TimerTask {
        @Override
        public void run() {
            // The field is copied once, so a concurrent stopIdleTimer cannot null it between the
            // check and the runOnUiThread call.
            final Activity activity = _activity;
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Trace: with the default 15000 ms and a last touch 16000 ms ago, 16000 >
                    // 15000, so the lock is shown. The test repeats every second until
                    // resetIdleTime or stopIdleTimer is called. The activity must implement
                    // IActivity or the cast throws.
                    if (System.currentTimeMillis() - getTime() > _inactivityTime) {
                        ((IActivity) activity).getActivityHelper().showPinLock();
                    }
                }
            });
        }
    }
}
