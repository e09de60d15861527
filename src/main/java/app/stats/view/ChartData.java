package app.stats.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bloodpressure.model.BloodPressureCategory;

/**
 * A chart of readings over a time span (timecodes in minutes), with horizontal lines at the given values
 * and one column per day. Subclasses draw the readings in drawChart.
 */
public abstract class ChartData extends View {

    /** One reading of the chart; a value of 0 is not drawn. */
    public static class ChartSeries {
        public int time;
        public float systolic;
        public float diastolic;
        public float firstLineValue;
        public float secondLineValue;
        public float thirdLineValue;
        public BloodPressureCategory sysCategory;
        public BloodPressureCategory diaCategory;
        public BloodPressureCategory overall;
    }

    protected List<ChartSeries> series = new ArrayList<>();
    protected float maxValue = 1;
    protected boolean disabled = false;
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int[] lines = new int[0];
    private int start;
    private int end = 1;
    private int columns;
    private boolean showGrid = true;

    public ChartData(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        pointPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(density);
        gridPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
    }

    /**
     * @param series  the readings, each with its time in minutes
     * @param lines   values (sorted) at which horizontal lines are drawn
     * @param start   first minute shown
     * @param end     last minute shown
     * @param columns number of day columns between start and end
     */
    public void setData(List<ChartSeries> series, int[] lines, int start, int end, int columns) {
        this.series = series;
        this.lines = lines;
        this.start = start;
        this.end = end;
        this.columns = columns;
        float max = 0;
        for (ChartSeries s : series) {
            max = Math.max(max, Math.max(Math.max(s.systolic, s.diastolic),
                    Math.max(s.firstLineValue, Math.max(s.secondLineValue, s.thirdLineValue))));
        }
        // the top of the chart is the first line above the highest value
        maxValue = max;
        for (int line : lines) {
            if (line >= max) {
                maxValue = line;
                break;
            }
        }
        if (maxValue <= 0) {
            maxValue = lines.length > 0 ? lines[lines.length - 1] : 1;
        }
        invalidate();
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    protected float xPosition(float left, float width, int time) {
        return left + width * (time - start) / (float) (end - start);
    }

    protected float yPosition(float height, float top, float max, float value) {
        return top + height - height * value / max;
    }

    protected abstract void drawChart(Canvas canvas, float left, float top, float width, float height);

    @Override
    protected void onDraw(Canvas canvas) {
        float padding = textPaint.getTextSize() / 2;
        float left = textPaint.measureText("000") + padding;
        float top = padding;
        float width = getWidth() - left - padding;
        float height = getHeight() - top - padding;
        if (width <= 0 || height <= 0) {
            return;
        }
        for (int line : lines) {
            if (line > maxValue) {
                break;
            }
            float y = yPosition(height, top, maxValue, line);
            canvas.drawLine(left, y, left + width, y, gridPaint);
            canvas.drawText(Integer.toString(line), 0, y + textPaint.getTextSize() / 3, textPaint);
        }
        if (showGrid) {
            for (int i = 0; i <= columns; i++) {
                float x = left + width * i / Math.max(1, columns);
                canvas.drawLine(x, top, x, top + height, gridPaint);
            }
        }
        int saveCount = canvas.save();
        canvas.clipRect(left - padding, 0, left + width + padding, getHeight());
        drawChart(canvas, left, top, width, height);
        canvas.restoreToCount(saveCount);
    }
}
