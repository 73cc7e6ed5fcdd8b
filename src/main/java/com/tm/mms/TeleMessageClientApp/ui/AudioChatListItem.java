/*
 * Renders one audio message in a chat list, with a play button, a time label and a seek bar kept
 * in step with the shared TmAudioMediaPlayer. setMsgItem must supply the message before initView,
 * which reads the length, sets up the seek bar and play button, and resyncs with the player if it
 * already holds this message. The player reports back through setButtonState, updateView,
 * updateSeekBar and resetView. getUri resolves the audio source differently for IP and MMS
 * messages and looks it up again on each call.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.multimedia.IMediaPlayer;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

public class AudioChatListItem extends LinearLayout implements com.tm.mms.TeleMessageClientApp.multimedia.IMediaPlayer {
    /**
     * initView caches this for IP messages, while getUri and resetView fetch their own copy.
     */
    IPMsgItem item = null;
    MessageItem msgItem;
    private Context mContext;

    public AudioChatListItem(Context context) {
        super(context);
        mContext = context;
    }

    public AudioChatListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AudioChatListItem(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * A null argument is ignored, so the message set earlier stays in place.
     */
    public void setMsgItem(MessageItem item) {
        if (item != null)
            this.msgItem = item;
    }

    /**
     * Shows only a length text: it clears the button background and hides the seek bar.
     */
    public void setViewStart(String length) {
        ImageButton iButton = (ImageButton) findViewById(R.id.play_audio_button);
        iButton.setBackgroundResource(0);

        TextView tv = (TextView) findViewById(R.id.audio_time);
        tv.setText(length);

        View seekBar = findViewById(R.id.seekBar);
        seekBar.setVisibility(View.GONE);
    }

    private Uri getUri() {
        Uri uri;

        // For IP messages, this looks up the stored IPMsgItem by message id, maps its
        // attachmentUri through UriChooser and adds the IP parameter. MMS messages use the audio
        // of the first slide. It throws if msgItem was never set.
        if(msgItem.isIPMessage()) {
            IPMsgItem item = CommonUtils.getInstance(getContext()).getIPMsgItem(msgItem.getMessageId());
            Log.i("AudioChatListItemBase - getUri: IPMsgItem","item =  " + item);
            Uri newUri = UriChooser.getUri(item.attachmentUri);

            uri = CommonUtils.appendIPParameter(newUri);
        }
        else {
            uri = msgItem.mSlideshow.get(0).getAudio().getUri();
        }

        return uri;
    }

    public void initView() {

        ImageButton play = (ImageButton) findViewById(R.id.play_audio_button);
        TextView tv = (TextView) findViewById(R.id.audio_time);

        play.setBackgroundResource(R.drawable.player_chatplay);

        String temp = "";
        // IP messages take their duration from the attachment and MMS messages from the resolved
        // URI. The same string is formatted for the label and converted into the seek bar maximum.
        if(msgItem.isIPMessage()){
            item = CommonUtils.getInstance(getContext()).getIPMsgItem(msgItem.getMessageId());
            Log.i("AudioChatListItemBase - initView: IPMsgItem","item =  " + item);
            temp = MessageUtils.getDuration(getContext(),item.attachmentUri);
        }else{
            temp = MessageUtils.getMmsLength(getContext(), getUri());
        }

        String length = MessageUtils.getLengthFormate(temp);

        SeekBar seekBar= (SeekBar) findViewById(R.id.seekBar);
        seekBar.setVisibility(View.VISIBLE);
        // The seek bar's range is the duration value, so progress is in the same units passed to
        // seekTo and read from getCurrentPosition.
        int max = (int)MessageUtils.getLongDuration(temp);
        seekBar.setMax(max);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags on IP messages act here. The label shows the remaining time,
                // which is max minus progress.
                if(fromUser){
                    if(msgItem.isIPMessage()) {
                        updateView(seekBar.getMax() - progress);

                        // If the player is on this message, it seeks and keeps the current icon.
                        // Otherwise nothing plays, so a nonzero position shows the paused icon and
                        // zero shows the stopped one.
                        if(TmAudioMediaPlayer.isThisViewNeedRegister(getUri(), msgItem.getMessageId())){
                            TmAudioMediaPlayer.getInstance().seekTo(progress);
                            if(TmAudioMediaPlayer.getInstance().isPlaying())
                                setButtonState(TmAudioMediaPlayer.MP_STATE.PLAYING);
                            else
                                setButtonState(TmAudioMediaPlayer.MP_STATE.PAUSED);
                        }
                        else{
                            if(progress > 0)
                                setButtonState(TmAudioMediaPlayer.MP_STATE.PAUSED);
                            else
                                setButtonState(TmAudioMediaPlayer.MP_STATE.STOPPED);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Falls back to 00:00 when the formatted length is null.
        if (length == null) {
            tv.setText("00:00");
        } else
            tv.setText(length);


        play.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The button's parent is cast to IMediaPlayer and is expected to be this row. The
                // message id and IP flag tell the player which message to play or pause.
                TmAudioMediaPlayer.getInstance().PlayOrPause(getUri(), (IMediaPlayer) v.getParent(), msgItem.getMessageId(), msgItem.isIPMessage());
            }
        });

        // When the player already holds this message, the row takes on the player's state,
        // remaining time and position instead of starting from zero.
        if(TmAudioMediaPlayer.isThisViewNeedRegister(getUri(), msgItem.getMessageId())) {
            setButtonState(TmAudioMediaPlayer.getInstance().getState());
            setCurrentTime(TmAudioMediaPlayer.getInstance().getDuration() - TmAudioMediaPlayer.getInstance().getCurrentPosition());
            updateSeekBarCurrentTime(TmAudioMediaPlayer.getInstance().getCurrentPosition());
        }

        // The cast requires the parent to be a RelativeLayout; the row gets a 10 dp top margin.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int pxT = CommonUtils.getInstance(getContext()).dpToPx(10.0, getContext());
        params.setMargins(0, pxT, 0, 0);
    }

    public void updateView(
            int time) {
        TextView tv = (TextView) findViewById(R.id.audio_time);

        // Converts milliseconds to whole seconds, then posts mm:ss to the main thread, so 61500
        // becomes 61 seconds and is shown as 01:01.
        final int position = time / 1000;

        Handler mainHandler = new Handler(getContext().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                int min = position / 60;
                int sec = position % 60;
                String len = String.format("%02d:%02d", min, sec);
                tv.setText(len);
            }
        } ;
        mainHandler.post(myRunnable);
    }

    /**
     * Uses the same formatting as updateView but sets the text directly, so callers must already
     * be on the UI thread, as initView is.
     */
    private void setCurrentTime(
            int time) {
        TextView tv = (TextView) findViewById(R.id.audio_time);

        int position = time / 1000;
        int min = position / 60;
        int sec = position % 60;
        String len = String.format("%02d:%02d",min, sec );
        tv.setText(len);
    }

    /**
     * Sets the seek bar to a position in the same units as its maximum.
     */
    public void updateSeekBar(int time) {
        SeekBar seekBar= (SeekBar) findViewById(R.id.seekBar);
        seekBar.setProgress(time);
    }

    private void updateSeekBarCurrentTime(int time) {
        SeekBar seekBar= (SeekBar) findViewById(R.id.seekBar);
        seekBar.setProgress(time);
    }

    /**
     * PAUSED and every state other than PLAYING show the play icon; only PLAYING shows the stop
     * icon.
     */
    public void setButtonState(TmAudioMediaPlayer.MP_STATE state) {
        View viewButton = findViewById(R.id.play_audio_button);
        int id;
        if (state == TmAudioMediaPlayer.MP_STATE.PAUSED) {
            id = R.drawable.player_chatplay;
        } else if (state == TmAudioMediaPlayer.MP_STATE.PLAYING) {
            id = R.drawable.player_chatstop;
        } else {
            id = R.drawable.player_chatplay;
        }
        viewButton.setBackgroundResource(id);
    }


    /**
     * Restores the idle look: stopped icon, full length and progress 0. IP messages read the raw
     * stored attachment URI with flag true, and MMS messages use getUri with flag false.
     */
    public void resetView() {
        setButtonState(TmAudioMediaPlayer.MP_STATE.STOPPED);

        TextView tv = (TextView) findViewById(R.id.audio_time);
        String length;
        if(msgItem.isIPMessage()){
            length = MessageUtils.getMultimediaLength(getContext(), CommonUtils.getInstance(getContext()).getIPMsgItem(msgItem.getMessageId()).attachmentUri, null, true);
        }else{
            length = MessageUtils.getMultimediaLength(getContext(), getUri(), null, false);
        }
        tv.setText(length);

        SeekBar seekBar= (SeekBar) findViewById(R.id.seekBar);
        seekBar.setProgress(0);
    }

    @Override
    public int getProgressPosition() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        return seekBar.getProgress();
    }
}
