/*
 * Checks that profiles, the current choice and per-profile settings persist. reload() starts a new
 * process and runs AppInitializer.init, just as setUp does, so every assert after it sees only
 * what was stored. One test saves limits, units and an enabled field on the first profile, adds a
 * second and then switches back. One deletes profiles down to none, and one stores a reading under
 * an unused profile id and starts the app to see it recovered.
 */
package app.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;
import unit.TemperatureUnit;
import unit.WeightUnit;

/** Profiles and their settings kept in SharedPreferences, as a new process finds them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    /**
     * Initialised before setUp runs and kept across every reload within a test.
     */
    private final Context ctx = TestHost.context();

    @Before
    public void setUp() {
        TestHost.newProcess();
        // Running init after the new process gives Profile.getCurrent a profile to return.
        AppInitializer.init(ctx);
    }

    @Test
    public void twoProfilesAreSavedReloadedAndTheCurrentOneRemembered() {
        Profile first = Profile.getCurrent();
        // Seven ascending limits per pressure; the reload must return them unchanged, element by
        // element.
        int[] systolic = {70, 90, 110, 125, 135, 170, 200};
        int[] diastolic = {40, 60, 75, 80, 85, 110, 140};
        first.setLimits(systolic, diastolic, ctx);
        first.setUnit(MeasurementField.Weight, WeightUnit.STONELB);
        first.setUnit(MeasurementField.Temperature, TemperatureUnit.FAHRENHEIT);
        first.setFieldEnabled(MeasurementField.Oxygen, true);
        // Stores the first profile's changes before the second is added; addProfile also makes the
        // new profile current, as the id read next shows.
        ProfileManager.saveProfilesQuietly(ctx);
        ProfileManager.addProfile(ctx, "Grandpa & Co");
        int second = Profile.getCurrent().getProfileId();

        reload();
        assertEquals(second, Profile.getCurrent().getProfileId());
        assertEquals("Grandpa & Co", Profile.getCurrent().getName());
        // Visible profiles come in creation order, so index 0 is the first profile.
        Profile[] profiles = ProfileManager.getVisibleProfiles();
        assertEquals(2, profiles.length);
        assertEquals(first.getProfileId(), profiles[0].getProfileId());
        assertEquals(first.getName(), profiles[0].getName());
        assertArrayEquals(systolic, profiles[0].getSystolicLimits());
        assertArrayEquals(diastolic, profiles[0].getDiastolicLimits());
        assertEquals(WeightUnit.STONELB, profiles[0].getUnit(MeasurementField.Weight));
        assertEquals(TemperatureUnit.FAHRENHEIT, profiles[0].getUnit(MeasurementField.Temperature));
        assertTrue(profiles[0].isFieldEnabled(MeasurementField.Oxygen));

        // switched as the profiles screen does
        ProfileManager.activateProfile(first.getProfileId());
        // saveChanges stores the switch, and the reload proves it was written rather than only
        // held in memory.
        ProfileManager.saveChanges(ctx);
        reload();
        assertEquals(first.getProfileId(), Profile.getCurrent().getProfileId());
    }

    @Test
    public void deletedProfileStaysDeletedAndTheCurrentOneMovesOn() {
        int first = Profile.getCurrent().getProfileId();
        ProfileManager.addProfile(ctx, "Second");
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Deleting the current profile moves current to the one that remains.
        ProfileManager.deleteProfile(Profile.getCurrent().getProfileId(), activity);
        assertEquals(first, Profile.getCurrent().getProfileId());

        reload();
        assertEquals(first, Profile.getCurrent().getProfileId());
        assertEquals(1, ProfileManager.getVisibleProfiles().length);
        // the name of a deleted profile is free again, and deleting the last one leaves a new default profile
        ProfileManager.addProfile(ctx, "Second");
        assertEquals("Second", Profile.getCurrent().getName());
        ProfileManager.deleteProfile(first, activity);
        // The second delete removes the profile that is both current and the last one left.
        ProfileManager.deleteProfile(Profile.getCurrent().getProfileId(), activity);
        reload();
        assertEquals(1, ProfileManager.getVisibleProfiles().length);
        // Ids handed out so far are first and the two Second profiles, so the assert expects a
        // fresh id above first + 2 rather than a deleted one.
        assertTrue(Profile.getCurrent().getProfileId() > first + 2);
    }

    @Test
    public void readingsOfAMissingProfileGetARecoveredProfileAtStart() {
        BloodPressureMeasurement mine = new BloodPressureMeasurement(Profile.getCurrent()).withSystolic(120).withDiastolic(80);
        // A copy of the reading with the same unique id and timecode but profile id 42; the count
        // of two below shows that no profile had that id.
        App.getDataProvider().update(new BloodPressureMeasurement(mine.uniqueId, mine.timecode, 42, new Measurement(mine)));

        TestHost.newProcess();
        // In this test the recovery runs through launch, not through AppInitializer.init alone.
        TestHost.launch();
        assertEquals(2, ProfileManager.getVisibleProfiles().length);
        assertEquals("Recovered Data", ProfileManager.getVisibleProfiles()[1].getName());
        // The recovered profile keeps the readings' id 42 and comes after the existing one.
        assertEquals(42, ProfileManager.getVisibleProfiles()[1].getProfileId());
    }

    private void reload() {
        TestHost.newProcess();
        AppInitializer.init(ctx);
    }
}
