/*
 * Static reporting calls that all end in android.util.Log: errors at error level under one tag,
 * and events and screens at info level with a prefix. The ad helpers log named events. runSafely
 * runs an interruptible action and logs an interruption instead of throwing it.
 */
package reporting;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.fragments.AppContext;

/**
 * Error and event reporting; writes through android.util.Log (no remote service).
 */
public abstract class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    /** An action that may be interrupted, e.g. CountDownLatch::await. */
    public interface Interruptible {
        void run() throws InterruptedException;
    }

    public static void report(Throwable ex) {
        Log.e(TAG, "Error", ex);
    }

    public static void report(String message, Throwable ex) {
        Log.e(TAG, message, ex);
    }

    public static void report(Throwable ex, boolean critical, Context context) {
        // Only the message depends on critical.
        Log.e(TAG, critical ? "Critical error" : "Error", ex);
    }

    public static void logExceptionWithData(Throwable ex, String data) {
        report(data, ex);
    }

    public static void logEvent(String name) {
        Log.i(TAG, "Event: " + name);
    }

    public static void trackScreen(String name) {
        Log.i(TAG, "Screen: " + name);
    }

    public static void flush() {
    }

    public static void runSafely(Interruptible action) {
        try {
            action.run();
        } catch (InterruptedException ex) {
            // The interrupt flag is set again so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            report(ex);
        }
    }

    public static void reportRecoveredProfile() {
        logEvent("recovered-profile");
    }

    /** No ads in an automated test lab (Firebase Test Lab sets this system setting). */
    public static boolean shouldSkipAds() {
        Context context = AppContext.getContext();
        // False when no context is available or the setting is not "true".
        return context != null && "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    public static void logAdLoadFailed() {
        logEvent("ad-load-failed");
    }

    public static void logAdNotLoaded() {
        logEvent("ad-not-loaded");
    }

    public static void logAdShown() {
        logEvent("ad-shown");
    }

    public static void logAdTooSoon() {
        logEvent("ad-too-soon");
    }

    public static void logAdsDisabled(Object status) {
        // The status is appended in its string form.
        logEvent("ads-disabled-" + status);
    }
}
