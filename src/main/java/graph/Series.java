/*
 * Base class for one plotted data line. updateRange caches the ValueRange that the subclass
 * computes for the visible window. getPaddedMax, getPaddedMin and hasValues all read that cache,
 * so updateRange must have run first. draw simply delegates to drawData.
 */
package graph;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.chart2.ChartRenderer;
import formatting.LabelFormatter;

public abstract class Series {

    private ValueRange range;

    protected abstract ValueRange computeRange(float from, float to);

    protected abstract void drawData(ChartRenderer scaler, Canvas canvas, Paint handlePaint, Paint linePaint, float thicknessScale);

    /**
     * The padding is one value unit on each side: a range of 60..140 gives 59..141.
     */
    public float getPaddedMax() {
        return range.max + 1;
    }

    public float getPaddedMin() {
        return range.min - 1;
    }

    public LabelFormatter getFormatter() {
        return null;
    }

    public boolean hasValues() {
        return range.hasValue;
    }

    public void updateRange(float from, float to) {
        this.range = computeRange(from, to);
    }

    public void draw(ChartRenderer scaler, Canvas canvas, Paint handlePaint, Paint linePaint, float thicknessScale) {
        drawData(scaler, canvas, handlePaint, linePaint, thicknessScale);
    }
}
