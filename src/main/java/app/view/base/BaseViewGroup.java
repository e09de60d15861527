/*
 * Abstract base ViewGroup whose only constructor passes a null Context to ViewGroup.
 */
package app.view.base;

import android.view.ViewGroup;

public abstract class BaseViewGroup extends ViewGroup {
    protected BaseViewGroup() {
        super(null);
    }
}
