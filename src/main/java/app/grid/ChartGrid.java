/*
 * Draws a back-to-back histogram of readings: systolic counts grow left of a central vertical axis
 * and diastolic counts grow right, both against one shared vertical value scale. setData must run
 * before draw, because it fills the tick arrays from the current profile, builds 40 five-unit
 * buckets per side, counts readings into them and records the shared range and peak count that
 * draw then reads. toPixel turns values into heights, and offsetFor turns counts into horizontal
 * bar tips.
 */
package app.grid;

import android.graphics.Canvas;
import android.text.TextPaint;

import app.chart2.DialPainter;
import app.profile.Profile;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import graph.GraphColors;
import history.FilteredReadings;

public class ChartGrid {

    private final DialPainter style;
    private final GraphColors colors;
    private final TextPaint paint;

    public ChartGrid(DialPainter style) {
        this.style = style;
        this.colors = style.theme;
        this.paint = style.copyTextPaint();
    }

    // ---------- Histogram buckets ----------

    private int[] upperTicks;
    private int[] lowerTicks;

    /**
     * Indexes 0..39 cover values 0 to 200 in steps of 5; upper holds systolic buckets with sign -1
     * (leftward), lower holds diastolic buckets with sign +1 (rightward).
     */
    private Bucket[] upperBuckets;
    private Bucket[] lowerBuckets;

    private int minValue;
    private int maxValue;
    /**
     * Largest count on either side, so both halves share one horizontal scale.
     */
    private int maxCount;

    // ---------- Drawing ----------

    public void draw(Canvas canvas,
                     float left,
                     float top,
                     float right,
                     float bottom) {

        final float labelPadding = style.getPadding();
        // Width of a three-digit label; the same margin is reserved on both sides so the graph
        // stays centred.
        final float textWidth = paint.measureText("000");
        final float labelWidth = textWidth + labelPadding;

        float graphLeft = left + labelWidth;
        float graphRight = right - labelWidth;
        float graphWidth = graphRight - graphLeft;
        float centerX = (graphLeft + graphRight) / 2f;

        // --- Ticks + labels ---

        float textOffset = -(paint.ascent() + paint.descent()) / 2f;

        // Side 1 is systolic, labelled left of graphLeft; side 2 is diastolic, labelled right of
        // graphRight; each tick line runs from its graph edge to the centre.
        for (int side = 1; side <= 2; side++) {
            int[] ticks = (side == 1) ? upperTicks : lowerTicks;

            float gridX = (side == 1) ? graphLeft : graphRight;
            float labelX = (side == 1)
                    ? graphLeft - labelPadding - textWidth
                    : graphRight + labelPadding;

            // The outermost tick of each list is skipped at both ends, so no tick or label is
            // drawn for the range bounds.
            for (int i = 1; i < ticks.length - 1; i++) {
                float y = toPixel(bottom, top, minValue, maxValue, ticks[i]);
                style.drawHorizontalTick(canvas, gridX, centerX, y, colors.histogramSeparatorColor);

                String text = Integer.toString(ticks[i]);
                style.drawLayeredText(canvas, text, labelX, y + textOffset, false);
            }
        }

        // --- Buckets ---

        for (int side = 1; side <= 2; side++) {

            Bucket[] buckets = (side == 1) ? upperBuckets : lowerBuckets;

            for (int i = 0; i < buckets.length; i++) {
                Bucket bucket = buckets[i];
                // Neighbour counts, 0 past either end, set where the stepped outline joins the
                // adjacent bars.
                int prevCount = (i == 0 ? 0 : buckets[i - 1].count);
                int nextCount = ((i + 1 < buckets.length) ? buckets[i + 1].count : 0);

                // y1 is the bucket's lower value and so lies lower on screen, because toPixel maps
                // larger values toward top.
                float y1 = toPixel(bottom, top, minValue, maxValue, bucket.start);
                float y2 = toPixel(bottom, top, minValue, maxValue, bucket.end);

                float x1 = offsetFor(bucket.count, graphWidth, centerX, bucket.sign);
                float x2 = offsetFor(prevCount, graphWidth, centerX, bucket.sign);
                float x3 = offsetFor(nextCount, graphWidth, centerX, bucket.sign);

                // Buckets whose midpoint has no category, or that hold no readings, are left
                // blank; a positive count also means maxCount is above zero, so offsetFor never
                // divides by zero here.
                if (bucket.category != null && bucket.count > 0) {

                    // A white line across the previous bar at the shared edge separates the two
                    // adjacent bars.
                    if (prevCount > 0) {
                        final int veryLight = 0xffffffff;
                        style.drawHorizontalTick(canvas, x2, centerX, y1, veryLight);
                    }

                    // min and max order the edges because systolic bars extend left of centre,
                    // where x1 is the smaller coordinate.
                    style.drawFilledRect(canvas,
                            Math.min(x1, centerX),
                            y2,
                            Math.max(x1, centerX),
                            y1,
                            bucket.category.getColor()
                    );

                    // The outline forms steps: the lower edge runs to the previous bar's tip, the
                    // upper edge to the next bar's tip, joined by a vertical at this bar's tip.
                    style.drawHorizontalTick(canvas, x1, x2, y1, colors.histogramSeparatorColor);
                    style.drawHorizontalTick(canvas, x1, x3, y2, colors.histogramSeparatorColor);
                    style.drawVerticalTick(canvas, x1, y1, y2, colors.histogramSeparatorColor);
                }
            }
        }

        // --- Axis line ---

        style.drawFilledRect(canvas,
                (int) centerX - 2,
                (int) top,
                (int) centerX + 2,
                (int) bottom,
                colors.histogramSeparatorColor
        );
    }

