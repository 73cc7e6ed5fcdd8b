/*
 * Conversation-list screen built on ConversationListActivityBase. It inflates a layout with a
 * clickable banner that opens a URI from a string resource. Its options menu has an issue-report
 * item that shows a confirmation dialog, and tapping the dialog's short linkified message swaps in
 * the full log file. Confirming starts a background thread that sends the attachments log through
 * TMNetworkManager, with this fragment as the ITMRequest callback. onSuccess and onFailure report
 * the outcome as a toast.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class ConversationListActivity extends ConversationListActivityBase implements
        ITMRequest {

    /**
     * Factory that marks the new fragment as visible to the user before returning it.
     */
    public static Fragment getInstance() {
        Fragment f = new ConversationListActivity();
        f.setUserVisibleHint(true);
        return f;
    }

    /**
     * Handler for the creating thread; it defers the log-text swap in the issue dialog.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout params are not resolved against
        // container.
        View root = inflater.inflate(R.layout.conversation_list_screen, null);
        TextView textView = (TextView) root.findViewById(R.id.text1);
        textView.setText(Html.fromHtml(getString(R.string.banner_up)));
        LinearLayout linear_layout = (LinearLayout) root.findViewById(R.id.banner);
        linear_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The banner opens its URI with whatever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse(getString(R.string.elal_uri));
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);

            }
        });
        return root;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
          inflater.inflate(R.menu.conversation_list_menu, menu);
          super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection counts as activity and resets the idle-timeout lock.
        IdleTimeManager.getInstance().resetIdleTime();
        int menuid = item.getItemId();

        if (menuid == R.id.issue_report) {
            tracker.trackEvent("MessagingPreferenceActivity", "Issue report click", "", -1);
            // The log is read into the builder before the dialog opens, so the text shown later is
            // a snapshot from this moment.
            final StringBuilder str = new StringBuilder(Log.getLogFileAsString());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.issue_report_list_title);
            builder.setMessage(getString(R.string.issue_report_list_summery)+ "?");
            final TextView message = new TextView(getActivity());
            final SpannableString s = new SpannableString(Html.fromHtml(getString(R.string.view_log)));
            Linkify.addLinks(s, Linkify.ALL);
            message.setText(TextUtils.concat(s, "\n"));
            message.setGravity(Gravity.CENTER);
            message.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger-up event expands the text. Other events return false and go
                    // to the TextView's default handling, including scrolling.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Caps the height at 20 lines; ScrollingMovementMethod lets the user
                        // scroll through the rest.
                        message.setMaxLines(20);
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                message.setGravity(Gravity.LEFT);
                                message.setText(str);
                            }
                        });
                        return true;
                    }
                    return false;
                }
            });
            message.setMovementMethod(new ScrollingMovementMethod());
            builder.setView(message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sends the log on a new thread so network work stays off the UI thread;
                    // getActivity() is read inside it when it runs.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            TMNetworkManager.getInstance().getLogRequest(
                                    getActivity().getApplicationContext(),
                                    ConversationListActivity.this, Log.getAttachmentsLog(null));

                        }
                    }).start();

                }
            });
            builder.setNegativeButton(R.string.no, null);
            AlertDialog dialog = builder.show();
            // Passes the open dialog to IdleTimeManager so the idle handling holds a reference to
            // it.
            IdleTimeManager.getInstance().setDialogCallback(dialog);
        }
        // Returns true for every item, including any not handled above.
        return true;
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    public void onSuccess(TMRequest request, Object res) {
        // Uses the application context, so the toast does not depend on the fragment still being
        // attached when the callback arrives.
        CommonUtils.makeToast(TeleMessageAppBase.getTeleMessageAppContext(), null,
                R.string.log_report_sent);

    }

    @Override
    public void onFailure(TMRequest request, Object res) {
        CommonUtils.makeToast(TeleMessageAppBase.getTeleMessageAppContext(), null,
                R.string.log_report_failed);

    }
}
