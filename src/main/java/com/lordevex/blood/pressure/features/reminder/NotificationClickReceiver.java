/*
 * Turns a received broadcast into a launch of NotificationPopupActivity, passing along the profile
 * id extra, which is -1 when absent.
 */
package com.lordevex.blood.pressure.features.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import analytics.Analytics;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int profileId = intent.getIntExtra(RemindersManager.EXTRA_PROFILE_ID, -1);

        Analytics.debug("reminder", "Notification click - profile [{}]", profileId);

        Intent popup = new Intent(context, NotificationPopupActivity.class);
        // A receiver's context is not an activity, so NEW_TASK is needed to start one; CLEAR_TASK
        // also removes any activities already in that task.
        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        popup.putExtra(RemindersManager.EXTRA_PROFILE_ID, profileId);

        context.startActivity(popup);
    }
}
