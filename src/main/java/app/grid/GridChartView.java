/*
 * Shows the back-to-back histogram as a view: setData passes readings to the chart and redraws,
 * and onDraw hands the chart the padded content box. The view is square by default and, on large
 * screens, is sized from the screen's shorter side.
 */
package app.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import app.chart2.DialPainter;
import reporting.ErrorReporter;
import app.fragments.AppContext;
import measure.MeasureSpecs;
import app.util.Density;
import history.FilteredReadings;

public class GridChartView extends View {

    private final ChartGrid chart;

    /**
     * Shared by all instances and computed once; a padding below zero marks both values as not yet
     * computed.
     */
    private static int screenSize = -1;
    private static int padding = -1;

    public GridChartView(Context context) {
        super(context);

        DialPainter style = DialPainter.builder(context).build();
        this.chart = new ChartGrid(style);
    }

    private void computeSizes(int defaultSize) {
        if (padding < 0) {
            try {
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                screenSize = Math.min(metrics.heightPixels, metrics.widthPixels);
                padding = Density.getChartCellPadding(getContext());
            } catch (Exception ex) {
                ErrorReporter.report(ex);
                // If the metrics or padding can't be read, both values are derived from the
                // measured width, e.g. 800 gives 500 and 80.
                screenSize = defaultSize * 10 / 16;
                padding = defaultSize / 10;
            }
        }
    }

    public void setData(FilteredReadings readings) {
        chart.setData(readings);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpecs.getSize(widthMeasureSpec);
        int height = width;

        // On large screens the width is the screen's shorter side and the height is that width
        // less the cell padding.
        if (AppContext.isLargeScreen()) {
            computeSizes(width);
            width = screenSize;
            height = width - padding;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        chart.draw(canvas, left, top, right, bottom);
    }
}
