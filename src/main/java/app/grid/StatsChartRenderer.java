/*
 * Draws a scatter plot of readings, with diastolic values on the horizontal axis and systolic
 * values on the vertical, over nested rectangles coloured by blood pressure category. Each inner
 * Axis keeps a tick list from the current profile and maps values to pixels. setData stores the
 * readings and fits each axis's top end to the data; draw then sets the pixel ranges and draws the
 * tick labels, category zones, dots shaded by age and the two axis names. setData must come before
 * draw, which reads the stored readings.
 */
package app.grid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;

import app.chart2.DialPainter;
import app.profile.Profile;
import bloodpressure.model.BloodPressureCategory;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.ResourceUtil;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import history.FilteredReadings;
import history.ReadingCache;

import java.util.Arrays;

import android.content.Context;

public class StatsChartRenderer {
    private final Axis systolicAxis;
    private final Axis diastolicAxis;
    private final String systolicName;
    private final String diastolicName;
    /**
     * Zone i, bounded by tick i on each axis, uses levels[i - 1], so there must be at least one
     * category per tick gap.
     */
    private final BloodPressureCategory[] levels;
    private final DialPainter style;
    private final TextPaint textPaint;
    private FilteredReadings data;

    public StatsChartRenderer(Context context, DialPainter style) {
        this.style = style;
        this.levels = BloodPressureCategory.values();
        Resources resources = ResourceUtil.resourcesFrom(context);
        this.systolicName = resources.getString(R.string.frag_stats_1_systolic);
        this.diastolicName = resources.getString(R.string.frag_stats_1_diastolic);
        this.systolicAxis = new Axis(Profile.getCurrent().getSystolicLimits());
        this.diastolicAxis = new Axis(Profile.getCurrent().getDiastolicLimits());
        this.textPaint = style.copyTextPaint();
    }

    private float measureLabels() {
        // Widest systolic label plus padding on both sides, used as the plot's left margin.
        int[] inner = Axis.getInnerTicks(this.systolicAxis);
        float maxTextWidth = 0.0F;

        for (int current : inner) {
            maxTextWidth = Math.max(maxTextWidth, this.style.getPadding() * 2.0F + this.textPaint.measureText(Integer.toString(current)));
        }

        return maxTextWidth;
    }

    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        // Systolic values grow upward from bottom to top; diastolic values grow from left to
        // right.
        this.systolicAxis.setRange(bottom, top);
        this.diastolicAxis.setRange(left, right);
        // Leaves room under the horizontal axis for one line of text plus two paddings; ascent is
        // negative, so ascent minus descent is minus the text height.
        float axisY = bottom + this.textPaint.ascent() - this.textPaint.descent() - this.style.getPadding() * 2.0F;
        float axisX = left + this.measureLabels();
        float widthMeasure = 0.0F;
        int current = 0;
        int innerTick = 0;
        float tickY = 0.0F;
        float heightHalfMeasure = (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F;
        int i = 0;
        int length = Axis.getTicks(this.systolicAxis).length;

        for (int index = 0; index < length - 2; ++index)
        {
            if (index >= Axis.getInnerTicks(this.systolicAxis).length) {
                break;
            }

            current = Axis.getInnerTicks(this.systolicAxis)[index];
            // Ticks at or above the fitted maximum are not labelled, since fitTo can lower the
            // axis top below them.
            if (current >= Axis.getMax(this.systolicAxis)) {
                continue;
            }

            String systolicLabel = Integer.toString(current);
            widthMeasure = this.textPaint.measureText(systolicLabel);
            tickY = this.systolicAxis.valueToPixel(current);
            // Labels are right-aligned two paddings left of the axis and centred on the tick, with
            // heightHalfMeasure giving the offset from the baseline to the text middle.
            canvas.drawText(systolicLabel, axisX - widthMeasure - this.style.getPadding() * 2.0F, tickY - heightHalfMeasure, this.textPaint);
            this.style.drawHorizontalTick(canvas, axisX - this.style.getPadding(), axisX, tickY, Color.BLACK);
        }

        for (; i < Axis.getTicks(this.diastolicAxis).length - 2; ++i) {
            if (i >= Axis.getInnerTicks(this.diastolicAxis).length) {
                break;
            }

            innerTick = Axis.getInnerTicks(this.diastolicAxis)[i];
            if (innerTick >= Axis.getMax(this.diastolicAxis)) {
                continue;
            }

            String diastolicLabel = Integer.toString(innerTick);
            float tickX = this.diastolicAxis.valueToPixel(innerTick);
            // Diastolic labels are centred on their tick and set below the axis line.
            canvas.drawText(diastolicLabel, tickX - this.textPaint.measureText(diastolicLabel) / 2.0F, axisY - this.textPaint.ascent() + this.textPaint.descent() + this.style.getPadding(), this.textPaint);
            this.style.drawVerticalTick(canvas, tickX, axisY, axisY + this.style.getPadding(), Color.BLACK);
        }

        // Zones are drawn from the outermost tick pair inward, each rectangle running from the
        // plot origin to its pair of ticks, so smaller zones cover larger ones; edges past the
        // right or top are clamped to the plot. The diastolic tick list is indexed with the
        // systolic length, so both lists need the same length.
        for (i = Axis.getTicks(this.systolicAxis).length - 1; i > 0; --i) {
            int value = Axis.getTicks(this.diastolicAxis)[i];
            float x1 = this.diastolicAxis.valueToPixel(value);
            x1 = x1 > right ? right : x1;
            int systolicTick = Axis.getTicks(this.systolicAxis)[i];
            float y1 = this.systolicAxis.valueToPixel(systolicTick);
            y1 = y1 < top ? top : y1;
            this.style.drawFilledRect(canvas, axisX, y1, x1, axisY, this.levels[i - 1].getColor());
            this.style.drawHorizontalTick(canvas, axisX, x1, y1, Color.WHITE);
            this.style.drawVerticalTick(canvas, x1, axisY, y1, Color.WHITE);
        }

        this.style.drawVerticalTick(canvas, axisX, top, axisY, this.style.theme.boundaryLineColor);
        this.style.drawHorizontalTick(canvas, axisX, right, axisY, this.style.theme.boundaryLineColor);
        // Dots are clipped to the plot area, so points beyond the fitted axes stay inside it.
        canvas.save();
        canvas.clipRect(axisX, top, right, axisY);
        BloodPressureMeasurement firstReading = this.data.findFirst(ReadingCache.ReadingFilter.DEFAULT_FILTER);
        BloodPressureMeasurement lastReading = this.data.findLast(ReadingCache.ReadingFilter.DEFAULT_FILTER);
        int minTime = firstReading == null ? Integer.MAX_VALUE : firstReading.timecode;
        // Adding 1 keeps the divisor non-zero when all readings share one time; e.g. times 100 and
        // 200 give alpha 0 for the oldest and 100/101 for the newest, an alpha byte from 100 to
        // about 248.
        int maxTime = lastReading == null ? Integer.MIN_VALUE : lastReading.timecode + 1;

        for (BloodPressureMeasurement reading : this.data) {
            if (reading.hasBothPressures()) {

                float x = this.diastolicAxis.valueToPixel(reading.diastolic);
                float y = this.systolicAxis.valueToPixel(reading.systolic);
                float alpha = (float) (reading.timecode - minTime) / (float) (maxTime - minTime);
                // Low-quality drawing uses a radius of 1.
                float radius = this.style.isLowQuality() ? 1.0F : this.style.getPadding();
                // older readings are drawn lighter
                this.style.drawCircle(canvas, x, y, radius, Color.argb((int) (alpha * 150.0F + 100.0F), 0, 0, 0));
            }
        }

        canvas.restore();
        Rect bounds = new Rect();
        this.textPaint.getTextBounds(this.systolicName, 0, this.systolicName.length(), bounds);
        float textHeight = bounds.height();
        float topTickY = this.systolicAxis.valueToPixel(Axis.getInnerTicks(this.systolicAxis)[Axis.getInnerTicks(this.systolicAxis).length - 1]);
        float nameY = top + textHeight + this.style.getPadding();
        // If the systolic name would reach the top inner tick, it is moved below that tick
        // instead.
        if (nameY + textHeight > topTickY) {
            nameY = topTickY + textHeight + this.style.getPadding();
        }

        canvas.drawText(this.systolicName, axisX + this.style.getPadding(), nameY, this.textPaint);
        float textWidth = this.textPaint.measureText(this.diastolicName);
        float lastTickX = this.diastolicAxis.valueToPixel(Axis.getInnerTicks(this.diastolicAxis)[Axis.getInnerTicks(this.diastolicAxis).length - 1]);
        float labelX = right - textWidth - this.style.getPadding();
        // When the diastolic name would come too near the last inner tick, it is placed left of
        // that tick.
        if (labelX - textWidth < lastTickX) {
            labelX = lastTickX - this.style.getPadding() - textWidth;
        }

        canvas.drawText(this.diastolicName, labelX, axisY - this.style.getPadding(), this.textPaint);
    }

