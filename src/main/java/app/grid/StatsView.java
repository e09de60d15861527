/*
 * Wraps the scatter plot renderer in a view: setData forwards readings and triggers a redraw, and
 * onDraw passes the padded content box to the renderer.
 */
package app.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.chart2.DialPainter;
import app.fragments.AppContext;
import measure.MeasureSpecs;
import history.FilteredReadings;

public class StatsView extends View {
    private final StatsChartRenderer renderer;

    public StatsView(Context context) {
        super(context);
        DialPainter style = DialPainter.builder(context).build();
        this.renderer = new StatsChartRenderer(context, style);
    }

    public void setData(FilteredReadings readings) {
        this.renderer.setData(readings);
        this.invalidate();
    }

    protected void onDraw(Canvas canvas) {
        float left = this.getPaddingLeft();
        float top = this.getPaddingTop();
        float right = this.getWidth() - this.getPaddingRight();
        float bottom = this.getHeight() - this.getPaddingBottom();
        this.renderer.draw(canvas, left, top, right, bottom);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpecs.getSize(widthMeasureSpec);
        int height = width;
        // The view is square from the given width, or half as tall on large screens.
        if (AppContext.isLargeScreen()) {
            height = width / 2;
        }

        this.setMeasuredDimension(width, height);
    }
}
