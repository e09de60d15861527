/*
 * Shows stored entries as a scrolling list in a full-screen fragment, backed by a HistoryAdapter
 * built from the chart and stats settings. Scrolling sets the action bar title to the month and
 * year of the header for the first visible row. Tapping an entry opens it, and long-pressing one
 * opens a delete dialog whose positive button runs confirmPositive through DELETE_KEY. Filter
 * picker results, entry-view results and onResume all go through refreshList, which refreshes only
 * once the list exists and otherwise sets needsRefresh. filterSettings is saved on pause, on state
 * save and on dismiss.
 */
package history2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.settings.DatesRangeAndFilterPicker;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import app.util.TimeFormat;
import app.dialogs.BaseAlertDialog;
import app.dialogs.TextMsgDialog;
import entry.EntryViewFragment;
import app.fragments.AppContext;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.DismissConfig;
import app.history.view.ChartSettings;
import app.history.view.EntryItemView;
import app.profile.Profile;
import reporting.ErrorReporter;
import measure.MeasureSpecs;
import util.Logger;

import java.util.UUID;

public class HistoryFragment extends BaseFragment
{
	/**
	 * Built from the class name and used both when building the delete dialog and when tying
	 * confirmPositive to that dialog's result.
	 */
	static private final String DELETE_KEY = HistoryFragment.class.getName() + ":delete";

	private ListView listView;
	/**
	 * Starts at Integer.MIN_VALUE, so the first updateTitle call with any other timecode sets the
	 * title.
	 */
	private int lastTitleTimecode = Integer.MIN_VALUE;

	private String titleFormat;
	/**
	 * Stays true until refreshList reaches the adapter; onResume tries again while it is set.
	 */
	private boolean needsRefresh = true;
	private ChartSettings filterSettings;
	/**
	 * Held between the long-press and the dialog result, because the dialog only runs a Runnable.
	 * It is saved in onSaveInstanceState and restored in onCreateContentView, so a pending delete
	 * survives recreation.
	 */
	private UUID entryToDelete = null;
	private int entryToDeleteProfile;
	private StatsSettings statsSettings;

	/**
	 * Deletes the entry chosen by the last long-press, then reloads the list.
	 */
	private void confirmPositive()
	{
		App.getDataProvider().delete(this.entryToDelete, this.entryToDeleteProfile);
		refreshList();
	}

