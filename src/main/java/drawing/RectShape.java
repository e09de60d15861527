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
        if (filled)
        {
            final Paint p1 = fillPaint;
            p1.setStyle(Paint.Style.FILL_AND_STROKE);
            p1.setColor(fillColor);
            canvas.drawRect(left, top, right, bottom, p1);
            final Paint p2 = strokePaint;
            p2.setColor(strokeColor);
            canvas.drawRect(left, top, right, bottom, p2);
        }
        else
        {
            final Paint p = strokePaint;
            p.setStyle(Paint.Style.STROKE);
            p.setColor(strokeColor);
            canvas.drawRect(left, top, right, bottom, p);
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
