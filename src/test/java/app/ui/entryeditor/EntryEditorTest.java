/*
 * Drives the entry editor on a 360x640 dp xxhdpi screen with native graphics: creating, editing
 * and discarding readings, unit conversion of extra values, and the keypad. Each test starts from
 * a new process with MainActivity launched, then works through TestHost taps and local helpers.
 * type() presses keypad digits, clickAction() taps action-bar items, find() and all() walk the
 * view tree, and readings() lists what the provider stores for the current profile. Results are
 * checked in the store, on the start chart through a private ChartData field and in history rows
 * flattened to text. adLoads() taken before and after an action gives the ad loads that action
 * caused.
 */
package app.ui.entryeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.lib.forms.internal.NumericKeypad;

import app.profile.Profile;
import app.stats.view.ChartData;
import app.ui.start.StartFragment;
import entry.EntryViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class EntryEditorTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.newProcess();
        // Every test starts on the start screen of a fresh activity.
        activity = TestHost.launch();
    }

    @Test
    public void addReading() throws Exception {
        // Counted first, so the difference at the end isolates the save.
        int adLoads = adLoads();
        TestHost.click(activity, "New entry");
        assertEquals("New reading", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        // The digits fill the fields in turn: 128 systolic, 84 diastolic, 66 pulse, as the assert
        // after saving shows.
        type("1288466");

        // 3 days ago, 07:45
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Now minus three days, in whole minutes and read in UTC, so seconds and milliseconds are
        // zero and the minute count below comes out exact.
        day.setTimeInMillis(BloodPressureMeasurement.currentTimeInMinutes() * 60000L - 3 * 86400000L);
        TestHost.click(activity, "Date");
        find(TestHost.top(activity), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TestHost.click(activity, "Set");
        TestHost.click(activity, "Time");
        TimePicker time = find(TestHost.top(activity), TimePicker.class);
        time.setHour(7);
        time.setMinute(45);
        TestHost.click(activity, "SET");
        TestHost.click(activity, "Location");
        TestHost.click(activity, "Left arm");
        TestHost.click(activity, "Posture");
        TestHost.click(activity, "Seated");
        TestHost.click(activity, "Comment");
        find(TestHost.top(activity), EditText.class).setText("after the walk");
        TestHost.click(activity, "Set");
        TestHost.click(activity, "Tag");
        TestHost.click(activity, "Before medication");
        TestHost.click(activity, "Stressed");
        TestHost.click(activity, "SET");
        TestHost.click(activity, "Weight");
        find(TestHost.top(activity), EditText.class).setText("154");
        TestHost.click(activity, "SET");
        TestHost.click(activity, "Irregular heartbeat");
        TestHost.saveScreen(activity, "editor-new");
        clickAction("Save");

        List<BloodPressureMeasurement> all = readings();
        assertEquals(1, all.size());
        BloodPressureMeasurement m = all.get(0);
        assertEquals("128.0/84.0 66.0", m.systolic + "/" + m.diastolic + " " + m.heartRate);
        day.set(Calendar.HOUR_OF_DAY, 7);
        day.set(Calendar.MINUTE, 45);
        // The expected timecode is 07:45 of that day read as UTC minutes.
        assertEquals(day.getTimeInMillis() / 60000L, m.timecode);
        assertEquals(MeasurementLocation.LEFT_ARM, m.measurementLocation);
        assertEquals(Posture.SEATED, m.measurementPosture);
        assertEquals("after the walk", m.comment);
        assertEquals("Before medication, Stressed", m.joinTagNames());
        // 154 lb / 2.20462 is about 69.85 kg, which is what gets stored.
        assertEquals(154 / 2.20462f, m.weight, 0.01f); // the profile's unit is lb (en-US)
        assertTrue(m.irregularHeartbeat && !m.dizziness && !m.missedMedication);
        // Saving a new reading loads exactly one interstitial.
        assertEquals(1, adLoads() - adLoads);

        assertTrue(TestHost.screen(activity) instanceof StartFragment);
        List<ChartData.ChartSeries> chart = chartSeries();
        assertEquals(1, chart.size());
        assertEquals(m.timecode, chart.get(0).time);
        assertEquals(128f, chart.get(0).systolic, 0f);
        TestHost.click(activity, "History");
        // The reading is the list's child 1; its text starts with the time, pressures, pulse and
        // location/posture.
        assertTrue(rowTexts().get(1).startsWith("7:45 AM 128/84 66 Left arm/Seated"));
    }

    @Test
    public void editReadingFromHistory() throws Exception {
        BloodPressureMeasurement stored = new BloodPressureMeasurement(Profile.getCurrent())
                .withSystolic(128).withDiastolic(84).withHeartRate(66);
        App.getDataProvider().update(stored);
        TestHost.click(activity, "History");
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        // Child 1 at position 1 is the stored reading's row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestHost.idle();
        assertTrue(TestHost.screen(activity) instanceof EntryViewFragment);
        TestHost.saveScreen(activity, "entry-view");

        clickAction("Edit");
        assertEquals("Edit reading", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        TestHost.click(activity, "Pulse");
        // After the tap on Pulse, the digits go to the pulse alone.
        type("72");
        // only the edited field is marked
        assertTrue(TestHost.findDrawn(TestHost.top(activity), "Pulse").isActivated());
        assertFalse(TestHost.findDrawn(TestHost.top(activity), "SYS").isActivated());
        assertFalse(TestHost.findDrawn(TestHost.top(activity), "Date").isActivated());
        clickAction("Save");

        List<BloodPressureMeasurement> all = readings();
        assertEquals(1, all.size());
        // The same unique id shows the edit updated the reading in place instead of adding one.
        assertEquals(stored.uniqueId, all.get(0).uniqueId);
        assertEquals("128.0/84.0 72.0", all.get(0).systolic + "/" + all.get(0).diastolic + " " + all.get(0).heartRate);
        assertTrue(TestHost.screen(activity) instanceof EntryViewFragment);
        assertTrue(String.join(" ", TestHost.drawnText(TestHost.screen(activity).getView())).contains("72"));
        TestHost.back(activity);
        // Back from the view drops the editor's subtitle.
        assertNull(activity.getSupportActionBar().getSubtitle());
        assertTrue(rowTexts().get(1).contains(" 72 "));
    }

    @Test
    public void backWithChangesAsksToSaveOrDiscard() throws Exception {
        TestHost.click(activity, "New entry");
        type("12080");
        // 12080 entered 120/80, so back with changes opens the dialog.
        TestHost.back(activity);
        TestHost.saveTop(activity, "editor-unsaved");
        assertNotNull(TestHost.findText(activity, "Unsaved changes"));
        TestHost.click(activity, "Discard");
        assertTrue(TestHost.screen(activity) instanceof StartFragment);
        assertTrue(readings().isEmpty());

        int adLoads = adLoads();
        TestHost.click(activity, "New entry");
        type("12080");
        TestHost.back(activity);
        TestHost.click(activity, "Save");
        assertTrue(TestHost.screen(activity) instanceof StartFragment);
        assertEquals(1, readings().size());
        assertEquals(80f, readings().get(0).diastolic, 0f);
        // Saving from the dialog also counts one ad load.
        assertEquals(1, adLoads() - adLoads);

        // without changes, back closes at once
        TestHost.click(activity, "New entry");
        TestHost.back(activity);
        assertTrue(TestHost.screen(activity) instanceof StartFragment);
    }

    @Test
    public void saveWithoutPressures() throws Exception {
        TestHost.click(activity, "New entry");
        clickAction("Save");
        // An untouched editor refuses to save and stays open.
        assertEquals("No changes to save", ShadowToast.getTextOfLatestToast());
        assertTrue(TestHost.screen(activity) instanceof EntryEditorFragment);
        assertTrue(readings().isEmpty());

        // the code does not check the pressures: a reading with a comment only is stored
        TestHost.click(activity, "Comment");
        find(TestHost.top(activity), EditText.class).setText("no cuff today");
        TestHost.click(activity, "Set");
        clickAction("Save");
        assertEquals(1, readings().size());
        // Systolic is NaN because it was never entered.
        assertTrue(Float.isNaN(readings().get(0).systolic));
        assertEquals("no cuff today", readings().get(0).comment);
    }

    @Test
    public void extraValuesAreEnteredInTheProfilesUnit() throws Exception {
        TestHost.click(activity, "New entry");
        TestHost.click(activity, "Temperature");
        find(TestHost.top(activity), EditText.class).setText("98.6"); // °F (en-US)
        TestHost.click(activity, "SET");
        TestHost.click(activity, "Glucose");
        find(TestHost.top(activity), EditText.class).setText("90"); // mg/dL
        TestHost.click(activity, "SET");
        TestHost.click(activity, "Weight");
        find(TestHost.top(activity), EditText.class).setText("150");
        TestHost.click(activity, "SET");
        // the dialog shows the value in the profile's unit; CLEAR removes it
        Thread.sleep(400); // the editor ignores a second tap on the same field within 400 ms
        TestHost.click(activity, "Weight");
        // The hint shows the stored value in the profile's pound unit.
        assertEquals("150 lb", String.valueOf(find(TestHost.top(activity), EditText.class).getHint()));
        TestHost.click(activity, "CLEAR");
        // Temperature is still shown in °F after the weight is cleared.
        assertNotNull(TestHost.findDrawn(TestHost.top(activity), "98.6 °F"));
        clickAction("Save");

        BloodPressureMeasurement m = readings().get(0);
        // 98.6 °F is stored as 37 °C and 90 mg/dL as 90 / 18.0182, about 4.99 in the stored unit;
        // the cleared weight is NaN.
        assertEquals(37f, m.temperature, 0.01f);
        assertEquals(90 / 18.0182f, m.glucose, 0.01f);
        assertTrue(Float.isNaN(m.weight));
    }

    private static List<BloodPressureMeasurement> readings() {
        // Copies the query result in the order the provider returns it.
        List<BloodPressureMeasurement> list = new ArrayList<>();
        for (BloodPressureMeasurement m : App.getDataProvider().query(Profile.getCurrentIds(), null)) {
            list.add(m);
        }
        return list;
    }

    @Test
    public void keypadTakesATwoDecimalValueAndTheSizeItIsGiven() {
        TestHost.click(activity, "New entry");
        NumericKeypad keypad = find(activity.getWindow().getDecorView(), NumericKeypad.class);
        // With limits 3 and 2 the value 1.15 comes back exactly.
        keypad.setDigitLimits(3, 2);
        keypad.setValue(1.15, false, false);
        assertEquals(1.15, keypad.getValue(), 0);
        keypad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(300, keypad.getMeasuredWidth());
        // Under AT_MOST 400 the keypad takes the full 400 px, and it keeps the exact width.
        assertEquals(400, keypad.getMeasuredHeight());
    }

    /** How often the ads stand-in was asked for an interstitial. */
    private static int adLoads() {
        // Each log line under that tag counts as one load request.
        return ShadowLog.getLogsForTag("AdsStandIn").size();
    }

    /** The points of the start screen's chart. */
    @SuppressWarnings("unchecked")
    private List<ChartData.ChartSeries> chartSeries() throws ReflectiveOperationException {
        // Reads the private series field of the first ChartData view; renaming that field breaks
        // this helper.
        Field series = ChartData.class.getDeclaredField("series");
        series.setAccessible(true);
        return (List<ChartData.ChartSeries>) series.get(find(activity.getWindow().getDecorView(), ChartData.class));
    }

    /** What the history rows show, a row a line: "7:45 AM 128/84 66 Left arm/Seated". */
    private List<String> rowTexts() {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Joins a row's drawn strings with nothing between them, turns mmHg and bpm into
            // spaces, pads AM and PM, collapses runs of spaces and trims: 7:45AM128/84mmHg66bpm
            // becomes 7:45 AM 128/84 66.
            rows.add(String.join("", TestHost.drawnText(list.getChildAt(i))).replace("mmHg", " ").replace("bpm", " ")
                    .replace("AM", " AM ").replace("PM", " PM ").replaceAll(" +", " ").trim());
        }
        return rows;
    }

    /** Types the digits on the editor's keypad. */
    private void type(String digits) {
        NumericKeypad keypad = find(activity.getWindow().getDecorView(), NumericKeypad.class);
        for (char c : digits.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                // c - '0' is the digit's value; the key clicked is the keypad child whose tag is
                // that Integer, and any other character matches no key.
                if (Integer.valueOf(c - '0').equals(keypad.getChildAt(i).getTag())) {
                    keypad.getChildAt(i).performClick();
                }
            }
        }
        // Idles once, after all the digits.
        TestHost.idle();
    }

    /** Clicks an item of the action bar by its title. */
    private void clickAction(String title) {
        for (ActionMenuItemView item : all(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            // Titles are CharSequences, so contentEquals compares their text.
            if (title.contentEquals(item.getItemData().getTitle())) {
                item.performClick();
                TestHost.idle();
                return;
            }
        }
        // No visible action-bar item had that title.
        throw new AssertionError("No action " + title);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        // The first match in depth-first pre-order, root included, or null.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts, ahead of its children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
