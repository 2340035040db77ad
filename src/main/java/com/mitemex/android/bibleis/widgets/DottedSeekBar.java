/*
 * Draws, on top of the inherited seek bar, a number or a vertical marker line at each dot
 * position, with the width split into equal slots. The dot list comes from setDots or an XML
 * integer-array attribute. It fixes the maximum at (dots - 1) × granularity, so each dot covers
 * granularity progress steps, and setDots and setGranularity each rebuild that maximum. Once
 * setArrayNumber has supplied numbers, onDraw writes a number for each dot and hides the one at
 * the current progress. Otherwise it draws lines and leaves out any line the progress is on or
 * next to.
 */
package com.mitemex.android.bibleis.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mitemex.android.bibleis.R;

/**
 * Seek bar that draws numbers or marker lines at the dot positions.
 * 
 */
public class DottedSeekBar extends CustomSeekBar {

    /**
     * Each value is both a slot index along the width and an index into arrayNumbers. When numbers
     * are drawn, every value must lie within that array.
     */
    private int[] mDotsPositions = null;
    private int granularity = 1;
    private Paint paintNumber;
    private Paint selected;
    private Paint unselected;
    private Paint line;
    private int[] arrayNumbers = null;
    int fontColor;
    private Paint white;

    public DottedSeekBar(Context context) {
        super(context);
        init(null);
    }

    public DottedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DottedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        paintNumber = new Paint(Paint.ANTI_ALIAS_FLAG);
        fontColor = getResources().getColor(R.color.font_gray_3);
        paintNumber.setStyle(Paint.Style.FILL);
        paintNumber.setColor(fontColor);

        selected = new Paint(Paint.ANTI_ALIAS_FLAG);
        selected.setColor(getContext().getResources().getColor(R.color.font_gray_3));
        selected.setStyle(Paint.Style.FILL);

        unselected = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This transparent paint is used for the number at the current progress, so that number is
        // drawn invisibly.
        unselected.setColor(getContext().getResources().getColor(android.R.color.transparent));
        unselected.setStyle(Paint.Style.FILL);

