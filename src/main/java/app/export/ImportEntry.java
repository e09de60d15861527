package app.export;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

/**
 * Pairs a BloodPressureMeasurement with an enabled flag; both fields are final and set once by the
 * constructor.
 */
public class ImportEntry {
    public final BloodPressureMeasurement entry;
    public final boolean enabled;

    public ImportEntry(BloodPressureMeasurement entry, boolean enabled) {
        this.entry = entry;
        this.enabled = enabled;
    }
}
