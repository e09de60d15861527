/*
 * Holds the display options for one chart. The constructor parses a key-value string, falling back
 * to defaults for missing keys, and serialize writes every option back under the same keys. The
 * variant sets two defaults: the systolic trend is on for PRIMARY and the pulse is on for
 * SECONDARY. Setters only change memory, so a change persists only when the caller serializes
 * again.
 */
package com.lordevex.blood.pressure.features.stats.settings;

import com.lordevex.blood.pressure.R;

import keyvalue.ValuesMap;
import keyvalue.ValuesMapWriter;
import keyvalue.ValuesParser;

public class ChartFieldSettings {
	/**
	 * Used only in the constructor, for defaults. It is not serialized, so the caller must pass
	 * the same variant again when reading saved data.
	 */
	private final ChartVariant variant;
	private boolean showWeightTrend;
	private boolean showSystolicTrend;
	private boolean showDiastolicTrend;
	private boolean showWeight;
	private boolean showTemperature;
	private boolean showOxygenSaturation;
	private boolean showGlucose;
	private boolean showPulse;
	private boolean showPulsePressure;
	private boolean showMeanArterialPressure;
	private BarChartRange barChartRange;
	private AveragesChartRange averagesChartRange;

	public ChartFieldSettings(ChartVariant variant, String data) {
		this.variant = variant;
		ValuesMap map = new ValuesParser(data).asMap();
		showSystolicTrend = map.getBoolean("showSystolicTrend", variant == ChartVariant.PRIMARY);
		// A field's current value is its own default, and boolean fields are still false at this
		// point, so any key missing here reads as false.
		showDiastolicTrend = map.getBoolean("showDiastolicTrend", showDiastolicTrend);

		showWeightTrend = map.getBoolean("showWeightTrend", showWeightTrend);
		showWeight = map.getBoolean("showWeight", showWeight);
		showTemperature = map.getBoolean("showTemperature", showTemperature);
		showOxygenSaturation = map.getBoolean("showOxygenSaturation", showOxygenSaturation);
		showGlucose = map.getBoolean("showGlucose", showGlucose);

		showPulse = map.getBoolean("showPulse", variant == ChartVariant.SECONDARY);
        showPulsePressure = map.getBoolean("showPulsePressure", showPulsePressure);
        showMeanArterialPressure = map.getBoolean("showMeanArterialPressure", showMeanArterialPressure);

		// getEnum receives every constant plus a default, and the cast narrows its result. Missing
		// keys give ONE_DAY for bar charts and TWO_DAYS for averages.
		barChartRange = (BarChartRange) map.getEnum("barChartRange", BarChartRange.values(), BarChartRange.ONE_DAY);
		averagesChartRange = (AveragesChartRange) map.getEnum("averagesChartRange", AveragesChartRange.values(), AveragesChartRange.TWO_DAYS);
	}

	/**
	 * Each key written here must match the key the constructor reads. Otherwise the setting falls
	 * back to its default on the next load.
	 */
	public String serialize() {
		ValuesMapWriter writer = new ValuesMapWriter();
		writer.putBoolean("showSystolicTrend", showSystolicTrend);
		writer.putBoolean("showDiastolicTrend", showDiastolicTrend);
		writer.putBoolean("showWeightTrend", showWeightTrend);
		writer.putBoolean("showWeight", showWeight);
		writer.putBoolean("showTemperature", showTemperature);
		writer.putBoolean("showOxygenSaturation", showOxygenSaturation);
		writer.putBoolean("showGlucose", showGlucose);
        writer.putBoolean("showPulse", showPulse);
        writer.putBoolean("showPulsePressure", showPulsePressure);
        writer.putBoolean("showMeanArterialPressure", showMeanArterialPressure);
        // Enums are stored by constant name, so renaming a constant changes what is written and
        // makes saved values stop matching.
        writer.putString("barChartRange", barChartRange.name());
		writer.putString("averagesChartRange", averagesChartRange.name());
		return writer.build();
	}

	public AveragesChartRange getAveragesChartRange() {
		return averagesChartRange;
	}

