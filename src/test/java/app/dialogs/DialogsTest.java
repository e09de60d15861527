/*
 * Robolectric tests that drive the app's dialogs through the screens that open them. Each test
 * starts from TestHost.newProcess and a launched activity, taps controls by their visible text,
 * and checks the result through the data provider or the profile list. Helpers search the top
 * window depth-first for views, and top() takes the fragment the manager lists last. One test
 * builds a BaseAlertDialog subclass directly, to check a button that is added after the dialog is
 * shown.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import app.forms.Item;
import app.profile.Profile;
import app.ui.start.StartFragment;
import dates.DateSpan;
import entry.EntryLayout.FieldId;

/**
 * The framework's dialogs, driven through the screens that use them: the entry editor's date, time, comment and
 * location pickers and its unsaved-changes prompt, and the profile list's name dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.newProcess();
        activity = TestHost.launch();
    }

    @Test
    public void editorPickersReturnTheirValuesAndThePromptsSaveSavesThenAsksForAnAd() {
        TestHost.click(activity, "New entry");

        // Form items have no text view to tap by text, so they are found by the Item id in their
        // tag.
        clickItem(FieldId.ID_DATE);
        // DatePicker counts months from zero, so month 1 is the second month, which matches
        // LocalDate month 2 in the assertion below.
        find(DatePicker.class).updateDate(2024, 1, 29);
        TestHost.click(activity, "Set");
        clickItem(FieldId.ID_TIME);
        find(TimePicker.class).setHour(7);
        find(TimePicker.class).setMinute(45);
        TestHost.click(activity, "SET");
        clickItem(FieldId.ID_COMM);
        find(EditText.class).setText("after a walk");
        TestHost.click(activity, "Set");
        clickItem(FieldId.ID_LOCA);
        TestHost.click(activity, "Right wrist");

        // The log count is taken before going back, so the later assertion counts exactly the one
        // entry that saving adds.
        int adLoads = ShadowLog.getLogsForTag("AdsStandIn").size();
        TestHost.back(activity);
        assertNotNull(TestHost.findText(activity, "Unsaved changes"));
        TestHost.click(activity, "Save");

        List<BloodPressureMeasurement> stored = stored();
        assertEquals(1, stored.size());
        // Minutes since 1970: the epoch day times 1440, plus 7 * 60 + 45 = 465 minutes into that
        // day.
        assertEquals(LocalDate.of(2024, 2, 29).toEpochDay() * 1440 + 7 * 60 + 45, stored.get(0).timecode);
        assertEquals("after a walk", stored.get(0).comment);
        assertEquals(MeasurementLocation.RIGHT_WRIST, stored.get(0).measurementLocation);
        // the saved entry asks for an interstitial: it reaches the ads stand-in, which serves none
        assertTrue(top() instanceof StartFragment);
        assertEquals(adLoads + 1, ShadowLog.getLogsForTag("AdsStandIn").size());
        // No activity was started, so no interstitial appeared.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void thePromptsOtherButtonDiscards() {
        TestHost.click(activity, "New entry");
        clickItem(FieldId.ID_COMM);
        find(EditText.class).setText("not kept");
        TestHost.click(activity, "Set");

        TestHost.back(activity);
        TestHost.click(activity, "Discard");

        assertTrue(top() instanceof StartFragment);
        // Discarding stores nothing, not even the typed comment.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void profileNameDialogRefusesAnEmptyNameAndReturnsTheTypedOne() {
        TestHost.click(activity, "Profiles");
        TestHost.click(activity, "Add profile");
        int profiles = app.profile.ProfileManager.getVisibleProfiles().length;

        // With the field empty, SET leaves the dialog on top and adds no profile.
        TestHost.click(activity, "SET");
        assertTrue(top() instanceof TextEditDialog);
        assertEquals(profiles, app.profile.ProfileManager.getVisibleProfiles().length);

        find(EditText.class).setText("Anna");
        TestHost.click(activity, "SET");
        assertEquals("Anna", Profile.getCurrent().getName());
        assertEquals(profiles + 1, app.profile.ProfileManager.getVisibleProfiles().length);
    }

    @Test
    public void profileNameDialogTakesNoMoreThanItsLimit() {
        TestHost.click(activity, "Profiles");
        TestHost.click(activity, "Add profile");
        find(EditText.class).setText("Anna Maria Catharina Smith"); // the dialog takes 20 letters
        TestHost.click(activity, "SET");
        // Only the first 20 characters are kept.
        assertEquals("Anna Maria Catharina", Profile.getCurrent().getName());
    }

    /** A dialog whose buttons come later, as a wizard's do. */
    public static class LaterButtons extends BaseAlertDialog {
        @Override
        protected View createInternalView(LayoutInflater inflater, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    @Test
    public void aButtonSetAfterTheDialogShowsIsShown() {
        // Built with no buttons; idle lets it show before the button is added.
        LaterButtons dialog = (LaterButtons) new BaseAlertDialog.Builder(activity, new LaterButtons()).build();
        TestHost.idle();
        assertNull(TestHost.findText(activity, "Next"));
        dialog.updateButtons(R.string.com_lordevex_blood_pressure_exportimport__btnNext, 0);
        assertNotNull(TestHost.findText(activity, "Next"));
    }

    private List<BloodPressureMeasurement> stored() {
        List<BloodPressureMeasurement> readings = new ArrayList<>();
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        // Asks for timecodes from 0 up to one day past now, which covers every entry these tests
        // save.
        for (BloodPressureMeasurement m : App.getDataProvider().query(Profile.getCurrentIds(), DateSpan.fromTimecodes(0, now + 1440))) {
            readings.add(m);
        }
        return readings;
    }

    private Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Assumes the dialog or screen opened last is the last fragment listed.
        return fragments.get(fragments.size() - 1);
    }

    /** Taps the form item (drawn without a text view) with the field's id. */
    private void clickItem(FieldId field) {
        View view = find(TestHost.top(activity), v -> v.getTag() instanceof Item && ((Item) v.getTag()).getId() == field.id);
        assertNotNull(field.name(), view);
        view.performClick();
        TestHost.idle();
    }

    private <T extends View> T find(Class<T> type) {
        return type.cast(find(TestHost.top(activity), type::isInstance));
    }

    /**
     * Checks the root before its children, depth-first, returns the first match, and returns null
     * when nothing matches.
     */
    private static View find(View root, java.util.function.Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
