/*
 * Shows one reading in a full-screen fragment and lets the user open the entry editor on it. The
 * reading travels as a bundle under "entry": first in the arguments, later in the saved state, and
 * onCreate rebuilds it from one of them. A saved edit comes back through onActivityResult, which
 * replaces the reading, rebinds the row and forwards the same result to the target fragment.
 */
package entry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.history.view.ChartSettings;
import app.history.view.EntryItemView;
import app.ui.entryeditor.EntryEditorFragment;
import app.util.TimeFormat;

/**
 * Shows one reading as the history row shows it, with an action to edit it.
 * A saved edit is handed back to the parent with the parent's request code.
 */
public class EntryViewFragment extends BaseFragment {

	/**
	 * Request code for the entry editor; onActivityResult reacts only to results that carry it.
	 */
	private static final int EDIT_REQUEST = 16386;

	/**
	 * The reading on screen; it is replaced by the saved one after each edit, and
	 * onSaveInstanceState stores whichever is current.
	 */
	private BloodPressureMeasurement entry;
	/**
	 * Null until onCreateContentView runs, so an edit result that arrives earlier only updates
	 * entry.
	 */
	private EntryItemView entryView;

	public static void show(BaseFragment parent, int requestCode, BloodPressureMeasurement entry) {
		EntryViewFragment fragment = new EntryViewFragment();
		Bundle args = new Bundle();
		args.putBundle("entry", entry.toBundle());
		fragment.setArguments(args);
		fragment.showForResult(DialogStyle.FULL_SCREEN, parent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so after recreation the edited reading is shown,
		// not the one first passed to show.
		entry = new BloodPressureMeasurement(savedInstanceState == null
				? requireArguments().getBundle("entry")
				: savedInstanceState.getBundle("entry"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(R.string.frag_entryview_edit)
				.setOnMenuItemClickListener(item -> onEditClicked(item))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// the row shows no date: the day is the subtitle
		((MainActivity) requireActivity()).getSupportActionBar().setSubtitle(TimeFormat.formatDateLong(getContext(), entry.timecode));
		super.onCreateOptionsMenu(menu, inflater);
	}

	private boolean onEditClicked(MenuItem item) {
		// While events are blocked the click is still consumed, but the editor does not open.
		if (!isEventBlocked())
			EntryEditorFragment.showEntryEditor(this, EDIT_REQUEST, entry);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code of 1 for EDIT_REQUEST counts as a saved edit; anything else is just
		// passed to super.
		if (requestCode == EDIT_REQUEST && resultCode == 1) {
			entry = new BloodPressureMeasurement(data.getBundleExtra("savedentry"));
			if (entryView != null)
				entryView.bindEntry(entry, true);
			// The result is passed on with the target's own request code, so the parent sees the
			// code it gave to show, not EDIT_REQUEST.
			if (getTargetFragment() != null)
				getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBundle("entry", entry.toBundle());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Resources are reloaded before the row view is built, and the view gets a fresh default
		// ChartSettings.
		EntryItemView.reloadResources(getContext());
		entryView = new EntryItemView(getContext());
		entryView.setSettings(new ChartSettings());
		entryView.bindEntry(entry, true);
		return entryView;
	}
}
