/*
 * A Robolectric test of the backup round trip. It stores two readings for the current profile and
 * one under profile id 42, exports through More → Export into a file, and checks that the file
 * holds only the current profile's data. It then starts a new process with the database and
 * profile preferences cleared, imports the file and checks the restored values, and imports it
 * again to see that nothing is added twice. Static helpers answer the document picker, idle until
 * a message appears, and read the current profile's readings.
 */
package app.export2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;
import com.lordevex.blood.pressure.data.database.RawTagsArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import app.profile.Profile;

/** More → Export writes the .bck file; More → Import of it into a fresh install restores the readings, once. */
@RunWith(RobolectricTestRunner.class)
public class BackupExportImportTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
    }

    @Test
    public void exportThenImportIntoFreshInstall() throws Exception {
        MainActivity activity = TestHost.launch();
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent())
                .withTimecode(now - 60).withSystolic(131).withDiastolic(84).withHeartRate(66)
                .withComment("after walk").withTags(RawTagsArray.fromStrings(new String[] {"Mood", "Calm"})));
        App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent())
                .withTimecode(now - 2000).withSystolic(145).withDiastolic(92).withHeartRate(71));
        BloodPressureMeasurement other = new BloodPressureMeasurement(Profile.getCurrent()).withComment("not mine");
        // Stored under profile id 42, not the current profile, so the export must leave its
        // comment out.
        App.getDataProvider().update(new BloodPressureMeasurement(other.uniqueId, now, 42, new Measurement(other)));

        File file = new File(TestHost.context().getFilesDir(), "backup.bck");
        answerPicker(activity, "Export backup", Intent.ACTION_CREATE_DOCUMENT, 9406, Uri.fromFile(file));
        assertNotNull(waitFor(activity, "The export is complete."));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file has to contain the first reading's comment and the "#v2;" text, and nothing
        // from profile 42.
        assertTrue(text, text.contains("after walk") && text.contains("#v2;") && !text.contains("not mine"));

        // a fresh install: new process, empty database and preferences
        TestHost.newProcess();
        // Deleting the database and clearing the profile preferences gives an empty start, as
        // after a fresh install.
        TestHost.context().deleteDatabase("bpdata");
        TestHost.context().getSharedPreferences("BPProfile", 0).edit().clear().commit();
        activity = TestHost.launch();
        assertEquals(0, readings().size());

        answerPicker(activity, "Import", Intent.ACTION_OPEN_DOCUMENT, 9815, Uri.fromFile(file));
        assertNotNull(waitFor(activity, "The import is complete: 2 readings added, 0 already present."));
        List<BloodPressureMeasurement> restored = readings();
        assertEquals(2, restored.size());
        // The restored list puts the older reading first, so index 1 is the one stored 60 minutes
        // before now.
        BloodPressureMeasurement first = restored.get(1);
        assertEquals(now - 60, first.timecode);
        assertEquals(131, first.getSystolic());
        assertEquals(84, first.getDiastolic());
        assertEquals(66f, first.heartRate, 0f);
        assertEquals("after walk", first.getComment());
        // Tags survive the round trip as the same key/value pair.
        assertEquals(RawTagsArray.fromStrings(new String[] {"Mood", "Calm"}), first.getTags());
        assertEquals(145, restored.get(0).getSystolic());

        // Dismisses the first import's message before the second import is started.
        TestHost.click(activity, "OK");
        answerPicker(activity, "Import", Intent.ACTION_OPEN_DOCUMENT, 9815, Uri.fromFile(file));
        // The second import recognises both readings as already present and adds none.
        assertNotNull(waitFor(activity, "The import is complete: 0 readings added, 2 already present."));
        assertEquals(2, readings().size());
    }

    /** Taps More and the menu item, then answers the document picker it started with the file. */
    public static void answerPicker(MainActivity activity, String item, String action, int requestCode, Uri uri) {
        TestHost.click(activity, "More");
        TestHost.click(activity, item);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // The export request asks for octet-stream and the import request for any type.
        assertEquals(requestCode == 9406 ? "application/octet-stream" : "*/*", started.intent.getType());
        // Answers the picker with RESULT_OK and the file URI as data, as a user's choice would.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestHost.idle();
    }

    /** Idles until the top window shows the text (the task service polls every 500 ms). */
    public static TextView waitFor(Activity activity, String text) {
        // Gives up after 20 idles and returns null if the text never appeared.
        for (int i = 0; i < 20 && TestHost.findText(activity, text) == null; i++) {
            TestHost.idle();
        }
        return TestHost.findText(activity, text);
    }

    public static List<BloodPressureMeasurement> readings() {
        List<BloodPressureMeasurement> all = new ArrayList<>();
        for (BloodPressureMeasurement m : App.getDataProvider().query(Profile.getCurrentIds(), null)) {
            all.add(m);
        }
        return all;
    }
}
