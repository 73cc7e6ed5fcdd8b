/*
 * Shows one image full screen with zoom support, taking the image from the "uri" extra and its
 * kind from the TYPE extra. BMP files are decoded completely into a bitmap by decodeUriToBitmap,
 * and the screen closes if that yields null or runs out of memory. GIFs load by URI with tiling
 * disabled, and other types load by URI directly. The system bars are then hidden in sticky
 * immersive mode.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class Viewer extends Activity {

    SubsamplingScaleImageView img;
    String type;
    boolean isGif = false;
    boolean isBMPfile = false;
    public static final String TYPE = "type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer);
        img = (SubsamplingScaleImageView) findViewById(R.id.imageViewer);
        Uri uri = getIntent().getParcelableExtra("uri");
        if (getIntent().getExtras() != null) {
            type = getIntent().getExtras().getString(TYPE);
            // Matching is by substring, so a type such as "image/gif" selects the GIF path;
            // without extras both flags stay false and the plain URI path is used.
            isGif = type.contains("gif");
            isBMPfile = type.contains("bmp");
        }
        // A decoded bitmap is used instead of the URI; on null or OutOfMemoryError the activity
        // finishes instead of showing an empty view.
        if (isBMPfile) {
            try {
                Bitmap bitmap = decodeUriToBitmap(this, uri);
                if (bitmap == null) {
                    Log.d("Viewer", "cant load bmp file");
                    finish();
                    return;
                }
                img.setImage(ImageSource.bitmap(bitmap));
            } catch (OutOfMemoryError e) {
                Log.d("Viewer", "cant load bmp file", e);
                finish();
            }
        } else if (isGif) {
            // The GIF is loaded from its URI with tiling turned off.
            img.setImage(ImageSource.uri(uri).tilingDisabled());

        } else {
            img.setImage(ImageSource.uri(uri));
        }

        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

    }

    /**
     * Opens the URI through the content resolver and decodes the whole stream, closing it in
     * finally. Returns null if the file is missing, any other exception occurs, or BitmapFactory
     * cannot decode the data. OutOfMemoryError is not an Exception, so it passes through to the
     * caller.
     */
    public static Bitmap decodeUriToBitmap(Context mContext, Uri sendUri) {
        Bitmap getBitmap = null;
        try {
            InputStream image_stream = null;
            try {

                image_stream = mContext.getContentResolver().openInputStream(sendUri);

                getBitmap = BitmapFactory.decodeStream(image_stream);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (image_stream != null) {
                    image_stream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBitmap;
    }

}
