/*
 * Draws one measurement kind from filtered readings: subclasses give the value and per-point
 * color, and this base turns them into a value range, a connecting line and point marks.
 * computeRange replaces the stored readings with a narrowed window, and drawData draws from
 * whatever computeRange last stored. Readings whose value is NaN are skipped everywhere via
 * hasValue. The paints are built once and reused on every draw.
 */
package chart3;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.chart2.ChartRenderer;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import graph.Series;
import graph.SeriesCollection;
import graph.ValueRange;

import history.FilteredReadings;

/**
 * Series of the chart
 */
public abstract class GraphSeries extends Series {

    public enum SeriesType {
        Systolic, Diastolic, Pulse, PulsePressure, MAP, Weight, Oxygen, Glucose, Temperature
    }

    private final SeriesType type;
    private final SeriesCollection.MarkStyle mark;
    private final int color;
    private final float strokeWidth;
    private final Paint linePaint, outlinePaint, markPaint;
    private FilteredReadings data;

    public GraphSeries(
            FilteredReadings data,
            SeriesType type,
            SeriesCollection.MarkStyle mark,
            int color,
            float strokeWidth) {
        this.data = data;
        this.type = type;
        this.mark = mark;
        this.color = color;
        this.strokeWidth = strokeWidth;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(Color.GRAY);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(0);
        outlinePaint.setAlpha(255);

        markPaint = new Paint();
        markPaint.setStyle(Paint.Style.FILL);
        markPaint.setAntiAlias(false);
        outlinePaint.setAlpha(255);
    }

    @Override
    protected ValueRange computeRange(float left, float right) {
        // Bounds are cast to int, truncating toward zero, and the right one is raised by one: left
        // 3.7 and right 9.2 give narrow(3, 10, hasValue). The result replaces the field.
        data = data.narrow((int) left, (int) right + 1, this::hasValue);
        ValueRange range = new ValueRange();
        data.forEach(reading -> {
            if (hasValue(reading)) {
                range.addValue(pointValue(reading));
            }
        });
        return range;
    }

    @Override
    protected void drawData(
            ChartRenderer renderer,
            Canvas canvas,
            Paint axisPaint,
            Paint fillPaint,
            float thicknessScale) {

        // Line
        if (Color.alpha(color) != 0) {
            // Reached only when the series color has nonzero alpha; Weight builds its path but
            // strokes it transparent, so only its marks show.
            linePaint.setColor(type == SeriesType.Weight ? Color.TRANSPARENT : color);
            linePaint.setStrokeWidth(strokeWidth);
            Path path = new Path();
            // Skipped readings leave no gap: the line joins the nearest valid neighbours in
            // iteration order.
            data.forEachMatching(this::hasValue, reading -> {
                appendPoint(path, renderer, reading);
            });
            canvas.drawPath(path, linePaint);
        }

        // Marks
        if (mark != SeriesCollection.MarkStyle.NoMark) {
            // Skipping NoMark here is what keeps drawMark's NoMark case unreachable.
            data.forEachMatching(this::hasValue, reading -> {
                drawMark(renderer, canvas, thicknessScale, reading);
            });
        }
    }

    /**
     * Appends a value to the line
     */
    private void appendPoint (
            Path path,
            ChartRenderer renderer,
            BloodPressureMeasurement reading) {
        // drawMark computes the same x and y, so marks sit on the line's vertices.
        float x = renderer.scaleXInverse(reading.getTimeInDays()),
                y = renderer.scaleY(pointValue(reading));

        // The first point starts the path; each later one adds a segment.
        if (path.isEmpty()) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
    }

    /**
     * Draws a mark of a point
     */
    private void drawMark(ChartRenderer renderer,
                          Canvas canvas,
                          float thicknessScale,
                          BloodPressureMeasurement reading) {
        // Circle radius or square half side as a fraction of thicknessScale: thicknessScale 5
        // gives radius 4, or a square from x-4 to x+4.
        final float MARKSIZE = 0.8f;

        markPaint.setColor(pointColor(reading));

        float x = renderer.scaleXInverse(reading.getTimeInDays()),
              y = renderer.scaleY(pointValue(reading));

        switch (mark) {
            case CircleMark:
                canvas.drawCircle(x, y, thicknessScale * MARKSIZE, markPaint);
                break;
            case SquareMark:
                float size = thicknessScale * MARKSIZE; // Half of a side
                canvas.drawRect(x - size, y - size, x + size, y + size, markPaint);
                // Outlines the filled square with the width 0 stroke paint, which Android draws as
                // a hairline.
                canvas.drawRect(x - size, y - size, x + size, y + size, outlinePaint);
                break;
            case NoMark:
                throw new IllegalStateException("Unreachable");
            default:
                break;
        }
    }

    // The normal point function
    protected abstract float pointValue(BloodPressureMeasurement reading);

    // Tells whether the point should be drawn and put into the range
    protected boolean hasValue(BloodPressureMeasurement reading) {
        // NaN marks a missing value.
        return !Float.isNaN(pointValue(reading));
    }

    // The point color - systolic, for example, is colored according to its classification
    protected abstract int pointColor(BloodPressureMeasurement reading);
}
