/*
 * Wraps exactly one child inside its padding. A size of zero in a measure spec counts as no limit:
 * the child gets that spec unchanged and the layout wraps the child plus padding. Otherwise the
 * layout takes the offered size and the child gets that size minus padding in the same mode.
 * Layout always stretches the child over the whole padded area.
 */
package com.lordevex.lib.fragments.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TooltipLayout extends ViewGroup {

    public TooltipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TooltipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Runs after inflation, so a layout file with zero or several direct children fails
        // straight away.
        if (getChildCount() != 1) {
            throw new RuntimeException("TooltipLayout should have exactly one direct child");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // E.g. width 300 AT_MOST with 10 px padding on each side gives the child 280 AT_MOST.
        int childWidthMeasureSpec = width != 0 ? MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec)) : widthMeasureSpec;
        int childHeightMeasureSpec = height != 0 ? MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec)) : heightMeasureSpec;

        getChildAt(0).measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // Only a zero size falls back to the child's measured width plus padding, e.g. child 120
        // plus 10 and 10 gives 140.
        width = width == 0 ? getPaddingLeft() + getPaddingRight() + getChildAt(0).getMeasuredWidth() : width;
        height = height == 0 ? getPaddingTop() + getPaddingBottom() + getChildAt(0).getMeasuredHeight() : height;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child fills the padded area whatever size it was measured at.
        getChildAt(0).layout(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
    }
}
