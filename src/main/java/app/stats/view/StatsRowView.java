/*
 * Draws one statistics card: a title line, then rows for minimum, maximum and average, each
 * showing systolic/diastolic and pulse. bindStats filters readings in a day range by optional
 * time-of-day, posture, location and weekday criteria, then accumulates each measure and writes
 * the results as text into cells. onMeasure computes the column widths from the paints and stores
 * them in fields that onDraw reads, so drawing depends on a prior measure pass.
 */
package app.stats.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import clock.SystemClock;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import history.FilteredReadings;
import bloodpressure.model.TimeOfDayBuckets;

/**
 * Grid 3x5 plus a header row.
 * One cell for labels min / max / avg
 * One cell for [Sys] min / max / avg
 * One cell for [/] min / max / avg
 * One cell for [Dia] min / max / avg
 * One cell for [Pulse] min / max / avg
 *
 * The container can make sure all grid entries under stats are of the same size
 */
public class StatsRowView extends View {

    /**
     * Set by onMeasure and used by onDraw to line up columns.
     */
    private float labelWidth, valueWidth, slashWidth;
    private final Paint categoryPaint, valuePaint;
    private final int columnGap, rowGap;

    /**
     * Rows are the header, min, max and avg. Columns are the label, systolic, slash, diastolic and
     * pulse. Only cells[0][0] of the header row is drawn.
     */
    private final String[][] cells = new String[][] {
            {"", "", "/", "", ""},
            {"", "", "/", "", ""},
            {"", "", "/", "", ""},
            {"", "", "/", "", ""},
    };

    public StatsRowView(Context context, Paint categoryPaint, Paint valuePaint, int columnGap, int rowGap) {
        super(context);

        this.categoryPaint = categoryPaint;
        this.valuePaint = valuePaint;
        this.columnGap = columnGap;
        this.rowGap = rowGap;

        cells[0][1] = "[Sys]";
        cells[0][3] = "[Dia]";
        cells[0][4] = "[Pulse]";

        cells[1][0] = "[Min]";
        cells[2][0] = "[Max]";
        cells[3][0] = "[Avg]";
    }

    /**
     * NaN values are ignored. The first valid value sets both min and max, later ones narrow them,
     * and the running sum feeds the average, e.g. 120 then 130 gives min 120, max 130, sum 250 and
     * count 2.
     */
    private void accumulate(float value, int index, double[] minAccumulator, double[] maxAccumulator, double[] avgAccumulator, int[] counter) {
        if (Float.isNaN(value)) {
            return;
        }

        if (counter[index] == 0) {
            minAccumulator[index] = maxAccumulator[index] = value;
        } else {
            minAccumulator[index] = Math.min(value, minAccumulator[index]);
            maxAccumulator[index] = Math.max(value, maxAccumulator[index]);
        }
        avgAccumulator[index] += value;
        counter[index] += 1;
    }

    public void setLabels(String minLabel, String maxLabel, String avgLabel) {
        this.cells[1][0] = minLabel;
        this.cells[2][0] = maxLabel;
        this.cells[3][0] = avgLabel;
    }

