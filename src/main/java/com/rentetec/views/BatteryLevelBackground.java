/*
 * Draws a bar filled from the bottom up to a percent of the view's height, in one paint colour;
 * each setter triggers a redraw.
 */
package com.rentetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring's battery bar: filled from the bottom to the battery's percent, in the given colour.
 */
public class BatteryLevelBackground extends View {
    private final Paint mPaint = new Paint();
    private int mPercent;

    public BatteryLevelBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercent(int percent) {
        mPercent = percent;
        invalidate();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At 75 percent on a view 200 px high, top = 200 * 25 / 100 = 50, so the rectangle covers
        // rows 50 to 200.
        float top = getHeight() * (100 - mPercent) / 100f;
        canvas.drawRect(0, top, getWidth(), getHeight(), mPaint);
    }
}
