/*
 * Shows a progress dialog while a PrepareImportTask reads the chosen URI. When the task finishes,
 * it hands off to the next import step. A CSV result opens the CSV import screen with the parsed
 * preview, and any other successful type starts the backup importer for the stored profile. A
 * failure dismisses the dialog and shows the error text. The URI, file type and profile id travel
 * as fragment arguments, so they can be read again in every callback.
 */
package com.lordevex.blood.pressure.features.exportimport.importdata;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lordevex.blood.pressure.R;
import com.lordevex.lib.async.service.Task;
import com.lordevex.lib.async.service.TaskDialog;
import com.lordevex.lib.async.service.TaskManagerService;

import app.dialogs.TextMsgDialog;
import app.fileconfig.CsvImportFragment;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.DismissConfig;
import app.fragments.FragmentHost;
import app.profile.Profile;

import app.widgets.ProgressDialogBuilder;
import backup.BckImporter;

import java.util.UUID;

public class ImportFragment extends TaskDialog<PrepareImportTask> {
    public static void start(FragmentHost fragmentHost, ImportFileType type, Uri uri) {
        Bundle arguments = new Bundle();
        arguments.putString("path", uri.toString());
        // The profile is captured when the dialog opens, so a backup import goes to this profile
        // even if the current profile changes meanwhile.
        arguments.putInt("profile", Profile.getCurrent().getProfileId());
        arguments.putString("type", type.name());

        show(DialogStyle.DEFAULT, fragmentHost, 0, new ImportFragment(), arguments);
    }


    @Override
    protected PrepareImportTask createTask(UUID taskId, Activity activity) {
        // The type comes back through valueOf on the enum name stored by start(), so the two must
        // stay in step.
        return new PrepareImportTask(taskId, Uri.parse(getUriArgument()), ImportFileType.valueOf(getFileTypeArgument()));
    }


    @Override
    protected boolean onTaskFinished(Outcome outcome, PrepareImportTask task, Exception exception) {
        switch (outcome) {
            case SUCCESS:
                var fileType = task.getFileType();
                // Only BCK and CSV can reach SUCCESS, because the task throws for UNKNOWN, so the
                // else branch means BCK.
                if (fileType == ImportFileType.CSV) {  // CSV file

                    CsvImportFragment.show(this, Uri.parse(getUriArgument()), task.getCsvResult().getPreview());

                } else { // BCK file

                    BckImporter.startBckImport(this, Uri.parse(getUriArgument()), getProfileArgument());

                }
                break;
            case FAILED:
                dismiss();
                // The exception message is appended right after the localized prefix text.
                String error = getString(R.string.frag_import__unexpected_error_has_occured__long) + exception.getMessage();
                new TextMsgDialog.TextMsgBuilder(this).setMessage(error).withOk().build();
                break;
        }

        return true;
    }

    @Override
    protected DismissConfig getDismissConfig(BaseFragment.DismissReason reason) {
        final Task task = getTask();
        // The task is removed from the service on any dismissal, including cancel while preparing,
        // so it does not keep running without a dialog.
        if (task != null) TaskManagerService.removeTask(task.taskId);
        return DismissConfig.ALLOW_DISMISS;
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        ProgressDialogBuilder builder = new ProgressDialogBuilder(inflater.getContext());
        builder.setTitle(R.string.bp_exportimport_xxximportfragment__preparingmsg);
        // An empty message leaves only the title visible while preparing.
        builder.setMessage("");
        return builder.build();
    }

    // Argument getters

    private String getUriArgument() {
        return requireArguments().getString("path");
    }

    private String getFileTypeArgument() {
        return requireArguments().getString("type");
    }

    private int getProfileArgument() {
        return requireArguments().getInt("profile");
    }

}
