/*
 * Keeps the history chart's display flags in the current profile's comment string, read as a
 * query-encoded list. The constructor reads positions 1, 2 and 6, and save writes the list back
 * only when it differs. For example, a comment split into ["0", "0", "1"] gives showHeader false
 * and showGrid true, and leaves showAverage at its default of false.
 */
package app.history.view;

import android.app.Activity;

import app.profile.Profile;

import app.util.StringUtils;

public class ChartSettings {

	private boolean showHeader = true;
	public boolean showGrid = true;
	public boolean showAverage = false;

	public ChartSettings() {
		String comment = Profile.getCurrent().getComment();
		if( comment != null ) {
			String[] encoded = StringUtils.splitQuery(comment);
			// Missing or empty positions keep the field defaults, so a short or old comment still
			// yields usable settings.
			if( encoded.length > 1 ) {
				if( !encoded[1].isEmpty() ) {
					showHeader = encoded[1].equals("1");
				}
			}
			if( encoded.length > 2 ) {
				if( !encoded[2].isEmpty() ) {
					showGrid = encoded[2].equals("1");
				}
			}
			if( encoded.length > 6 ) {
				if( !encoded[6].isEmpty() ) {
					showAverage = encoded[6].equals("1");
				}
			}
		}
	}

	private String toPrefString() {
		// Positions 0 and 3 to 5 are always written as fixed values, so any other values stored
		// there are overwritten on save.
		return StringUtils.buildQueryString("0",
				showHeader ? "1" : "0",
				showGrid ? "1" : "0",
				"1",
				"1",
				"1",
				showAverage ? "1" : "0"
			);
	}

	public void save(Activity activity) {
		String currentSetting = Profile.getCurrent().getComment();
		String newSetting = toPrefString();
		// Skipping an unchanged value avoids writing to the profile when nothing changed.
		if( currentSetting == null || !currentSetting.equals(newSetting) ) {
			Profile.getCurrent().setComment(activity, newSetting);
		}
	}
}
