/*
 * Builds a blood pressure report as a PDF. generate first tallies the readings per category,
 * weekday and time-of-day bucket. It then draws, on one shared PdfPageWriter, a header, a category
 * table with an optional pie chart, a distribution table, a line chart, a grid and histogram pair,
 * and the readings table. Each section starts at the writer's cursor and leaves it below what it
 * drew, so the order of calls fixes the layout. A two-line footer is added when room remains, then
 * the file is saved. The static text blocks are shared, so each use positions them again before
 * drawing.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.StatsGraphView;
import com.lordevex.blood.pressure.features.stats.settings.ChartFieldSettings;

import axis.TimeAxisRenderer;
import bloodpressure.model.BloodPressureCategory;
import bloodpressure.model.TimeOfDayBuckets;
import app.chart2.ChartRenderer;
import app.chart2.DialPainter;
import app.charts.ChartPagerAdapter;
import dates.DateSpan;
import graph.ChartAxis;
import graph.GraphRenderer;
import graph.ValueLegend;
import app.grid.ChartGrid;
import app.grid.StatsChartRenderer;
import history.FilteredReadings;
import app.profile.Profile;
import app.util.TimeFormat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public abstract class PdfReport {

    private static final TextWriter titleBlock = new TextWriter(15, false);
    private static final TextWriter subtitleBlock = new TextWriter(11, false);
    private static final TextWriter footerBlock = new TextWriter(8, false);

    /**
     * Every category gets a tally, even an empty one, so later map lookups never return null;
     * readings without an overall classification are not counted.
     */
    private static EnumMap<BloodPressureCategory, PressureTally> countByCategory(FilteredReadings filteredReadings) {
        EnumMap<BloodPressureCategory, PressureTally> results = new EnumMap<>(BloodPressureCategory.class);
        for (BloodPressureCategory category : BloodPressureCategory.values()) {
            results.put(category, new PressureTally());
        }
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        for (BloodPressureMeasurement entity : filteredReadings) {
            BloodPressureCategory category = entity.getOverallClassification();
            if (category != null) {
                // Calendar.DAY_OF_WEEK yields 1 (Sunday) to 7 (Saturday), and the tally stores it
                // modulo 7, so Saturday lands at index 0.
                calendar.setTimeInMillis(entity.timecode * 60L * 1000L);
                results.get(category).record(
                        calendar.get(Calendar.DAY_OF_WEEK),
                        TimeOfDayBuckets.bucketOf(entity.timecode));
            }
        }
        return results;
    }


    public static void generate(
            File file, Context context, FilteredReadings filteredReadings, Resources resources,
            PdfReportConfig config, DateSpan span,
            boolean useMinimalDate) throws IOException {

        final EnumMap<BloodPressureCategory, PressureTally> categoricalStats =
                countByCategory(filteredReadings);

        // The first page is already open here, with the cursor at the top margin.
        PdfPageWriter pdfWriter = new PdfPageWriter();

        Log.i("PDF", "Writing Header");

        drawHeader(pdfWriter, context, resources, config,
                Profile.getCurrent().getName(),
                Profile.getCurrent().getBirthday(),
                span, useMinimalDate);

        Log.i("PDF", "Writing Categories");
        drawCategoryTable(pdfWriter, context, categoricalStats);

        Log.i("PDF", "Writing DailyDistribution");
        drawDailyDistribution(context, pdfWriter, categoricalStats);

        Log.i("PDF", "Writing LinearChart");
        drawLinearChart(pdfWriter, context, filteredReadings, span);

        Log.i("PDF", "Writing histogram and distribution");
        drawStatsCharts(pdfWriter, context, filteredReadings);


        Log.i("PDF", "Writing PressureEntriesTable");

        // Leaves a 5-point gap above the readings table.
        pdfWriter.advanceCursor(5);

        PdfTableWriter tableWriter = new PdfTableWriter(pdfWriter, resources);
        tableWriter.writeReport(context, filteredReadings, config);

        // The footer is drawn only when more than 72 points remain. Its baseline starts at the
        // bottom limit and moves up two lines, so the second line ends one line above that limit.
        if (pdfWriter.getRemainingHeight() > 72) {
            pdfWriter.setCursorY(pdfWriter.getBottomLimit());
            int startPageRowY = pdfWriter.getBottomLimit();
            subtitleBlock.setOriginX(pdfWriter.getMargin()).setBaselineY(startPageRowY);
            subtitleBlock.previousLine().previousLine();
            String filledTemplate = String.format(
                    context.getString(R.string.pdf_document_footer__generated_with_app_name),
                    context.getString(R.string.app_name));
            subtitleBlock.draw(pdfWriter.getCanvas(), filledTemplate);
            subtitleBlock.nextLine().draw(
                    pdfWriter.getCanvas(),
                    context.getString(R.string.pdf_document_footer__link_to_app));
        }

        Log.i("PDF", "Finishing - saving to " + file);
        pdfWriter.save(file);
    }

    private static void drawCategoryTable(PdfPageWriter pdfWriter, Context context, EnumMap<BloodPressureCategory, PressureTally> categoricalStats) {
        Canvas canvas = pdfWriter.getCanvas();

        // Totals all tallies and counts the categories that have at least one reading; the second
        // number decides whether the pie chart is drawn.
        int total = 0;
        int usedCategories = 0;
        for (PressureTally stats : categoricalStats.values()) {
            total += stats.count;
            usedCategories += (stats.count != 0) ? 1 : 0;
        }
        // With no readings the total becomes 1; every count is then 0, so each percentage cell
        // shows "-".
        if (total == 0)
            total = 1;
        final int top = pdfWriter.getCursorY() + 5;
        // The table has five columns, indexed 0 to 4 below, ending at x 430; the pie chart sits to
        // their right at x 460.
        PdfTable table = new PdfTable(canvas, top, pdfWriter.getMargin(), 166, 232, 298, 354, 430);
        PdfTable.BorderStyle border = PdfTable.BorderStyle.THIN;
        // The first header row puts one heading over the systolic and diastolic range columns, 1
        // and 2.
        table.setLeftBorder(1, border).setRightBorder(2, border);
        table.drawHorizontalLine(1, 2).setCursor(1);
        table.spanCenteredText(2, context.getString(R.string.bppdf_blood_pressure_range_column_header__short))
                .nextRow();
        table.setLeftBorder(0, border).setLeftBorder(1, border).setLeftBorder(2, border)
                .setLeftBorder(3, border).setLeftBorder(4, border).setRightBorder(4, border);
        table.drawFullLine()
                .spanCenteredText(1, context.getString(R.string.bppdf_blood_pressure_category_column_header__short))
                .addCenteredText(context.getString(R.string.app_bp_sys))
                .addCenteredText(context.getString(R.string.app_bp_dia))
                .spanCenteredText(1, context.getString(R.string.bppdf_number_of_records_in_category__short))
                .spanCenteredText(1, context.getString(R.string.bppdf_percentage_of_all_records_that_is_in_category__short))
                .nextRow();
        int firstRow = table.getTop();
        int lastRow = 0;
        for (BloodPressureCategory category : BloodPressureCategory.values()) {
            PressureTally categoricalStat = categoricalStats.get(category);
            // lastRow ends as the top of the last category row, so the pie's side is the distance
            // from the first category row to the last.
            lastRow = table.getTop();
            table.drawFullLine()
                    .addTextWithDot(category.getFullName(), category.getColor())
                    .addCenteredText(Profile.getCurrent().formatLimitRange(category.ordinal(), true))
                    .addCenteredText(Profile.getCurrent().formatLimitRange(category.ordinal(), false))
                    .addRightText(Integer.toString(categoricalStat.count))
                    .addRightText(formatPercentOneDecimal(categoricalStat.count, total))
                    .nextRow();
        }
        table.drawFullLine();
        footerBlock.setOriginX(pdfWriter.getMargin()).setBaselineY(table.getTop())
                .nextLine()
                .draw(canvas, context.getString(R.string.pdf_consult_health_provider));
        // The next section starts below the disclaimer line.
        pdfWriter.setCursorY(footerBlock.getBaselineY());

        // Pie chart is only drawn when more than one category has records
        if (usedCategories > 1) {
            // The pie is a square whose side is that distance, e.g. 60 by 60 points when the rows
            // are 12 points apart and the last starts 60 points below the first.
            int tableSize = (lastRow - firstRow);
            int left = 460;
            int right = left + tableSize;
            int bottom = firstRow + tableSize;
            PieChart pie = new PieChart();
            for (BloodPressureCategory category : BloodPressureCategory.values()) {
                PressureTally stats = categoricalStats.get(category);
                // Every category adds a slice in enum order, including empty ones.
                pie.addSlice(stats.count, category.getColor());
            }
            pie.draw(canvas, left, firstRow, right, bottom);
        }
    }

    private static void drawDailyDistribution(Context context, PdfPageWriter pdfWriter, EnumMap<BloodPressureCategory, PressureTally> categoricalStats) {
        Canvas canvas = pdfWriter.getCanvas();

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // One 90-point label column after the margin, then 11 equal columns up to the split x: 7
        // for weekdays (1 to 7) and 4 for time-of-day buckets (8 to 11).
        PdfTable.ColumnBuilder columns = new PdfTable.ColumnBuilder(pdfWriter.getMargin()).add(90).addEvenly(pdfWriter.getSplitX(), 11);

        int top = pdfWriter.getCursorY() + 5;
        PdfTable table = new PdfTable(canvas, top, columns.toArray());
        // An empty row spaces this table from the section above.
        table.spanLeftText(6, "").nextRow();
        PdfTable.BorderStyle border = PdfTable.BorderStyle.THIN;
        table.setLeftBorder(1, border).setLeftBorder(8, border).setRightBorder(11, border);
        table.drawHorizontalLine(1, 11);
        table.spanCenteredText(1, "").spanCenteredText(7, context.getString(R.string.fstats_summary_header_DayOfWeek)).spanCenteredText(4, context.getString(R.string.fstats_summary_header_TimeOfDay))
                .nextRow();
        table.setAllBorders(border);

        // Starts the day headers at the default locale's first day of the week and steps one day
        // per column.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        table.drawFullLine().spanCenteredText(1, "");
        for (int day = 0; day < 7; day++) {
            table.addCenteredText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        for (String timeOfDayHour : TimeOfDayBuckets.timeOfDayLabels(context, true, false)) {
            table.addCenteredText(timeOfDayHour);
        }
        table.nextRow();

        for (BloodPressureCategory category : BloodPressureCategory.values()) {
            PressureTally stats = categoricalStats.get(category);
            // Hypotension and hypertensive crisis rows are left out when empty; other categories
            // always get a row.
            if (stats.count == 0 && (category == BloodPressureCategory.HYPOTENTION || category == BloodPressureCategory.HYPERTENSIVE_CRISIS))
                continue;
            table.drawFullLine()
                    .addTextIfPresent(category.getFullName());
            for (int day = 0; day < 7; day++) {
                // Maps the header column to a tally index. With Monday (2) as first day, column 0
                // gives 2, column 5 gives 7 % 7 = 0 (Saturday) and column 6 gives 1 (Sunday),
                // matching the modulo-7 storage.
                final int dayOfWeek = (calendar.getFirstDayOfWeek() + day) % 7;
                // Each cell is the category's share of that column's readings across all
                // categories. For example, 1 of 4 Monday readings draws a 0.25 bar and shows
                // "25%"; a column with no readings gets no bar and shows "-".
                int sum = PressureTally.sumWeekdayCounts(dayOfWeek, categoricalStats);
                int catSum = stats.weekdayCounts[dayOfWeek];
                if (sum > 0 && catSum > 0)
                    table.drawBar((float) catSum / sum, category.getColor());
                table.addRightText(formatPercent(stats.weekdayCounts[dayOfWeek], sum));
            }
            // Four time-of-day buckets, computed the same way as the weekdays.
            for (int timeOfDay = 0; timeOfDay < 4; timeOfDay++) {
                int sum = PressureTally.sumBucketCounts(timeOfDay, categoricalStats);
                int catSum = stats.bucketCounts[timeOfDay];
                if (sum > 0 && catSum > 0)
                    table.drawBar((float) catSum / sum, category.getColor());
                table.addRightText(formatPercent(stats.bucketCounts[timeOfDay], sum));
            }
            table.nextRow();
        }
        table.drawFullLine();
        pdfWriter.setCursorY(table.getTop());
    }

    private static void drawHeader(
            PdfPageWriter pdfWriter, Context context, Resources resources, PdfReportConfig config,
            String profileName, Integer targetValue,
            DateSpan span, boolean useMinimalDate) {

        Canvas canvas = pdfWriter.getCanvas();

        // The cursor starts at the margin, 23, and moves to 80, just below the 57-point logo
        // square.
        pdfWriter.advanceCursor(57);

        // Logo drawable, etc
        final int margin = pdfWriter.getMargin();
        final int logoSide = 57;
        // The logo is drawn only when the drawable resolves, as a square at the top-left margin.
        final Drawable logoDrawable = ResourcesCompat.getDrawable(resources, R.drawable.pdf_logo, null);
        if (logoDrawable != null) {
            logoDrawable.setBounds(margin, margin, margin + logoSide, margin + logoSide);
            logoDrawable.draw(canvas);
        }

        String startString = "";
        // In minimal mode only the end date is shown.
        if (!useMinimalDate) {
            startString = TimeFormat.formatDateLong(context, span.getStart()) + " - ";
        }

        String endString = TimeFormat.formatDateLong(context, span.getEnd());

        // The title sits right of the logo with a 2-point gap, at x 82, on a fixed baseline of 50.
        titleBlock.setOriginX(margin + logoSide + 2).setBaselineY(50)
                .draw(canvas, "MyDiary Blood Pressure - " + profileName);

        String dateRangeString = startString + endString;
        // The subtitle takes the title's position, then goes one line down and 3 points lower.
        subtitleBlock.copyFrom(titleBlock).nextLine().shiftY(3).draw(canvas, dateRangeString);

    }

    private static void drawStatsCharts(PdfPageWriter pdfWriter, Context context, FilteredReadings filteredReadings) {
        Canvas canvas = pdfWriter.getCanvas();

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(10.0f);

        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0.5f);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.LTGRAY);
        backgroundPaint.setStyle(Paint.Style.FILL);

        DialPainter gridPainter = DialPainter.builder(context)
                .setLowQuality(false)
                .setLinePaint(linePaint)
                .setFillPaint(backgroundPaint)
                .setTextPaint(textPaint)
                .setPadding(3)
                .build();

        ChartGrid chartGrid = new ChartGrid(gridPainter);

        StatsChartRenderer histogram = new StatsChartRenderer(context, gridPainter);

        chartGrid.setData(filteredReadings);
        histogram.setData(filteredReadings);

        // Half of the width between the margin and the split x; integer division gives (572 - 23)
        // / 2 = 274.
        int sectionWidth = (pdfWriter.getSplitX() - pdfWriter.getMargin()) / 2;

        // The two charts sit side by side near x = sectionWidth, each running from the cursor down
        // to the bottom limit.
        chartGrid.draw(canvas,
                pdfWriter.getMargin(),
                pdfWriter.getCursorY(),
                sectionWidth - 2,
                pdfWriter.getBottomLimit());

        histogram.draw(canvas,
                2 + sectionWidth,
                pdfWriter.getCursorY(),
                pdfWriter.getSplitX(),
                pdfWriter.getBottomLimit());

        // The charts fill the rest of the page, so the cursor goes to the bottom limit.
        pdfWriter.setCursorY(pdfWriter.getBottomLimit());

    }

    private static void drawLinearChart(
            PdfPageWriter pdfWriter, Context context, FilteredReadings filteredReadings, DateSpan span) {
        Canvas canvas = pdfWriter.getCanvas();

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(10.0f);

        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0.5f);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.LTGRAY);
        backgroundPaint.setStyle(Paint.Style.FILL);

        DialPainter gridPainter = DialPainter.builder(context)
                .setLowQuality(false)
                .setLinePaint(linePaint)
                .setFillPaint(backgroundPaint)
                .setTextPaint(textPaint)
                .setTickStroke(null, 2.0f, Color.argb(128, 80, 80, 80))
                .setSecondStroke(null, 2.0f, Color.argb(255, 0, 0, 0))
                .setHourStroke(null, 2.0f, Color.argb(60, 178, 178, 178))
                .setPadding(3)
                .build();

        // Merges both limit arrays into a sorted set without duplicates, e.g. systolic {90, 120}
        // and diastolic {60, 80} give 60, 80, 90, 120.
        final int[] systolicLimits = Profile.getCurrent().getSystolicLimits();
        final int[] diastolicLimits = Profile.getCurrent().getDiastolicLimits();
        Set<Integer> limits = new TreeSet<>();
        for (int limit : systolicLimits) {
            limits.add(limit);
        }
        for (int limit : diastolicLimits) {
            limits.add(limit);
        }
        Integer[] allLimits = limits.toArray(new Integer[0]);
        Arrays.sort(allLimits);

        ChartAxis xAxis = new TimeAxisRenderer(context, gridPainter, false);
        ValueLegend legend = new ValueLegend(gridPainter);
        xAxis.setHidden(true);
        ChartRenderer renderer = new ChartRenderer(context, gridPainter.theme, null);
        GraphRenderer graph = new GraphRenderer(2.0f, xAxis, legend, renderer);

        // Needs at least one limit overall. The lowest and highest limits bound the legend, and
        // only the inner ones become labelled entries.
        legend.setMin(allLimits[0]);
        legend.setMax(allLimits[allLimits.length - 1]);
        for (int i = 1; i < allLimits.length - 1; i++) {
            legend.addEntry(Integer.toString(allLimits[i]), allLimits[i]);
        }
        // Segment i, between limit i and i + 1, takes color i, so a row supports at most seven
        // limits.
        int[] limitColors = {
                BloodPressureCategory.HYPOTENTION.getColor(),
                BloodPressureCategory.NORMAL.getColor(),
                BloodPressureCategory.PREHYPERTENTION.getColor(),
                BloodPressureCategory.STAGE_1_HYPERTENSION.getColor(),
                BloodPressureCategory.STAGE_2_HYPERTENSION.getColor(),
                BloodPressureCategory.HYPERTENSIVE_CRISIS.getColor()
        };

        ValueLegend.LegendRow systolicRow = new ValueLegend.LegendRow(context.getResources().getString(R.string.app_bp_sys));
        for (int i = 0; i < systolicLimits.length - 1; i++) {
            systolicRow.addSegment(systolicLimits[i], systolicLimits[i + 1], limitColors[i]);
        }
        legend.addRow(systolicRow);
        legend.createHandler();
        ValueLegend.LegendRow diastolicRow = new ValueLegend.LegendRow(context.getResources().getString(R.string.app_bp_dia));
        for (int i = 0; i < diastolicLimits.length - 1; i++) {
            diastolicRow.addSegment(diastolicLimits[i], diastolicLimits[i + 1], limitColors[i]);
        }
        legend.addRow(diastolicRow);

        final int top = pdfWriter.getCursorY() + 5;
        // The chart is at most 250 points tall and never reaches below the bottom limit.
        final int height = Math.min(250, pdfWriter.getBottomLimit() - top);

        ChartFieldSettings settings = new ChartFieldSettings(ChartFieldSettings.ChartVariant.PRIMARY, null);
        settings.setShowSystolicTrend(false);
        ChartPagerAdapter pagerAdapter = new ChartPagerAdapter(context, settings, StatsGraphView.GraphType.Linear,
                filteredReadings, true, gridPainter.theme);
        DateSpan chartsRange = chartRange(filteredReadings, span);
        // The range is in days and is widened to cover the whole of the first and last days.
        graph.setRange(chartsRange.getFirstDay() + 0.001f, chartsRange.getLastDay() + 0.999f);
        graph.draw(canvas,
                pdfWriter.getMargin(), top,
                pdfWriter.getSplitX(), top + height,
                pagerAdapter, -1.0f, -1L, null
        );

        // The next section starts directly below the chart.
        pdfWriter.setCursorY(top + height);
    }

    /**
     * Returns "-" for a zero count or total. A share below 0.75% would round to "1%" or less, so
     * it shows as "< 1%". For example, 1 of 200 gives 0.5% and "< 1%", while 3 of 200 gives 1.5%
     * and "2%".
     */
    private static String formatPercent(int count, int total) {
        if (count == 0 || total == 0) {
            return "-";
        }
        float percent = (float) (100 * count) / (float) total;
        if (percent < 0.750f) {
            return "< 1%";
        }
        return String.format("%.0f", percent) + "%";
    }

    /**
     * Narrows the requested span to the days of the first and last readings; with no readings the
     * requested bounds are kept.
     */
    private static DateSpan chartRange(FilteredReadings filteredReadings, DateSpan requested) {
        BloodPressureMeasurement first = filteredReadings.getFirst();
        BloodPressureMeasurement last = filteredReadings.getLast();
        int rangeMin = first == null ? requested.getFirstDay() : Math.max(first.getTimeSlot(), requested.getFirstDay());
        int rangeMax = last == null ? requested.getLastDay() : Math.min(last.getTimeSlot(), requested.getLastDay());
        // Ensures the span is at least one day; a single reading on day 100 gives 99 to 100.
        if (rangeMin >= rangeMax) {
            rangeMin = rangeMax - 1;
        }
        return DateSpan.of(rangeMin, rangeMax);
    }

    /**
     * Same as formatPercent with one decimal and no lower cut-off, e.g. 1 of 3 gives "33.3%".
     */
    private static String formatPercentOneDecimal(int count, int total) {
        if (count == 0 || total == 0) {
            return "-";
        }
        float percent = (float) (100 * count) / (float) total;
        return String.format("%.1f", percent) + "%";
    }

}
