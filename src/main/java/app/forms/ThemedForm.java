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

	public ThemedForm(Context context, ThemeMetrics theme, boolean isParent)
	{
		this(context, theme, ListLayout.Orientation.Vertical, isParent);
	}

	public ThemedForm(Context context, ThemeMetrics theme, ListLayout.Orientation orientation, boolean sizeToFill)
	{
		this(context, theme, orientation, sizeToFill, null);
	}

	public ThemedForm(Context context, ThemeMetrics theme, ListLayout.Orientation orientation, boolean sizeToFill, DividerElement.DividerStyle listPadding)
	{
		super(context, theme, orientation, sizeToFill, listPadding);
		setStyle(theme);

		if (context == null)
			throw new RuntimeException("null context");

		this.theme = (theme == null) ? ThemeMetrics.create(context) : theme;
	}

	@Override
	public ThemeMetrics getStyle()
	{
		return this.theme;
	}
}
