package pickers;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.Posture;

import app.dialogs.ItemSelectDialog;
import app.fragments.FragmentHost;
import util.ReadingConsumer;

/**
 * Single choice of a measurement posture, "not set" first.
 */
public class PosturePicker {

	/**
	 * @param forEntry true when picking the posture of a reading, false for the profile's default
	 */
	public static void show(FragmentHost host, String key, Posture current, boolean forEntry) {
		Posture[] postures = Posture.values();
		String[] names = new String[postures.length];
		for (int i = 0; i < postures.length; i++)
			names[i] = host.getContext().getString(postures[i].textResId);
		String title = host.getContext().getString(forEntry
				? R.string.frag_entryeditor_posture
				: R.string.fee_config__defaultposture);
		ItemSelectDialog.show(host, key, title, names, current.ordinal());
	}

	public static void listenForResult(FragmentHost host, String key, ReadingConsumer<Posture> listener) {
		ItemSelectDialog.setResultListener(host, key, index -> listener.accept(Posture.values()[(Integer) index]));
	}
}
