/*
 * Holds one profile's statistics screen state: the current chart screen, a date range in minute
 * timecodes, primary and secondary chart options and a list of reading filters. It is parsed from
 * and serialized to a key-value string stored on the profile. getInstance caches one object per
 * profile id, so callers share and mutate the same instance, and saveIfChanged writes it back only
 * when the serialized string differs. Filters keep their list order and are referenced by id
 * through activeFilterId, with filterEnabled deciding whether the active one applies.
 */
package com.lordevex.blood.pressure.features.stats.settings;

import android.content.Context;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.StatsCategory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.profile.Profile;
import app.profile.ProfileManager;
import bloodpressure.model.ReadingFilter;
import keyvalue.ValuesMap;
import keyvalue.ValuesMapWriter;
import keyvalue.ValuesParser;
import time.Dates;
import util.Logger;

public class StatsSettings {

    /*
     *  Keeps track of one user's stats settings
     */

    private static final Map<Integer, StatsSettings> instances = new HashMap<>();
    private final int profileId;

    private StatsCategory currentScreen;
    private final List<ReadingFilter> filters;
    private final ChartFieldSettings primaryChart;
    private final ChartFieldSettings secondaryChart;

    private String activeFilterId;
    private int startTimecode = 0;
    /**
     * Both timecode defaults are used when the stored string lacks the timecode keys.
     */
    private int endTimecode = 20159;
    private boolean filterEnabled;
    private boolean onlyAbnormal;

    /**
     * Missing keys fall back to defaults: null chart strings, no current screen, the field
     * defaults for the timecodes, and filtering off. Each entry of the nested filtersSettings map
     * is parsed as one filter's JSON in stored order; the entry keys are not read.
     */
    StatsSettings(String serialized, int profileId) {
        this.profileId = profileId;

        final ValuesParser statsSettingsParser = new ValuesParser(serialized);
        final ValuesMap statsValues = statsSettingsParser.asMap();
        this.primaryChart = new ChartFieldSettings(ChartFieldSettings.ChartVariant.PRIMARY, statsValues.getString("chartFieldSettings", null));
        this.secondaryChart = new ChartFieldSettings(ChartFieldSettings.ChartVariant.SECONDARY, statsValues.getString("secondaryChartFieldSettings", null));
        this.currentScreen = (StatsCategory) statsValues.getEnum("currentScreenEnum", StatsCategory.values(), null);
        this.startTimecode = statsValues.getInt("pDateFromTimecode", startTimecode);
        this.endTimecode = statsValues.getInt("pDateToTimecode", endTimecode);
        this.onlyAbnormal = statsValues.getBoolean("analitics1_OnlyAbnormal", false);
        filterEnabled = statsValues.getBoolean("isFilterEnabled", false);
        activeFilterId = statsValues.getString("activeFilterId", null);

        filters = new LinkedList<>();
        final ValuesParser filtersSettings = statsValues.getNested("filtersSettings");
        while(filtersSettings.nextEntry()) {
            final ReadingFilter filter = ReadingFilter.fromJson(filtersSettings.getString());
            filters.add(filter);
        }
    }

    /**
     * On first use for a profile, loads the instance from that profile's stored string; later
     * calls return the cached object even if the stored string has changed since.
     */
    public static synchronized StatsSettings getInstance() {
        final int profileId = Profile.getCurrent().getProfileId();
        if (!instances.containsKey(profileId)) {
            final Profile profile = ProfileManager.getProfileById(profileId);
            StatsSettings statsSettings = new StatsSettings(profile.getStatsSettings(), profileId);
            instances.put(profileId, statsSettings);
        }
        return instances.get(profileId);
    }

    /**
     * Appends the first free number, starting at filter count + 1, to the title. E.g. with two
     * filters named "<title> 1" and "<title> 3", it tries 3 (taken) and picks 4. If every number
     * below 1000 is taken, the bare title is kept. The new filter becomes active, but
     * filterEnabled is left as it was.
     */
    public ReadingFilter addNewFilter(Context context) {
        String name = context.getString(R.string.frag_filter_data_dialog__title);
        for(int i=filters.size()+1; i<1000; i++) {
            final String s = name + ' ' + i;
            if (!hasFilterNamed(s))
                { name=s; break; }
        }
        ReadingFilter filter = ReadingFilter.create(name);
        filters.add(filter);
        setActiveFilterId(filter.getId());
        return filter;
    }

