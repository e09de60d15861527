/*
 * Builds a divider as a plain coloured View. It spans the parent on one axis and has the theme's
 * stroke thickness for the chosen DividerStyle on the other, and that thickness is also recorded
 * as the item's size.
 */
package app.forms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.metrics.ThemeMetrics;

public class DividerElement extends Item {
	public DividerElement(Context context, ThemeMetrics style, DividerStyle dividerStyle, boolean horizontalElseVertical) {
		super(context);

		View view = new View(style.getContext());

		int lineWidth = style.strokeWidthFor(dividerStyle);
		int color = style.colorFor(dividerStyle);

		// true gives a horizontal line that fills the width and is lineWidth tall; false gives a
		// vertical line that fills the height.
		if (horizontalElseVertical) {
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					lineWidth));
		} else {
			view.setLayoutParams(new ViewGroup.LayoutParams(
					lineWidth,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		getAttributes().setSize(lineWidth);

		view.setBackgroundColor(color);

		setView(view);
	}

	public enum DividerStyle {
		SmallGray,
		MediumGray,
		MediumColored,
		ThickColored,
		TransparentMargin,
		TransparentMarginThick
	}

	@Override
	public DividerElement getSelf() {
		return this;
	}
}
