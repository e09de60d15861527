/*
 * Draws one line of text split into three columns inside a box whose width is the sum of the three
 * column widths. setColumns fixes the box, the texts and the text size, and draw then lays the
 * texts out according to the alignment value. getBaseline and measureText read the same text size.
 * All instances share one static TextPaint, so each method sets the text size itself instead of
 * relying on earlier state, and draw also sets the typeface and colour.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.ColorInt;

public class ColumnText extends LayoutBox
{
    /**
     * Column starts are running sums of these widths: widths 40, 30 and 50 start the columns at
     * left, left+40 and left+70.
     */
    private final float[] columnWidths = new float[3];
    private final String[] columnTexts = new String[3];
    private static final TextPaint PAINT = new TextPaint();
    private float textSize;
    private int color = Color.BLACK;
    /**
     * A negative value left-aligns each text at its column start. Zero right-aligns only the first
     * column. A positive value packs all three texts against the right edge.
     */
    private int alignment = -1;
    private boolean bold;
    /**
     * Built once from the shared paint's default typeface and swapped in only while a bold line is
     * drawn or measured.
     */
    private static final Typeface BOLD_TYPEFACE;

    static
    {
        PAINT.setAntiAlias(true);
        BOLD_TYPEFACE = Typeface.create(PAINT.getTypeface(), Typeface.BOLD);
    }

    public float getBaseline()
    {
        final Paint paint = PAINT;
        paint.setTextSize(textSize);
        // ascent() is negative, so the baseline sits below top: with top 100 and ascent -12 the
        // baseline is 112.
        return top - paint.ascent();
    }

    public void draw(Canvas canvas)
    {
        Paint paint = PAINT;
        // Kept so the shared paint's typeface can be put back after a bold line.
        final Typeface tf = paint.getTypeface();
        if (bold)
            paint.setTypeface(BOLD_TYPEFACE);
        paint.setTextSize(textSize);
        paint.setColor(color);
        if (alignment < 0)
        {
            canvas.drawText(columnTexts[0], left, top - paint.ascent(), paint);
            canvas.drawText(columnTexts[1], left + columnWidths[0], top - paint.ascent(), paint);
            canvas.drawText(columnTexts[2], left + columnWidths[0] + columnWidths[1], top - paint.ascent(), paint);
        }
        if (alignment == 0)
        {
            // The first text ends at the first column's right edge: a width of 40 and a text 25
            // wide start it at left+15.
            float w = paint.measureText(columnTexts[0]);
            canvas.drawText(columnTexts[0], left + columnWidths[0] - w, top - paint.ascent(), paint);
            canvas.drawText(columnTexts[1], left + columnWidths[0], top - paint.ascent(), paint);
            canvas.drawText(columnTexts[2], left + columnWidths[0] + columnWidths[1], top - paint.ascent(), paint);
        }
        if (alignment > 0)
        {
            float w0 = paint.measureText(columnTexts[0]);
            float w1 = paint.measureText(columnTexts[1]);
            float w2 = paint.measureText(columnTexts[2]);
            // These positions use measured text widths, not column widths, so the three texts abut
            // and the last one ends exactly at right.
            canvas.drawText(columnTexts[0], right - w2 - w1 - w0, top - paint.ascent(), paint);
            canvas.drawText(columnTexts[1], right - w2 - w1, top - paint.ascent(), paint);
            canvas.drawText(columnTexts[2], right - w2, top - paint.ascent(), paint);
        }
        if (bold)
            paint.setTypeface(tf);
    }

    public void setColumns(float left, float top, String col1, String col2, String col3,
                           float width1, float width2, float width3,
                           int align, float textSize)
    {
        this.textSize = textSize;
        this.alignment = align;
        // Every setColumns call resets bold, so setBold has to be called after it.
        this.bold = false;

        this.left = left;
        this.top = top;
        this.right = left + width1 + width2 + width3;
        final Paint paint = PAINT;
        paint.setTextSize(textSize);
        // The height is ascent plus descent at this size: top 100, ascent -12 and descent 3 give a
        // bottom of 115.
        this.bottom = top - paint.ascent() + paint.descent();

        this.columnWidths[0] = width1;
        this.columnWidths[1] = width2;
        this.columnWidths[2] = width3;

        this.columnTexts[0] = col1;
        this.columnTexts[1] = col2;
        this.columnTexts[2] = col3;
    }

    public float measureText(String text)
    {
        Paint paint = PAINT;
        final Typeface tf = paint.getTypeface();
        if (bold)
            paint.setTypeface(BOLD_TYPEFACE);
        paint.setTextSize(textSize);
        paint.setColor(color);
        float w = paint.measureText(text);
        // The saved typeface is restored whether or not bold was applied.
        paint.setTypeface(tf);
        return w;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public ColumnText withColor(@ColorInt int color)
    {
        this.color = color;
        return this;
    }
}
