/*
 * Shows a line chart of the last two weeks of readings, with a centered progress spinner while
 * data loads. reload bumps a static generation counter and runs loadAsync on a background thread,
 * which queries 21 days of readings for the current profiles and posts buildChart to the UI
 * thread. The generation is checked under the lock before posting and again on the UI thread, so
 * results from a superseded load are dropped. buildChart turns the readings into chart series and
 * the profile's systolic and diastolic limits into sorted threshold lines, then swaps the spinner
 * for the chart.
 */
package app.ui.start;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import dates.DateSpan;
import time.Dates;

import history.FilteredReadings;

import reporting.ErrorReporter;

import app.fragments.AppContext;
import app.profile.Profile;
import app.stats.view.ChartData;
import app.stats.view.LineChartView;

import measure.MeasureSpecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"PMD.AvoidSynchronizedStatement", "ConstantConditions", "PMD.CollapsibleIfStatements", "PMD.ExcessiveMethodLength"})
public class StatsChartView extends ViewGroup {

    // Both fields are static and shared by every instance, so a reload on any chart discards the
    // pending results of all of them.
    private static final Object lock = new Object();
    private static int generation = 1;

    private LineChartView chart;
    private ProgressBar progress;

    public StatsChartView(Context context) {
        super(context);
        initChildren();
    }

    private void initChildren() {
        chart = new LineChartView(getContext());
        progress = new ProgressBar(getContext());
        addView(chart);
        addView(progress);
        // The chart stays hidden until buildChart has data, leaving only the spinner visible.
        chart.setVisibility(View.GONE);
    }

    // A newer reload may have bumped generation after this was posted. Errors from building are
    // reported rather than thrown on the UI thread.
    private void buildChartIfCurrent(int gen, int currentDbTime, FilteredReadings filtered) {
        if (gen != generation) return;
        try {
            buildChart(currentDbTime, filtered);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    private void loadAsync(int gen) {
        int currentDbTime = BloodPressureMeasurement.currentTimeInMinutes();
        // Goes 21 × 24 × 60 = 30240 minutes back, since timecodes count minutes; the chart shows
        // only the last 14 of those days.
        DateSpan range = DateSpan.fromTimecodes(currentDbTime - 21 * 24 * 60, currentDbTime);
        FilteredReadings filtered = App.getDataProvider().query(Profile.getCurrentIds(), range);
        synchronized (lock) {
            // Checked under the lock so a load started before a newer reload never posts. With no
            // current activity the result is dropped and the spinner stays.
            if (gen != generation) return;
            try {
                Activity activity = AppContext.getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> buildChartIfCurrent(gen, currentDbTime, filtered));
                }
            } catch (Exception ex) {
                ErrorReporter.report(ex);
            }
        }
    }

    private void buildChart(int currentDbTime, FilteredReadings filtered) {
        int[] systolicLimits = Profile.getCurrent().getSystolicLimits();
        int[] diastolicLimits = Profile.getCurrent().getDiastolicLimits();
        List<ChartData.ChartSeries> data = new ArrayList<>(252);
        // Readings that lack both pressures and have a NaN heart rate are skipped; a reading with
        // only a heart rate still adds an element with just its time set.
        for (BloodPressureMeasurement m : filtered) {
            boolean hasBP = m.hasBothPressures();
            if (!hasBP && Float.isNaN(m.heartRate)) continue;
            ChartData.ChartSeries element = new ChartData.ChartSeries();
            data.add(element);
            element.time = m.timecode;
            if (hasBP) {
                element.systolic = m.systolic;
                element.diastolic = m.diastolic;
                element.sysCategory = m.getSystolicClassification();
                element.diaCategory = m.getDiastolicClassification();
                element.overall = m.getOverallClassification();
            }
        }
        Set<Integer> limits = new HashSet<>(systolicLimits.length + diastolicLimits.length);
        for (int limit : systolicLimits) {
            limits.add(limit);
        }
        for (int limit : diastolicLimits) {
            limits.add(limit);
        }
        Integer[] boxedLines = limits.toArray(new Integer[0]);
        int[] lines = new int[boxedLines.length];
        for (int i = 0; i < boxedLines.length; i++) {
            lines[i] = boxedLines[i];
        }
        Arrays.sort(lines);
        int todayDayNumber = Dates.toDayNumber(currentDbTime);
        int todayFirstMinute = todayDayNumber * 60 * 24;
        // The window ends at the start of tomorrow and begins 13 days before today; day 100 gives
        // minutes 125280 to 145440, which covers days 87 through 100.
        chart.setData(data, lines, todayFirstMinute - 24 * 60 * 14 + 24 * 60, todayFirstMinute + 24 * 60, 14);
        chart.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        requestLayout();
    }

    public void reload() {
        // The spinner is shown at once. Incrementing and capturing the generation under the lock
        // gives each task the value that loadAsync will compare against.
        progress.setVisibility(View.VISIBLE);
        synchronized (lock) {
            ++generation;
            int gen = generation;
            AsyncTask.execute(() -> loadAsync(gen));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        chart.layout(0, 0, getWidth(), getHeight());
        // xdpi is pixels per inch horizontally, so the spinner is a square about one inch wide,
        // centered in the view.
        int size = (int) (1.0f * getResources().getDisplayMetrics().xdpi);
        int left = getWidth() / 2;
        int top = getHeight() / 2;
        progress.layout(left - size / 2, top - size / 2, left + size / 2, top + size / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever their mode, so the parent decides both dimensions.
        int width = MeasureSpecs.getSize(widthMeasureSpec);
        int height = MeasureSpecs.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
