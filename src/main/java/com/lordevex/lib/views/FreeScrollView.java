/*
 * Pans its content in both directions with drag and fling gestures and holds at most three
 * children stacked vertically. A single child simply scrolls. With two or three children, the
 * first and third are laid out at the current horizontal scroll offset, so they stay fixed
 * horizontally while the middle child scrolls both ways. onMeasure measures the children and
 * stores their total size, which sets the scroll bounds. Touch events go to a GestureDetector
 * whose listener limits drag scrolling to those bounds and starts a Scroller-based fling
 * animation. A programmaticScroll flag lets scrollTo tell this class's own scrolls from outside
 * ones, and outside scrolls stop a running fling.
 */
package com.lordevex.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Scroller;

import measure.MeasureSpecs;

public class FreeScrollView extends ViewGroup implements Animation.AnimationListener {

    /**
     * Kept so that each fling can create its own Scroller.
     */
    private final Context context;
    private final GestureDetector gestureDetector;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public FreeScrollView(Context context, AttributeSet attrs) {
        // Uses no default style attribute.
        this(context, attrs, 0);
    }

    public FreeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // gestureListener has a field initializer, so it is already assigned when this line runs
        // after super().
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.context = context;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private int contentWidth = Integer.MAX_VALUE / 2;
    /**
     * Until the first measure, the content size is huge, so the upper scroll bounds are
     * effectively open.
     */
    private int contentHeight = Integer.MAX_VALUE / 2;

    /**
     * Also raises minScrollY from its very negative start to 0. Before the first measure, vertical
     * scrolling is unbounded both ways; afterwards it is held to 0 through contentHeight minus the
     * view height.
     */
    private void setContentSize(Integer width, Integer height) {
        minScrollY = 0;
        contentWidth = width == null ? Integer.MAX_VALUE / 2 : width;
        contentHeight = height == null ? Integer.MAX_VALUE / 2 : height;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean gestureHandled = false;

    /**
     * Starts very negative and becomes 0 once setContentSize runs.
     */
    private int minScrollY = Integer.MIN_VALUE / 2;

    private int computeMinScrollY() {
        return this.minScrollY;
    }

    private int computeMaxScrollY() {
        // Never below the minimum, so content shorter than the view gives a range of [0, 0]. For
        // example, content 500 in a view 800 tall gives max(−300, 0) = 0.
        return Math.max(contentHeight - getHeight(), computeMinScrollY());
    }

    private int computeMinScrollX() {
        return 0;
    }

    private int computeMaxScrollX() {
        // Same rule horizontally. Content 1200 wide in a 400 view allows scrollX from 0 to 800.
        return Math.max(contentWidth - getWidth(), computeMinScrollX());
    }

    private void layoutChildren() {
        // Children placed at x move with the viewport horizontally, so they look fixed while the
        // middle child scrolls under them.
        int x = getScrollX();

        // The single child sits at the origin and is moved in both directions only by the view's
        // scroll.
        if (getChildCount() == 1) {
            // This view occupies the whole scroll area
            getChildAt(0).layout(0, 0,
                    0 + getChildAt(0).getMeasuredWidth(),
                    0 + getChildAt(0).getMeasuredHeight());
        } else if (getChildCount() == 2) {
            // This view is positioned above the table view.
            getChildAt(0).layout(x, 0,
                    x + getChildAt(0).getMeasuredWidth(),
                    0 + getChildAt(0).getMeasuredHeight());

            // The middle child always starts at x 0, directly below the first, so it scrolls
            // horizontally as well as vertically.
            getChildAt(1).layout(0, 0 + getChildAt(0).getMeasuredHeight(),
                    0 + getChildAt(1).getMeasuredWidth(),
                    0 + getChildAt(0).getMeasuredHeight() + getChildAt(1).getMeasuredHeight());
        } else if (getChildCount() == 3) {
            // Header view does not scroll horizontally. It stays on top.
            getChildAt(0).layout(x, 0,
                    x + getChildAt(0).getMeasuredWidth(),
                    0 + getChildAt(0).getMeasuredHeight());

            getChildAt(1).layout(0, 0 + getChildAt(0).getMeasuredHeight(),
                    0 + getChildAt(1).getMeasuredWidth(),
                    0 + getChildAt(0).getMeasuredHeight() + getChildAt(1).getMeasuredHeight());

            // This view is positioned below the table view.
            getChildAt(2).layout(x, 0 + getChildAt(0).getMeasuredHeight() + getChildAt(1).getMeasuredHeight(),
                    x + getChildAt(2).getMeasuredWidth(),
                    0 + getChildAt(0).getMeasuredHeight() + getChildAt(1).getMeasuredHeight() + getChildAt(2).getMeasuredHeight());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The given bounds are ignored; positions depend only on the children's measured sizes and
        // the scroll offset.
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int measuredWidth = MeasureSpecs.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpecs.getSize(heightMeasureSpec);

        // Its own size comes from the parent's specs, whatever the children need.
        setMeasuredDimension(measuredWidth, measuredHeight);

        if (getChildCount() == 0) {
            // No need to do anything
            return;
        }
        int tableWidth = 0;
        int tableHeight = 0;
        if (getChildCount() == 1) {
            // Measured with no limit, so the child's full natural size becomes the content size.
            getChildAt(0).measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);
            tableWidth = Math.max(tableWidth, getChildAt(0).getMeasuredWidth());
            tableHeight += getChildAt(0).getMeasuredHeight();
        }
        if (getChildCount() == 2) {
            // The pinned child gets the parent's width spec so it can span the viewport; the
            // middle child is not limited.
            getChildAt(0).measure(widthMeasureSpec, MeasureSpecs.UNSPECIFIED); // Use parent width
            getChildAt(1).measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);
            tableWidth = Math.max(tableWidth, getChildAt(0).getMeasuredWidth());
            tableHeight += getChildAt(0).getMeasuredHeight();
            tableWidth = Math.max(tableWidth, getChildAt(1).getMeasuredWidth());
            tableHeight += getChildAt(1).getMeasuredHeight();

        }
        if (getChildCount() == 3) {
            getChildAt(0).measure(widthMeasureSpec, MeasureSpecs.UNSPECIFIED); // Use parent width
            getChildAt(1).measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);
            getChildAt(2).measure(widthMeasureSpec, MeasureSpecs.UNSPECIFIED); // Use parent width
            // Content width is the widest child and content height is the sum of the three.
            // Heights of 40, 1000 and 30 give 1070.
            tableWidth = Math.max(tableWidth, getChildAt(0).getMeasuredWidth());
            tableHeight += getChildAt(0).getMeasuredHeight();
            tableWidth = Math.max(tableWidth, getChildAt(1).getMeasuredWidth());
            tableHeight += getChildAt(1).getMeasuredHeight();
            tableWidth = Math.max(tableWidth, getChildAt(2).getMeasuredWidth());
            tableHeight += getChildAt(2).getMeasuredHeight();
        }

