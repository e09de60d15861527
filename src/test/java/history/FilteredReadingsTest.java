/*
 * Stores five readings for the current profile on days around ten days ago, plus one reading in a
 * second profile. It then checks which of them the shared cache returns for whole-day ranges,
 * sub-ranges, narrowing and chained filters. The `at` helper writes each reading through the data
 * provider, with its timecode built from a day number and a minute of that day. The queries run
 * after switching back to the first profile, so Profile.getCurrentIds() names that profile again.
 */
package history;

import static history.ReadingCacheTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.profile.Profile;
import app.profile.ProfileManager;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import dates.DateSpan;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;
import time.Dates;

/** The queries the charts, statistics, history and reports make: a profile's readings in a range of days. */
@RunWith(RobolectricTestRunner.class)
public class FilteredReadingsTest {

    private final Context ctx = TestHost.context();

    @Before
    public void setUp() {
        // Each test calls newProcess and then init, so the app is set up again before any reading
        // is stored.
        TestHost.newProcess();
        AppInitializer.init(ctx);
    }

    @Test
    public void rangesAreDaysAndOnlyTheProfilesReadingsCount() {
        Profile mine = Profile.getCurrent();
        // Timecodes are in minutes. `day` is a day number ten days back, so every reading lands in
        // the past.
        int day = Dates.toDayNumber(BloodPressureMeasurement.currentTimeInMinutes()) - 10;
        BloodPressureMeasurement a = at(mine, day, 12 * 60, 80);
        BloodPressureMeasurement b = at(mine, day + 1, 0, 80);
        // b sits at minute 0 and c at minute 1439 of day+1, the two ends of one day. c and e have
        // no diastolic, so hasBothPressures rejects them below.
        BloodPressureMeasurement c = at(mine, day + 1, 24 * 60 - 1, Float.NaN);
        BloodPressureMeasurement d = at(mine, day + 3, 12 * 60, 80);
        BloodPressureMeasurement e = at(mine, day + 5, 12 * 60, Float.NaN);
        // addProfile makes the new profile current, so x belongs to "Other" and falls on day+2, a
        // day with none of this profile's readings.
        ProfileManager.addProfile(ctx, "Other");
        BloodPressureMeasurement x = at(Profile.getCurrent(), day + 2, 12 * 60, 80);
        ProfileManager.activateProfile(mine.getProfileId());

        ReadingCache cache = App.getDataProvider();
        // Both end days count: b and c on day+1 and d on day+3 come back, while a on day and e on
        // day+5 do not.
        assertEquals(Arrays.asList(b, c, d), list(cache.query(Profile.getCurrentIds(), DateSpan.of(day + 1, day + 3))));
        FilteredReadings all = cache.query(Profile.getCurrentIds(), null);
        assertEquals(Arrays.asList(a, b, c, d, e), list(all));
        // A one-day sub-range spans from minute 0 to minute 1439, so both b and c are in it.
        assertEquals(Arrays.asList(b, c), list(all.subRange(day + 1, day + 1)));
        // Only x falls on day+2, and it belongs to another profile.
        assertTrue(all.subRange(day + 2, day + 2).isEmpty());
        // Querying with the other profile's ids returns only its own reading.
        assertEquals(Arrays.asList(x), list(cache.query(ProfileManager.findProfileById(x.profile).getSelectedIds(), null)));
        // narrow widens the days to the nearest reading on each side that the chart draws (here: both pressures)
        assertEquals(Arrays.asList(b, c, d), list(all.narrow(day + 2, day + 4, BloodPressureMeasurement::hasBothPressures)));
        // day+2 to day+5 holds d and e. e lacks a diastolic, so d is the first reading with both
        // pressures.
        assertEquals(d, all.subRange(day + 2, day + 5).findFirst(BloodPressureMeasurement::hasBothPressures));
        // a second filter narrows the first one's readings further
        assertEquals(Arrays.asList(d), list(all.withFilter(BloodPressureMeasurement::hasBothPressures).withFilter(m -> m.timecode > b.timecode)));
    }

    /**
     * The timecode is the first minute of `day` plus `minute`. The same object is returned so the
     * checks can compare against it with equals.
     */
    private static BloodPressureMeasurement at(Profile profile, int day, int minute, float diastolic) {
        BloodPressureMeasurement m = new BloodPressureMeasurement(profile).withSystolic(120).withDiastolic(diastolic)
                .withTimecode(Dates.firstMinuteOf(day) + minute);
        App.getDataProvider().update(m);
        return m;
    }
}
