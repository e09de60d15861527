/*
 * Builds the ordered list of chart layers and data series for one stats graph and serves it by
 * index through the SeriesCollection accessors. The graph type chooses the pressure layers, and
 * the chart field settings switch on the extra measurement series and trend lines. Everything is
 * built once, in the constructor, from the same readings, colors and settings, and the list is
 * never changed afterwards. Insertion order sets each item's index. Each trend line is also given
 * the number of TrendLine items already in the list.
 */
package app.charts;

import android.content.Context;
import android.graphics.Color;

import app.util.Density;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.stats.StatsGraphView;
import com.lordevex.blood.pressure.features.stats.settings.ChartFieldSettings;

import java.util.ArrayList;
import java.util.List;

import history.FilteredReadings;

import graph.GraphColors;
import graph.Series;
import graph.SeriesCollection;

import chart.WeekendHighlighter;

import chart2.PressureBarLayer;

import app.chart.BloodPressureChartLayer;

import areas.PressureAreaLayer;

import averages.AverageRangeLayer;
import averages.AverageSeries;

import chart3.DiastolicSeries;
import chart3.GlucoseSeries;
import chart3.MapSeries;
import chart3.OxygenSeries;
import chart3.PulsePressureSeries;
import chart3.PulseSeries;
import chart3.SystolicSeries;
import chart3.TemperatureSeries;
import chart3.WeightSeries;

import app.profile.MeasurementField;

import util.Logger;

import formatting.LabelFormatter;

import labels.FractionLabelFormatter;

import trends.DiastolicTrendLine;
import trends.SystolicTrendLine;
import trends.TrendLine;
import trends.WeightTrendLine;

import unit.WeightUnit;

/**
 * Holds a list that is fixed after construction, so getSeriesCount and getSeries always describe
 * the same items.
 */
public class ChartPagerAdapter extends SeriesCollection
{
    /**
     * Position in this list is the index that getSeries returns; only the constructor adds to it.
     */
    private final ArrayList<Series> items= new ArrayList<>();

