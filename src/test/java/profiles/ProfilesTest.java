/*
 * Uses the Profiles tile of the launched main activity to add a profile, switch between profiles
 * and delete one. It checks that a new reading belongs to the current profile and that History
 * shows only that profile's pressures. A second test checks how ProfileNameValidator and setName
 * treat blank and duplicate names. The helpers type a name into the add dialog, and read the
 * pressures History shows before going back to the start screen.
 */
package profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.profiles.preferences.ProfileSettingsActivity;
import com.lordevex.blood.pressure.features.profiles.preferences.ProfileSettingsTest;

import app.profile.Profile;
import app.profile.ProfileNameValidator;
import app.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tile "Profiles": the list of profiles, adding one, switching between them. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.newProcess();
        activity = TestHost.launch();
    }

    @Test
    public void listAddAndSwitchProfiles() {
        // One reading is stored for the default profile before any other profile exists.
        App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent()).withSystolic(121).withDiastolic(81));
        TestHost.click(activity, "Profiles");
        // The checked radio button marks the current profile.
        assertTrue(((RadioButton) TestHost.findText(activity, "My profile")).isChecked());

        TestHost.click(activity, "Add profile");
        // A blank name, and an existing name in another case, are both refused, and the dialog
        // stays open.
        assertFalse(enterName(" "));
        assertFalse(enterName("my profile"));
        // Accepting "Anna" adds a second profile and makes it the current one.
        assertTrue(enterName("Anna"));
        assertEquals(2, ProfileManager.getVisibleProfiles().length);
        assertTrue(((RadioButton) TestHost.findText(activity, "Anna")).isChecked());
        assertFalse(((RadioButton) TestHost.findText(activity, "My profile")).isChecked());

        // a new reading is Anna's, and History shows only hers
        TestHost.back(activity);
        // The digits typed become the 128/84 reading that History shows below.
        ProfileSettingsTest.newEntry(activity, "12884");
        assertEquals("Anna", ProfileManager.getProfileById(ProfileSettingsTest.readings().get(0).profile).getName());
        assertEquals("128/84", history());

        TestHost.click(activity, "Profiles");
        TestHost.click(activity, "My profile");
        assertEquals("My profile", Profile.getCurrent().getName());
        TestHost.back(activity);
        // Back in the first profile, History shows only its own 121/81 reading.
        assertEquals("121/81", history());

        // deleting Anna (from her settings) takes her off the list
        TestHost.click(activity, "Profiles");
        // Anna is made current, then the test goes back to the start screen, so the settings open
        // with Anna as the current profile.
        TestHost.click(activity, "Anna");
        TestHost.back(activity);
        ActivityController<ProfileSettingsActivity> settings = ProfileSettingsTest.openSettings(activity);
        TestHost.click(settings.get(), "Delete profile");
        // Deleting takes two confirmations.
        TestHost.click(settings.get(), "CONTINUE");
        TestHost.click(settings.get(), "CONTINUE");
        assertTrue(settings.get().isFinishing());
        // The finishing settings activity is taken through pause, stop and destroy before the main
        // activity is used again.
        settings.pause().stop().destroy();
        TestHost.click(activity, "Profiles");
        assertNull(TestHost.findText(activity, "Anna"));
        assertTrue(((RadioButton) TestHost.findText(activity, "My profile")).isChecked());
        assertEquals(1, ProfileManager.getVisibleProfiles().length);
    }

    @Test
    public void profileNamesStayUnique() {
        ProfileManager.addProfile(activity, "Anna");
        assertFalse(new ProfileNameValidator(null).validate(" "));
        assertFalse(new ProfileNameValidator(null).validate("anna"));
        // renaming: the dialog's own name (in any case) is fine, another profile's is not
        assertTrue(new ProfileNameValidator("Anna").validate("ANNA "));
        assertFalse(new ProfileNameValidator("Anna").validate("My Profile"));
        Profile.getCurrent().setName("ANNA", activity);
        assertEquals("ANNA", Profile.getCurrent().getName());
        Profile.getCurrent().setName("My profile", activity);
        // setName does not refuse a name taken by another profile. It appends " (1)" to make the
        // name unique.
        assertEquals("My profile (1)", Profile.getCurrent().getName());
    }

    /** Types the name into the add dialog and presses SET; false when the dialog refuses it (stays open). */
    private boolean enterName(String name) {
        ((EditText) ProfileSettingsTest.find(TestHost.top(activity), EditText.class)).setText(name);
        TestHost.click(activity, "SET");
        // The dialog has closed once no EditText is left in the top window.
        return ProfileSettingsTest.find(TestHost.top(activity), EditText.class) == null;
    }

    /** The pressures History shows, then back to the start screen. */
    private String history() {
        TestHost.click(activity, "History");
        ListView list = ProfileSettingsTest.find(activity.getWindow().getDecorView(), ListView.class);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = String.join("", TestHost.drawnText(list.getChildAt(i)));
            // Header rows have no digits/digits pair and are skipped. For a reading row, only the
            // pair is appended.
            if (row.matches(".*\\d+/\\d+.*")) {
                shown.append(row.replaceAll(".*?(\\d+/\\d+).*", "$1"));
            }
        }
        TestHost.back(activity);
        return shown.toString();
    }
}
