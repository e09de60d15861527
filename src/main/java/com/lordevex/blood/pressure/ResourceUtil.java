/*
 * Returns Resources objects, falling back to the application instance's resources when a context
 * cannot supply them.
 */
package com.lordevex.blood.pressure;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

public abstract class ResourceUtil {

    public static Resources resourcesFrom(Context context) {
        try {
            return context.getResources();
        } catch (RuntimeException ex) {
            return App.getInstance().getResources();
        }
    }

    public static Resources appResources() {
        return App.getInstance().getResources();
    }

    public static Resources resourcesFromInflater(LayoutInflater inflater) {
        return resourcesFrom(inflater.getContext());
    }
}
