package com.lordevex.lib.fragments.internal;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Slides the ad of an {@link AdHolderLayout} in: drives the holder's layout progress from 0 to 1.
 */
class SlideInAnimation extends Animation {

    private final AdHolderLayout holder;

    SlideInAnimation(AdHolderLayout holder, View child) {
        this.holder = holder;
        setDuration(child.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        holder.progress = interpolatedTime;
        holder.requestLayout();
    }
}