    /**
     * A null criterion means that criterion is not applied.
     */
    public void bindStats(String label, Integer timeOfDay, Integer posture, Integer location, Integer dayOfWeek, FilteredReadings readings, int fromDay, int toDay) {

        double[] minAccumulator = new double[3]; // 0 = sys, 1 = dia, 2 = hr
        double[] maxAccumulator = new double[3];
        double[] avgAccumulator = new double[3];
        int[] counter = new int[3]; // How many valid readings there were

        cells[0][0] = label;

        for (BloodPressureMeasurement reading: readings.subRange(fromDay, toDay)) {
            if (timeOfDay != null && TimeOfDayBuckets.bucketOf(reading.timecode) != timeOfDay) {
                continue;
            }

            if (posture != null && reading.measurementPosture.dbValue != posture) {
                continue;
            }

            if (location != null && reading.measurementLocation.code != location) {
                continue;
            }

            if (dayOfWeek != null && SystemClock.dayOfWeekOf(reading.timecode) != dayOfWeek) {
                continue;
            }

            // QUESTION - Maybe make a more convenient accumulation method
            accumulate(reading.systolic, 0, minAccumulator, maxAccumulator, avgAccumulator, counter);
            accumulate(reading.diastolic, 1, minAccumulator, maxAccumulator, avgAccumulator, counter);
            accumulate(reading.heartRate, 2, minAccumulator, maxAccumulator, avgAccumulator, counter);
        }

        // "-" is shown for a measure with no valid readings. The int cast truncates values toward
        // zero.
        cells[1][1] = (counter[0] == 0) ? "-" : Integer.toString((int) minAccumulator[0]);
        cells[0][2] = "/";
        cells[1][3] = (counter[1] == 0) ? "-" : Integer.toString((int) minAccumulator[1]);
        cells[1][4] = (counter[2] == 0) ? "-" : Integer.toString((int) minAccumulator[2]);

        cells[2][1] = (counter[0] == 0) ? "-" : Integer.toString((int) maxAccumulator[0]);
        cells[0][2] = "/";
        cells[2][3] = (counter[1] == 0) ? "-" : Integer.toString((int) maxAccumulator[1]);
        cells[2][4] = (counter[2] == 0) ? "-" : Integer.toString((int) maxAccumulator[2]);

        // Average is the sum over the count, truncated, e.g. 250 / 3 = 83.33 shows as 83.
        cells[3][1] = (counter[0] == 0) ? "-" : Integer.toString((int) (avgAccumulator[0] / counter[0]));
        cells[0][2] = "/";
        cells[3][3] = (counter[1] == 0) ? "-" : Integer.toString((int) (avgAccumulator[1] / counter[1]));
        cells[3][4] = (counter[2] == 0) ? "-" : Integer.toString((int) (avgAccumulator[2] / counter[2]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getPaddingLeft(), y = getPaddingTop();

        // The baseline sits a full ascent plus descent below the top, so the text fits inside the
        // row height measured in onMeasure.
        float overallCaptionHeight = textHeight(categoryPaint);
        canvas.drawText(cells[0][0], x, y + overallCaptionHeight, categoryPaint);

        y += overallCaptionHeight + rowGap;

        float labelHeight = textHeight(valuePaint);
        for (int ii = 1; ii < cells.length; ++ii) {
            x = getPaddingLeft();
            for (int jj = 0; jj < cells[ii].length; ++jj) {
                // Column 0 takes the widest label, column 2 the slash width and the others the
                // width of "000".
                float usingWidth = ((jj == 0) ? labelWidth : (jj == 2) ? slashWidth : valueWidth);
                // Systolic and diastolic are right-aligned in their slot, so the systolic value
                // sits against the slash.
                float adjustedX = (jj == 1 || jj == 3) ? x + valueWidth - valuePaint.measureText(cells[ii][jj]) : x;
                canvas.drawText(cells[ii][jj], adjustedX, y + labelHeight, valuePaint);
                // No gap after the systolic and slash columns keeps a reading such as "120/80"
                // together.
                x += usingWidth + ((jj == 1 || jj == 2) ? 0 : columnGap);
            }

            y += labelHeight + rowGap;
        }
    }



    private float textHeight(Paint paint) {
        return Math.abs(paint.ascent()) + Math.abs(paint.descent());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate minimal height
        float height = getPaddingBottom() + getPaddingTop()
                + Math.abs(categoryPaint.ascent()) + Math.abs(categoryPaint.descent())    // Header cell height
                + 3 * (Math.abs(valuePaint.ascent()) + Math.abs(valuePaint.descent())) // Regular cell height
                + 3 * rowGap;

        // Calculate widths of columns as if sizing to content.
        labelWidth = 0;
        for (int ii = 1; ii < cells.length; ++ii) {
            labelWidth = Math.max(labelWidth, valuePaint.measureText(cells[ii][0]));
        }

        // Sized for three-digit values; longer text is not given extra room.
        valueWidth = valuePaint.measureText("000");
        slashWidth = valuePaint.measureText("/");

        // Adds two column gaps plus an extra slash width to the label, slash and three value
        // widths.
        float minimalWidthBasedOnContent =
                // Width of the padding
                getPaddingLeft() + getPaddingRight() + labelWidth  + 2 * columnGap +
                        // Width of each sub-grid
                        (3 * valueWidth + slashWidth) +
                        // Width of extra slash
                        valuePaint.measureText("/");



        // Width based on header
        float headerWidth = getPaddingRight() + getPaddingLeft() + categoryPaint.measureText(cells[0][0]);

        // A long title can widen the card beyond its value columns.
        float width = Math.max(headerWidth, minimalWidthBasedOnContent);

        setMeasuredDimension((int)width, (int) height);
    }
}
