/*
 * Clips a bitmap to the oval that fills its bounds. The bitmap becomes the paint's shader; each
 * bounds change recomputes the shader matrix so the image covers the bounds, centred, and draw
 * only paints the oval with that paint, so the image shows inside it alone.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap inside a circle (an oval when the bounds are not square), scaled to fill the
 * bounds. Used for contact and group pictures.
 */
public class RoundedDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint;
	private final BitmapShader mShader;
	private final RectF mRect = new RectF();
	private final Matrix mShaderMatrix = new Matrix();

	public RoundedDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRect.set(bounds);
		// The bitmap is scaled so that it covers the bounds, centred, keeping its proportions.
		float scale = Math.max(bounds.width() / (float) mBitmap.getWidth(),
				bounds.height() / (float) mBitmap.getHeight());
		// Example: a 200x100 bitmap in 50x50 bounds at the origin gives scale max(0.25, 0.5) =
		// 0.5, a 100x50 image, dx = -25 and dy = 0, so the middle half of the width shows.
		float dx = bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f;
		float dy = bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f;
		// Scaling is set before the translation, so dx and dy are in bound pixels.
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(dx, dy);
		mShader.setLocalMatrix(mShaderMatrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mRect, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Nothing is painted outside the oval, so the drawable is never opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
