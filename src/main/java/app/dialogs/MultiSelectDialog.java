/*
 * Shows a scrollable list of check boxes, one per item, and sends the chosen items back to the
 * caller. showMultiSelect packs the items into the arguments. onCreate reads them from the saved
 * state or the arguments. createInternalView builds one box per item. Each box writes its state
 * straight into its item, and onSaveInstanceState stores the items again so the choices survive
 * the dialog being recreated. On the positive button the items go out as a result bundle, and
 * listenForSelection turns that bundle back into items for the consumer.
 */
package app.dialogs;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.fragments.FragmentHost;
import util.ReadingConsumer;

public class MultiSelectDialog extends BaseAlertDialog {

	private NamedItem[] items;
	private CheckBox[] boxes;

	/**
	 * Each item is stored as a Bundle inside a Parcelable array, so fromBundles casts every entry
	 * back to Bundle.
	 */
	private static Bundle[] toBundles(NamedItem[] items) {
		Bundle[] bundles = new Bundle[items.length];
		for (int i = 0; i < items.length; i++)
			bundles[i] = items[i].toBundle();
		return bundles;
	}

	private static NamedItem[] fromBundles(Parcelable[] bundles) {
		NamedItem[] items = new NamedItem[bundles.length];
		for (int i = 0; i < bundles.length; i++)
			items[i] = new NamedItem((Bundle) bundles[i]);
		return items;
	}

	/**
	 * The result key "items" must match the one written in handleButton, not the longer argument
	 * key.
	 */
	private static void deliverResult(ReadingConsumer consumer, Bundle bundle) {
		consumer.accept(fromBundles(bundle.getParcelableArray("items")));
	}

	static Bundle arguments(String resultKey, boolean selectAllRows, NamedItem[] items) {
		Bundle arguments = new Bundle();
		arguments.putString("com.lordevex.lib.dialogs.MultiSelectDialog:requestedKey", resultKey);
		arguments.putBoolean("com.lordevex.lib.dialogs.MultiSelectDialog:selectAllRows", selectAllRows);
		arguments.putParcelableArray("com.lordevex.lib.dialogs.MultiSelectDialog:items", toBundles(items));
		return arguments;
	}

	/**
	 * Shows a check box per item; with selectAllRows, each category name is a row that selects or unselects all of its items.
	 */
	public static void showMultiSelect(FragmentHost host, String resultKey, boolean selectAllRows, NamedItem[] items, int title) {
		BaseAlertDialog.builder(host, new MultiSelectDialog())
				.addArguments(arguments(resultKey, selectAllRows, items))
				.setTitle(title)
				.withSetCancel()
				.build();
	}

	/**
	 * Register this before the dialog sends its result, under the same key given to
	 * showMultiSelect.
	 */
	public static void listenForSelection(FragmentHost host, String requestKey, ReadingConsumer consumer) {
		host.addResultListener(requestKey, data -> deliverResult(consumer, data));
	}

	/**
	 * This is true when the category has no items, or when every item in it is selected.
	 */
	private boolean isAllSelected(String category) {
		for (NamedItem item : items)
			if (category.equals(item.category) && !item.selected)
				return false;
		return true;
	}

	/**
	 * Setting a box fires its change listener, so the matching item's selected flag follows as
	 * well.
	 */
	private void selectCategory(String category, boolean selected) {
		for (int i = 0; i < items.length; i++)
			if (category.equals(items[i].category))
				boxes[i].setChecked(selected);
	}

	@Override
	protected View createInternalView(LayoutInflater li, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(layout);
		boolean selectAllRows = requireArguments().getBoolean("com.lordevex.lib.dialogs.MultiSelectDialog:selectAllRows");
		// The boxes share their indexes with items, which selectCategory relies on; items must
		// already be loaded by onCreate.
		boxes = new CheckBox[items.length];
		for (int i = 0; i < items.length; i++) {
			final NamedItem item = items[i];
			// A category row is added before each run of equal categories, so for categories A, A,
			// B, A the rows come before indexes 0, 2 and 3.
			if (selectAllRows && item.category != null && (i == 0 || !item.category.equals(items[i - 1].category))) {
				CheckBox categoryRow = new CheckBox(getActivity());
				categoryRow.setText(item.category);
				// The row's check mark is set only here, from the items' state when the view is
				// built.
				categoryRow.setChecked(isAllSelected(item.category));
				categoryRow.setOnClickListener(v -> selectCategory(item.category, ((CheckBox) v).isChecked()));
				layout.addView(categoryRow);
			}
			boxes[i] = new CheckBox(getActivity());
			boxes[i].setText(item.name);
			boxes[i].setChecked(item.selected);
			// The listener captures the final item, so each box updates only its own entry.
			boxes[i].setOnCheckedChangeListener((view, checked) -> item.selected = checked);
			layout.addView(boxes[i]);
		}
		return scroll;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved state holds the user's current choices, and it takes precedence over the
		// original arguments.
		Bundle bundle = savedInstanceState == null ? requireArguments() : savedInstanceState;
		items = fromBundles(bundle.getParcelableArray("com.lordevex.lib.dialogs.MultiSelectDialog:items"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArray("com.lordevex.lib.dialogs.MultiSelectDialog:items", toBundles(items));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean handleButton(View button, DialogButton dialogButton) {
		if (dialogButton == DialogButton.POSITIVE) {
			Bundle result = new Bundle();
			result.putParcelableArray("items", toBundles(items));
			sendResult(requireArguments().getString("com.lordevex.lib.dialogs.MultiSelectDialog:requestedKey"), result);
		}
		// Every button closes the dialog, but only the positive one sends a result.
		dismiss();
		return true;
	}
}
