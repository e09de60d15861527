/*
 * Draws each reading that has both pressures as a faint vertical stroke from its systolic to its
 * diastolic value, coloured by the reading's overall category. computeRange replaces the stored
 * readings with those near the visible days and reports their value range. drawData then strokes
 * that same set, so it shows what the last computeRange kept.
 */
package averages;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.graphics.ColorUtils;

import app.chart2.ChartRenderer;

import bloodpressure.model.BloodPressureCategory;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.Series;
import graph.ValueRange;

import history.FilteredReadings;

/**
 * The readings behind the averages: a faint bar from diastolic to systolic, coloured by category.
 */
public class AverageRangeLayer extends Series {

    private FilteredReadings readings;
    private final Paint paint;

    public AverageRangeLayer(FilteredReadings readings) {
        this.readings = readings;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected ValueRange computeRange(float from, float to) {
        // Widens the requested range by one day on each side; the field is replaced here, and
        // drawData iterates this result.
        readings = readings.subRangeFloat(from - 1, to + 1);
        ValueRange range = new ValueRange();
        for (BloodPressureMeasurement reading : readings) {
            if (reading.hasBothPressures()) {
                range.addValue(reading.systolic);
                range.addValue(reading.diastolic);
            }
        }
        return range;
    }

    @Override
    protected void drawData(ChartRenderer renderer, Canvas canvas, Paint handlePaint, Paint linePaint, float thicknessScale) {
        // The stroke width follows thicknessScale; for example, a scale of 10 gives 6-pixel
        // strokes.
        paint.setStrokeWidth(thicknessScale * 0.6f);
        for (BloodPressureMeasurement reading : readings) {
            if (!reading.hasBothPressures()) {
                continue;
            }
            BloodPressureCategory category = reading.getOverallClassification();
            // Alpha 0x60 keeps the category colour faint; the shared paint gets its colour reset
            // for each reading before that reading is drawn.
            paint.setColor(ColorUtils.setAlphaComponent(category.getColor(), 0x60));
            float x = renderer.scaleXInverse(reading.getTimeInDays());
            canvas.drawLine(x, renderer.scaleY(reading.systolic), x, renderer.scaleY(reading.diastolic), paint);
        }
    }
}
