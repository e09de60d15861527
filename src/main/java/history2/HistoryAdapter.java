/*
 * Builds a flat list of rows from the current profiles' readings, optionally narrowed by the stats
 * filter, for a list with fast-scroll sections. refresh clears all state and walks the readings in
 * reverse. For each reading, addReading inserts a day row when the day changes and opens a month
 * section when the month text changes. Each row records its section index, and sectionPositions
 * maps a section back to the row that opened it, so the SectionIndexer methods are plain lookups
 * with clamping.
 */
package history2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import app.history.view.ChartSettings;
import app.history.view.EntryItemView;
import app.profile.Profile;
import app.util.TimeFormat;
import bloodpressure.model.ReadingFilter;
import history.FilteredReadings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The readings of the shown profiles, newest first, each day headed by a day row.
 * Sections of the fast scroll are months.
 */
public class HistoryAdapter extends BaseAdapter implements SectionIndexer
{
	/**
	 * A list row: a day row has no entry and collects that day's readings; a reading row has an
	 * entry and no day list.
	 */
	private static class Row
	{
		/**
		 * Start of the day for a day row, the reading's own time for a reading row; both are in
		 * minutes, since addReading multiplies by 60000 to get milliseconds.
		 */
		final int timecode;
		final BloodPressureMeasurement entry;
		final List dayEntries;
		final int section;

		Row(int timecode, BloodPressureMeasurement entry, List dayEntries, int section)
		{
			this.timecode = timecode;
			this.entry = entry;
			this.dayEntries = dayEntries;
			this.section = section;
		}
	}

	private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
	private final ChartSettings chartSettings;
	private final StatsSettings statsSettings;
	private final List<Row> rows = new ArrayList<>();
	private final List<String> sections = new ArrayList<>();
	private final List<Integer> sectionPositions = new ArrayList<>();
	/**
	 * The last day row added; refresh resets it so that the first reading always opens a new day
	 * row.
	 */
	private Row dayRow;

	public HistoryAdapter(ChartSettings chartSettings, StatsSettings statsSettings)
	{
		this.chartSettings = chartSettings;
		this.statsSettings = statsSettings;
		// Month names are formatted in UTC.
		monthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public void refresh()
	{
		rows.clear();
		sections.clear();
		sectionPositions.clear();
		dayRow = null;
		FilteredReadings readings = App.getDataProvider().query(Profile.getCurrentIds(), null);
		ReadingFilter filter = statsSettings.getActiveFilterIfEnabled();
		if (filter != null)
			readings = readings.withFilter(filter::matches);
		// Example: readings A and B on one day and C on the day before, in the same month, give
		// rows [day, A, B, day, C], one section and sectionPositions [0].
		readings.forEachReversed(reading -> addReading(reading));
		notifyDataSetChanged();
	}

	private void addReading(BloodPressureMeasurement reading)
	{
		int day = TimeFormat.dayStart(reading.timecode);
		if (dayRow == null || dayRow.timecode != day)
		{
			String month = monthFormat.format(new Date(reading.timecode * 60000L));
			// Only the last section is compared, so a month reappearing later in the walk opens a
			// new section.
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(month))
			{
				sections.add(month);
				sectionPositions.add(rows.size());
			}
			dayRow = new Row(day, null, new ArrayList(), sections.size() - 1);
			rows.add(dayRow);
		}
		dayRow.dayEntries.add(reading);
		rows.add(new Row(reading.timecode, reading, null, dayRow.section));
	}

	/** The timecode shown at a list position, for the title. */
	public int headerTimecode(int listPosition)
	{
		if (rows.isEmpty())
			return BloodPressureMeasurement.currentTimeInMinutes();
		// A position past the end uses the last row; with no rows the current time in minutes is
		// returned.
		return rows.get(Math.min(listPosition, rows.size() - 1)).timecode;
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rows.get(position).entry;
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		EntryItemView view = convertView instanceof EntryItemView
				? (EntryItemView) convertView
				: new EntryItemView(parent.getContext());
		view.setSettings(chartSettings);
		Row row = rows.get(position);
		// A null entry marks a day row.
		if (row.entry == null)
			view.bindDay(row.timecode, row.dayEntries);
		else
			view.bindEntry(row.entry, true); // false would fade the row
		return view;
	}

	@Override
	public Object[] getSections()
	{
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		if (sectionPositions.isEmpty())
			return 0;
		// An index beyond the last section maps to the last section's first row; with no sections
		// it gives 0.
		return sectionPositions.get(Math.min(sectionIndex, sectionPositions.size() - 1));
	}

	@Override
	public int getSectionForPosition(int position)
	{
		if (rows.isEmpty())
			return 0;
		return rows.get(Math.min(position, rows.size() - 1)).section;
	}
}
