/*
 * Exposes a ButtonView as a form Item with chainable setters, each of which forwards to the view
 * and returns this element.
 */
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

	private ButtonElement applyTitle(String text) {
		this.buttonView.setTitle(text);
		return getSelf();
	}

	private ButtonElement applyTitleResource(int textResourceId) {
		// The string resource is resolved through the button view's context.
		return applyTitle(this.buttonView.getContext().getString(textResourceId));
	}

	public ButtonElement setTitleResource(int textResourceId) {
		applyTitleResource(textResourceId);
		return this;
	}

	public ButtonElement setTitle(String text) {
		applyTitle(text);
		return this;
	}

	public ButtonElement setSubtitleResource(int textResourceId) {

		return setSubtitle(this.buttonView.getContext().getString(textResourceId));
	}

	public ButtonElement reset() {
		// Sets the view's needsLayout flag. On a later measure this lets the subtitle be built as
		// a wrapped multi-line layout, but only if that layout is not already valid.
		this.buttonView.invalidateLayout();
		return getSelf();
	}

	public ButtonElement setSubtitle(String text) {
		this.buttonView.setSubtitle(text);
		return this;
	}

	public void setBackground(GradientDrawable background) {
		// The drawable becomes the icon painted behind the title line, not the view's background.
		this.buttonView.setIcon(background);
	}

	public ButtonElement setEnabledFlag(boolean enabled) {
		this.buttonView.setEnabled(enabled);
		return getSelf();
	}
}
