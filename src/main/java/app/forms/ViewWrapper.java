/*
 * Lets an arbitrary existing View be used as a form Item.
 */
package app.forms;

import android.content.Context;
import android.view.View;

public class ViewWrapper extends Item {
	public ViewWrapper(Context context, View view) {
		super(context);
		setView(view);
	}

	@Override
	public ViewWrapper getSelf() {
		return this;
	}
}
