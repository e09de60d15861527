/*
 * Stores reminders as serialized strings in a private SharedPreferences file, one key per reminder
 * id, and arms one AlarmManager broadcast per reminder, identified by a positive request code.
 * saveReminder cancels any old alarm, assigns a request code from a stored counter when the
 * reminder has a negative one, commits the data and schedules the next alarm time. When the alarm
 * fires, onReceive finds the reminder by request code, ignores a repeat for the same timecode,
 * shows one notification per profile and saves the reminder again, which arms its next alarm.
 * onBootCompleted re-saves every enabled reminder to re-arm alarms. A single static lock
 * serializes loading, saving, deleting and receiving.
 */
package com.lordevex.blood.pressure.features.reminder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lordevex.blood.pressure.R;

import reporting.ErrorReporter;

import app.profile.Profile;
import app.profile.ProfileManager;
import app.util.TimeFormat;

import bloodpressure.model.ReminderItem;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class RemindersManager extends BroadcastReceiver {
    private static final String EXTRA_REQUEST_CODE = "bp.rq";
    private static final String EXTRA_TIMECODE = "bp.timecode";

    public static final String NOTIFICATION_CHANNEL_ID = "bp.rq";

    public static final String EXTRA_PROFILE_ID = "bp.rem.profileId";
    public static final String EXTRA_REQUEST_CODE_NAME = "bp.rem.requestCode";

    /**
     * Notification ids are this offset plus the profile id, so there is one notification slot per
     * profile; for profile 3 the id is 1000003, and a later reminder for that profile replaces the
     * one shown.
     */
    public static final int NOTIFICATION_REQUEST_OFFSET = 1000000;

    private static final String REMINDER_PREFIX = "bp.reminder.";

    private static final String SETTINGS_FILENAME = "com.lordevex.bp.reminders";
    private static final String REMINDERS_LAST_TIMESTAMP = "bp.reminders.timestamp";

    /**
     * Guards the preferences file and alarm state across all static entry points; Java monitors
     * are reentrant, so onReceive can call loadReminders and saveReminder while holding it.
     */
    private static final Object lock = new Object();

    /**
     * Before API 24 there is no query for this, so notifications are treated as enabled.
     */
    private boolean checkNotificationsEnabled(NotificationManager notificationManager) {
        boolean notificationsEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationsEnabled = notificationManager.areNotificationsEnabled();
            Log.w("reminder", "Notifications enabled = " + notificationsEnabled);
        } else {
            Log.w("reminder", "Notifications enabled by default");
        }
        return notificationsEnabled;
    }

    /**
     * Failures are reported rather than thrown, so callers such as the popup continue to their
     * next step.
     */
    public static void cancelNotification(Context context, int profileId) {
        int requestCode = NOTIFICATION_REQUEST_OFFSET + profileId;
        try {
            Analytics.debug("reminder", "Dismissing notification for request code [{}]", requestCode);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(requestCode);

        } catch (Exception e) {
            ErrorReporter.report("Failed canceling notification", e);
        }
    }

    /**
     * The reminder's alarm request code doubles as this PendingIntent's request code, so each
     * reminder gets its own intent; FLAG_UPDATE_CURRENT replaces the extras of an existing one
     * with the same code.
     */
    private PendingIntent createPopupIntent(Context context, int profileId, int requestCode) {
        Intent popupIntent = new Intent(context, NotificationPopupActivity.class);
        popupIntent.putExtra(EXTRA_REQUEST_CODE_NAME, requestCode);
        popupIntent.putExtra(EXTRA_PROFILE_ID, profileId);

        return PendingIntent.getActivity(context, requestCode, popupIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called before each notification on API 26 and later; once a channel with this id exists,
     * Android keeps the user's importance, light and vibration settings, so these values only take
     * effect on first creation.
     */
    private void ensureNotificationChannel(Context context, NotificationManager notificationManager) {
        String channelName = context.getString(R.string.bp_reminders_ReminderMenuItem);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });

        Log.w("reminder", "Created notification channel [" + NOTIFICATION_CHANNEL_ID + "]");
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Requires a positive request code, which saveReminder assigns before calling this; a null
     * reminder or a code of zero or less schedules nothing.
     */
    private static void scheduleAlarm(Context context, ReminderItem reminder) {
        if (reminder == null || reminder.getPendingIntentAlarmRequestCode() <= 0) {
            Analytics.warning("reminder", "Update intent skipped, no reminder or negative request code: " + reminder);
            return;
        }

        // The timecode counts minutes of local wall-clock time; a value of zero or less means
        // there is no next alarm.
        int nextTimecode = reminder.nextAlarmTime();
        long nextTimeMs = timecodeToUtcMillis(nextTimecode);

        Analytics.debug("reminder",
                "Update intent - Scheduling for [tc={}] which is [{} {}, ms={}], intent is created only if timecode > 0",
                nextTimecode,
                TimeFormat.formatIsoDate(nextTimecode),
                TimeFormat.formatTime24h(nextTimecode),
                nextTimeMs);

        if (nextTimecode > 0 && reminder.isEnabled()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Targets this receiver; the extras let onReceive find the reminder and spot a
            // repeated delivery for the same time.
            Intent broadcastIntent = new Intent(context, RemindersManager.class);
            broadcastIntent.putExtra(RemindersManager.EXTRA_REQUEST_CODE, reminder.getPendingIntentAlarmRequestCode());
            broadcastIntent.putExtra(RemindersManager.EXTRA_TIMECODE, nextTimecode);

            // FLAG_NO_CREATE only looks up an existing PendingIntent; PendingIntent matching
            // ignores extras, so any earlier alarm with this request code is found and cancelled
            // before the new one is set.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, reminder.getPendingIntentAlarmRequestCode(), broadcastIntent,
                            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }

            pendingIntent =
                    PendingIntent.getBroadcast(context, reminder.getPendingIntentAlarmRequestCode(), broadcastIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // From Android 12 exact alarms need a permission; without it an inexact alarm is set,
            // which the system may deliver late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                Analytics.debug("reminder", "Update intent - Set Inexact [{}], [{}]", broadcastIntent, pendingIntent);
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeMs, pendingIntent);
            } else {
                Analytics.debug("reminder", "Update intent - Set Exact Intent [{}], [{}]", broadcastIntent, pendingIntent);
                // Exact and allowed while idle, so the alarm can fire during Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTimeMs, pendingIntent);
            }
        }
    }

    /**
     * The lookup intent has no extras, which still matches the intent scheduleAlarm created
     * because PendingIntent matching ignores extras and relies on the component and request code.
     */
    private static void cancelPendingIntent(Context context, int pendingIntentRequestCode) {
        Log.d("reminder", "Cancelling pending intent [" + pendingIntentRequestCode + "]");
        // Negative codes were never scheduled; zero passes this check, but the lookup then finds
        // nothing unless an alarm exists with that code.
        if (pendingIntentRequestCode < 0) {
            return;
        }

        try {
            Intent alarmIntent = new Intent(context, RemindersManager.class);

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                PendingIntent pi =
                        PendingIntent.getBroadcast(context, pendingIntentRequestCode, alarmIntent,
                                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                if (pi != null) {
                    alarm.cancel(pi);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

    }

    /**
     * Removes the stored entry, stamps the list timestamp and cancels the alarm; a null reminder
     * is ignored, and a notification already shown is left in place.
     */
    public static void deleteReminder(Context context, ReminderItem reminder) {
        synchronized (lock) {
            if (reminder != null) {
                try {
                    Analytics.debug("reminder", "Delete Reminder - Deleting reminder [{}]", reminder.getId());

                    // Delete reminder data
                    SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove(REMINDER_PREFIX + reminder.getId().toString());

                    // Store full reminder list timestamp
                    editor.putLong(REMINDERS_LAST_TIMESTAMP, System.currentTimeMillis());
                    // commit writes synchronously, so a loadReminders that follows sees the
                    // removal.
                    editor.commit();

                    Analytics.info("reminder", "Delete Reminder - calling 'deleteIntent'");
                    cancelPendingIntent(context, reminder.getPendingIntentAlarmRequestCode());

                } catch (Exception e) {
                    ErrorReporter.report("Failed delete reminder", e);
                }
            }
        }
    }

    /**
     * Loads reminders for all valid profiles and re-saves each enabled one, which cancels any old
     * alarm and schedules the next one; disabled reminders stay stored but unarmed.
     */
    private static void rescheduleAll(Context context) {
        ReminderItem[] reminderItems = loadReminders(context, null);
        for (ReminderItem item : reminderItems) {
            Log.d("reminder", "Booted up - " + item);
            if (item.isEnabled()) {
                saveReminder(context, item);
            }
        }

        Log.d("reminder", "Booted up - completed rescheduling reminders");
        onRemindersRescheduled(reminderItems);
    }

    // --- API ---
    public static ReminderItem[] loadReminders(Context context, Profile profile) {
        // Profiles are loaded first so the profile lookups below use stored data. Every key with
        // the reminder prefix is parsed, skipping null or empty values; entries whose profile is
        // missing or deleted are dropped, and a non-null profile argument keeps only that
        // profile's reminders.
        synchronized (lock) {
            ProfileManager.loadProfiles(context);
            SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
            List<ReminderItem> reminderList = new ArrayList<>();
            for (String key : settings.getAll().keySet()) {
                if (key.startsWith(REMINDER_PREFIX)) {
                    String data = settings.getString(key, null);
                    if (data != null && !data.isEmpty()) {
                        ReminderItem reminder = new ReminderItem(data);

                        Profile p = ProfileManager.findProfileById(reminder.getProfile());
                        boolean isValidProfile = (p != null && !p.isDeleted());

                        // Filter based on profile provided
                        if (isValidProfile) {
                            if (profile == null || profile.getProfileId() == reminder.getProfile()) {
                                Analytics.debug("reminder", "Loaded reminder [{}] with intent request [{}]", reminder.getId(),
                                        reminder.getPendingIntentAlarmRequestCode());
                                reminderList.add(reminder);
                            } else {
                                Analytics.debug("reminder", "Ignored reminder [{}] - profile mismatch [got={}, expected={}]", reminder.getId(),
                                        p.getProfileId(), profile.getProfileId());
                            }
                        } else {
                            Analytics.debug("reminder", "Ignored reminder [{}] - profile null or deleted [{}]", reminder.getId(), p);
                        }
                    }
                }
            }

            ReminderItem[] allReminders = reminderList.toArray(new ReminderItem[0]);
            // getAll returns keys in no defined order, so reminders with equal time of day have no
            // fixed relative order; the rest come out in ascending time of day.
            Arrays.sort(allReminders, RemindersManager::compareByTime);

            return allReminders;
        }
    }

    /**
     * Integer.compare avoids the overflow a subtraction could hit.
     */
    private static int compareByTime(ReminderItem a, ReminderItem b) {
        return Integer.compare(a.getTimeOfDay(), b.getTimeOfDay());
    }

    private static void onRemindersRescheduled(ReminderItem[] reminderItems) {
    }

    /**
     * Any failure while loading or rescheduling is reported and not rethrown, so the broadcast
     * handling still completes.
     */
    public static void onBootCompleted(Context context, Intent intent) {
        synchronized (lock) {
            try {
                Log.d("reminder", "Booted up - scheduling reminders");
                rescheduleAll(context);

            } catch (Exception e) {
                ErrorReporter.report("Failed fire or load alarms", e);
            }
        }
    }

    /**
     * A positive request code has its alarm cancelled first, and a negative one gets a new code; a
     * code of zero gets neither, and scheduleAlarm then skips it. A null item is ignored and
     * failures are reported.
     */
    public static void saveReminder(Context context, ReminderItem item) {
        synchronized (lock) {
            if (item != null) {
                try {
                    Analytics.debug("reminder", "Save reminder - [{}]", item.getId());

                    // Cancel old intent anyway
                    if (item.getPendingIntentAlarmRequestCode() > 0) {
                        Analytics.debug("reminder",
                                "Save reminder - deleting pending intent [requestCode={}, reminder={}]",
                                item.getPendingIntentAlarmRequestCode(), item.getId());
                        cancelPendingIntent(context, item.getPendingIntentAlarmRequestCode());
                    }

                    SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    if (item.getPendingIntentAlarmRequestCode() < 0) {
                        // The counter starts at 0 when absent, so the first code is 1; after 41
                        // the next code is 42. At Integer.MAX_VALUE it wraps to 1, keeping codes
                        // positive.
                        int maxRequestCode = settings.getInt("bp.lastUsedRequest", 0);
                        maxRequestCode++;
                        if (maxRequestCode == Integer.MAX_VALUE) {
                            maxRequestCode = 1;
                        }

                        // Set on the item before serialize so the stored entry carries the same
                        // code the alarm uses.
                        item.setPendingIntentAlarmRequestCode(maxRequestCode);
                        editor.putInt("bp.lastUsedRequest", maxRequestCode);
                    }

                    // Store reminder data with new request code
                    editor.putString(REMINDER_PREFIX + item.getId().toString(), item.serialize());

                    // Store full reminder list timestamp
                    editor.putLong(REMINDERS_LAST_TIMESTAMP, System.currentTimeMillis());
                    editor.commit();

                    Analytics.debug("reminder", "Save reminder - saved data for [{}] with new request code [{}], calling update intent",
                            item.getId(), item.getPendingIntentAlarmRequestCode());
                    // Scheduled after commit, so the stored reminder already holds the request
                    // code the alarm broadcast carries.
                    scheduleAlarm(context, item);
                } catch (Exception e) {
                    ErrorReporter.report("Failed to save reminder", e);
                }
            }
        }
    }

    /**
     * The timecode is local wall-clock minutes, so timecode times 60000 reads that local time as
     * if it were UTC. The zone's full offset, including daylight saving, is looked up near that
     * moment by first subtracting the raw offset, then subtracted. Example: 09:00 local in a zone
     * at UTC+1 with one hour of daylight saving gives an offset of 7200000 ms and a result of
     * 07:00 UTC.
     */
    private static long timecodeToUtcMillis(int timecode) {
        long offset = TimeZone.getDefault().getOffset(((long) timecode) * 60 * 1000 - TimeZone.getDefault().getRawOffset());
        long timeInMillis = ((long) timecode) * 60 * 1000 - offset;

        Log.d("reminders", "Offset is " + offset + ", timecode=" + timecode + ", utc=" + timeInMillis);

        return timeInMillis;
    }

    /**
     * Nothing is shown for a missing or deleted profile. The title fills the header template with
     * the trimmed profile name, and a non-empty custom message replaces the default text.
     */
    private void showNotification(Context context, ReminderItem reminder, int timecode) {
        Log.d("Reminder", "Need to show a notification [" + reminder + "]");

        try {
            ProfileManager.loadProfiles(context);
            Profile profile = ProfileManager.findProfileById(reminder.getProfile());
            if (profile == null || profile.isDeleted()) {
                return;
            }

            String template = context.getString(R.string.bp_reminders_Notification_Header);
            String msg = context.getString(R.string.bp_reminders_Notification_DefaultMessage);
            String customMsg = reminder.getMessage();

            String title = String.format(template, profile.getName().trim());
            if (customMsg != null && !customMsg.isEmpty()) {
                msg = customMsg;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null manager or disabled notifications fall to the else branch, which logs an
            // error and shows nothing.
            if (notificationManager != null && checkNotificationsEnabled(notificationManager)) {
                int notificationRequestCode = reminder.getPendingIntentAlarmRequestCode();
                Analytics.debug("reminder", "Updating notification with request code [{}] - [title={}, msg={}]", notificationRequestCode, title, msg);

                // Ongoing keeps the notification until it is cancelled explicitly, as the popup's
                // actions do; tapping opens NotificationPopupActivity for the reminder's profile.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setShowWhen(true)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(7)
                        .setContentIntent(createPopupIntent(context, reminder.getProfile(), notificationRequestCode));

                // Channels exist from API 26; the channel is created here before posting so the
                // channel id on the builder refers to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ensureNotificationChannel(context, notificationManager);
                    builder = builder.setChannelId(RemindersManager.NOTIFICATION_CHANNEL_ID);
                }

                // Keyed by profile, not by reminder, so two reminders for one profile share a
                // single notification.
                notificationManager.notify(NOTIFICATION_REQUEST_OFFSET + reminder.getProfile(), builder.build());
            } else {
                Analytics.error("reminder", "Failed to get NotificationManager service");
            }

        } catch (Exception e) {
            Log.e("reminder", "Failed showing notification", e);
            ErrorReporter.report(e);
        }
    }

    /**
     * Reads the request code and timecode extras, both -1 when absent, and matches the request
     * code against reminders of valid profiles. A match that is enabled and not already handled
     * for this timecode records the timecode, shows the notification and is saved again, which
     * arms its next alarm; everything else is logged and ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Analytics.debug("reminder", "On receive [{}]", intent);
        synchronized (lock) {
            try {
                int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
                int timeOfReminder = intent.getIntExtra(EXTRA_TIMECODE, -1);
                Analytics.debug("reminder", "On receive - [rq={}, scheduledAt={} {}]",
                        requestCode, TimeFormat.formatIsoDate(timeOfReminder), TimeFormat.formatTime24h(timeOfReminder));

                ReminderItem[] allReminders = loadReminders(context, null);
                ReminderItem reminder = null;
                for (ReminderItem rem : allReminders) {
                    if (rem.getPendingIntentAlarmRequestCode() == requestCode) {
                        Analytics.debug("reminder", "On receive - found matching reminder [{}]", rem.getPendingIntentAlarmRequestCode());
                        reminder = rem;
                        break;
                    }
                }

                if (reminder != null) {
                    if (reminder.isEnabled()) {
                        Analytics.info("reminder", "On receive - Calling notification update, changing alarm request code to -1 and calling save");
                        // A second delivery for a timecode already handled returns here without
                        // another notification.
                        if (reminder.getPendingIntentScheduledTimecode() == timeOfReminder) {
                            Log.w("reminder", "Reminder alert fired more than once for same timecode");
                            return;
                        }
                        // Set before saveReminder so the stored reminder keeps the handled
                        // timecode and a later repeat is caught by the check above.
                        reminder.setPendingIntentScheduledTimecode(timeOfReminder);
                        showNotification(context, reminder, timeOfReminder);
                        // Runs while this method still holds the lock, which the reentrant monitor
                        // allows.
                        saveReminder(context, reminder);
                    } else {
                        Analytics.info("reminder", "On receive - Matching reminder is disabled, ignoring alarm");
                    }
                } else {
                    Analytics.info("reminder", "On receive - Matching intent not found, ignoring alarm");
                }
            } catch (Exception e) {
                ErrorReporter.report("Failed process received reminder", e);
                ErrorReporter.report(e);
            }
        }
    }


}
