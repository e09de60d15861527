/*
 * Fills the band between the systolic and diastolic values over time and strokes both edges of it.
 * computeRange collects the readings that have both pressures into the shown list and reports
 * their value range. drawData builds its paths from that list, so it draws what the last
 * computeRange kept, and nothing before one has run.
 */
package areas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

import app.chart2.ChartRenderer;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.Series;
import graph.ValueRange;

import history.FilteredReadings;

import java.util.ArrayList;
import java.util.List;

/**
 * The area between the systolic and the diastolic line, outlined by both lines.
 */
public class PressureAreaLayer extends Series {

    private final FilteredReadings allReadings;
    /**
     * Readings of the current range, in the order the filtered readings yield them; cleared and
     * refilled by each computeRange.
     */
    private final List<BloodPressureMeasurement> shown = new ArrayList<>();
    private final Paint fillPaint, outlinePaint;

    public PressureAreaLayer(FilteredReadings readings, int color, float width) {
        this.allReadings = readings;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // An alpha of 0x40 out of 0xFF makes the fill about a quarter opaque, while the outlines
        // keep the full colour.
        fillPaint.setColor(ColorUtils.setAlphaComponent(color, 0x40));

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(width);
        outlinePaint.setColor(color);
    }

    @Override
    protected ValueRange computeRange(float from, float to) {
        shown.clear();
        ValueRange range = new ValueRange();
        // The bounds are cast to int, which drops their fractions; the upper one is raised by one
        // so that, for a positive end, it is not below to.
        FilteredReadings readings = allReadings.narrow((int) from, (int) to + 1, BloodPressureMeasurement::hasBothPressures);
        for (BloodPressureMeasurement reading : readings) {
            if (reading.hasBothPressures()) {
                shown.add(reading);
                range.addValue(reading.systolic);
                range.addValue(reading.diastolic);
            }
        }
        return range;
    }

    @Override
    protected void drawData(ChartRenderer renderer, Canvas canvas, Paint handlePaint, Paint linePaint, float thicknessScale) {
        if (shown.isEmpty()) {
            return;
        }
        Path systolic = new Path();
        Path diastolic = new Path();
        Path area = new Path();
        for (int i = 0; i < shown.size(); i++) {
            BloodPressureMeasurement reading = shown.get(i);
            // x comes from the reading's time in days through the renderer, y from the systolic
            // value; this loop walks forward through the list.
            float x = renderer.scaleXInverse(reading.getTimeInDays());
            float y = renderer.scaleY(reading.systolic);
            if (i == 0) {
                systolic.moveTo(x, y);
                area.moveTo(x, y);
            } else {
                systolic.lineTo(x, y);
                area.lineTo(x, y);
            }
        }
        // back along the diastolic values
        for (int i = shown.size() - 1; i >= 0; i--) {
            BloodPressureMeasurement reading = shown.get(i);
            float x = renderer.scaleXInverse(reading.getTimeInDays());
            float y = renderer.scaleY(reading.diastolic);
            // The diastolic outline starts afresh at the last reading, but the area path carries
            // on from the last systolic point without a move, joining the two lines. For example,
            // readings on days 1, 2 and 3 give the area sys1, sys2, sys3, dia3, dia2, dia1.
            if (i == shown.size() - 1) {
                diastolic.moveTo(x, y);
            } else {
                diastolic.lineTo(x, y);
            }
            area.lineTo(x, y);
        }
        // close() adds the edge from the first diastolic point back to the first systolic one; the
        // fill is drawn first, so both outlines lie on top of it.
        area.close();
        canvas.drawPath(area, fillPaint);
        canvas.drawPath(systolic, outlinePaint);
        canvas.drawPath(diastolic, outlinePaint);
    }
}
