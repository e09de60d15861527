/*
 * Builds the statistics chart view: the constructor makes a painter, a time axis and one or two
 * value legends from the current profile's systolic and diastolic limits, then wraps them in a
 * GraphView that is this view's only child. Scrolling is passed to the fragment, and then
 * onRangeChanged runs again with the range held in settings. onRangeChanged moves the visible
 * window in day units and, on its first call while the graph is visible, queries readings and
 * builds the chart adapters. The second legend and the second adapter exist only while the
 * secondary chart settings have a visible field.
 */
package com.lordevex.blood.pressure.features.stats;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.stats.settings.ChartFieldSettings;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import app.charts.ChartPagerAdapter;
import app.chart2.DialPainter;
import app.profile.Profile;
import axis.TimeAxisRenderer;
import bloodpressure.model.BloodPressureCategory;
import bloodpressure.model.ReadingFilter;
import graph.GraphColors;
import graph.GraphView;
import graph.ValueLegend;
import history.FilteredReadings;

public class StatsGraphView extends BaseStatsView {

	private final GraphType graphType;
	private final GraphView graph;
	private final GraphColors chartStyle;
	/**
	 * Stays null until the first onRangeChanged on a visible graph and then marks the data as
	 * loaded. Later range changes only move the window and never query again.
	 */
	private ChartPagerAdapter chart = null;

	public StatsGraphView(Context context, StatsSettings settings, GraphType type, StatisticsFragment navigationListener, ReadingFilter filter) {
		super(context, settings);

		this.graphType = type;

		ValueLegend mainLegendHandler;
		ValueLegend secondLegendHandler;

		// Create GraphView
		DialPainter painter = DialPainter.builder(context).build();
		this.chartStyle = painter.theme;
		ChartFieldSettings primaryDisplay = settings.getPrimaryChart();
		// Only GraphType.Bar turns on the axis renderer's boolean option.
		TimeAxisRenderer axisHandler = new TimeAxisRenderer(context, painter, type == GraphType.Bar);
		mainLegendHandler = createPressureGraphData(painter, primaryDisplay);
		// Without a visible secondary field, GraphView gets null in place of a second legend.
		if (settings.getSecondaryChart().hasAnyVisibleField()) {
			secondLegendHandler = createExtraFieldsData(context, painter, settings.getSecondaryChart());
			secondLegendHandler.createHandler().requestUpdate();
			graph = new GraphView(getContext(), axisHandler, mainLegendHandler, secondLegendHandler);
		} else {
			graph = new GraphView(getContext(), axisHandler, mainLegendHandler, null);
		}
		mainLegendHandler.createHandler();

		// Forward scroll events to the fragment and refresh the visible range
		graph.setOnGraphScrollListener((fromIndex, toIndex) -> onGraphScroll(navigationListener, settings, fromIndex, toIndex));
		graph.setSpanLimits(1.01f, 1095.0f);
		addView(graph);
	}

	/**
	 * Puts ", " only between labels, so weight followed by pulse reads "Weight, Pulse" and a first
	 * label has no leading comma.
	 */
	private void appendLabel(StringBuilder b, @StringRes int id) {
		if (b.length() > 0) b.append(", ");
		b.append(getContext().getString(id));
	}

	private ValueLegend createPressureGraphData(DialPainter painter, ChartFieldSettings opt) {
		// Create left legend handler
		int[] systolicLimits = Profile.getCurrent().getSystolicLimits();
		// Merges both limit arrays into one ordered set without duplicates. For example, systolic
		// {90,120,140,180} and diastolic {60,80,90,120} give {60,80,90,120,140,180}: the minimum
		// is 60 (0 if pulse pressure is shown), the maximum is 180, and 80, 90, 120 and 140 become
		// labelled entries. The set must not be empty, because sortedValues[0] needs an element.
		int[] diastolicLimits = Profile.getCurrent().getDiastolicLimits();
		Set<Integer> values = new TreeSet<>();
		for (int limit : systolicLimits) values.add(limit);
		for (int limit : diastolicLimits) values.add(limit);

		ValueLegend mainLegendHandler = new ValueLegend(painter);
		Integer[] sortedValues = values.toArray(new Integer[0]);
		Arrays.sort(sortedValues);
		mainLegendHandler.setMin(opt.isShowPulsePressure() ? 0 : sortedValues[0]);
		mainLegendHandler.setMax(sortedValues[sortedValues.length - 1]);
		// Starts at 1 and stops before the last index, because the first and last values are
		// already the legend's min and max. With one or two distinct limits, no entries are added.
		for (int i = 1, imax = sortedValues.length - 1; i < imax; i++)
			mainLegendHandler.addEntry(Integer.toString(sortedValues[i]), sortedValues[i]);
		ValueLegend.LegendRow row1 = new ValueLegend.LegendRow(getResources().getString(R.string.app_bp_sys));
		// Each pair of neighbouring limits becomes one segment coloured by the category at that
		// index. With systolic {90,120,140,180}, 90–120 takes category 0, 120–140 category 1 and
		// 140–180 category 2.
		for (int i = 0; i < systolicLimits.length - 1; i++) {
			int color = BloodPressureCategory.get(i).getColor();
			row1.addSegment(systolicLimits[i], systolicLimits[i + 1], color);
		}
		mainLegendHandler.addRow(row1);
		ValueLegend.LegendRow row2 = new ValueLegend.LegendRow(getResources().getString(R.string.app_bp_dia));
		for (int i = 0; i < diastolicLimits.length - 1; i++) {
			int color = BloodPressureCategory.get(i).getColor();
			row2.addSegment(diastolicLimits[i], diastolicLimits[i + 1], color);
		}
		mainLegendHandler.addRow(row2);
		return mainLegendHandler;
	}

