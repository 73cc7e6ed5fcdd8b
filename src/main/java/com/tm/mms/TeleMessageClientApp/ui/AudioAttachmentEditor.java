/*
 * Shows a recorded audio attachment inside a composer layout and links its buttons to the shared
 * TmAudioMediaPlayer. update hides any previous view and, when the message has an attachment,
 * createMediaView reveals the recorder panel, stores the URI and wires the play, stop and remove
 * buttons. The player calls back through setButtonState, updateView and resetView to change icons
 * and the time text, and updateView and resetView post their work to the main looper. Removal is
 * delegated by sending message code 10 to the handler passed to setHandler.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.multimedia.IMediaPlayer;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class AudioAttachmentEditor extends LinearLayout implements IAttachmentEditor, com.tm.mms.TeleMessageClientApp.multimedia.IMediaPlayer {
    protected final Context mContext;

    protected Presenter mPresenter;
    protected View mView;
    protected boolean mCanSend;
    protected Button mSendButton;
    protected int mType = -1;
    protected Handler mHandler;

    Uri uri;
    String length = "";

    public AudioAttachmentEditor(Context context) {
        super(context);
        mContext = context;
    }

    public AudioAttachmentEditor(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
    }

    public void update(WorkingMessage msg) {
        hideView();

        // Clearing mView first means that, when the message has no attachment, the next hideView
        // has nothing to hide.
        mView = null;
        if (msg.hasAttachment()) {
            mView = createMediaView(msg.getMultimedia().getAttachmentUri());
            mPresenter = null;
        }
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }
    public void setCanSend(boolean aCanSend)
    {
    }

    public void hideView()
    {
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
    }

    private View createMediaView(Uri attachmentUri) {
        // The panel is looked up inside this layout, so the layout must already contain
        // recorderPart2 and its child views; otherwise a lookup returns null and the calls below
        // throw.
        LinearLayout view = (LinearLayout) findViewById(R.id.recorderPart2);
        view.setVisibility(View.VISIBLE);

        uri = attachmentUri;

        View viewButton = view.findViewById(R.id.play_record);
        if (CommonUtils.isRTL())
            viewButton.setScaleX(-1);
        // The URI travels on the button tag, so the click listener reads exactly the one set here.
        viewButton.setTag(attachmentUri);

        View removeButton = view.findViewById(R.id.remove_recording);
        removeButton.setContentDescription(mContext.getString(R.string.remove));

        viewButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Uri uri = (Uri) v.getTag();
                // Message id -1 and flag true identify this editor's attachment to the player. The
                // button's parent is cast, so it must implement IMediaPlayer.
                TmAudioMediaPlayer.getInstance().PlayOrPause(uri, (IMediaPlayer) v.getParent(), -1, true);
            }
        });

        View stopButton = findViewById(R.id.stop_play);
        // Stop stays hidden until setButtonState reports PAUSED or PLAYING.
        stopButton.setVisibility(INVISIBLE);
        stopButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TmAudioMediaPlayer.getInstance().stopPlay();
            }
        });

        String length = MessageUtils.getMultimediaLength(mContext, attachmentUri, null, true);
        TextView tv = (TextView) findViewById(R.id.recorderCounting2);
        tv.setText(length);
        // message sent to the handler to remove the recorded audio
        removeButton.setOnClickListener(new MessageOnClick(10));

        // If the player is already handling this URI, the panel shows the player's current state
        // and the remaining time, which is duration minus position.
        if(TmAudioMediaPlayer.isThisViewNeedRegister(uri, -1)) {
            setButtonState(TmAudioMediaPlayer.getInstance().getState());
            updateView(TmAudioMediaPlayer.getInstance().getDuration() - TmAudioMediaPlayer.getInstance().getCurrentPosition());
        }

        return view;
    }

    public void updateView(
            int time) {
        TextView tv = (TextView) findViewById(R.id.recorderCounting2);

        // Integer division drops the milliseconds, so 125900 becomes 125 seconds and is shown as
        // 02:05.
        final int position = time / 1000;
        // Posting to the main looper makes the text change on the UI thread, whichever thread
        // calls this.
        Handler mainHandler = new Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
          @Override
          public void run() {
              int min = position / 60;
              int sec = position % 60;
              String len = String.format("%02d:%02d", min, sec);
              tv.setText(len);
          }
        };
        mainHandler.post(myRunnable);
    }

    public void updateSeekBar(int time) {
        //todo: not implementation.
    }

    @Override
    public void setButtonState(TmAudioMediaPlayer.MP_STATE state) {
        View viewButton = findViewById(R.id.play_record);
        View stopButton = findViewById(R.id.stop_play);
        int id;

        // PAUSED and PLAYING both reveal the stop button. Any other state, including STOPPED,
        // hides it and shows the play icon.
        if(state == TmAudioMediaPlayer.MP_STATE.PAUSED){
            id = R.drawable.r_playic_play;
            stopButton.setVisibility(View.VISIBLE);
        }
        else if(state == TmAudioMediaPlayer.MP_STATE.PLAYING){
            id = R.drawable.r_playpose;
            stopButton.setVisibility(View.VISIBLE);
        }
        else {
            id = R.drawable.r_playic_play;
            stopButton.setVisibility(View.INVISIBLE);
        }
        viewButton.setBackgroundResource(id);
        // Applies the horizontal mirror again for right-to-left layouts after the background
        // changes.
        if (CommonUtils.isRTL())
            viewButton.setScaleX(-1);
    }

    @Override
    public void resetView() {
        // On the main thread, this restores the stopped icon and the full length of the stored
        // uri.
        Handler mainHandler = new Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                setButtonState(TmAudioMediaPlayer.MP_STATE.STOPPED);
                TextView tv = (TextView) findViewById(R.id.recorderCounting2);
                String length = MessageUtils.getMultimediaLength(mContext, uri, null, true);
                tv.setText(length);
            }
        } ;
        mainHandler.post(myRunnable);
    }

    @Override
    public int getProgressPosition() {
        //not implementation.
        return 0;
    }


    private class MessageOnClick implements OnClickListener {
        private int mWhat;
        public MessageOnClick(int what) {
            mWhat = what;
        }

        public void onClick(View v) {
            // The message targets mHandler, so setHandler must be called before the remove button
            // is pressed; only the what code is carried.
            Message msg = Message.obtain(mHandler, mWhat);
            msg.sendToTarget();
        }
    }
}
