/*
 * Drives MainActivity under Robolectric on a 360x640dp xxhdpi screen: the start screen's title,
 * tiles and week chart, opening and closing each tile's screen, launcher shortcuts, back-stack
 * names after a restore in a new process, the status bar's share of the height, and the measuring
 * of the app's custom layouts. Each test starts from TestHost.newProcess so static state left by
 * an earlier test does not leak in. The helpers read the last fragment of the fragment manager and
 * private chart fields by reflection.
 */
package com.lordevex.blood.pressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static measure.MeasureSpecs.exactly;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.StatisticsFragment;
import com.lordevex.lib.fragments.internal.ActivityBaseLayout;
import com.lordevex.lib.fragments.internal.StatusBar;
import com.lordevex.lib.layouts.HorizontalLayout;
import com.lordevex.lib.layouts.KeyboardRightLayout;
import com.lordevex.lib.layouts.WrapLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

import app.email.export.EmailExportFragment;
import app.fragments.BaseFragment;
import app.menu.MoreMenuFragment;
import app.profile.Profile;
import app.stats.view.ChartData;
import app.stats.view.LineChartView;
import app.ui.entryeditor.EntryEditorFragment;
import app.ui.start.StartFragment;
import fendaza.RemindersNavigator;
import history2.HistoryFragment;
import profiles.ProfileNavigator;
import time.Dates;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartScreenTest {

    /**
     * Index i pairs each tile text with the screen class at the same index in
     * eachTileOpensItsScreen.
     */
    private static final String[] TILES = {"Profiles", "Statistics", "E-mail", "New entry", "History", "More"};

    @Before
    public void setUp() {
        TestHost.newProcess();
    }

    @Test
    public void startScreenShowsTitleTilesAndTheWeeksReadingsAtTheirDays() throws Exception {
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        int[] daysAgo = {6, 3, 0};
        // Systolic 120 plus the days ago ties each point to its day, e.g. 126 for six days ago.
        for (int days : daysAgo) {
            App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent())
                    .withTimecode(now - days * Dates.MINUTES_PER_DAY).withSystolic(120 + days).withDiastolic(80));
        }

        // Launching only after the readings are stored lets the start screen load them.
        MainActivity activity = TestHost.launch();

        assertTrue(TestHost.screen(activity) instanceof StartFragment);
        assertEquals("Blood Pressure Diary", activity.getSupportActionBar().getTitle().toString());
        for (String tile : TILES) {
            assertNotNull(tile, TestHost.findText(activity, tile));
        }
        LineChartView chart = TestHost.find(activity.getWindow().getDecorView(), LineChartView.class);
        assertTrue(chart.isShown());
        List<ChartData.ChartSeries> points = field(chart, "series");
        int start = field(chart, "start");
        // Fourteen columns, so the chart spans two weeks ending today.
        assertEquals(14, (int) field(chart, "columns"));
        assertEquals(daysAgo.length, points.size());
        for (int i = 0; i < daysAgo.length; i++) {
            // oldest first, each in the column of its day (the last column is today)
            ChartData.ChartSeries point = points.get(i);
            assertEquals(120 + daysAgo[i], point.systolic, 0);
            // The column is the whole days since the chart's start: today lands in column 13 and
            // six days ago in 13 - 6 = 7; floorDiv rounds down for points before start.
            assertEquals(13 - daysAgo[i], Math.floorDiv(point.time - start, Dates.MINUTES_PER_DAY));
        }
        TestHost.saveScreen(activity, "start-week");
    }

    @Test
    public void eachTileOpensItsScreen() {
        MainActivity activity = TestHost.launch();
        Class<?>[] screens = {ProfileNavigator.class, StatisticsFragment.class, EmailExportFragment.class,
                EntryEditorFragment.class, HistoryFragment.class, MoreMenuFragment.class};
        // Each tile is clicked from the start screen, because the previous screen is closed with
        // back before the next click.
        for (int i = 0; i < TILES.length; i++) {
            TestHost.click(activity, TILES[i]);
            Fragment top = top(activity);
            assertTrue(TILES[i] + " opened " + top, screens[i].isInstance(top) && top.isResumed());
            TestHost.back(activity);
            assertTrue(TILES[i] + " closed", top(activity) instanceof StartFragment);
        }
        // back on the start screen closes the app
        TestHost.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutsOpenTheEditorAndTheReminders() {
        Intent newEntry = new Intent(Intent.ACTION_MAIN);
        // Extra 1 opens the entry editor and extra 2 the reminders, each in its own launch.
        MainActivity.putShortcutExtra(newEntry, 1);
        assertTrue(top(TestHost.launch(newEntry)) instanceof EntryEditorFragment);

        Intent reminders = new Intent(Intent.ACTION_MAIN);
        MainActivity.putShortcutExtra(reminders, 2);
        assertTrue(top(TestHost.launch(reminders)) instanceof RemindersNavigator);
    }

    @Test
    public void aScreenOpenedAfterARestoreInANewProcessGetsAnIdOfItsOwn() throws Exception {
        Field counter = BaseFragment.class.getDeclaredField("backstackCounter");
        counter.setAccessible(true);
        // The static counter survives between tests in Robolectric and newProcess does not reset
        // it, so it is zeroed by reflection.
        counter.setInt(null, 0); // a new process
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestHost.context(), MainActivity.class.getName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        TestHost.idle();
        Bundle state = new Bundle();
        // Pause, stop and then save mirror what Android does before it ends a process in the
        // background.
        first.pause().stop().saveInstanceState(state);

        // the process ends; a new one restores the activity with its start screen
        TestHost.newProcess();
        // Zeroing again lets the new process count from the same start as the first, so the opened
        // History screen would share the restored start screen's name unless ids are kept apart.
        counter.setInt(null, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup(state).get();
        TestHost.idle();
        TestHost.click(activity, "History");
        FragmentManager fm = activity.getSupportFragmentManager();
        // The restored start screen and History, whose names must differ.
        assertEquals(2, fm.getBackStackEntryCount());
        assertNotEquals(fm.getBackStackEntryAt(0).getName(), fm.getBackStackEntryAt(1).getName());
    }

    @Test
    public void statusBarTakesItsHeightFromTheScreenUnlessExpanded() {
        MainActivity activity = TestHost.launch();
        View placeholder = activity.findViewById(R.id.activity_main_placeholder);
        ActivityBaseLayout layout = (ActivityBaseLayout) placeholder.getParent();
        StatusBar bar = layout.getStatusBar();
        View content = new View(activity);
        content.setMinimumHeight(100);
        bar.setContent(content);
        bar.setExpanded(true, false);
        assertTrue(bar.isExpanded());
        // The collapse is started but not finished when the layout is measured.
        bar.setExpanded(false, true); // still shown while it collapses
        layout.measure(exactly(1080), exactly(1920));
        assertEquals(1920, layout.getMeasuredHeight());
        // The placeholder gets what remains of the exact 1920 after the layout's second child
        // takes its height.
        assertEquals(1920 - layout.getChildAt(1).getMeasuredHeight(), placeholder.getMeasuredHeight());
    }

    @Test
    public void layoutsKeepTheirPaddingAndTheParentsWidth() {
        MainActivity activity = TestHost.launch();
        // A size of 0 with UNSPECIFIED lets each layout take the size its content asks for.
        int wrap = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        LinearLayout.LayoutParams start = new LinearLayout.LayoutParams(100, 50);
        start.gravity = Gravity.START;
        WrapLayout row = new WrapLayout(activity, null);
        row.setPadding(10, 10, 10, 10);
        row.addView(new View(activity), start);
        row.measure(exactly(300), wrap);
        // Child height 50 plus top and bottom padding of 10 each gives 70.
        assertEquals(70, row.getMeasuredHeight());
        WrapLayout column = new WrapLayout(activity, null);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(10, 10, 10, 10);
        column.addView(new View(activity), new LinearLayout.LayoutParams(start));
        column.measure(wrap, exactly(300));
        // In the vertical column, child width 100 plus left and right padding gives 120.
        assertEquals(120, column.getMeasuredWidth());

        HorizontalLayout label = new HorizontalLayout(activity, null);
        TextView text = new TextView(activity);
        text.setText("A label far longer than the narrow space that its parent leaves for it");
        label.addView(new View(activity));
        label.addView(text);
        label.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), wrap);
        // The long text would be wider than 300, so the AT_MOST limit caps the label at 300.
        assertEquals(300, label.getMeasuredWidth());

        // keys 300 wide and 200 high; a square keyboard of 0.8 their height shrinks to the 100 left of 400
        KeyboardRightLayout keyboardRow = new KeyboardRightLayout(activity, null);
        View keys = new View(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(View.resolveSize(300, widthSpec), 200);
            }
        };
        View keyboard = new View(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(View.MeasureSpec.getSize(heightSpec), View.MeasureSpec.getSize(heightSpec));
            }
        };
        keyboardRow.addView(keys);
        keyboardRow.addView(keyboard);
        keyboardRow.setKeyboardScale(0.8f);
        keyboardRow.measure(exactly(400), wrap);
        // 0.8 of 200 asks for 160, more than the 400 - 300 = 100 left beside the keys.
        assertEquals(100, keyboard.getMeasuredWidth());
        assertEquals(300, keys.getMeasuredWidth());
        assertEquals(400, keyboardRow.getMeasuredWidth());
    }

    /** The screen opened last: the topmost dialog, else the one in the placeholder. */
    private static Fragment top(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Takes the last entry of the manager's list; with no fragment added this throws
        // IndexOutOfBoundsException.
        return fragments.get(fragments.size() - 1);
    }


    @SuppressWarnings("unchecked")
    private static <T> T field(ChartData chart, String name) throws ReflectiveOperationException {
        Field field = ChartData.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(chart);
    }
}
