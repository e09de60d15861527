package app.forms;

import android.content.Context;

import app.metrics.ThemeMetrics;

/** A menu tile: a label with an icon beside it. */
public class ActionButton extends ActionRow {

	public enum ActionSide {
		LEFT,
		RIGHT
	}

	public ActionButton(Context context, ThemeMetrics style) {
		super(context, new TextElement(context, style, -1));
	}

	/**
	 * Chainable; expects the content to be the TextElement made in the constructor.
	 */
	public ActionButton setTitle(String title) {
		((TextElement) getContent()).setText(title);
		return this;
	}

	public ActionButton setLabel(int labelResId) {
		return setTitle(getContext().getString(labelResId));
	}

	/** The id this button was added with. */
	public int getActionCode() {
		return getId();
	}

	@Override
	public ActionButton getSelf() {
		return this;
	}
}
