/*
 * Lays out one settings row. The constructor adds a title and a grey summary as children 0 and 1,
 * and an optional child from XML lands at index 2. That third child, a switch or a colored dot, is
 * placed at the right edge and centered vertically. The text sits at a fixed left inset, with the
 * title at the top and the summary at the bottom. When the third child is a SwitchCompat, a click
 * on the row toggles it, and optional on/off summary resources follow its state. Every row click
 * first passes through ClickGuard.acceptEvent.
 */
package com.lordevex.blood.pressure.features.profiles.preferences;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.util.ClickGuard;
import app.util.Density;

import com.lordevex.blood.pressure.R;

import util.ReadingConsumer;

import measure.MeasureSpecs;

public class PreferenceLayout extends ViewGroup {
    private final TextView titleView;
    private final TextView summaryView;
    /**
     * Converted to pixels once, when the class loads.
     */
    private static final int LEFT_INSET = Density.dpToPx(48);
    private static final int VERTICAL_PADDING = Density.dpToPx(16);
    private static final int END_PADDING = Density.dpToPx(8);
    /**
     * Both are null until setOnOffValues is called, and while null the switch state never changes
     * the summary.
     */
    private Integer onValue, offValue;

    public PreferenceLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        setBackgroundResource(R.drawable.button_clean);
        titleView = new TextView(context, null, 0, R.style.TextAppearance_AppCompat_Body2);
        summaryView = new TextView(context, null, 0, R.style.TextAppearance_AppCompat_Body1);
        summaryView.setTextColor(Color.GRAY);

