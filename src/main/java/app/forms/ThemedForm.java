/*
 * A form list layout that stores its own theme. The constructor chain fills in defaults: a theme
 * made from the context, scrollable, vertical, and no separator style.
 */
package app.forms;

import android.content.Context;

import app.metrics.ThemeMetrics;

public class ThemedForm extends ListLayout
{
	private final ThemeMetrics theme;

	public ThemedForm(Context context)
	{
		this(context, ThemeMetrics.create(context));
	}

	private ThemedForm(Context context, ThemeMetrics theme)
	{
		this(context, theme, true);
	}

	public ThemedForm(Context context, ThemeMetrics theme, boolean scrollable)
	{
		this(context, theme, ListLayout.Orientation.Vertical, scrollable);
	}

	public ThemedForm(Context context, ThemeMetrics theme, ListLayout.Orientation orientation, boolean scrollable)
	{
		this(context, theme, orientation, scrollable, null);
	}

	public ThemedForm(Context context, ThemeMetrics theme, ListLayout.Orientation orientation, boolean scrollable, DividerElement.DividerStyle separatorStyle)
	{
		super(context, theme, orientation, scrollable, separatorStyle);
		setStyle(theme);

		// This check runs only after the superclass constructor has already received the context.
		if (context == null)
			throw new RuntimeException("null context");

		// A null theme is replaced by one created from the context. getStyle returns this field.
		this.theme = (theme == null) ? ThemeMetrics.create(context) : theme;
	}

	@Override
	public ThemeMetrics getStyle()
	{
		return this.theme;
	}
}