        line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(getResources().getColor(R.color.chapter_line));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f);
        white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);
        white.setStyle(Paint.Style.FILL);

        // get Attrs
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DottedSeekBar, 0, 0);
        // When the styled attribute names an integer-array resource, its values become the dot
        // positions. The maximum is not updated here, only in setDots and setGranularity.
        int resId = a.getResourceId(1, 0);
        if (resId != 0) {
            mDotsPositions = getResources().getIntArray(resId);
        }
        a.recycle();

    }

    public void setGranularity(int aGranularity) {

        if (aGranularity < 1) {
            aGranularity = 1; // min
        }

        // update maximum
        if (mDotsPositions != null && mDotsPositions.length > 0) {
            // The maximum is computed from the new value before the field is stored. Five dots
            // with granularity 10 give a maximum of 40.
            setMax( (mDotsPositions.length - 1) * aGranularity);
        }

        // set
        this.granularity = aGranularity;
    }

    public int getGranularity() {
        return granularity;
    }

    public void setDots(int[] aDotsPositions) {
        mDotsPositions = aDotsPositions;
        if (mDotsPositions != null && mDotsPositions.length > 0) {
            // Uses the current granularity, so a later setGranularity recomputes the maximum for
            // these dots.
            setMax( (mDotsPositions.length - 1) * granularity);
        }
        invalidate();
    }

    public Drawable getSeekBarThumb() {
        return m_thumb;
    }

    public void setArrayNumber(int[] arrayNumbers) {
        this.arrayNumbers = arrayNumbers;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int scaled_max = getMax();
        if (granularity > 1) {
            float dMax = (scaled_max * 1f) / granularity;
            // Turns the maximum back into dot slots. A maximum of 40 with granularity 10 gives 4.
            scaled_max = Math.round(dMax);
        }

        // The width is divided by the slot count in integer math, so any remainder is dropped. 500
        // pixels over 4 slots gives 125.
        float spaceBetweenBars = scaled_max > 0 ? getMeasuredWidth() / (scaled_max) : 0;
        float centerY = getMeasuredHeight() * 0.5f;

        float padding_left = 0;
        if (m_thumb != null) {
            // A quarter of the thumb's bounds width, used to shift the inner lines.
            padding_left = m_thumb.getBounds().width() * 0.25f;
        }

        if (mDotsPositions != null && mDotsPositions.length != 0 && granularity > 0) {

            for (int i : mDotsPositions) {

                int progress = getProgress();
                int scaled_progress = progress;
                if (granularity > 1) {
                    float dProgress = progress * 1f / granularity;
                    // Rounds the progress to the nearest dot index. Progress 16 with granularity
                    // 10 gives dot 2.
                    scaled_progress = Math.round(dProgress);
                }

                if (arrayNumbers != null) {
                    Resources resources = getResources();
                    DisplayMetrics metrics = resources.getDisplayMetrics();
                    int textSize = resources.getDimensionPixelSize(R.dimen.font_size_xsmall);

                    // calc X FOR NUMBERS
                    float newX = i * spaceBetweenBars;
                    if (i == 0) {
                        newX += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
                    } else {
                        // The number for dot 0 moves right by 10dp, and each later one moves left
                        // by i × 5dp. At density 2, dot 3 with a 125-pixel gap lands at 375 - 30 =
                        // 345.
                        newX -= (i * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics));
                    }

                    paintNumber.setTextSize(textSize);
                    canvas.drawText(String.valueOf(arrayNumbers[i]), newX, centerY + (centerY * 0.4f), i == scaled_progress ? unselected : paintNumber);
                } else {
                    int mid_point = scaled_max / 2;
                    float line_center_x;
                    float padding_left2;
                    float padding_right2;
                    if (i < mid_point) {
                        line_center_x = (float)(i*spaceBetweenBars + padding_left * (mid_point-i-0.5));
                        padding_left2 = padding_left;
                        padding_right2 = 0;
                    } else if (i > mid_point) {
                        line_center_x = (float)(i*spaceBetweenBars - padding_left * (i-mid_point-0.5));
                        padding_right2 = padding_left;
                        padding_left2 = 0;
                    } else {
                        line_center_x = i*spaceBetweenBars;
                        padding_right2 = padding_left/2;
                        padding_left2 = padding_right2;
                    }
                    // This equals line_center_x plus half of (padding_left2 - padding_right2).
                    // Before the midpoint it adds half of padding_left, past it subtracts the
                    // same, and at the midpoint it adds nothing.
                    float line_x = (line_center_x - padding_right2 + line_center_x + padding_left2)/2;

                    float line_top = (float)(getMeasuredHeight()*0.3);
                    float line_bottom = (float)(getMeasuredHeight()*0.7);
                    float line_start_x = getMeasuredWidth()-1; // line needs to be 1px smaller so left line isn't cut off
                    // A dot of value 0 sits 1 pixel inside the left edge. A dot equal to the
                    // list's last value sits 1 pixel inside the right edge. Neither uses the
                    // computed position.
                    if(i == 0) {
                        line_start_x = 1;
                    } else if(i == mDotsPositions[mDotsPositions.length - 1]) {
                        line_start_x = getMeasuredWidth()-1; // line needs to be 1px smaller so right line isn't cut off
                    } else {
                        line_start_x = line_x;
                    }

                    //draw line
                    if (Math.abs(i * granularity - progress) > 1) {
                        // Skipped when the progress is within one step of the dot's own progress,
                        // i × granularity. With granularity 10, the line at dot 2 is hidden for
                        // progress 19 to 21.
                        canvas.drawLine(line_start_x, line_top, line_start_x, line_bottom, line);
                    }
                }
            }
        }
    }
}
