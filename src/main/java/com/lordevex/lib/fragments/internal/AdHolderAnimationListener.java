package com.lordevex.lib.fragments.internal;

import android.view.animation.Animation;

/**
 * Leaves the ad of an {@link AdHolderLayout} in place when its slide-in ends.
 */
class AdHolderAnimationListener implements Animation.AnimationListener {

    private final AdHolderLayout holder;

    AdHolderAnimationListener(AdHolderLayout holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        holder.progress = 1;
        holder.requestLayout();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
