/*
 * Radio button as a form Item. A userInitiated flag separates programmatic setChecked calls from
 * user taps when the change is reported to the listener. The Item's id and the RadioButton's id
 * are kept equal.
 */
package app.forms;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import app.metrics.ThemeMetrics;

public class RadioElement extends Item {
	private RadioListener listener;
	private final RadioButton radio;
	private boolean userInitiated;

	public RadioElement(Context context, ThemeMetrics theme, int id) {
		super(context);
		// The flag defaults to true, so any change not made through setChecked is reported as
		// user-initiated.
		this.userInitiated = true;
		this.radio = new RadioButton(theme.getContext());
		this.radio.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.radio.setTextSize(theme.getTextSize(ThemeMetrics.TextSize.Medium));
		this.radio.setId(id);

		this.radio.setOnCheckedChangeListener(
				(compoundButton, checked) -> RadioElement.this.notifyChecked(compoundButton, checked)
		);

		super.setId(id);
		super.setView(this.radio);
	}

	private void notifyChecked(CompoundButton button, boolean checked) {
		if (this.listener != null) {
			this.listener.onRadioChanged(getId(),
					this,
					checked,
					this.userInitiated);
		}
	}

	@Override
	public void setId(int id) {
		this.radio.setId(id);
		super.setId(id);
	}

	public RadioElement setChecked(boolean check) {
		// An unchanged state returns early, so no callback fires.
		if (this.radio.isChecked() == check) return this;
		// The flag is cleared around the call because the change listener runs synchronously
		// inside setChecked and reports false; it is set back to true afterwards.
		this.userInitiated = false;
		this.radio.setChecked(check);
		this.userInitiated = true;

		return this;
	}

	public interface CheckedListener {
		void onChecked(boolean checked);
	}

	private RadioElement setListenerInternal(RadioListener listener) {
		this.listener = listener;

		return this;
	}

	private static void forwardChecked(CheckedListener listener, int id, RadioElement sender, boolean checked, boolean userInitiated) {
		listener.onChecked(checked);
	}

	/**
	 * Adapts the simple CheckedListener by passing on only the checked state. null clears the
	 * listener.
	 */
	public RadioElement setOnCheckedListener(final RadioElement.CheckedListener listener) {
		setListenerInternal(
				(listener == null) ? null : (id, sender, checked, userInitiated) -> forwardChecked(listener, id, sender, checked, userInitiated)
		);

		return this;
	}

	public RadioElement setLabel(int textId) {
		this.radio.setText(textId);

		return this;
	}

	@Override
	public RadioElement getSelf() {
		return this;
	}

	interface RadioListener {
		void onRadioChanged(int id, RadioElement sender, boolean checked, boolean userInitiated);
	}

}
