package util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

/**
 * Chart arithmetic (value to pixel and back) and text measures.
 */
public abstract class ChartUtils {

    /** Pixel of a value, where pixel0 shows value0 and pixel1 shows value1. */
    public static float valueToPixel(float pixel0, float pixel1, float value0, float value1, float value) {
        // Maps linearly, so values outside value0..value1 land outside the pixel range. For
        // example, with pixels 0..200 for values 50..150, the value 100 lands at pixel 100. Equal
        // value0 and value1 divide by zero and give infinity or NaN, not an exception.
        return pixel0 + (value - value0) / (value1 - value0) * (pixel1 - pixel0);
    }

    /** Value at a pixel, where pixel0 shows value0 and pixel1 shows value1. */
    public static float pixelToValue(float pixel0, float pixel1, float value0, float value1, float pixel) {
        // Equal pixel0 and pixel1 divide by zero in the same way.
        return value0 + (pixel - pixel0) / (pixel1 - pixel0) * (value1 - value0);
    }

    /**
     * Progress 0 gives from and 1 gives to; progress outside 0..1 is not clamped and extrapolates.
     */
    public static float interpolate(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    /** The value kept between two bounds, given in either order. */
    public static float clamp(float value, float bound1, float bound2) {
        // For example, clamp(-3, 10, 0) and clamp(-3, 0, 10) both give 0.
        return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
    }

    /**
     * The comparisons are strict, so ranges that only touch, such as bottom1 == top2, do not
     * overlap.
     */
    public static boolean overlaps(float top1, float bottom1, float top2, float bottom2) {
        return top1 < bottom2 && top2 < bottom1;
    }

    /**
     * An empty array gives 0.
     */
    public static float maxWidth(Paint paint, String[] texts) {
        float max = 0;
        for (String text : texts) {
            max = Math.max(max, paint.measureText(text));
        }
        return max;
    }

    /** Height of a line of labels, with or without the descent. */
    public static float labelHeight(Paint paint, boolean withDescent) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative in font metrics because it lies above the baseline, so both results
        // are positive.
        return withDescent ? metrics.descent - metrics.ascent : -metrics.ascent;
    }

    /**
     * Gives the ink bounds of these very characters, so the height varies with the text, unlike
     * labelHeight.
     */
    public static float getTextHeight(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /** Chart label size in pixels (12sp). */
    public static float getTextSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
    }

    /** Text size of a history row in pixels (16sp). */
    public static float getRowTextSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
    }
}
