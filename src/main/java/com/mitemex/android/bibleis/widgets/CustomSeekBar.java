/*
 * Extends the platform seek bar with thumbs built from a resource or a bitmap, optionally with
 * centered text stamped on. It also lets the caller place the thumb's bounds by hand. Each thumb
 * goes through the overridden setThumb(Drawable), which keeps it in m_thumb. fixThumb then
 * recomputes that thumb's bounds from the current progress, maximum, width and padding. That is
 * why it must be called after the view has a real width, and again on each resize.
 */
package com.mitemex.android.bibleis.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * A SeekBar with bug fixes and custom features
 *
 * bugfixes:
 *   fixThumb() must be called on any resize to temporarily
 *     fix SeekBar thumb offset bug on gingerbread and below
 *
 * features:
 *   setThumb(Resources a_res, int a_res_id)
 *   setThumb(Resources a_res, Bitmap a_thumb_image, String a_text)
 *
 */
public class CustomSeekBar extends SeekBar {

    /**
     * Holds the last thumb passed to setThumb(Drawable). It stays null until a thumb is set, and
     * until then fixThumb does nothing.
     */
    protected Drawable m_thumb = null;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void fixThumb() {
        setBounds(m_thumb);
    }

    public void setThumb(Resources a_res, Bitmap a_thumb_image, String a_text) {
        if(a_text != null) {
            DisplayMetrics metrics = a_res.getDisplayMetrics();
            // Canvas(Bitmap) needs a mutable bitmap. The text is drawn into the caller's own
            // bitmap, so the caller's copy is changed.
            Canvas canvas = new Canvas(a_thumb_image);
            Paint paint = new Paint();
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float text_font_pixel_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
            text_font_pixel_size = Math.round(text_font_pixel_size);
            paint.setTextSize(text_font_pixel_size);
            paint.setColor(Color.WHITE);
            int text_width = (int)paint.measureText(a_text);
            // The baseline sits below the vertical center by half of ascent plus descent, which
            // centers the glyphs. With a height of 40, an ascent of -11 and a descent of 3, the
            // baseline is 20 - (-8)/2 = 24.
            int text_height = (int)(canvas.getHeight()/2 - (paint.descent() + paint.ascent()) / 2);
            canvas.drawText(a_text, (a_thumb_image.getWidth() - text_width)/2, text_height, paint);
        }

        //Create drawable from bitmap and call framework's setThumb
        Drawable thumb = new BitmapDrawable(a_res, a_thumb_image);
        setBounds(thumb);
        setThumb(thumb);
    }

    /**
     * Unlike the bitmap variant, this does not call setBounds. The bounds are only placed by a
     * later fixThumb.
     */
    public void setThumb(Resources a_res, int a_res_id) {
        Bitmap thumb_image = BitmapFactory.decodeResource(a_res, a_res_id);
        Drawable thumb = new BitmapDrawable(a_res, thumb_image);
        setThumb(thumb);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        m_thumb = thumb;
    }

    private void setBounds(Drawable thumb)
    {
        if(thumb != null)
        {
            int progress = getProgress();
            int maximum = getMax();

            int progress_bar_width = getWidth() - getPaddingLeft() - getPaddingRight();

            float percentage = 0.0f;
            if(maximum > 0)
                percentage = progress / (float)maximum;

            int OffsetThumb = 0;
            int WidthThumb = thumb.getIntrinsicWidth();
            int HeightThumb = thumb.getIntrinsicHeight();
            // The thumb's left edge is the share progress/max of the track width inside the
            // paddings. A 200-pixel track at progress 25 of 100 gives 50. With a maximum of 0 the
            // share stays 0 and no division happens.
            int offset = Math.round(progress_bar_width * percentage);

            //This fixes a thumb offset bug for lagacy android versions
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                int thumb_offset = getThumbOffset();
                offset += thumb_offset;

                OffsetThumb += 0;
                final int WidthProg = getWidth();
                // On these versions, within one thumb width of the left edge the thumb is pushed
                // right by half its width. Near the right end it is pulled left by half. A
                // 40-pixel thumb at offset 30 moves to 50.
                if(offset <= OffsetThumb + WidthThumb)
                {
                    offset += WidthThumb / 2;
                }
                else if(offset >= (WidthProg - WidthThumb))
                {
                    offset -= WidthThumb / 2;
                }
            }

            int thumb_left = offset;
            // The top is always 0, so the thumb sits at the top of the view at its intrinsic size.
            thumb.setBounds(new Rect(thumb_left, OffsetThumb, thumb_left + WidthThumb, OffsetThumb + HeightThumb));
        }
    }
}
