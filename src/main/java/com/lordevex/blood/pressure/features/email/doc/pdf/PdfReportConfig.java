/*
 * Holds four report switches parsed from a key-value settings string and written back under the
 * same keys: "cat", "dist", "line" and "colors". A key that is missing from the string turns that
 * option on. The 24-hour time choice is not stored here; it is read from the current profile each
 * time it is asked for.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import app.profile.ProfileManager;
import keyvalue.ValuesMap;
import keyvalue.ValuesMapWriter;
import keyvalue.ValuesParser;

import java.util.Objects;

public class PdfReportConfig {
    public boolean includeCategoriesTableAndCharts;
    private final boolean includeHistogramAndDistributionCharts;
    private final boolean includeLinearChart;
    private final boolean useFullColors;


    public PdfReportConfig(String settings) {
        // The string is parsed once. Each getBoolean call falls back to true when its key is
        // absent, so a partial settings string still enables the parts it does not mention.
        ValuesMap map = new ValuesParser(settings).asMap();
        this.includeCategoriesTableAndCharts = map.getBoolean("cat", true);
        this.includeHistogramAndDistributionCharts = map.getBoolean("dist", true);
        this.includeLinearChart = map.getBoolean("line", true);
        this.useFullColors = map.getBoolean("colors", true);
    }

    /**
     * These keys must match the ones read in the constructor. Otherwise a saved value would be
     * ignored and come back as true on the next load.
     */
    public String toSettingsString() {
        return new ValuesMapWriter()
                .putBoolean("cat", includeCategoriesTableAndCharts)
                .putBoolean("dist", includeHistogramAndDistributionCharts)
                .putBoolean("line", includeLinearChart)
                .putBoolean("colors", useFullColors)
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PdfReportConfig that = (PdfReportConfig) o;
        if (includeCategoriesTableAndCharts != that.includeCategoriesTableAndCharts) return false;
        if (includeHistogramAndDistributionCharts
                != that.includeHistogramAndDistributionCharts) return false;
        if (includeLinearChart != that.includeLinearChart) return false;
        return useFullColors == that.useFullColors;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                includeCategoriesTableAndCharts,
                includeHistogramAndDistributionCharts,
                includeLinearChart);
    }

    /**
     * This value is not part of the saved settings, equals or hashCode. It comes from whichever
     * profile is current at call time, so two calls on the same config can return different
     * values.
     */
    public boolean isUse24Hour() {
        return ProfileManager.getCurrentProfile().isUse24Hour();
    }

    @Override
    public String toString() {
        return "PdfReportConfig{" +
                "includeCategoriesTableAndCharts=" + includeCategoriesTableAndCharts +
                ", includeHistogramAndDistributionCharts=" + includeHistogramAndDistributionCharts +
                ", includeLinearChart=" + includeLinearChart +
                ", useFullColors=" + useFullColors +
                '}';
    }
}
