/*
 * Opens a multi-select dialog of tags through the shared alert-dialog builder and registers
 * listeners for its results: the chosen tags arrive under the result key, and a press on the
 * neutral edit button is reported under a separate edit key.
 */
package app.dialogs;


import app.fragments.FragmentHost;
import util.ReadingConsumer;

/**
 * Multi-select of tags, with an optional button asking to edit the profile's tags.
 */
public class TagSelectionDialog extends MultiSelectDialog {

	public static void show(FragmentHost host, String resultKey, boolean selectAllRows, NamedItem[] items,
							int title, int editButton, String editKey) {
		BaseAlertDialog.builder(host, new TagSelectionDialog())
				.addArguments(arguments(resultKey, selectAllRows, items))
				.setTitle(title)
				.withSetCancel()
				.setNeutralButton(editButton)
				.setNeutralButtonKey(editKey)
				.build();
	}

	public static void showTagPicker(FragmentHost host, String resultKey, boolean selectAllRows, NamedItem[] items, int title) {
		show(host, resultKey, selectAllRows, items, title, 0, null);
	}

	public static void listenForTags(FragmentHost host, String requestKey, ReadingConsumer consumer) {
		listenForSelection(host, requestKey, consumer);
	}

	public static void listenForEditRequest(FragmentHost host, String editKey, Runnable listener) {
		// The edit request carries no data, so only a Runnable is registered under the edit key.
		setResultRunnable(host, editKey, listener);
	}
}
