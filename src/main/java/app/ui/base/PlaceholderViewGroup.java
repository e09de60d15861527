/*
 * Abstract ViewGroup base built with a null Context, plus an empty nested Params type.
 */
package app.ui.base;

import android.view.ViewGroup;

public abstract class PlaceholderViewGroup extends ViewGroup {

    protected PlaceholderViewGroup() {
        super(null);
    }

    public abstract static class Params {
    }
}
