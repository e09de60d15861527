/*
 * Dialog that shows the progress of a single export and keeps that export running while the dialog
 * is recreated. launch packs the options and a random id into the arguments. createInternalView
 * compares the static currentTask with that id: it reuses a matching task, or cancels the old one
 * and builds a new task started 500 ms later, then registers itself as the listener. The task
 * reports through updateProgress. An error dismisses the dialog and shows a message, and
 * completion goes to openExportedFile, which drops the task and shows the finished state.
 * completed and progress survive in instance state, and a button press or dismissal cancels the
 * task.
 */
package app.export2;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.ResourceUtil;

import com.lordevex.lib.toast.ToastHelper;

import app.dialogs.BaseAlertDialog;
import app.dialogs.TextMsgDialog;

import app.email.export.FileShareIntents;

import app.fragments.AppContext;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.DismissConfig;
import app.fragments.FragmentHost;

import app.profile.Profile;

import reporting.ErrorReporter;

import util.Logger;

import java.io.File;
import java.util.Random;

public class ExportHelper extends BaseAlertDialog {

    /**
     * Both are static so the task outlives a dialog instance; taskLock guards every
     * read-modify-write of currentTask.
     */
    private final static Object taskLock = new Object();
    private static DataExportTask currentTask;
    private ProgressBar progressBar;
    private TextView statusText;
    private boolean completed = false;
    private int progress = 0;
    /**
     * Keeps openExportedFile from opening the file a second time for this instance.
     */
    private boolean fileOpened = false;

    public static void launch(
        FragmentHost host,
        boolean pUseDates,
        int pSelectedMinDate,
        int pSelectedMaxDate,
        Uri filename
    ) {
        Bundle args = new Bundle();
        // The id tells one launch from another; a recreated dialog keeps the same arguments and so
        // the same id, which lets it reattach to its running task.
        args.putInt("rand", new Random().nextInt());
        args.putInt("pSelectedMinDate", pSelectedMinDate);
        args.putInt("pSelectedMaxDate", pSelectedMaxDate);
        args.putBoolean("pUseDates", pUseDates);
        // Stored as a string and parsed back with Uri.parse wherever it is read.
        args.putString("pFilename", filename.toString());

        new BaseAlertDialog.Builder(host, new ExportHelper())
                .setStyle(DialogStyle.DEFAULT)
                .withCancel()
                .addArguments(args)
                .build();
    }

    private void showErrorToast(Exception e) {
        try {
            ToastHelper.showText(AppContext.getCurrentActivity(), ToastHelper.ToastDuration.LONG, e.getLocalizedMessage());
        } catch (Exception e1) {
            ErrorReporter.report(e1);
        }
    }

    @Override
    protected boolean handleButton(View contentView, DialogButton button) {
        // Only cancels; currentTask is cleared later in getDismissConfig.
        synchronized (taskLock) {
            if (currentTask != null) {
                currentTask.cancel();
            }
        }
        return super.handleButton(contentView, button);
    }

