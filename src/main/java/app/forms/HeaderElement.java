package app.forms;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import app.metrics.ThemeMetrics;

public class HeaderElement extends Item {
	private final TextView textView;

	public HeaderElement(Context context, ThemeMetrics style) {
		super(context);

		this.textView = new TextView(style.getContext());
		this.textView.setLayoutParams(new ViewGroup.LayoutParams(
				-1,
				-2));

		this.textView.setGravity(1);

		if (!this.textView.isInEditMode()) {
			this.textView.setTextAppearance(android.R.style.TextAppearance_Small);
		}

		this.textView.setTypeface(Typeface.create((String) null, 1));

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
