/*
 * Home screen built on BaseListFragment, with a chart of recent readings above six tiles that open
 * profiles, statistics, email export, a new entry, history and a more menu. show can pass a
 * launcher shortcut in the arguments, and onCreate acts on it only at first creation. When the
 * screen resumes, becomes visible or gets an activity result, refreshContent reloads the chart and
 * invalidates the action bar menu. A new entry opened from its tile uses request code 711937, and
 * a positive result for that code asks MainActivity to show an interstitial ad.
 */
package app.ui.start;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.stats.StatisticsFragment;

import app.email.export.EmailExportFragment;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;
import app.menu.MoreMenuFragment;
import app.ui.entryeditor.EntryEditorFragment;

import history2.HistoryFragment;

import profiles.ProfileNavigator;

import fendaza.RemindersNavigator;

import analytics.Analytics;

import reporting.ErrorReporter;

import tiles.BaseListFragment;
import tiles.MenuEntry;

import java.util.ArrayList;
import java.util.List;

public class StartFragment extends BaseListFragment {

    private StatsChartView chartView = null;

    /**
     * Shortcut 1 sets the add-entry flag and 2 sets the reminders flag; any other value leaves the
     * arguments empty, so onCreate opens nothing extra.
     */
    public static void show(FragmentHost origin, int shortcut) {
        StartFragment fragment = new StartFragment();
        Bundle bundle = new Bundle();
        if (shortcut == 1) {
            bundle.putBoolean("shortcut-addnew", true);
        } else if (shortcut == 2) {
            bundle.putBoolean("shortcut-reminders", true);
        }
        fragment.setArguments(bundle);
        fragment.showFragment(DialogStyle.FULL_SCREEN, origin);
    }

    /**
     * Works before setupContainer has run, while chartView is still null. getActivity() is
     * dereferenced, so the fragment must be attached. Invalidating the menu makes
     * onCreateOptionsMenu reset the title.
     */
    private void refreshContent() {
        if (chartView != null) chartView.reload();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void setupContainer(ViewGroup container) {
        // Each call builds a fresh chart, discards whatever the container held, and then starts
        // the chart's first load.
        chartView = new StatsChartView(getActivity());
        container.removeAllViews();
        container.addView(chartView);
        refreshContent();
    }

    @Override
    protected MenuEntry[] createMenuEntries() {
        Resources res = getResources();
        List<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry(20001, res.getString(R.string.lib_menu_profiles), R.drawable.bp_tile_profile));
        entries.add(new MenuEntry(20002, res.getString(R.string.lib_menu_statistics), R.drawable.bp_tile_stats));
        entries.add(new MenuEntry(20003, res.getString(R.string.lib_menu_email), R.drawable.bp_tile_email));
        entries.add(new MenuEntry(20004, res.getString(R.string.lib_menu_newentry), R.drawable.bp_tile_add));
        entries.add(new MenuEntry(20005, res.getString(R.string.lib_menu_history), R.drawable.bp_tile_history));
        entries.add(new MenuEntry(20006, res.getString(R.string.lib_menu_tools), R.drawable.bp_tile_more));
        return entries.toArray(new MenuEntry[0]);
    }

    @Override
    protected void onMenuEntrySelected(int itemId) {
        // Returns without navigating while isEventBlocked() is true.
        if (isEventBlocked()) return;
        switch (itemId) {
            case 20006:
                MoreMenuFragment.show(this);
                break;
            case 20005:
                HistoryFragment.show(this);
                break;
            case 20001:
                ProfileNavigator.open(getFragmentManager(), this, R.string.lib_menu_profiles);
                break;
            case 20002:
                StatisticsFragment.showStatistics(this);
                break;
            case 20004:
                // 711937 is the request code that onActivityResult checks before showing an ad.
                EntryEditorFragment.showEntryEditor(this, 711937, null);
                break;
            case 20003:
                EmailExportFragment.show(this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshContent();
        // NOTE: interstitial ad
        if (requestCode == 711937 && resultCode > 0) {
            Analytics.info("ads", "Start-fragment-activity-result");
            FragmentActivity activity = getActivity();
            // The ad is skipped when the host activity is not a MainActivity.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showInterstitial();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the host call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only at first creation, so a recreated fragment does not
        // reopen the shortcut screens.
        if (savedInstanceState == null) {
            if (requireArguments().getBoolean("shortcut-addnew", false)) {
                EntryEditorFragment.showEntryEditor(this, 0, null);
            }
            if (requireArguments().getBoolean("shortcut-reminders", false)) {
                RemindersNavigator.show(this);
            }
        }
    }

    /**
     * Casts the activity to MainActivity without checking, so this fragment requires that host; it
     * also clears any subtitle left in the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onResume() {
        // Refreshes on every resume so the chart reflects readings changed on other screens.
        ErrorReporter.trackScreen("StartFragment");
        super.onResume();
        refreshContent();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // If setupContainer has not run yet, chartView is null here and only the menu is
        // invalidated.
        refreshContent();
        return super.onCreateContentView(inflater, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only becoming visible triggers a refresh; becoming hidden does nothing.
        if (isVisibleToUser) {
            refreshContent();
        }
    }
}
