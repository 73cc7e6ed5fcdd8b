package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line of one colour between the rows of a vertical list; the last row gets none.
 */
public class LinearDividerItemDecoration extends RecyclerView.ItemDecoration {

	private final Paint mPaint;
	private final int mHeight;

	/**
	 * @param colorId the colour resource of the line
	 * @param height  the height of the line in pixels
	 */
	public LinearDividerItemDecoration(Context context, int colorId, int height) {
		mPaint = new Paint();
		mPaint.setColor(ContextCompat.getColor(context, colorId));
		mPaint.setStyle(Paint.Style.FILL);
		mHeight = height;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (!isLast(view, parent, state)) {
			outRect.set(0, 0, 0, mHeight);
		} else {
			outRect.setEmpty();
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (isLast(child, parent, state)) {
				continue;
			}
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
			c.drawRect(left, top, right, top + mHeight, mPaint);
		}
	}

	private boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
	}
}
