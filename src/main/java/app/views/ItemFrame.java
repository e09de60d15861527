package app.views;

import android.widget.LinearLayout;

import app.metrics.ThemeMetrics;

/** The frame of a text item: its label above its value view. */
public class ItemFrame extends LinearLayout {

	public ItemFrame(ThemeMetrics style) {
		super(style.getContext());
		setOrientation(VERTICAL);
		int padding = style.getPadding();
		// The same theme padding on all four sides.
		setPadding(padding, padding, padding, padding);
	}
}
