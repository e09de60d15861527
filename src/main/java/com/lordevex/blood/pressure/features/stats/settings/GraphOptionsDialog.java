/*
 * Builds a settings dialog for the stats charts as a themed form: a chart-specific section chosen
 * by the current screen, then a general section of three-state toggles. Each GraphOption pairs a
 * label and color with a getter that reads its initial state from a ChartFieldSettings and a
 * setter that writes user changes straight into the shared StatsSettings instance taken in
 * onCreate. The form is built from that statsSettings field, and color updates look items up in
 * the form field by option id. Edits are persisted through saveIfChanged when the positive button
 * is handled or instance state is saved.
 */
package com.lordevex.blood.pressure.features.stats.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.stats.StatsCategory;

import app.dialogs.BaseAlertDialog;
import app.forms.CheckItem;
import app.forms.DividerElement.DividerStyle;
import app.forms.Item;
import app.forms.ThemedForm;
import app.forms.ToggleElement;
import app.fragments.BaseFragment;
import com.lordevex.lib.forms.customviews.ThreeStateCheckBox;
import graphics.IconProvider;

import java.util.Locale;

public class GraphOptionsDialog extends BaseAlertDialog {

    /**
     * Shared per-profile settings object; form edits mutate it in place, so nothing has to be
     * copied back when the dialog closes.
     */
    private StatsSettings statsSettings;
    /**
     * Set by createInternalView; updateChartColor finds items in it by option id, so it must be
     * assigned before any color refresh.
     */
    private ThemedForm form;

    /**
     * Reads whether an option is on for one chart; used only to set an item's initial state.
     */
    private interface CheckedGetter {
        boolean getInitialValue(ChartFieldSettings settings);
    }

    /**
     * Writes a toggle result into one chart's settings; the range options ignore the boolean and
     * just assign their own range.
     */
    private interface CheckedSetter {
        void setValue(ChartFieldSettings settings, boolean value);
    }

    /**
     * GraphOption are grouped, each group can have either one, or many selectable options.
     * Only one chart-specific group is shown, depending on which chart (bar/linear/averages) is active.
     */
    private enum GraphGroup {
        AVERAGES_GRAPH, BAR_GRAPH,
        TREND, // trend lines, shown for linear and area graphs
        OTHER // Items shown in the general section for every chart.
    }

