/*
 * Draws the header row for one day in the history list. bind formats the day's date into two
 * aligned columns, appends the weekday name, and styles the text bold. measure places the text
 * once and caches the resulting coordinates. draw paints the text and a one-pixel separator along
 * the top edge.
 */
package app.history.view;

import android.content.Context;
import android.graphics.Canvas;

import androidx.core.content.ContextCompat;

import app.util.TimeFormat;

import com.lordevex.blood.pressure.R;

import drawing.ColumnText;
import drawing.SimpleText;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class DayLabelLayer
{
	/**
	 * Shared by every instance and by isSameYear, so it is not safe to use from several threads at
	 * once. Each use sets its time immediately before reading it.
	 */
	private static final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	private final int originX;
	private final int originY;
	/**
	 * Once set, it stays set, so later binds reuse the position from the first measure.
	 */
	private boolean measured;

	/**
	 * Read by EntryItemView as the row height, so a day row ends at its text baseline.
	 */
	int textY;
	int textX;

	private final ColumnText textLayout = new ColumnText();

	DayLabelLayer( int originX, int originY )
	{
		this.originX = originX;
		this.originY = originY;
	}

	static boolean isSameYear( int timecode )
	{
		// A timecode counts minutes since the epoch. The long literal makes the multiplication
		// 64-bit, which avoids int overflow. The year is taken in UTC, but it is compared against
		// the current year in the default time zone.
		utcCalendar.setTimeInMillis(timecode * 60000L);
		return utcCalendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	public void draw( Canvas canvas )
	{
		textLayout.draw(canvas);
		canvas.drawRect( 0.0f, 0.0f, canvas.getWidth(), 1.0f, EntryLayer.separatorPaint );
	}

	public void bind( Context context, int timecode, float textSize )
	{
		// The weekday is read before isSameYear resets the shared calendar. Both set the same
		// instant, so the order does not change the result.
		utcCalendar.setTimeInMillis(timecode * 60L * 1000L);
		String weekdayLabel = utcCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

		// The split limit of 2 keeps everything after the first space in one column. The formatted
		// date must contain a space, or dateString[1] throws.
		String[] dateString = TimeFormat.formatDayMonth(context, false, !isSameYear(timecode), timecode)
											.split(" ", 2);
		dateString[1] += " - " + weekdayLabel;

		textLayout.setColumns(originX, originY,
												dateString[0],
												" ",
												dateString[1],
												SimpleText.measureText("00", textSize),
												SimpleText.measureText(" ", textSize),
												SimpleText.measureLongest(TimeFormat.getMonthNames(context,false), textSize),
												0,
												textSize);

		textLayout.setBold(true);
		int textColor = ContextCompat.getColor(context, R.color.primary_text_color);
		textLayout.withColor(textColor);
	}

	public void measure()
	{
		if( !measured ) {
			measured = true;
			textLayout.moveTo(originX, originY);
			textX = (int) (textLayout.right + originX);
			textY = (int) (textLayout.getBaseline() + originY);
		}
	}
}
