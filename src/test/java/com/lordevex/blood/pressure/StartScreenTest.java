package com.lordevex.blood.pressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.features.stats.StatisticsFragment;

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

    private static final String[] TILES = {"Profiles", "Statistics", "E-mail", "New entry", "History", "More"};

    @Before
    public void setUp() {
        TestHost.newProcess();
    }

    @Test
    public void startScreenShowsTitleTilesAndTheWeeksReadingsAtTheirDays() throws Exception {
        int now = BloodPressureMeasurement.currentTimeInMinutes();
        int[] daysAgo = {6, 3, 0};
        for (int days : daysAgo) {
            App.getDataProvider().update(new BloodPressureMeasurement(Profile.getCurrent())
                    .withTimecode(now - days * Dates.MINUTES_PER_DAY).withSystolic(120 + days).withDiastolic(80));
        }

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
        assertEquals(14, (int) field(chart, "columns"));
        assertEquals(daysAgo.length, points.size());
        for (int i = 0; i < daysAgo.length; i++) {
            // oldest first, each in the column of its day (the last column is today)
            ChartData.ChartSeries point = points.get(i);
            assertEquals(120 + daysAgo[i], point.systolic, 0);
            assertEquals(13 - daysAgo[i], Math.floorDiv(point.time - start, Dates.MINUTES_PER_DAY));
        }
        TestHost.saveScreen(activity, "start-week");
    }

    @Test
    public void eachTileOpensItsScreen() {
        MainActivity activity = TestHost.launch();
        Class<?>[] screens = {ProfileNavigator.class, StatisticsFragment.class, EmailExportFragment.class,
                EntryEditorFragment.class, HistoryFragment.class, MoreMenuFragment.class};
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
        counter.setInt(null, 0); // a new process
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestHost.context(), MainActivity.class.getName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        TestHost.idle();
        Bundle state = new Bundle();
        first.pause().stop().saveInstanceState(state);

        // the process ends; a new one restores the activity with its start screen
        TestHost.newProcess();
        counter.setInt(null, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup(state).get();
        TestHost.idle();
        TestHost.click(activity, "History");
        FragmentManager fm = activity.getSupportFragmentManager();
        assertEquals(2, fm.getBackStackEntryCount());
        assertNotEquals(fm.getBackStackEntryAt(0).getName(), fm.getBackStackEntryAt(1).getName());
    }

    /** The screen opened last: the topmost dialog, else the one in the placeholder. */
    private static Fragment top(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }


    @SuppressWarnings("unchecked")
    private static <T> T field(ChartData chart, String name) throws ReflectiveOperationException {
        Field field = ChartData.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(chart);
    }
}