    /**
     * Declaration order matters: ordinal plus GRAPH_OPTION_ID_BASE is the form item id, and the
     * general section lists OTHER options in this order.
     */
    private enum GraphOption {
        /**
         * For bar and averages range options the getter compares the chart's current range, and
         * the setter assigns this option's range whatever value is passed.
         */
        BAR_IS_WEEKLY(GraphGroup.BAR_GRAPH, R.string.fstats_graphoptionsdialog_bar_weekly,
                (s) -> s.getBarChartRange() == ChartFieldSettings.BarChartRange.ONE_WEEK,
                (s, v) -> s.setBarChartRange(ChartFieldSettings.BarChartRange.ONE_WEEK)),
        BAR_IS_DAILY(GraphGroup.BAR_GRAPH, R.string.fstats_graphoptionsdialog_bar_daily,
                (s) -> s.getBarChartRange() == ChartFieldSettings.BarChartRange.ONE_DAY,
                (s, v) -> s.setBarChartRange(ChartFieldSettings.BarChartRange.ONE_DAY)),
        AVERAGES_RANGE_12(GraphGroup.AVERAGES_GRAPH, R.string.fstats_graphoptionsdialog_avg_12,
                (s) -> s.getAveragesChartRange() == ChartFieldSettings.AveragesChartRange.HALF_DAY,
                (s, v) -> s.setAveragesChartRange(ChartFieldSettings.AveragesChartRange.HALF_DAY)),
        AVERAGES_RANGE_24(GraphGroup.AVERAGES_GRAPH, R.string.fstats_graphoptionsdialog_avg_24,
                (s) -> s.getAveragesChartRange() == ChartFieldSettings.AveragesChartRange.ONE_DAY,
                (s, v) -> s.setAveragesChartRange(ChartFieldSettings.AveragesChartRange.ONE_DAY)),
        AVERAGES_RANGE_48(GraphGroup.AVERAGES_GRAPH, R.string.fstats_graphoptionsdialog_avg_48,
                (s) -> s.getAveragesChartRange() == ChartFieldSettings.AveragesChartRange.TWO_DAYS,
                (s, v) -> s.setAveragesChartRange(ChartFieldSettings.AveragesChartRange.TWO_DAYS)),
        /**
         * Trend options use the four-argument constructor, so their chartColor is 0; they appear
         * as plain checkboxes bound to the primary chart only.
         */
        SYSTOLIC_TREND(GraphGroup.TREND, R.string.fstats_graphoptionsdialog__show_systolic_trend_line,
                ChartFieldSettings::isShowSystolicTrend, ChartFieldSettings::setShowSystolicTrend),
        DIASTOLIC_TREND(GraphGroup.TREND, R.string.fstats_graphoptionsdialog__show_diastolic_trend_line,
                ChartFieldSettings::isShowDiastolicTrend, ChartFieldSettings::setShowDiastolicTrend),
        SHOW_MAP(GraphGroup.OTHER, R.string.fstats_graphoptionsdialog_general_map, Color.BLUE,
                ChartFieldSettings::isShowMeanArterialPressure, ChartFieldSettings::setShowMeanArterialPressure),
        SHOW_PULSE(GraphGroup.OTHER, R.string.fstats_graphoptionsdialog_general_puls, -16724788,
                ChartFieldSettings::isShowPulse, ChartFieldSettings::setShowPulse),
        SHOW_PP(GraphGroup.OTHER, R.string.fstats_graphoptionsdialog_general_pp, -5592576,
                ChartFieldSettings::isShowPulsePressure, ChartFieldSettings::setShowPulsePressure),
        WEIGHT_TREND(GraphGroup.OTHER, R.string.fstats_graphoptionsdialog__show_weight_trend_line,
                ChartFieldSettings::isShowWeightTrend, ChartFieldSettings::setShowWeightTrend),
        EXTRA_WEIGHT(GraphGroup.OTHER, R.string.fstats_graphoptionsdialog_general_weight, -3407668,
                ChartFieldSettings::isShowWeight, ChartFieldSettings::setShowWeight),
        EXTRA_TEMPERATURE(GraphGroup.OTHER, R.string.fstats_graphoptionsdialog_general_temperature, -14505370,
                ChartFieldSettings::isShowTemperature, ChartFieldSettings::setShowTemperature),
        EXTRA_GLUCOSE(GraphGroup.OTHER, R.string.gen_extrafields_glucose, -7864252,
                ChartFieldSettings::isShowGlucose, ChartFieldSettings::setShowGlucose),
        EXTRA_OXYGEN(GraphGroup.OTHER, R.string.gen_extrafields_oxygen, -12320632,
                ChartFieldSettings::isShowOxygenSaturation, ChartFieldSettings::setShowOxygenSaturation),

        ;

        final GraphGroup compatibility;
        final int textResId;
        final int chartColor; // ARGB color used as the item's background
        final CheckedGetter onGetCheckboxInitialValue;
        final CheckedSetter onCheckboxClicked;

        /**
         * For example, BAR_IS_WEEKLY (ordinal 0) gets 1000 and BAR_IS_DAILY gets 1001; ids stay
         * unique because ordinals are unique.
         */
        int id() {
            return ordinal()+ GRAPH_OPTION_ID_BASE;
        }

        /**
         * Options built here get chartColor 0, which is still passed to
         * IconProvider.createGradient when their item is checked.
         */
        GraphOption(GraphGroup compatibility, int textResId, CheckedGetter onGetCheckboxInitialValue, CheckedSetter onCheckboxClicked) {
            this(compatibility, textResId, 0, onGetCheckboxInitialValue, onCheckboxClicked);
        }

        GraphOption(GraphGroup compatibility, int textResId, int chartColor, CheckedGetter onGetCheckboxInitialValue, CheckedSetter onCheckboxClicked) {
            this.compatibility = compatibility;
            this.textResId = textResId;
            this.chartColor = chartColor;
            this.onGetCheckboxInitialValue = onGetCheckboxInitialValue;
            this.onCheckboxClicked = onCheckboxClicked;
        }
    }

    /** ITEMS DEFINITIONS **/
    private void addCheckboxItem(ThemedForm form, GraphOption option, ChartFieldSettings chartField) {
        // Plain checkbox for one chart: the getter sets the initial state, and each toggle writes
        // through the setter and then refreshes the item's background.
        form.addCheck(option.id())
                .setLabelResource(option.textResId)
                .setChecked(option.onGetCheckboxInitialValue.getInitialValue(chartField))
                .setToggleListener((v) -> onCheckboxChanged(option, chartField, v))
                ;
    }