    /**
     * Appends items in a fixed order, each gated by the graph type or a settings flag, so a given
     * configuration always gives the same index layout.
     */
    public ChartPagerAdapter(Context context,
                      ChartFieldSettings settings,
                      StatsGraphView.GraphType graphType,
                      FilteredReadings readings,
                      boolean compactViewMode,
                      GraphColors colors)
    {
        // Added unconditionally and first, so index 0 is always the weekend highlighter whatever
        // the type or settings.
        items.add(new WeekendHighlighter(colors));

        //----------------------------
        // PRESSURE
        //----------------------------

        final float graphDataThickness = compactViewMode ? .5f : Density.dpToPxFloat(1.4f);
        if (graphType == StatsGraphView.GraphType.Linear_Area)
        {
            // Area graphs add only this pressure layer, with black and zero as fixed arguments,
            // and they get no BloodPressureChartLayer at the end.
            items.add(new PressureAreaLayer(readings, Color.BLACK, 0f));
        }

        if (graphType == StatsGraphView.GraphType.Bar)
        {
            // The boolean is true only when the bar chart range setting is ONE_WEEK; any other
            // range passes false.
            items.add(new PressureBarLayer(readings, settings.getBarChartRange() == ChartFieldSettings.BarChartRange.ONE_WEEK));
        }

        if (graphType == StatsGraphView.GraphType.Averages)
        {
            // Both average series share one color and a doubled thickness, and differ only in the
            // boolean flag. The thickness is 0.5 px in compact mode, so 1.0 px here; otherwise it
            // is 1.4 dp in pixels, times two.
            final int color= colors.averageDataSeriesColor;
            items.add(new AverageRangeLayer(readings));
            items.add(new AverageSeries(readings, color, graphDataThickness* 2f, false, settings.getAveragesChartRange().days));
            items.add(new AverageSeries(readings, color, graphDataThickness* 2f, true, settings.getAveragesChartRange().days));
        }

        // Mean arterial pressure, pulse and pulse pressure are added under any graph type, with a
        // fixed 2f that does not shrink in compact mode.
        if (settings.isShowMeanArterialPressure()){
            items.add(new MapSeries(readings, 2f));
        }

        if (settings.isShowPulse()){
            items.add(new PulseSeries(readings, 2f));
        }

        if (settings.isShowPulsePressure()){
            items.add(new PulsePressureSeries(readings, 2f));
        }


        // Raw systolic and diastolic series appear only in the plain Linear graph, both in the
        // trend-line color with a 0 thickness argument.
        if (graphType == StatsGraphView.GraphType.Linear)
        {
            items.add(new SystolicSeries(readings, colors.bpTrendLineColor, 0));
            items.add(new DiastolicSeries(readings, colors.bpTrendLineColor, 0));
        }

        // These four optional fields use graphDataThickness, so they thin to 0.5 in compact mode.
        if (settings.isShowOxygenSaturation()){
            items.add(new OxygenSeries(readings, graphDataThickness));
        }

        if (settings.isShowGlucose()){
            items.add(new GlucoseSeries(readings, graphDataThickness));
        }

        if (settings.isShowTemperature()){
            items.add(new TemperatureSeries(readings, graphDataThickness));
        }

        if (settings.isShowWeight()){
            items.add(new WeightSeries(readings, graphDataThickness));
        }

        // Trend lines exist only for the Linear type. countTrendLines runs when each line is
        // built, so its index counts only the TrendLine items already added: with no earlier trend
        // line the systolic one gets 0.
        if (
                (graphType == StatsGraphView.GraphType.Linear)
                &&
                 settings.isShowSystolicTrend())
        {
            final String unit= context.getString(R.string.app_pressure_unit);
            items.add(new SystolicTrendLine(
                    readings,
                    context.getString(R.string.app_bp_sys),
                    countTrendLines(items), 1f,
                    true, unit, 1));
        }
        // If the systolic trend line was added before and is a TrendLine, this one gets 1;
        // otherwise it gets 0.
        if (
                (graphType == StatsGraphView.GraphType.Linear)
                &&
                        settings.isShowDiastolicTrend())
        {
            final String unit= context.getString(R.string.app_pressure_unit);
            items.add(new DiastolicTrendLine(
                    readings,
                    context.getString(R.string.app_bp_dia),
                    countTrendLines(items), 1f,
                    unit, 1));
        }

        // The weight trend line does not depend on the graph type, but it needs the weight series
        // itself to be shown.
        if ((settings.isShowWeight()) && (settings.isShowWeightTrend()))
        {
            final LabelFormatter weightLabelFormatter= MeasurementField.Weight.unit();
            double scale= 1;
            String unitString= context.getString(weightLabelFormatter.getLabelRes());
            // A composite stone-plus-pound formatter switches the trend to pounds: scale becomes
            // 14 and the label uses the pound unit. Any other formatter keeps scale 1 and its own
            // label resource.
            if (weightLabelFormatter instanceof FractionLabelFormatter){
                // pounds per stone
                scale= 14;
                // Checks the assumption that STONELB is the only fraction formatter. The LB label
                // below would be wrong for any other composite unit.
                Logger.check((weightLabelFormatter == WeightUnit.STONELB.get()), "Assuming that the only composite weight unit is Stone + LB");
                unitString= context.getString(WeightUnit.LB.get().getLabelRes());
            }
            items.add(new WeightTrendLine(
                    readings,
                    context.getString(R.string.gen_extrafields_weight),
                    countTrendLines(items), 1f,
                    settings.isShowWeight(),
                    unitString, scale));
        }

        // The shared pressure layer comes last, for every type except Linear_Area; its boolean is
        // true only for Bar.
        if (
                (graphType == StatsGraphView.GraphType.Linear)
                ||
                        (graphType == StatsGraphView.GraphType.Averages)
                ||
                        (graphType == StatsGraphView.GraphType.Bar)
                )
        {
            items.add(new BloodPressureChartLayer(readings, context, graphType == StatsGraphView.GraphType.Bar, compactViewMode));
        }
    }


    /**
     * Scans the whole list on each call, so the result depends on what has been appended up to
     * that moment.
     */
    private static int countTrendLines(List<Series> items){
        int trendCount= 0;
        for (Series item : items) {
            if (item instanceof TrendLine)
            {
                trendCount++;
            }
        }
        return trendCount;
    }

    /**
     * Valid indices run from 0 to getSeriesCount() - 1; ArrayList throws IndexOutOfBoundsException
     * outside that range.
     */
    @Override
    public Series getSeries(int index)
    {
        return items.get(index);
    }

    /**
     * Constant after construction, because no other code adds to or removes from items.
     */
    @Override
    public int getSeriesCount()
    {
        return items.size();
    }
}
