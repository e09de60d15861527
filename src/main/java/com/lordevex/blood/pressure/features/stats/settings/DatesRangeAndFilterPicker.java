/*
 * Modal picker built on the shared StatsSettings instance. In STATISTICS mode it adds From and To
 * rows that open date dialogs. Both modes list an "all entries" row and one row per filter.
 * Picking a row sets the active filter and closes the picker. Editing or creating a filter opens
 * FilterDialog, and its result returns through keyed listeners registered in onCreate. Every
 * change notifies the caller with an empty result under the request key given to showPicker.
 * Settings are saved on dismiss, when state is saved, and before a filter is edited.
 */
package com.lordevex.blood.pressure.features.stats.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lordevex.blood.pressure.R;

import app.display.AnimationType;
import app.dialogs.DateEditDialog;
import app.forms.ButtonElement;
import app.forms.DividerElement;
import app.forms.ThemedForm;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;
import app.util.TimeFormat;
import bloodpressure.model.ReadingFilter;
import dates.DateSpan;

/**
 * Dialog for picking the statistics date range and the active reading filter.
 */
public class DatesRangeAndFilterPicker extends BaseFragment {
    /**
     * Keys are prefixed with the class name so the four result channels stay distinct from other
     * result keys.
     */
    private static final String FROM_KEY = DatesRangeAndFilterPicker.class.getName() + ":from";
    private static final String TO_KEY = DatesRangeAndFilterPicker.class.getName() + ":to";
    private static final String EDIT_FILTER_KEY = DatesRangeAndFilterPicker.class.getName() + ":editFilter";
    private static final String CREATE_FILTER_KEY = DatesRangeAndFilterPicker.class.getName() + ":createFilter";

    private StatsSettings settings;

	/**
	 * 'Statistics' showing the stats fragment as expected, meaning it supports "range" (From-To dates) and filters.
	 * 'History showing mode shows only the filters selection.
	 */
    private PickerMode mode;
    /**
     * Both rows are created only in STATISTICS mode and stay null in HISTORY mode. They are
     * reached only through the date callbacks, and those exist only while the rows are shown.
     */
    private ButtonElement dateFromRow;
    private ButtonElement dateToRow;
    private LinearLayout filterListLayout;

    /**
     * Called when the filter editor returns: persists the settings, notifies the listener and rebuilds the filter list.
     */
    private void confirmPositive() {
        // This local shadows the field, but both refer to the StatsSettings singleton.
        var settings = StatsSettings.getInstance();
        settings.saveIfChanged();
        notifyListener();
        // Rebuilding reads the filter list and the active filter again, so the rows show what the
        // editor left.
        rebuildFilterRows();
    }

    /**
     * Switch the currently selected filter and notify the result-listener.
     * @param item the newly selected filter
     */
    private void applySelectedFilter(ReadingFilter item) {
        // apply
        settings.setFilterEnabled(item != null);
        // A null item is the "all entries" row: filtering is turned off and the active id is
        // cleared.
        settings.setActiveFilterId(item == null ? null : item.getId());

        notifyListener();
    }

    private void notifyListener() {
		// The request key comes from the arguments set in showPicker. The result bundle carries no
		// data.
		var key = getBackstackArg("DatesRangeAndFilterPicker:requestKey");
		sendResult(key, Bundle.EMPTY);
    }

    private void addFilterRow(ReadingFilter filter) {
        var inflater = getLayoutInflater();
        var row = inflater.inflate(R.layout.filter_picker_radio_button, filterListLayout, false);
        var button = row.findViewById(R.id.button);
        var text = (TextView) row.findViewById(R.id.text);
        var editButton = row.findViewById(R.id.edit_button);
        button.setOnClickListener(c -> onFilterClicked(filter, c));
    	// The comparison is by reference, so a row is highlighted only when its object is the same
    	// instance that settings return as active.
    	row.setBackgroundResource(settings.getActiveFilterIfEnabled() == filter ? R.drawable.bg_button_active_normal : 0);
        if (filter == null) {
            text.setText(R.string.fstats_filter_all);
            // INVISIBLE keeps the edit button's space, so the "all entries" text lines up with the
            // filter rows.
            editButton.setVisibility(View.INVISIBLE);
        } else {
            text.setText(filter.getName());
            editButton.setOnClickListener(c -> onFilterEditClicked(filter, c));
        }
		filterListLayout.addView(row);
	}

