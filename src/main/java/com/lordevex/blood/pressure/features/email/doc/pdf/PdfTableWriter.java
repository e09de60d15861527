/*
 * Draws the readings table of a PDF report page by page. writeReport keeps only reportable
 * readings and walks them from the last list entry to the first, adding a header at the top of
 * each fresh table and one row per reading. The column edges, date/time labels and reading
 * renderer are built for the first table only and reused on every later page, so all pages share
 * one layout. Each row holds date/time, BP/pulse with a category marker, MAP, pulse pressure and a
 * notes cell. Notes that do not fit the last column wrap onto extra lines below the row. The
 * writer reads and moves the page sink's cursor Y and starts new pages when space runs out.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import time.Dates;
import formatting.LabelFormatter;

import app.profile.MeasurementField;
import app.util.StringUtils;
import history.FilteredReadings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

class PdfTableWriter {
    private final PdfPageWriter pageSink;
    private PdfReportConfig config;
    private PdfTable table;

    /**
     * Column x positions are computed once in startNewTable and handed to every later table.
     */
    private int[] columnEdges;
    private TextPaint textPaint;
    /**
     * Day number of the previously drawn row. It starts at -1 to mean that no row has been drawn
     * yet.
     */
    private int lastDayKey = -1;
    private final DecimalFormat integerFormat;
    /**
     * Its fraction digits are set to zero in startNewTable, before the first column layout
     * measures a sample with it.
     */
    private final DecimalFormat decimalFormat;
    private DateTimeLabels dateTimeLabels;
    private ReadingLabelRenderer labelRenderer;
    private List<BloodPressureMeasurement> readings;
    private final String mapLabel;
    private final String[] locationNames;
    private final String[] positionNames;
    private final String irregularHeartbeatLabel;
    private final String missedMedicationLabel;
    private final String missedDizzyLabel;
    private final String timeLabel;
    private final String additionalInfoHeader;

    public PdfTableWriter(PdfPageWriter pdf, Resources res) {
        this.pageSink = pdf;
        this.integerFormat = new DecimalFormat();
        this.integerFormat.setMinimumFractionDigits(0);
        this.integerFormat.setMaximumFractionDigits(0);
        this.decimalFormat = new DecimalFormat();
        this.mapLabel = res.getString(R.string.frag_entryeditor_meanArterialPressureAbbreviation);
        this.locationNames = res.getStringArray(R.array.option_locations);
        this.positionNames = res.getStringArray(R.array.option_position);
        this.irregularHeartbeatLabel = res.getString(R.string.gen_extrafields_irregular_heartbeat);
        this.missedMedicationLabel = res.getString(R.string.gen_extrafields_missed_medication);
        this.missedDizzyLabel = res.getString(R.string.gen_extrafields_missed_dizzy);
        this.timeLabel = res.getString(R.string.editor_mytimepicker_title);
        this.additionalInfoHeader = res.getString(R.string.pdf_additional_information_column_header);
    }

    /**
     * Codes outside the array are skipped instead of throwing, so an unknown location or posture
     * code adds nothing.
     */
    private static void addIndexedOption(final List<String> parts, final String[] options, final int index) {
        if (index >= 0 && index < options.length) {
            parts.add(options[index]);
        }
    }

    /**
     * Returns whether the string was added. writeAdditionalInfo uses this to know that the list
     * now ends with the comment.
     */
    private boolean addIfValid(final List<String> items, final String s) {
        if (StringUtils.isNotBlank(s)) {
            items.add(s);
            return true;
        }
        return false;
    }

    /**
     * The first four columns are added as widths measured from sample text plus padding, and the
     * fifth through add with the page's split x. For MAP the wider of its label and a formatted
     * 100 is used, so both fit.
     */
    private PdfTable.ColumnBuilder createColumnLayout(final DateTimeLabels dateTimeModel, int padding) {
        final Paint paint = PdfTable.createTextPaint();
        final PdfTable.ColumnBuilder builder = new PdfTable.ColumnBuilder(pageSink.getMargin());
        builder.addRelative(Math.round(dateTimeModel.columnWidth(padding)));
        builder.addRelative(Math.round(labelRenderer.getColumnWidth(padding)));
        builder.addRelative(
                2 * padding +
                        Math.round(
                                Math.max(paint.measureText(mapLabel)
                                        , paint.measureText(integerFormat.format(100.0)))));
        builder.addRelative(2 * padding +
                Math.round(paint.measureText(decimalFormat.format(100.0))));
        builder.add(pageSink.getSplitX());
        return builder;
    }

    // True when the reading falls on the same day as the previous one.
    private boolean isSameDay(final BloodPressureMeasurement reading) {
        final int previousDay = lastDayKey;
        final int currentDay = Dates.toDayNumber(reading.timecode);
        final boolean sameDay = currentDay == previousDay;
        // The key is updated on every call, so this must run exactly once per row, in drawing
        // order.
        lastDayKey = currentDay;
        return sameDay;
    }

    /**
     * Items are joined with ", ", but when the list ends with the comment, ". " goes before the
     * last item. For example, [Home, Sitting, Feeling fine] with endsWithComment gives "Home,
     * Sitting. Feeling fine". A single item is returned with no separator.
     */
    private String joinWithSeparator(final boolean endsWithComment, final List<String> combined) {
        final StringBuilder result = new StringBuilder();
        final int end = combined.size();
        for (int i = 0; i < end; ++i) {
            if (i > 0) {
                result.append(!endsWithComment || i != end - 1 ? ", " : ". ");
            }
            result.append(combined.get(i));
        }
        return result.toString();
    }

    private PdfTable startNewTable() {
        Log.d("PDF", "Starting new table");
        final PdfTable table = new PdfTable(pageSink.getCanvas(), pageSink.getCursorY(), 0, 100);
        // This is null only for the writer's first table, so measuring happens once. It reads
        // config and readings, which writeReport sets before the first call here.
        if (dateTimeLabels == null) {
            this.dateTimeLabels = new DateTimeLabels(table.copyTextPaint(), config.isUse24Hour());
            this.labelRenderer = new ReadingLabelRenderer(table.copyTextPaint(), readings);
            decimalFormat.setMinimumFractionDigits(0);
            decimalFormat.setMaximumFractionDigits(0);
            columnEdges = createColumnLayout(dateTimeLabels, table.getPadding()).toArray();
        }
        table.setColumns(columnEdges);
        table.setAllBorders(PdfTable.BorderStyle.THIN);
        // Refreshed for each table. fitFields and fitsWidth measure with this paint.
        textPaint = table.copyTextPaint();
        return table;
    }

    /**
     * The items are joined into one string, which TextWrapper splits into lines, using fitsWidth
     * against the given width as its break test.
     */
    private List<String> wrapText(final boolean endsWithComment, final List<String> items, final float width) {
        final char[] chars = joinWithSeparator(endsWithComment, items).toCharArray();
        return new TextWrapper(chars, (start, end) -> fitsWidth(chars, width, start, end)).split();
    }

    /**
     * Cells are filled in column order: date/time, reading figure, MAP, pulse pressure, notes. A
     * MAP of 1 or less, or NaN, leaves its cell blank, as does a NaN pulse pressure. Afterwards
     * the page cursor moves to the table's new top so later drawing starts below.
     */
    private void writeRow(final BloodPressureMeasurement reading, final Context context) {
        this.table.setAllBorders(PdfTable.BorderStyle.THIN);
        table.drawFullLine();
        this.table.drawCellContent(dateTimeLabels, isSameDay(reading), reading.timecode);
        this.table.drawFigure(labelRenderer, reading.getOverallClassification(), reading.systolic, reading.diastolic, reading.heartRate);
        final double map = reading.calculateMeanPressure();
        this.table.addRightText(map > 1 ? integerFormat.format(map) : "");
        final float pulsePressure = reading.getPulsePressure();
        this.table.addRightText(!Float.isNaN(pulsePressure) ? decimalFormat.format(pulsePressure) : "");
        writeAdditionalInfo(reading, context);
        this.table.nextRow();
        pageSink.setCursorY(table.getTop());
    }

    /**
     * Estimates the needed height as one line for the row, plus one if a header must be drawn,
     * plus one if there is a comment, with 5 units of slack. For example, no header yet plus a
     * comment needs 3 lines. If less remains, the table is closed (when a header exists), a page
     * and table are started and the header is redrawn. The only return is true, so headerDrawn
     * stays true until the next page break.
     */
    private boolean writeReading(
            final BloodPressureMeasurement reading, boolean headerDrawn, final Context context) {
        int h = 1;
        if (!headerDrawn) {
            h++;
        }
        if (reading.getComment() != null) {
            h++;
        }

        if (pageSink.getRemainingHeight() < h * table.getLineHeight() + 5f) {
            if (headerDrawn) {
                table.drawFullLine();
            }
            pageSink.startNewPage();
            table = startNewTable();
            headerDrawn = false;
        }
        if (!headerDrawn) {
            writeHeader();
        }
        writeRow(reading, context);
        return true;
    }

    /**
     * Five centered header cells, in the same order as the cells writeRow draws.
     */
    private void writeHeader() {
        this.table.drawFullLine();
        this.table.setAllBorders(PdfTable.BorderStyle.THIN);
        this.table
                .spanCenteredText(1, timeLabel)
                .spanCenteredText(1, "BP / HR")
                .spanCenteredText(1, mapLabel)
                .spanCenteredText(1, "PP")
                .spanCenteredText(1, additionalInfoHeader);
        this.table.nextRow();
    }

    /**
     * Extra fields come first, then the comment if it is not blank. The items that fit the notes
     * cell are drawn by writeNotes, and the rest are wrapped to the table width minus padding on
     * extra lines.
     */
    private void writeAdditionalInfo(final BloodPressureMeasurement reading, final Context context) {
        final List<String> items = collectExtraFields(reading, context);
        boolean hasComment = addIfValid(items, reading.getComment());
        if (!items.isEmpty()) {
            final List<String> visible = fitFields(this.table, items);
            writeNotes(reading, visible);
            if (visible.size() != items.size()) {
                boolean lineDrawn = false;
                final float availableWidth = this.table.getTableWidth() - 2f * this.table.getPadding();
                for (final String line : wrapText(hasComment, items.subList(visible.size(), items.size()), availableWidth)) {
                    this.table.nextRow();
                    if (!lineDrawn) {
                        // Only the first overflow line gets a divider, drawn from column 0 to
                        // columnCount() - 2.
                        this.table.drawHorizontalLine(0, this.table.columnCount() - 2);
                        lineDrawn = true;
                    }
                    // Each overflow line is checked against the page bottom. When it would pass
                    // it, the table is closed and a new page and table are begun, without a
                    // header.
                    if (this.table.getTop() + this.table.getLineHeight() > pageSink.getBottomLimit()) {
                        this.table.drawFullLine();
                        pageSink.startNewPage();
                        this.table = startNewTable();
                        this.table.drawFullLine();
                    }
                    this.table.addRightTextRange(0, this.table.columnCount() - 1, line);



                    this.table.setTableBorders(PdfTable.BorderStyle.THIN, PdfTable.BorderStyle.NONE, PdfTable.BorderStyle.THIN);
                }
            }
        }
    }

    /**
     * If the last fitted item equals the comment, the items before it go into the cell and the
     * comment is drawn as a right-aligned range. Otherwise all items are joined with commas. The
     * test compares strings by value, so an extra field whose text equals the comment is handled
     * the same way.
     */
    private void writeNotes(final BloodPressureMeasurement reading, final List<String> items) {
        if (!items.isEmpty()) {
            final String comment = reading.getComment();
            if (Objects.equals(comment, items.get(items.size() - 1))) {
                final List<String> itemsBeforeComment = items.subList(0, items.size() - 1);
                this.table.addTextIfPresent(StringUtils.join(itemsBeforeComment, ", "));
                this.table.addRightTextRange(0, this.table.columnCount() - 1, comment);
            } else {
                this.table.addTextIfPresent(StringUtils.join(items, ", "));
            }
        }
    }

    /**
     * The order here sets the order in the notes: location, posture, four measurements, three
     * flags, then tag names.
     */
    private List<String> collectExtraFields(final BloodPressureMeasurement reading, final Context context) {
        final List<String> items = new LinkedList<String>();
        addIndexedOption(items, this.locationNames, reading.measurementLocation.code);
        addIndexedOption(items, this.positionNames, reading.measurementPosture.dbValue);
        addMeasurement(items, MeasurementField.Temperature, reading.temperature, context);
        addMeasurement(items, MeasurementField.Weight, reading.weight, context);
        addMeasurement(items, MeasurementField.Glucose, reading.glucose, context);
        addMeasurement(items, MeasurementField.Oxygen, reading.oxygen, context);
        addFlag(items, reading.irregularHeartbeat, irregularHeartbeatLabel);
        addFlag(items, reading.missedMedication, missedMedicationLabel);
        addFlag(items, reading.dizziness, missedDizzyLabel);
        addIfValid(items, reading.joinTagNames());
        return items;
    }

    /**
     * Greedy: items are taken in order while their widths plus ", " separators fit the current
     * column width minus padding on both sides. It stops at the first item that does not fit, so
     * later, shorter items are never tried. For example, width 100, items 60 and 50 and a
     * separator of 5 leave 40 after the first item; the second needs 55, so only one item is kept.
     */
    private List<String> fitFields(final PdfTable table, final List<String> items) {
        final List<String> output = new ArrayList<>();
        final float separatorWidth = textPaint.measureText(", ");
        float remainingWidth = table.currentColumnWidth() - 2f * table.getPadding();
        for (final String text : items) {
            final float requiredWidth = textPaint.measureText(text) + (output.isEmpty() ? 0.0f : separatorWidth);
            remainingWidth -= requiredWidth;
            if (!(remainingWidth >= 0.0f)) {
                break;
            }
            output.add(text);
        }
        return output;
    }

    /**
     * Readings are filtered first, then drawn from the highest index down. config and readings
     * must be set before startNewTable runs, and the final drawFullLine closes the last table.
     */
    public void writeReport(
            final Context context,
            final FilteredReadings filteredReadings,
            final PdfReportConfig config) {
        this.config = config;
        this.readings = new ArrayList<>();
        for (final BloodPressureMeasurement measurement : filteredReadings) {
            if (measurement.isReportable()) {
                this.readings.add(measurement);
            }
        }
        table = startNewTable();
        boolean headerDrawn = false;
        int index;
        for (index = readings.size() - 1; index >= 0; --index) {
            headerDrawn = writeReading(
                    readings.get(index), headerDrawn, context);
        }
        this.table.drawFullLine();
    }

    /**
     * Values of zero or below, and NaN, count as absent and add nothing.
     */
    private static void addMeasurement(final List<String> parts, final MeasurementField field, final float displayValue, final Context context) {
        if (displayValue > 0.0f) {
            parts.add(field.unit().format(context, displayValue, LabelFormatter.UnitStyle.FULL));
        }
    }

    private void addFlag(final List<String> items, final boolean flag, final String label) {
        if (flag) {
            items.add(label);
        }
    }

    /**
     * Line-break test for TextWrapper: true when the measured characters fit within widthLimit.
     */
    private boolean fitsWidth(final char[] source, final float widthLimit, final int start,
                              final int length) {
        return textPaint.measureText(source, start, length) <= widthLimit;
    }
}
