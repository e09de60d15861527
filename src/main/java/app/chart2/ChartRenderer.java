/*
 * Draws a collection of series into a clipped plot rectangle and converts between data values and
 * pixel positions for them. setBounds stores the pixel rectangle and the x/y data ranges.
 * drawItems then clips the canvas to that rectangle and passes this renderer, the canvas and
 * freshly reset paints to each series, so a series can call the scale methods and getters while it
 * draws. scheduleRedraw merges refresh requests: it keeps at most one callback pending on the
 * Handler, and that callback calls the listener 50 ms later. Call setBounds before drawing so the
 * clip and the scaling use current values.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import app.fragments.AppContext;

import graph.GraphColors;
import graph.Refreshable;
import graph.SeriesCollection;

import reporting.ErrorReporter;

import util.ChartUtils;

public class ChartRenderer {

    private final GraphColors theme;

    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final TextPaint textPaint = new TextPaint();

    private final Context context;
    private final float strokeWidth;
    private final float textSize;
    private final Refreshable listener;
    private final Handler handler;

    private float left;
    private float right;
    private float top;
    private float bottom;
    private float xMin;
    private float xMax;
    private float yMax;
    private float yMin;

    /**
     * True from the moment redrawTask is posted until it finishes running. While it is true,
     * further scheduleRedraw calls are ignored.
     */
    private boolean scheduled = false;

    private final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.refresh();
            }
            // The flag is cleared only after refresh returns, so a scheduleRedraw made from inside
            // refresh is dropped rather than queued.
            scheduled = false;
        }
    };

    public ChartRenderer(final Context context, final GraphColors theme, final Refreshable listener) {
        this.context = context;
        this.theme = theme;
        // One dp converted to pixels for this display, e.g. 2.0 px at density 2.
        this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
        this.textSize = ChartUtils.getTextSize(context);
        this.listener = listener;
        // The no-argument Handler binds to the calling thread's Looper. Without a listener no
        // Handler exists, so scheduleRedraw does nothing.
        this.handler = listener != null ? new Handler() : null;
    }

    private void preparePaints() {
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.MAGENTA);
        borderPaint.setStrokeWidth(strokeWidth);

        fillPaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);
        textPaint.setColor(theme.primaryTextColor);
        AppContext.getTextScale();
        textPaint.setTextSize(textSize * 1.0f);
    }

    public void drawItems(final Canvas canvas, final SeriesCollection series, final float size) {
        if (series == null) {
            return;
        }

        // Saving before clipping and restoring in finally keeps the clip from affecting later
        // drawing, even after an early return or an exception.
        final int saveCount = canvas.save();
        canvas.clipRect(left, top, right, bottom);

        try {
            for (int i = 0; i < series.getSeriesCount(); ++i) {
                // Thread.interrupted also clears the interrupt flag. Series not yet drawn are
                // skipped.
                if (Thread.interrupted()) {
                    return;
                }
                // Paints are reset before each series because a series receives them and may
                // change their settings.
                preparePaints();
                // Replaces the magenta set in preparePaints with the theme's bar outline color.
                borderPaint.setColor(theme.barLineAroundBarsColor);
                series.getSeries(i).draw(this, canvas, borderPaint, fillPaint, size);
            }
        } catch (final RuntimeException e) {
            Log.e("MyDiaryException", "Excaption", e);
            ErrorReporter.report(e);
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }

    public void scheduleRedraw() {
        if (!scheduled && handler != null) {
            handler.postDelayed(redrawTask, 50L);
            scheduled = true;
        }
    }

    public void setBounds(final float left, final int top, final float right, final float bottom, final float yMin, final float yMax, final float xMin, final float xMax) {
        this.right = right;
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMax = yMax;
        this.yMin = yMin;
    }

    public Context getContext() {
        return context;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMax() {
        return yMax;
    }

    public float getXMin() {
        return xMin;
    }

    public float getYMin() {
        return yMin;
    }

    public float getRight() {
        return right;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public float getTop() {
        return top;
    }

    public int getWidth() {
        // The cast truncates toward zero, e.g. left 100.0 and right 250.7 give 150.
        return (int) (right - left);
    }

    public float scaleX(final float s) {
        // Converts a pixel position to an x data value; scaleXInverse does the reverse.
        return ChartUtils.pixelToValue(left, right, xMin, xMax, s);
    }

    public float scaleXInverse(final float x) {
        return ChartUtils.valueToPixel(left, right, xMin, xMax, x);
    }

    public float scaleY(final float s) {
        // Bottom is passed before top, mirroring left before right for x, so yMin pairs with the
        // bottom edge and yMax with the top.
        return ChartUtils.valueToPixel(bottom, top, yMin, yMax, s);
    }
}
