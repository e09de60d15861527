/*
 * A collapsible header for the statistics screen. The constructor inflates the header layout as
 * its only child. onFinishInflate puts click handlers on the from-date and to-date labels, and
 * each handler is built with a reference to this view. expand and collapse animate the view's
 * height between zero and its natural measured height. The DateRangeListener given to setCallback
 * is kept in a package-visible field.
 */
package com.lordevex.blood.pressure.stats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;

public class StatisticsHeaderView extends LinearLayout {

    DateRangeListener callback;
    private TextView dateFromView;
    private TextView dateToView;
    /**
     * Height the next expand animation starts from. It is zero after the view was hidden or
     * collapsed instantly; otherwise it is the height recorded when the last animated collapse
     * began.
     */
    int startHeight = 0;

    public StatisticsHeaderView(Context context) {
        this(context, null);
    }

    public StatisticsHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatisticsHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View view = inflate(getContext(), R.layout.frag_stats_header, null);
        this.addView(view);

    }

    public void setCallback(DateRangeListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate only runs when the view comes from XML inflation, so a header built
        // purely in code gets no date click handlers. The layout editor preview also skips them.
        if (!isInEditMode()) {

            dateFromView = (TextView) findViewById(R.id.frag_stats_datefrom);
            dateToView = (TextView) findViewById(R.id.frag_stats_dateto);

            dateFromView.setOnClickListener(new DateFromClickListener(this));
            dateToView.setOnClickListener(new DateToClickListener(this));
        }
    }

    public void expand() {
        // Fixes the width at its current value and leaves the height unconstrained, so
        // getMeasuredHeight below gives the full content height used as the animation target.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // starting height        
        clearAnimation();
        // A hidden header is first shown at zero height, so the animation grows from nothing
        // instead of appearing at full size.
        if (getVisibility() != View.VISIBLE) {            
            startHeight = 0;
            setVisibility(View.VISIBLE);
            getLayoutParams().height = 0;            
            requestLayout();
        }
        setVisibility(View.VISIBLE);
        Animation animation = new HeightAnimation(this, this, startHeight, getMeasuredHeight());
        startAnimation(animation);
    }

    public void collapse(boolean withoutAnimation) {
        // starting height
        if (withoutAnimation) {
            startHeight = 0;
            clearAnimation();
            getLayoutParams().height = 0;            
            requestLayout();
        } else {            
            clearAnimation();
            // Starts from the height the view has right now. That may be partway through an
            // earlier expand, which clearAnimation has just stopped.
            startHeight = getHeight();
            Animation animation = new HeightAnimation(this, this, startHeight, 0);
            startAnimation(animation);
        }
    }
}
