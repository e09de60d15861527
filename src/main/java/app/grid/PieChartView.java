/*
 * Draws a pie chart from slices added with addSlice; each slice takes an angle in proportion to
 * its share of the running total, starting at twelve o'clock and going clockwise. With no slices
 * or a zero total, one flat disc is drawn instead, and in either case a black ring outlines the
 * whole circle. onMeasure keeps the view square unless both dimensions are fixed exactly.
 */
package app.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import measure.MeasureSpecs;
import app.shared.SharedBounds;

import java.util.ArrayList;

public class PieChartView extends View {
    private float total;
    private boolean dirty;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final ArrayList<Slice> slices = new ArrayList<>();

    public PieChartView(Context context) {
        super(context);
        this.dirty = false;
        this.total = 0.0F;
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(Color.BLACK);
        // The outline is 1 dp wide, converted to pixels for the current display.
        this.strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, this.getResources().getDisplayMetrics()));
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(false);
        this.fillPaint.setStyle(Paint.Style.FILL);
        if (this.isInEditMode()) {
            this.addSlice(1.0F, Color.RED, "");
            this.addSlice(1.0F, Color.BLUE, "");
            this.addSlice(2.0F, Color.GREEN, "");
        }
    }

    private void markDirty() {
        if (this.dirty) {
            return;
        }

        this.dirty = true;
    }

    /**
     * Each call appends one slice and adds its value to total, which sets every slice's share at
     * draw time.
     */
    public void addSlice(float piece, int color, String description) {
        this.dirty = false;
        Slice slice = new Slice();
        slice.value = piece;
        slice.color = color;
        slice.label = description;
        this.slices.add(slice);
        this.total += piece;
    }

    public void draw(Canvas canvas) {
        this.markDirty();
        super.draw(canvas);
        // The rectangle is a shared static object, written here just before use; the pie sits 1
        // pixel inside the padding on every side.
        RectF bounds = SharedBounds.bounds;
        bounds.left = this.getPaddingLeft() + 1;
        bounds.right = this.getWidth() - this.getPaddingRight() - 1;
        bounds.top = this.getPaddingTop() + 1;
        bounds.bottom = this.getHeight() - this.getPaddingBottom() - 1;
        if (this.slices.size() != 0 && this.total != 0.0F) {
            float startAngle = -90.0F;
            float sweepAngle = 0.0F;

            for (int i = 0; i < this.slices.size(); ++i) {
                Slice slice = this.slices.get(i);
                // Each sweep is the slice's share of 360 degrees: values 1, 1 and 2 give 90, 90
                // and 180, ending back at -90.
                float endAngle = startAngle + slice.value * 360.0F / this.total;
                sweepAngle = endAngle - startAngle;
                this.fillPaint.setColor(slice.color);
                this.strokePaint.setColor(Color.WHITE);
                canvas.drawArc(bounds, startAngle, sweepAngle, true, this.fillPaint);
                // Each wedge is filled, then outlined in white to separate it from its neighbours.
                canvas.drawArc(bounds, startAngle, sweepAngle, true, this.strokePaint);
                startAngle = endAngle;
            }
        } else {
            this.fillPaint.setColor(570425344);
            // A sweep of more than 360 degrees draws the complete circle.
            canvas.drawArc(bounds, 0.0F, 361.0F, true, this.fillPaint);
        }

        // The stroke goes back to black for the outer ring, which is drawn without lines to the
        // centre.
        this.strokePaint.setColor(Color.BLACK);
        canvas.drawArc(bounds, 0.0F, 361.0F, false, this.strokePaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.markDirty();
        // Examples: width AT_MOST with height EXACTLY 300 gives 300 by 300; width EXACTLY 120 with
        // any non-exact height gives 120 by 120; with neither exact, the size is 200 by 200.
        int horizontalLimit = 200;
        if (MeasureSpecs.isExactly(widthMeasureSpec)) {
            horizontalLimit = MeasureSpecs.getSize(widthMeasureSpec);
        }

        int verticalLimit = horizontalLimit;
        if (MeasureSpecs.isExactly(heightMeasureSpec)) {
            verticalLimit = MeasureSpecs.getSize(heightMeasureSpec);
        }

        if (!MeasureSpecs.isExactly(widthMeasureSpec)) {
            horizontalLimit = verticalLimit;
        }

        this.setMeasuredDimension(horizontalLimit, verticalLimit);
    }

    private static class Slice {
        float value;
        int color;
        String label;

        private Slice() {
        }
    }
}
