/*
 * Hosts the statistics screen as a full-screen fragment whose ViewFlipper switches between a menu
 * of categories and a StatsView showing the chosen one. The shared StatsSettings instance holds
 * the current screen, date range and filter, and a null screen means the menu is showing. Picking
 * a category, closing the filter or graph option dialogs, and scrolling a graph all write to the
 * settings. Each then has StatsView update or the action bar refresh its title and menu. Back from
 * a category returns to the menu, and settings are saved on pause and on state save.
 */
package com.lordevex.blood.pressure.features.stats;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.dialogs.BaseAlertDialog;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.DismissConfig;
import app.util.TimeFormat;

import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.settings.DatesRangeAndFilterPicker;
import com.lordevex.blood.pressure.features.stats.settings.GraphOptionsDialog;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import graph.GraphView;

import reporting.ErrorReporter;

public class StatisticsFragment extends BaseFragment implements GraphView.GraphScrollListener {

    /**
     * Result key passed to GraphOptionsDialog; onCreate registers it to call onSettingsChanged.
     */
    private static final String settingsChangeRequestKey = StatisticsFragment.class.getName() + ":settingsChangeRequest";

    private View rootView;

    private ViewFlipper viewFlipper;
    private StatsView statsView;
    private StatsSettings settings;

    /**
     * Fills each category's menu entry, found by its placeholder id, with its title, description
     * and icon, and sends clicks to onCategoryClicked. The menu layout must contain a placeholder
     * for every StatsCategory.
     */
    private View createMenuView() {
        View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_stats_menu, null);

        for (StatsCategory category : StatsCategory.values()) {
            View view = menuView.findViewById(category.placeholderId);
            ((TextView) view.findViewById(R.id.text)).setText(category.textResId);
            ((TextView) view.findViewById(R.id.textDescription)).setText(category.descriptionTextResId);
            view.findViewById(R.id.icon).setBackgroundResource(category.iconResId);
            view.setOnClickListener(view1 -> StatisticsFragment.this.onCategoryClicked(category, view1));
        }