    // ---------- Data ----------

    public void setData(FilteredReadings readings) {

        // Tick arrays come straight from the current profile and each needs at least one element;
        // the shared range runs from the lower of the two first ticks to the higher of the two
        // last ticks.
        Profile profile = Profile.getCurrent();
        upperTicks = profile.getSystolicLimits();
        lowerTicks = profile.getDiastolicLimits();

        minValue = Math.min(upperTicks[0], lowerTicks[0]);
        maxValue = Math.max(
                upperTicks[upperTicks.length - 1],
                lowerTicks[lowerTicks.length - 1]
        );

        upperBuckets = new Bucket[40];
        lowerBuckets = new Bucket[40];

        for (int i = 0; i < upperBuckets.length; i++) {
            // Bucket i covers [5i, 5i+5) and is classified at 5i+2; for example, bucket 24 covers
            // 120..125 and is classified at 122.
            int start = i * 5;
            upperBuckets[i] =
                    new Bucket(
                            start,
                            start + 5,
                            BloodPressureMeasurement.classifyValue(start + 2f, upperTicks),
                            -1
                    );
            lowerBuckets[i] =
                    new Bucket(
                            start,
                            start + 5,
                            BloodPressureMeasurement.classifyValue(start + 2f, lowerTicks),
                            1
                    );
        }

        for (BloodPressureMeasurement m : readings) {
            float sys = m.systolic;
            float dia = m.diastolic;

            if (!Float.isNaN(sys)) {
                // Truncating then dividing by 5 picks the bucket, e.g. 137.8 becomes 137 and then
                // 27 (135..140); values of 200 and up give 40 or more and are not counted, and NaN
                // values are skipped.
                int idx = ((int) sys) / 5;
                if (idx >= 0 && idx < upperBuckets.length)
                    upperBuckets[idx].count++;
            }
            if (!Float.isNaN(dia)) {
                int idx = ((int) dia) / 5;
                if (idx >= 0 && idx < lowerBuckets.length)
                    lowerBuckets[idx].count++;
            }
        }

        maxCount = 0;
        for (Bucket b : upperBuckets) maxCount = Math.max(maxCount, b.count);
        for (Bucket b : lowerBuckets) maxCount = Math.max(maxCount, b.count);
    }

    // ---------- Helpers ----------

    private float offsetFor(int count, float width, float center, int sign) {
        // Example: count 3, maxCount 6, width 400, centre 300 and sign -1 give 300 - 0.5 * 200 =
        // 200, half way to the left edge.
        return center + sign * ((float) count / maxCount) * width / 2f;
    }

    private float toPixel(float start,
                          float end,
                          float minValue,
                          float maxValue,
                          int value) {
        // Linear map with minValue at start and maxValue at end; e.g. a 40..200 range with start
        // 500 and end 100 puts 120 at 500 + 80/160 * -400 = 300.
        return start + (value - minValue) / (maxValue - minValue) * (end - start);
    }
}