        // The order sets the indexes: title 0, summary 1. Children inflated from XML are added
        // after these, so they always end up at index 2.
        addView(titleView);
        addView(summaryView);
    }

    //
    // Actions
    //

    public PreferenceLayout setTitleRes(int titleRes) {
        titleView.setText(titleRes);
        return this;
    }

    public PreferenceLayout setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public PreferenceLayout setSummaryRes(int summaryRes) {
        summaryView.setText(summaryRes);
        return this;
    }

    public PreferenceLayout setSummary(String summary) {
        summaryView.setText(summary);
        return this;
    }

    private void onRowClick(OnClickListener clickListener, View v) {
        if (ClickGuard.acceptEvent(v)) {
            clickListener.onClick(v);
        }
    }

    public PreferenceLayout setOnOffValues(int onValue, int offValue) {
        this.onValue = onValue;
        this.offValue = offValue;
        // Casts without checking, so a SwitchCompat must already be child 2.
        SwitchCompat switchCompat = (SwitchCompat) getChildAt(2);
        // Syncs the summary to the switch state at once, not only on the next toggle.
        setSummaryRes(switchCompat.isChecked() ? onValue : offValue);
        return this;
    }

    public PreferenceLayout setChecked(boolean checked) {
        // Does nothing for rows with no third child. For a non-switch third child it throws.
        if (getChildCount() == 3) {
            View content = getChildAt(2);
            if (!(content instanceof SwitchCompat)) throw new IllegalStateException("This isn't a SwitchCompat");
            SwitchCompat switchCompat = (SwitchCompat) content;
            switchCompat.setChecked(checked);
            if (onValue != null) {
                setSummaryRes(checked ? onValue : offValue);
            }
        }
        return this;
    }

    public PreferenceLayout setSummaryText(CharSequence summary) {
        summaryView.setText(summary);
        // LinkMovementMethod makes links in the summary text clickable instead of plain text.
        summaryView.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public PreferenceLayout setIconColor(int iconColor) {
        // The dot gets a rounded shape with an 8dp radius filled with the given color, replacing
        // its background.
        if (getChildCount() != 3) throw new IllegalStateException("The veiw has no additional content that acts as icon");
        View dotView = getChildAt(2);
        GradientDrawable shape =  new GradientDrawable();
        shape.setCornerRadius(Density.dpToPx(8));
        shape.setColor(iconColor);
        dotView.setBackgroundDrawable(shape);
        return this;
    }

    public PreferenceLayout setSwitchListener(ReadingConsumer<Boolean> onSwitchChanged) {
        if (getChildCount() == 3) {
            View content = getChildAt(2);
            if (!(content instanceof SwitchCompat)) throw new IllegalStateException("This isn't a SwitchCompat");
            SwitchCompat switchCompat = (SwitchCompat) content;
            // CompoundButton calls this listener whenever the checked state changes, so setChecked
            // with a new value also notifies the consumer.
            switchCompat.setOnCheckedChangeListener((b, checked) -> onSwitchToggled(onSwitchChanged, b, checked));
        }
        return this;
    }

    private void onSwitchToggled(ReadingConsumer<Boolean> onSwitchChanged, CompoundButton compoundButton, boolean isChecked) {
        // The summary is updated before the consumer runs, so the consumer sees the row already
        // showing the new state.
        if (onValue != null) {
            setSummaryRes(isChecked ? onValue : offValue);
        }
        onSwitchChanged.accept(isChecked);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Handle switch clicks
        if (getChildCount() == 3) {
            View content = getChildAt(2);
            if (content instanceof SwitchCompat) {
                // Goes through the overridden setOnClickListener, so the ClickGuard applies and
                // the toggle then fires the switch listener.
                this.setOnClickListener((v) -> toggleSwitch(content, v));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View contentsView = getChildAt(0);
        if (getChildCount() == 3) {
            contentsView = getChildAt(2);

            // Right-aligns the child. For example, with a row width of 1080px, END_PADDING of 24px
            // and a switch 150px wide, it starts at x = 906.
            int leftInset = getWidth() - END_PADDING - contentsView.getMeasuredWidth();
            int topInset = (getHeight() - contentsView.getMeasuredHeight()) / 2;
            contentsView.layout(leftInset, topInset, leftInset + contentsView.getMeasuredWidth(), topInset + contentsView.getMeasuredHeight());
        }


        if (getChildCount() >= 2) {
            final int contentLeftInset = LEFT_INSET;
            final int contentTopInset = VERTICAL_PADDING;
            final View titleView = getChildAt(0);
            // The title is pinned to VERTICAL_PADDING from the top and the summary to
            // VERTICAL_PADDING from the bottom. A taller third child widens the gap between them.
            titleView.layout(contentLeftInset, contentTopInset, contentLeftInset + titleView.getMeasuredWidth(), contentTopInset + titleView.getMeasuredHeight());

            final View summaryView = getChildAt(1);
            summaryView.layout(contentLeftInset, getHeight() - contentTopInset - summaryView.getMeasuredHeight(),
                    contentLeftInset + summaryView.getMeasuredWidth(), getHeight() - contentTopInset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int contentWidthSpec;
        int contentHeight;

        if (getChildCount() == 3) {
            View content = getChildAt(2);
            // A spec of 0 means UNSPECIFIED, so the child takes its natural size.
            content.measure(0, 0);
            // Leaves room for the child plus padding on both of its sides. For example, 1000 - 144
            // - 150 - 24 - 24 = 658px of text width.
            int contentWidth = width - LEFT_INSET - content.getMeasuredWidth() - END_PADDING - END_PADDING;
            contentWidthSpec = MeasureSpecs.exactly(contentWidth);
            contentHeight = content.getMeasuredHeight();
        } else {
            contentWidthSpec = MeasureSpecs.exactly(width - LEFT_INSET - END_PADDING);
            contentHeight = 0;
        }

        if (getChildCount() >= 2) {
            // The height spec 0 is UNSPECIFIED, so each text wraps to the exact width and grows as
            // tall as it needs.
            getChildAt(0).measure(contentWidthSpec, 0);
            getChildAt(1).measure(contentWidthSpec, 0);

            // A GONE title adds no height; the summary height is always counted.
            int titleHeight = getChildAt(0).getVisibility() == GONE ? 0 : getChildAt(0).getMeasuredHeight();
            int summaryHeight = getChildAt(1).getMeasuredHeight();
            // The row is as tall as the larger of the third child and the padded text block. For
            // example, 48 + 60 + 50 = 158px beats a 100px switch.
            contentHeight = Math.max(contentHeight, VERTICAL_PADDING + VERTICAL_PADDING + titleHeight + summaryHeight);

        }

        // The width is the spec size whatever the spec mode, so the row always fills what the
        // parent offers.
        setMeasuredDimension(width, contentHeight);
    }

    //
    // Helpers
    //

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Wraps every listener so each click first passes ClickGuard.acceptEvent; null clears the
        // listener directly.
        if (l == null) super.setOnClickListener(null);
        else super.setOnClickListener((v) -> onRowClick(l, v));
    }

    private static void toggleSwitch(View view, View clicked) {
        SwitchCompat switchCompat = (SwitchCompat) view;
        // toggle() flips the state and so triggers the switch listener and the summary update.
        switchCompat.toggle();
    }
}
