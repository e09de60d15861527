/*
 * Wraps a three-state check box as a form item, and each setter returns this so calls can be
 * chained.
 */
package app.forms;

import android.content.Context;
import android.view.ViewGroup;

import app.metrics.ThemeMetrics;
import com.lordevex.lib.forms.customviews.ThreeStateCheckBox;

/** A single item with three states (off, on one, on two). Will be shown as a ThreeStateCheckBox. */
public class ToggleElement extends Item {

	private final ThreeStateCheckBox checkBox;

	public ToggleElement(Context context, ThemeMetrics themeMetrics, int labelResId) {
		super(context);
		// The box is built on the theme metrics' context, not on the context passed in.
		checkBox = new ThreeStateCheckBox(themeMetrics.getContext());
		checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		checkBox.setTextSize(themeMetrics.getTextSize(ThemeMetrics.TextSize.Medium));
		// The label resource id also becomes the view id, so the toggle can be found by its label.
		// The text itself is set only by setLabelResource.
		checkBox.setId(labelResId);
		super.setView(checkBox);
	}

	@Override
	public ToggleElement getSelf() {
		return this;
	}

	public ToggleElement setLabelResource(int labelResId) {
		checkBox.setText(labelResId);
		return this;
	}

	/**
	 * This forwards to the box, which may notify the listener set through setStateListener.
	 */
	public ToggleElement setState(ThreeStateCheckBox.State state) {
		checkBox.setState(state);
		return this;
	}

	public ToggleElement setStateListener(ThreeStateCheckBox.StateListener listener) {
		checkBox.setOnStateChangedListener(listener);
		return this;
	}

	public ThreeStateCheckBox.State getState() {
		return checkBox.getState();
	}
}
