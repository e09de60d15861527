/*
 * Builds StatsRowView cards and a RangeStatsView straight from the data provider's readings for
 * the current profile, then reads back what they draw or measure. The card test stores readings
 * one minute either side of each time-of-day boundary on one day, so each card must take exactly
 * the two readings inside its bounds. card() sets the labels, binds a single day and joins every
 * drawn string after the first. The range test checks that rebinding to an empty range hides the
 * rows from an earlier bind.
 */
package app.stats.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.view.View;

import app.profile.Profile;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import history.FilteredReadings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;

/** A summary card: the readings of its time of day, min/max/avg of the values they have. */
@RunWith(RobolectricTestRunner.class)
public class StatsRowViewTest {

    @Test
    public void cardTakesItsTimeOfDayAndSkipsMissingValues() {
        TestHost.newProcess();
        AppInitializer.init(TestHost.context());
        // Day 20000 since the epoch; timecodes are day * 1440 + minute of the day.
        int day = 20000;
        // a minute either side of each time of day's start (04:00, 12:00, 18:00, 22:00); pulse on every other one
        int[] minutes = {3 * 60 + 59, 4 * 60, 11 * 60 + 59, 12 * 60, 17 * 60 + 59, 18 * 60, 21 * 60 + 59, 22 * 60};
        // Reading i has pressures 100 + 2i / 70 + 2i, so i = 0..7 runs from 100/70 up to 114/84,
        // with a pulse of 60 + i only for odd i: 61, 63, 65, 67.
        for (int i = 0; i < minutes.length; i++) {
            App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent()).withTimecode(day * 1440 + minutes[i])
                    .withSystolic(100 + 2 * i).withDiastolic(70 + 2 * i).withHeartRate(i % 2 == 0 ? Float.NaN : 60 + i));
        }
        // A weight-only reading at 05:00 falls in the morning card but has no pressures or pulse,
        // and the morning numbers show it adds nothing.
        App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent()).withTimecode(day * 1440 + 5 * 60).withWeight(80));
        FilteredReadings readings = App.getDataProvider().query(Profile.getCurrentIds(), null);

        // Card 0 takes 04:00 (102/72, pulse 61) and 11:59 (104/74, no pulse): the averages are
        // 103/73, and the pulse is 61 from its single value.
        assertEquals("Min 102 / 72 61 Max 104 / 74 61 Avg 103 / 73 61", card(0, readings, day));
        assertEquals("Min 106 / 76 63 Max 108 / 78 63 Avg 107 / 77 63", card(1, readings, day));
        assertEquals("Min 110 / 80 65 Max 112 / 82 65 Avg 111 / 81 65", card(2, readings, day));
        // Card 3 wraps midnight within the same day: 22:00 (114/84, 67) and 03:59 (100/70), giving
        // min 100/70, max 114/84 and average 107/77.
        assertEquals("Min 100 / 70 67 Max 114 / 84 67 Avg 107 / 77 67", card(3, readings, day));
        // The next day has no readings, so every value shows as a dash.
        assertEquals("Min - / - - Max - / - - Avg - / - -", card(0, readings, day + 1));
    }

    @Test
    public void dailyRowsReboundToNoDaysLayOutEmpty() {
        TestHost.newProcess();
        AppInitializer.init(TestHost.context());
        FilteredReadings readings = App.getDataProvider().query(Profile.getCurrentIds(), null);
        RangeStatsView days = new RangeStatsView(TestHost.context());
        // The bounds are in minutes: days 20000 to 20002.
        days.bindRange(20000 * 1440, 20002 * 1440, readings);
        days.bindRange(20002 * 1440, 20000 * 1440, readings); // no days: every row is hidden
        // The height is left UNSPECIFIED, so the measured height is the rows' own total, which
        // must be 0.
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        days.layout(0, 0, 1080, days.getMeasuredHeight());
        assertEquals(0, days.getMeasuredHeight());
    }

    private static String card(int timeOfDay, FilteredReadings readings, int day) {
        StatsRowView card = new StatsRowView(TestHost.context(), new Paint(), new Paint(), 0, 0);
        card.setLabels("Min", "Max", "Avg");
        // From and to are both the given day, so only that day's readings count.
        card.bindStats("", timeOfDay, null, null, null, readings, day, day);
        List<String> texts = TestHost.drawnText(card);
        // The first drawn string is dropped, and the rest are joined with spaces, starting at the
        // Min label.
        return String.join(" ", texts.subList(1, texts.size()));
    }
}
