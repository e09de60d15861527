/*
 * Runs in the background as the preparation step before an import, and the path it takes depends
 * on the file type. A CSV is opened and read through to the end so that its CsvReader holds the
 * parsed content for the preview. A backup is only opened as an ImportParser for the importer to
 * use later, and UNKNOWN fails the task. cleanup closes whichever source was opened.
 */
package com.lordevex.blood.pressure.features.exportimport.importdata;

import android.content.Context;
import android.net.Uri;

import com.lordevex.lib.async.service.Task;

import app.export.CsvReader;
import app.export.ImportParser;
import app.export.ImportSources;
import app.importers.ImportFormatException;
import app.profile.Profile;

import analytics.Analytics;
import util.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

class PrepareImportTask extends Task {
    private final Uri uri;
    private final ImportFileType fileType;
    private final int profileId;
    /**
     * Volatile because doWork assigns these on the worker thread, while getCsvResult and cleanup
     * may read them from another thread.
     */
    private volatile CsvReader csvReader;
    private volatile ImportParser bckSource;

    PrepareImportTask(UUID taskId, Uri uri, ImportFileType fileType) {
        super(taskId);
        Analytics.info("import", "PrepareImportTask: " + uri);
        this.uri = uri;
        this.fileType = fileType;
        this.profileId = Profile.getCurrent().getProfileId();
    }

    @Override
    public void doWork(Context context) throws IOException {
        switch (fileType) {
            case BCK -> {
                readBck(context);
            }
            case CSV -> {
                readCsv(context);
            }
            default -> {
                // Throwing here ends the task with this exception instead of a result.
                throw new ImportFormatException("Unsupported file type " + fileType);
            }
        }
    }

    @Override
    public void cleanup(Context context) {
        if (bckSource != null) {
            bckSource.close();
        }
        if (csvReader != null) {
            csvReader.close();
        }
    }

    public CsvReader getCsvResult() {
        // Meant only for CSV tasks, because for BCK csvReader is never assigned and stays null.
        Logger.check(fileType == ImportFileType.CSV, "Called getCsvResult for not-csv file type");
        return csvReader;
    }

    // Implementations

    private void readCsv(Context context) throws IOException {
        final InputStream stream = context.getContentResolver().openInputStream(uri);
        // InputStreamReader without a charset decodes with the platform default, which is UTF-8 on
        // Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        csvReader = new CsvReader(reader);
        // readRow returns false at the end, so the loop consumes every row and leaves all parsed
        // data inside csvReader.
        while (csvReader.readRow()) {
            // empty while loop
        }
    }

    private void readBck(Context context) throws FileNotFoundException {
        // Only opens the source; the records are read later by the backup importer.
        bckSource = ImportSources.open(context, uri);
    }

    public ImportFileType getFileType() {
        return fileType;
    }
}
