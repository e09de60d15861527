/*
 * Lays out one StatsRowView per calendar day of a range, in a grid of equal cells with as many
 * columns as fit the width. bindRange hides all children, then reuses or creates one child per day
 * and binds it. The oldest day gets child index 0 and so is placed first. onMeasure sizes every
 * cell to the widest and tallest visible child and caches those sizes for onLayout. Paints and
 * padding come from a template layout inflated in the constructor.
 */
package app.stats.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordevex.blood.pressure.R;

import app.util.TimeFormat;
import history.FilteredReadings;
import clock.SystemClock;
import measure.MeasureSpecs;

public class RangeStatsView extends ViewGroup {

	/**
	 * Set by onMeasure and read by onLayout; zero means no visible child was measured.
	 */
	private int columnWidth, rowHeight;
	private final int paddingHorizontal, paddingVertical;
	private final TextPaint categoryPaint, valuePaint;
	private final String minLabel, maxLabel, avgLabel;

	public RangeStatsView(final Context context) {
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View templateView = inflater.inflate(R.layout.frag_stats_3analytics_fonts, null);
		{
			TextView templateTextView = (TextView) templateView.findViewById(R.id.frag_stats_3analytics_font_category);
			categoryPaint = new TextPaint(templateTextView.getPaint());
			categoryPaint.setColor(ContextCompat.getColor(context, R.color.primary_text_color));
			paddingVertical = templateTextView.getPaddingTop();
			// Horizontal padding is twice the template's top padding.
			paddingHorizontal = paddingVertical * 2;

			templateTextView = (TextView) templateView.findViewById(R.id.frag_stats_3analytics_font_value);
			valuePaint = new TextPaint(templateTextView.getPaint());
			valuePaint.setColor(ContextCompat.getColor(context, R.color.primary_text_color));
		}
		final Resources resources = context.getResources();
		minLabel = resources.getString(R.string.frag_stats_3_min);
		maxLabel = resources.getString(R.string.frag_stats_3_max);
		avgLabel = resources.getString(R.string.frag_stats_3_avg);
	}

	/**
	 * Creates children up to index, so the child count only grows; children left over from a
	 * longer earlier range stay GONE.
	 */
	private StatsRowView obtainChild(int index) {
		while (getChildCount() <= index) {
			addView(new StatsRowView(getContext(), categoryPaint, valuePaint, paddingHorizontal, paddingVertical));
			final StatsRowView child = (StatsRowView) getChildAt(getChildCount() - 1);
			child.setLabels(minLabel, maxLabel, avgLabel);
			child.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical * 2);
		}
		return (StatsRowView) getChildAt(index);
	}

	public void bindRange(int minTimecode, int maxTimecode, final FilteredReadings summaries) {
		// Timecodes are in minutes, so dividing by 1440 gives a day number; for example, 4320
		// gives day 3.
		final int minDate = minTimecode / 24 / 60, maxDate = maxTimecode / 24 / 60;
		int row = 0;

		for (row = 0; row < getChildCount(); ++row) {
			getChildAt(row).setVisibility(GONE);
		}

		// Runs newest first, but the index row - minDate puts the newest day last. The first call
		// creates all children at once.
		for (row = maxDate; row >= minDate; --row) {

			final int timecodeMinutes = row * 24 * 60;
			final String category = TimeFormat.formatDayMonth(getContext(), true, false, timecodeMinutes)
				+ " (" + SystemClock.format(SystemClock.dayOfWeekOf(timecodeMinutes), true) + ")";
			final StatsRowView rowView = obtainChild(row - minDate);
			rowView.setVisibility(VISIBLE);
			// The same day is passed as both range bounds.
			rowView.bindStats(category, null, null, null, null, summaries, row, row);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Skips layout until a measure pass found a visible child, which also avoids dividing by
		// zero below.
		if (columnWidth == 0) {
			return;
		}

		final int columnSize = columnWidth, rowSize = rowHeight;
		// Leftover width is split into columns + 1 equal gaps. For example, width 1000 and cell
		// 300 give 3 columns, gap (1000 - 900) / 4 = 25, and x positions 25, 350, 675.
		final int columns = Math.max(1, getWidth() / columnSize);
		final int horizontalSpace = (getWidth() - (columnSize * columns)) / (columns + 1);

		int curY = getPaddingTop();
		for(int i = 0; i < getChildCount(); ++i) {
			final StatsRowView row = (StatsRowView) getChildAt(i);
			if(row.getVisibility() == GONE) {
				continue;
			}
			// Uses the child index for the column; bindRange keeps the visible children at the
			// lowest indices.
			final int rowIndex = i % columns;
			if(rowIndex == 0 && i > 0) {
				curY+=rowSize;
			}
			final int curX = (columnSize + horizontalSpace) * rowIndex + horizontalSpace;

			row.layout(curX, curY, curX + columnSize, curY + rowSize);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int totalWidth = MeasureSpecs.getSize(widthMeasureSpec);
		int columnSize = 0, rowSize = 0, totalRows = 0;
		for (int i = 0; i < getChildCount(); ++i) {
			final StatsRowView row = (StatsRowView) getChildAt(i);
			if(row.getVisibility() == GONE) {
				continue;
			} else {
				totalRows++;
			}
			// Measured unconstrained so each child reports its natural size.
			row.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);

			columnSize = Math.max(columnSize, row.getMeasuredWidth());
			rowSize = Math.max(rowSize, row.getMeasuredHeight());
		}

		columnWidth = columnSize;
		rowHeight = rowSize;

		if(rowSize == 0) {
			setMeasuredDimension(0, 0);
			return;
		}

		// Same column count as onLayout; the width is widened to at least one full cell when the
		// spec is narrower.
		final int columns = (int) Math.max(1.0, totalWidth / (double) columnSize);
		final int width = Math.max(totalWidth, columnSize * columns);

		// Ceiling division; for example, 7 cells in 3 columns need 3 rows.
		final int extraRow = totalRows % columns == 0 ? 0 : 1;
		final int rows = totalRows / columns + extraRow;
		final int height = rowSize * rows + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, height);
	}
}
