package bloodpressure.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.profile.Profile;

import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;

/** The category of a reading: the systolic value by the profile's systolic table, the diastolic value by its diastolic table. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    private final Context ctx = TestHost.context();

    @Before
    public void setUp() {
        // Robolectric keeps static fields between tests, so the profile and settings of an earlier
        // test are dropped before init.
        TestHost.newProcess();
        AppInitializer.init(ctx);
    }

    @Test
    public void categoryFollowsTheProfilesSystolicAndDiastolicTables() {
        BloodPressureMeasurement reading = new BloodPressureMeasurement(Profile.getCurrent());
        assertEquals(BloodPressureCategory.NORMAL, reading.withSystolic(115).withDiastolic(70).getOverallClassification());
        // only the systolic table puts 135 higher; only the diastolic table puts 95 higher
        assertEquals(BloodPressureCategory.STAGE_1_HYPERTENSION, reading.withSystolic(135).withDiastolic(70).getOverallClassification());
        assertEquals(BloodPressureCategory.STAGE_2_HYPERTENSION, reading.withSystolic(115).withDiastolic(95).getOverallClassification());
        // getFullName is the text shown for a category.
        assertEquals("Stage 2 hypertension", reading.withSystolic(115).withDiastolic(95).getOverallClassification().getFullName());

        // the profile's own tables, as the category screen saves them
        Profile.getCurrent().setLimits(new int[]{70, 90, 100, 110, 120, 130, 200}, new int[]{40, 60, 70, 75, 80, 90, 140}, ctx);
        // From here on the readings are classed by the tables just saved, not by the defaults used
        // above.
        assertEquals(BloodPressureCategory.STAGE_2_HYPERTENSION, reading.withSystolic(125).withDiastolic(65).getOverallClassification());
        assertEquals(BloodPressureCategory.STAGE_2_HYPERTENSION, reading.withSystolic(95).withDiastolic(85).getOverallClassification());
        // both sides above normal: the higher one
        assertEquals(BloodPressureCategory.HYPERTENSIVE_CRISIS, reading.withSystolic(105).withDiastolic(95).getOverallClassification());
        // Agrees with (systolic + 2 × diastolic) / 3: (119 + 2 × 80) / 3 = 279 / 3 = 93.
        assertEquals("MAP 93 mmHg", reading.withSystolic(119).withDiastolic(80).withHeartRate(60).formatMeanPressure());
    }
}
