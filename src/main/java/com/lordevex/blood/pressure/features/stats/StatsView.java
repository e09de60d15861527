/*
 * Keeps one statistics view alive for the selected category and rebuilds it only when the
 * category, the serialized settings or the active filter changes. update compares string keys with
 * those from the last render. On any difference it resets and replaces the child view, then passes
 * the current range. A new child starts with range -1, so this usually triggers its first load.
 */
package com.lordevex.blood.pressure.features.stats;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import bloodpressure.model.ReadingFilter;

/**
 * Hosts the view of the selected statistics category and recreates it when the category,
 * the range or the filter changes.
 */
public class StatsView extends LinearLayout {

    private final StatsSettings settings;
    private final StatisticsFragment fragment;

    private StatsCategory selectedCategory = null;
    private BaseStatsView graphView = null;
    /**
     * Both keys are null until the first render, which makes the first update count as new.
     */
    private String lastRangeKey = null;
    private String lastFilterKey = null;

    public StatsView(Context context, StatsSettings settings, StatisticsFragment fragment) {
        super(context);

        this.fragment = fragment;
        this.settings = settings;

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        update(settings);
    }

    /**
     * Does nothing while the menu is showing.
     */
    public void update(StatsSettings settings) {
        if (settings.getCurrentScreen() == null) {
            return;
        }

        // Check if current range and filter is identical to last rendered date range or to last filter
        String rangeKey = settings.serialize();

        // Empty when no filter is active, so switching a filter off still differs from its last
        // JSON.
        String filterKey = "";
        if (settings.getActiveFilterIfEnabled() != null) {
            filterKey = settings.getActiveFilterIfEnabled().toJson();
        }

        boolean newRange = lastRangeKey == null || !lastRangeKey.equals(rangeKey);
        boolean newFilter = lastFilterKey == null || !lastFilterKey.equals(filterKey);

        lastRangeKey = rangeKey;
        lastFilterKey = filterKey;

        // recreate if view needs to be reset
        if (newRange || newFilter || selectedCategory != settings.getCurrentScreen()) {
            // The old view gets onReset before it is detached and dropped.
            if (graphView != null) {
                graphView.onReset();
            }

            selectedCategory = settings.getCurrentScreen();
            removeAllViews();
            graphView = null;

            ReadingFilter filterToUse = settings.getActiveFilterIfEnabled();

            switch (settings.getCurrentScreen()) {
                case LINEAR_GRAPH:
                    graphView = new StatsGraphView(getContext(), settings, StatsGraphView.GraphType.Linear, fragment, filterToUse);
                    break;
                case AREA_GRAPH:
                    graphView = new StatsGraphView(getContext(), settings, StatsGraphView.GraphType.Linear_Area, fragment, filterToUse);
                    break;
                case BAR_GRAPH:
                    graphView = new StatsGraphView(getContext(), settings, StatsGraphView.GraphType.Bar, fragment, filterToUse);
                    break;
                case AVERAGES_GRAPH:
                    graphView = new StatsGraphView(getContext(), settings, StatsGraphView.GraphType.Averages, fragment, filterToUse);
                    break;
                case CATEGORIES:
                    graphView = new CategoryStatsView(getContext(), settings);
                    break;
                case SUMMARY:
                    graphView = new SummaryView(getContext(), settings);
                    break;
            }
            addView(graphView);
        }

        if (graphView != null) {
            // The range comes from the settings given to the constructor. setRange skips the
            // reload when an unchanged view already shows that range.
            graphView.setRange(this.settings.getStartTimecode(), this.settings.getEndTimecode());
        }
    }
}
