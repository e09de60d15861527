/*
 * Wraps a vertical ExpanderView that holds a thin separator line followed by one content view.
 * setContent swaps the content while keeping the separator, and the expanded flag is stored here
 * as well so ActivityBaseLayout can read it during measure and layout.
 */
package com.lordevex.lib.fragments.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordevex.lib.views.ExpanderView;

public class StatusBar {
    private final ExpanderView expander;
    private boolean expanded = false;
    private View content;


    StatusBar(Context context) {
        expander = new ExpanderView(context);
        expander.setOrientation(LinearLayout.VERTICAL);
        expander.setExpanded(false, false);
    }

    public void setContent(View view) {
        // Setting the same view again is a no-op.
        if (this.content == view) return;
        this.content = view;
        if (view == null) expander.removeAllViews();
        else {
            while (expander.getChildCount() > 1) expander.removeViewAt(expander.getChildCount() - 1);
            if (expander.getChildCount() == 0) {
                // Separator line above the content
                int lineThickness = (int) (expander.getContext().getResources().getDisplayMetrics().density * 2);
                View separator = new View(expander.getContext());
                expander.addView(separator);
                separator.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                separator.getLayoutParams().height = lineThickness;
                separator.setBackgroundColor(0x33333333);
            }
            expander.addView(view);
        }
    }

    View getView() {
        return expander;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean value, boolean notify) {
        this.expanded = value;
        expander.setExpanded(value, notify);
    }
}
