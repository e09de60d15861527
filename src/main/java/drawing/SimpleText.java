/*
 * Draws a single line of text, either left-aligned at its box's left edge or right-aligned against
 * a right edge fixed by setText. setText must run before draw or getBaseline, because it stores
 * the text and size and derives the box from the shared static paint. The static measuring helpers
 * reuse that same paint and change its text size.
 */
package drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import util.ChartUtils;

import com.lordevex.blood.pressure.R;

public class SimpleText extends LayoutBox
{
    private String text;
    private float textSize;
    private boolean rightAligned;
    private int color = Color.BLACK;
    private static final TextPaint PAINT = new TextPaint();

    static
    {
        PAINT.setAntiAlias(true);
    }

    public static float measureText(String text, float textSize)
    {
        Paint paint = PAINT;
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }

    public static float measureLongest(String[] texts, float textSize)
    {
        TextPaint paint = PAINT;
        paint.setTextSize(textSize);
        // The shared paint is set to textSize first, so every string is measured at that size.
        return ChartUtils.maxWidth(paint, texts);
    }

    public float getBaseline()
    {
        final Paint paint = PAINT;
        paint.setTextSize(textSize);
        return top - paint.ascent();
    }

    public void draw(Canvas canvas)
    {
        Paint paint = PAINT;
        paint.setTextSize(textSize);
        paint.setColor(color);
        // This uses the same rule as getBaseline: top minus the negative ascent.
        float baseline = top - paint.ascent();
        if (rightAligned)
        {
            float w = paint.measureText(text);
            canvas.drawText(text, right - w, baseline, paint);
        }
        else
            canvas.drawText(text, left, baseline, paint);
    }

    public void setText(float x, float y, String text, String maximum, float width, float textSize)
    {
        this.text = text;
        this.textSize = textSize;
        final Paint paint = PAINT;
        paint.setTextSize(textSize);
        // Right alignment is chosen when a reference string or a positive width is given, and the
        // reference string takes priority. With x 0 and a maximum that measures 30, a text 10 wide
        // is drawn from 20, so strings of different lengths line up on their right ends.
        rightAligned = maximum != null || width > 0;
        this.left = x;
        this.top = y;
        // The box height is ascent plus descent at the given text size.
        bottom = y - paint.ascent() + paint.descent();
        if (rightAligned)
            right = x + (maximum != null ? paint.measureText(maximum) : width);
        else
            right = x + paint.measureText(text);
    }

    public static void applyTextColor(@NonNull Context context)
    {
        PAINT.setColor(ContextCompat.getColor(context, R.color.primary_text_color));
    }

    public SimpleText withColor(@ColorInt int color)
    {
        this.color = color;
        return this;
    }
}