    private void onFilterClicked(ReadingFilter filter, View v) {
        applySelectedFilter(filter);
        // Dismissing triggers onDismiss, which saves and notifies again.
        dismiss();
    }

    private void onFilterEditClicked(ReadingFilter item, View v) {
        // The edited filter becomes the active one and is saved before FilterDialog opens with its
        // id. The picker stays open and confirmPositive runs when the editor returns.
        applySelectedFilter(item);

        settings.saveIfChanged();
        FilterDialog.show(this, EDIT_FILTER_KEY, item.getId());
    }

    private void onFromChanged(DateEditDialog.DateResult result) {
        // A chosen From date is snapped to the start of its day and a To date to the end of its
        // day. Nothing changes when the snapped value equals the current one.
        var newValue = TimeFormat.dayStart(result.timecode);
        if (newValue != settings.getStartTimecode()) {
	        clampRange(newValue, settings.getEndTimecode(), false);
            dateFromRow.animate(AnimationType.ValueChangedAnim);
			refreshDateLabels(true);
        }
    }

    private void onToChanged(DateEditDialog.DateResult result) {
        var newValue = TimeFormat.dayEnd(result.timecode);
        if (newValue != settings.getEndTimecode()) {
	        clampRange(settings.getStartTimecode(), newValue, true);
            dateToRow.animate(AnimationType.ValueChangedAnim);
			refreshDateLabels(true);
        }
    }

    private void onCreateFilterClicked() {
        var newFilterItem = settings.addNewFilter(requireContext());
		applySelectedFilter(newFilterItem);

        applySelectedFilter(newFilterItem);

        // Returning from this editor dismisses the picker through the CREATE_FILTER_KEY listener.
        FilterDialog.show(this, CREATE_FILTER_KEY, newFilterItem.getId());
    }

    private void showFromPicker() {
        DateEditDialog.builder(this, FROM_KEY).setTime(settings.getStartTimecode()).build();
    }

    private void showToPicker() {
        DateEditDialog.builder(this, TO_KEY).setTime(settings.getEndTimecode()).build();
    }

	/**
	 * Ensure start ... end range stays within bounds
	 * @param start proposed range start
	 * @param end   proposed range end
	 * @param resolveStart `true` if the end date was changed (in which case we're going to amend the start date), otherwise `false`
	 */
	private void clampRange(int start, int end, boolean resolveStart) {
		// An inverted range becomes the single day of the value that was changed. For example, a
		// new To date before the start moves the start to that day's start and the end to that
		// day's end.
		if (start >= end) {
			// fix range inversion by setting start to the end of a proposed "end"
			if (resolveStart) start = end;
			int dayStart = TimeFormat.dayStart(start);
			end = TimeFormat.dayEnd(start);
			start = dayStart;
		}
		else if (end - start > 1576800) {
			// 1576800 minutes is 1095 days. The other end is moved 1575360 minutes (1094 days)
			// from the changed end and then snapped to a day boundary, so a start at day 0 gives
			// an end at the end of day 1094, making 1095 whole days.
			if (resolveStart) {
				start = TimeFormat.dayStart(end - 1575360);
			}
			else {
				end = TimeFormat.dayEnd(1575360 + start);
			}
		}
		// The other row blinks only when clamping moved its value to a different day.
		if (resolveStart && !DateSpan.isSameDay(start, settings.getStartTimecode())) {
			dateFromRow.animate(AnimationType.NegativeBlink);
		}
		if (!resolveStart && !DateSpan.isSameDay(end, settings.getEndTimecode())) {
			dateToRow.animate(AnimationType.NegativeBlink);
		}
		settings.setDateRange(start, end);
	}

	/**
	 * Mode and request key are stored by name in the arguments. onCreate reads them back, and
	 * PickerMode.valueOf throws for a name it does not know.
	 */
	public static void showPicker(FragmentHost host, PickerMode mode, String key) {
		Bundle args = new Bundle();
		args.putString("DatesRangeAndFilterPicker:mode", mode.name());
		args.putString("DatesRangeAndFilterPicker:requestKey", key);

		new DatesRangeAndFilterPicker().withArguments(args).showFragment(DialogStyle.MODAL, host);
	}

