/*
 * Shows one StatsRowView card per calendar week, newest first, from the week containing `to` back
 * to the week containing `from`. Each card is titled with the week's first and last day and holds
 * min/max/avg over those seven days. populate hides all cards, then reuses or creates them through
 * obtainChild. onMeasure finds the largest visible card and stores that as a common cell size.
 * onLayout places the cards in evenly spaced columns, so it depends on onMeasure running first.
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

import clock.SystemClock;
import com.lordevex.blood.pressure.R;
import app.util.TimeFormat;
import history.FilteredReadings;
import measure.MeasureSpecs;
import bloodpressure.model.TimeOfDayBuckets;

public class StatsWeeklyGrid extends ViewGroup {
    // Note - It might be easier to re-draw the entire cell, including boundaries. Maintain cell size.

    // Text renderer, paint
    private final TextPaint categoryPaint, valuePaint;
    private final int rowPadding, columnPadding;
    private final String minLabel, maxLabel, avgLabel;
    private final String[] summaryLabels;
    /**
     * Set in onMeasure and read in onLayout as the uniform card size.
     */
    private int cellWidth, cellHeight;

    public StatsWeeklyGrid(Context context) {
        super(context);

        // Load styles from the XML
        View fontStylesView = LayoutInflater.from(context).inflate(R.layout.frag_stats_3analytics_fonts, null);

        TextView captionView = (TextView) fontStylesView.findViewById(R.id.frag_stats_3analytics_font_category);
        categoryPaint = new TextPaint(captionView.getPaint());
        categoryPaint.setColor(ContextCompat.getColor(context, R.color.primary_text_color));

        TextView valueView = (TextView) fontStylesView.findViewById(R.id.frag_stats_3analytics_font_value);
        valuePaint = new TextPaint(valueView.getPaint());
        valuePaint.setColor(ContextCompat.getColor(context, R.color.primary_text_color));

        // Note - XML font is loaded from TextView
        rowPadding = captionView.getPaddingTop();
        columnPadding = rowPadding * 2;

        // Take strings from the correct resource
        Resources resources = context.getResources();
        minLabel = resources.getString(R.string.frag_stats_3_min);
        maxLabel = resources.getString(R.string.frag_stats_3_max);
        avgLabel = resources.getString(R.string.frag_stats_3_avg);

        // Prepare descriptions
        summaryLabels = TimeOfDayBuckets.timeOfDayLabels(getContext(), true, true);
    }

    /**
     * Grows the child list on demand and never shrinks it; new cards get the localized labels and
     * padding.
     */
    private StatsRowView obtainChild(int index) {
        while (getChildCount() <= index) {
            StatsRowView cell = new StatsRowView(getContext(), categoryPaint, valuePaint, columnPadding, rowPadding);
            addView(cell);
            cell.setLabels(minLabel, maxLabel, avgLabel);
            cell.setPadding(columnPadding, rowPadding, columnPadding, rowPadding * 2);
        }
        return (StatsRowView) getChildAt(index);
    }

    public enum TimeGrouping {
        DAY, WEEK, Daytime, LocationAndPosition, DayOfWeek
    }

    public void populate(int from, int to, TimeGrouping timeGrouping, FilteredReadings filteredReadings) {
        // Minute values divided by 24 * 60 give day indices, e.g. 10080 gives day 7.
        int fromDay = from / 24 / 60;
        int toDay = to / 24 / 60;

        // Hide all cards
        for (int ii = 0; ii < getChildCount(); ++ii) {
            // Hides cards from an earlier call that covered more weeks; onMeasure and onLayout
            // skip GONE cards.
            getChildAt(ii).setVisibility(GONE);
        }

        int childIndex = 0;
        // Starts at the newest week and steps back 7 * 24 * 60 = 10080 minutes per card. If `to`
        // is three weeks after `from`, four cards are produced.
        int weekStart = SystemClock.startOfWeek(to);
        while (weekStart >= SystemClock.startOfWeek(from)) {
            // Day index of the week start; the card covers days dayStart through dayStart + 6.
            int dayStart = weekStart / 24 / 60;
            // The end date is six days after the start, so the title names the first and last day
            // of the week.
            String date = TimeFormat.formatDayMonth(getContext(), true, false, weekStart) + " - " + TimeFormat.formatDayMonth(getContext(), true, false, weekStart + 6 * 24 * 60);
            StatsRowView cell = obtainChild(childIndex);
            cell.setVisibility(VISIBLE);
            cell.bindStats(date, null, null, null, null, filteredReadings, dayStart, dayStart + 6);

            weekStart -= 7*24*60;


            childIndex += 1;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Supposedly the onMeasure was already called for all children.

        if (getChildCount() == 0) {
            return;
        }

        // Layout the cell size
        int cellWidth = this.cellWidth;
        int cellHeight = this.cellHeight;

        // Layout the cells
        int numberColumns = Math.max(1, getWidth() / cellWidth);
        int columnMargin = (getWidth() - (numberColumns * cellWidth)) / (numberColumns + 1);

        int y = getPaddingTop();

        for (int ii = 0; ii < getChildCount(); ++ii) {
            StatsRowView cell = (StatsRowView) getChildAt(ii);

            if (cell.getVisibility() == GONE) {
                continue;
            }

            // Uses the child index as the grid position. This lines up only because populate shows
            // cards from index 0 on, with no hidden card between visible ones.
            int columnIndex = ii % numberColumns;
            if (columnIndex == 0 && ii > 0) {
                y += cellHeight;
            }
            int x = columnIndex * (cellWidth + columnMargin) + columnMargin;

            cell.layout(x, y, x + cellWidth, y + cellHeight);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpecs.getSize(widthMeasureSpec);

        // Calculate the card size
        int width = 0, height = 0;
        int numberMeasuredCells = 0;
        for (int ii = 0; ii < getChildCount(); ++ii) {
            StatsRowView cell = (StatsRowView) getChildAt(ii);

            if (cell.getVisibility() == GONE) {
                continue;
            }
            numberMeasuredCells += 1;

            // UNSPECIFIED lets each card report the size its content needs.
            cell.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED);

            width = Math.max(width, cell.getMeasuredWidth());
            height = Math.max(height, cell.getMeasuredHeight());
        }
        cellWidth = width;
        cellHeight = height;

        // Edge case
        if (height == 0) {
            // No visible cards, e.g. when `to` falls in a week before `from`'s.
            setMeasuredDimension(0, 0);
            return;
        }

        // Calculate the number of columns
        double numberColumns = availableWidth / (double)width;
        if (numberColumns < 1) {
            numberColumns = 1;
        }
        width = Math.max(availableWidth, width * (int) numberColumns);

        // Calculate the height
        int rows = numberMeasuredCells / (int) numberColumns;
        if (numberMeasuredCells % (int) numberColumns != 0) {
            rows += 1;
        }

        height = height * rows + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

}
