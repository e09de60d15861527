/*
 * Flashes a view's background in a translucent colour, then restores a given background resource
 * after a fixed delay.
 */
package app.animation;

import android.view.View;

/** Short background flashes that draw attention to a view. */
public class ViewDecorator {

	private static final int VALUE_CHANGED_COLOR = 0x660099cc;
	private static final int NEGATIVE_BLINK_COLOR = 0x66ff0000;
	private static final long FLASH_MILLIS = 400;

	public static void playValueChangedAnim(View view, int backgroundRes) {
		flash(view, VALUE_CHANGED_COLOR, backgroundRes);
	}

	public static void playNegativeBlink(View view, int backgroundRes) {
		flash(view, NEGATIVE_BLINK_COLOR, backgroundRes);
	}

	private static void flash(View view, int color, int backgroundRes) {
		view.setBackgroundColor(color);
		// The restore is posted to the view, so it runs 400 ms later; an earlier pending restore
		// still fires and can end a later flash early.
		view.postDelayed(() -> view.setBackgroundResource(backgroundRes), FLASH_MILLIS);
	}
}
