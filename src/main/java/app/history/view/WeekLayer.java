package app.history.view;

import android.graphics.Canvas;

/**
 * The week row of the history list. No list sets the WEEK mode, so it has no content.
 */
class WeekLayer
{
	int height;

	WeekLayer( int paddingX, int paddingY )
	{
	}

	public void measure()
	{
	}

	public void draw( Canvas canvas )
	{
	}
}
