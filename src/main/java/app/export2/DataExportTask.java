/*
 * Runs one data export on a background thread and reports how it ended to an ExportHelper dialog.
 * start queues runExport through AsyncTask.execute. writeExport opens an output stream for the
 * content URI, wraps it in an ExportWriter and writes the profiles captured at construction,
 * limited to a day span when dates are included. postProgress then hops to the current activity's
 * UI thread, where notifyResult, holding the shared LOCK, forwards the result unless the task was
 * cancelled or the listener is missing or not added. The flags and listener are volatile because
 * the worker thread and the UI thread both touch them.
 */
package app.export2;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lordevex.blood.pressure.ResourceUtil;

import dates.DateSpan;
import time.Dates;

import app.export.ExportWriter;

import app.fragments.AppContext;

import app.profile.Profile;

import reporting.ErrorReporter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.Set;

class DataExportTask {

    /**
     * Static, so cancel and notifyResult serialize across every task instance, not only this one.
     */
    private static final Object LOCK = new Object();

    private final int randomId;
    private final Uri fileUri;
    private final boolean includeDates;
    private final int minDay;
    private final int maxDay;
    private final Set profileIds;

    private volatile boolean cancelled;
    private volatile ExportHelper callback;
    private volatile boolean completed;

    /**
     * Dates arrive in minutes and become whole days by integer division, then are ordered. With
     * MINUTES_PER_DAY at 1440, inputs 2880 and 1500 give days 2 and 1, stored as minDay 1 and
     * maxDay 2. Profile ids are read now, so a later profile switch does not change what is
     * exported.
     */
    DataExportTask(boolean use24Hour, boolean includeDates, int selectedMinDate, int selectedMaxDate, int randomId, Uri fileUri) {
        this.includeDates = includeDates;
        this.randomId = randomId;
        completed = false;
        this.cancelled = false;
        this.fileUri = fileUri;
        // minutes to days
        int max = selectedMaxDate / Dates.MINUTES_PER_DAY;
        int min = selectedMinDate / Dates.MINUTES_PER_DAY;
        this.minDay = Math.min(min, max);
        this.maxDay = Math.max(min, max);
        this.profileIds = Profile.getCurrentIds();
    }

    private void writeExport() {
        try {
            Context activity = AppContext.getCurrentActivity();
            Resources res = ResourceUtil.resourcesFrom(activity);
            Log.i("export", "Will write file to [" + fileUri + "], instance=[" + this + "]");
            // try-with-resources closes the writer, and with it the stream, even when exportAll
            // throws.
            try(ExportWriter writer = new ExportWriter(
                new BufferedWriter(
                    new OutputStreamWriter(
                        activity.getContentResolver().openOutputStream(fileUri)
                    )
                ),
                res,
                includeDates,
                minDay,
                maxDay
            )) {
                // A null span tells exportAll to apply no date limit.
                DateSpan range = !includeDates ? null : DateSpan.of(minDay, maxDay);
                writer.exportAll(activity, profileIds, range);
            }
        } catch (final Exception e) {
            ErrorReporter.report("Failed exporting file", e);
            // Rethrown so runExport takes its failure path and posts the exception to the
            // listener.
            throw new RuntimeException(e);
        }
    }

    private void notifyResult(int progress, boolean completed, Exception exception) {
        synchronized (LOCK) {
            // Checked again on the UI thread because cancel or a listener change can happen
            // between posting and running.
            if (cancelled || callback == null || !callback.isAdded()) {
                return;
            }
            callback.updateProgress(progress, completed, exception);
        }
    }

    private void runExport() {
        try {
            writeExport();
            // Set before posting, so a dialog recreated while the result is in flight can still
            // find isCompleted true.
            completed = true;
            postProgress(100, true, null);
        } catch (Exception e) {
            ErrorReporter.report(e);
            postProgress(0, false, e);
        }
    }

    private void postProgress(int progress, boolean completed, Exception exception) {
        // Skips reaching for the activity when nobody would receive the result; notifyResult
        // repeats the check later.
        if (cancelled || callback == null || !callback.isAdded()) {
            return;
        }
        AppContext.getCurrentActivity().runOnUiThread(() -> notifyResult(progress, completed, exception));
    }

    public void cancel() {
        synchronized (LOCK) {
            cancelled = true;
        }
    }

    public void start() {
        synchronized (LOCK) {
            AsyncTask.execute(this::runExport);
        }
    }

    public int getRandomId() {
        return randomId;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * A recreated dialog replaces the listener here; the volatile field makes the new one visible
     * to the worker thread.
     */
    public void setListener(ExportHelper listener) {
        this.callback = listener;
    }


}
