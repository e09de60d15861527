/*
 * Shows a drawable as the view's background, wrapped in an inset when one is given, and plays it
 * when it is an AnimationDrawable. The animation starts 100 ms after construction, and each
 * frame-scheduling callback is counted so the animation is stopped after it has run through its
 * frames frameRepeat times. When the measure specs give no size, the view falls back to a small
 * fixed height and a square shape.
 */
package com.lordevex.lib.forms.internal;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

import measure.MeasureSpecs;

public class AnimatedDrawableView extends View {

    private final int frameRepeat;
    private final Drawable drawable;
    private final AtomicInteger scheduleCount = new AtomicInteger(0);

    public AnimatedDrawableView(Context context, int resDrawable, int inset, OnClickListener listener) {
        this(context, ContextCompat.getDrawable(context, resDrawable), inset, listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpecs.getSize(widthMeasureSpec);
        int h = MeasureSpecs.getSize(heightMeasureSpec);
        // A zero height size falls back to 20, and a zero width then follows the height, so 0×0
        // specs measure as 20×20.
        int height = h == 0 ? 20 : h;
        setMeasuredDimension(w == 0 ? height : w, height);
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        super.scheduleDrawable(drawable, runnable, when);
        if (this.drawable instanceof AnimationDrawable) {
            // Each scheduleDrawable call is counted as one frame advance, so with 5 frames and
            // frameRepeat 3 the stop happens on the 16th call.
            int count = scheduleCount.incrementAndGet();
            AnimationDrawable animation = (AnimationDrawable) this.drawable;
            // Stop the animation once it has played its frames frameRepeat times
            int repeat = animation.getNumberOfFrames() * frameRepeat;
            if (count > repeat) {
                try {
                    animation.stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    public AnimatedDrawableView(Context context, Drawable source, int inset, OnClickListener listener) {
        super(context);

        // The unwrapped drawable is kept so the instanceof checks and start/stop act on the
        // animation itself, not on the InsetDrawable wrapper.
        this.drawable = source;
        if (inset != 0) {
            source = new InsetDrawable(source, inset);
        }

        if (this.drawable instanceof AnimationDrawable) {
            postDelayed(this::startAnimation, 100);
            // Registers this view as the background's callback so its frame requests reach
            // scheduleDrawable, where they are counted.
            source.setCallback(this);
        }

        if (listener != null) setOnClickListener(listener);
        setBackgroundDrawable(source);
        frameRepeat = 3;
    }

    private void startAnimation() {
        try {
            ((AnimationDrawable) this.drawable).start();
        } catch (Exception ex) {
        }
    }

}
