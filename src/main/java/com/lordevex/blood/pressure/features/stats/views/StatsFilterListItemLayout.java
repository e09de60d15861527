/*
 * A list row for a stats filter: a radio button showing the filter name, followed by square edit
 * and delete icons on the right. onMeasure measures the radio button first to fix the row height,
 * then sizes both icons as squares of that height, then measures the radio button again in the
 * width left over. onLayout places the three children in the order they were added. Checking the
 * radio button or clicking an icon runs the Runnable given to the matching setter. A null filter
 * id hides the icons.
 */
package com.lordevex.blood.pressure.features.stats.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.lordevex.blood.pressure.R;

import app.util.Density;

import static measure.MeasureSpecs.exactly;
import static measure.MeasureSpecs.specWithSize;
import static measure.MeasureSpecs.getSize;
import static measure.MeasureSpecs.isExactly;
import static measure.MeasureSpecs.isUnspecified;
import static measure.MeasureSpecs.UNSPECIFIED;

public class StatsFilterListItemLayout extends ViewGroup {
    /**
     * Paddings are converted to pixels once, when the class loads, and are shared by every row.
     */
    private static final int horizontalPadding = Density.dpToPx(6);

    private static final int verticalPadding = Density.dpToPx(8);

    private final String filterId;
    private final RadioButton radioButton;
    private final ImageView editButton;
    private final ImageView deleteButton;
    private Runnable deleteListener;
    private Runnable editListener;

    public StatsFilterListItemLayout(Activity context, String filterName) {
        // Passing a null id makes a row with the edit and delete icons hidden.
        this(context, null, filterName);
    }

    public StatsFilterListItemLayout(Context context, String filterId, String filterName) {
        super(context);

        this.filterId = filterId;
        radioButton = new RadioButton(context);
        editButton = new ImageView(context);
        deleteButton = new ImageView(context);

        addView(radioButton);
        addView(editButton);
        addView(deleteButton);

        // INVISIBLE rather than GONE keeps the icons measured and laid out, so the text column is
        // as wide as in rows that show icons.
        if (filterId == null) {
            editButton.setVisibility(INVISIBLE);
            deleteButton.setVisibility(INVISIBLE);
        }

        radioButton.setText(filterName);
        editButton.setImageResource(R.drawable.bp_tile_settins);
        deleteButton.setImageResource(R.drawable.bp_action_delete);
        editButton.setBackgroundResource(R.drawable.button_clean);
        deleteButton.setBackgroundResource(R.drawable.button_clean);

        editButton.setOnClickListener(this::onEditClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    /**
     * Only a change to checked runs the listener; unchecking does nothing.
     */
    private static void dispatchChecked(Runnable listener, CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            listener.run();
        }
    }

    /**
     * The delete and edit Runnables must be set before the icons can be clicked, since they are
     * run without a check.
     */
    private void onDeleteClicked(View view) {
        deleteListener.run();
    }

    private void onEditClicked(View view) {
        editListener.run();
    }

    public String getFilterId() {
        return filterId;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout relies on exactly the three children added in the constructor, at fixed
        // positions.
        if (getChildCount() != 3) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        // Each icon is a square whose side is the full row height, and the radio button ends where
        // the two icons begin.
        int iconSize = getHeight();

        radioButton.layout(horizontalPadding, verticalPadding, width - iconSize - iconSize, height - verticalPadding);
        editButton.layout(width - iconSize - iconSize, 0, width - iconSize, height);
        deleteButton.layout(width - iconSize, 0, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 3) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // This first pass only finds the radio button's natural height, which sets the row height.
        radioButton.measure(UNSPECIFIED, UNSPECIFIED);

        // For example, a natural height of 48 px with 8 px padding gives a 64 px row and 64 by 64
        // px icons.
        int prefHeight = radioButton.getMeasuredHeight() + verticalPadding * 2;
        int iconSpec = exactly(prefHeight);

        editButton.measure(iconSpec, iconSpec);
        deleteButton.measure(iconSpec, iconSpec);

        // With a 360 px width and 6 px padding, 360 - (6 + 64 + 64) leaves 226 px for the text;
        // the result is clamped at zero.
        int maxWidthSpec = specWithSize(widthMeasureSpec, Math.max(0, getSize(widthMeasureSpec) - (horizontalPadding + prefHeight + prefHeight)));
        radioButton.measure(maxWidthSpec, iconSpec);

        int prefWidth = horizontalPadding + radioButton.getMeasuredWidth() + prefHeight * 2;

        // An exact spec takes the parent's width, an at-most spec caps the summed width, and an
        // unspecified spec keeps the sum.
        if (!isUnspecified(widthMeasureSpec)) {
            if (isExactly(widthMeasureSpec)) {
                prefWidth = getSize(widthMeasureSpec);
            } else {
                prefWidth = Math.min(getSize(widthMeasureSpec), prefWidth);
            }
        }

        setMeasuredDimension(prefWidth, prefHeight);
    }

    public void setChecked(boolean checked) {
        radioButton.setChecked(checked);
    }

    public void setOnChecked(Runnable listener) {
        // Each call replaces any earlier check listener.
        radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> dispatchChecked(listener, buttonView, isChecked));
    }

    public void setOnDeleteButtonClicked(Runnable listener) {
        deleteListener = listener;
    }

    public void setOnEditButtonClicked(Runnable listener) {
        editListener = listener;
    }
}
