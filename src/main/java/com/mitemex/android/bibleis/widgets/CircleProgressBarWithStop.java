/*
 * Draws a filled blue square over the normal progress bar drawing. The square covers the middle
 * third of the view in each direction and is worked out again from the current size on every draw.
 */
package com.mitemex.android.bibleis.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar that draws a filled stop square in its center.
 *
 */
public class CircleProgressBarWithStop extends ProgressBar {
    Paint myPaint = new Paint();

    public CircleProgressBarWithStop(Context context) {
        super(context);
    }

    public CircleProgressBarWithStop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressBarWithStop(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        myPaint.setColor(Color.parseColor("#FF379bde"));
        myPaint.setStyle(Paint.Style.FILL);
        myPaint.setStrokeWidth(3);
        int height = getHeight();
        int width = getWidth();
        // The top and bottom are inset by a third of the height, and the sides by a third of the
        // width. For a 90×60 view the square runs from (30, 20) to (60, 40).
        int squar_padding = height/3;
        int square_width = width/3;

        //draw the stop square in the middle third of the view
        canvas.drawRect(square_width, squar_padding, (width - square_width), (height - squar_padding), myPaint);

    }
}
