/*
 * Receives a broadcast and passes its context and intent unchanged to
 * RemindersManager.onBootCompleted, doing nothing else itself.
 */
package com.lordevex.blood.pressure.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordevex.blood.pressure.features.reminder.RemindersManager;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RemindersManager.onBootCompleted(context, intent);
	}

}
