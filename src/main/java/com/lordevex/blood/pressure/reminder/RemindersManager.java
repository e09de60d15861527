/*
 * Keeps reminders in a private SharedPreferences file, one serialized entry per reminder id, and
 * drives their alarms and notifications. Each saved reminder carries a request code drawn from a
 * persisted counter, and that code is the PendingIntent request code of its AlarmManager alarm.
 * When the alarm broadcast comes back here, onReceive finds the reminder by that code, posts the
 * profile's notification and saves the reminder again, which draws a new code and schedules the
 * next alarm.
 */
package com.lordevex.blood.pressure.reminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import util.Logger;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.Profile;
import com.lordevex.blood.pressure.data.ProfileStore;
import com.lordevex.blood.pressure.data.Reminder;
import com.lordevex.lib.LocaleUtils;
import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RemindersManager extends BroadcastReceiver {

	/**
	 * Static monitor shared by all paths; Java monitors are reentrant, so onReceive and
	 * rescheduleActive can call loadReminders and saveReminder while already holding it.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Called when a scheduled reminder alarm fires: finds the reminder by its request code,
	 * shows the notification and saves (and so reschedules) the reminder.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (LOCK) {
			try {
				Logger.log("reminder", "On receive [{}]", intent);
				
				// Both extras default to -1 when absent; saveReminder only ever stores positive
				// request codes, so an intent without bp.rq matches no reminder.
				int rq = intent.getIntExtra("bp.rq", -1);
				int timecodeOfSchedule = intent.getIntExtra("bp.timecode", -1);
				Logger.log("reminder", "On receive - [rq={}, scheduledAt={} {}]", rq, LocaleUtils.formatDate(timecodeOfSchedule), LocaleUtils.formatTime(timecodeOfSchedule));
	
				/* 
				 * Find the matching request code - current 
				 */
				Reminder[] reminders = loadReminders(context, null);
				Reminder match = null;
				for (Reminder reminder : reminders) {
					if (reminder.getRequestCode() == rq) {
						match = reminder;
						Logger.log("reminder", "On receive - found matching reminder [{}]", reminder.getRequestCode());
						break;
					}
				}
				
				if (match == null) {
					Logger.log("reminder", "On receive - Matching intent not found, ignoring alarm");
					return;
				}
				
				Logger.log("reminder", "On receive - Calling notification update, changing alarm request code to -1 and calling save");
				// The alarm carrying this code has already fired, so the code is cleared;
				// saveReminder then skips cancelAlarm and gives the reminder a fresh code and a
				// new alarm from getTimecode.
				match.setRequestCode(-1);
				match.setScheduledAt(timecodeOfSchedule);
				showNotification(context, match, timecodeOfSchedule);
				saveReminder(context, match);
			}
			catch (Exception x) {
				ErrorReporter.report(x, true, context);
			}
		}
	}

	/**
	 * Removes the stored entry and cancels its alarm; a null reminder is ignored, and the
	 * timestamp key is bumped as in saveReminder.
	 */
	public static void deleteReminder(Context context, Reminder reminder) {
		synchronized (LOCK) {
			if (reminder == null)
				return;
			
			try {
				Logger.log("reminder", "Delete Reminder - Deleting reminder [{}]", reminder.getId());
				
				SharedPreferences preferences = context.getSharedPreferences("com.lordevex.bp.reminders", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("bp.reminder." + reminder.getId().toString());
				editor.putLong("bp.reminders.timestamp", System.currentTimeMillis());
				editor.apply();
				
				Logger.log("reminder", "Delete Reminder - calling 'deleteIntent'");
				cancelAlarm(context, reminder.getRequestCode());
			}
			catch (Exception ex) {
				ErrorReporter.report(ex, true, context);
			}
		}
	}
	
	/**
	 * If the "request code" is > 0 it means it was scheduled in the past.
	 * At the save event, the OLD request code is cancelled if > 0, then a NEW request code is assigned and the alarm is scheduled.
	 */
	public static void saveReminder(Context context, Reminder reminder) {
		synchronized (LOCK) {
			if (reminder == null)
				return;
			
			try {
				Logger.log("reminder", "Save reminder - [{}]", reminder.getId());
				
				// Only a positive code has a pending alarm to cancel; -1 means none was scheduled
				// or it already fired.
				if (reminder.getRequestCode() > 0) {
					Logger.log("reminder", "Save reminder - deleting pending intent [requestCode={}, reminder={}]", reminder.getRequestCode(), reminder.getId());
					cancelAlarm(context, reminder.getRequestCode());
					reminder.setRequestCode(-1);
				}
				
				SharedPreferences preferences = context.getSharedPreferences("com.lordevex.bp.reminders", Context.MODE_PRIVATE);

				// The counter starts at 0, so the first code is 1; reaching Integer.MAX_VALUE
				// wraps to 1, keeping every code positive and never 0, which scheduleAlarm would
				// refuse.
				int lastUsedReq = preferences.getInt("bp.lastUsedRequest", 0);
				lastUsedReq++;
				if (lastUsedReq == Integer.MAX_VALUE) {
					lastUsedReq = 1;
				}
				
				reminder.setRequestCode(lastUsedReq);

				// apply writes to disk asynchronously, but the in-memory preferences change at
				// once, so a following loadReminders in this process sees the new entry and
				// counter.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("bp.lastUsedRequest", lastUsedReq);
				editor.putString("bp.reminder." + reminder.getId().toString(), reminder.serialize());
				editor.putLong("bp.reminders.timestamp", System.currentTimeMillis());
				editor.apply();
				
				Logger.log("reminder", "Save reminder - saved data for [{}] with new request code [{}], calling update intent", reminder.getId(), reminder.getRequestCode());
				scheduleAlarm(context, reminder);
			}
			catch (Exception x) {
				ErrorReporter.report(x, true, context);
			}
		}
	}
	
	/**
	 * Returns stored reminders, optionally limited to one profile, sorted by ReminderComparator;
	 * entries whose profile is missing or deleted are skipped but left in storage, and exceptions
	 * are not caught here.
	 */
	public static Reminder[] loadReminders(Context context, Profile profile) {
		synchronized (LOCK) {
			ProfileStore.load(context);
			SharedPreferences preferences = context.getSharedPreferences("com.lordevex.bp.reminders", Context.MODE_PRIVATE);
			
			List<Reminder> list = new ArrayList<Reminder>();
			
			Map<String, ?> items = preferences.getAll();
			for (String key : items.keySet()) {
				// The prefix excludes the other keys in this file: bp.lastUsedRequest, and
				// bp.reminders.timestamp, whose character after "reminder" is "s", not ".".
				if (key.startsWith("bp.reminder.")) {
					String data = preferences.getString(key, null);
					if ((data != null) && (!data.isEmpty())) {
						Reminder reminder = new Reminder(data);
						Profile profileFound = ProfileStore.getProfile(reminder.getProfileId());
						if ((profileFound == null) || (profileFound.isDeleted())) {
							Logger.log("reminder", "Ignored reminder [{}] - profile null or deleted [{}]", reminder.getId(), profileFound);
							continue;
						}

						if (profile != null) {
							if (profile.getId() != reminder.getProfileId()) {
								Logger.log("reminder", "Ignored reminder [{}] - profile mismatch [got={}, expected={}]", reminder.getId(), profileFound.getId(), profile.getId());
								continue;
							}
						}

						Logger.log("reminder", "Loaded reminder [{}] with intent request [{}]", reminder.getId(), reminder.getRequestCode());
						list.add(reminder);
					}
				}
			}

			Reminder[] items2 = list.toArray(new Reminder[list.size()]);
			Arrays.sort(items2, new ReminderComparator());
			return items2;
		}
	}
	
	/**
	 * The intent argument is not read; every active reminder gets a new request code and alarm,
	 * and any failure is reported rather than thrown.
	 */
	public static void rescheduleAll(Context context, Intent intent) {
		/* 
		 * Just reschedule alarms for all active.
		 */
		synchronized (LOCK) {
			try {
				rescheduleActive(context, false);
			}
			catch (Exception ex) {
				ErrorReporter.report(ex, true, context);
			}
		}
	}

	/**
	 * Reset request code to -1, so it looks as if it was never scheduled.
	 * Then call the 'save' method, which also reschedules the alarm.
	 */
	private static void rescheduleActive(Context context, boolean ignoreDeleted) {
		for (Reminder reminder : loadReminders(context, null)) {
			if (reminder.isActive()) {
				// Clearing the code makes saveReminder skip cancelAlarm, so the old code is
				// abandoned and a fresh one is drawn from the counter.
				reminder.setRequestCode(-1);
				saveReminder(context, reminder);
			}
		}
	}

	/**
	 * Cancels the profile's reminder notification; the id 1000000 + profileId must match the one
	 * showNotification posts, e.g. 1000003 for profile 3.
	 */
	public static void dismissNotification(Context context, int profileId) {
		int requestCode = 1000000 + profileId;
		
		try {
			Logger.log("reminder", "Dismissing notification for request code [{}]", requestCode);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(requestCode);
		}
		catch (Exception ex) {
			ErrorReporter.report(ex, true, context);
		}		
	}
	
	/**
	 * Posts one notification per profile under id 1000000 + profileId, so a later reminder for the
	 * same profile replaces it. It is ongoing and not auto-cancelled, so it stays until
	 * dismissNotification removes it; a tap broadcasts to NotificationClickReceiver with the
	 * profile id.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void showNotification(Context context, Reminder reminder, int timecodeOfSchedule) {
		ProfileStore.load(context);
		Profile profile = ProfileStore.getProfile(reminder.getProfileId());
		
		String title = context.getString(R.string.bp_reminders_Notification_Header);
		String defaultMsg = context.getString(R.string.bp_reminders_Notification_DefaultMessage);
		
		String note = reminder.getNote();
		title = String.format(title, profile.getName().trim());
		String msg = (note == null || note.isEmpty()) ? defaultMsg : note;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int requestCode = 1000000 + reminder.getProfileId();
		Logger.log("reminder", "Updating notification with request code [{}] - [title={}, msg={}]", requestCode, title, msg);
		
		Intent intent = new Intent(context, NotificationClickReceiver.class);
		intent.putExtra("bp.rem.profileId", reminder.getProfileId());

		android.app.Notification.Builder nBuilder = new android.app.Notification.Builder(context);
		PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		nBuilder.setAutoCancel(false);
		nBuilder.setContentTitle(title);
		nBuilder.setContentIntent(notifyPendingIntent);
		nBuilder.setOngoing(true);
		nBuilder.setSmallIcon(R.drawable.ic_launcher);
		nBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_LIGHTS);
		nBuilder.setWhen(timecodeToMillis(timecodeOfSchedule));
		
		android.app.Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? nBuilder.build() : nBuilder.getNotification());
		notificationManager.notify(requestCode, notification);
	}
	
	/*
	 * Cancels the alarm scheduled with the given request code.
	 */
	private static void cancelAlarm(Context context, int requestCode) {
		try {
			// Negative codes mean no alarm; the intent has no extras because PendingIntent
			// matching ignores extras, so request code and target class alone find the scheduled
			// alarm.
			if (requestCode >= 0) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, RemindersManager.class), PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarm.cancel(pendingIntent);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets a wake-up alarm for the reminder's timecode under its request code; it does nothing for
	 * a null reminder, a code of 0 or less, or a timecode of 0 or less.
	 */
	@SuppressLint("NewApi")
	private static void scheduleAlarm(Context context, Reminder reminder) {
		if (reminder == null || reminder.getRequestCode() <= 0)
			return;
		
		int timecodeOfSchedule = reminder.getTimecode();
		long millis = timecodeToMillis(timecodeOfSchedule);
		
		Logger.log("reminder", "Update intent - Scheduling for [tc={}] which is [{} {}, ms={}], intent is created only if timecode > 0", timecodeOfSchedule, LocaleUtils.formatDate(timecodeOfSchedule), LocaleUtils.formatTime(timecodeOfSchedule), millis);

		if (timecodeOfSchedule > 0) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, RemindersManager.class);
			intent.putExtra("bp.rq", reminder.getRequestCode());
			intent.putExtra("bp.timecode", timecodeOfSchedule);

			// cancel any alarm pending for this request code before scheduling the new one
			PendingIntent oldPendingIntent = PendingIntent.getBroadcast(context, reminder.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(oldPendingIntent);

			PendingIntent newPendingIntent = PendingIntent.getBroadcast(context, reminder.getRequestCode(), intent, 0);
			// From KitKat, set() may be delivered inexactly, so setExact keeps the reminder on
			// time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Logger.log("reminder", "Update intent - Set Exacat Intent [{}], [{}]", intent, newPendingIntent);
				alarm.setExact(AlarmManager.RTC_WAKEUP, millis, newPendingIntent);
			}
			else {
				Logger.log("reminder", "Update intent - Set Intent [{}], [{}]", intent, newPendingIntent);
				alarm.set(AlarmManager.RTC_WAKEUP, millis, newPendingIntent);
			}
		}
	}
	
	/**
	 * Reads the timecode as minutes of local wall-clock time and subtracts the zone offset to get
	 * UTC epoch millis; the offset is taken at local millis minus the raw offset, so daylight
	 * saving counts. In a zone fixed at UTC+1, timecode 60 gives 3,600,000 ms, the offset at 0 is
	 * 3,600,000, and the result is 0. The 60L keeps the product in long range.
	 */
	private static long timecodeToMillis(int timecodeOfSchedule) {
		return (timecodeOfSchedule * 60L * 1000L) - TimeZone.getDefault().getOffset(timecodeOfSchedule * 60L * 1000L - TimeZone.getDefault().getRawOffset());
	}
}
