/*
 * Drives the History screen of the launched main activity on a fixed 360x640dp xxhdpi screen with
 * native graphics. Readings stored through the data provider show up as a day header row followed
 * by that day's reading rows, newest first. The tests open a reading, delete one after a
 * confirmation dialog, filter through the action bar, turn on the range charts from a popup and
 * see that choice kept, and check the month title and fast-scroll sections. Row text is the joined
 * text each row draws, cut before "mmHg". Chart drawing is detected by catching drawPath on a
 * Canvas.
 */
package history2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;

import app.profile.Profile;
import bloodpressure.model.ReadingFilter;
import entry.EntryViewFragment;
import history.ReadingCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The size and density qualifiers fix how many rows are laid out, which the child-index and
 * row-count checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HistoryTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.newProcess();
        activity = TestHost.launch();
    }

    @Test
    public void listsReadingsByDayNewestFirst() throws Exception {
        TestHost.click(activity, "History");
        // With no readings stored, the empty-list view is what History shows.
        assertTrue(activity.findViewById(com.lordevex.blood.pressure.R.id.empty_list_view).isShown());
        TestHost.back(activity);

        // The days are stored out of order, 12 March before 11 March, so the order shown must come
        // from the times. Every reading gets diastolic 81.
        store("2024-03-09", 7 * 60 + 45, 118, Posture.SEATED);
        store("2024-03-12", 8 * 60 + 5, 121, Posture.SEATED);
        store("2024-03-12", 20 * 60 + 30, 131, Posture.SEATED);
        store("2024-03-11", 13 * 60, 141, Posture.SEATED);
        TestHost.click(activity, "History");
        TestHost.saveScreen(activity, "history");
        // Each day header is followed by its readings, latest time first, so 8:30PM comes before
        // 8:05AM on 12 March.
        assertEquals(Arrays.asList(
                "12 March 2024 - Tuesday", "8:30PM131/81", "8:05AM121/81",
                "11 March 2024 - Monday", "1:00PM141/81",
                "9 March 2024 - Saturday", "7:45AM118/81"), rows());

        // Child 0 is the day header, so child 1 is the newest reading, the 8:30PM one.
        list().performItemClick(list().getChildAt(1), 1, 1);
        TestHost.idle();
        assertTrue(TestHost.screen(activity) instanceof EntryViewFragment);
        assertTrue(String.join("", TestHost.drawnText(TestHost.screen(activity).getView())).startsWith("8:30PM131/81"));
        // Two steps back: from the reading to History, then from History to the screen with the
        // History tile, so the list is built again with the 24-hour setting.
        TestHost.back(activity);
        TestHost.back(activity);

        Profile.getCurrent().setUse24Hour(true, activity);
        TestHost.click(activity, "History");
        // Row 1 now shows the same reading as 20:30 instead of 8:30PM.
        assertEquals("20:30131/81", rows().get(1));
    }

    @Test
    public void deletesAfterConfirmation() throws Exception {
        store("2024-03-12", 8 * 60, 121, Posture.SEATED);
        store("2024-03-12", 9 * 60, 131, Posture.SEATED);
        TestHost.click(activity, "History");

        // Child 1 is the 9:00 reading with 131, the newest. A long-click asks for confirmation,
        // and CANCEL keeps all three rows (one header and two readings).
        list().getChildAt(1).performLongClick();
        TestHost.idle();
        TestHost.saveTop(activity, "history-delete");
        TestHost.click(activity, "CANCEL");
        assertEquals(3, rows().size());

        list().getChildAt(1).performLongClick();
        TestHost.idle();
        TestHost.click(activity, "DELETE");
        // DELETE removed the 9:00 reading. The day header stays because the 8:00 reading is left.
        assertEquals(Arrays.asList("12 March 2024 - Tuesday", "8:00AM121/81"), rows());
        int left = 0;
        // The cache is checked as well as the rows: exactly one reading, with systolic 121, is
        // left.
        for (BloodPressureMeasurement m : ReadingCache.getInstance(activity).query(Profile.getCurrentIds(), null)) {
            assertEquals(121f, m.systolic, 0f);
            left++;
        }
        assertEquals(1, left);
    }

    @Test
    public void filterHidesReadingsThatDoNotMatch() throws Exception {
        store("2024-03-12", 8 * 60, 121, Posture.SEATED);
        store("2024-03-12", 9 * 60, 131, Posture.UPRIGHT);
        store("2024-03-11", 9 * 60, 141, Posture.UPRIGHT);
        // With posture filtering on and these three flags off, only the SEATED reading passes, as
        // the check after choosing the filter shows.
        ReadingFilter seated = StatsSettings.getInstance().addNewFilter(activity);
        seated.postureEnabled = true;
        seated.postureFilter.posture1 = seated.postureFilter.posture2 = seated.postureFilter.posture3 = false;
        TestHost.click(activity, "History");
        // Before a filter is chosen, two day headers plus three readings make 5 rows.
        assertEquals(5, rows().size());

        clickAction("Filter");
        TestHost.saveTop(activity, "history-filter");
        TestHost.click(activity, seated.getName());
        // the day without a matching reading goes too
        assertEquals(Arrays.asList("12 March 2024 - Tuesday", "8:00AM121/81"), rows());

        clickAction("Filter");
        // "All entries" drops the filter, and all 5 rows return.
        TestHost.click(activity, "All entries");
        assertEquals(5, rows().size());
    }

    @Test
    public void showGraphsIsToggledAndKept() throws Exception {
        store("2024-03-12", 8 * 60, 121, Posture.SEATED);
        TestHost.click(activity, "History");
        // The charts are off at the start, so the reading row draws no path.
        assertFalse(drawsChart(list().getChildAt(1)));

        clickAction("Category settings");
        // The category settings open in a popup window, which Robolectric's shadow returns as the
        // latest one.
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        CheckBox showGraphs = TestHost.find(popup.getContentView(), CheckBox.class);
        assertFalse(showGraphs.isChecked());
        showGraphs.performClick();
        // The popup is dismissed and the looper idled before the row is drawn again, so that the
        // new setting takes effect.
        popup.dismiss();
        TestHost.idle();
        assertTrue(drawsChart(list().getChildAt(1)));
        TestHost.saveScreen(activity, "history-graphs");

        // Leaving History and opening it again still draws the chart, and the checkbox is still
        // checked, so the choice is kept.
        TestHost.back(activity);
        TestHost.click(activity, "History");
        assertTrue(drawsChart(list().getChildAt(1)));
        clickAction("Category settings");
        assertTrue(TestHost.find(Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), CheckBox.class).isChecked());
    }

    @Test
    public void groupsByLocalDayAndTitlesByMonth() throws Exception {
        // Nineteen February days at noon make the list long enough to scroll to the February
        // header.
        for (int day = 10; day < 29; day++) {
            store("2024-02-" + day, 12 * 60, 110, Posture.SEATED);
        }
        // 23:59 on 29 February and 0:00 on 1 March are one minute apart but fall on different
        // days, so they go under different headers.
        store("2024-02-29", 23 * 60 + 59, 121, Posture.SEATED);
        store("2024-03-01", 0, 122, Posture.SEATED);
        store("2024-03-01", 12 * 60, 123, Posture.SEATED);
        TestHost.click(activity, "History");
        assertEquals(Arrays.asList(
                "1 March 2024 - Friday", "12:00PM123/81", "12:00AM122/81",
                "29 February 2024 - Thursday", "11:59PM121/81"), rows().subList(0, 5));
        assertEquals("March 2024", String.valueOf(activity.getSupportActionBar().getTitle()));

        // the title names the month of the topmost row; the fast scroll's sections are the months
        HistoryAdapter adapter = (HistoryAdapter) list().getAdapter();
        // There is one section for each month: March, then February.
        assertEquals(2, adapter.getSections().length);
        // Rows 0 to 2 are the March header and its two readings, so February's section starts at
        // position 3.
        assertEquals(3, adapter.getPositionForSection(1));
        // Scrolling the February header to the top changes the action bar title to February.
        list().setSelection(3);
        TestHost.idle();
        assertEquals("29 February 2024 - Thursday", rows().get(0));
        assertEquals("February 2024", String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void unfilledRectangleIsAnOutline() {
        drawing.RectShape rect = new drawing.RectShape();
        rect.configure(2.5f, 2.5f, 17.5f, 17.5f, android.graphics.Color.RED, false, android.graphics.Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        rect.draw(new Canvas(bitmap));
        // The rectangle is not filled, so its middle stays transparent (0), while the pixel at x=2
        // on its left edge takes the last colour given to configure.
        assertEquals(0, bitmap.getPixel(10, 10));
        assertEquals(android.graphics.Color.BLUE, bitmap.getPixel(2, 10));
    }

    /** Whether the row draws the range chart (an outlined band). */
    private static boolean drawsChart(View row) {
        // The flag is a one-element array so that the anonymous Canvas subclass can set it.
        boolean[] path = new boolean[1];
        // The row draws into a bitmap of its own size. Only drawPath is caught, and any call to it
        // marks the row as drawing a chart.
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path p, Paint paint) {
                path[0] = true;
            }
        });
        return path[0];
    }

    /** Clicks an item of the action bar by its title. */
    private void clickAction(String title) {
        // The parent of the first ActionMenuItemView found is taken as the bar holding all the
        // action items.
        ViewGroup bar = (ViewGroup) TestHost.find(activity.getWindow().getDecorView(), ActionMenuItemView.class).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (title.contentEquals(((ActionMenuItemView) bar.getChildAt(i)).getItemData().getTitle())) {
                bar.getChildAt(i).performClick();
                TestHost.idle();
                return;
            }
        }
        // No item in the bar had that title.
        throw new AssertionError("No action " + title);
    }

    private BloodPressureMeasurement store(String day, int minute, float systolic, Posture posture) {
        // The timecode is minutes from the epoch: 2024-03-12 is epoch day 19794, so 8:00 gives
        // 19794 × 1440 + 480 = 28503840.
        BloodPressureMeasurement m = new BloodPressureMeasurement(Profile.getCurrent())
                .withTimecode((int) LocalDate.parse(day).toEpochDay() * 1440 + minute)
                .withSystolic(systolic).withDiastolic(81).withHeartRate(70).withPosture(posture);
        App.getDataProvider().update(m);
        return m;
    }

    private ListView list() {
        return TestHost.find(activity.getWindow().getDecorView(), ListView.class);
    }

    /** What the rows show: the day, or the time and the pressures of a reading. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            String text = String.join("", TestHost.drawnText(list().getChildAt(i)));
            // Header rows have no "mmHg" and stay whole. For a reading row, the cut keeps only the
            // time and the pressures.
            rows.add(text.contains("mmHg") ? text.substring(0, text.indexOf("mmHg")) : text);
        }
        return rows;
    }

}
