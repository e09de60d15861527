/*
 * Draws clock-style axis markings onto a Canvas, such as separator lines, ticks, bars, filled
 * rectangles, circles and hour labels, using a fixed set of Paint objects. Instances come only
 * from Builder. Builder fills in any paint not supplied with theme-based defaults, applies theme
 * colors to the fill, hour, second and tick paints, and derives a stroked outline copy of the text
 * paint. The paints are shared mutable state across calls. Several methods set a color and restore
 * the previous one after drawing, while drawHorizontalLine, drawFilledRect, drawCircle and
 * drawTextWithAlpha leave the new color in place. padding and baseline are fixed at construction
 * and place ticks and labels below a given y.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;

import app.util.Density;

import graph.GraphColors;

import util.ChartUtils;

public class DialPainter {

    public final GraphColors theme;
    private final TextPaint textPaint;
    private final TextPaint accentTextPaint;

    private final Paint linePaint;
    private final Paint fillPaint;

    private final Paint tickPaint;

    private final Paint hourPaint;

    private final Paint minutePaint;
    /**
     * Spacing in pixels, 3 dp unless set otherwise. It is unboxed wherever it is used in
     * arithmetic.
     */
    private final Integer padding;
    /**
     * Height of "1" measured once with textPaint at construction. It does not follow later changes
     * to that paint's size.
     */
    private final float baseline;
    private final boolean lowQuality;
    /**
     * Starts as a black copy of fillPaint. Each drawFilledRect sets it to the requested color, and
     * that color stays afterwards.
     */
    private final Paint blackPaint;
    private final Paint circlePaint;

    public void drawMinuteLine(Canvas c, float x, int y1, float y2) {
        // Strokes with hourPaint, which build gives the theme's very-thin separator color.
        c.drawLine(x, y1, x, y2, hourPaint);
    }

    public void drawFilledRect(Canvas c, float x1, float y1, float x2, float y2, int color) {
        blackPaint.setColor(color);
        c.drawRect(x1, y1, x2, y2, blackPaint);
    }

    public void drawCircle(Canvas c, float x, float ypos, float radius, int color) {
        circlePaint.setColor(color);
        c.drawCircle(x, ypos, radius, circlePaint);
    }

    public void drawSecondaryLine(Canvas c, float x, int y1, float y2) {
        c.drawLine(x, y1, x, y2, tickPaint);
    }

    public void drawTextWithAlpha(Canvas c, String text, float x, float y, int color, int alpha) {
        textPaint.setColor(color);
        // Alpha is applied after the color because setColor also replaces alpha with the color's
        // own alpha channel. Alpha is reset to 255 afterwards, but the color stays.
        textPaint.setAlpha(alpha);
        c.drawText(text, x, y, textPaint);
        textPaint.setAlpha(255);
    }

    public void drawHorizontalLine(Canvas c, int left, int right, float y, int color) {
        // The color is not restored here, so it carries over to drawVerticalSegment and
        // drawPaddedTick, which stroke with linePaint's current color.
        linePaint.setColor(color);
        c.drawLine(left, y, right, y, linePaint);
    }

    private void drawColoredLine(Canvas c, float x1, float y1, float x2, float y2, int color) {
        // Saving and restoring the color keeps linePaint's current color unchanged for methods
        // that draw without a color argument.
        int pcolor = linePaint.getColor();
        linePaint.setColor(color);
        c.drawLine(x1, y1, x2, y2, linePaint);
        linePaint.setColor(pcolor);
    }

    public void drawBar(Canvas c, float left, float right, float top) {
        // The bar extends padding + 1 px below top, e.g. 7 px tall when padding is 6.
        c.drawRect(left, top, right, top + padding + 1f, fillPaint);
    }

    public void drawHorizontalTick(Canvas c, float x1, float x2, float y, int color) {
        drawColoredLine(c, x1, y, x2, y, color);
    }

    public void drawHorizontalRule(Canvas c, float x1, float x2, float y, int color) {
        int pcolor = linePaint.getColor();
        linePaint.setColor(color);
        c.drawLine(x1, y, x2, y, linePaint);
        linePaint.setColor(pcolor);
    }

    public void drawVerticalSegment(Canvas c, int x, float y1, float y2) {
        c.drawLine(x, y1, x, y2, linePaint);
    }

    public void drawVerticalTick(Canvas c, float x, float y1, float y2, int color) {
        drawColoredLine(c, x, y1, x, y2, color);
    }

    public void drawVerticalLine(Canvas c, float x, int y1, float y2, int color) {
        int pcolor = minutePaint.getColor();
        minutePaint.setColor(color);
        c.drawLine(x, y1, x, y2, minutePaint);
        minutePaint.setColor(pcolor);
    }

    public void drawVerticalRule(Canvas c, float x, int y1, float y2, int color) {
        int pcolor = minutePaint.getColor();
        minutePaint.setColor(color);
        c.drawLine(x, y1, x, y2, minutePaint);
        minutePaint.setColor(pcolor);
    }

    public void drawLineWithAlpha(Canvas c, float x1, float x2, float y, int alpha, int color) {
        // The color is saved before the alpha because setColor resets alpha. Both are restored in
        // that same order.
        int pcolor = linePaint.getColor();
        int palpha = linePaint.getAlpha();
        linePaint.setColor(color);
        linePaint.setAlpha(alpha);
        c.drawLine(x1, y, x2, y, linePaint);
        linePaint.setColor(pcolor);
        linePaint.setAlpha(palpha);
    }

    public void drawPaddedTick(Canvas c, float x, float y) {
        // A tick pointing down from y, padding pixels long.
        c.drawLine(x, y, x, y + padding, linePaint);
    }

    // Draws the hour number followed by a half-size suffix ("00" in 24h mode, otherwise the AM/PM label).
    public void drawClockLabel(Canvas c, float x, float y1, int hour, float y2, boolean showTick, boolean showLabel, boolean use24h, String labelAM, String labelPM) {
        // The tick runs down from y2 and is drawn with textPaint's stroke settings. It is 3 px
        // longer when a label follows.
        if (showTick) {
            float suby = showLabel ? 3f : 0f;
            c.drawLine(x, y2, x, y2 + padding + suby, textPaint);
        }
        if (showLabel) {
            // In 12-hour mode, hours 0 and 12 show as "12" and 15 shows as "3" with labelPM. In
            // 24-hour mode, 15 shows as "15" followed by "00".
            String hourText = use24h ? Integer.toString(hour) : Integer.toString(hour % 12 == 0 ? 12 : hour % 12);
            String suffix = use24h ? "00" : hour >= 12 ? labelPM : labelAM;
            float oldTextSize = textPaint.getTextSize();
            // The hour is measured at full size and the suffix at half size, and then the size is
            // restored. Centering uses the combined width: with w1 20 and w2 10, offset is 15, so
            // the hour starts at x - 15 and the suffix at x + 5.
            float w1 = textPaint.measureText(hourText);
            float newTextSize = oldTextSize * 0.5f;
            textPaint.setTextSize(newTextSize);
            float w2 = textPaint.measureText(suffix);
            textPaint.setTextSize(oldTextSize);
            float offset = (w1 + w2) / 2f;
            // The baseline sits below y2 by the height of "1" plus 1.5 × padding.
            c.drawText(hourText, x - offset, y2 + ChartUtils.getTextHeight("1", textPaint) + padding * 1.5f, textPaint);
            float suffixX = x - offset + textPaint.measureText(hourText);
            textPaint.setTextSize(newTextSize);
            // The height is measured again at half size. That gives a smaller value, so the suffix
            // baseline lies higher than the hour's.
            c.drawText(suffix, suffixX, y2 + ChartUtils.getTextHeight("1", textPaint) + padding * 1.5f, textPaint);
            textPaint.setTextSize(oldTextSize);
            // The line from y1 to y2 is drawn only when a label is shown.
            c.drawLine(x, y1, x, y2, hourPaint);
        }
    }

    static private Paint createFillPaint() {
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);
        return fillPaint;
    }

    static private Paint createStrokePaint(Context c, GraphColors theme, float strokeWidth) {
        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(theme.linePaintColor);
        // strokeWidth is given in dp and converted to pixels for the display.
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, c.getResources().getDisplayMetrics()));
        return linePaint;
    }

    static private TextPaint createTextPaint(Context c, GraphColors theme) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(theme.primaryTextColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ChartUtils.getTextSize(c));
        return textPaint;
    }

    public static Builder builder(Context c) {
        return new Builder(c);
    }

    /**
     * Reachable only through Builder.build, which supplies every paint and a padding value.
     */
    private DialPainter(final GraphColors theme, final TextPaint textPaint, final TextPaint accentTextPaint, final Paint linePaint, final Paint fillPaint, final Paint tickPaint, final Paint secondPaint, final Paint hourPaint, final Integer padding, final boolean lowQuality) {
        this.theme = theme;
        this.textPaint = textPaint;
        this.accentTextPaint = accentTextPaint;
        this.linePaint = linePaint;
        this.fillPaint = fillPaint;
        this.tickPaint = tickPaint;
        this.minutePaint = secondPaint;
        this.hourPaint = hourPaint;
        this.padding = padding;
        this.baseline = ChartUtils.getTextHeight("1", textPaint);
        this.lowQuality = lowQuality;
        // blackPaint and circlePaint are copies, so color changes made through them leave
        // fillPaint, which drawBar uses, untouched.
        this.blackPaint = new Paint(fillPaint);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(false);
        this.circlePaint = new Paint(fillPaint);
        // Anti-aliasing on circles follows lowQuality, off when it is true.
        circlePaint.setAntiAlias(!lowQuality);
    }

    public int getPadding() {
        return padding;
    }

    public float getBaseline() {
        return baseline;
    }

    public boolean isLowQuality() {
        return lowQuality;
    }

    public float measureText(String text) {
        return textPaint.measureText(text);
    }

    public void drawLayeredText(Canvas c, String text, float x, float y, boolean accentLayer) {
        // The outline stroke goes first and the fill on top of it, leaving a visible border around
        // the glyphs.
        if (accentLayer) {
            c.drawText(text, x, y, accentTextPaint);
        }
        c.drawText(text, x, y, textPaint);
    }

    public void drawCenteredText(Canvas c, String text, float x, float y) {
        float w = textPaint.measureText(text);
        // Centered on x, with the same vertical offset below y as the hour labels.
        c.drawText(text, x - w / 2f, y + baseline + padding * 1.5f, textPaint);
    }

    // Temporarily applies the given text size (if it differs) to the paints used for drawing.
    public void drawScaledText(Canvas c, String text, float x, float y, boolean accentLayer, Float textSize) {
        // Sizes are swapped only when a size is given and differs from a paint's current size. The
        // Float is unboxed for each comparison. With null, both paints keep their current sizes.
        if (textSize != null && (textSize != textPaint.getTextSize() || (accentLayer && textSize != accentTextPaint.getTextSize()))) {
            if (accentLayer) {
                // Each paint gets its previous size back right after drawing, so later calls are
                // unaffected.
                float oldTextSizeA = accentTextPaint.getTextSize();
                accentTextPaint.setTextSize(textSize);
                c.drawText(text, x, y, accentTextPaint);
                accentTextPaint.setTextSize(oldTextSizeA);
            }
            float oldTextSize = textPaint.getTextSize();
            textPaint.setTextSize(textSize);
            c.drawText(text, x, y, textPaint);
            textPaint.setTextSize(oldTextSize);
        } else {
            if (accentLayer) {
                c.drawText(text, x, y, accentTextPaint);
            }
            c.drawText(text, x, y, textPaint);
        }
    }

    public TextPaint copyTextPaint() {
        // Returns a copy, so a caller can change it without affecting this painter's text.
        return new TextPaint(textPaint);
    }

    public static class Builder {
        private TextPaint textPaint;

        private Paint linePaint;
        private Paint fillPaint;
        private Paint secondPaint;
        private Paint tickPaint;
        private Paint hourPaint;
        private Integer padding = null;
        private boolean lowQuality = false;

        private final Context context;
        private final GraphColors theme;

        Builder(Context context) {
            this.context = context;
            // Theme colors come from a new GraphColors for this context, not from the caller.
            this.theme = new GraphColors(context, false);
        }

        static private Paint configurePaint(Paint paint, float strokeWidth, int color, final Paint.Style style) {
            // The passed paint is never changed. It is copied, or a new Paint is created when it
            // is null.
            if (paint == null) {
                paint = new Paint();
            } else {
                paint = new Paint(paint);
            }
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            paint.setStyle(style);
            return paint;
        }

        /**
         * Paints stored through the setters are used as given, so build sets theme colors on the
         * caller's own objects.
         */
        public DialPainter build() {
            if (textPaint == null) {
                textPaint = createTextPaint(context, theme);
            }
            // The accent copy inherits size and typeface from textPaint and is stroked 6 px wide,
            // not dp-scaled, in the theme outline color.
            final TextPaint accentTextPaint = new TextPaint(textPaint);
            accentTextPaint.setStyle(Paint.Style.STROKE);
            final float accentTextStrokeWidth = 6f;
            accentTextPaint.setStrokeWidth(accentTextStrokeWidth);
            accentTextPaint.setColor(theme.textOutlineColor);
            if (linePaint == null) {
                linePaint = createStrokePaint(context, theme, 1f);
            }
            if (fillPaint == null) {
                fillPaint = createFillPaint();
            }
            fillPaint.setColor(theme.axisMarkerFillColor);
            if (hourPaint == null) {
                hourPaint = createStrokePaint(context, theme, 1f);
            }
            if (secondPaint == null) {
                secondPaint = createStrokePaint(context, theme, 1f);
            }
            if (tickPaint == null) {
                tickPaint = createStrokePaint(context, theme, 2f);
            }
            // These theme colors replace any color given to setHourStroke, setSecondStroke or
            // setTickStroke. Only the other paint settings carry through.
            hourPaint.setColor(theme.verticalSeparatorVeryThinColor);
            secondPaint.setColor(theme.verticalSeparatorThinColor);
            tickPaint.setColor(theme.verticalSeparatorThickColor);
            if (padding == null) {
                padding = Density.dpToPx(3);
            }
            return new DialPainter(theme, textPaint, accentTextPaint, linePaint, fillPaint, tickPaint, secondPaint, hourPaint, padding, lowQuality);
        }

        public Builder setLinePaint(Paint linePaint) {
            this.linePaint = linePaint;
            return this;
        }

        public Builder setFillPaint(Paint fillPaint) {
            this.fillPaint = fillPaint;
            return this;
        }

        /**
         * Package-private raw setters store the paint itself. The public *Stroke setters store a
         * configured copy instead.
         */
        Builder setTickPaint(Paint tickPaint) {
            this.tickPaint = tickPaint;
            return this;
        }

        public Builder setTickStroke(Paint tickPaint, float strokeWidth, int color) {
            setTickPaint(configurePaint(tickPaint, strokeWidth, color, Paint.Style.STROKE));
            return this;
        }

        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        Builder setSecondPaint(Paint secondPaint) {
            this.secondPaint = secondPaint;
            return this;
        }

        public Builder setSecondStroke(Paint secondPaint, float strokeWidth, int color) {
            setSecondPaint(configurePaint(secondPaint, strokeWidth, color, Paint.Style.STROKE));
            return this;
        }

        Builder setHourPaint(Paint hourPaint) {
            this.hourPaint = hourPaint;
            return this;
        }

        public Builder setHourStroke(Paint hourPaint, float strokeWidth, int color) {
            setHourPaint(configurePaint(hourPaint, strokeWidth, color, Paint.Style.STROKE));
            return this;
        }

        public Builder setLowQuality(boolean lowQuality) {
            this.lowQuality = lowQuality;
            return this;
        }

        public Builder setTextPaint(TextPaint textPaint) {
            this.textPaint = textPaint;
            return this;
        }
    }
}
