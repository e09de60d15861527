/*
 * Robolectric tests of the e-mail export, run at a fixed screen size with native graphics. setUp
 * stores 29 readings for the current profile, 28 within the last two weeks and one 45 days old,
 * then opens the E-mail screen. The main test ticks every format, runs the export, checks the
 * files in the cache's email folder, the backup's contents, the confirmation list and the send
 * intent. Other tests cover the message shown when no format is ticked, the export task surviving
 * recreate and being aborted on removal, and an AnimatedDrawableView animating.
 */
package app.email.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;
import com.lordevex.lib.async.service.Task;
import com.lordevex.lib.async.service.TaskManagerService;
import com.lordevex.lib.forms.internal.AnimatedDrawableView;

import app.export.ImportEntry;
import app.export.ImportParser;
import app.export.ImportSources;
import app.profile.Profile;
import app.tools.FileNames;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The e-mail export job, from the start screen's "E-mail" tile to the send intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class EmailExportTest {

    /**
     * Checkbox labels, in the same order as exts and descriptions in the main test.
     */
    private static final String[] FORMATS = {"PDF report", "RTF report", "Backup file (BCK)", "XLS spreadsheet", "CSV file", "XML file"};

    private MainActivity activity;
    private File emailDir;

    @Before
    public void setUp() {
        TestHost.newProcess();
        activity = TestHost.launch();
        emailDir = new File(activity.getCacheDir(), "email");
        Profile profile = Profile.getCurrent();
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        // two readings a day over two weeks, and one older than a month
        for (int i = 0; i <= 28; i++) {
            Measurement values = new Measurement(new BloodPressureMeasurement(profile));
            // Each reading gets its own systolic value, 120 up to 148, so counting distinct values
            // counts readings; 148 is the old one.
            values.systolic = 120 + i;
            values.diastolic = 80;
            values.pulse = 70;
            // Readings for i < 28 lie 60 + i * 720 minutes back, one every 12 hours starting an
            // hour ago; the oldest (i = 27) is 19,500 minutes back, under 14 days. i = 28 lies 45
            // * 1440 minutes back, outside one month.
            int time = i < 28 ? now - 60 - i * 720 : now - 45 * 1440;
            App.getDataProvider().update(new BloodPressureMeasurement(UUID.randomUUID(), time, profile.getProfileId(), values));
        }
        TestHost.click(activity, "E-mail");
    }

    @Test
    public void lastMonthInAllFormatsIsWrittenListedAndSent() throws Exception {
        clickAction(TestHost.top(activity), 123);
        assertNotNull("the preset slider shows one month", TestHost.findText(activity, "1 month"));
        TestHost.click(activity, "RTF report");
        // Once RTF and XML have been tapped, all six formats have to be ticked.
        TestHost.click(activity, "XML file");
        for (String format : FORMATS) {
            assertTrue(format, ((CheckBox) TestHost.findText(activity, format)).isChecked());
        }
        TestHost.saveTop(activity, "email_export");
        TestHost.click(activity, "CONTINUE");
        // Idles up to 50 times, until the confirmation shows its XML row.
        for (int i = 0; i < 50 && TestHost.findText(activity, "XML") == null; i++) {
            TestHost.idle();
        }

        String[] exts = {"pdf", "rtf", "bck", "xls", "csv", "xml"};
        String prefix = FileNames.sanitize(Profile.getCurrent().getName());
        List<String> files = Arrays.asList(emailDir.list());
        // Exactly six files, one per format, and nothing else.
        assertEquals(6, files.size());
        for (String ext : exts) {
            assertTrue(ext + " in " + files, files.contains(prefix + "." + ext));
        }
        List<String> csv = Files.readAllLines(new File(emailDir, prefix + ".csv").toPath(), StandardCharsets.UTF_8);
        // 29 lines means the header plus 28 readings, so the 45-day-old reading is left out.
        assertEquals("header and the 28 readings of the last month", 29, csv.size());
        ImportParser backup = ImportSources.open(activity, Uri.fromFile(new File(emailDir, prefix + ".bck")));
        Set<Float> systolic = new HashSet<>();
        for (ImportEntry entry; (entry = backup.readNext(activity, Profile.getCurrent().getProfileId())) != null; ) {
            systolic.add(entry.entry.systolic);
        }
        assertEquals("the backup imports the 28 readings of the last month", 28, systolic.size());
        // 120 is the newest reading and 147 is i = 27; 148 is the old reading and must be absent.
        assertTrue(systolic.contains(120f) && systolic.contains(147f) && !systolic.contains(148f));

        TestHost.saveTop(activity, "email_confirmation");
        View confirmation = TestHost.top(activity);
        String[] descriptions = {"Printable PDF report", "Rich text document (RTF)", "Backup file, for import and synchronisation",
                "XLS spreadsheet for MS Excel", "Comma-separated values (CSV)", "XML"};
        for (int i = 0; i < exts.length; i++) {
            TextView description = TestHost.findText(confirmation, descriptions[i]);
            assertNotNull(descriptions[i], description);
            TextView size = ((View) description.getParent()).findViewById(R.id.file_size);
            // Sizes are shown as bytes / 1024 + 1 with whole-number division: 3000 bytes gives 2 +
            // 1 = 3kb, 2048 bytes gives 3kb, and an empty file 1kb.
            long kb = new File(emailDir, prefix + "." + exts[i]).length() / 1024 + 1;
            assertEquals(exts[i], kb + "kb", size.getText().toString());
        }

        TestHost.click(activity, "CONTINUE");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the six file URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(6, uris.size());
        for (Uri uri : uris) {
            // Each attachment is a content URI of the app's provider, and each can be opened and
            // yields at least one byte.
            assertEquals("content", uri.getScheme());
            assertEquals("com.lordevex.blood.pressure.provider", uri.getAuthority());
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertTrue(uri.toString(), in.read() >= 0);
            }
        }
    }

    @Test
    public void noFormatTickedShowsTheMessageAndWritesNothing() {
        for (String format : FORMATS) {
            CheckBox box = (CheckBox) TestHost.findText(activity, format);
            // Only ticked boxes are tapped, since a tap toggles the box.
            if (box.isChecked()) {
                TestHost.click(activity, format);
            }
            assertFalse(format, box.isChecked());
        }
        TestHost.click(activity, "CONTINUE");
        assertNotNull(TestHost.findText(activity, "You need to select at least one file type."));
        // The email folder is either absent or empty.
        assertTrue(!emailDir.exists() || emailDir.list().length == 0);
    }

    @Test
    public void exportTaskOutlivesARotationAndNeverRunsOnceClosed() {
        View button = TestHost.findText(activity, "CONTINUE");
        // The text view is not clickable itself, so the loop climbs its parents to the button.
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        ShadowLooper.idleMainLooper(); // shown, its task added but not yet started
        EmailTaskFragment dialog = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Keeps the last EmailTaskFragment in the list.
            dialog = f instanceof EmailTaskFragment ? (EmailTaskFragment) f : dialog;
        }
        UUID taskId = UUID.fromString(dialog.requireArguments().getString("taskId"));
        Task task = TaskManagerService.getTask(taskId);
        assertNotNull(task);
        activity.recreate();
        ShadowLooper.idleMainLooper();
        // The task registered with the service is the same object after the activity is recreated.
        assertSame(task, TaskManagerService.getTask(taskId));
        TaskManagerService.removeTask(taskId);
        // Removing a task that has not started leaves it ABORTED.
        assertEquals(Task.State.ABORTED, task.getState());
    }

    @Test
    public void actionIconWithAnInsetAnimates() {
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(new ColorDrawable(Color.RED), 1000);
        // Two frames of 1000 ms each; after 200 ms of idling, the view with an inset of 8 must
        // have started the animation.
        animation.addFrame(new ColorDrawable(Color.BLUE), 1000);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(new AnimatedDrawableView(activity, animation, 8, null));
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(animation.isRunning());
    }

    /** Clicks the row's action icon (ActionRow tags it with its action id). */
    private static void clickAction(View view, int actionId) {
        // Visits every branch, so every view tagged with this action id is clicked, not only the
        // first.
        if (Integer.valueOf(actionId).equals(view.getTag(R.drawable.bg_action_normal))) {
            view.performClick();
            TestHost.idle();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickAction(((ViewGroup) view).getChildAt(i), actionId);
            }
        }
    }
}