	/**
	 * Uses the same min/max scale as the pressure legend but shows a single row labelled with the
	 * selected extra fields. Its width is fixed to the width of a pressure legend built from the
	 * same secondary settings.
	 */
	private ValueLegend createExtraFieldsData(Context context, DialPainter painter, ChartFieldSettings secondaryChart) {
		// Create left legend handler
		int[] systolicLimits = Profile.getCurrent().getSystolicLimits();
		int[] diastolicLimits = Profile.getCurrent().getDiastolicLimits();
		Set<Integer> values = new TreeSet<>();
		for (int limit : systolicLimits) values.add(limit);
		for (int limit : diastolicLimits) values.add(limit);

		ValueLegend mainLegendHandler = new ValueLegend(painter);
		Integer[] sortedValues = values.toArray(new Integer[0]);
		Arrays.sort(sortedValues);
		mainLegendHandler.setMin(secondaryChart.isShowPulsePressure() ? 0 : sortedValues[0]);
		mainLegendHandler.setMax(sortedValues[sortedValues.length - 1]);

		StringBuilder legendText = new StringBuilder();
		if (secondaryChart.isShowWeight()) appendLabel(legendText, R.string.gen_extrafields_weight);
		if (secondaryChart.isShowGlucose()) appendLabel(legendText, R.string.gen_extrafields_glucose);
		if (secondaryChart.isShowTemperature()) appendLabel(legendText, R.string.gen_extrafields_temperature);
		if (secondaryChart.isShowMeanArterialPressure()) appendLabel(legendText, R.string.frag_entryeditor_meanArterialPressureAbbreviation);
		if (secondaryChart.isShowOxygenSaturation()) appendLabel(legendText, R.string.gen_extrafields_oxygen_short);
		if (secondaryChart.isShowPulse()) appendLabel(legendText, R.string.frag_entryeditor_pulse);
		if (secondaryChart.isShowPulsePressure()) appendLabel(legendText, R.string.fstats_graphoptionsdialog_general_pp);
		ValueLegend.LegendRow row1 = new ValueLegend.LegendRow(legendText.toString());
		mainLegendHandler.addRow(row1);
		// This legend is built only so its width can be read. It is not returned or attached.
		ValueLegend otherLegend = createPressureGraphData(painter, secondaryChart);
		mainLegendHandler.setFixedWidth(otherLegend.getWidth());
		return mainLegendHandler;
	}

	/**
	 * The fragment is told first and the range is then read back from settings, so onRangeChanged
	 * sees any range the fragment stored during onScroll.
	 */
	private void onGraphScroll(StatisticsFragment navigationListener, StatsSettings settings, float fromIndex, float toIndex) {
		navigationListener.onScroll(fromIndex, toIndex);
		onRangeChanged(settings.getStartTimecode(), settings.getEndTimecode());
	}

	@Override
	protected void onRangeChanged(int start, int end) {
		// A GONE graph neither moves nor loads, so loading waits for a later call on a visible
		// graph. Timecodes are in minutes and 1440 minutes make a day, so start 2880 becomes 2.0
		// days.
		if (graph == null || graph.getVisibility() == View.GONE) return;
		// timecodes are in minutes; the graph works in days
		graph.setRange(start / 1440.0f, end / 1440.0f);
		// The query gets a null span, so every reading for the current profiles is loaded once,
		// and scrolling later needs no new query. The active filter, if any, narrows that set
		// before both adapters share it.
		if (chart == null) {
			// filter readings
			FilteredReadings readings = App.getDataProvider().query(Profile.getCurrentIds(), null);
			ReadingFilter filter = getSettings().getActiveFilterIfEnabled();
			if (filter != null) readings = readings.withFilter(filter::matches);

			chart = new ChartPagerAdapter(getContext(), getSettings().getPrimaryChart(), graphType, readings, false, chartStyle);
			// The second adapter always uses GraphType.SecondaryGraph, whatever graphType the view
			// was built with.
			ChartPagerAdapter secondary = getSettings().getSecondaryChart().hasAnyVisibleField() ?
				new ChartPagerAdapter(getContext(), getSettings().getSecondaryChart(), GraphType.SecondaryGraph, readings, false, chartStyle) :
				null;
			graph.setData(chart, secondary);
		}
	}

	@Override
	public void onReset() {
		graph.stopAnimation();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The graph is the only child and is stretched over the whole view, whatever size was
		// measured for it.
		graph.layout(0, 0, getWidth(), getHeight());
	}

	/**
	 * Bar changes the axis renderer. SecondaryGraph is the type this class gives the second
	 * adapter.
	 */
	public enum GraphType {
		Linear, Linear_Area, Bar, Averages, Oxygen, Glucose, SecondaryGraph
	}

}
