/*
 * Opens the file configuration import screen: the CSV preview's state is passed through the
 * arguments. The screen is started for the current profile with the preview's line count.
 * createTask rebuilds the preview from that saved Bundle when the presenter is created.
 */
package app.fileconfig;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.lordevex.blood.pressure.App;

import app.export.CsvPreview;
import app.fragments.BaseFragment;
import app.profile.Profile;

import app.importui.BaseScreenFragment;

import java.util.UUID;

public class FileConfigFragment extends BaseScreenFragment<FileConfigPresenter> {

	public static void show(BaseFragment target, int requestCode, CsvPreview csvPreview, Uri uri) {
		Bundle arguments = new Bundle();
		arguments.putBundle("fileConfig", csvPreview.saveState());
		startImport(new FileConfigFragment(), target, requestCode, arguments, uri, Profile.getCurrent().getProfileId(), csvPreview.getLinesCount());
	}

	@Override
	protected FileConfigPresenter createTask(UUID viewId,
												  Activity context) {
		// The preview is restored from the "fileConfig" Bundle that show() stored, not passed as
		// an object.
		task = new FileConfigPresenter(App.getDataProvider(), viewId, profileId, fileUri, new CsvPreview(requireArguments().getBundle("fileConfig"), false));
		return (FileConfigPresenter) task;
	}
}