    private boolean hasFilterNamed(String name) {
        for(ReadingFilter f : filters) {
            if (f.getName().equals(name)) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Removing the active filter also clears the selection and turns filtering off; an unknown id
     * removes nothing, since findFilter returns null.
     */
    public void removeFilter(String id) {
        if (id.equals(activeFilterId)) {
            activeFilterId = null;
            filterEnabled = false;
        }
        filters.remove(findFilter(id));
    }

    /**
     * With onlyEnabled false the active filter is returned even when filtering is off; the result
     * is null when no filter has activeFilterId.
     */
    public ReadingFilter getActiveFilter(boolean onlyEnabled) {
        if (onlyEnabled && !filterEnabled) {
            return null;
        }
        return findFilter(activeFilterId);
    }

    public int getStartTimecode() { return startTimecode; }
    public int getEndTimecode() { return endTimecode; }
    /**
     * Both arguments are minute timecodes, and start is expected to be before end; the check runs
     * after both values are assigned.
     */
    public void setDateRange(int fromMinutesTimecode, int toMinutesTimecode) {
        startTimecode = fromMinutesTimecode;
        endTimecode = toMinutesTimecode;
        Logger.check(startTimecode < endTimecode, "Reversed start and end dates");
    }
    public ChartFieldSettings getPrimaryChart() { return primaryChart; }
    public StatsCategory getCurrentScreen() { return currentScreen; }
    /**
     * Uses the same keys the constructor reads; filters go into a nested map keyed by filter id
     * with JSON values, which the constructor reads back in order.
     */
    public String serialize() {
        final ValuesMapWriter writer = new ValuesMapWriter();
        writer.putEnum("currentScreenEnum", currentScreen);
        writer.putInt("pDateFromTimecode", startTimecode);
        writer.putInt("pDateToTimecode", endTimecode);
        writer.putBoolean("analitics1_OnlyAbnormal", onlyAbnormal);
        writer.putString("chartFieldSettings", primaryChart.serialize());
        writer.putString("secondaryChartFieldSettings", secondaryChart.serialize());

        writer.putBoolean("isFilterEnabled", filterEnabled);
        writer.putString("activeFilterId", activeFilterId);
        // save filters data
            final ValuesMapWriter filtersWriter = new ValuesMapWriter();
            for (ReadingFilter filter : filters) {
                filtersWriter.putString(filter.getId(), filter.toJson());
            }
            writer.putWriter("filtersSettings", filtersWriter);
        return writer.build();
    }

    public ReadingFilter findFilter(String id) {
        for(ReadingFilter f : filters) {
            if (f.getId().equals(id)) {
                    return f;
            }
        }
        return null;
    }

    public List<ReadingFilter> getFilters() { return filters; }
    public ChartFieldSettings getSecondaryChart() { return secondaryChart; }
    public void setFilterEnabled(boolean filterEnabled) { this.filterEnabled = filterEnabled; }
    public boolean isFilterEnabled() { return filterEnabled; }
    public void setActiveFilterId(String activeFilterId) { this.activeFilterId = activeFilterId; }

    /**
     * Looks up the profile this object was loaded for, not the current one. Returns true only when
     * the stored string was replaced; if the profile is not found, nothing is saved.
     */
    public boolean saveIfChanged() {
        final Profile profile = ProfileManager.findProfileById(profileId);
        if (profile!=null) {
            final String oldData = profile.getStatsSettings();
            final String newData = serialize();
            if (!newData.equals(oldData)) {
                profile.setStatsSettings(newData);
                return true;
            }
        }
        return false;
    }

    public void setCurrentScreen(StatsCategory currentScreen) {
        this.currentScreen = currentScreen;
    }

    /**
     * Keeps the current range length within bounds but moves it to end now. E.g. a 600-minute
     * range grows to one day and ends at the current minute.
     */
    public void resetDateRange() {
        // keep the range between one day and three years, in minutes
        final int range = Math.max(endTimecode-startTimecode, Dates.MINUTES_PER_DAY);
        final int clampedRange = Math.min(range, 1576800);
        endTimecode = BloodPressureMeasurement.currentTimeInMinutes();
        startTimecode = endTimecode - clampedRange;
    }

    /**
     * Gives the same result as getActiveFilter(true).
     */
    public ReadingFilter getActiveFilterIfEnabled() {
        if (isFilterEnabled()) { return getActiveFilter(true); }
        return null;
    }

}
