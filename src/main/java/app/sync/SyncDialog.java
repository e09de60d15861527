package app.sync;

import androidx.fragment.app.FragmentManager;

/**
 * Synchronisation options. There is no synchronisation service, and the More menu has no Sync tile.
 */
public abstract class SyncDialog {

    /**
     * Empty: calling it shows nothing and leaves the fragment manager untouched.
     */
    public static void show(FragmentManager fragmentManager) {
    }
}