	private void onEntryClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returns early while isEventBlocked reports true.
		if (isEventBlocked())
			return;
		EntryItemView itemView = (EntryItemView)view;
		// Only rows that hold an entry open the viewer; onActivityResult matches request code
		// 16385 and refreshes the list.
		if (itemView.isEntry())
			EntryViewFragment.show(this, 16385, itemView.getEntry());
	}

	private boolean onEntryLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (isEventBlocked())
			return false;
		BloodPressureMeasurement entry = ((EntryItemView)view).getEntry();
		// Returning false leaves the long-press unconsumed for rows without an entry, so no dialog
		// appears.
		if (entry == null)
			return false;
		String text = entry.formatDisplayText(getActivity());
		this.entryToDelete = entry.getId();
		this.entryToDeleteProfile = entry.getProfile();

        // The positive button carries DELETE_KEY, which onCreate tied to confirmPositive.
        TextMsgDialog.newBuilder(this)
                .setTitle(R.string.fhist_deleteentry_title)
                .setMessage(text)
                .setPositiveButtonKey(DELETE_KEY)
                .withDelete()
                .build();

		return true;
	}

	private void onFilterResult(Bundle result)
	{
        refreshList();
        // The menu is rebuilt so that onCreateOptionsMenu tints the filter icon again for the new
        // filter state.
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
	}

	private void onGraphsToggled(CheckBox showGraphs, CompoundButton buttonView, boolean isChecked)
	{
		// Only the popup's own checkbox changes showAverage; the list is reloaded either way.
		if (buttonView == showGraphs)
			this.filterSettings.showAverage = isChecked;
		reload();
	}

	private void refreshList()
	{
		// Without an activity or a list the adapter cannot be reached, so the refresh waits for
		// onResume through needsRefresh.
		if(getActivity() != null && listView != null) {
            getActivity().invalidateOptionsMenu();
            ((HistoryAdapter) listView.getAdapter()).refresh();
            needsRefresh = false;
        } else {
            needsRefresh = true;
        }
	}

    public static void show(BaseFragment parent)
    {
        HistoryFragment fragment = new HistoryFragment();
        fragment.showFragment(DialogStyle.FULL_SCREEN, parent);
    }

	private void showPopup()
	{
        View popupContentView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_history_popup, null, false);

        // Measured with unspecified specs to get the content's natural size, which then sizes the
        // PopupWindow.
        popupContentView.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);
        final PopupWindow pw = new PopupWindow(popupContentView, popupContentView.getMeasuredWidth(), popupContentView.getMeasuredHeight(), true);

        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setAnimationStyle(android.R.style.Animation_Toast);
        pw.setOutsideTouchable(true);

        // x is the fragment view's width minus the popup width, so the popup's right edge meets
        // the view's right edge, just below the action bar.
        pw.showAtLocation(getView(), Gravity.TOP | Gravity.LEFT, getView().getWidth() - popupContentView.getMeasuredWidth(), ((MainActivity)getActivity()).getSupportActionBar().getHeight());

        final CheckBox showGraphs = (CheckBox)popupContentView.findViewById(R.id.frag_history_popup_showgraphs);
        // The checkbox state is set before its listener is attached, so opening the popup does not
        // trigger a reload.
        showGraphs.setChecked(this.filterSettings.showAverage);
        showGraphs.setOnCheckedChangeListener((buttonView, isChecked) -> onGraphsToggled(showGraphs, buttonView, isChecked));
	}

	private void updateTitle(int timecode)
	{
		// Skipping an unchanged timecode avoids resetting the title on every scroll callback.
		if (lastTitleTimecode != timecode)
		{
			lastTitleTimecode = timecode;
			String month = TimeFormat.monthName(getActivity(), timecode);
			String year = TimeFormat.formatYear(timecode);
			// titleFormat takes the month name first, then the year.
			String title = String.format(titleFormat, month, year);
			((MainActivity) requireActivity()).getSupportActionBar().setTitle(title);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// both request codes come back after an entry may have changed
		if (requestCode == 16386)
			refreshList();
		if (requestCode == 16385)
			refreshList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        titleFormat = getResources().getString(R.string.fhist_title);
		this.filterSettings = new ChartSettings();
		this.statsSettings = StatsSettings.getInstance();
		// A fresh open starts with the filter disabled; after recreation the stored filter setting
		// is kept.
		if (savedInstanceState == null)
		{
			statsSettings.setFilterEnabled(false);
		}

		// Filter picker results arrive under this key, which onFilterClicked passes to the picker.
		addResultListener("HistoryFragment:FilterResult", result -> onFilterResult(result));

		BaseAlertDialog.setResultRunnable(this, DELETE_KEY, () -> confirmPositive());
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.bp_action_config);
        menu.add(R.string.fstats_category_settings).setIcon(icon)
                .setOnMenuItemClickListener(item -> onSettingsClicked(item))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_variant_grey600_24dp);
        // The icon is red while a filter is active and the enabled action colour otherwise; each
        // menu invalidation runs this again.
        DrawableCompat.setTint(icon,
                statsSettings.getActiveFilterIfEnabled() == null ? getResources().getColor(R.color.actionItemColorEnabled, null) : Color.RED);
        menu.add(R.string.fstats_filter).setIcon(icon)
                .setOnMenuItemClickListener(item -> onFilterClicked(item))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        ((MainActivity) requireActivity()).getSupportActionBar().setSubtitle(null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private boolean onSettingsClicked(MenuItem item)
    {
        showPopup();
        return true;
    }

    private boolean onFilterClicked(MenuItem item)
    {
        DatesRangeAndFilterPicker.showPicker(this, DatesRangeAndFilterPicker.PickerMode.HISTORY, "HistoryFragment:FilterResult");
        return true;
    }

	@Override
	public void onPause()
	{
		this.filterSettings.save(getActivity());
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ErrorReporter.trackScreen("History");
		if (needsRefresh)
			refreshList();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Any failure while saving is reported and logged, and super.onSaveInstanceState still
		// runs afterwards.
		try
		{
			if (this.entryToDelete != null)
				outState.putString("pEntryToDelete", this.entryToDelete.toString());
			// The profile is always written and is read back whenever a saved state exists.
			outState.putInt("pEntryToDeleteProfile", this.entryToDeleteProfile);
			outState.putBoolean("isNew", false);
			filterSettings.save(getActivity());
		}
		catch (Exception e)
		{
			ErrorReporter.report(e);
			Logger.error("Failed saving state in history view", e);
		}
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		int now = BloodPressureMeasurement.currentTimeInMinutes();
		// The title is set from the current time before any scroll event has fired.
		updateTitle(now);

        EntryItemView.reloadResources(getContext());

        View view = inflater.inflate(R.layout.frag_history_listview, null);
        this.listView = (ListView) view.findViewById(R.id.list_view);
        listView.setFastScrollStyle(R.style.FastScrollWithSmallFont);
        // The edge-effect colour setters exist only from Android 10 (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            @ColorInt int color = getResources().getColor(R.color.separatorMainColor, null);
            listView.setTopEdgeEffectColor(color);
            listView.setBottomEdgeEffectColor(color);
        }
		this.listView.setDividerHeight(1);
		this.listView.setFastScrollEnabled(true);

		this.listView.setOnItemClickListener((parent, itemView, position, id) -> onEntryClick(parent, itemView, position, id));
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				HistoryAdapter adapter = (HistoryAdapter) view.getAdapter();
				if (adapter != null)
				{
					// The header timecode for the first visible row decides the title.
					int timecode = adapter.headerTimecode(firstVisibleItem);
					HistoryFragment.this.updateTitle(timecode);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
		});
		this.listView.setOnItemLongClickListener((parent, itemView, position, id) -> onEntryLongClick(parent, itemView, position, id));
		this.listView.setEmptyView(view.findViewById(R.id.empty_list_view));
		// The adapter gets the same filterSettings object that the popup checkbox changes.
		this.listView.setAdapter(new HistoryAdapter(this.filterSettings, this.statsSettings));
		this.listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		// Restores a delete that was waiting on the dialog before recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey("pEntryToDelete"))
			this.entryToDelete = UUID.fromString(savedInstanceState.getString("pEntryToDelete"));
		if (savedInstanceState != null)
			this.entryToDeleteProfile = savedInstanceState.getInt("pEntryToDeleteProfile");

		// Fills the list now that listView exists, which also clears needsRefresh.
		this.refreshList();

		return view;
	}

	@Override
	protected DismissConfig getDismissConfig(DismissReason dismissReason)
	{
		// Settings are saved on dismiss as well as on pause.
		this.filterSettings.save(getActivity());
		return null;
	}

	private void reload()
	{
		this.refreshList();
	}
}
