/*
 * Draws flag icons for blood pressure readings marked with an irregular heartbeat or missed
 * medication, as one layer of a chart. computeRange narrows the readings to the visible time
 * window and reports the vertical extent of the flagged ones, and drawData then walks that same
 * narrowed set. Each flag is placed between two points by an animation progress value. One point
 * is the reading's own time and systolic value, the other is mid-day at a clamped ceiling height.
 * updateAnimation advances that progress across frames using lastUpdateTime and animationProgress.
 * Irregular heartbeat flags sit in a first row, with missed medication flags one flag height
 * above.
 */
package app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.util.Density;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import history.FilteredReadings;

import graph.Series;
import graph.ValueRange;

import app.chart2.ChartRenderer;

import util.ChartUtils;

public class BloodPressureChartLayer extends Series {


    private FilteredReadings readings;

    /**
     * Height used for readings with no systolic value and as the resting height of flags, clamped
     * later to the visible axis range.
     */
    private final float ceiling = 170;
    private final Bitmap irregularHeartbeatIcon;
    private final Bitmap missedMedicationIcon;
    private final boolean highlightAll;
    private final boolean useFixedSize;
    private final int flagSize;
    private long lastUpdateTime = 0;
    private float animationProgress = 0;

    /**
     * In fixed-size mode the icons keep their decoded size and flagSize is 4; otherwise flagSize
     * is 9 dp in pixels and both icons are pre-scaled to that square without filtering.
     */
    public BloodPressureChartLayer(FilteredReadings readings, Context context, boolean highlightAll, boolean useFixedSize) {
        super();
        this.readings = readings;
        this.highlightAll = highlightAll;
        this.useFixedSize = useFixedSize;
        if (useFixedSize) {
            flagSize = 4;
            irregularHeartbeatIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.bp_flag_irregular_heartbeat);
            missedMedicationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.bp_flag_missed_medications);
        } else {
            flagSize = Density.dpToPx(9);
            irregularHeartbeatIcon = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.bp_flag_irregular_heartbeat), flagSize, flagSize, false);
            missedMedicationIcon = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.bp_flag_missed_medications), flagSize, flagSize, false);
        }
    }

    private float updateAnimation(float windowDuration, ChartRenderer renderer) {

        // Flags animate toward their resting position when highlightAll is set, or when
        // windowDuration, the span of one x unit, is below three flag sizes.
        boolean activeAnimation = highlightAll || (windowDuration < (flagSize * 3));
        long currentTime = System.currentTimeMillis();
        // After a gap of more than 300 ms between frames, the progress jumps straight to its
        // target instead of animating.
        if ((currentTime - lastUpdateTime) > 300) {
            animationProgress = activeAnimation ? 1 : 0;
        } else {
            float desired = activeAnimation ? 1 : 0;
            if (desired != animationProgress) {
                // Progress moves by elapsed time over 300 ms, so 150 ms from 0 toward 1 gives 0.5;
                // the result is clamped to [0, 1].
                float delta = (float) (currentTime - lastUpdateTime) / 300;
                animationProgress += (desired > animationProgress ? delta : -delta);
                animationProgress = Math.max(0, Math.min(1, animationProgress));
            }
            // While the target is still not reached, another frame is requested so the animation
            // keeps running.
            if (desired != animationProgress) {
                renderer.scheduleRedraw();
            }
        }
        lastUpdateTime = currentTime;
        return animationProgress;
    }

    private void drawFlag(ChartRenderer renderer, Canvas canvas, int lastDraw, float left, float right, float top, float bottom, float animationProgress, int line, Bitmap flag) {

        // skip a flag already drawn for this day once the animation has finished
        if ((animationProgress < 1) || (lastDraw != (int) left)) {
            // draw the flag indication
            left = ChartUtils.interpolate(left, right, animationProgress);
            top = ChartUtils.interpolate(top, bottom, animationProgress);
            left = renderer.scaleXInverse(left);
            // Row 0 sits 1.3 flag heights above the point and row 1 sits 2.3 flag heights above,
            // so the two kinds of flag stack instead of overlapping.
            top = renderer.scaleY(top) - flagSize * (line + 1.3f);

            // Fixed-size icons are stretched into a box whose top-left corner is the point;
            // pre-scaled icons are centered on it.
            if (useFixedSize) {
                canvas.drawBitmap(flag, null, new RectF(left, top, flagSize + left, flagSize + top), null);
            } else {
                canvas.drawBitmap(flag, (int) (left - flagSize / 2), (int) (top - flagSize / 2), null);
            }

        }
    }

    @Override
    protected ValueRange computeRange(float dataMinTime, float dataMaxTime) {

        // Replaces the field, so drawData iterates only the readings inside the window widened by
        // one on each side.
        readings = readings.subRangeFloat(dataMinTime - 1, dataMaxTime + 1);
        ValueRange result = new ValueRange();
        for (BloodPressureMeasurement item : readings) {
            if (!item.irregularHeartbeat && !item.missedMedication) {
                continue;
            }
            // Only flagged readings contribute, so the range covers just where flags are drawn,
            // with a missing systolic value counted as the ceiling.
            result.addValue(replaceNaN(item.systolic));
        }
        return result;
    }

    private float replaceNaN(float value)
    {
        if (Float.isNaN(value))
            return ceiling;

        return value;
    }

    @Override
    protected void drawData(ChartRenderer renderer,
                            Canvas canvas,
                            Paint unusedA,
                            Paint unusedB,
                            float unusedC
    ) {

        float windowDuration = renderer.scaleXInverse(1) - renderer.scaleXInverse(0);
        float animationProgress = updateAnimation(windowDuration, renderer);

        // One-element arrays hold the last day a flag of each kind was drawn; they stay at -1
        // until the first one.
        int[] lastIrregularHB = new int[]{-1};
        int[] lastMedicationMishap = new int[]{-1};
        for (BloodPressureMeasurement item : readings) {
            if (!item.irregularHeartbeat && !item.missedMedication) {
                continue;
            }

            // Keeps the resting height inside the axis: with yMax 150 it becomes 140, and the
            // lower bound yMin + 5 wins when the two bounds conflict.
            float ceilingHeight = Math.max(renderer.getYMin() + 5, Math.min(renderer.getYMax() - 10, ceiling));

            float time = item.getTimeInDays();
            // The truncated day is used both for the once-per-day check and for the mid-day
            // resting position day + 0.5.
            int day = (int)item.getTimeInDays();

            if (item.irregularHeartbeat) {
                drawFlag(renderer, canvas, lastIrregularHB[0], time, day + 0.5f, replaceNaN(item.systolic), ceilingHeight, animationProgress, 0, irregularHeartbeatIcon);
                lastIrregularHB[0] = day;
            }

            if (item.missedMedication) {
                drawFlag(renderer, canvas, lastMedicationMishap[0], time, day + 0.5f, replaceNaN(item.systolic), ceilingHeight, animationProgress, 1, missedMedicationIcon);
                lastMedicationMishap[0] = day;
            }
        }
    }


}
