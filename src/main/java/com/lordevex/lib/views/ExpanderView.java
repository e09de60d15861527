/*
 * Collapses and expands a LinearLayout by scaling its measured height by an expansion fraction
 * from 0 (collapsed) to 1 (full). setExpanded either jumps straight to the final state or starts
 * an animation. The animation moves the fraction a step on each frame and requests layout, and
 * onMeasure turns the fraction into a height. While animating, a scroll view set with
 * setScrollView is scrolled so that the bottom of this view stays visible, as long as its top also
 * stays visible. Only the non-animated collapse sets the view GONE; an animated collapse ends at
 * zero height but stays VISIBLE.
 */
package com.lordevex.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ExpanderView extends LinearLayout {

    /**
     * Share of the full measured height that is shown. It starts at 1, so a new view is fully
     * expanded.
     */
    private float expansion = 1f;
    /**
     * Optional. Only read by the animation, to keep this view on screen while it grows.
     */
    private ScrollView scrollView;

    public ExpanderView(Context context) {
        super(context, null);
    }

    public ExpanderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setExpanded(boolean expanded, boolean animated) {

        // check if already in requested state
        if (expansion == (expanded ? 1 : 0)) {
            return;
        }

        // check if already animating
        ExpandAnimation currentAnimation = (ExpandAnimation) getAnimation();
        // An animation already heading to the same target keeps running. One heading the other way
        // is cleared below and replaced, starting from the current fraction.
        if (animated && (currentAnimation != null) && (currentAnimation.expanding == expanded)) {
            return;
        }

        // clear current animation
        clearAnimation();

        // no animation? just change state
        if (!animated) {
            // Collapsing without animation removes the view from layout; expanding makes it
            // visible again.
            setVisibility(expanded ? VISIBLE : GONE);

            // apply final expansion
            expansion = (expanded ? 1 : 0);

            // re-layout
            requestLayout();
            return;
        }

        // make view VISIBLE during expansion
        if (expanded) {
            // The view must be visible before it grows so that it is measured and drawn. When
            // collapsing, it stays visible until the height reaches zero.
            setVisibility(VISIBLE);
        }

        // animate changes
        float startExpansion = expansion;
        float endExpansion = expanded ? 1f : 0f;
        // Duration scales with the distance left: 300 ms for a full change. Reversing at 0.4
        // toward 1 gives (int)(300 × 0.6) = 180 ms.
        int duration = (int) (300 * Math.abs(startExpansion - endExpansion));
        startAnimation(new ExpandAnimation(expanded, duration, startExpansion, endExpansion));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Super measures the full content height first. That height is then scaled, for example
        // 200 px at expansion 0.25 becomes 50 px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // At full expansion the measured size is kept unchanged.
        if (expansion >= 1) {
            return;
        }

        // Set our size according to expansion
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredHeight() * expansion));
    }

    /**
     * Drives only the expansion field; it applies no transformation to the Transformation it is
     * given.
     */
    private class ExpandAnimation extends Animation {

        final boolean expanding;
        final float startExpansion;
        final float endExpansion;

        ExpandAnimation(boolean expanding, int duration, float startExpansion, float endExpansion) {
            this.expanding = expanding;
            setDuration(duration);
            this.startExpansion = startExpansion;
            this.endExpansion = endExpansion;
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that the view's bounds change on every frame.
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear blend between the two ends. Starting at 0.4 toward 1, an interpolated time of
            // 0.5 gives 0.4 + 0.6 × 0.5 = 0.7.
            expansion = startExpansion + ((endExpansion - startExpansion) * interpolatedTime);

            // Keep element fully visible on screen if scroll view is set
            if (scrollView != null) {
                // Both positions are measured in screen coordinates so they can be compared
                // directly.
                int[] elementTopLeft = new int[2];
                getLocationOnScreen(elementTopLeft);
                int elementTop = elementTopLeft[1];
                // Uses the height from the last layout, which is one frame behind the expansion
                // just set.
                int elementBottom = elementTop + getHeight();

                int[] scrollViewTopLeft = new int[2];
                scrollView.getLocationOnScreen(scrollViewTopLeft);
                int scrollTop = scrollViewTopLeft[1];
                int scrollBottom = scrollTop + scrollView.getHeight();

                if (elementBottom > scrollBottom) {

                    // The distance by which this view's bottom extends past the scroll view's
                    // bottom.
                    int delta = elementBottom - scrollBottom;

                    // Emulate element top after scroll
                    elementTop -= delta;

                    // Check if we can safely scroll without hiding element top
                    if (elementTop >= scrollTop) {
                        scrollView.scrollBy(0, delta);
                    }
                }
            }

            // Triggers a new measure so onMeasure applies the updated fraction.
            requestLayout();
        }
    }
}
