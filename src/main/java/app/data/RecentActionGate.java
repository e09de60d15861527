/*
 * Caches two settings read from the "DisclaimerFragment.SP" preferences file: whether the
 * disclaimer was accepted and the chosen theme. Both are loaded together the first time any getter
 * or setTheme runs, and a null cachedTheme is what marks the cache as not loaded yet. The public
 * methods are synchronized on the class so that loading and writing cannot interleave. Writes
 * update the cache at once and save with apply.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lordevex.blood.pressure.features.profiles.preferences.ProfileSettingsActivity.ThemeMode;

import app.fragments.AppContext;

import reporting.AnalyticsEvent;
import reporting.ErrorReporter;

abstract public class RecentActionGate {

    // variables
    private static boolean disclaimerAccepted;
    /**
     * It is never null after loading, because readThemeFrom always returns an enum value, so the
     * preferences file is read at most once.
     */
    private static ThemeMode cachedTheme;

    public static synchronized boolean isDisclaimerAccepted() {
        // Loads through AppContext.getContext(), while getTheme and setTheme use the caller's
        // context.
        loadPreferences(AppContext.getContext());
        return disclaimerAccepted;
    }

    public static synchronized ThemeMode getTheme(Context context) {
        loadPreferences(context);
        return cachedTheme;
    }

    private static void loadPreferences(Context context) {
        if (cachedTheme == null) {
            AnalyticsEvent e = AnalyticsEvent.start("shared_preferences_init");
            SharedPreferences preferences = context.getSharedPreferences("DisclaimerFragment" + ".SP", Context.MODE_PRIVATE);
            // A missing key reads as not accepted.
            disclaimerAccepted = preferences.getBoolean("accepted", false);
            cachedTheme = readThemeFrom(preferences);
            e.stop();
        }
    }

    private static ThemeMode readThemeFrom(SharedPreferences preferences) {
        ThemeMode value;

        // The default theme follows the OS on API 29 (Q) and later and is LIGHT below that.
        final boolean isSupportNativeDarkMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        if (isSupportNativeDarkMode) {
            value = ThemeMode.OS_DEFAULT;
        } else {
            value = ThemeMode.LIGHT;
        }

        try {
            // An unknown stored name makes valueOf throw IllegalArgumentException, which is
            // reported while the default is kept.
            value = ThemeMode.valueOf(preferences.getString("theme", value.name()));
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        return value;
    }

    public static synchronized void acceptDisclaimer() {
        // The cache is not loaded first; a later load still reads true, because apply updates the
        // in-memory preferences at once.
        disclaimerAccepted = true;
        SharedPreferences preferences = AppContext.getApplication().getSharedPreferences("DisclaimerFragment" + ".SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("accepted", true);
        editor.apply();
    }

    public static synchronized boolean setTheme(Context context, ThemeMode newTheme) {
        loadPreferences(context);
        // Returns whether the theme changed, and nothing is written when the new theme equals the
        // current one.
        if (cachedTheme != newTheme) {
            SharedPreferences preferences = context.getSharedPreferences("DisclaimerFragment" + ".SP", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("theme", newTheme.name());
            editor.apply();
            cachedTheme = newTheme;
            return true;
        } else {
            return false;
        }
    }

}
