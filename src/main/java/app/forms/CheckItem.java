/*
 * Wraps an Android CheckBox as a form item, and the item id is also used as the checkbox view id.
 * Each checked-state change from the CheckBox goes through dispatchChecked to an optional
 * CheckChangeListener, which also learns whether the user made the change. setChecked clears the
 * userInitiated flag around its own call, so programmatic changes report false. setToggleListener
 * adapts a simpler ToggleListener that receives only the new state.
 */
package app.forms;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.metrics.ThemeMetrics;

/** A single item, that can be toggled. Will be shown as a CheckBox. */
public class CheckItem extends Item {

	public interface ToggleListener {
		void onToggle(boolean checked);
	}

	public interface CheckChangeListener {
		void onCheckChanged(int itemId, boolean checked, boolean userInitiated);
	}

	private final CheckBox checkBox;
	private CheckChangeListener listener;
	/**
	 * True except while setChecked runs. CheckBox.setChecked fires the change callback
	 * synchronously, so dispatchChecked reads false for programmatic changes.
	 */
	private boolean userInitiated = true;

	public CheckItem(Context context, ThemeMetrics themeMetrics, int labelResId) {
		super(context);
		checkBox = new CheckBox(themeMetrics.getContext());
		checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		checkBox.setTextSize(themeMetrics.getTextSize(ThemeMetrics.TextSize.Medium));
		checkBox.setId(labelResId);

		checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> dispatchChecked(buttonView, isChecked));
		super.setId(labelResId);
		super.setView(checkBox);
	}

	@Override
	public void setId(int id) {
		checkBox.setId(id);
		super.setId(id);
	}

	@Override
	public CheckItem getSelf() {
		return this;
	}

	public CheckItem setChecked(boolean isChecked) {
		// An unchanged state produces no callback at all, so listeners never see a redundant
		// event.
		if (checkBox.isChecked() == isChecked)
			return this;
		userInitiated = false;
		checkBox.setChecked(isChecked);
		userInitiated = true;
		return this;
	}

	public CheckItem setListener(CheckChangeListener listener) {
		this.listener = listener;
		return this;
	}

	private void dispatchChecked(CompoundButton button, boolean checked) {
		if (listener != null)
			listener.onCheckChanged(getId(), checked, userInitiated);
	}

	public CheckItem setToggleListener(final ToggleListener toggleListener) {
		// Passing null removes any listener. The adapter drops itemId and userInitiated, so the
		// toggle listener also fires on programmatic changes.
		return setListener(toggleListener == null ? null : (itemId, checked, userInitiated) -> notifyToggle(toggleListener, itemId, checked, userInitiated));
	}

	private static void notifyToggle(ToggleListener toggleListener, int itemId, boolean checked, boolean userInitiated) {
		toggleListener.onToggle(checked);
	}

	public CheckItem setLabelResource(int labelResId) {
		checkBox.setText(labelResId);
		return this;
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}
}
