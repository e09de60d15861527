package app.fileconfig;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.lordevex.blood.pressure.App;

import app.export.CsvPreview;
import app.fragments.BaseFragment;
import app.profile.Profile;

import screens.BaseScreenFragment;

import java.util.UUID;

public class FileConfigFragment extends BaseScreenFragment<FileConfigPresenter> {

	public static void show(BaseFragment target, int requestCode, CsvPreview csvPreview, Uri uri) {
		Bundle arguments = new Bundle();
		arguments.putBundle("fileConfig", csvPreview.saveState());
		openScreen(new FileConfigFragment(), target, requestCode, arguments, uri, Profile.getCurrent().getProfileId(), csvPreview.getLinesCount());
	}

	@Override
	protected FileConfigPresenter createPresenter(UUID viewId,
												  Activity context) {
		presenter = new FileConfigPresenter(App.getDataProvider(), viewId, resultHandler, listener, new CsvPreview(requireArguments().getBundle("fileConfig"), false));
		return presenter;
	}
}