	public BarChartRange getBarChartRange() {
		return barChartRange;
	}

	public boolean isShowDiastolicTrend() {
		return showDiastolicTrend;
	}

	public boolean isShowGlucose() {
		return showGlucose;
	}

    public boolean isShowMeanArterialPressure() {
        return showMeanArterialPressure;
    }

	public boolean isShowOxygenSaturation() {
		return showOxygenSaturation;
	}

	public boolean isShowPulse() {
		return showPulse;
	}

	public boolean isShowPulsePressure() {
		return showPulsePressure;
	}

	public boolean isShowSystolicTrend() {
		return showSystolicTrend;
	}

	public boolean isShowTemperature() {
		return showTemperature;
	}

	public boolean isShowWeight() {
		return showWeight;
	}

	public boolean isShowWeightTrend() {
		return showWeightTrend;
	}

	public enum ChartVariant {
		PRIMARY, SECONDARY
	}

	/**
	 * The systolic and diastolic trend flags are left out, so settings with only those on report
	 * no visible field. StatsGraphView then builds no secondary legend or adapter.
	 */
	public boolean hasAnyVisibleField() {
		return showWeight || showOxygenSaturation || showGlucose || showPulse || showPulsePressure || showMeanArterialPressure || showWeightTrend || showTemperature;
	}

	public void setAveragesChartRange(AveragesChartRange value) {
		this.averagesChartRange = value;
	}

	public void setBarChartRange(BarChartRange value) {
		this.barChartRange = value;
	}

	public void setShowDiastolicTrend(boolean value) {
		this.showDiastolicTrend = value;
	}

	public void setShowGlucose(boolean value) {
		this.showGlucose = value;
	}

    public void setShowMeanArterialPressure(boolean value) {
        this.showMeanArterialPressure = value;
    }

	public void setShowOxygenSaturation(boolean value) {
		this.showOxygenSaturation = value;
	}

	public void setShowPulse(boolean value) {
		this.showPulse = value;
	}

	public void setShowPulsePressure(boolean value) {
		this.showPulsePressure = value;
	}

	public void setShowSystolicTrend(boolean value) {
		this.showSystolicTrend = value;
	}

	public void setShowTemperature(boolean showTemperature) {
		this.showTemperature = showTemperature;
	}

	public void setShowWeight(boolean showWeight) {
		this.showWeight = showWeight;
	}

	public void setShowWeightTrend(boolean value) {
		this.showWeightTrend = value;
	}

	@Override
	public String toString() {
		return "ChartFieldSettings{" + "showWeightTrend=" + showWeightTrend + ", showSystolicTrend=" + showSystolicTrend + ", showDiastolicTrend=" + showDiastolicTrend + ", showWeight=" + showWeight + ", showTemperature=" + showTemperature + ", showOxygenSaturation=" + showOxygenSaturation + ", showGlucose=" + showGlucose + ", showPulse=" + showPulse + ", showPulsePressure=" + showPulsePressure + ", showMeanArterialPressure=" + showMeanArterialPressure + ", barChartRange=" + barChartRange + ", averagesChartRange=" + averagesChartRange + '}';
	}

	public enum BarChartRange {
		ONE_DAY(R.string.fstats_graphoptionsdialog_bar_daily), ONE_WEEK(R.string.fstats_graphoptionsdialog_bar_weekly);

		/**
		 * String resource id for the option's label, visible only inside this package.
		 */
		final int labelText;

		BarChartRange(int labelText) {
			this.labelText = labelText;
		}
	}

	public enum AveragesChartRange {
		HALF_DAY(.5f, R.string.fstats_graphoptionsdialog_avg_12), // 12 hours
		ONE_DAY(1f, R.string.fstats_graphoptionsdialog_avg_24), // 24 hours
		TWO_DAYS(2f, R.string.fstats_graphoptionsdialog_avg_48); // 48 hours

		final int labelText;
		/**
		 * Length of the averaging window as a fraction of a day.
		 */
		public final float days;

		AveragesChartRange(float days, int labelText) {
			this.labelText = labelText;
			this.days = days;
		}
	}

}
