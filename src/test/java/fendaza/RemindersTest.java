/*
 * Drives the reminder feature end to end under Robolectric, through the UI, the alarm shadow,
 * posted notifications and a boot broadcast. Each test pins the local clock with
 * ReminderItemTest.setLocalNow, which returns a day's local minute count, and compares it with the
 * next scheduled alarm as read back by nextAlarm. setUp starts a fresh process, grants
 * notification permission and keeps the alarm shadow that every assertion reads. One test swaps
 * the default time zone, and the After hook puts it back.
 */
package fendaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.features.reminder.NotificationPopupActivity;
import com.lordevex.blood.pressure.features.reminder.RemindersManager;

import java.time.LocalDate;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.profile.Profile;
import app.profile.ProfileManager;
import app.reminder.ReminderItemView;
import app.ui.entryeditor.EntryEditorFragment;
import app.ui.start.StartFragment;
import bloodpressure.model.ReminderItem;
import bloodpressure.model.ReminderItemTest;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Weekday flags indexed from Monday at 0, so only Monday and Thursday are set.
     */
    private static final boolean[] MON_THU = {true, false, false, true, false, false, false};

    /**
     * Captured when the instance is created, before any test can change the default, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Gives each test new process-wide state before the context and its alarm service are
        // fetched.
        TestHost.newProcess();
        app = (Application) TestHost.context();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void restoreZone() {
        // Without this, the summer-time zone set by alarmAfterTheClockGoesForwardKeepsItsLocalTime
        // would carry into later tests and shift their nextAlarm results.
        TimeZone.setDefault(zone);
    }

    /** Local minute (timecode) of the next alarm. */
    private int nextAlarm() {
        // The trigger time is UTC epoch milliseconds.
        long ms = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Adds the zone's offset at that very instant, summer time included, then counts whole
        // minutes; e.g. an alarm at 07:30 UTC in a zone at UTC+1 yields the minute for 08:30
        // local.
        return (int) ((ms + TimeZone.getDefault().getOffset(ms)) / 60000);
    }

    /** Taps the toolbar's "Add reminder" action, which a user reaches only when no dialog covers the screen. */
    private static void addReminder(MainActivity activity) {
        assertSame(activity.getWindow().getDecorView(), TestHost.top(activity));
        View toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        TestHost.find(toolbar, androidx.appcompat.view.menu.ActionMenuItemView.class).performClick();
        TestHost.idle();
    }

    /**
     * Opens the day picker, toggles each named entry in order, and confirms, so naming an already
     * chosen day turns it off.
     */
    private static void pickDays(MainActivity activity, String... days) {
        TestHost.click(activity, "Repeat on days");
        for (String day : days) TestHost.click(activity, day);
        TestHost.click(activity, "SET");
    }

    @Test
    public void addListDisableEditWithoutDaysAndDelete() {
        // The returned value is the local minute at which the Wednesday starts, which the alarm
        // checks build on.
        int wednesday = ReminderItemTest.setLocalNow(2, 12 * 60);
        MainActivity activity = TestHost.launch();
        TestHost.click(activity, "More");
        TestHost.click(activity, "Reminders");
        addReminder(activity);

        TestHost.click(activity, "Time");
        TimePicker picker = TestHost.find(TestHost.top(activity), TimePicker.class);
        picker.setHour(8);
        picker.setMinute(30);
        TestHost.click(activity, "SET");
        // Leaves Monday and Thursday chosen, which the "Mon, Thu" label below confirms.
        pickDays(activity, "Select / unselect all", "Monday", "Thursday");
        TestHost.click(activity, "Message");
        TestHost.find(TestHost.top(activity), EditText.class).setText("Morning reading");
        TestHost.click(activity, "Set");
        TestHost.click(activity, "SET");

        assertNotNull(TestHost.findText(activity, "Morning reading"));
        assertNotNull(TestHost.findText(activity, "Mon, Thu"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // At 12:00 on Wednesday the 08:30 Monday slot has passed, so the alarm lands on Thursday:
        // one day (1440) plus 510 minutes (8 × 60 + 30).
        assertEquals(wednesday + 1440 + 510, nextAlarm());

        // Only one reminder exists, so the first ReminderItemView's checkbox is its on/off switch.
        CheckBox enabled = TestHost.find(TestHost.find(TestHost.top(activity), ReminderItemView.class), CheckBox.class);
        enabled.performClick();
        TestHost.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        enabled.performClick();
        TestHost.idle();
        assertEquals(1, alarms.getScheduledAlarms().size());

        // no day chosen: the reminder is kept, switched off, with no alarm
        TestHost.click(activity, "Morning reading");
        // Toggling the same two days again leaves none chosen.
        pickDays(activity, "Monday", "Thursday");
        TestHost.click(activity, "SET");
        assertNotNull(TestHost.findText(activity, "Morning reading"));
        assertFalse(TestHost.find(TestHost.find(TestHost.top(activity), ReminderItemView.class), CheckBox.class).isChecked());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        TestHost.click(activity, "Morning reading");
        TestHost.click(activity, "Delete reminder");
        TestHost.click(activity, "DELETE");
        assertNull(TestHost.findText(activity, "Morning reading"));
        // Confirms the delete reached stored data, not just the list shown on screen.
        assertEquals(0, RemindersManager.loadReminders(activity, null).length);
    }

    @Test
    public void alarmPostsNotificationWhosePopupAddsOrDismisses() throws Exception {
        // At 08:00 on Monday the 08:30 slot is still ahead, so the first alarm falls on that same
        // day.
        int monday = ReminderItemTest.setLocalNow(0, 8 * 60);
        ProfileManager.loadProfiles(app);
        Profile profile = Profile.getCurrent();
        RemindersManager.saveReminder(app, new ReminderItem(null, profile.getProfileId(), 510, true, MON_THU, "Morning reading"));
        assertEquals(monday + 510, nextAlarm());

        // Moves the clock to the trigger minute before firing, so the rescheduled alarm must skip
        // today's slot.
        ReminderItemTest.setLocalNow(0, 8 * 60 + 30);
        alarms.peekNextScheduledAlarm().operation.send();
        TestHost.idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Blood pressure reminder: " + profile.getName().trim(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Morning reading", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // After Monday's firing the next chosen day is Thursday: 3 × 1440 + 510.
        assertEquals(monday + 3 * 1440 + 510, nextAlarm());

        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        // The popup is built from the tapped notification's intent, and the same intent is reused
        // below for a second popup.
        NotificationPopupActivity popup = Robolectric.buildActivity(NotificationPopupActivity.class, tapped).setup().get();
        TestHost.click(popup, "Dismiss");
        assertTrue(popup.isFinishing());
        // Dismissing both finishes the popup and removes the posted notification.
        assertEquals(0, shadowOf(notifications).size());

        popup = Robolectric.buildActivity(NotificationPopupActivity.class, tapped).setup().get();
        TestHost.click(popup, "Add a reading");
        // Launches MainActivity from the intent the popup started, which must open on the entry
        // editor.
        MainActivity main = TestHost.launch(shadowOf(popup).getNextStartedActivity());
        assertTrue(TestHost.screen(main) instanceof EntryEditorFragment);
        // Going back from the editor must land on the start screen.
        main.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(TestHost.screen(main) instanceof StartFragment);
    }

    @Test
    public void alarmAfterTheClockGoesForwardKeepsItsLocalTime() {
        int wednesday = ReminderItemTest.setLocalNow(2, 12 * 60);
        // Thursday is derived from Wednesday's minute count; autumn only sets where the summer
        // period ends.
        LocalDate thursday = LocalDate.ofEpochDay(wednesday / 1440 + 1), autumn = thursday.plusMonths(6);
        // summer time from Thursday 00:00 on
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), "summer", thursday.getMonthValue() - 1,
                thursday.getDayOfMonth(), 0, 0, autumn.getMonthValue() - 1, autumn.getDayOfMonth(), 0, 0));
        // The zone now gains an hour from Thursday 00:00, yet the expected alarm is still Thursday
        // 08:30 local, because nextAlarm reads the offset at the trigger instant.
        ProfileManager.loadProfiles(app);
        RemindersManager.saveReminder(app, new ReminderItem(null, Profile.getCurrent().getProfileId(), 510, true, MON_THU, "Morning reading"));
        assertEquals(wednesday + 1440 + 510, nextAlarm());
    }

    @Test
    public void bootSetsTheActiveRemindersAlarmsAgain() {
        int wednesday = ReminderItemTest.setLocalNow(2, 12 * 60);
        ProfileManager.loadProfiles(app);
        int profileId = Profile.getCurrent().getProfileId();
        RemindersManager.saveReminder(app, new ReminderItem(null, profileId, 510, true, MON_THU, "Morning reading"));
        // Saved with the enabled flag false, so it must get no alarm after boot.
        RemindersManager.saveReminder(app, new ReminderItem(null, profileId, 1200, false, MON_THU, "Off"));

        // the reboot clears the alarms and the process
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // A new process empties in-memory state, so the boot receiver must rebuild alarms from
        // stored reminders.
        TestHost.newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.idle();

        // Only the enabled reminder is scheduled again, at Thursday 08:30 as before.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(wednesday + 1440 + 510, nextAlarm());
    }
}
