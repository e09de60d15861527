package app.forms;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import app.metrics.ThemeMetrics;

public class RadioElement extends Item {
	private RadioListener listener;
	private final RadioButton radio;
	private boolean suppressCallback;

	public RadioElement(Context context, ThemeMetrics theme, int id) {
		super(context);
		this.suppressCallback = true;
		this.radio = new RadioButton(theme.getContext());
		this.radio.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.radio.setTextSize(theme.getTextSize(ThemeMetrics.TextSize.Medium));
		this.radio.setId(id);

		this.radio.setOnCheckedChangeListener(
				(compoundButton, b) -> RadioElement.this.notifyChecked(compoundButton, b)
		);

		super.setId(id);
		super.setView(this.radio);
	}

	private void notifyChecked(CompoundButton button, boolean checked) {
		if (this.listener != null) {
			this.listener.onRadioChanged(getId(),
					this,
					checked,
					this.suppressCallback);
		}
	}

	@Override
	public void setId(int id) {
		this.radio.setId(id);
		super.setId(id);
	}

	public RadioElement setChecked(boolean check) {
		if (this.radio.isChecked() == check) return this;
		this.suppressCallback = false;
		this.radio.setChecked(check);
		this.suppressCallback = true;

		return this;
	}

	public interface CheckedListener {
		void onChecked(boolean passesCheck);
	}

	private RadioElement setListenerInternal(RadioListener listener) {
		this.listener = listener;

		return this;
	}

	private static void forwardChecked(CheckedListener listener, int id, RadioElement sender, boolean passesCheck, boolean isInitialUiInit) {
		listener.onChecked(passesCheck);
	}

	public RadioElement setOnCheckedListener(final RadioElement.CheckedListener listener) {
		setListenerInternal(
				(listener == null) ? null : (id, sender, passesCheck, isInitialUiInit) -> forwardChecked(listener, id, sender, passesCheck, isInitialUiInit)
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
		void onRadioChanged(int id, RadioElement sender, boolean passesCheck, boolean suppressCallback);
	}

}