    private void addExclusiveCheckboxItem(ThemedForm form, GraphOption option, ChartFieldSettings chartField) {
        // Unchecking the other options of the same group is done by onExclusiveCheckboxChanged.
        form.addRadio(option.id())
                .setLabel(option.textResId)
                .setChecked(option.onGetCheckboxInitialValue.getInitialValue(chartField))
                .setOnCheckedListener((v) -> onExclusiveCheckboxChanged(option, chartField, form, v))
                ;
    }

    private void addTriStateItem(ThemedForm form, GraphOption option, ChartFieldSettings chartFieldPrimary, ChartFieldSettings chartFieldSecondary) {
        // Maps two booleans to one state: on in the primary chart gives ON_ONE, otherwise on in
        // the secondary gives ON_TWO, otherwise OFF. If both are on, the primary wins and ON_ONE
        // is shown.
        final ThreeStateCheckBox.State initialState = option.onGetCheckboxInitialValue.getInitialValue(chartFieldPrimary) ? ThreeStateCheckBox.State.ON_ONE
                : (option.onGetCheckboxInitialValue.getInitialValue(chartFieldSecondary) ? ThreeStateCheckBox.State.ON_TWO : ThreeStateCheckBox.State.OFF);
        form.addToggle(option.id())
                .setLabelResource(option.textResId)
                .setState(initialState)
                .setStateListener((v) -> onTriStateChanged(option, chartFieldPrimary, chartFieldSecondary, v))
                ;
    }

    private void onCheckboxChanged(GraphOption option, ChartFieldSettings chartField, boolean newState) {
        option.onCheckboxClicked.setValue(chartField, newState);
        updateChartColor(option);
    }

    /**
     * Only a check event writes settings; an uncheck event does nothing, since checking a sibling
     * already replaces the range. After writing, every other option of the same group is unchecked
     * in the form, e.g. choosing AVERAGES_RANGE_48 unchecks the 12 and 24 items.
     */
    private static void onExclusiveCheckboxChanged(GraphOption option, ChartFieldSettings chartField, ThemedForm form, boolean newState) {
        if (newState) {
            option.onCheckboxClicked.setValue(chartField, true);
            for(GraphOption go : GraphOption.values()) {
                if (go!=option && go.compatibility == option.compatibility) {
                    form.findRadioElement(go.id()).setChecked(false);
                }
            }
        }
    }

    /**
     * Keeps an option on in at most one chart: ON_ONE sets primary true and secondary false,
     * ON_TWO the reverse, and OFF clears both.
     */
    private void onTriStateChanged(GraphOption option, ChartFieldSettings chartFieldPrimary, ChartFieldSettings chartFieldSecondary, ThreeStateCheckBox.State newState) {
        option.onCheckboxClicked.setValue(chartFieldPrimary, newState== ThreeStateCheckBox.State.ON_ONE);
        option.onCheckboxClicked.setValue(chartFieldSecondary, newState== ThreeStateCheckBox.State.ON_TWO);
        updateChartColor(option);
    }

    /**
     * Builds the dialog for targetFragment with an OK button tied to positiveButtonKey, and puts
     * the serialized settings under the "settings" argument.
     */
    public static void showSettings(BaseFragment targetFragment, String positiveButtonKey, StatsSettings statsSettings) {
        final Builder builder = new Builder(targetFragment, new GraphOptionsDialog());
        builder.putString("settings", statsSettings.serialize());
        builder.setTitle(R.string.fstats_category_settings)
                .withOk()
                .setPositiveButtonKey(positiveButtonKey)
                .build();
    }

    /**
     * Added to each option's ordinal to form its form item id.
     */
    private static final int GRAPH_OPTION_ID_BASE = 1000;

    private void updateChartColor(GraphOption option) {
        // An item of neither type leaves its background unchanged.
        final Item item = form.findById(option.id());
        if (item instanceof CheckItem) {
            // If checked, show color
            final boolean drawColor = ((CheckItem) item).isChecked();
            // A checked item gets a right-to-left gradient of the option color; an unchecked one
            // has its background cleared with null.
            item.getView().setBackgroundDrawable( drawColor ? IconProvider.createGradient(option.chartColor, GradientDrawable.Orientation.RIGHT_LEFT) : null );
        } else if (item instanceof ToggleElement) {
            // if not OFF, show color
            final ToggleElement triStateItem = (ToggleElement) item;
            final boolean drawColor = triStateItem.getState() != ThreeStateCheckBox.State.OFF;
            item.getView().setBackgroundDrawable( drawColor ? IconProvider.createGradient(option.chartColor, GradientDrawable.Orientation.RIGHT_LEFT) : null );
        }
    }

