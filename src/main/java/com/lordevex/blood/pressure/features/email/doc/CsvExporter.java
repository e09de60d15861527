/*
 * Writes filtered blood pressure readings to a UTF-8 CSV file. Columns are registered on a
 * CsvWriter with a short id and a localized header; then the header line is written, and one row
 * per reading is filled by id and appended, with CRLF after each line. Dates appear twice, once in
 * a fixed UTC pattern and once as localized text. Numbers of zero or below, false flags, unset
 * location or posture, a null comment and an empty tag list all leave their cells empty.
 */
package com.lordevex.blood.pressure.features.email.doc;

import android.content.Context;
import android.content.res.Resources;

import app.profile.MeasurementField;
import app.util.TimeFormat;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.RawTag;
import com.lordevex.blood.pressure.data.database.RawTagsArray;
import csv.CsvWriter;
import history.FilteredReadings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class CsvExporter {

    public static void writeCsv(File file, Context ctx, FilteredReadings measurements, Resources r) throws IOException {
        final Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        CsvWriter csw = new CsvWriter(",\t");

        // Unit labels follow each field's current unit and are shown in brackets after the column
        // header, matching the converted values written in the rows.
        String measurement_weight_unit =
                ctx.getString(MeasurementField.Weight.unit().labelRes());
        String measurement_temperature_unit =
                ctx.getString(MeasurementField.Temperature.unit().labelRes());
        String measurement_oxygen_unit =
                ctx.getString(MeasurementField.Oxygen.unit().labelRes());
        String measurement_glucose_unit =
                ctx.getString(MeasurementField.Glucose.unit().labelRes());

        csw.addColumn("date_e", r.getString(R.string.frag_entryeditor_date) + " (Excel)");
        csw.addColumn("date_u", r.getString(R.string.frag_entryeditor_date));
        csw.addColumn("sys", r.getString(R.string.frag_entryeditor_high));
        csw.addColumn("dia", r.getString(R.string.frag_entryeditor_low));
        csw.addColumn("pul", r.getString(R.string.frag_entryeditor_pulse));
        csw.addColumn("ire", r.getString(R.string.gen_extrafields_irregular_heartbeat));
        csw.addColumn("mis", r.getString(R.string.gen_extrafields_missed_medication));
        csw.addColumn("diz", r.getString(R.string.gen_extrafields_missed_dizzy));
        csw.addColumn("wei", r.getString(R.string.gen_extrafields_weight) + " [" + measurement_weight_unit + "]");
        csw.addColumn("tem", r.getString(R.string.gen_extrafields_temperature) + " [" + measurement_temperature_unit + "]");
        csw.addColumn("glu", r.getString(R.string.gen_extrafields_glucose) + " [" + measurement_glucose_unit + "]");
        csw.addColumn("oxy", r.getString(R.string.gen_extrafields_oxygen) + " [" + measurement_oxygen_unit + "]");
        csw.addColumn("loc", r.getString(R.string.frag_entryeditor_location));
        csw.addColumn("pos", r.getString(R.string.frag_entryeditor_posture));
        csw.addColumn("com", r.getString(R.string.frag_entryeditor_comment));
        csw.addColumn("tag", r.getString(R.string.frag_entryeditor_tag));
        w.append(csw.headerLine()).append("\r\n");
        for (BloodPressureMeasurement bp : measurements) {
            csw.startRow();
            // The timecode is scaled from minutes to milliseconds, and the UTC calendar is reused
            // for every row. For example, timecode 90 gives 5,400,000 ms, written as hour 01 and
            // minute 30 of the epoch's first day.
            utcCalendar.setTimeInMillis(bp.timecode * 60L * 1000L);
            // Month and day are not zero-padded but hour and minute are; Calendar.MONTH is
            // zero-based, hence the + 1.
            csw.setValue("date_e",
                    String.format(Locale.US,
                    "%d-%d-%d %02d:%02d:00", utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH) + 1,
                    utcCalendar.get(Calendar.DAY_OF_MONTH), utcCalendar.get(Calendar.HOUR_OF_DAY), utcCalendar.get(Calendar.MINUTE)));
            csw.setValue("date_u", TimeFormat.formatDateLong(ctx, bp.timecode) +
                    " " + TimeFormat.formatTime(ctx, true, bp.timecode));
            // Values of zero or below count as absent and leave the cell empty; the extra fields
            // are converted to their display unit before writing.
            if (bp.systolic > 0) csw.setNumber("sys", bp.systolic, 1, true);
            if (bp.diastolic > 0) csw.setNumber("dia", bp.diastolic, 1, true);
            if (bp.heartRate > 0) csw.setNumber("pul", bp.heartRate, 1, true);
            if (bp.oxygen > 0) csw.setNumber("oxy",
                    MeasurementField.Oxygen.unit().toDisplay(bp.oxygen), 2, true);
            if (bp.glucose > 0) csw.setNumber("glu",
                    MeasurementField.Glucose.unit().toDisplay(bp.glucose), 1, true);
            if (bp.weight > 0) csw.setNumber("wei",
                    MeasurementField.Weight.unit().toDisplay(bp.weight), 1, true);
            if (bp.temperature > 0) csw.setNumber("tem",
                    MeasurementField.Temperature.unit().toDisplay(bp.temperature), 1, true);
            // A flag writes True only when set; a false flag leaves the cell empty rather than
            // writing False.
            if (bp.irregularHeartbeat) csw.setValue("ire", "True");
            if (bp.missedMedication) csw.setValue("mis", "True");
            if (bp.dizziness) csw.setValue("diz", "True");
            if (bp.measurementLocation.hasValue()) csw.setText("loc", bp.measurementLocation.getString(ctx));
            if (bp.measurementPosture.hasValue()) csw.setText("pos", bp.measurementPosture.getString(ctx));
            // Only the trimmed comment is written, so leading and trailing whitespace never
            // reaches the file.
            if (bp.comment != null) csw.setText("com", bp.comment.trim());
            RawTagsArray tags = bp.getTags();
            if (!tags.isEmpty()) {
                StringBuilder line = new StringBuilder();
                // Tags are joined as key:value pairs separated by " # ", with every colon and hash
                // removed from keys and values so they cannot be confused with the separators. For
                // example, key "a:b" with value "c#d" becomes ab:cd.
                for (int i = 0; i < tags.count; i++) {
                    if (i >= 1) line.append(" # ");
                    RawTag tag = tags.getTag(i);
                    line.append(tag.key.replace(":", "").replace("#", ""));
                    line.append(":");
                    line.append(tag.value.replace(":", "").replace("#", ""));
                }
                csw.setText("tag", line.toString());
            }
            w.append(csw.toLine()).append("\r\n");
        }
        // Closing flushes the buffered UTF-8 text to the file.
        w.close();
    }
}
