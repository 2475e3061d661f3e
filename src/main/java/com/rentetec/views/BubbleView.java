/*
 * Draws one bubble: a translucent circle in the bubble's colour filling the view's shorter side,
 * with either its icon bitmap or its pitch name centred inside. Nothing is drawn until setBubble
 * is called, and each call redraws.
 */
package com.rentetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.rentetec.models.Bubble;
import com.rentetec.models.Instrument;

/**
 * One bubble, drawn as BubblesView draws it: a circle in its colour with its icon bitmap, or with
 * its note's name when it has none.
 */
public class BubbleView extends View {
    /**
     * Alpha on Paint's 0 to 255 scale for the circle.
     */
    private static final int BUBBLE_ALPHA = 204;
    private final Paint mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bubble mBubble;

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBubble(Bubble bubble) {
        mBubble = bubble;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBubble == null) {
            return;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        mColorPaint.setColor(mBubble.getColor().getColor());
        // Must follow setColor, which also replaces the paint's alpha with the colour's own.
        mColorPaint.setAlpha(BUBBLE_ALPHA);
        canvas.drawCircle(x, y, radius, mColorPaint);

        if (mBubble.getBitmap() != null) {
            // The bitmap is scaled into a centred square with sides one radius long: a 200 by 100
            // view gives radius 50, centre (100, 50) and the square from (75, 25) to (125, 75).
            RectF dest = new RectF(x - radius / 2, y - radius / 2, x + radius / 2, y + radius / 2);
            canvas.drawBitmap(mBubble.getBitmap(), null, dest, null);
        } else {
            // getNameForPitch gives back the pitch only when it is a bare key, so a full pitch
            // such as "C4" yields null and the circle stays empty.
            String pitchName = Instrument.getNameForPitch(getContext(), mBubble.getPitch());
            if (pitchName != null) {
                mTextPaint.setTextSize(radius * 0.5f);
                Rect textSize = new Rect();
                mTextPaint.getTextBounds(pitchName, 0, pitchName.length(), textSize);
                // drawText places the baseline at y, so moving it down by half the text's height
                // roughly centres the letters vertically.
                canvas.drawText(pitchName, x, textSize.height() / 2f + y, mTextPaint);
            }
        }
    }
}
