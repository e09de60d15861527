package analytics;

import android.util.Log;

/**
 * Tagged event log; messages may hold "{}" placeholders, replaced by the arguments in order.
 */
public abstract class Analytics {

    /**
     * Only debug fills "{}" placeholders; info, warning and error log the message text exactly as
     * given.
     */
    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, util.Logger.format(format, args));
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
