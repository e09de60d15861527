package app.grid;

import android.content.Context;
import android.graphics.Canvas;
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
    private final ArrayList slices = new ArrayList();

    public PieChartView(Context context) {
        super(context);
        this.dirty = false;
        this.total = 0.0F;
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(-16777216);
        this.strokePaint.setStrokeWidth((float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, this.getResources().getDisplayMetrics()));
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(false);
        this.fillPaint.setStyle(Paint.Style.FILL);
        if (this.isInEditMode()) {
            this.addSlice(1.0F, -65536, "");
            this.addSlice(1.0F, -16776961, "");
            this.addSlice(2.0F, -16711936, "");
        }
    }

    private void markDirty() {
        if (this.dirty) {
            return;
        }

        this.dirty = true;
    }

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
        RectF bounds = SharedBounds.bounds;
        bounds.left = (float) (this.getPaddingLeft() + 1);
        bounds.right = (float) (this.getWidth() - this.getPaddingRight() - 1);
        bounds.top = (float) (this.getPaddingTop() + 1);
        bounds.bottom = (float) (this.getHeight() - this.getPaddingBottom() - 1);
        if (this.slices.size() != 0 && this.total != 0.0F) {
            float startAngle = -90.0F;
            float sweepAngle = 0.0F;

            for (int floatColor = 0; floatColor < this.slices.size(); ++floatColor) {
                Slice slice = (Slice) this.slices.get(floatColor);
                float endAngle = startAngle + slice.value * 360.0F / this.total;
                sweepAngle = endAngle - startAngle;
                this.fillPaint.setColor(slice.color);
                this.strokePaint.setColor(-1);
                canvas.drawArc(bounds, startAngle, sweepAngle, true, this.fillPaint);
                canvas.drawArc(bounds, startAngle, sweepAngle, true, this.strokePaint);
                startAngle = endAngle;
            }
        } else {
            this.fillPaint.setColor(570425344);
            RectF location = SharedBounds.bounds;
            canvas.drawArc(location, 0.0F, 361.0F, true, this.fillPaint);
        }

        this.strokePaint.setColor(-16777216);
        canvas.drawArc(bounds, 0.0F, 361.0F, false, this.strokePaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.markDirty();
        int horizontalLimit = 200;
        if (MeasureSpecs.hasExactSize(widthMeasureSpec)) {
            horizontalLimit = MeasureSpecs.getSize(widthMeasureSpec);
        }

        int verticalLimit = horizontalLimit;
        if (MeasureSpecs.hasExactSize(heightMeasureSpec)) {
            verticalLimit = MeasureSpecs.getSize(heightMeasureSpec);
        }

        if (!MeasureSpecs.hasExactSize(widthMeasureSpec)) {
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
