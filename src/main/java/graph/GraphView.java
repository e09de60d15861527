/*
 * Draws one or two chart panels onto a TextureView and lets the user pan by dragging and zoom by
 * pinching. Both panels share one x range. Every pan or zoom sets that range on each panel,
 * reports it to the scroll listener and calls invalidate, which also asks the RenderLoop for a
 * frame that is drawn through drawFrame. With a secondary legend the primary panel takes the top
 * two thirds and the secondary panel the rest. The legends are handed this view, so their axis
 * updates can call refresh, which invalidates on the UI thread.
 */
package graph;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import app.chart2.ChartRenderer;
import app.charts.ChartPagerAdapter;
import app.fragments.AppContext;
import util.Logger;

public class GraphView extends TextureView implements Refreshable, ProgressListener {
    private final GraphColors colors;
    private final GraphRenderer primaryPanel;
    private final GraphRenderer secondaryPanel;

    /**
     * Latest drag y and its time, passed to the panels on every frame.
     */
    private float lastY;

    private final ChartRenderer renderer;
    private final ScaleGestureDetector scaleDetector;
    private final RenderLoop surfaceListener;

    private SeriesCollection data;
    private ChartPagerAdapter secondaryData;

    private long lastTouchTime;

    /**
     * Bounds on the visible x span that zooming enforces.
     */
    private float minSpan = 1;
    private float maxSpan = 90;

    private float lastX;
    /**
     * Pointer that drives panning; -1 when no finger is down.
     */
    private int activePointerId = -1;

    public interface GraphScrollListener {
        void onScroll(float minX, float maxX);
    }

    private GraphScrollListener scrollListener;

    public GraphView(Context context, ChartAxis xAxis, ValueLegend primary, ValueLegend secondary) {
        super(context, null, 0);
        this.colors = new GraphColors(context, false);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Five density-independent pixels converted to screen pixels and given to both panels.
        float thicknessScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        renderer = new ChartRenderer(context, colors, this);
        primaryPanel = new GraphRenderer(thicknessScale, xAxis, primary, renderer);
        primary.setGraphView(this);
        secondaryPanel = secondary == null
                ? null
                : new GraphRenderer(thicknessScale, xAxis, secondary, renderer);
        if (secondary != null) {
            secondary.setGraphView(this);
        }
        surfaceListener = new RenderLoop(this);
        setSurfaceTextureListener(surfaceListener);
    }

    public void setData(SeriesCollection primary, ChartPagerAdapter secondary) {
        this.data = primary;
        this.secondaryData = secondary;
        invalidate();
    }

    public void setRange(float min, float max) {
        Logger.check(min != 0 && max != 0, "From or To is 0");
        primaryPanel.setRange(min, max);
        if (secondaryPanel != null) {
            secondaryPanel.setRange(min, max);
        }
        invalidate();
    }

