/*
 * Turns a tap on a reminder notification into the popup: reads the profile id extra (-1 when
 * absent) and starts NotificationPopupActivity with it in a new, cleared task, since a receiver
 * has no activity task.
 */
package com.lordevex.blood.pressure.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.Logger;

public class NotificationClickReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int profileId = intent.getIntExtra("bp.rem.profileId", -1);
		
		Logger.log("reminder", "Notification click - profile [{}]", profileId);

		Intent myIntent = new Intent(context, NotificationPopupActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		myIntent.putExtra("bp.rem.profileId", profileId);

		context.startActivity(myIntent);
	}

}
