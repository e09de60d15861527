/*
 * Runs an EmailExportTask in a progress dialog. The config is passed as a query string in the
 * fragment arguments and parsed again both when the task is created and when it finishes. On
 * success, result code 1 goes to the target fragment under its request code and a confirmation
 * fragment is attached.
 */
package app.email.export;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lordevex.blood.pressure.R;
import com.lordevex.lib.async.service.TaskDialog;

import java.util.UUID;

import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import reporting.ErrorReporter;

public class EmailTaskFragment extends TaskDialog<EmailExportTask> {

	public static void start(final EmailConfig config, final BaseFragment targetFragment, final int requestCode) {
		final EmailTaskFragment fragment = new EmailTaskFragment();
		final Bundle arguments = new Bundle();
		arguments.putString("emailConfig", config.toQueryString());
		TaskDialog.show(DialogStyle.STANDARD, targetFragment, requestCode, fragment, arguments);
	}

	@Override
	protected EmailExportTask createTask(final UUID taskId, final Activity activity) {
		final Bundle bundle = requireArguments();
		final EmailConfig config = new EmailConfig(bundle.getString("emailConfig"));
		return new EmailExportTask(taskId, config);
	}

	@Override
	protected boolean onTaskFinished(TaskDialog.Outcome outcome, EmailExportTask task, Exception nullableError) {
		final Bundle bundle = requireArguments();
		final EmailConfig config = new EmailConfig(bundle.getString("emailConfig"));
		if (outcome == TaskDialog.Outcome.SUCCESS) {
			final Fragment targetFragment = getTargetFragment();
			if(targetFragment != null) {
				// 1 is the positive code that EmailExportFragment checks to dismiss itself.
				targetFragment.onActivityResult(getTargetRequestCode(), 1, null);
			}
			EmailConfirmationFragment.attach(this, config);
		} else if (outcome != TaskDialog.Outcome.FAILED) {
			return true;
		}
		return outcome != TaskDialog.Outcome.FAILED;
	}

	@Override
	public void onResume() {
		super.onResume();
		ErrorReporter.trackScreen("EmailTask");
	}

	@Override
	protected View onCreateContentView(final LayoutInflater inflater, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.export_progress_fragment, null);
	}
}
