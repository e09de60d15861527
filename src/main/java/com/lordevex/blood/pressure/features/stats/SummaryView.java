/*
 * Shows a scrolling column of five statistics sections, each under a centred large title. Each
 * onRangeChanged turns the start and end timecodes into a DateSpan and queries the current
 * profiles' readings in that span. It then applies the active filter, if one is enabled, and
 * rebinds all five sections to that one readings object.
 */
package com.lordevex.blood.pressure.features.stats;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import app.profile.Profile;
import bloodpressure.model.ReadingFilter;
import dates.DateSpan;
import app.stats.view.RangeStatsView;
import app.stats.view.StatsBreakdownGrid;
import app.stats.view.StatsSummaryGrid;
import app.stats.view.StatsWeeklyGrid;
import app.stats.view.WeekStatsView;

public class SummaryView extends BaseStatsView {
    private final WeekStatsView dayOfWeekView;
    private final StatsSummaryGrid timeOfDayView;
    private final StatsBreakdownGrid postureView;
    private final StatsWeeklyGrid weeklyView;
    private final RangeStatsView dailyView;

    /**
     * Sections are stacked in the order they are added here. Each field keeps its section so
     * onRangeChanged can rebind it.
     */
    public SummaryView(Context context, StatsSettings settings) {
        super(context, settings);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        dayOfWeekView = addHeaderSection(column, R.string.fstats_summary_header_DayOfWeek, new WeekStatsView(context));
        timeOfDayView = addHeaderSection(column, R.string.fstats_summary_header_TimeOfDay, new StatsSummaryGrid(context));
        postureView = addHeaderSection(column, R.string.fstats_summary_header_locationPosture, new StatsBreakdownGrid(context));
        weeklyView = addHeaderSection(column, R.string.fstats_summary_header_Weekly, new StatsWeeklyGrid(context));
        dailyView = addHeaderSection(column, R.string.fstats_summary_header_Daily, new RangeStatsView(context));


        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(column);
        addView(scrollView);
    }

    /**
     * Adds a title and then the section to the parent, and returns the section typed as passed so
     * the constructor can assign its field in one step.
     */
    @SuppressWarnings("SameParameterValue")
    private <T extends ViewGroup> T addHeaderSection(LinearLayout parent, int labelTextResource, T view) {
        TextView label = new TextView(getContext());
        // The label is added before its width is set, because a view created in code has no layout
        // params until a parent assigns default ones in addView.
        parent.addView(label);
        label.setText(labelTextResource);
        label.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        label.setTextAppearance(android.R.style.TextAppearance_Holo_Large);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(view);
        return view;
    }

    @Override
    public void onRangeChanged(int start, int end) {
        DateSpan span = DateSpan.fromTimecodes(start, end);
        // filter readings
        ReadingFilter filter = getSettings().getActiveFilterIfEnabled();
        // Readings are limited to the span here, unlike the graph view. Every section below
        // receives this same filtered object.
        var readings = App.getDataProvider().query(Profile.getCurrentIds(), span)
                .withFilter(filter == null ? null : filter::matches);

        dayOfWeekView.bindWeek(span.getStart(), span.getEnd(), readings);
        timeOfDayView.populate(readings);
        // The posture and weekly sections both get null as their third argument.
        postureView.populate(span.getStart(), span.getEnd(), null, readings);
        weeklyView.populate(span.getStart(), span.getEnd(), null, readings);
        dailyView.bindRange(span.getStart(), span.getEnd(), readings);
    }
}
