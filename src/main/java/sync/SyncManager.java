package sync;

/**
 * The synchronisation settings, stored with the app settings.
 * There is no synchronisation service: the settings are only kept as they were saved.
 */
public class SyncManager {

    private static final SyncManager instance = new SyncManager();

    private String settings = "";

    public static SyncManager getInstance() {
        return instance;
    }

    public synchronized void load(String serialized) {
        settings = serialized;
    }

    public synchronized String serialize() {
        return settings;
    }
}
