/*
 * A recurring reminder: a time of day in minutes, a Monday-first array of seven weekday flags, a
 * message, a profile number and an enabled flag. It also stores an alarm request code and a
 * scheduled timecode. It round-trips through a KeyValueStore string, which the copy constructor
 * also uses. nextAlarmTime works out the current weekday and asks nextScheduledTime for the next
 * enabled day whose reminder time is still ahead.
 */
package bloodpressure.model;

import app.util.KeyValueStore;
import app.util.TimeFormat;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import time.Dates;

import analytics.Analytics;

import validation.Checks;

import java.util.Arrays;
import java.util.UUID;

public class ReminderItem {

	final private UUID id;

	private int profile;

	private int timeOfDay;
	private boolean[] dayOfWeek;
	private String message;
	private boolean enabled;

	/**
	 * -1 means not set; both values are serialized but ignored by equals.
	 */
	private int pendingIntentAlarmRequestCode = -1;
	private int pendingIntentScheduledTimecode = -1;

	//---------------------------------------------------------------------------------------------

	public ReminderItem(ReminderItem other) {
		// Copies by serializing and parsing, so every field that serialize writes, the id
		// included, carries over.
		this(other.serialize());
	}

	public ReminderItem(String serialized) {
		KeyValueStore map = new KeyValueStore(serialized);
		String sid = map.getString("id", null);
		// A missing id gets a new random UUID; a malformed one makes UUID.fromString throw
		// IllegalArgumentException.
		this.id = sid == null ? UUID.randomUUID() : UUID.fromString(sid);

		this.profile = map.getInt("prof", -1);
		// Defaults are profile -1, 18:00 (1080 minutes), enabled, and no weekday selected.
		this.timeOfDay = map.getInt("tod", 18*60);
		this.message = map.getString("msg", "");
		this.enabled = map.getBoolean("enb", true);

		dayOfWeek = new boolean[7];
		dayOfWeek[0] = map.getBoolean("mo", false);
		dayOfWeek[1] = map.getBoolean("tu", false);
		dayOfWeek[2] = map.getBoolean("we", false);
		dayOfWeek[3] = map.getBoolean("th", false);
		dayOfWeek[4] = map.getBoolean("fr", false);
		dayOfWeek[5] = map.getBoolean("st", false);
		dayOfWeek[6] = map.getBoolean("su", false);

		pendingIntentAlarmRequestCode = map.getInt("alarm", -1);
		pendingIntentScheduledTimecode = map.getInt("sch", -1);
	}

	public ReminderItem(UUID id, int profile, int timeCode, boolean enabled, boolean[] dayofWeek, String message) {
		this.id = id == null ? UUID.randomUUID() : id;
		this.profile = profile;
		// Times pass through Dates.normalizeMinutes here and in setTimeOfDay, but not when read
		// from a serialized string.
		this.timeOfDay = Dates.normalizeMinutes(timeCode);

		// The days array is copied, and its length is checked only after the other fields are set;
		// any length but seven throws.
		this.dayOfWeek = Arrays.copyOf(dayofWeek, dayofWeek.length);
		this.message = message == null ? "" : message;
		this.enabled = enabled;

		if (dayofWeek.length != 7)
			throw new RuntimeException("Invalid numer of days in 'dayOfWeekMonday' " + dayofWeek.length);
	}

	private static int nextScheduledTime(int nowTime, int localDayOfWeek, int reminderTImeOfDay, boolean[] dayOfWeek) {
		int nowDay = TimeFormat.dayStart(BloodPressureMeasurement.currentTimeInMinutes());
		nowTime = Dates.normalizeMinutes(nowTime);

		// A reminder time equal to or before the current time means today has passed, so the
		// search starts tomorrow. Example: Wednesday (index 2) at 19:00 (1140) with an 18:00
		// (1080) reminder on Monday and Wednesday gives offset 1. Indices 3, 4, 5, 6, 0 follow, so
		// Monday at offset 5 is chosen and the result is nowDay + 5 days + 1080.
		int minimumDaysOffset = (nowTime >= reminderTImeOfDay ? 1 : 0);
		Analytics.debug("reminder-next", "Minimum days offset = {}, timeOfDay={}, reminderTIme={}", minimumDaysOffset, nowTime, reminderTImeOfDay);

		// Offset 7 reaches the same weekday a week on, so a reminder set only for today whose time
		// has passed lands next week. With no day selected the result is -1.
		for (int offsetDays = minimumDaysOffset; offsetDays <= 7; offsetDays++) {
			int dayIndex = (localDayOfWeek+offsetDays)%7;
			if (dayOfWeek[dayIndex]) {
				return nowDay + offsetDays*Dates.MINUTES_PER_DAY + reminderTImeOfDay;
			}
		}
		return -1;
	}