	private void refreshDateLabels(boolean notifyChange) {
		// The date rows exist only in this mode.
		if (mode == PickerMode.STATISTICS) {
			dateFromRow.setSubtitle(TimeFormat.formatDateLong(getActivity(), settings.getStartTimecode()));
			dateToRow.setSubtitle(TimeFormat.formatDateLong(getActivity(), settings.getEndTimecode()));
		}
		if (notifyChange) notifyListener();
	}

	private void rebuildFilterRows() {
		// Rows are inflated through the fragment, so rebuilding is skipped while no activity is
		// attached.
		if (getActivity() == null) return;
		filterListLayout.removeAllViews();
		// With no filters left, filtering is turned off so the "all entries" row is the active
		// choice.
		if (settings.getFilters().isEmpty()) {
			settings.setFilterEnabled(false);
		}
        // "all entries"
		addFilterRow(null);
		for (ReadingFilter filter : settings.getFilters()) {
			addFilterRow(filter);
		}
	}

	// =============== lifecycle ==============

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = StatsSettings.getInstance();
		mode = PickerMode.valueOf(getBackstackArg("DatesRangeAndFilterPicker:mode"));
		setTitleRes(mode == PickerMode.HISTORY ? R.string.fstats_filter : R.string.fstats_filter_header);
		// All result listeners are registered here, before any date or filter dialog can be
		// opened. A created filter closes the picker, and an edited one keeps it open through
		// confirmPositive.
		DateEditDialog.setResultListener(this, FROM_KEY, res -> onFromChanged((DateEditDialog.DateResult) res));
		DateEditDialog.setResultListener(this, TO_KEY, res -> onToChanged((DateEditDialog.DateResult) res));
		FilterDialog.addResultListener(this, CREATE_FILTER_KEY, this::dismiss);
		FilterDialog.addResultListener(this, EDIT_FILTER_KEY, this::confirmPositive);
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		// The caller is notified on every dismiss, even if nothing changed.
		StatsSettings.getInstance().saveIfChanged();
		notifyListener();
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pending changes are saved whenever the fragment saves its state.
		StatsSettings.getInstance().saveIfChanged();
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		var form = new ThemedForm(getActivity());

		if (mode == PickerMode.STATISTICS) {
			// date range behavior
			dateFromRow = (ButtonElement) form.addIcon(View.generateViewId()).setTitleResource(R.string.frag_email_datefrom_tv).setClickAction(this::showFromPicker);
			form.addSeparator(DividerElement.DividerStyle.SmallGray);
			dateToRow = (ButtonElement) form.addIcon(View.generateViewId()).setTitleResource(R.string.frag_email_dateto_tv).setClickAction(this::showToPicker);
			form.addSeparator(DividerElement.DividerStyle.ThickColored);

		}

		// ==== Existing filter rows ====
		filterListLayout = new LinearLayout(requireContext());
		// Filter rows are rebuilt from scratch into this container every time rebuildFilterRows
		// runs.
		filterListLayout.setOrientation(LinearLayout.VERTICAL);
		filterListLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		var filterListWrapper = new ScrollView(getActivity());
		// Zero height with weight 1 lets the filter list take whatever height the form and the
		// button leave.
		filterListWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		filterListWrapper.addView(filterListLayout);

		// ==== Bottom: "Create new filter" Button ====
		var createFilterButton = new Button(requireContext());
		createFilterButton.setText(R.string.create_new_filter_for_data);
		createFilterButton.setOnClickListener(this::onCreateFilterButtonClicked);

		// ==== Root container layout ====
		var rootLayout = new LinearLayout(getActivity());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(form.getView());
		rootLayout.addView(filterListWrapper);
		rootLayout.addView(createFilterButton);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Both run only after the views exist. The date labels are filled without notifying, so
		// opening the picker alone sends no result.
		rebuildFilterRows();
		refreshDateLabels(false);
		return rootLayout;
	}

	private void onCreateFilterButtonClicked(View v) {
		onCreateFilterClicked();
	}

	public enum PickerMode
	{
		STATISTICS,
		HISTORY
	}
}