    @Override
    protected View createInternalView(
            LayoutInflater inflater,
            Bundle savedInstanceState
    ) {
        setTitleRes(R.string.frag_dataexprt_task_title);

        synchronized (taskLock) {
            Bundle arguments = requireArguments();
            boolean useDates = arguments.getBoolean("pUseDates");
            int pSelectedMinDate = arguments.getInt("pSelectedMinDate");
            int pSelectedMaxDate = arguments.getInt("pSelectedMaxDate");
            int randomId = arguments.getInt("rand");
            Uri fileUri = Uri.parse(arguments.getString("pFilename"));

            View contentView =
                    inflater.inflate(R.layout.frag_dataexport_task, null);

            ((TextView) contentView.findViewById(R.id.frag_dataexport_task_filepath))
                .setText(Uri.decode(fileUri.toString()));

            progressBar = contentView.findViewById(R.id.frag_dataexport_task_progress);
            statusText = contentView.findViewById(R.id.frag_dataexport_task_completed);

            // Handles a task of this launch that finished while no dialog was attached, so its
            // result notification was dropped.
            if (currentTask != null) {
                if (currentTask.getRandomId() == randomId && currentTask.isCompleted()) {
                    openExportedFile();
                }
            }

            // Restores the finished state after recreation without consulting the task.
            if (savedInstanceState != null && savedInstanceState.getBoolean("pIsCompleted")) {
                completed = true;
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            // Restores the last reported percentage so the bar does not restart at zero.
            if (savedInstanceState != null) {
                progress = savedInstanceState.getInt("pProgressValue");
                progressBar.setProgress(progress);
            }

            // A finished export no longer needs a task, so any leftover one is cancelled and
            // released.
            if (completed) {
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (currentTask != null) {
                    currentTask.cancel();
                }
                currentTask = null;
            } else {
                statusText.setVisibility(View.GONE);
                // A matching id means the export is already running, for example after rotation,
                // so it is kept; otherwise a task from an earlier launch is cancelled and
                // replaced.
                if (currentTask == null || currentTask.getRandomId() != randomId) {
                    if (currentTask != null) {
                        currentTask.cancel();
                    }
                    currentTask = new DataExportTask(
                        Profile.getCurrent().isUse24Hour(),
                        useDates,
                        pSelectedMinDate,
                        pSelectedMaxDate,
                        randomId,
                        fileUri
                    );
                    // Started later on this thread's looper; startPendingTask checks currentTask
                    // and completed again because the dialog may have been dismissed or finished
                    // in the meantime.
                    new Handler().postDelayed(this::startPendingTask, 500);
                }
            }

            if (currentTask != null) {
                // Rebinds the task's callback to this instance so results reach the live dialog.
                currentTask.setListener(this);
            }
            return contentView;
        }
    }

    private void startPendingTask() {
        if (currentTask != null && !completed) {
            currentTask.start();
        }
    }

    private void openExportedFile() {
        synchronized (taskLock) {
            //opens at completion so removing pending task
            completed = true;
            currentTask = null;

            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            String pFilename = requireArguments().getString("pFilename");
            Uri uri = Uri.parse(pFilename);
            if (!fileOpened && canOpen(uri)) {
                fileOpened = true;
                FileShareIntents.openWith(getActivity(), new File(uri.getPath()), "application/octet-stream");
            }
        }
    }

    private static boolean canOpen(Uri uri) {
        return false;
    }

    /**
     * Runs on the UI thread through DataExportTask.notifyResult, so views can be touched directly;
     * the fields are kept for onSaveInstanceState.
     */
    void updateProgress(final int progress, boolean completed, Exception e) {
        this.completed = completed;
        this.progress = progress;

        try {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        } catch (Exception e1) {
            Log.e("Exception", "While updating progress for export", e1);
            ErrorReporter.report(e1);
            Logger.check(false, "Exception updating progress");
        }

        if (e != null) {
            try {
                Log.e("Exception", "While exporting data", e);
                ErrorReporter.report("Export BCG (non-critical)", e);
                // Dismissed first, then the error is shown in its own dialog. The text is the base
                // message plus the exception's localized message on a new line, or the base
                // message alone if that is null.
                dismiss();
                Resources res = ResourceUtil.appResources();
                String msg = res.getString(R.string.frag_dataexprt_exception);
                TextMsgDialog.showWithText(this, "", msg + (e.getLocalizedMessage() == null ? "" : " \n" + e.getLocalizedMessage()));
            } catch (Exception e3) {
                ErrorReporter.report("Export-can't show", e3);
                showErrorToast(e3);
            }
        } else if (completed) {
            try {
                openExportedFile();
            } catch (Exception e2) {
                ErrorReporter.report("Export-can't show", e2);
                showErrorToast(e2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorReporter.trackScreen("ExportTask");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        synchronized (taskLock) {
            super.onSaveInstanceState(outState);
            // Read back in createInternalView as pIsCompleted and pProgressValue.
            outState.putBoolean("pIsCompleted", completed);
            outState.putInt("pProgressValue", progress);
        }
    }

    @Override
    protected DismissConfig getDismissConfig(BaseFragment.DismissReason dismissReason) {
        synchronized (taskLock) {
            if (currentTask != null) {
                currentTask.cancel();
            }
            currentTask = null;
            return null;
        }
    }
}
