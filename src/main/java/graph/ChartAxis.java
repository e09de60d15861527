/*
 * Keeps the pixel rectangle an axis occupies and draws subclass-supplied content inside it. Unless
 * the axis is hidden, that content is clipped to the rectangle's left, right and bottom edges.
 * setBounds must run before getOffsetY or draw, because offsetY is derived there from the content
 * height.
 */
package graph;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class ChartAxis {

    private boolean hidden;
    private final Rect bounds = new Rect();
    private int offsetY;

    private void updateBounds(int boundsLeft, int boundsTop, int boundsRight, int boundsBottom) {
        bounds.left = boundsLeft;
        bounds.top = boundsTop;
        bounds.right = boundsRight;
        bounds.bottom = boundsBottom;
        // offsetY is where content begins: for example, a bottom of 500 and a content height of 40
        // give 440. getContentHeight is therefore called on every bounds change.
        offsetY = (boundsBottom - getContentHeight());
    }

    int getOffsetY() {
        return offsetY;
    }

    public void draw(Canvas canvas, boolean isBanding, float from, float to) {
        int oldState = 0;

        if (!hidden) {
            oldState = canvas.save();
            // The clip starts at y 0, not bounds.top, so content can extend above the rectangle
            // but not to its sides or below it.
            canvas.clipRect(bounds.left, 0, bounds.right, bounds.bottom);
        }
        drawContent(canvas, bounds, isBanding, offsetY, from, to);
        if (!hidden) {
            canvas.restoreToCount(oldState);
        }
    }

    protected abstract void drawContent(Canvas canvas, Rect bounds, boolean isBanding, float offset, float from, float to);

    protected abstract int getContentHeight();

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        // The int casts truncate each coordinate toward zero, so 10.9 becomes 10.
        updateBounds((int) left, (int) top, (int) right, (int) bottom);

    }
}
