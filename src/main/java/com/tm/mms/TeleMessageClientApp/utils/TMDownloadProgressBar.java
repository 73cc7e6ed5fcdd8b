package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Progress of an attachment transfer in a chat row: a progress bar with a close button, shown in
 * place of the download button. Any of the three views may be missing from the row; those are
 * skipped.
 */
public class TMDownloadProgressBar {

    private static final int DEFAULT_MAXIMUM = 100;

    private final ProgressBar _progressBar;
    private final ImageView _downloadImage;
    private final ImageView _closeButton;
    private IDownloadProgressBarListener _listener;

    public TMDownloadProgressBar(ProgressBar progressBar, ImageView downloadImage, ImageView closeButton,
                                 IDownloadProgressBarListener listener) {
        _progressBar = progressBar;
        _downloadImage = downloadImage;
        _closeButton = closeButton;
        _listener = listener;
    }

    /**
     * Shows the bar and the close button and hides the download button. Pressing close tells the
     * listener and puts the download button back.
     */
    public void createProgressBar(Context context) {
        if (_progressBar != null) {
            _progressBar.setIndeterminate(false);
            if (_progressBar.getMax() <= 0) {
                _progressBar.setMax(DEFAULT_MAXIMUM);
            }
            _progressBar.setVisibility(View.VISIBLE);
        }
        if (_downloadImage != null) {
            _downloadImage.setVisibility(View.GONE);
        }
        if (_closeButton != null) {
            _closeButton.setVisibility(View.VISIBLE);
            _closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_listener != null) {
                        _listener.onCloseProgress();
                    }
                    hideProgress();
                }
            });
        }
    }

    /**
     * Hides the bar and the close button and shows the download button, so the transfer can be
     * started again.
     */
    public void hideProgress() {
        if (_progressBar != null) {
            _progressBar.setVisibility(View.GONE);
            _progressBar.setProgress(0);
        }
        if (_closeButton != null) {
            _closeButton.setVisibility(View.GONE);
        }
        if (_downloadImage != null) {
            _downloadImage.setVisibility(View.VISIBLE);
        }
    }

    public void setMaximum(int max) {
        if (_progressBar != null && max > 0) {
            _progressBar.setMax(max);
        }
    }

    /**
     * Moves the bar to progress, showing it if it was hidden.
     */
    public void showProgress(int progress) {
        if (_progressBar != null) {
            if (_progressBar.getVisibility() != View.VISIBLE) {
                _progressBar.setVisibility(View.VISIBLE);
                if (_closeButton != null) {
                    _closeButton.setVisibility(View.VISIBLE);
                }
                if (_downloadImage != null) {
                    _downloadImage.setVisibility(View.GONE);
                }
            }
            _progressBar.setProgress(progress);
        }
    }

    /**
     * The transfer ended or the row is being reused: the bar and close button go away and the
     * listener is dropped.
     */
    public void finishProgress() {
        if (_progressBar != null) {
            _progressBar.setVisibility(View.GONE);
        }
        if (_closeButton != null) {
            _closeButton.setOnClickListener(null);
            _closeButton.setVisibility(View.GONE);
        }
        _listener = null;
    }
}
