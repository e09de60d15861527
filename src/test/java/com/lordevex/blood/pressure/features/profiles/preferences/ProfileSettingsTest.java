/*
 * Drives the profile settings screen with Robolectric. It opens the screen from MainActivity the
 * way the app does, by capturing the started intent and building the activity from it, and changes
 * values through dialogs and popup menus. It then destroys the screen and starts a new test
 * process, so every value read afterwards must come from storage. The same tests check the effect
 * of those settings on the entry editor, History and category classification. The public static
 * helpers (openSettings, newEntry, readings, find) can be called from other test classes.
 */
package com.lordevex.blood.pressure.features.profiles.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.TestHost;
import bloodpressure.model.BloodPressureCategory;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.lib.forms.internal.NumericKeypad;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import app.profile.Profile;
import bloodpressure.model.AppSettings;

/** More → Settings: the profile's settings are kept, and show in the editor and History. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class ProfileSettingsTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
    }

    @Test
    public void settingsAreKeptAndUsedByEditorAndHistory() throws Exception {
        MainActivity activity = TestHost.launch();
        // Start of yesterday in minutes plus 20·60 + 30, so the reading falls at 20:30, which
        // History must show as 8:30 PM once 12-hour format is set.
        int evening = (BloodPressureMeasurement.currentTimeInMinutes() / 1440 - 1) * 1440 + 20 * 60 + 30;
        App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent()).withTimecode(evening).withSystolic(125).withDiastolic(70));
        // With the default limits, 125/70 falls in category 2; after the limit shown as 130 is
        // lowered to 125, the same stored reading reads as category 3.
        assertEquals(BloodPressureCategory.get(2), readings().get(0).getOverallClassification());

        ActivityController<ProfileSettingsActivity> settings = openSettings(activity);
        Activity screen = settings.get();
        assertEquals("Kilograms", summary(screen, R.id.preference_weight_unit));
        TestHost.click(screen, "Name");
        // The name dialog is the top view, and its first EditText is the field that takes the new
        // name.
        find(TestHost.top(screen), EditText.class).setText("Bert");
        TestHost.click(screen, "SET");
        screen.findViewById(R.id.preference_weight_unit).performClick();
        pick("Pounds");
        TestHost.click(screen, "Time format");
        pick("12 hours");
        screen.findViewById(R.id.preference_show_field_blood_glucose).performClick();
        TestHost.click(screen, "Blood pressure categories");
        ((EditText) TestHost.findText(screen, "130")).setText("125");
        TestHost.click(screen, "OK");
        // Tapping Remove ads leaves premium off and ads on, and its row stays visible on the
        // screen.
        TestHost.click(screen, "Remove ads");
        assertFalse(AppSettings.isPremium());
        assertTrue(AppSettings.isAdsEnabled());
        assertTrue(screen.findViewById(R.id.preference_privacy_remove_advertising).isShown());
        // The screen is taken through pause, stop and destroy before the process is replaced, so
        // it is not left running into the next process.
        settings.pause().stop().destroy();

        TestHost.newProcess();
        activity = TestHost.launch();
        settings = openSettings(activity);
        screen = settings.get();
        assertEquals("Bert", summary(screen, R.id.preference_profile_name));
        assertEquals("Pounds", summary(screen, R.id.preference_weight_unit));
        assertEquals("12 hours", summary(screen, R.id.preference_profile_time_format));
        assertEquals("Hidden", summary(screen, R.id.preference_show_field_blood_glucose));
        settings.pause().stop().destroy();

        assertEquals(BloodPressureCategory.get(3), readings().get(0).getOverallClassification());
        TestHost.click(activity, "New entry");
        // With the glucose field hidden, no "Glucose" text is drawn in the new entry editor.
        assertNull(TestHost.findDrawn(TestHost.top(activity), "Glucose"));
        TestHost.click(activity, "Weight");
        find(TestHost.top(activity), EditText.class).setText("150");
        TestHost.click(activity, "SET");
        type(activity, "12080");
        clickAction(activity, "Save");
        // The query lists yesterday's reading first and the new one second. 150 typed in pounds is
        // stored as 150 / 2.20462 ≈ 68.04 kg.
        assertEquals(150 / 2.20462f, readings().get(1).weight, 0.01f);

        TestHost.click(activity, "History");
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(String.join("", TestHost.drawnText(list.getChildAt(i)))).append('\n');
        }
        // DOTALL lets the match run across row lines; the row must contain "8:30", optional
        // whitespace, then "PM".
        assertTrue(rows.toString(), rows.toString().matches("(?s).*8:30\\s*PM.*"));
    }

    @Test
    public void categoryLimitsGoToTheirTableAndABlankKeepsTheOldLimit() {
        ActivityController<ProfileSettingsActivity> settings = openSettings(TestHost.launch());
        TestHost.click(settings.get(), "Blood pressure categories");
        ((EditText) TestHost.findText(settings.get(), "140")).setText("");
        ((EditText) TestHost.findText(settings.get(), "60")).setText("55");
        TestHost.click(settings.get(), "OK");
        assertArrayEquals(new int[] {70, 90, 120, 130, 140, 180, 200}, Profile.getCurrent().getSystolicLimits());
        assertArrayEquals(new int[] {40, 55, 80, 80, 90, 120, 140}, Profile.getCurrent().getDiastolicLimits());
        BloodPressureMeasurement reading = new BloodPressureMeasurement(Profile.getCurrent()).withSystolic(100);
        // With the diastolic boundary at 55, 57 is at or above it and reads as category 1, while
        // 54 falls below it into category 0.
        assertEquals(BloodPressureCategory.get(1), reading.withDiastolic(57).getDiastolicClassification());
        assertEquals(BloodPressureCategory.get(0), reading.withDiastolic(54).getDiastolicClassification());
    }

    @Test
    public void defaultLocationAndPostureFromTheEditorGoToNewEntries() {
        MainActivity activity = TestHost.launch();
        TestHost.click(activity, "New entry");
        // This run opens the settings from the entry editor's menu instead of More, to check the
        // defaults reached from there.
        TestHost.click(activity, "Settings");
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        ActivityController<ProfileSettingsActivity> settings = Robolectric.buildActivity(ProfileSettingsActivity.class, started).setup();
        Activity screen = settings.get();
        TestHost.click(screen, "Default location");
        TestHost.click(screen, "Right arm");
        TestHost.click(screen, "Default posture");
        TestHost.click(screen, "Lying down");
        // After both picks the choice dialogs are gone: the settings window is the top view again
        // and the activity is not finishing.
        assertSame(screen.getWindow().getDecorView(), TestHost.top(screen));
        assertFalse(screen.isFinishing());
        assertEquals("Right arm", summary(screen, R.id.preference_profile_entry_editor_default_location));
        assertEquals("Lying down", summary(screen, R.id.preference_profile_entry_editor_default_posture));
        settings.pause().stop().destroy();

        TestHost.newProcess();
        // The new entry in a fresh process must take the stored defaults: Right arm as RIGHT_ARM
        // and Lying down as HORIZONTAL.
        newEntry(TestHost.launch(), "12080");
        assertEquals(MeasurementLocation.RIGHT_ARM, readings().get(0).measurementLocation);
        assertEquals(Posture.HORIZONTAL, readings().get(0).measurementPosture);
    }

    /** More → Settings, as the app starts it. */
    public static ActivityController<ProfileSettingsActivity> openSettings(MainActivity activity) {
        TestHost.click(activity, "More");
        TestHost.click(activity, "Settings");
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // Checking the intent's target class before building the activity from it ensures the
        // extras the app passes really reach ProfileSettingsActivity.
        assertEquals(ProfileSettingsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ProfileSettingsActivity> controller = Robolectric.buildActivity(ProfileSettingsActivity.class, started).setup();
        TestHost.idle();
        return controller;
    }

    private static String summary(Activity screen, int rowId) {
        // Assumes each settings row is a ViewGroup whose second child is the TextView holding the
        // summary.
        return ((TextView) ((ViewGroup) screen.findViewById(rowId)).getChildAt(1)).getText().toString();
    }

    /** Picks the item of the popup menu shown last. */
    private static void pick(String title) throws Exception {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // The menu item's invoke method is called reflectively, running its click handling
                // the way a tap would; an unknown title ends in an AssertionError.
                item.getClass().getMethod("invoke").invoke(item);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** A new reading through the entry editor, typed on its keypad. */
    public static void newEntry(MainActivity activity, String digits) {
        TestHost.click(activity, "New entry");
        type(activity, digits);
        clickAction(activity, "Save");
    }

    private static void type(MainActivity activity, String digits) {
        NumericKeypad keypad = find(activity.getWindow().getDecorView(), NumericKeypad.class);
        for (char c : digits.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                // Keypad keys are found by their Integer tag equal to the digit. Every child with
                // a matching tag is clicked, and a character with no key is passed over silently.
                if (Integer.valueOf(c - '0').equals(keypad.getChildAt(i).getTag())) {
                    keypad.getChildAt(i).performClick();
                }
            }
        }
        TestHost.idle();
    }

    private static void clickAction(MainActivity activity, String title) {
        for (ActionMenuItemView item : TestHost.all(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            // contentEquals compares the title as a CharSequence, so titles that are not String
            // instances still match.
            if (title.contentEquals(item.getItemData().getTitle())) {
                item.performClick();
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("No action " + title);
    }

    public static List<BloodPressureMeasurement> readings() {
        List<BloodPressureMeasurement> list = new ArrayList<>();
        // The query result is copied into a List so callers can index readings by position.
        for (BloodPressureMeasurement m : App.getDataProvider().query(Profile.getCurrentIds(), null)) {
            list.add(m);
        }
        return list;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        List<T> found = TestHost.all(root, type);
        // Returns null when nothing matches, so callers such as the Glucose check can assert
        // absence.
        return found.isEmpty() ? null : found.get(0);
    }

}
