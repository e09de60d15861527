/*
 * Stacks a full-size placeholder for page content, a 5 dp gradient shadow along the top, and a
 * status bar that getStatusBar creates on first request and pins to the bottom. Measuring takes
 * the bar's natural height out of the height given to the placeholder unless the bar is expanded.
 * In layout, the placeholder stops at the bar's top edge, or takes the full height when the bar is
 * expanded so the bar overlaps it.
 */
package com.lordevex.lib.fragments.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.util.Density;

import com.lordevex.blood.pressure.R;

import reporting.ErrorReporter;

import measure.MeasureSpecs;

public class ActivityBaseLayout extends LinearLayout {

    private final ViewGroup placeholder;
    private final View shadowView;
    private StatusBar statusBar;
    private View statusBarView;

    public ActivityBaseLayout(Context context) {
        super(context, null, 0);
        placeholder = new LinearLayout(context);
        placeholder.setId(R.id.activity_main_placeholder);
        addView(placeholder);
        // Layout parameters exist only after addView; a failure here is reported and construction
        // continues.
        try {
            placeholder.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            placeholder.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
        shadowView = new View(context);
        shadowView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#60555555"), 0}));
        addView(shadowView);
        shadowView.getLayoutParams().height = Density.dpToPx(5);
    }

    public StatusBar getStatusBar() {
        if (statusBar == null) {
            statusBar = new StatusBar(getContext());
            statusBarView = statusBar.getView();
            // Index 1 puts the bar between the placeholder and the shadow, so the shadow stays the
            // last child and draws on top.
            addView(statusBarView, 1);
        }
        return statusBar;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int vertDivider = getHeight() - 1;
        if (statusBarView != null && statusBarView.getVisibility() != GONE) {
            int h = statusBarView.getMeasuredHeight();
            statusBarView.layout(0, getHeight() - h, getWidth(), getHeight());
            vertDivider = statusBar.isExpanded() ? getHeight() : getHeight() - h;
        }
        placeholder.layout(0, 0, getWidth(), vertDivider);
        shadowView.layout(0, 0, getWidth(), Density.dpToPx(5));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int subtractY = 0;
        if (statusBarView != null && statusBarView.getVisibility() != GONE) {
            // Measured with an unspecified height so the bar takes its natural height.
            statusBarView.measure(widthMeasureSpec, MeasureSpecs.UNSPECIFIED);
            if (!statusBar.isExpanded())
                subtractY = statusBarView.getMeasuredHeight();
        }
        if (!MeasureSpecs.isUnspecified(heightMeasureSpec)) {
            // For example, an exact height of 800 with a 60-pixel bar gives the placeholder 740,
            // and the measured height adds the 60 back to 800.
            int realH = MeasureSpecs.getSize(heightMeasureSpec) - subtractY;
            int m = MeasureSpecs.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpecs.makeMeasureSpec(realH, m);
        }

        placeholder.measure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = subtractY + placeholder.getMeasuredHeight();
        setMeasuredDimension(placeholder.getMeasuredWidth(), measuredHeight);
        shadowView.measure(MeasureSpecs.exactly(placeholder.getMeasuredWidth()), MeasureSpecs.exactly(Density.dpToPx(5)));
    }
}
