package com.lordevex.blood.pressure.features.stats;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

/**
 * Sets the range on the graph if the range changed (otherwise no need to reset).
 * Also allows to reset when it is no longer needed.
 */
public abstract class BaseStatsView extends LinearLayout {

    private final StatsSettings settings;
    /**
     * Start at -1 so the first setRange call with any other values always reaches onRangeChanged.
     */
    private int rangeStart = -1;
    private int rangeEnd = -1;

    BaseStatsView(Context context, StatsSettings settings) {
        super(context);

        this.settings = settings;

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Final so subclasses react only through onRangeChanged; calling again with the same start and
     * end does nothing and does not rebuild the view.
     */
    public final void setRange(int rangeStart, int rangeEnd) {
        if (this.rangeStart == rangeStart && this.rangeEnd == rangeEnd) {
            return;
        }

        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        onRangeChanged(rangeStart, rangeEnd);
    }

    public void onReset() {
    }

    protected abstract void onRangeChanged(int rangeStart, int rangeEnd);

    StatsSettings getSettings() {
        return this.settings;
    }
}
