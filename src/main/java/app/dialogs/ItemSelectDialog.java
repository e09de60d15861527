/*
 * Shows a scrolling list of strings with the current choice highlighted, and returns the index the
 * user taps. show() packs the items, the selection and the result key into the arguments and
 * builds the dialog with only a cancel button. Tapping an item sends its index under "value" and
 * dismisses; cancel dismisses with no result. The selection survives recreation through saved
 * state.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.features.stats.settings.BundleArgs;

import app.fragments.DialogStyle;
import app.fragments.FragmentHost;
import util.ReadingConsumer;

public class ItemSelectDialog extends BaseAlertDialog {

	private String[] items;
	private int selectedIndex;

	private void onItemClick(int index, View v) {
		this.selectedIndex = index;
		// The result key comes from the arguments on each click, so it is the key given to show().
		sendResult(requireArguments().getString("com.lordevex.lib.dialogs.ItemSelectDialog:requestedKey"), BundleArgs.createIntArgs("value", index));
		dismiss();
	}

	private static void deliverResult(ReadingConsumer consumer, Bundle bundle) {
		consumer.accept(bundle.getInt("value"));
	}

	public static void show(FragmentHost host, String resultKey, String title, String[] items, int selected) {
		Bundle arguments = new Bundle();
		arguments.putInt("com.lordevex.lib.dialogs.ItemSelectDialog:selected", selected);
		arguments.putStringArray("com.lordevex.lib.dialogs.ItemSelectDialog:items", items);
		arguments.putString("com.lordevex.lib.dialogs.ItemSelectDialog:requestedKey", resultKey);
		// The style is copied before mode is changed, so the shared DEFAULT instance is not
		// modified.
		DialogStyle style = new DialogStyle(DialogStyle.DEFAULT);
		style.mode = 2;
		BaseAlertDialog.builder(host, new ItemSelectDialog())
				.addArguments(arguments)
				.setStyle(style)
				.setTitle(title)
				.withCancel()
				.build();
	}

	@Override
	protected View createInternalView(LayoutInflater li, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(layout);
		// Layout params exist only after scroll.addView, which gives the child default params;
		// reading them earlier would return null.
		layout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		View[] viewList = new View[items.length];
		TextView[] labels = new TextView[items.length];
		for (int i = 0; i < items.length; i++) {
			viewList[i] = li.inflate(R.layout._libeditable_itemselectdialog__item, layout, false);
			layout.addView(viewList[i]);
			labels[i] = viewList[i].findViewById(R.id.text);
			labels[i].setText(items[i]);
			// Only the row at selectedIndex gets the active background. An index outside the array
			// highlights nothing.
			viewList[i].setBackgroundResource(i == selectedIndex ? R.drawable.button_neutral_active : R.drawable.button_clean);
			final int boundIndex = i;
			viewList[i].setOnClickListener((view) -> onItemClick(boundIndex, view));
		}
		return scroll;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = requireArguments();
		// The arguments supply the initial selection; a saved pSelectedIndex replaces it when the
		// dialog is recreated.
		selectedIndex = arguments.getInt("com.lordevex.lib.dialogs.ItemSelectDialog:selected");
		items = arguments.getStringArray("com.lordevex.lib.dialogs.ItemSelectDialog:items");
		// Read instance state
		if (savedInstanceState != null && savedInstanceState.containsKey("com.lordevex.lib.dialogs.ItemSelectDialog:pSelectedIndex"))
			selectedIndex = savedInstanceState.getInt("com.lordevex.lib.dialogs.ItemSelectDialog:pSelectedIndex");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("com.lordevex.lib.dialogs.ItemSelectDialog:pSelectedIndex", selectedIndex);
		super.onSaveInstanceState(outState);
	}

	public static void setResultListener(FragmentHost host, String requestKey, ReadingConsumer consumer) {
		host.addResultListener(requestKey, data -> deliverResult(consumer, data));
	}

	@Override
	protected boolean handleButton(View button, DialogButton dialogButton) {
		// Returning true after dismissing stops the base class from dismissing a second time.
		dismiss();
		return true;
	}
}
