/*
 * Places two children side by side: the first, the keys, at the left edge and the second, the
 * keyboard, against the right edge. The keyboard gets an exact height equal to the keys' natural
 * height times keyboardScale, and that height is shrunk further when both children do not fit the
 * offered width. The keys are then measured again into the width the keyboard leaves. Changing the
 * scale requests a new layout.
 */
package com.lordevex.lib.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import measure.MeasureSpecs;

@SuppressWarnings("UnusedDeclaration")
public class KeyboardRightLayout extends ViewGroup {

    /**
     * Multiplier from the keys' natural height to the keyboard's exact height; 1 makes them
     * equally tall.
     */
    private float keyboardScale = 1;

    public KeyboardRightLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardRightLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getKeyboardScale() {
        return keyboardScale;
    }

    public void setKeyboardScale(final float keyboardScale) {
        if (this.keyboardScale != keyboardScale) {
            this.keyboardScale = keyboardScale;

            // Only a real change triggers a relayout, so setting the same scale again costs
            // nothing.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (getChildCount() != 2) {
            throw new RuntimeException("Should have 2 children");
        }

        final View keys = getChildAt(0);
        final View keyboard = getChildAt(1);

        // This first pass uses an unspecified width to get the keys' natural width and height,
        // which size the keyboard.
        keys.measure(MeasureSpecs.UNSPECIFIED, heightMeasureSpec);
        final int childHeight = keys.getMeasuredHeight();

        final int keyboardHeight = (int) (childHeight * keyboardScale);
        keyboard.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.makeMeasureSpec(keyboardHeight, MeasureSpec.EXACTLY));

        int usedWidth = keyboard.getMeasuredWidth();

        final int width = keys.getMeasuredWidth() + keyboard.getMeasuredWidth();
        final int parentWidth = MeasureSpecs.getSize(widthMeasureSpec);
        if (width > parentWidth) {
            // E.g. parent 500, keys 300 and keyboard 400 gives a ratio of 0.5, so the keyboard is
            // measured again at half its height and its new width is used.
            final float fittingRatio = (float) (parentWidth - keys.getMeasuredWidth()) / keyboard.getMeasuredWidth();
            final float ratio = fittingRatio > 1.0f ? 1.0f : fittingRatio;

            keyboard.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.makeMeasureSpec((int) (keyboardHeight * ratio), MeasureSpec.EXACTLY));
            usedWidth = keyboard.getMeasuredWidth();
        }

        // The layout is as tall as the taller of the keyboard and the keys' first measured height.
        final int usedHeight = keyboard.getMeasuredHeight() > childHeight ? keyboard.getMeasuredHeight() : childHeight;

        // Measure keys with width
        keys.measure(MeasureSpecs.specWithSize(widthMeasureSpec, parentWidth - usedWidth), heightMeasureSpec);

        // The width is the keyboard's width plus the keys' width from the second pass.
        setMeasuredDimension(usedWidth + keys.getMeasuredWidth(), usedHeight);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final View keys = getChildAt(0);
        final View keyboard = getChildAt(1);

        // Both children span the layout's full measured height, whatever height they were measured
        // at.
        keys.layout(0, 0, keys.getMeasuredWidth(), getMeasuredHeight());
        keyboard.layout(getWidth() - keyboard.getMeasuredWidth(), 0, getWidth(), getMeasuredHeight());
    }

}
