/*
 * Shows how the readings in a date range split across blood pressure categories. When the range
 * changes, onRangeChanged queries the current profiles' readings through the active filter, if
 * any, and feeds them to a points view and a histogram. It then rebuilds a table of each
 * category's share with that category's systolic and diastolic limits. Finally populateFromRecords
 * tallies the same readings by weekday and by time of day into percentage tables and stacked bar
 * charts. Each result replaces the earlier content of its layout placeholder, and one UTC calendar
 * is shared by the two weekday helpers.
 */
package com.lordevex.blood.pressure.features.stats;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import app.grid.ChartGridLayout;
import app.grid.ColumnLayout;
import app.grid.GridChartView;
import app.grid.StatsView;

import bloodpressure.model.BloodPressureCategory;
import bloodpressure.model.ReadingFilter;
import bloodpressure.model.TimeOfDayBuckets;

import app.profile.Profile;

import history.FilteredReadings;

import dates.DateSpan;

import androidx.core.graphics.ColorUtils;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CategoryStatsView extends BaseStatsView {

    private final ViewGroup rootLayout;
    private final StatsView pointsView;
    private final GridChartView histogramView;
    /**
     * Shared by getOrderedWeekdays and dayOfWeekIndex. Each of them sets it before reading it, so
     * whatever state it was left in does not matter. UTC means the weekday is taken from the UTC
     * day of the stored minute count.
     */
    private final Calendar utcCalendar;

    public CategoryStatsView(Context context, StatsSettings settings) {
        super(context, settings);

        utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        // Inflated with no parent and then added to this view; its placeholders receive the charts
        // and tables built below.
        rootLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.frag_stats_categorydistrib, null);
        addView(rootLayout);

        pointsView = new StatsView(getContext());
        histogramView = new GridChartView(getContext());

        ((ViewGroup) rootLayout.findViewById(R.id.fstats_categories_placeholder_1points)).addView(pointsView);
        ((ViewGroup) rootLayout.findViewById(R.id.fstats_categories_placeholder_2histog)).addView(histogramView);
    }

    /**
     * Builds a grid with one row per category, highest category index first. Each row has a name
     * cell, a padding cell, then one column per label. The cell for label i shows
     * countPerCategory[i][cat] as a whole percentage of totals[i]: 3 of 8 readings is 37.5, shown
     * as 38%. A label with no readings shows -% instead of dividing by zero.
     */
    private View buildPercentTable(String[] labels, final int[][] countPerCategory, final int[] totals, String[] categories, int[] categoryColors) {
        ColumnLayout table = new ColumnLayout(getContext());
        table.setColumns(2 + labels.length, true, false);
        // Header row: an empty corner and a padding cell line up with the name and padding columns
        // below.
        table.addView(this.createLabel("", false));
        table.addView(new TextView(getContext()));

        for (String label : labels) {
            table.addView(this.createLabel(label, false));
        }

        for (int cat = categories.length - 1; cat >= 0; cat--) {
            TextView catCell = createCell(categories[cat], false, true);
            setCategoryBackground(catCell, categoryColors[cat]);

            table.addView(catCell);
            table.addView(new TextView(getContext())); // padding

            for (int i = 0; i < labels.length; i++) {
                String value;
                if (totals[i] == 0) {
                    value = "-%";
                } else {
                    value = String.format(Locale.getDefault(), "%.0f%%", countPerCategory[i][cat] * 100f / totals[i]);
                }
                table.addView(this.createLabel(value, true));
            }
        }

        return table;
    }

    /**
     * Adds one stacked row per label whose segments are each category's share of that label's
     * readings, so a non-empty row sums to 1. Counts 2, 1 and 0 out of 3 give 0.667, 0.333 and 0,
     * and a label with no readings gets all zeros. Each countPerCategory row needs at least as
     * many entries as there are colours.
     */
    private View buildBarChart(String labels[], int[] categoryColors, int[][] countPerCategory, int[] totals) {
        ChartGridLayout chart = new ChartGridLayout(getContext());
        // Padding in pixels on every side.
        int p = 4;
        chart.setPadding(p, p, p, p);

        // build model for ChartGridLayout
        for (int i = 0; i < labels.length; i++) {
            float total = totals[i];
            float[] data = new float[categoryColors.length];
            if (total != 0) { // may have zero data for that day, not an error
                for (int j = 0; j < data.length; j++) {
                    data[j] = countPerCategory[i][j] / total;
                }
            }
            chart.addRow(labels[i], data, categoryColors);
        }

        return chart;
    }

    /**
     * Builds the overall table: category name, padding, share of all classified readings, then the
     * current profile's systolic and diastolic limit range for that category. total must be at
     * least 1, which onRangeChanged ensures; 3 hits out of 8 read 37.5%. hitCount is walked from
     * its last index down, so it must line up by index with the category name and colour arrays.
     */
    private View buildCategoryTable(int[] hitCount, int total) {
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(1);
        percentFormat.setMinimumFractionDigits(1);

        String[] categories = getContext().getResources().getStringArray(R.array.global_categories);
        int[] categoryColors = getContext().getResources().getIntArray(R.array.bpcategory_colours);

        Locale locale = Locale.getDefault();
        if (locale.getISO3Language().equals("ara")) {
            // format numbers with the US locale for Arabic
            locale = Locale.US;
        }

        ColumnLayout catTable = new ColumnLayout(getContext());
        // Five columns: name, padding, percent, systolic, diastolic.
        catTable.setColumns(5, true, false);

        catTable.addView(this.createLabel("", false));
        catTable.addView(new TextView(getContext())); // text, padding

        catTable.addView(this.createLabel("%", false));
        catTable.addView(this.createLabel(getContext().getString(R.string.app_bp_sys), false));
        catTable.addView(this.createLabel(getContext().getString(R.string.app_bp_dia), false));

        for (int i = hitCount.length - 1; i >= 0; i--) {
            TextView catCell = createCell(categories[i], false, true);
            setCategoryBackground(catCell, categoryColors[i]);

            catTable.addView(catCell);
            catTable.addView(new TextView(getContext())); // padding
            catTable.addView(this.createLabel(String.format(locale, "%.1f%%", 100.0 * hitCount[i] / total), true));

            // The true call fills the systolic column and the false call fills the diastolic
            // column, matching the header order.
            String sys = Profile.getCurrent().formatLimitRange(i, true);
            catTable.addView(this.createLabel(sys, true));

            String dia = Profile.getCurrent().formatLimitRange(i, false);
            catTable.addView(this.createLabel(dia, true));
        }

        return catTable;
    }

    // short names of the 7 weekdays, starting at the calendar's first day of week
    private String[] getOrderedWeekdays() {

        // getShortWeekdays is indexed by the Calendar day constants 1 to 7, so the calendar's
        // DAY_OF_WEEK value indexes it directly.
        String[] weekDaysArr = new DateFormatSymbols().getShortWeekdays();
        String[] weekdays = new String[7];

        // Starts at the locale's first weekday; seven one-day steps from there visit each weekday
        // once in display order.
        utcCalendar.set(Calendar.DAY_OF_WEEK, utcCalendar.getFirstDayOfWeek());

        // Days of week are between 1-7, so it needs some offset.
        for (int i = 0; i < 7; i++) {
            weekdays[i] = weekDaysArr[utcCalendar.get(Calendar.DAY_OF_WEEK)];
            utcCalendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        return weekdays;
    }

    /**
     * Tallies the readings twice, by weekday index and by time-of-day bucket, then renders each
     * tally as a percentage table above a bar chart. Readings without an overall classification
     * are skipped, so the totals count only classified readings. Each bucket index must fall in 0
     * to 3 and each category ordinal in 0 to 5 to fit the arrays.
     */
    private void populateFromRecords(FilteredReadings readings) {
        // 7 days a week : first day is due to locale
        final int[][] countPerCategoryPerDayOfWeek = new int[7][6];
        final int[] totalsPerDayOfWeek = new int[7];

        // 4 times of day
        final int[][] countPerCategoryPerTime = new int[4][6];
        final int[] totalsPerTime = new int[4];

        for (BloodPressureMeasurement bpm : readings) {
            BloodPressureCategory category = bpm.getOverallClassification();

            if (category == null) {
                // no classification - not counted
                continue;
            }

            int dayOfWeek = this.dayOfWeekIndex(bpm.timecode);
            int timeOfDay = TimeOfDayBuckets.bucketOf(bpm.timecode);

            countPerCategoryPerDayOfWeek[dayOfWeek][category.ordinal()]++;
            totalsPerDayOfWeek[dayOfWeek]++;

            countPerCategoryPerTime[timeOfDay][category.ordinal()]++;
            totalsPerTime[timeOfDay]++;
        }

        // Uses the same first day as dayOfWeekIndex, so label k matches tally row k.
        String[] weekdays = this.getOrderedWeekdays(); // first day is locale

        String[] categories = getContext().getResources().getStringArray(R.array.global_categories);
        int[] categoryColors = getContext().getResources().getIntArray(R.array.bpcategory_colours);

        // Day of week
        LinearLayout tableAnalytics = new LinearLayout(getContext());
        tableAnalytics.setOrientation(LinearLayout.VERTICAL);

        View percentTable = buildPercentTable(weekdays, countPerCategoryPerDayOfWeek, totalsPerDayOfWeek, categories, categoryColors);
        tableAnalytics.addView(percentTable);

        View chart = buildBarChart(weekdays, categoryColors, countPerCategoryPerDayOfWeek, totalsPerDayOfWeek);
        tableAnalytics.addView(chart);
        // Set after addView, once the chart has layout params from its new parent, so it stretches
        // to the full width. The placeholder is cleared before adding so that repeated range
        // changes do not stack old tables.
        chart.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        ((ViewGroup) rootLayout.findViewById(R.id.fstats_categories_placeholder_4dayofw)).removeAllViews();
        ((ViewGroup) rootLayout.findViewById(R.id.fstats_categories_placeholder_4dayofw)).addView(tableAnalytics);


        String[] times = TimeOfDayBuckets.timeOfDayLabels(getContext(), true, false);

        // Time of day
        tableAnalytics = new LinearLayout(getContext());
        tableAnalytics.setOrientation(LinearLayout.VERTICAL);

        percentTable = buildPercentTable(times, countPerCategoryPerTime, totalsPerTime, categories, categoryColors);
        tableAnalytics.addView(percentTable);

        chart = buildBarChart(times, categoryColors, countPerCategoryPerTime, totalsPerTime);
        tableAnalytics.addView(chart);
        chart.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

        ((ViewGroup) rootLayout.findViewById(R.id.fstats_categories_placeholder_5timeof)).removeAllViews();
        ((ViewGroup) rootLayout.findViewById(R.id.fstats_categories_placeholder_5timeof)).addView(tableAnalytics);
    }

    // 0 = first day of the week of the calendar's locale, 1 = the day after, etc.
    private int dayOfWeekIndex(int timecode) {
        // timecode counts minutes, so it is widened to long milliseconds before it is multiplied,
        // which keeps the product from overflowing an int.
        utcCalendar.setTimeInMillis(timecode * 60L * 1000L);
        // Subtracting the first weekday and wrapping negative values gives 0 to 6. With Monday (2)
        // as the first day, a Sunday (1) gives -1, which becomes 6.
        int dayIndex = utcCalendar.get(Calendar.DAY_OF_WEEK) - utcCalendar.getFirstDayOfWeek();
        if (dayIndex < 0) {
            dayIndex += 7;
        }
        return dayIndex;
    }

    /**
     * count is a one-element array so the lambda in onRangeChanged can increment it. Unclassified
     * readings change neither array.
     */
    private static void countRecord(int[] histogram, int[] count, BloodPressureMeasurement record) {
        BloodPressureCategory category = record.getOverallClassification();
        if (category != null) {
            histogram[category.ordinal()]++;
            count[0]++;
        }
    }

    private void setCategoryBackground(View catCell, int colNormal) {
        // Alpha 0 keeps the same hue but makes it fully transparent.
        int colFaded = ColorUtils.setAlphaComponent(colNormal, 0);
        // One solid stop and three transparent ones make the colour fade out within the first
        // third of the diagonal, starting from the top-left corner.
        int[] colors = new int[]{colNormal, colFaded, colFaded, colFaded};
        catCell.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors));
    }

    private TextView createCell(String text, boolean alignRight, boolean labelTruncate) {
        TextView label = new TextView(getContext());
        label.setText(text);
        if (alignRight) {
            label.setGravity(Gravity.RIGHT);
        }
        label.setPadding(5, 0, 5, 0);
        if (labelTruncate) {
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
        return label;
    }

    /**
     * Called by setRange only when the range differs from the last one. A filter change reaches
     * here because StatsView recreates this view and sets the range again.
     */
    @Override
    public void onRangeChanged(int rangeStart, int rangeEnd) {
        final int[] total = {0};
        // One slot per category ordinal; six categories are assumed here and in
        // populateFromRecords.
        final int[] histogram = {0, 0, 0, 0, 0, 0};

        ReadingFilter filter = this.getSettings().getActiveFilterIfEnabled();
        DateSpan range = DateSpan.fromTimecodes(rangeStart, rangeEnd);
        // A null filter is passed when filtering is off; otherwise each reading must match the
        // active filter.
        FilteredReadings readings = App.getDataProvider().query(Profile.getCurrentIds(), range)
                .withFilter(filter == null ? null : reading -> {
                    return filter.matches(reading);
                });

        readings.forEach(record -> {
            CategoryStatsView.countRecord(histogram, total, record);
        });

        // Clamping to 1 keeps buildCategoryTable from dividing by zero; with no classified
        // readings every share shows 0.0%.
        if (total[0] < 1) {
            total[0] = 1;
        }

        histogramView.setData(readings);
        pointsView.setData(readings);

        // Recreate table only when date range changes
        ViewGroup placeholder = rootLayout.findViewById(R.id.fstats_categories_placeholder_3catego);
        placeholder.removeAllViews();
        View table = buildCategoryTable(histogram, total[0]);
        placeholder.addView(table);

        // 7 days of week
        // chart
        // table with text
        this.populateFromRecords(readings);

        // The tables and charts were replaced, so a new layout pass is requested.
        requestLayout();
    }

    /**
     * Plain labels are never ellipsized; only the category name cells are.
     */
    private TextView createLabel(String value, boolean alignToRight) {
        return createCell(value, alignToRight, false);
    }
}
