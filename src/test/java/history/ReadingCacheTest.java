/*
 * Saves, edits and deletes readings through App.getDataProvider(), then checks both the live cache
 * and a reload that starts a new process and reads the database again. `reading` dates a new
 * reading some minutes before the time its constructor gave it. `list` copies any Iterable of
 * readings into a List so results compare with expected lists by equals. Delete takes a uniqueId
 * together with a profile id, and the two-profile test shows that an edit or delete in one profile
 * leaves the other profile's reading with the same id.
 */
package history;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.dialogs.NamedItem;
import app.profile.Profile;
import app.profile.ProfileManager;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;

/** Readings saved, edited and deleted through App.getDataProvider(), then loaded by a new cache from the database. */
@RunWith(RobolectricTestRunner.class)
public class ReadingCacheTest {

    private final Context ctx = TestHost.context();

    @Before
    public void setUp() {
        TestHost.newProcess();
        AppInitializer.init(ctx);
    }

    @Test
    public void savedReadingComesBackFromTheDatabase() {
        // The two selected tags are the ones formatTags must list after the reload, joined by ",
        // ".
        NamedItem[] tags = Profile.getCurrent().copyTags();
        tags[1].selected = true;
        tags[3].selected = true;
        BloodPressureMeasurement saved = new BloodPressureMeasurement(Profile.getCurrent())
                .withSystolic(128).withDiastolic(84).withHeartRate(71).withWeight(80.5f).withTemperature(36.6f)
                .withLocation(MeasurementLocation.RIGHT_LEG).withPosture(Posture.RECLINED).withIrregularHeartbeat(true)
                .withTagSelections(tags).withComment("after the walk");
        // A reading with a uniqueId not yet stored is added. A later update with the same uniqueId
        // replaces it, as the edit test shows.
        App.getDataProvider().update(saved);

        // Equality after the reload shows that every value, the tags and the comment survived the
        // database.
        List<BloodPressureMeasurement> loaded = reloaded();
        assertEquals(Collections.singletonList(saved), loaded);
        assertEquals("After medication, Stressed", loaded.get(0).formatTags());
        assertEquals("after the walk", loaded.get(0).getComment());
    }

    @Test
    public void editReplacesTheReading() {
        BloodPressureMeasurement other = reading(Profile.getCurrent(), 60, 118, 76);
        BloodPressureMeasurement first = reading(Profile.getCurrent(), 0, 128, 84);
        // other is dated 60 minutes back and first at the constructor's time, so first starts out
        // as the later reading.
        App.getDataProvider().update(other);
        App.getDataProvider().update(first);
        // other values, and moved before the other reading
        BloodPressureMeasurement edited = first.withSystolic(141).withComment("remeasured").withTimecode(other.timecode - 60);
        App.getDataProvider().update(edited);

        // Results come oldest first, so the moved reading now leads both in the cache and after a
        // reload from the database.
        assertEquals(Arrays.asList(edited, other), list(App.getDataProvider().query(Profile.getCurrentIds(), null)));
        assertEquals(Arrays.asList(edited, other), reloaded());
    }

    @Test
    public void deleteRemovesTheReadingForGood() {
        BloodPressureMeasurement kept = reading(Profile.getCurrent(), 60, 120, 80);
        BloodPressureMeasurement deleted = reading(Profile.getCurrent(), 0, 150, 95);
        App.getDataProvider().update(kept);
        App.getDataProvider().update(deleted);
        // The reading is edited before it is deleted, so the delete must also remove the replaced
        // version.
        App.getDataProvider().update(deleted.withSystolic(151));

        App.getDataProvider().delete(deleted.uniqueId, deleted.profile);

        assertEquals(Collections.singletonList(kept), list(App.getDataProvider().query(Profile.getCurrentIds(), null)));
        assertEquals(Collections.singletonList(kept), reloaded());
        // A new query on the cache instance, with null for both the ids and the range, still finds
        // only kept.
        assertEquals(Collections.singletonList(kept), list(ReadingCache.getInstance(ctx).query(null, null)));
    }

    @Test
    public void readingsOfTwoProfilesStayApart() {
        Profile first = Profile.getCurrent();
        BloodPressureMeasurement mine = reading(first, 60, 120, 80);
        App.getDataProvider().update(mine);
        ProfileManager.addProfile(ctx, "Second");
        Profile second = Profile.getCurrent();
        BloodPressureMeasurement theirs = reading(second, 0, 150, 95);
        // the same reading in both profiles, as when one backup is imported into each
        BloodPressureMeasurement copy = new BloodPressureMeasurement(mine.uniqueId, mine.timecode, second.getProfileId(), new Measurement(mine));
        App.getDataProvider().update(theirs);
        App.getDataProvider().update(copy);

        // an edit in one profile leaves the other profile's copy, and so does a delete
        App.getDataProvider().update(copy.withSystolic(125));
        // Editing the copy in the second profile leaves the first profile's reading at systolic
        // 120.
        assertEquals(Collections.singletonList(mine), list(ReadingCache.getInstance(ctx).query(first.getSelectedIds(), null)));
        App.getDataProvider().delete(mine.uniqueId, first.getProfileId());
        // theirs belongs to the second profile, so deleting its id under the first profile's id
        // leaves it, as the reload below shows.
        App.getDataProvider().delete(theirs.uniqueId, first.getProfileId());

        // The second profile is still current after the reload. Its copy at 60 minutes back comes
        // before theirs, which has the constructor's time.
        assertEquals(Arrays.asList(copy.withSystolic(125), theirs), reloaded());
        assertEquals(Collections.emptyList(), list(ReadingCache.getInstance(ctx).query(first.getSelectedIds(), null)));
    }

    /**
     * Moves the constructor's timecode back by minutesAgo, so a reading with 60 sorts before one
     * with 0.
     */
    static BloodPressureMeasurement reading(Profile profile, int minutesAgo, float systolic, float diastolic) {
        BloodPressureMeasurement m = new BloodPressureMeasurement(profile).withSystolic(systolic).withDiastolic(diastolic);
        return m.withTimecode(m.timecode - minutesAgo);
    }

    /** The current profile's readings, as a new process loads them from the database. */
    private List<BloodPressureMeasurement> reloaded() {
        TestHost.newProcess();
        AppInitializer.init(ctx);
        return list(ReadingCache.getInstance(ctx).query(Profile.getCurrentIds(), null));
    }

    /**
     * Copies the readings so assertEquals can compare them as a List, in iteration order.
     */
    static List<BloodPressureMeasurement> list(Iterable<BloodPressureMeasurement> readings) {
        List<BloodPressureMeasurement> all = new ArrayList<>();
        for (BloodPressureMeasurement m : readings) {
            all.add(m);
        }
        return all;
    }
}
