package startup;

import android.content.Context;

import app.profile.ProfileManager;
import bloodpressure.model.BloodPressureCategory;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

/**
 * What an activity needs before it shows anything: the profiles and the labels of readings.
 */
public abstract class AppInitializer {

    public static void init(Context context) {
        // Profiles are loaded before the category and label tables, in this fixed order, on the
        // given context.
        ProfileManager.loadProfiles(context);
        BloodPressureCategory.initialise(context);
        BloodPressureMeasurement.loadLabels(context);
    }
}
