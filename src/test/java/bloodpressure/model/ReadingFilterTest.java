/*
 * Builds a statistics filter with location, tag, comment and category conditions, stores its JSON
 * as a string entry in a nested "filtersSettings" map next to an "isFilterEnabled" flag, reads it
 * back through ValuesParser, and checks that the loaded copy keeps its name and rejects readings
 * that break one condition at a time. setUp resets the process's static state and initializes the
 * app before Profile.getCurrent is used.
 */
package bloodpressure.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.profile.Profile;

import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.RawTagsArray;

import keyvalue.ValuesMapWriter;
import keyvalue.ValuesParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;

/** A statistics filter, stored nested in the statistics settings as they are, and what it lets through. */
@RunWith(RobolectricTestRunner.class)
public class ReadingFilterTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
        AppInitializer.init(TestHost.context());
    }

    @Test
    public void storedFilterMatchesTheReadingsItWasSetFor() {
        // The semicolon and trailing backslash must pass unchanged through both the filter's JSON
        // and the nested settings string, as the name check after loading expects.
        ReadingFilter filter = ReadingFilter.create("Mine; right arm\\");
        filter.locationEnabled = true;
        filter.locationFilter.rightLeg = false;    // right leg (code 5)
        filter.tagEnabled = true;
        // A reading needs both required tags and must not carry both forbidden ones:
        // "Mood"/"Happy" passes, "Mood"/"Stressed" fails, and a reading lacking "After medication"
        // fails.
        filter.tagsRequired = new String[]{"Medication", "After medication"};
        filter.tagsForbidden = new String[]{"Mood", "Stressed"};
        filter.commentEnabled = true;
        // As the assertions below expect, "After the WALK" matches the first term despite case, "a
        // short run" matches the second, and "a walk" matches neither, since "after" is missing.
        filter.setCommentSearchTerms(new String[]{"walk, after", "run"});
        filter.categoryEnabled = true;
        filter.categoryFilter.stage2Hypertension = false;

        // The filter is stored under its own id as a JSON string, nested one level inside the
        // settings map.
        ValuesMapWriter filters = new ValuesMapWriter().putString(filter.getId(), filter.toJson());
        String settings = new ValuesMapWriter().putBoolean("isFilterEnabled", true).putWriter("filtersSettings", filters).build();
        ValuesParser stored = new ValuesParser(settings).asMap().getNested("filtersSettings");
        // Moves to the only entry of the nested map so getString reads the filter's JSON.
        stored.nextEntry();
        ReadingFilter loaded = ReadingFilter.fromJson(stored.getString());
        assertEquals("Mine; right arm\\", loaded.getName());

        // This reading passes all four conditions; each assertion below changes exactly one of its
        // values.
        BloodPressureMeasurement reading = new BloodPressureMeasurement(Profile.getCurrent()).withSystolic(120).withDiastolic(80)
                .withLocation(MeasurementLocation.RIGHT_ARM).withComment("After the WALK")
                .withTags(RawTagsArray.fromStrings(new String[]{"Medication", "After medication", "Mood", "Happy"}));
        assertTrue(loaded.matches(reading));
        assertTrue(loaded.matches(reading.withComment("a short run")));
        assertFalse(loaded.matches(reading.withComment("a walk")));
        assertFalse(loaded.matches(reading.withLocation(MeasurementLocation.RIGHT_LEG)));
        assertFalse(loaded.matches(reading.withTags(RawTagsArray.fromStrings(new String[]{"Medication", "After medication", "Mood", "Stressed"}))));
        assertFalse(loaded.matches(reading.withTags(RawTagsArray.fromStrings(new String[]{"Medication", "Before medication"}))));
        // Fails only because systolic 150 falls into stage 2 hypertension, which the category
        // filter turned off.
        assertFalse(loaded.matches(reading.withSystolic(150)));
    }
}