	//---------------------------------------------------------------------------------------------

	public String serialize() {
		KeyValueStore map = new KeyValueStore();
		map.putString("id", id.toString());
		map.putInt("tod", timeOfDay);
		map.putInt("prof", profile);
		map.putBoolean("enb", enabled);
		map.putString("msg", message);
		map.putBoolean("mo", dayOfWeek[0]);
		map.putBoolean("tu", dayOfWeek[1]);
		map.putBoolean("we", dayOfWeek[2]);
		map.putBoolean("th", dayOfWeek[3]);
		map.putBoolean("fr", dayOfWeek[4]);
		map.putBoolean("st", dayOfWeek[5]);
		map.putBoolean("su", dayOfWeek[6]);

		map.putInt("alarm", pendingIntentAlarmRequestCode);
		map.putInt("sch", pendingIntentScheduledTimecode);

		return map.serialize();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ReminderItem) {
			ReminderItem oth = (ReminderItem) obj;
			// Pending alarm fields are left out of equality; hashCode uses only the id, which
			// equal items always share.
			boolean equals = this.id.equals(oth.id)
					  && this.profile == oth.profile
					  && this.timeOfDay == oth.timeOfDay
					  && this.message.equals(oth.message)
					  && this.enabled == oth.enabled
					;

			if (!equals) return false;

			for (int i=0; i<7; i++) if (this.dayOfWeek[i] != oth.dayOfWeek[i]) return false;

			return true;
		} else return false;
	}

	//---------------------------------------------------------------------------------------------

	public int nextAlarmTime() {
		int now = BloodPressureMeasurement.currentTimeInMinutes();
		int dayOfWeek = (now / Dates.MINUTES_PER_DAY + 3) % 7; // local weekday, Monday = 0 (1970-01-01 was a Thursday)
		Analytics.debug("reminder-next", "========= Day of week: {}, now: {} {}", dayOfWeek, TimeFormat.formatIsoDate(now), TimeFormat.formatTime24h(now));

		int nextScheduled = nextScheduledTime(now, dayOfWeek, timeOfDay, this.dayOfWeek);
		Analytics.debug("reminder-next", "Scheduled at [{} {}]", TimeFormat.formatIsoDate(nextScheduled), TimeFormat.formatTime24h(nextScheduled));
		return nextScheduled;
	}

	//---------------------------------------------------------------------------------------------

	public void setDayOfWeek(boolean[] dayOfWeek) {
		Checks.require(dayOfWeek != null && dayOfWeek.length == 7);

		// Keeps the caller's array itself, so later changes to that array change this reminder.
		this.dayOfWeek = dayOfWeek;
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		// Minutes are printed without padding, so 1085 shows as 18:5.
		return "ReminderItem{" +
				 "id=" + id +
				 ", profile=" + profile +
				 ", timeOfDay=" + timeOfDay/60 + ":" + timeOfDay % 60 +
				 ", dayOfWeek=" + Arrays.toString(dayOfWeek) +
				 ", message='" + message + '\'' +
				 ", enabled=" + enabled +
				 ", pendingIntentAlarmRequestCode=" + pendingIntentAlarmRequestCode +
				 ", pendingIntentScheduledTimecode=" + pendingIntentScheduledTimecode +
				 '}';
	}

	//---------------------------------------------------------------------------------------------

	public int getPendingIntentAlarmRequestCode() { return pendingIntentAlarmRequestCode; }
	public boolean isDayEnabled(int dayIndex) {
		return dayOfWeek[dayIndex];
	}
	public UUID getId() { return id; }
	public int getPendingIntentScheduledTimecode() { return pendingIntentScheduledTimecode; }
	public String getMessage() { return message; }

	@Override  public int hashCode() { return this.id.hashCode(); }
	public int getProfile() {
		return profile;
	}
	public int getTimeOfDay() { return timeOfDay; }
	public boolean isEnabled() { return enabled; }
	public boolean hasAnyDay() {
		for (boolean b : dayOfWeek)
			if (b) return true;
		return false;
	}

	public void setPendingIntentAlarmRequestCode(int pendingIntentAlarmRequestCode) {
		this.pendingIntentAlarmRequestCode = pendingIntentAlarmRequestCode;
	}

	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public void setPendingIntentScheduledTimecode(int pendingIntentScheduledTimecode) {
		this.pendingIntentScheduledTimecode = pendingIntentScheduledTimecode;
	}
	public void setMessage(String message) { this.message = message; }
	public void setProfile(int profile) { this.profile = profile; }
	public void setTimeOfDay(int timeOfDay) { this.timeOfDay = Dates.normalizeMinutes(timeOfDay); }
}
