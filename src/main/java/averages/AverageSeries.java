/*
 * Computes a moving average of one pressure over time and draws it as a polyline. computeRange
 * gathers the times and values of the readings that hold the chosen pressure, averages them with
 * movingAverage and stores the days and averages in two parallel arrays. drawData joins those
 * points, so it draws the result of the last computeRange, or an empty path before any has run.
 */
package averages;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.chart2.ChartRenderer;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.Series;
import graph.ValueRange;

import history.FilteredReadings;

import java.util.Arrays;

/**
 * Moving average of the systolic (or diastolic) values: at each reading, the mean of the readings
 * within half the window before and after it.
 */
public class AverageSeries extends Series {

    private final FilteredReadings allReadings;
    /**
     * True selects the diastolic value of each reading, false the systolic one.
     */
    private final boolean diastolic;
    private final float windowDays;
    private final float width;
    private final Paint paint;

    /**
     * Times and averages of the last computeRange, matched index for index.
     */
    private float[] days = new float[0];
    private float[] averages = new float[0];

    public AverageSeries(FilteredReadings readings, int color, float width, boolean diastolic, float windowDays) {
        this.allReadings = readings;
        this.diastolic = diastolic;
        this.windowDays = windowDays;
        this.width = width;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    private float pointValue(BloodPressureMeasurement reading) {
        return diastolic ? reading.diastolic : reading.systolic;
    }

    private boolean hasValue(BloodPressureMeasurement reading) {
        // A NaN value counts as a missing pressure, so the reading is left out.
        return !Float.isNaN(pointValue(reading));
    }

    /**
     * Mean of the values whose time is within window / 2 of each time (times sorted).
     */
    public static float[] movingAverage(float[] times, float[] values, float window) {
        // Two indexes bound the window: last is one past the newest time within half a window
        // after times[i], and first is the oldest time within half a window before it. Both only
        // move forward, so the pass is linear. Example: times 0, 1, 2, 5 with values 10, 20, 30,
        // 40 and window 2 give 15, 20, 25, 40.
        float[] result = new float[times.length];
        int first = 0, last = 0;
        double sum = 0;
        for (int i = 0; i < times.length; i++) {
            while (last < times.length && times[last] <= times[i] + window / 2) {
                sum += values[last++];
            }
            // times[i] lies in its own window when the window is not negative, so this loop stops
            // at i at the latest and last - first is at least one.
            while (times[first] < times[i] - window / 2) {
                sum -= values[first++];
            }
            result[i] = (float) (sum / (last - first));
        }
        return result;
    }

    @Override
    protected ValueRange computeRange(float from, float to) {
        // The query reaches a full window beyond each end, so the averages near the edges still
        // include readings outside the visible days.
        FilteredReadings shown = allReadings.narrow((int) (from - windowDays), (int) (to + windowDays) + 1, this::hasValue);
        float[] times = new float[16];
        float[] values = new float[16];
        int n = 0;
        for (BloodPressureMeasurement reading : shown) {
            if (!hasValue(reading)) {
                continue;
            }
            // The arrays start with 16 slots and double when full; for example, the seventeenth
            // value grows them to 32.
            if (n == times.length) {
                times = Arrays.copyOf(times, n * 2);
                values = Arrays.copyOf(values, n * 2);
            }
            times[n] = reading.getTimeInDays();
            values[n] = pointValue(reading);
            n++;
        }
        // Trimmed to n entries, so days and averages hold exactly the values found.
        days = Arrays.copyOf(times, n);
        averages = movingAverage(days, Arrays.copyOf(values, n), windowDays);

        ValueRange range = new ValueRange();
        for (float average : averages) {
            range.addValue(average);
        }
        return range;
    }

    @Override
    protected void drawData(ChartRenderer renderer, Canvas canvas, Paint handlePaint, Paint linePaint, float thicknessScale) {
        Path path = new Path();
        for (int i = 0; i < days.length; i++) {
            float x = renderer.scaleXInverse(days[i]);
            float y = renderer.scaleY(averages[i]);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // The stroke width is the one fixed at construction; thicknessScale is not applied to it.
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }
}
