package com.tm.mms.TeleMessageClientApp.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * The interface that is used by the Slideshow presenter model to
 * change what the view does.
 * The view implementing this interface will translate the model's
 * set commands into the actions on the media View Objects contained
 * within the view.
 */

public interface SlideViewInterface extends ViewInterface {
    public void setImage(String name, Bitmap bitmap);

    public void setImageRegionFit(String fit);

    public void setImageVisibility(boolean visible);

    public void setText(String name, String text);

    public void setTextVisibility(boolean visible);

    public void setAudio(Uri audio, String name, Map<String, ?> extras);

    /**
     * Start, stop, pause and seek act on the audio set by setAudio. The video methods below do the
     * same for setVideo.
     */
    public void startAudio();

    public void stopAudio();

    public void pauseAudio();

    public void seekAudio(int seekTo);

    public void setVideo(String name, Uri video);

    public void startVideo();

    public void stopVideo();

    public void pauseVideo();

    public void seekVideo(int seekTo);

    public void setVideoVisibility(boolean visible);

    /**
     * Each of these takes the attachment's Uri and the text to show in place of its content.
     */
    public void setVcal(Uri vCal, String thumbnailText);

    public void setVcard(Uri vCard, String thumbnailText);
}
