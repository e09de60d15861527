/*
 * Single-line text item. A TextView is styled from the theme (medium text size, equal padding on
 * every side, start gravity, ellipsis at the end) and exposed through chainable setters.
 */
package app.forms;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.metrics.ThemeMetrics;

public class TextElement extends Item {
	private final TextView textView;

	/**
	 * Package-private, so only code in app.forms can create it.
	 */
	TextElement(Context context, ThemeMetrics theme, int id) {
		super(context);

		setId(id);

		this.textView = new TextView(theme.getContext());
		this.textView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.textView.setGravity(Gravity.START);
		this.textView.setEllipsize(TextUtils.TruncateAt.END);
		this.textView.setSingleLine(true);
		this.textView.setTextSize(theme.getTextSize(ThemeMetrics.TextSize.Medium));
		// Dropping font padding keeps the height to the text plus the theme padding.
		this.textView.setIncludeFontPadding(false);

		this.textView.setPadding(theme.getPadding(),
				theme.getPadding(),
				theme.getPadding(),
				theme.getPadding());

		super.setView(this.textView);
	}

	public TextElement setGravity(int gravity) {
		this.textView.setGravity(gravity);
		return getSelf();
	}

	@Override
	public TextElement getSelf() {
		return this;
	}

	public TextElement setTextColor(int textColor) {
		this.textView.setTextColor(textColor);

		return this;
	}

	public TextElement setText(CharSequence text) {
		this.textView.setText(text);
		return this;
	}
}
