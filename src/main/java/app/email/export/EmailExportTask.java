/*
 * Background task that writes the email attachments into the cache "email" directory before they
 * are listed and sent. It resolves one date range from the config and queries the current
 * profiles' readings once. It then writes each enabled format in turn (pdf, rtf, xls, csv, xml,
 * bck) to the prefix path plus that format's extension. Before each format it checks for the
 * aborted state, so an abort skips any format not yet begun. An exception from any writer stops
 * the remaining formats.
 */
package app.email.export;

import android.content.Context;
import android.content.res.Resources;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.ResourceUtil;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.email.doc.BloodPressureReportWriter;
import com.lordevex.blood.pressure.features.email.doc.CsvExporter;
import com.lordevex.blood.pressure.features.email.doc.RtfExporter;
import com.lordevex.blood.pressure.features.email.doc.XmlExporter;
import com.lordevex.blood.pressure.features.email.doc.pdf.PdfReport;
import com.lordevex.lib.async.service.Task;

import dates.DateSpan;
import time.Dates;
import app.export.ExportWriter;
import history.FilteredReadings;
import history.ReadingCache;
import app.io.ExportException;
import app.profile.Profile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import jxl.write.WriteException;

class EmailExportTask extends Task {

    private final EmailConfig config;
    private final ReadingCache repository;

    public EmailExportTask(UUID id, EmailConfig config) {
        super(id);
        this.config = config;
        this.repository = App.getDataProvider();
    }

    /**
     * Covers two cases. With useDurationPreset and UNLIMITED, all readings are queried with a null
     * range. If there are none, the span is the 365 days ending at today's day number. Otherwise
     * it starts one below the first reading's time slot and ends at today or the last reading's
     * slot, whichever is later. Every other case, including any preset other than UNLIMITED, uses
     * minTime and maxTime from the config.
     */
    private DateSpan resolveDateRange(Profile profile) {
        final boolean useFullHistoryRange = config.useDurationPreset && config.durationPreset == EmailConfig.DurationPreset.UNLIMITED;
        final DateSpan dateSpan;
        if (useFullHistoryRange) {
            final FilteredReadings readings = repository.query(Profile.getCurrentIds(), null);
            final int now = Dates.toDayNumber(BloodPressureMeasurement.currentTimeInMinutes());
            if (readings.isEmpty()) {
                dateSpan = DateSpan.of(now - 365, now);
            } else {
                final int startTime = readings.getFirst().getTimeSlot() - 1;
                final int endTime = Math.max(now, readings.getLast().getTimeSlot());
                dateSpan = DateSpan.of(startTime, endTime);
            }
        } else {
            dateSpan = DateSpan.fromTimecodes(config.minTime, config.maxTime);
        }
        return dateSpan;
    }

    @Override
    public void doWork(Context context) throws IOException, ExportException {
        final Resources resources = ResourceUtil.resourcesFrom(context);
        final Profile profile = Profile.getCurrent();
        final DateSpan dateRange = resolveDateRange(profile);

        // The directory must exist before the writers open files inside it. mkdirs also creates
        // any missing parent directories.
        final File rootDir = new File(context.getCacheDir().getAbsoluteFile(), "email");
        if (!rootDir.exists())
            rootDir.mkdirs();

        // This one query feeds every format except the backup, which gathers its own data through
        // exportAll.
        final FilteredReadings readings = repository.query(Profile.getCurrentIds(), dateRange);

        final String filePrefixPath = new File(rootDir, config.fileNamePrefix).getAbsolutePath();
        if (config.includePdf && getState() != State.ABORTED) {
            // Uses the same test as resolveDateRange. The PDF writer receives the flag, which
            // tells it the range covers the whole history.
            final boolean isFullHistoryExport = config.useDurationPreset
                    && config.durationPreset == EmailConfig.DurationPreset.UNLIMITED;
            final File attachmentFile = new File(filePrefixPath + ".pdf");
            PdfReport.generate(attachmentFile, context, readings, resources, config.pdfConfig, dateRange, isFullHistoryExport);
        }

        //
        // RTF
        //
        if (config.includeRtf && getState() != State.ABORTED) {
            final File attachmentFile = new File(filePrefixPath + ".rtf");
            RtfExporter.export(attachmentFile, context, readings, resources);
        }

        //
        // XLS
        //
        if (config.includeXls && getState() != State.ABORTED) {
            final File attachmentFile = new File(filePrefixPath + ".xls");
            // The spreadsheet library's WriteException is wrapped, so doWork only declares
            // IOException and ExportException.
            try {
                BloodPressureReportWriter.write(attachmentFile, profile, readings, dateRange, resources);
            } catch (WriteException e) {
                throw new IOException(e);
            }
        }

        //
        // CSV
        //
        if (config.includeCsv && getState() != State.ABORTED) {
            final File attachmentFile = new File(filePrefixPath + ".csv");
            CsvExporter.writeCsv(attachmentFile, context, readings, resources);
        }

        //
        // XML
        //
        if (config.includeXml && getState() != State.ABORTED) {
            final File attachmentFile = new File(filePrefixPath + ".xml");
            XmlExporter.writeXml(attachmentFile, context, readings, dateRange.getStart(), dateRange.getEnd(), resources);
        }

        //
        // BCK
        //
        if (config.includeBackup && getState() != State.ABORTED) {
            final File attachmentFile = new File(filePrefixPath + ".bck");
            // Try-with-resources closes the writer, flushing the buffered output, even when
            // exportAll throws.
            try (ExportWriter writer = new ExportWriter(new BufferedWriter(new FileWriter(attachmentFile)), resources, true, dateRange.getFirstDay(), dateRange.getLastDay())) {
                writer.exportAll(context, Profile.getCurrentIds(), dateRange);
            }
        }
    }
}
