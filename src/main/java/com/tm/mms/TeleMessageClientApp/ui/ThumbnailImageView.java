/*
 * Decodes an ImageModel's bitmap on a worker thread and hands it to a Handler, which hides the
 * progress view and shows the image. setProgressBar must be called before loadTumbnail, because
 * both touch _progressBar.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;

public class ThumbnailImageView extends ImageView {
    private View _progressBar;
    /**
     * The Handler is created with no looper argument, so it binds to the looper of the thread that
     * builds the view, and handleMessage runs there.
     */
    private Handler _handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    _progressBar.setVisibility(View.GONE);
	    Bitmap bitmap = (Bitmap) msg.obj;
	    setBackgroundColor(android.graphics.Color.TRANSPARENT);
	    setImageBitmap(bitmap);
	    setVisibility(View.VISIBLE);
	}
    };

    public ThumbnailImageView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public void setProgressBar(View progress) {
	_progressBar = progress;
    }

    public void loadTumbnail(final ImageModel imageModel) {
	// The progress view is shown before the worker starts, and the handler hides it again.
	_progressBar.setVisibility(View.VISIBLE);

	new Thread(new Runnable() {
	    @Override
	    public void run() {
		Bitmap bitmap = imageModel.getBitmap();
		// When the model has no bitmap, a missing-thumbnail placeholder is shown instead.
		if (bitmap == null) {
		    bitmap = BitmapFactory.decodeResource(getResources(),
			    R.drawable.ic_missing_thumbnail_picture);

		}
		Message msg = new Message();
		msg.obj = bitmap;
		_handler.sendMessage(msg);
	    }
	}).start();
    }

}
