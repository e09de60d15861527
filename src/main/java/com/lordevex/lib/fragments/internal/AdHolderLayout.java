/*
 * Holds one child that slides in from the left each time this layout becomes visible. Measuring
 * gives the child unspecified specs so it takes its natural size, while the holder takes exactly
 * the sizes it is offered. Layout places the child between fully off the left edge and its resting
 * spot, weighted by the progress field. setVisibility resets progress to 0, hides the child and
 * starts a SlideInAnimation on it, and onLayout shows the child again once it has been positioned.
 */
package com.lordevex.lib.fragments.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.fragments.AppContext;

import measure.MeasureSpecs;

public class AdHolderLayout extends LinearLayout {

    public AdHolderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdHolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child is measured with no limits, so it can be wider or taller than the holder and
        // be clipped.
        getChildAt(0).measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public void setVisibility(int visibility) {
        boolean visibilityChanged = visibility != getVisibility();
        super.setVisibility(visibility);

        if (visibility == INVISIBLE) {
            getChildAt(0).setVisibility(INVISIBLE);
            // Becoming invisible puts the child back at its start position, fully off the left
            // edge, for the next slide-in.
            progress = 0;
            requestLayout();
        }

        // The slide-in runs only on a real change to VISIBLE, so calling setVisibility(VISIBLE)
        // again while already visible does not restart it.
        if (visibilityChanged && visibility == VISIBLE) {
            getChildAt(0).setVisibility(INVISIBLE);
            getChildAt(0).clearAnimation();
            SlideInAnimation animation = new SlideInAnimation(this, getChildAt(0));
            animation.setAnimationListener(new AdHolderAnimationListener(this));
            progress = 0;
            animation.setFillAfter(true);
            getChildAt(0).startAnimation(animation);
        }
    }

    /**
     * Slide position read by onLayout: 0 is fully off the left edge, 1 is the resting spot.
     */
    double progress = 0;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        int defTop = (getHeight() - child.getMeasuredHeight()) / 2;
        // On a large landscape screen the child sits a quarter of the spare width in instead of
        // being centred, e.g. holder 800 and child 400 gives 100 instead of 200.
        int defLeft = (getWidth() - child.getMeasuredWidth()) / (AppContext.isLargeScreen() && AppContext.isLandscape() ? 4 : 2);
        // Slide the child in from the left edge according to the animation progress
        int new_left = (int) (-child.getMeasuredWidth() * (1 - progress) + defLeft * progress);
        child.layout(new_left, defTop, new_left + child.getMeasuredWidth(), defTop + child.getMeasuredHeight());

        // The child was hidden in setVisibility and is shown again here only after it has been
        // given a position.
        if (child.getVisibility() != VISIBLE) {
            child.setVisibility(VISIBLE);
        }
    }

}
