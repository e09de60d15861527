/*
 * Static shortcuts over View.MeasureSpec for reading a spec's mode and size and for building
 * specs, including exact specs limited by a parent spec.
 */
package measure;

import android.view.View;
import android.view.View.MeasureSpec;

/**
 * Helpers for View.MeasureSpec values.
 */
public abstract class MeasureSpecs {

    /**
     * A spec with no limit and size 0.
     */
    public static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    public static int getSize(int spec) {
        return MeasureSpec.getSize(spec);
    }

    public static int getMode(int spec) {
        return MeasureSpec.getMode(spec);
    }

    public static boolean isExactly(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY;
    }

    public static boolean isAtMost(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.AT_MOST;
    }

    public static boolean isUnspecified(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED;
    }

    /**
     * True for EXACTLY and AT_MOST.
     */
    public static boolean hasSize(int spec) {
        return !isUnspecified(spec);
    }

    public static int makeMeasureSpec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    public static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /** A spec of the given size, with the mode of the given spec. */
    public static int specWithSize(int spec, int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(spec));
    }

    public static int resolveSize(int size, int spec) {
        return View.resolveSize(size, spec);
    }

    /** An exact spec of the wanted size, limited by the spec. */
    public static int resolveWrapSize(int spec, int size) {
        // View.resolveSize keeps size under UNSPECIFIED, takes the spec size under EXACTLY, and
        // takes the smaller of the two under AT_MOST. With AT_MOST 300, size 200 gives
        // exactly(200) and size 400 gives exactly(300).
        return exactly(View.resolveSize(size, spec));
    }
}