    public void setData(FilteredReadings data) {
        this.data = data;
        // Systolic values are reduced with Math::max from a start of 1, and the axis is fitted to
        // the result; the same is done for diastolic.
        int max = data.reduce(BloodPressureMeasurement::getSystolic, 1, Math::max);
        this.systolicAxis.fitTo(max);
        max = data.reduce(BloodPressureMeasurement::getDiastolic, 1, Math::max);
        this.diastolicAxis.fitTo(max);
    }

    private static class Axis {
        private final int[] ticks;
        private final int[] innerTicks;
        private final int first;
        private final int last;
        private float rangeMin;
        private float rangeMax;
        private int max;

        /**
         * Needs at least two values: the first and last bound the axis, and the ones between
         * become innerTicks.
         */
        Axis(int[] values) {
            this.ticks = Arrays.copyOf(values, values.length);
            this.innerTicks = new int[this.ticks.length - 2];
            System.arraycopy(values, 1, this.innerTicks, 0, this.innerTicks.length);
            this.first = values[0];
            this.last = this.max = values[values.length - 1];
        }

        void setRange(float rangeMin, float rangeMax) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
        }

        float valueToPixel(float value) {
            // Linear map with first at rangeMin and max at rangeMax; values above max land past
            // rangeMax.
            return this.rangeMin + (value - this.first) * (this.rangeMax - this.rangeMin) / (this.max - this.first);
        }

        static int getMax(Axis axis) {
            return axis.max;
        }

        static int[] getTicks(Axis axis) {
            return axis.ticks;
        }

        static int[] getInnerTicks(Axis axis) {
            return axis.innerTicks;
        }

        void fitTo(int maxValue) {
            // The top end becomes the data maximum plus 5, but no lower than the second-to-last
            // tick and no higher than the last; e.g. with ticks ending 180 and 250, data 150 gives
            // 180, 200 gives 205 and 300 gives 250.
            this.max = Math.min(this.last, Math.max(maxValue + 5, this.ticks[this.ticks.length - 2]));
        }
    }
}
