package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

/**
 * One recipient of a RecipientsEditor drawn as a rounded tile with its name. The span covers the
 * recipient's text and the separator after it, so removing the tile removes both.
 */
public class TMChip extends ReplacementSpan {

    private static final int BACKGROUND_COLOR = Color.rgb(0xDD, 0xE6, 0xEE);
    private static final int TEXT_COLOR = Color.BLACK;
    private static final float PADDING_DP = 6;
    private static final float RADIUS_DP = 10;

    private final String _name;
    private final float _padding;
    private final float _radius;

    public TMChip(Context context, CharSequence name) {
        _name = name == null ? "" : name.toString();
        _padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP, context.getResources().getDisplayMetrics());
        _radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RADIUS_DP, context.getResources().getDisplayMetrics());
    }

    public String getName() {
        return _name;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        // A little space after the tile keeps two tiles apart.
        return Math.round(paint.measureText(_name) + 3 * _padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float width = paint.measureText(_name) + 2 * _padding;
        RectF rect = new RectF(x, top, x + width, bottom);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRoundRect(rect, _radius, _radius, paint);
        paint.setColor(TEXT_COLOR);
        canvas.drawText(_name, x + _padding, y, paint);
        paint.setColor(oldColor);
    }
}
