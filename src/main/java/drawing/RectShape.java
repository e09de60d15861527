/*
 * Draws a rectangle over the inherited box bounds, either as an outline alone or as a fill with an
 * outline on top. configure stores the bounds, both colours and the fill flag. draw applies the
 * colours to two static paints shared by all instances, so the colours are set again on every
 * draw.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RectShape extends LayoutBox
{
    static private final Paint strokePaint;
    static private final Paint fillPaint;
    private boolean filled;
    private int fillColor;
    private int strokeColor;

    static
    {
        strokePaint = new Paint();
        fillPaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void draw(Canvas canvas)
    {
        // The fill is drawn first so that the outline in strokeColor stays visible on top of it.
        if (filled)
        {
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setColor(fillColor);
            canvas.drawRect(left, top, right, bottom, fillPaint);
            strokePaint.setColor(strokeColor);
            canvas.drawRect(left, top, right, bottom, strokePaint);
        }
        else
        {
            // The style is set again on the shared stroke paint before the outline is drawn.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            canvas.drawRect(left, top, right, bottom, strokePaint);
        }
    }

    public void configure(float left, float top, float right, float bottom, int fillColor, boolean fill, int strokeColor)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.fillColor = fillColor;
        this.filled = fill;
        this.strokeColor = strokeColor;
    }
}
