package pickers;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;

import app.dialogs.ItemSelectDialog;
import app.fragments.FragmentHost;
import util.ReadingConsumer;

/**
 * Single choice of a measurement location, "not set" first.
 */
public class LocationPicker {

	/**
	 * @param forEntry true when picking the location of a reading, false for the profile's default
	 */
	public static void show(FragmentHost host, String key, MeasurementLocation current, boolean forEntry) {
		MeasurementLocation[] locations = MeasurementLocation.values();
		String[] names = new String[locations.length];
		for (int i = 0; i < locations.length; i++)
			names[i] = host.getContext().getString(locations[i].textResId);
		String title = host.getContext().getString(forEntry
				? R.string.frag_entryeditor_location
				: R.string.fee_config__defaultlocation);
		ItemSelectDialog.show(host, key, title, names, current.ordinal());
	}

	public static void listenForResult(FragmentHost host, String key, ReadingConsumer<MeasurementLocation> listener) {
		ItemSelectDialog.setResultListener(host, key, index -> listener.accept(MeasurementLocation.values()[(Integer) index]));
	}
}