        // Runs on every measure, so the scroll bounds follow the latest child sizes.
        setContentSize(tableWidth, tableHeight);

        // Checked after measuring. With four or more children no branch above matches, so the
        // content size is set to 0 × 0 and then the exception is thrown.
        if (getChildCount() > 3) {
            throw new RuntimeException("Max 3 direct children for FreeScrollView");
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With one child, nothing depends on the horizontal scroll. Otherwise the pinned children
        // must be placed again at each new scroll X.
        if (getChildCount() != 1) {
            layoutChildren();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset before each event; onFling sets it while gestureDetector handles the event.
        this.gestureHandled = false;
        boolean result = gestureDetector.onTouchEvent(event);
        // A lift that did not start a fling stops any running animation and is consumed.
        if (!this.gestureHandled && event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Stop any running animation when the gesture started no fling
            clearAnimation();
            result = true;
        }
        return result;
    }

    /**
     * Set around this class's own scrollTo calls so they do not cancel the fling animation.
     */
    private boolean programmaticScroll = false;

    @Override
    public void scrollTo(int x, int y) {
        // Any other caller of scrollTo stops the fling first.
        if (!programmaticScroll) {
            clearAnimation(); // Stop fling on user scroll
        }
        super.scrollTo(x, y);
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture, so the detector gets the moves that follow and
            // can report scroll and fling.
            clearAnimation(); // Stop fling on touch.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The detector's distance is the previous position minus the current one, so dragging
            // up or left gives a positive distance and advances the scroll.
            int newScrollX = getScrollX() + (int) distanceX;
            int newScrollY = getScrollY() + (int) distanceY;

            // The minimum is checked before the maximum, and the maximum is never below the
            // minimum, so the result always lands in range. For example, scrollY 10 with distance
            // −30 gives −20, clamped to 0.
            if (newScrollY < computeMinScrollY()) {
                newScrollY = computeMinScrollY();
            }

            if (newScrollY > computeMaxScrollY()) {
                newScrollY = computeMaxScrollY();
            }

            if (newScrollX < computeMinScrollX()) {
                newScrollX = computeMinScrollX();
            }

            if (newScrollX > computeMaxScrollX()) {
                newScrollX = computeMaxScrollX();
            }
            // Marks the scroll as internal so that scrollTo does not treat it as an outside
            // scroll.
            programmaticScroll = true;
            scrollTo(newScrollX, newScrollY);
            programmaticScroll = false;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any fling already running is replaced by the new one.
            clearAnimation();
            // The fling starts from the current scroll offset.
            startAnimation(new FlingAnimation(getScrollX(), getScrollY(), (int) velocityX, (int) velocityY));
            // Tells onTouchEvent that this gesture flung, so its ACTION_UP handling does not clear
            // the animation just started.
            FreeScrollView.this.gestureHandled = true;
            return true;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private class FlingAnimation extends Animation {

        /**
         * A fresh Scroller per fling, so no state from an earlier fling remains.
         */
        final Scroller scroller = new Scroller(context);

        FlingAnimation(int x, int y, int velocityX, int velocityY) {
            // The view listens to the animation so that it can clear the finished animation in
            // onAnimationEnd.
            setAnimationListener(FreeScrollView.this);
            // Velocities are negated because the scroll offset moves opposite to the finger.
            // Bounds are taken from the content size at the time the fling starts.
            scroller.fling(x, y,
                    -velocityX, -velocityY,
                    computeMinScrollX(), computeMaxScrollX(),
                    computeMinScrollY(), computeMaxScrollY());
            // The animation lasts exactly as long as the Scroller needs to come to rest.
            setDuration(scroller.getDuration());
        }

        @Override
        public boolean willChangeBounds() {
            // Scrolling moves the content but not this view's bounds.
            return false;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The Scroller works out its position from elapsed time, so interpolatedTime is not
            // used.
            scroller.computeScrollOffset();
            // Marks the scroll as internal so that scrollTo does not cancel this running
            // animation.
            FreeScrollView.this.programmaticScroll = true;
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            FreeScrollView.this.programmaticScroll = false;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing the finished fling makes getAnimation return null again.
        clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