    public void setSpanLimits(float min, float max) {
        minSpan = min;
        maxSpan = max;
        if (min > max) {
            throw new RuntimeException("Invalid arguments [minSpan=" + min + ", maxSpan=" + max + "]");
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        surfaceListener.requestRender();
    }

    boolean drawFrame() {
        // The lock is on the class, so frames from every GraphView instance are drawn one at a
        // time.
        synchronized (GraphView.class) {
            Canvas canvas = lockCanvas();
            // lockCanvas returns null while the surface is not available, and the method then
            // reports false.
            if (canvas != null) {
                try {
                    canvas.drawColor(colors.backgroundColor);
                    if (secondaryPanel == null) {
                        primaryPanel.draw(canvas, 3, 0, canvas.getWidth() - 1, canvas.getHeight(), data, lastY, lastTouchTime, this);
                    } else {
                        // For a 900 px tall canvas the primary panel covers rows 0 to 600 and the
                        // secondary panel rows 601 to 900.
                        int primaryHeight = (canvas.getHeight() * 2) / 3;
                        primaryPanel.draw(canvas, 3, 0, canvas.getWidth() - 1, primaryHeight, data, lastY, lastTouchTime, this);
                        secondaryPanel.draw(canvas, 3, primaryHeight + 1, canvas.getWidth() - 1, canvas.getHeight(), secondaryData, lastY, lastTouchTime, this);
                    }
                } finally {
                    unlockCanvasAndPost(canvas);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * The focus pixel is mapped through renderer.scaleX and clamped into the current range, so it
     * keeps its relative place. Example: range 0..30, focus 10, zoomFactor -0.5 gives a target
     * span of 15 and a shrink of 15. With diff 1/3 the new range is 5..20, and 10 stays one third
     * of the way across.
     */
    private void applyZoomAt(float zoomFactor, float focusX) {
        float min = primaryPanel.getMin();
        float max = primaryPanel.getMax();
        float focusXFloat = renderer.scaleX(focusX);
        if (focusXFloat < min) {
            focusXFloat = min;
        } else {
            focusXFloat = Math.min(focusXFloat, max);
        }
        float span = max - min;
        // newSpan is how much the span shrinks, and it is negative when zooming out. The target
        // span is clamped to [minSpan, maxSpan].
        var newSpan = span - Math.min(Math.max(span * (zoomFactor + 1), minSpan), maxSpan);
        float diff = (focusXFloat - min) / span;
        float realMax = max - (1 - diff) * newSpan;
        float realMin = min + diff * newSpan;

        primaryPanel.setRange(realMin, realMax);
        if (secondaryPanel != null) {
            secondaryPanel.setRange(realMin, realMax);
        }
        if (scrollListener != null) {
            scrollListener.onScroll(realMin, realMax);
        }
        invalidate();
    }

    private void panBy(float dx) {
        float min = primaryPanel.getMin();
        float max = primaryPanel.getMax();
        // Value units per pixel, found from the pixel positions of the range ends. With 0..30 over
        // 300 px, a 50 px drag to the right moves the range to -5..25, so the content follows the
        // finger.
        float diffX = renderer.scaleXInverse(max) - renderer.scaleXInverse(min);
        float scale = (max - min) / diffX;
        float valueDx = dx * scale;
        float realMin = min - valueDx;
        float realMax = max - valueDx;
        primaryPanel.setRange(realMin, realMax);
        if (secondaryPanel != null) {
            secondaryPanel.setRange(realMin, realMax);
        }
        if (scrollListener != null) {
            scrollListener.onScroll(realMin, realMax);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // DOWN starts tracking the first pointer; UP and CANCEL stop panning.
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    lastX = event.getX();
                    activePointerId = event.getPointerId(0);
                } else {
                    activePointerId = -1;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(pointerIndex);
                // Panning is skipped during a pinch, but lastX is still updated so the next drag
                // does not jump.
                if (!scaleDetector.isInProgress()) {
                    final float dx = x - lastX;
                    if (dx != 0) {
                        panBy(dx);
                    }
                    lastY = event.getY(pointerIndex);
                    lastTouchTime = System.currentTimeMillis();
                }
                lastX = x;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                var index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(index);
                if (pointerId == activePointerId) {
                    // If the tracked finger lifts, tracking moves to the other remaining pointer.
                    final int newPointerIndex = (index == 0) ? 1 : 0;
                    lastX = event.getX(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            var previousSpan = detector.getPreviousSpanX();
            var currentSpan = detector.getCurrentSpanX();
            float scale;
            // Zero spans are skipped to avoid dividing by zero. The ratio is symmetric: 100 to 200
            // px gives 1, 200 to 100 px gives -1. It is negated, so spreading the fingers zooms
            // in.
            if (previousSpan != 0 && currentSpan != 0) {
                scale = (currentSpan > previousSpan) ? (currentSpan / previousSpan - 1) : -((previousSpan / currentSpan) - 1);
                applyZoomAt(-scale, detector.getFocusX());
            }
            return true;
        }
    }

    @Override
    public void onProgress(int nextFrameDelay) {
        // Schedules the next redraw after the given delay in milliseconds.
        super.postInvalidateDelayed(nextFrameDelay);
    }

    @Override
    public void refresh() {
        // Runs invalidate on the current activity's UI thread.
        AppContext.getCurrentActivity().runOnUiThread(this::invalidate);
    }

    public void stopAnimation() {
        surfaceListener.stopThread();
    }

    public void setOnGraphScrollListener(GraphScrollListener graphScrollListener) {
        this.scrollListener = graphScrollListener;
    }
}
