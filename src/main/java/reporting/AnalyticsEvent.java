/*
 * Times an event from start to stop and writes one debug log line with its values.
 */
package reporting;

import android.os.SystemClock;
import android.util.Log;

/**
 * A timed event: logs its name, values and duration when it ends.
 */
public class AnalyticsEvent {

    private final String name;
    /**
     * Set at construction, so timing starts in start.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    private final StringBuilder values = new StringBuilder();

    private AnalyticsEvent(String name) {
        this.name = name;
    }

    public static AnalyticsEvent start(String name) {
        return new AnalyticsEvent(name);
    }

    public AnalyticsEvent put(String key, int value) {
        values.append(' ').append(key).append('=').append(value);
        return this;
    }

    public void stop() {
        // E.g. start("sync").put("rows", 3) stopped 120 ms later logs "sync rows=3 (120 ms)".
        Log.d("AnalyticsEvent", name + values + " (" + (SystemClock.elapsedRealtime() - startTime) + " ms)");
    }
}
