/*
 * Sends the app's messages to android.util.Log under one fixed tag, except the formatted overload,
 * which takes its own tag. check, assertNotNull and fail only write an error entry and never
 * throw, so the caller keeps running after a failed check.
 */
package util;

import android.util.Log;

/**
 * Debug log and soft assertions; writes through android.util.Log.
 */
public abstract class Logger {

    private static final String TAG = "BPDiary";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message, Throwable ex) {
        Log.i(TAG, message, ex);
    }

    /** Logs a message whose "{}" placeholders are replaced by the arguments, in order. */
    public static void log(String tag, String format, Object... args) {
        // Uses the tag passed in, not the class tag.
        Log.i(tag, format(format, args));
    }

    public static void d(String message, Throwable ex) {
        Log.d(TAG, message, ex);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable ex) {
        Log.e(TAG, message, ex);
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            Log.e(TAG, "Check failed: " + message);
        }
    }

    public static void assertNotNull(Object value, String message) {
        check(value != null, message);
    }

    public static void fail(String message) {
        check(false, message);
    }

    /**
     * Each argument fills the next "{}", scanning from after the previous one. format("a {} b {}",
     * 1) appends "a " and "1", moves start to 4, runs out of arguments and appends " b {}", giving
     * "a 1 b {}". Arguments left over after the last placeholder are dropped.
     */
    public static String format(String format, Object... args) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int index = format.indexOf("{}", start);
            if (index < 0) {
                break;
            }
            result.append(format, start, index).append(arg);
            start = index + 2;
        }
        return result.append(format.substring(start)).toString();
    }
}