    /**
     * Syncs backgrounds with the initial states once the form is built; range groups are skipped
     * because they carry no color.
     */
    private void refreshChartColors() {
        for (GraphOption option : GraphOption.values()) {
            if (option.compatibility == GraphGroup.TREND || option.compatibility == GraphGroup.OTHER) {
                updateChartColor(option);
            }
        }
    }

    @Override
    protected boolean handleButton(View v, DialogButton dialogButton) {
        if (dialogButton == DialogButton.POSITIVE) {
            // Saving and closing happen only when a target fragment is set; otherwise the button
            // falls through to the base handling.
            if (getTargetFragment()!=null) {
                StatsSettings.getInstance().saveIfChanged();
                dismiss();
                return true;
            }
        }
        return super.handleButton(v, dialogButton);
    }

    @Override
    protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final ThemedForm form = new ThemedForm(inflater.getContext());
        this.form = form;
        final ChartFieldSettings primaryChart = statsSettings.getPrimaryChart();
        // The current screen holds a single value, so at most one chart-specific section is added;
        // any other screen shows only the general section.
        if (statsSettings.getCurrentScreen() == StatsCategory.BAR_GRAPH) {
            form.addHeader().setText(context.getString(R.string.fstats_statscategory_4l_bargraph).toUpperCase(Locale.getDefault()));
            form.addSeparator(DividerStyle.SmallGray);
            addExclusiveCheckboxItem(form, GraphOption.BAR_IS_DAILY, primaryChart);
            addExclusiveCheckboxItem(form, GraphOption.BAR_IS_WEEKLY, primaryChart);
            form.addSeparator(DividerStyle.ThickColored);
        }
        if (statsSettings.getCurrentScreen() == StatsCategory.AVERAGES_GRAPH) {
            form.addHeader().setText(context.getString(R.string.fstats_statscategory_6l_averagegraph).toUpperCase(Locale.getDefault()));
            form.addSeparator(DividerStyle.SmallGray);
            addExclusiveCheckboxItem(form, GraphOption.AVERAGES_RANGE_12, primaryChart);
            addExclusiveCheckboxItem(form, GraphOption.AVERAGES_RANGE_24, primaryChart);
            addExclusiveCheckboxItem(form, GraphOption.AVERAGES_RANGE_48, primaryChart);
            form.addSeparator(DividerStyle.ThickColored);
        }
        if (statsSettings.getCurrentScreen() == StatsCategory.LINEAR_GRAPH || statsSettings.getCurrentScreen() == StatsCategory.AREA_GRAPH) {
            form.addHeader().setText(
                    context.getString(statsSettings.getCurrentScreen() == StatsCategory.LINEAR_GRAPH ? R.string.fstats_statscategory_5l_lineargraph : R.string.fstats_statscategory_7l_lineararea)
                            .toUpperCase(Locale.getDefault()));
            form.addSeparator(DividerStyle.SmallGray);
            addCheckboxItem(form, GraphOption.SYSTOLIC_TREND, primaryChart);
            addCheckboxItem(form, GraphOption.DIASTOLIC_TREND, primaryChart);
            form.addSeparator(DividerStyle.ThickColored);
        }
        form.addHeader().setTextResource(R.string.fstats_graphoptionsdialog_general);
        form.addSeparator(DividerStyle.SmallGray);
            // Each OTHER option becomes a three-state toggle spanning the primary and secondary
            // charts, in enum order.
            for (GraphOption graphOption : GraphOption.values()) {
                if (graphOption.compatibility == GraphGroup.OTHER) {
                    addTriStateItem(form, graphOption, statsSettings.getPrimaryChart(), statsSettings.getSecondaryChart());
                }
            }
        form.addSeparator(DividerStyle.SmallGray);
        // The legend is inflated against the form's layout for its parameters but not attached,
        // then added as the last view of the form.
        final View legendContainer = inflater.inflate(R.layout.settings_legend, form.getLayoutView(), false);
        form.addView(legendContainer);
        // Must follow all item additions, because it looks up each item by id in this.form.
        refreshChartColors();
        return form.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken for the current profile; the form edits this instance directly.
        statsSettings = StatsSettings.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists in-place edits whenever instance state is saved, so they are kept even if the
        // OK button is never pressed.
        StatsSettings.getInstance().saveIfChanged();
    }

}
