/*
 * Answers whether the notification permission applies and is held, treating every API level below
 * 33 (TIRAMISU) as already allowed. Callers check isPermissionRequired first, then
 * areNotificationsEnabled, and then use shouldShowRationale to choose between showing an
 * explanation and requesting the permission directly.
 */
package fendaza;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

abstract class NotificationPermissions
{

    public static boolean areNotificationsEnabled(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return true;
        } else
        {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean shouldShowRationale(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
        }

        // Below API 33 there is no runtime request, so a rationale is never due.
        return false;
    }

    public static boolean isPermissionRequired()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }



}
