package trends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.profile.Profile;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import history.FilteredReadings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;

/** The trend line is the least-squares line through the shown readings that have the value. */
@RunWith(RobolectricTestRunner.class)
public class TrendLineTest {

    @Test
    public void lineFitsTheShownReadings() {
        TestHost.newProcess();
        AppInitializer.init(TestHost.context());
        int day = 20000;
        float[] systolic = {101, 103, 102, 105, Float.NaN, 180};
        for (int i = 0; i < systolic.length; i++) {
            App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent())
                    .withTimecode((day + i) * 1440 + 720).withSystolic(systolic[i]).withWeight(80));
        }
        FilteredReadings readings = App.getDataProvider().query(Profile.getCurrentIds(), null);
        SystolicTrendLine line = new SystolicTrendLine(readings, "SYS", 0, 1, true, "mmHg", 1);

        // days 0..3 shown (the reading without systolic is skipped, the one on day 5 is outside): slope 1.1 a day
        line.updateRange(day, day + 4.9f);
        assertEquals(101.1 - 1, line.getPaddedMin(), 0.05);
        assertEquals(101.1 + 3 * 1.1 + 1, line.getPaddedMax(), 0.05);

        // one reading is no line
        line.updateRange(day + 3, day + 4.9f);
        // Day 3 holds 105 and day 4 only NaN.
        assertFalse(line.hasValues());
    }
}
