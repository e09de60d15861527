/*
 * Stores the time of the last answer in shared preferences and blocks the prompt for thirty days
 * after it.
 */
package app.rating;

import android.content.Context;
import android.content.SharedPreferences;

import app.fragments.AppContext;

/**
 * Keeps the rating prompt from coming back soon after the user answered it.
 */
public abstract class RecentActionGate {

    /**
     * The L suffix keeps the product in long range, because 2,592,000,000 overflows an int.
     */
    private static final long BLOCKED_MILLIS = 30L * 24 * 60 * 60 * 1000;

    public static boolean isBlocked() {
        // With nothing recorded the default is 0, so the gap is huge and the prompt is not
        // blocked.
        return System.currentTimeMillis() - preferences().getLong("lastAction", 0L) < BLOCKED_MILLIS;
    }

    public static void record() {
        preferences().edit().putLong("lastAction", System.currentTimeMillis()).apply();
    }

    private static SharedPreferences preferences() {
        return AppContext.getContext().getSharedPreferences("RateDialog.SP", Context.MODE_PRIVATE);
    }
}
