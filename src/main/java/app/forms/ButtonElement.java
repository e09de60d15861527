package app.forms;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import app.metrics.ThemeMetrics;

public class ButtonElement extends Item {

	private final ButtonView buttonView;

	public ButtonElement(Context context, ThemeMetrics style, int id) {
		super(context);
		setId(id);
		this.buttonView = new ButtonView(context, style);
		super.setView(this.buttonView);
	}

	@Override
	public ButtonElement getSelf() {
		return this;
	}

	private ButtonElement applyText(String text) {
		this.buttonView.setTitle(text);
		return getSelf();
	}

	private ButtonElement applyTextResource(int textResourceId) {
		return applyText(this.buttonView.getContext().getString(textResourceId));
	}

	public ButtonElement setTextResource(int textResourceId) {
		applyTextResource(textResourceId);
		return this;
	}

	public ButtonElement setTextValue(String text) {
		applyText(text);
		return this;
	}

	public ButtonElement setTextFromResource(int textResourceId) {

		return setText(this.buttonView.getContext().getString(textResourceId));
	}

	public ButtonElement reset() {
		this.buttonView.invalidateLayout();
		return getSelf();
	}

	public ButtonElement setText(String text) {
		this.buttonView.setSubtitle(text);
		return this;
	}

	public void setBackground(GradientDrawable background) {
		this.buttonView.setIcon(background);
	}

	public ButtonElement setEnabledFlag(boolean enabled) {
		this.buttonView.setEnabled(enabled);
		return getSelf();
	}
}
