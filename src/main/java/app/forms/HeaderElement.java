/*
 * Form header: a full-width, bold, horizontally centred TextView whose text is set through
 * chainable setters.
 */
package app.forms;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.metrics.ThemeMetrics;

public class HeaderElement extends Item {
	private final TextView textView;

	public HeaderElement(Context context, ThemeMetrics style) {
		super(context);

		this.textView = new TextView(style.getContext());
		this.textView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.textView.setGravity(Gravity.CENTER_HORIZONTAL);

		// The framework text appearance is skipped in the layout editor preview.
		if (!this.textView.isInEditMode()) {
			this.textView.setTextAppearance(android.R.style.TextAppearance_Small);
		}

		// A null family name gives the default font in bold.
		this.textView.setTypeface(Typeface.create((String) null, Typeface.BOLD));

		super.setView(this.textView);
	}

	@Override
	public HeaderElement getSelf() {
		return this;
	}

	public HeaderElement setTextResource(int textId) {
		this.textView.setText(textId);

		return this;
	}

	public HeaderElement setText(CharSequence text) {
		this.textView.setText(text);

		return this;
	}
}
