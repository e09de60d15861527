package app.importui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lordevex.blood.pressure.R;
import com.lordevex.lib.async.service.TaskDialog;

import app.dialogs.TextMsgDialog;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.DismissConfig;

import app.importers.ImportFormatException;
import app.util.ObjectUtils;
import app.widgets.ProgressDialogBuilder;

/**
 * Progress dialog for one import. startImport sets the arguments and onCreate reads them back.
 */
public abstract class BaseScreenFragment<T extends ImportTask> extends TaskDialog<T> {

    protected Uri fileUri;
    protected ImportTask task;
    protected int profileId;
    protected int linesCount;

    private void showMessage(int messageResId, String additionalText, ImportTask finished) {
        String message = getString(messageResId);
        // Formatted only when the text has a placeholder: added fills the first and skipped the
        // second. Extra text is appended unformatted.
        if (message.contains("%d") || message.contains("%1$")) message = String.format(message, finished.added, finished.skipped);
        if (additionalText != null) message += additionalText;
        TextMsgDialog.newBuilder(this)
                .setMessage(message)
                .withOk()
                .build();
    }

    @SuppressWarnings("SameParameterValue")
    public static void startImport(BaseScreenFragment dialog, BaseFragment startedBy, int requestCode, Bundle serviceArguments, Uri fileUri, int profileId, int linesCount) {
        // These keys must match the ones read in onCreate.
        serviceArguments.putInt("profile", profileId);
        serviceArguments.putInt("linesCount", linesCount);
        // Stored as a string and rebuilt with Uri.parse in onCreate.
        serviceArguments.putString("path", fileUri.toString());
        
        TaskDialog.show(
                new DialogStyle(DialogStyle.DEFAULT).setMode(2),
                startedBy,
                requestCode,
                dialog,
                serviceArguments
        );
    }

    @Override
    protected boolean onTaskFinished(TaskDialog.Outcome status, T taskInvoked, Exception exception) {
        // Show result message
        switch (status) {
            case SUCCESS:
                showMessage(R.string.bp_exportimport_bckimportfragment__success, null, taskInvoked);
                break;

            case ABORTED:
                showMessage(R.string.frag_bckimport__the_import_was_cancelled__long, null, taskInvoked);
                break;

            case FAILED:
                // A format error reuses the cancelled message with no detail text.
                if (exception instanceof ImportFormatException) {
                    showMessage(R.string.frag_bckimport__the_import_was_cancelled__long, "", taskInvoked);
                    break;
                }
                // The detail falls back to the exception's class name when it has no message, and
                // to "unknown error" when there is no exception.
                showMessage(R.string.frag_import__unexpected_error_has_occured__long, (exception == null) ? "unknown error" : ObjectUtils.defaultIfNull(exception.getMessage(), exception.getClass().getSimpleName()), taskInvoked);
                break;
        }

        // Dismissal and the target callback run for every status, including ones without a message
        // case.
        dismissDelayed(150);

        if (getTargetFragment() != null) getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);

        return true;
    }

    // Reading the arguments passed from the fragment that started the service
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read arguments
        super.onCreate(savedInstanceState);

        final Bundle arguments = requireArguments();
        profileId = arguments.getInt("profile");
        fileUri = Uri.parse(arguments.getString("path"));
        linesCount = arguments.getInt("linesCount");
    }

    @Override
    protected DismissConfig getDismissConfig(BaseFragment.DismissReason source) {
        // Back only requests cancellation, and only when a task is set. The dialog closes in every
        // case.
        if (source == BaseFragment.DismissReason.BackButton && task != null) task.requestCancel();
        return DismissConfig.ALLOW_DISMISS;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        ProgressDialogBuilder builder = new ProgressDialogBuilder(inflater.getContext());
        builder.setTitle(R.string.bp_exportimport_bckimportfragment__loading);
        builder.setMessage("");
        return builder.build();
    }

}
