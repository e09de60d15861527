/*
 * Opens each More-menu item from the start screen and checks, through Robolectric's shadows, the
 * intent or fragment it leads to. choose() requires the start screen on top before each tap and
 * the menu gone after it, so each check must leave the start screen showing again. started() and
 * startedForResult() take the next recorded start and then clear the application's list, so each
 * check sees only the start its own item caused. The second test turns on activity checks so that
 * an export with no handler shows its error.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.profiles.preferences.ProfileSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import app.profile.Profile;
import app.ui.start.StartFragment;
import bloodpressure.model.AppSettings;
import fendaza.RemindersNavigator;
import time.Dates;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    private MainActivity activity;
    /**
     * Records the activities started in the test process; both helpers below read and clear it.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        TestHost.newProcess();
    }

    @Test
    public void eachItemDoesWhatItNames() {
        activity = TestHost.launch();
        // the store is offered only once the diary holds enough readings (8 over more than 4 days)
        TestHost.click(activity, "More");
        // With no readings yet, the Rate item is absent from the menu.
        assertNull(TestHost.findText(activity, "Rate in Google Play"));
        TestHost.back(activity);
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        // Eight readings a day apart, from now back to 7 days ago, reach the threshold; they are
        // added with the menu closed, so its next opening shows Rate.
        for (int days = 0; days < 8; days++) {
            App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent())
                    .withTimecode(now - days * Dates.MINUTES_PER_DAY).withSystolic(125).withDiastolic(82));
        }

        choose("Reminders");
        assertTrue(top() instanceof RemindersNavigator);
        // Back returns to the start screen, which choose() asserts before the next item.
        TestHost.back(activity);

        choose("Rate in Google Play");
        // A view intent for the app's store page, built from the package name.
        assertView(started(), "market://details?id=" + activity.getPackageName());

        choose("Donate and remove ads");
        // the billing stand-in answers unpaid: no premium, the ads stay on
        assertFalse(AppSettings.isPremium());
        assertTrue(AppSettings.isAdsEnabled());

        choose("Export backup");
        ShadowActivity.IntentForResult export = startedForResult();
        // The title must match the backup name pattern, and it is also the assert message, so a
        // failure prints it.
        assertEquals(9406, export.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        assertTrue(export.intent.getStringExtra(Intent.EXTRA_TITLE), export.intent.getStringExtra(Intent.EXTRA_TITLE).matches("BP Diary .+\\.bck"));

        choose("Import");
        ShadowActivity.IntentForResult open = startedForResult();
        // The same request code that the CSV wizard test answers.
        assertEquals(9815, open.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());

        choose("Online help");
        assertView(started(), "https://lordevex.com/help");

        choose("Privacy policy");
        assertView(started(), "https://lordevex.com/privacy");

        choose("Settings");
        // Settings starts ProfileSettingsActivity by explicit component, not by action.
        assertEquals(ProfileSettingsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void exportWithoutAFileManagerSaysSoAndKeepsTheMenu() {
        activity = TestHost.launch();
        // With activity checks on, a start that no activity resolves fails, so nothing answers
        // ACTION_CREATE_DOCUMENT.
        app.checkActivities(true);
        TestHost.click(activity, "More");
        TestHost.click(activity, "Export backup");
        assertNotNull(TestHost.findText(activity, "Could not open a file manager to choose where to save the backup."));
        TestHost.click(activity, "OK");
        // After OK the menu is still the top fragment; it did not close as it does for the other
        // items.
        assertTrue(top() instanceof MoreMenuFragment);
    }

    /** Opens the More menu from the start screen and taps the item; the menu closes. */
    private void choose(String item) {
        assertTrue(top() instanceof StartFragment);
        TestHost.click(activity, "More");
        TestHost.click(activity, item);
        // The item's name is the failure message.
        assertFalse(item, top() instanceof MoreMenuFragment);
    }

    private Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on screen.
        return fragments.get(fragments.size() - 1);
    }

    private Intent started() {
        Intent intent = app.getNextStartedActivity();
        // Clearing drops any other queued starts, so the next check cannot read one caused
        // earlier.
        app.clearNextStartedActivities();
        return intent;
    }

    private ShadowActivity.IntentForResult startedForResult() {
        ShadowActivity.IntentForResult intent = shadowOf(activity).getNextStartedActivityForResult();
        // Clearing the application's list keeps a later started() from returning this start again.
        app.clearNextStartedActivities();
        return intent;
    }

    private static void assertView(Intent intent, String uri) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }
}
