/*
 * Fits a least-squares straight line to the readings that fall in the visible day range and draws
 * it as a chart series, optionally with a label giving its slope per week. computeRange collects
 * (day, value) points from the filtered readings, passes them to fit, and keeps the slope,
 * intercept and the first and last collected day in fields. drawData reads those fields, so it has
 * to run after computeRange, and it draws nothing when the fit returned null. Subclasses pick each
 * reading's value through pointValue and pass colour, unit and label scale to the constructor.
 */
package trends;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import app.chart2.ChartRenderer;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.Series;
import graph.ValueRange;

import history.FilteredReadings;

import java.util.Arrays;

/**
 * Least-squares line over the readings shown, with its slope per week as a label.
 */
public abstract class TrendLine extends Series {

    private final FilteredReadings readings;
    private final String label;
    /**
     * Row of this line's label: the label is drawn (index + 1) text lines below the chart top, so
     * lines with different indexes stack their labels.
     */
    private final int index;
    private final float width;
    private final boolean showLabel;
    private final String unit;
    /**
     * Multiplies only the weekly slope printed in the label; the drawn line stays in the stored
     * values.
     */
    private final double scale;
    private final Paint paint;

    /**
     * Null when computeRange found fewer than two points or all points on one day; drawData then
     * returns at once.
     */
    private float[] line; // slope (per day), intercept
    /**
     * Days of the first and last collected point, in the order subRangeFloat returns the readings;
     * the line is drawn only between them.
     */
    private float firstDay, lastDay;

    protected TrendLine(FilteredReadings readings, String label, int index, float width, boolean showLabel, String unit, double scale, int color) {
        this.readings = readings;
        this.label = label;
        this.index = index;
        this.width = width;
        this.showLabel = showLabel;
        this.unit = unit;
        this.scale = scale;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    // The value the line is fitted to, NaN if the reading has none
    protected abstract float pointValue(BloodPressureMeasurement reading);

    /**
     * Least-squares line through the first n points.
     * @return {slope, intercept}, or null if there are fewer than two distinct x
     */
    public static float[] fit(float[] x, float[] y, int n) {
        // Zero or one point gives no line.
        if (n < 2) {
            return null;
        }
        // relative to the first x, to keep the sums small
        double x0 = x[0], sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            double dx = x[i] - x0;
            sx += dx;
            sy += y[i];
            sxx += dx * dx;
            sxy += dx * y[i];
        }
        // This is n squared times the variance of x, so it is zero when every x is equal: for x =
        // {3, 3} both dx are 0, so sxx = sx = 0 and the result is null.
        double denominator = n * sxx - sx * sx;
        if (denominator <= 0) {
            return null;
        }
        double slope = (n * sxy - sx * sy) / denominator;
        // The mean of y minus slope times the mean of dx gives the value at x0, and subtracting
        // slope * x0 moves it to day 0. Example: x = {10, 12}, y = {100, 104} gives sx = 2, sy =
        // 204, sxx = 4, sxy = 208, denominator 4, slope 2 and intercept 100 - 20 = 80, so
        // valueAt(10) = 100.
        double intercept = (sy - slope * sx) / n - slope * x0;
        return new float[] {(float) slope, (float) intercept};
    }

    private float valueAt(float day) {
        return line[0] * day + line[1];
    }

    @Override
    protected ValueRange computeRange(float from, float to) {
        // Starts with room for 16 points and doubles both arrays whenever they are full.
        float[] x = new float[16];
        float[] y = new float[16];
        int n = 0;
        for (BloodPressureMeasurement reading : readings.subRangeFloat(from, to)) {
            float value = pointValue(reading);
            float day = reading.getTimeInDays();
            // Readings with no value, and days outside from..to, are left out whatever
            // subRangeFloat returns.
            if (Float.isNaN(value) || day < from || day > to) {
                continue;
            }
            if (n == x.length) {
                x = Arrays.copyOf(x, n * 2);
                y = Arrays.copyOf(y, n * 2);
            }
            x[n] = day;
            y[n] = value;
            n++;
        }
        // Replaced on every call, so drawData always uses the fit of the most recent range.
        line = fit(x, y, n);
        ValueRange range = new ValueRange();
        // The range holds only the line's two end values, not the points, and it stays empty when
        // there is no fit.
        if (line != null) {
            firstDay = x[0];
            lastDay = x[n - 1];
            range.addValue(valueAt(firstDay));
            range.addValue(valueAt(lastDay));
        }
        return range;
    }

    @Override
    protected void drawData(ChartRenderer renderer, Canvas canvas, Paint handlePaint, Paint linePaint, float thicknessScale) {
        if (line == null) {
            return;
        }
        paint.setStrokeWidth(width * thicknessScale * 0.4f);
        canvas.drawLine(renderer.scaleXInverse(firstDay), renderer.scaleY(valueAt(firstDay)),
                renderer.scaleXInverse(lastDay), renderer.scaleY(valueAt(lastDay)), paint);

        if (showLabel) {
            TextPaint textPaint = renderer.getTextPaint();
            textPaint.setColor(paint.getColor());
            // The slope per day times 7 gives the slope per week, which is then multiplied by
            // scale; for example 0.5 per day with scale 1 prints 3.5.
            String text = renderer.getContext().getString(R.string.stats_trend_label, label, line[0] * 7 * scale, unit);
            float lineHeight = textPaint.getTextSize() * 1.2f;
            // at the right: the legend's rows take the top left
            canvas.drawText(text, renderer.getRight() - textPaint.measureText(text) - textPaint.getTextSize() / 2,
                    renderer.getTop() + (index + 1) * lineHeight, textPaint);
        }
    }
}