        menuView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return menuView;
    }

    /**
     * Only the four graph screens get the graph options menu item; the categories and summary
     * screens do not.
     */
    private boolean isGraphCategory() {
        return settings.getCurrentScreen() == StatsCategory.BAR_GRAPH
                || settings.getCurrentScreen() == StatsCategory.LINEAR_GRAPH
                || settings.getCurrentScreen() == StatsCategory.AVERAGES_GRAPH
                || settings.getCurrentScreen() == StatsCategory.AREA_GRAPH;
    }

    /**
     * Formats the range as two short dates and tags the end with the today label when it falls on
     * the current day. Comparing day starts makes the time of day irrelevant.
     */
    private static String formatDateRange(Context context, int startTimecode, int endTimecode) {
        String from = TimeFormat.formatDateShortMonth(context, startTimecode);
        String to = TimeFormat.formatDateShortMonth(context, endTimecode);
        boolean toIsToday = TimeFormat.dayStart(endTimecode) == TimeFormat.dayStart(BloodPressureMeasurement.currentTimeInMinutes());
        if (toIsToday) {
            to += " (" + context.getString(R.string.str_today) + ")";
        }
        return from + " - " + to;
    }

    /**
     * The screen is set before update so StatsView builds the chosen category. The page then flips
     * with animation, and the title and menu are refreshed. Any failure is reported instead of
     * thrown.
     */
    private void onCategoryClicked(StatsCategory category, View view) {
        try {
            settings.setCurrentScreen(category);
            flipPage(true, true);
            statsView.update(settings);
            refreshView();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Runs when the range and filter picker returns; the menu refresh also recolours the filter
     * icon.
     */
    private void onFilterSelected() {
        this.refreshView();
        this.statsView.update(settings);
    }

    private void onSettingsChanged() {
        settings.saveIfChanged();
        statsView.update(settings);
    }

    private void flipPage(boolean toNext, boolean animated) {
        // Returns early when already on the requested page; the stats placeholder is the next page
        // and the menu is the previous one. With the menu showing and toNext true, the comparison
        // is false == true, so the page flips.
        if ((viewFlipper.getCurrentView() == rootView.findViewById(R.id.frag_stats_placeholder)) == toNext) {
            return;
        }

        if (animated) {
            viewFlipper.setAnimateFirstView(true);
            if (toNext) {
                viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_left);
                viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
            } else {
                viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
                viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
            }
        } else {
            // Without animation the flip happens at once; this is used when the stats page is
            // restored during creation.
            viewFlipper.setAnimateFirstView(false);
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
        }

        if (toNext) {
            viewFlipper.showNext();
        } else {
            viewFlipper.showPrevious();
        }
    }

    public static void showStatistics(BaseFragment caller) {
        ErrorReporter.logEvent("statistics");
        StatisticsFragment fragment = new StatisticsFragment();
        fragment.showFragment(DialogStyle.FULL_SCREEN, caller);
    }

    private void updateTitle() {
        try {
            String rangeStr = formatDateRange(getActivity(), settings.getStartTimecode(), settings.getEndTimecode());
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(rangeStr);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    private void refreshView() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            this.updateTitle();
        }
    }

    /**
     * Converts day numbers to minute timecodes, so day 2.5 becomes 3600. Invalidating the menu
     * rebuilds the title with the new range.
     */
    @Override
    public void onScroll(float startDay, float endDay) {
        settings.setDateRange(
                (int) (startDay * 24 * 60),
                (int) (endDay * 24 * 60));

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The same instance is handed to StatsView and the dialogs, so their changes are seen
        // here.
        this.settings = StatsSettings.getInstance();

        // The filter picker reports its result under this key, which openFilter passes to it.
        BaseAlertDialog.setResultRunnable(this, "StatisticsFragment:FilterSelectRequest", () -> {
            StatisticsFragment.this.onFilterSelected();
        });

        BaseAlertDialog.setResultRunnable(this, settingsChangeRequestKey, () -> {
            StatisticsFragment.this.onSettingsChanged();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The graph options item appears only while a graph screen is showing.
        if (settings.getCurrentScreen() != null && this.isGraphCategory()) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bp_action_config);
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.actionItemColorEnabled));
            menu.add(R.string.fstats_category_settings).setIcon(drawable).setOnMenuItemClickListener(
                    item -> StatisticsFragment.this.openSettings(item)).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_filter_variant_grey600_24dp);
        // A red tint marks an active filter.
        DrawableCompat.setTint(drawable,
                settings.isFilterEnabled() ? Color.RED : getResources().getColor(R.color.actionItemColorEnabled));
        menu.add(R.string.fstats_filter).setIcon(drawable).setOnMenuItemClickListener(
                item -> StatisticsFragment.this.openFilter(item)).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The menu page shows the statistics title; a category page shows the date range.
        if (settings.getCurrentScreen() == null) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.lib_menu_statistics);
        } else {
            this.updateTitle();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        settings.saveIfChanged();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorReporter.logEvent("statsview");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        settings.saveIfChanged();
    }

    @Override
    protected DismissConfig getDismissConfig(DismissReason reason) {
        // On a category page, Back flips to the menu and clears the screen instead of closing. Any
        // other case returns null, so this method does not handle it.
        if (reason == DismissReason.BackButton && settings.getCurrentScreen() != null) {
            flipPage(false, true);
            settings.setCurrentScreen(null);
            refreshView();

            return DismissConfig.HANDLED;
        }

        return null;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // A fresh open starts on the menu with no filter and the reset range; after recreation the
        // saved settings are kept.
        if (savedInstanceState == null) {
            settings.setFilterEnabled(false);
            settings.resetDateRange();
            settings.setCurrentScreen(null);
        }

        // The constructor's update returns at once when no screen is set.
        this.statsView = new StatsView(getActivity(), settings, this);
        rootView = inflater.inflate(R.layout.frag_stats, null);
        viewFlipper = rootView.findViewById(R.id.frag_stats_flipper);
        ((ViewGroup) rootView.findViewById(R.id.frag_stats_menuplaceholder)).addView(createMenuView());
        ((ViewGroup) rootView.findViewById(R.id.frag_stats_placeholder)).addView(statsView);

        // Restores the category page without animation; update rebuilds only if the category,
        // settings or filter changed.
        if (settings.getCurrentScreen() != null) {
            statsView.update(settings);
            flipPage(true, false);
        }
        refreshView();

        return rootView;
    }

    private boolean openSettings(MenuItem item) {
        GraphOptionsDialog.showSettings(this, settingsChangeRequestKey, settings);
        return true;
    }

    private boolean openFilter(MenuItem item) {
        DatesRangeAndFilterPicker.showPicker(this, DatesRangeAndFilterPicker.PickerMode.STATISTICS, "StatisticsFragment:FilterSelectRequest");
        return true;
    }
}
