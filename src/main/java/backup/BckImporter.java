/*
 * Starts an import of a backup file into a profile through the screen base class, which has the
 * task created by createTask. The task reads entries from a parser until the parser returns null
 * or a cancel is requested. It counts enabled entries as added and the others as skipped.
 */
package backup;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

import app.export.ImportEntry;
import app.export.ImportParser;
import app.export.ImportSources;
import app.fragments.BaseFragment;
import app.importui.BaseScreenFragment;
import app.importui.ImportTask;

/**
 * Imports a backup (.bck) file into a profile, showing the progress and then what was imported.
 */
public class BckImporter extends BaseScreenFragment<BckImporter.BckImportTask> {

    public static void startBckImport(BaseFragment host, Uri uri, int profileId) {
        startImport(new BckImporter(), host, 0, new Bundle(), uri, profileId, 0);
    }

    @Override
    protected BckImportTask createTask(UUID taskId, Activity activity) {
        // The task is stored in the inherited field as well as being returned.
        task = new BckImportTask(taskId, fileUri, profileId);
        return (BckImportTask) task;
    }

    static class BckImportTask extends ImportTask {
        private final Uri uri;
        private final int profileId;
        /**
         * Volatile, so a cancel set from another thread is seen by the loop in doWork.
         */
        private volatile boolean cancelled;

        BckImportTask(UUID taskId, Uri uri, int profileId) {
            super(taskId);
            this.uri = uri;
            this.profileId = profileId;
        }

        @Override
        protected void doWork(Context context) throws IOException {
            ImportParser parser = ImportSources.open(context, uri);
            try {
                ImportEntry entry;
                // The cancel flag is checked before each read, so cancelling stops between
                // entries, never inside one; the counts then cover only the entries already read.
                while (!cancelled && (entry = parser.readNext(context, profileId)) != null) {
                    if (entry.enabled) {
                        added++;
                    } else {
                        skipped++;
                    }
                }
            } finally {
                // The parser is closed whether the loop ends normally, by a cancel, or by an
                // IOException from readNext.
                parser.close();
            }
        }

        @Override
        public void requestCancel() {
            cancelled = true;
        }
    }
}
