/*
 * Maps two visibility states to the matching Android View constants.
 */
package app.display;

import android.view.View;

public enum VisibilityState {
	VISIBLE(View.VISIBLE),
	INVISIBLE(View.INVISIBLE);

	public final int value;

	VisibilityState(int value) {
		this.value = value;
	}
}
