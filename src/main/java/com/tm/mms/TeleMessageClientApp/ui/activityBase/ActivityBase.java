/*
 * Base AppCompat activity that hands lifecycle, interaction, search and settings callbacks to its
 * ActivityHelper and gives default IActivity and IActionBar answers. When launched with the
 * "fromConversation" extra it watches the conversation-threads URI from onStart to onDestroy and
 * reports any change when the user backs out. It also sets an orientation-specific window
 * background, calls handleActionBar on the first resume and restarts itself once permission
 * request 1000 is answered.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.animation.ValueAnimator;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

public class ActivityBase extends AppCompatActivity implements IActivity, IActionBar {

    /**
     * Set true by the content observer; onBackPressed returns it to the caller as the
     * "isDBChanged" extra.
     */
    public boolean _isDbChange = false;
    /**
     * Assigned in onStart and cleared in onDestroy; the null check stops repeated starts from
     * registering a second observer.
     */
    private ContentObserver _observer = null;

    public ActivityHelper helper = new ActivityHelper(this);
    /**
     * True from onCreate until the first onResume, so handleActionBar runs once per instance.
     */
    private boolean _firstRun;
    public boolean fromConversationList = false;
    protected final String backButtonColor = "#000000";

    @Override
    protected void onStart() {
        super.onStart();
        if (fromConversationList && _observer == null) {
            // The AsyncQueryHandler serves as the observer's Handler, so onChange runs on the
            // looper of the thread calling onStart.
            this._observer = new ContentObserver(new AsyncQueryHandler(getContentResolver()) {
                @Override
                protected Handler createHandler(Looper looper) {
                    return super.createHandler(looper);
                }
            }) {
                @Override
                public void onChange(boolean selfChange) {
                    _isDbChange = true;
                }
            };


            Uri chagedUri = UriChooser.getUri(Conversation.sAllThreadsUri);


            try {
                // notifyForDescendants is true, so changes beneath the URI count too; a failed
                // registration is only logged, and because the observer stays assigned, later
                // starts do not retry.
                getContentResolver().registerContentObserver(chagedUri, true, _observer);
            } catch (Exception ex) {
                Log.e("ActivityBase", "error registerContentObserver", ex);
            }
        }
    }

    @Override
    public void handleSettingsChanged(int msgType) {
        helper.handleSettingsChanged(msgType);
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
        // The base handleActionBar throws, so a subclass that does not override it gets a printed
        // stack trace here rather than a crash.
        if (_firstRun) {
            _firstRun = false;
            try {
                handleActionBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (_observer != null) {
            try {
                getContentResolver().unregisterContentObserver(_observer);
            } catch (Exception ex) {
                Log.e("ActivityBase", "error registerContentObserver", ex);
            }
            _observer = null;
        }
        super.onDestroy();
        helper.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
        _firstRun = true;

        // onConfigurationChanged repeats this so the background follows orientation when the
        // activity handles configuration changes without being recreated.
        int resBackgroundId = getBackgroundId();
        getWindow().setBackgroundDrawable(getBaseContext().getResources().getDrawable(resBackgroundId));

        final Intent intent = getIntent();
        if (intent != null) {
            // A null intent or missing extra leaves the flag false, which disables both the
            // observer and the back-press result.
            fromConversationList = intent.getBooleanExtra("fromConversation", false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int resBackgroundId = getBackgroundId();
        getWindow().setBackgroundDrawable(getBaseContext().getResources().getDrawable(resBackgroundId));
    }

    public int getBackgroundId() {
        return CommonUtils.isPortraitMode(this) ? R.drawable.app_background : R.drawable.app_background_landscape;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        helper.onUserInteraction();
    }

    @Override
    public ActivityHelper getActivityHelper() {
        return helper;
    }

    protected void setActionBarBackground(String background) {

    }

    @Override
    public boolean onSearchRequested() {
        return helper.onSearchRequested();
    }

    @Override
    public boolean showSearchScreen() {
        return true;
    }

    @Override
    public boolean registerBackgroundEvent() {
        return false;
    }

    @Override
    public void handleBackgroundEvent(int eventType, Bundle data) {

    }

    @Override
    public void handleMessageDeleted(String data) {

    }

    @Override
    public void handleActionBar() throws Exception {
        throw new Exception("Please Override this handleActionBar() method");
    }


    @Override
    public void handleIpOnly() {
        helper.handleIpOnly();
    }

    @Override
    public void onBackPressed() {
        if (fromConversationList) {
            Intent intent = getIntent();
            // The launching intent is reused as the result; setResult must precede
            // super.onBackPressed, which finishes the activity.
            intent.putExtra("isDBChanged", _isDbChange);
            setResult(AppCompatActivity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    protected boolean changeBackButtonColor(String color) {
        return false;
    }

    protected Toolbar mToolbar;

    public Toolbar getToolbar(){
        return mToolbar;
    }
    /**
     * Animates the action bar background between the normal and the compose colors.
     */
    public void tintSystemBars(boolean on){
        // The flag orders the pair: on animates from ColorPrimary to ColorPrimaryCompose, off
        // animates back.
        int fromColor, toColor;
        if(on){
            getResources().getColor(R.color.ColorPrimaryDark);
            fromColor = getResources().getColor(R.color.ColorPrimary);
            getResources().getColor(R.color.ColorPrimaryDarkCompose);
            toColor =  getResources().getColor(R.color.ColorPrimaryCompose);
        }else{
            getResources().getColor(R.color.ColorPrimaryDarkCompose);
            fromColor = getResources().getColor(R.color.ColorPrimaryCompose);
            getResources().getColor(R.color.ColorPrimaryDark);
            toColor =  getResources().getColor(R.color.ColorPrimary);
        }
        // Over 250 ms each frame blends the pair, sets a fresh ColorDrawable on the support action
        // bar and passes the color to setBlendedColor, so that action bar must exist while the
        // animation runs.
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0f, 1f);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animator){
                float position = animator.getAnimatedFraction();
                int blendedColor = blendColors(fromColor, toColor, position);
                ColorDrawable backgroundColor = new ColorDrawable(blendedColor);
                getSupportActionBar().setBackgroundDrawable(backgroundColor);
                setBlendedColor(blendedColor);

            }
        });
        colorAnimation.setDuration(250).start();

        // The bookmarked title is set as soon as the animation starts, not when it ends.
        if(!on){
            setStarredMessageTitle();
        }

    }
    protected void setBlendedColor(int blendedColor){
        // Do Nothing.
    }
    protected void setStarredMessageTitle(){
        getSupportActionBar().setTitle(R.string.bookmarked);
    }

    /**
     * Linear per-channel mix truncated to int with alpha forced opaque: black to white at ratio
     * 0.5 gives 255 * 0.5 = 127.5, so 0x7F7F7F, and ratios 0 and 1 return the RGB of from and to.
     */
    protected int blendColors(int from, int to, float ratio) {
        final float inverseRatio = 1f - ratio;

        final float r = Color.red(to) * ratio + Color.red(from) * inverseRatio;
        final float g = Color.green(to) * ratio + Color.green(from) * inverseRatio;
        final float b = Color.blue(to) * ratio + Color.blue(from) * inverseRatio;

        return Color.rgb((int) r, (int) g, (int) b);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1000:
                // Only the first result is checked, and an empty array, as on a cancelled request,
                // counts as denied; other request codes do nothing.
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                PrefManager.setBooleanPref(this, R.string.permission_contacts_key, permissionGranted);
                // The activity finishes and relaunches with the same intent, with no transition
                // animation, so the screen is rebuilt after the preference is stored.
                this.finish();
                startActivity(this.getIntent());
                overridePendingTransition(0, 0);
                break;
        }
    }

}
