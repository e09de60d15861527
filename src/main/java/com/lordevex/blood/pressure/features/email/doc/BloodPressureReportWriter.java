/*
 * Builds a one-sheet Excel workbook with jxl from a profile and its filtered blood pressure
 * readings. The sheet holds a profile header (name, first and last day), then a category table
 * with systolic and diastolic limit ranges and the count and share of readings in each category,
 * then one row per reading. The helpers pass a row cursor from one to the next, so each block
 * starts where the previous one ended. Cell formats are held in static CellFormat constants, so
 * every call shares them, and writeSheet must renew them before any cell is added.
 */
package com.lordevex.blood.pressure.features.email.doc;

import android.content.res.Resources;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.profile.MeasurementField;
import app.profile.Profile;
import bloodpressure.model.BloodPressureCategory;
import dates.DateSpan;
import history.FilteredReadings;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public abstract class BloodPressureReportWriter {

    /**
     * Creates the workbook on the given file, fills a single sheet at index 0, then writes and
     * closes it; the file holds the data only after write has run.
     */
    public static void write(File file, Profile profile, FilteredReadings readings, DateSpan dateSpan, Resources resources)
            throws IOException, WriteException {

        WorkbookSettings settings = new WorkbookSettings();
        settings.setGCDisabled(false);
        // The device's default locale is handed to jxl for its locale-dependent output.
        settings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, settings);
        // The date span is passed on as day numbers, which writeProfileHeader turns into dates.
        writeSheet(workbook.createSheet("Blood Pressure", 0), profile, readings, dateSpan.getFirstDay(), dateSpan.getLastDay(), resources);

        workbook.write();
        workbook.close();
    }

    private static void writeSheet(WritableSheet sheet, Profile profile, FilteredReadings readings, int firstDay, int lastDay,
                                   Resources resources) throws WriteException {

        // Gives every format a fresh instance before any cell is written; the Time factory yields
        // null, so the renew loop leaves Time empty.
        for (CellFormat format : CellFormat.values()) {
            format.renew();
        }
        // Must follow the renew loop, which would otherwise reset Time to null; the profile's
        // 24-hour setting picks between the two jxl time formats.
        CellFormat.Time.setFormat(new WritableCellFormat(profile.isUse24Hour()? DateFormats.FORMAT7 : DateFormats.FORMAT5));

        // Set column widths for date and time columns
        sheet.setColumnView(ReportColumn.Date.ordinal(), 11);
        sheet.setColumnView(ReportColumn.Time.ordinal(), 11);

        // Write profile data
        int row = 0;
        // writeProfileHeader returns the number of rows it used (4), so it is added to row;
        // writeCategorySummary returns the absolute next row, so it is assigned. With N categories
        // the header fills rows 0 to 3, the summary fills rows 4 to 5+N, and the reading table
        // starts at row 6+N with no blank row before it.
        row += writeProfileHeader(resources, sheet, row, profile, firstDay, lastDay);
        row = writeCategorySummary(resources, sheet, row, profile, readings);
        writeRows(resources, sheet, row, readings);
    }

    // -----------------------------------------------------------------------------------------
    // Category summary
    // -----------------------------------------------------------------------------------------

    private static int writeCategorySummary(Resources resources, WritableSheet sheet, int row, Profile profile, FilteredReadings readings)
            throws WriteException {

        // Two leading spaces indent the category title within its merged cell.
        final String categoryHeader = "  " + resources.getString(R.string.doc_rtf_category);
        final String systolicHeader = resources.getString(R.string.app_bp_sys);
        final String diastolicHeader = resources.getString(R.string.app_bp_dia);
        final String totalLabel = resources.getString(R.string.doc_xls_cat_total);
        final String countLabel = resources.getString(R.string.doc_xls_cat_count);
        // Both limit arrays are indexed by category ordinal: entry ci is the lower bound of
        // category ci, and entry ci+1 is the lower bound of the next one. Every category except
        // the highest therefore needs an entry at ci+1.
        final int [] systolicLimits = profile.getSystolicLimits();
        final int [] diastolicLimits = profile.getDiastolicLimits();

        // Merge cells in the header row
        sheet.mergeCells(0, row, 1, row);
        // Systolic spans columns 2 and 3 (lower and upper limit), and diastolic spans columns 4
        // and 5; column 6 holds the count and column 7 the unlabelled percentage.
        sheet.mergeCells(2, row, 3, row);
        sheet.mergeCells(4, row, 5, row);

        // Write header.
        sheet.addCell(new Label(0, row, categoryHeader, CellFormat.BoldText.getFormat()));
        sheet.addCell(new Label(2, row, systolicHeader, CellFormat.BoldCenteredText.getFormat()));
        sheet.addCell(new Label(4, row, diastolicHeader, CellFormat.BoldCenteredText.getFormat()));
        sheet.addCell(new Label(6, row, countLabel, CellFormat.BoldText.getFormat()));

        // Calculate how many readings fall in each category.
        int totalCount = 0;
        final BloodPressureCategory[] categories = BloodPressureCategory.values();
        final int [] categoryCounts = new int[categories.length];
        // Readings with no overall classification are skipped in both the per-category counts and
        // the total, so the percentages are shares of classified readings only.
        for (BloodPressureMeasurement reading : readings) {
            final BloodPressureCategory category = reading.getOverallClassification();
            if (category != null) {
                categoryCounts[category.ordinal()]++;
                totalCount++;
            }
        }

        // Write the limit numbers for each category.
        for (BloodPressureCategory category: categories) {

            // Incrementing first places the first category on the row just below the header.
            row++;

            final int ci = category.ordinal();

            // Merge cells in category title
            sheet.mergeCells(0, row, 1, row);

            // Category name
            sheet.addCell(new Label(0, row, category.getFullName(),
                    CellFormat.DefaultText.getFormat()));

            // Lower limit
            if (!category.isLowestCategory()) {
                // The lowest category gets no lower limit, so its columns 2 and 4 stay empty.
                sheet.addCell(new Number(2, row, systolicLimits[ci],
                        CellFormat.DefaultText.getFormat()));
                sheet.addCell(new Number(4, row, diastolicLimits[ci],
                        CellFormat.DefaultText.getFormat()));
            }

            // Upper limit
            if (!category.isHighestCategory()) {
                // The upper limit is one below the next category's lower bound; for example,
                // bounds of 120 and 130 show this category as 120 to 129. The highest category
                // gets no upper limit.
                sheet.addCell(new Number(3, row, systolicLimits[ci + 1] - 1,
                        CellFormat.Integer.getFormat()));
                sheet.addCell(new Number(5, row, diastolicLimits[ci + 1] - 1,
                        CellFormat.Integer.getFormat()));
            }

            // Total Count
            sheet.addCell(new Number(6, row, categoryCounts[ci],
                    CellFormat.Integer.getFormat()));

            // Total Percent
            float categoryPercent = 0F;
            // With no classified readings every share stays 0 instead of dividing by zero.
            if (totalCount != 0) {
                // The value is a fraction that the Percent format shows as a percentage; for
                // example, 3 of 12 readings gives 0.25.
                categoryPercent = ((float)(categoryCounts[ci]) / totalCount);
            }
            sheet.addCell(new Number(7, row, categoryPercent,
                    CellFormat.Percent.getFormat()));
        }

        // Write the totals.
        row++;
        sheet.addCell(new Label(5, row, totalLabel,
                CellFormat.BoldText.getFormat()));
        sheet.addCell(new Number(6, row, totalCount,
                CellFormat.Integer.getFormat()));
        // The total row always shows 100 percent, even when no reading was counted.
        sheet.addCell(new Number(7, row, 1.0d,
                CellFormat.Percent.getFormat()));

        // Return the row following the summary.
        return row + 1;
    }

    // -----------------------------------------------------------------------------------------
    // Floats
    // -----------------------------------------------------------------------------------------

    private static void writeFloatCell(WritableSheet sheet, ReportColumn columnId, int row, float value) throws WriteException {

        // NaN marks a missing value and leaves the cell empty.
        if (!Float.isNaN(value)) {

            // Unit of measure
            if (columnId.field != null) {
                // Columns with a measurement field are converted from the stored value to the unit
                // shown in the header.
                value = columnId.field.unit().toDisplay(value);
            }
            // Percent
            if (columnId.format == CellFormat.Percent) {
                // The percent format multiplies by 100 when displayed, so the stored value is
                // divided first; for example, 97 becomes 0.97 and shows as 97 percent.
                value = (float)(value / 100.0d);
            }

            // Write value
            sheet.addCell(new Number(columnId.ordinal(), row, value, columnId.format.getFormat()));
        }
    }

    // -----------------------------------------------------------------------------------------
    // Profile details
    // -----------------------------------------------------------------------------------------

    private static int writeProfileHeader(Resources resources, WritableSheet sheet,
                                          int row,
                                          Profile profile, int firstDay, int lastDay)
            throws WriteException {

        final String profileHeader = resources.getString(R.string.doc_rtf_header_profile);
        final String fromHeader = resources.getString(R.string.doc_rtf_header_from);
        final String toHeader = resources.getString(R.string.doc_rtf_header_to);
        // Day numbers count days since the epoch; each day is 86,400,000 ms, and the 60L makes the
        // product a long so that large day numbers cannot overflow int.
        final Date firstDate = new Date(firstDay * 60L * 24 * 60 * 1000);
        final Date lastDate = new Date(lastDay * 60L * 24 * 60 * 1000);

        // Write results
        int startRow = row;
        sheet.addCell(new Label(0, startRow, profileHeader, CellFormat.DefaultText.getFormat()));
        sheet.addCell(new Label(1, startRow, profile.getName(), CellFormat.BoldText.getFormat()));
        startRow++;
        sheet.addCell(new Label(0, startRow, fromHeader, CellFormat.DefaultText.getFormat()));
        sheet.addCell(new DateTime(1, startRow, firstDate, CellFormat.Date.getFormat(), false));
        startRow++;
        sheet.addCell(new Label(0, startRow, toHeader, CellFormat.DefaultText.getFormat()));
        sheet.addCell(new DateTime(1, startRow, lastDate, CellFormat.Date.getFormat(), false));
        startRow++;
        // Leave an empty row below the header
        startRow++;

        // Returns rows used rather than the next row: three filled rows plus one blank row, so 4.
        return startRow - row;
    }

    // -----------------------------------------------------------------------------------------
    // Readings
    // -----------------------------------------------------------------------------------------

    private static void writeCell(Resources         resources,
                                  WritableSheet        sheet,
                                  ReportColumn      columnId,
                                  int               row,
                                  BloodPressureMeasurement measurement)
            throws WriteException {

        // Only the Weight and Temperature cases use this format directly; the other cases look up
        // their own format through the helper they call.
        WritableCellFormat format = columnId.format.getFormat();

        switch (columnId) {
            case Date:
                // timecode counts minutes since the epoch. Date and Time get the same instant and
                // differ only in their column format and the displayTime flag.
                writeDateCell(sheet, columnId, row,
                        new Date(measurement.timecode * 60L * 1000L), false);
                break;
            case Time:
                writeDateCell(sheet, columnId, row,
                        new Date(measurement.timecode * 60L * 1000L), true);
                break;
            case Systolic:
                writeFloatCell(sheet, columnId, row, measurement.systolic);
                break;
            case Diastolic:
                writeFloatCell(sheet, columnId, row, measurement.diastolic);
                break;
            case Pulse:
                writeFloatCell(sheet, columnId, row, measurement.heartRate);
                break;
            case Comment:
                writeTextCell(sheet, columnId, row, measurement.comment);
                break;
            case Weight:
                // Weight is written only when positive, so zero, negative and NaN weights leave
                // the cell empty. It bypasses writeFloatCell and converts through
                // MeasurementField.Weight directly.
                if (measurement.weight > 0.0F) {
                    sheet.addCell(new Number(columnId.ordinal(), row,
                            MeasurementField.Weight.unit().toDisplay(measurement.weight), format));
                }
                break;
            case Temperature:
                // Temperature has no field on its column, so it is converted here. A NaN value, or
                // a converted value at or below zero, writes nothing.
                if (!Float.isNaN(measurement.temperature)) {
                    final float temperature = MeasurementField.Temperature.unit().toDisplay(measurement.temperature);
                    if (temperature > 0.0F) {
                        sheet.addCell(new Number(columnId.ordinal(), row,
                                temperature, format));
                    }
                }
                break;
            case Glucose:
                writeFloatCell(sheet, columnId, row, measurement.glucose);
                break;
            case Oxygen:
                writeFloatCell(sheet, columnId, row, measurement.oxygen);
                break;
            case IrregularHeartbeat:
                // A set flag is written as the text True; an unset flag passes null, which leaves
                // the cell empty.
                writeTextCell(sheet, columnId, row,
                        measurement.irregularHeartbeat ? "True" : null);
                break;
            case Dizziness:
                writeTextCell(sheet, columnId, row,
                        measurement.dizziness ? "True" : null);
                break;
            case MissedMedication:
                writeTextCell(sheet, columnId, row,
                        measurement.missedMedication ? "True" : null);
                break;
            case Tags:
                writeTextCell(sheet, columnId, row, measurement.getTagsLabel());
                break;
            case Location:
                // A location or posture without a value leaves the cell empty.
                if (measurement.measurementLocation.hasValue()) {
                    writeTextCell(sheet, columnId, row,
                            measurement.measurementLocation.getString(resources));
                }
                break;
            case Posture:
                if (measurement.measurementPosture.hasValue()) {
                    writeTextCell(sheet, columnId, row,
                            measurement.measurementPosture.getString(resources));
                }
                break;
            default:
                // Every ReportColumn constant has a case, so this is reached only if a constant is
                // added without one.
                Logger.check(false, "Unknown column type: " + columnId);
                break;
        }
    }

    /**
     * Writes one header row, then one row per reading. Each row visits every column in ordinal
     * order, and the ordinal is the sheet column index. With no readings, only the header row is
     * written.
     */
    private static void writeRows(Resources resources, WritableSheet sheet, int row, FilteredReadings readings)
            throws WriteException {

        // Write column headers
        for (ReportColumn columnId : ReportColumn.values()) {

            writeColumnHeader(resources, sheet, columnId, row);
        }
        row++;

        // Write profile readings.
        for (BloodPressureMeasurement measurement : readings) {

            for (ReportColumn columnId : ReportColumn.values()) {

                writeCell(resources, sheet, columnId, row, measurement);
            }
            row++;
        }
    }

    private static void writeColumnHeader(Resources resources,
                                          WritableSheet sheet,
                                          ReportColumn columnId,
                                          int row)
            throws WriteException {

        String columnTitle = resources.getString(columnId.headerText);

        // Only Weight, Glucose and Oxygen have a field, so only their titles get the unit symbol
        // appended in brackets.
        if (columnId.field != null) {

            // Add unit of measurement to the column title
            columnTitle += " [" +
                    resources.getString(columnId.field.unit().getSymbolResId()) +
                    "]";
        }

        // Write column title
        WritableCellFormat format = CellFormat.BoldText.getFormat();
        sheet.addCell(new Label(columnId.ordinal(), row, columnTitle, format));
    }

    // -----------------------------------------------------------------------------------------
    // Formats
    // -----------------------------------------------------------------------------------------

    static WritableFont getBoldFont() {
        // Returns a new font on each call, so that formats rebuilt by renew do not reuse a font
        // from an earlier workbook.
        return new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
    }

    static WritableFont getDefaultFont() {
        return new WritableFont(WritableFont.ARIAL, 10);
    }

    /**
     * Lets renew build a new format for each workbook instead of keeping a single instance.
     */
    private interface FormatFactory {
        WritableCellFormat create();
    }

    /**
     * Each constant holds a factory, alignment flags and a mutable current format. The constants
     * are singletons, so the current format is shared by every report written.
     */
    private enum CellFormat {

        DefaultText     (() -> new WritableCellFormat(getDefaultFont())),
        WrappedText     (() -> new WritableCellFormat(getDefaultFont()), 2),
        BoldText        (() -> new WritableCellFormat(getBoldFont())),
        BoldCenteredText(() -> new WritableCellFormat(getBoldFont()),    1),
        Integer         (() -> new WritableCellFormat(getDefaultFont(), NumberFormats.INTEGER)),
        FloatOneDigit   (() -> new WritableCellFormat(getDefaultFont(), new DecimalPlacesSetting())),
        FloatTwoDigits  (() -> new WritableCellFormat(getDefaultFont(), NumberFormats.FLOAT)),
        Percent         (() -> new WritableCellFormat(getDefaultFont(), NumberFormats.PERCENT_FLOAT)),
        Date            (() -> new WritableCellFormat(getDefaultFont(), DateFormats.FORMAT2)),
        /**
         * Time has no fixed format; writeSheet sets it after renew from the profile's 24-hour
         * setting.
         */
        Time            (() -> null);

        private CellFormat(FormatFactory factory) {
            // A plain format has no flag bits, so it is neither wrapped nor centred.
            this(factory, 0);
        }

        // Flag bits: 2 wraps the text, 1 centres it.
        private CellFormat(FormatFactory factory, int align) {
            this.factory = factory;
            this.align = align;
        }

        private final FormatFactory factory;
        private final int align;

        // jxl formats and fonts belong to the workbook they were first written to: new ones for each workbook
        void renew() {
            try {
                // The new format is stored before wrap or alignment is applied, so if those steps
                // throw, the new format stays in place without them.
                setFormat(factory.create());

                if ((align & 2) != 0) {
                    getFormat().setWrap(true);
                }

                if ((align & 1) != 0) {
                    getFormat().setAlignment(Alignment.CENTRE);
                }
            }
            catch (WriteException exception) {
                // A failure is only logged, and writing then continues with whatever format was
                // left in place.
                Logger.error("Exception while initialising ColumnFormat", exception);
            }
        }

        /**
         * Holds the format for the current workbook; it is null until renew runs and, for Time,
         * until writeSheet sets it.
         */
        private WritableCellFormat format;

        WritableCellFormat getFormat() {
            return format;
        }
        void setFormat(WritableCellFormat format) {
            this.format = format;
        }
    }

    // -----------------------------------------------------------------------------------------
    // Fields and columns
    // -----------------------------------------------------------------------------------------

    private enum ReportColumn {

        // Measurement columns --------------------------------------------------------------------
        Date                (CellFormat.Date,           R.string.doc_rtf_week1_day),
        /**
         * The ordinal is the sheet column index, so Date is column 0, Time column 1 and
         * Temperature column 16; reordering these constants rearranges the sheet.
         */
        Time                (CellFormat.Time,           R.string.doc_rtf_week2_time),
        Systolic            (CellFormat.FloatOneDigit,  R.string.app_bp_sys),
        Diastolic           (CellFormat.FloatOneDigit,  R.string.app_bp_dia),
        Pulse               (CellFormat.FloatOneDigit,  R.string.doc_rtf_week4_pulse),
        Comment             (CellFormat.WrappedText,    R.string.doc_rtf_week7_comment),
        Tags                (CellFormat.WrappedText,    R.string.frag_entryeditor_tag),

        Location            (CellFormat.DefaultText,    R.string.doc_xsl_week8_location),
        Posture             (CellFormat.DefaultText,    R.string.doc_xsl_week9_posture),

        /**
         * A field on the column converts values in writeFloatCell and adds a unit to the header,
         * though Weight is converted in writeCell instead.
         */
        Weight              (CellFormat.FloatTwoDigits,     R.string.gen_extrafields_weight,    MeasurementField.Weight),
        Glucose             (CellFormat.FloatOneDigit,      R.string.gen_extrafields_glucose,   MeasurementField.Glucose),
        /**
         * The Percent format makes writeFloatCell divide the oxygen value by 100 before writing.
         */
        Oxygen              (CellFormat.Percent,            R.string.gen_extrafields_oxygen,    MeasurementField.Oxygen),
        IrregularHeartbeat  (CellFormat.WrappedText,        R.string.gen_extrafields_irregular_heartbeat),
        Dizziness           (CellFormat.WrappedText,        R.string.gen_extrafields_missed_dizzy),
        MissedMedication    (CellFormat.WrappedText,        R.string.gen_extrafields_missed_medication),
        Temperature         (CellFormat.FloatOneDigit,      R.string.gen_extrafields_temperature);

        /**
         * Columns built here have no field, so they get no unit conversion in writeFloatCell and
         * no unit in the header.
         */
        ReportColumn(CellFormat format, int headerText) {
            this(format, headerText, null);
        }

        ReportColumn(CellFormat format, int headerText, MeasurementField field) {
            this.format = format;
            this.headerText = headerText;
            this.field = field;
        }

        final CellFormat format;
        final int headerText;
        final MeasurementField field;
    }

    // -----------------------------------------------------------------------------------------
    // Texts and Dates
    // -----------------------------------------------------------------------------------------

    private static void writeTextCell(                              WritableSheet sheet,
                                                                    ReportColumn columnId,
                                                                        int row,
                                                                     String text)
            throws WriteException {

        // A null text leaves the cell empty; the boolean columns depend on this to show nothing
        // when unset.
        if (text != null) {

            // Write cell
            sheet.addCell(new Label(columnId.ordinal(), row, text, columnId.format.getFormat()));
        }
    }

    private static void writeDateCell(              WritableSheet sheet,
                                                    ReportColumn columnId,
                                                        int row,
                                                       Date date,
                                                    boolean displayTime)
            throws WriteException {

        // displayTime is passed to jxl's DateTime, and the column's format sets how the value is
        // shown.
        if (date != null) {
            // Write cell
            sheet.addCell(new DateTime(columnId.ordinal(), row, date, columnId.format.getFormat(), displayTime));
        }
    }

    // -----------------------------------------------------------------------------------------
    // Internal classes
    // -----------------------------------------------------------------------------------------

    private static class DecimalPlacesSetting extends NumberFormat {
        /**
         * Uses the number pattern 0.0, which shows one decimal place, for the FloatOneDigit
         * format.
         */
        DecimalPlacesSetting() {
            super("0.0");
        }
    }
}
