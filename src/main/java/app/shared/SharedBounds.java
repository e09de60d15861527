package app.shared;

import android.graphics.RectF;

/**
 * Scratch rectangles shared by drawing code on the UI thread, to avoid allocations while drawing.
 */
public abstract class SharedBounds {
    public static final RectF bounds = new RectF();
    public static final RectF rect = new RectF();
}
