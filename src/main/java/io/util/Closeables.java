/*
 * Closes a resource while keeping any earlier failure as the primary one. A null resource is
 * skipped; with no pending throwable a close failure propagates, otherwise it is attached to the
 * pending throwable as suppressed.
 */
package io.util;

import java.io.Closeable;

import errors.Throwables;

public abstract class Closeables {

    public static final void closeAndSuppress(Closeable resource, Throwable throwable) {
        try {
            if (resource == null) {
                return;
            }
            if (throwable == null) {
                resource.close();
                return;
            }

            try {
                resource.close();
            } catch (Throwable cause) {
                Throwables.addSuppressed(throwable, cause);
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so checked throwables escape undeclared.
        throw (T) thrown;
    }
}
