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
        data = data.narrow((int) left, (int) right + 1, this::hasValue);
        ValueRange range = new ValueRange();
        data.forEach(convert -> {
            if (hasValue(convert)) {
                range.addValue(pointValue(convert));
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
            float leftBound) {

        // Line
        if (Color.alpha(color) != 0) {
            linePaint.setColor(type == SeriesType.Weight ? 0 /* 0 = transparent */ : color);
            linePaint.setStrokeWidth(strokeWidth);
            Path path = new Path();
            data.forEachMatching(this::hasValue, convert -> {
                addPoint(path, renderer, convert);
            });
            canvas.drawPath(path, linePaint);
        }

        // Marks
        if (mark != SeriesCollection.MarkStyle.NoMark) {
            data.forEachMatching(this::hasValue, convert -> {
                drawMarkAt(renderer, canvas, leftBound, convert);
            });
        }
    }

    private void addPoint(Path path, ChartRenderer renderer, BloodPressureMeasurement convert) {
        appendPoint(path, renderer, convert);
    }

    private void drawMarkAt(ChartRenderer renderer, Canvas canvas, float leftBound, BloodPressureMeasurement convert) {
        drawMark(renderer, canvas, leftBound, convert);
    }

    /**
     * Appends a value to the line
     */
    private void appendPoint (
            Path path,
            ChartRenderer renderer,
            BloodPressureMeasurement convert) {
        float x = renderer.scaleXInverse(convert.getTimeInDays()),
                y = renderer.scaleY(pointValue(convert));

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
                          float leftBound,
                          BloodPressureMeasurement convert) {
        final float MARKSIZE = 0.8f;

        markPaint.setColor(pointColor(convert));

        float x = renderer.scaleXInverse(convert.getTimeInDays()),
              y = renderer.scaleY(pointValue(convert));

        switch (mark) {
            case CircleMark:
                canvas.drawCircle(x, y, leftBound * MARKSIZE, markPaint);
                break;
            case SquareMark:
                float size = leftBound * MARKSIZE; // Half of a side
                canvas.drawRect(x - size, y - size, x + size, y + size, markPaint);
                canvas.drawRect(x - size, y - size, x + size, y + size, outlinePaint);
                break;
            case NoMark:
                throw new IllegalStateException("Unreachable");
            default:
                break;
        }
    }

    // The normal point function
    protected abstract float pointValue(BloodPressureMeasurement convert);

    // Tells whether the point should be drawn and put into the range
    protected boolean hasValue(BloodPressureMeasurement convert) {
        return !Float.isNaN(pointValue(convert));
    }

    // The point color - systolic, for example, is colored according to its classification
    protected abstract int pointColor(BloodPressureMeasurement convert);
}
