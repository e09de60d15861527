/*
 * Gives static access to the application, the activity last created or resumed, and traits of the
 * current configuration and network. Each trait is read again on every call, so the answers follow
 * rotation and configuration changes.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lordevex.blood.pressure.App;

import java.lang.ref.WeakReference;

/**
 * The application, the activity on screen, and the screen's traits.
 */
public abstract class AppContext
{
    public enum ConnectionType
    {
        NONE,
        WIFI,
        MOBILE
    }

    /**
     * A weak reference, so a finished activity can be collected; it starts out empty.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static void onActivityCreated(Activity activity)
    {
        currentActivity = new WeakReference<>(activity);
    }

    public static void onActivityResumed(Activity activity)
    {
        currentActivity = new WeakReference<>(activity);
    }

    public static Application getApplication()
    {
        return App.getInstance();
    }

    public static Context getContext()
    {
        return getApplication();
    }

    /**
     * This returns null before any activity is recorded, or once the last one has been collected.
     */
    public static Activity getCurrentActivity()
    {
        return currentActivity.get();
    }

    private static Configuration configuration()
    {
        return getApplication().getResources().getConfiguration();
    }

    public static boolean isTablet()
    {
        // The smallest width does not change with rotation, unlike isWide.
        return configuration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeScreen()
    {
        return (configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape()
    {
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The current width, so a phone may count as wide in landscape.
     */
    public static boolean isWide()
    {
        return configuration().screenWidthDp >= 600;
    }

    public static float getTextScale()
    {
        return configuration().fontScale;
    }

    public static ConnectionType getConnectionType(Context context)
    {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, or one that is not connected, the result is NONE.
        if (info == null || !info.isConnected()) return ConnectionType.NONE;
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionType.WIFI : ConnectionType.MOBILE;
    }
}
