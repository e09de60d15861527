/*
 * Stores 35 readings over the ten days before today: four fixed times of day, four locations and a
 * rotating pressure per category. It then opens each Statistics page and compares what is drawn or
 * shown with values computed directly from those readings. Graph pages are checked by forcing
 * frames through GraphView's private drawFrame and reading its series collections by reflection.
 * The GraphSurface shadow gives the TextureView a bitmap canvas, so frames can be drawn, counted
 * and saved as PNG. Tables and summary cards are read from the view tree. The StatsSettings
 * singleton holds the current page and the date range that several helpers read.
 */
package com.lordevex.blood.pressure.features.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import app.chart2.ChartRenderer;
import app.grid.ChartGridLayout;
import app.grid.ColumnLayout;
import app.profile.Profile;
import app.stats.view.StatsRowView;
import areas.PressureAreaLayer;
import averages.AverageSeries;
import chart2.PressureBarLayer;
import chart3.GraphSeries;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.MeasurementLocation;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.features.stats.settings.StatsSettings;
import com.lordevex.lib.forms.customviews.ThreeStateCheckBox;

import graph.GraphColors;
import graph.GraphView;
import graph.Series;
import graph.SeriesCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextureView;

/** Statistics from the start screen over ten days of readings: the six pages, graph options, filter and date range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = StatisticsTest.GraphSurface.class)
public class StatisticsTest {

    // sys/dia of one reading of each category, hypotension .. crisis
    private static final int[][] PRESSURES = {{85, 55}, {112, 72}, {124, 76}, {134, 84}, {150, 95}, {185, 122}};
    /**
     * Minutes of the day for 7:30, 13:00, 19:00 and 23:30. indexOf(timecode % 1440) maps a reading
     * back to its slot and time-of-day column.
     */
    private static final List<Integer> SLOTS = Arrays.asList(7 * 60 + 30, 13 * 60, 19 * 60, 23 * 60 + 30);

    private final List<BloodPressureMeasurement> readings = new ArrayList<>();
    private MainActivity activity;
    private int today;

    @Before
    public void setUp() {
        TestHost.newProcess();
        activity = TestHost.launch();
        // Days since the epoch; day d spans timecodes d·1440 to d·1440 + 1439.
        today = BloodPressureMeasurement.currentTimeInMinutes() / 1440;
        // the ten days before today: morning left arm, afternoon right arm, evening left arm, every other night left wrist
        MeasurementLocation[] places = {MeasurementLocation.LEFT_ARM, MeasurementLocation.RIGHT_ARM, MeasurementLocation.LEFT_ARM, MeasurementLocation.LEFT_WRIST};
        for (int i = 0; i < 10; i++) {
            // Even days get four slots and odd days three, so the 23:30 left-wrist reading appears
            // every other day: 5·4 + 5·3 = 35 readings.
            for (int slot = 0; slot < (i % 2 == 0 ? 4 : 3); slot++) {
                // The category rotates with day and slot. For example, day 1, slot 2 takes
                // PRESSURES[3], giving 134 + 1 = 135 over 84 − 1 = 83.
                int[] pressure = PRESSURES[(i + slot) % 6];
                // Systolic is raised by i % 3, at most 2, which is why percents can tell a
                // reading's category by systolic − base in 0..2.
                BloodPressureMeasurement m = new BloodPressureMeasurement(Profile.getCurrent())
                        .withTimecode((today - 10 + i) * 1440 + SLOTS.get(slot)).withSystolic(pressure[0] + i % 3)
                        .withDiastolic(pressure[1] - i % 2).withHeartRate(60 + i + 7 * slot)
                        .withLocation(places[slot]).withPosture(Posture.SEATED);
                App.getDataProvider().update(m);
                readings.add(m);
            }
        }
    }

    @Test
    public void pagesShowTheReadings() throws Exception {
        TestHost.click(activity, "Statistics");
        for (String page : new String[] {"Line graph", "Area graph", "Averages graph", "Bar graph", "Categories", "Summary"}) {
            assertNotNull(page, TestHost.findText(activity, page));
        }

        open("Area graph");
        PressureAreaLayer area = one(series(drawFrame("stats_area"), "data"), PressureAreaLayer.class);
        // The area layer pads one mmHg each side: 187 (185 + 2) plus 1 on top, and 54 (55 − 1)
        // minus 1 below.
        assertEquals(max(readings, m -> m.systolic) + 1, area.getPaddedMax(), 0.001);
        assertEquals(min(readings, m -> m.diastolic) - 1, area.getPaddedMin(), 0.001);

        open("Bar graph");
        assertBars(readings);

        // averages over 48 hours, then over the 12 hours chosen in the graph options
        open("Averages graph");
        // A window of 2 days is 48 hours, checked in assertAverages as ±1440 minutes around each
        // reading; 0.5 gives ±360 minutes, or 12 hours.
        assertAverages(drawFrame("stats_averages"), 2);
        action("Category settings");
        TestHost.click(activity, "Average over 12 hours");
        TestHost.click(activity, "OK");
        assertAverages(drawFrame("stats_averages12"), 0.5f);

        open("Categories");
        TestHost.saveScreen(activity, "stats_categories");
        assertCategories(readings);

        open("Summary");
        TestHost.saveScreen(activity, "stats_summary");
        assertSummary(readings);

        // a drag to the right shows earlier days: the title's range and the points follow
        open("Line graph");
        assertLinear(readings, "stats_linear");
        String title = title();
        GraphView graph = only(activity.getWindow().getDecorView(), GraphView.class);
        // Dragging 400 px to the right pans the graph to earlier days, so the title's range
        // changes and no longer names today.
        drag(graph, 300, 700);
        assertNotEquals(title, title());
        assertFalse(title(), title().contains("Today"));
        assertLinear(readings, "stats_linear_panned");

        // the render thread draws once the surface is there, and again when it comes back (after leaving the app)
        GraphSurface surface = Shadow.extract(graph);
        // Each pass records the frame count, makes the surface available, waits up to 3 s for a
        // new frame, then destroys the surface again.
        for (int i = 0; i < 2; i++) {
            int drawn = surface.frames;
            graph.getSurfaceTextureListener().onSurfaceTextureAvailable(null, graph.getWidth(), graph.getHeight());
            assertTrue("frame " + i, surface.frameAfter(drawn));
            graph.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        }
    }

    @Test
    public void filterAndDateRangeNarrowEveryPage() throws Exception {
        TestHost.click(activity, "Statistics");
        open("Categories");
        action("Filter");
        TestHost.click(activity, "Create new filter");
        TestHost.click(activity, "Location");
        // Tapping the five other locations leaves only Left arm selected, which is what leftArm
        // below expects.
        for (String other : new String[] {"Left wrist", "Left leg", "Right arm", "Right wrist", "Right leg"}) {
            TestHost.click(activity, other);
        }
        TestHost.click(activity, "OK");
        List<BloodPressureMeasurement> leftArm = filter(readings, m -> m.measurementLocation == MeasurementLocation.LEFT_ARM);
        assertCategories(leftArm);
        open("Summary");
        assertSummary(leftArm);
        open("Bar graph");
        assertBars(leftArm);
        open("Line graph");
        assertLinear(leftArm, "stats_linear_leftarm");

        action("Filter");
        // Choosing All entries drops the location filter, so the line graph shows every reading
        // again.
        TestHost.click(activity, "All entries");
        assertLinear(readings, "stats_linear_all");

        open("Categories");
        action("Filter");
        // From and To are both inclusive whole days: readings from today − 7 through today − 3.
        pickDate("From", today - 7);
        pickDate("To", today - 3);
        assertCategories(filter(readings, m -> m.timecode / 1440 >= today - 7 && m.timecode / 1440 <= today - 3));
    }

    @Test
    public void categoriesShowOneTableEachAfterASecondRange() {
        CategoryStatsView view = new CategoryStatsView(activity, StatsSettings.getInstance());
        // Setting a range a second time must replace the weekday and time-of-day tables, not add a
        // second one beside the first.
        view.setRange((today - 10) * 1440, today * 1440);
        view.setRange((today - 5) * 1440, today * 1440);
        for (int placeholder : new int[] {R.id.fstats_categories_placeholder_4dayofw, R.id.fstats_categories_placeholder_5timeof}) {
            assertEquals(1, ((ViewGroup) view.findViewById(placeholder)).getChildCount());
        }
    }

    @Test
    public void graphOptionKeepsItsSecondStateWhenRecreated() {
        SparseArray<Parcelable> saved = new SparseArray<>();
        ThreeStateCheckBox option = new ThreeStateCheckBox(activity);
        // Android saves a view's state only when it has an id, so both boxes share id 1 for the
        // restore to find the saved state.
        option.setId(1);
        option.setState(ThreeStateCheckBox.State.ON_TWO);
        option.saveHierarchyState(saved);
        ThreeStateCheckBox recreated = new ThreeStateCheckBox(activity);
        recreated.setId(1);
        recreated.restoreHierarchyState(saved);
        assertEquals(ThreeStateCheckBox.State.ON_TWO, recreated.getState());
    }

    @Test
    public void dateRangeStaysOneDayToThreeYears() {
        TestHost.click(activity, "Statistics");
        open("Summary");
        action("Filter");
        StatsSettings range = StatsSettings.getInstance();
        pickDate("From", today + 3);
        // A From after To collapses the range to that single day, from its first minute to its
        // last, (today + 4)·1440 − 1.
        assertEquals("From after To: that day", (today + 3) * 1440, range.getStartTimecode());
        assertEquals((today + 4) * 1440 - 1, range.getEndTimecode());
        pickDate("To", today - 2);
        assertEquals("To before From: that day", (today - 2) * 1440, range.getStartTimecode());
        assertEquals((today - 1) * 1440 - 1, range.getEndTimecode());
        pickDate("From", today - 2000);
        assertEquals("more than three years: To moves", (today - 2000) * 1440, range.getStartTimecode());
        // A From 2000 days back moves To to 1095 days later, ending at the last minute of day
        // today − 905.
        assertEquals((today - 2000 + 1095) * 1440 - 1, range.getEndTimecode());
    }

    @Test
    public void categoryGridsTakeAnyChildCountPaddingAndAnExactHeight() {
        // a category table too narrow for its columns gives the first column a row of its own, also to a last lone child
        ColumnLayout table = new ColumnLayout(activity);
        table.setColumns(2, true, false);
        for (int i = 0; i < 3; i++) {
            View cell = new View(activity);
            cell.setMinimumWidth(100);
            cell.setMinimumHeight(10);
            table.addView(cell);
        }
        // This part has no assertion: measure and layout must complete at 120 px even though two
        // 100-px cells cannot sit side by side.
        table.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        table.layout(0, 0, 120, table.getMeasuredHeight());
        // pie charts: an exact height is kept, each chart is square and as wide as its label, which starts below it
        ChartGridLayout grid = new ChartGridLayout(activity);
        grid.setPadding(10, 10, 10, 10);
        grid.addRow("one", new float[]{1, 1}, new int[]{0xFFFF0000, 0xFF0000FF});
        grid.addRow("two", new float[]{1, 3}, new int[]{0xFFFF0000, 0xFF0000FF});
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // An EXACTLY height spec of 400 must come back unchanged as the measured height.
        assertEquals(400, grid.getMeasuredHeight());
        grid.layout(0, 0, 600, 400);
        View label = grid.getChildAt(0), chart = grid.getChildAt(1);
        assertEquals(label.getWidth(), chart.getWidth());
        assertEquals(chart.getWidth(), chart.getHeight());
        assertEquals(label.getTop(), chart.getBottom());
        // the PDF's renderer has no listener: a redraw that a flag animation asks of it is dropped
        new ChartRenderer(activity, new GraphColors(activity, false), null).scheduleRedraw();
    }

    // ---- pages

    /** Back to the menu when a page shows, then the page's tile. */
    private void open(String page) {
        // While a page is shown, back returns to the page menu, where the next page's tile can be
        // clicked.
        if (StatsSettings.getInstance().getCurrentScreen() != null) {
            activity.onBackPressed();
            TestHost.idle();
        }
        TestHost.click(activity, page);
    }

    /** Taps an item of the action bar. */
    private void action(String title) {
        // Matches either a content description (icon items) or a TextView's text;
        // findFirst().get() throws when nothing matches.
        TestHost.all(activity.getWindow().getDecorView(), View.class).stream().filter(v -> title.contentEquals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && title.contentEquals(((TextView) v).getText())).findFirst().get().performClick();
        TestHost.idle();
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private void pickDate(String row, int day) {
        TestHost.click(activity, row);
        LocalDate date = LocalDate.ofEpochDay(day);
        // DatePicker months count from 0, so LocalDate's 1-based month is lowered by one.
        only(TestHost.top(activity), DatePicker.class).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        TestHost.click(activity, "Set");
    }

    private static void drag(View view, float fromX, float toX) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN at fromX, then MOVE and UP at toX, all at y 400 with the same timestamps; each
            // event is recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                    action == MotionEvent.ACTION_DOWN ? fromX : toX, 400, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        TestHost.idle();
    }

    // ---- what the pages show

    /** Systolic and diastolic points on chart 1, pulse (chosen there by default) on chart 2: the readings in the title's range. */
    private void assertLinear(List<BloodPressureMeasurement> expected, String picture) throws Exception {
        GraphView graph = drawFrame(picture);
        List<GraphSeries> lines = all(series(graph, "data"), GraphSeries.class);
        lines.addAll(all(series(graph, "secondaryData"), GraphSeries.class));
        // The order must be systolic then diastolic in the primary collection, followed by pulse
        // in the secondary one.
        assertEquals("[SystolicSeries, DiastolicSeries, PulseSeries]", lines.stream().map(s -> s.getClass().getSimpleName()).collect(Collectors.toList()).toString());
        StatsSettings range = StatsSettings.getInstance();
        Predicate<BloodPressureMeasurement> shown = m -> m.timecode >= range.getStartTimecode() && m.timecode <= range.getEndTimecode();
        // Only readings inside the current title range are compared, both expected and drawn, and
        // that range must hold at least one reading.
        List<BloodPressureMeasurement> want = expected.stream().filter(shown).collect(Collectors.toList());
        assertFalse(want.isEmpty());
        for (GraphSeries points : lines) {
            List<BloodPressureMeasurement> got = new ArrayList<>();
            for (BloodPressureMeasurement m : (Iterable<BloodPressureMeasurement>) field(GraphSeries.class, points, "data")) {
                if (shown.test(m)) {
                    got.add(m);
                }
            }
            assertEquals(points.getClass().getSimpleName(), want, got);
        }
    }

    /** The bar layer drawn at one pixel a day and a pixel a mmHg: its bars reach each day's min and max. */
    private void assertBars(List<BloodPressureMeasurement> expected) throws Exception {
        // Twenty days before today leaves the ten reading days inside the drawn 40-day window.
        int first = today - 20;
        ChartRenderer scale = new ChartRenderer(activity, new GraphColors(activity, false), null);
        scale.setBounds(0, 300, 40, 0, 0, 300, first, first + 40);
        PressureBarLayer bars = one(series(drawFrame("stats_bar"), "data"), PressureBarLayer.class);
        bars.updateRange(first, first + 40);
        Map<String, List<Integer>> drawn = new TreeMap<>();
        bars.draw(scale, new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // The integer part of left gives the day. A fractional part below 0.3 marks the
                // systolic bar and anything else the diastolic one; each key collects the rounded
                // tops of its rects.
                String key = (first + (int) left) + (left % 1 < 0.3 ? " sys" : " dia");
                drawn.computeIfAbsent(key, k -> new ArrayList<>()).add(Math.round(top));
            }
        }, new Paint(), new Paint(), 1);
        Map<String, String> want = new TreeMap<>();
        Map<String, String> got = new TreeMap<>();
        for (BloodPressureMeasurement m : expected) {
            int day = m.timecode / 1440;
            List<BloodPressureMeasurement> sameDay = filter(expected, r -> r.timecode / 1440 == day);
            // For example, a day with systolic readings 112, 125 and 150 expects "112-150" under
            // that day's sys key.
            want.put(day + " sys", (int) min(sameDay, r -> r.systolic) + "-" + (int) max(sameDay, r -> r.systolic));
            want.put(day + " dia", (int) min(sameDay, r -> r.diastolic) + "-" + (int) max(sameDay, r -> r.diastolic));
        }
        drawn.forEach((key, tops) -> got.put(key, tops.stream().min(Integer::compare).get() + "-" + tops.stream().max(Integer::compare).get()));
        assertEquals(want, got);
    }

    /** The systolic and diastolic moving averages span what a window of the given days gives. */
    private void assertAverages(GraphView graph, float window) throws Exception {
        List<AverageSeries> lines = all(series(graph, "data"), AverageSeries.class);
        assertEquals(2, lines.size());
        for (int i = 0; i < 2; i++) {
            Function<BloodPressureMeasurement, Float> value = i == 0 ? m -> m.systolic : m -> m.diastolic;
            List<Float> averages = new ArrayList<>();
            for (BloodPressureMeasurement m : readings) {
                // Averages each reading with every reading within window·720 minutes of it. The
                // graph's padded range must then be one above the highest and one below the lowest
                // of these averages.
                averages.add((float) readings.stream().filter(r -> Math.abs(r.timecode - m.timecode) <= window * 720)
                        .mapToDouble(value::apply).average().getAsDouble());
            }
            assertEquals(averages.stream().max(Float::compare).get() + 1, lines.get(i).getPaddedMax(), 0.01);
            assertEquals(averages.stream().min(Float::compare).get() - 1, lines.get(i).getPaddedMin(), 0.01);
        }
    }

    /** The % tables: by category, by category per weekday, by category per time of day. */
    private void assertCategories(List<BloodPressureMeasurement> expected) {
        // getShortWeekdays leaves index 0 empty and holds Sunday..Saturday at 1..7, hence the copy
        // from 1 to 8.
        String[] weekdays = Arrays.copyOfRange(DateFormatSymbols.getInstance().getShortWeekdays(), 1, 8);
        String[] times = activity.getResources().getStringArray(R.array.filter_options_time);
        // The category table has five columns, and only its cells in the "%" column are compared;
        // the weekday table has 9 columns (two label columns and seven days) and the time table
        // has 6 (two and four slots).
        Map<String, String> byCategory = table(R.id.fstats_categories_placeholder_3catego, 5);
        byCategory.keySet().removeIf(key -> !key.endsWith("|%"));
        assertEquals(percents(expected, m -> "%", new String[] {"%"}, "%.1f%%"), byCategory);
        assertEquals(percents(expected, m -> weekdays[weekday(m) - 1], weekdays, "%.0f%%"), table(R.id.fstats_categories_placeholder_4dayofw, 9));
        assertEquals(percents(expected, m -> times[SLOTS.indexOf(m.timecode % 1440)], times, "%.0f%%"), table(R.id.fstats_categories_placeholder_5timeof, 6));
    }

    /** The cards per time of day, per weekday and per location. */
    private void assertSummary(List<BloodPressureMeasurement> expected) {
        Map<String, String> want = new TreeMap<>();
        String[] times = bloodpressure.model.TimeOfDayBuckets.timeOfDayLabels(activity, true, true);
        for (int i = 0; i < 4; i++) {
            int slot = i;
            want.put(times[i], card(filter(expected, m -> SLOTS.indexOf(m.timecode % 1440) == slot)));
        }
        for (int day = 1; day <= 7; day++) {
            int weekday = day;
            want.put(DateFormatSymbols.getInstance().getWeekdays()[day], card(filter(expected, m -> weekday(m) == weekday)));
        }
        for (MeasurementLocation place : MeasurementLocation.values()) {
            List<BloodPressureMeasurement> there = filter(expected, m -> m.measurementLocation == place);
            if (!there.isEmpty()) {
                want.put(activity.getString(place.textResId) + ", " + activity.getString(R.string.option_posture_0), card(there));
            }
        }
        Map<String, String> got = new TreeMap<>();
        for (StatsRowView view : TestHost.all(activity.getWindow().getDecorView(), StatsRowView.class)) {
            List<String> texts = TestHost.drawnText(view);
            if (want.containsKey(texts.get(0)) || texts.get(0).endsWith(", " + activity.getString(R.string.option_posture_0))) {
                got.put(texts.get(0), String.join(" ", texts.subList(1, texts.size())));
            }
        }
        assertEquals(want, got);
    }

    private String card(List<BloodPressureMeasurement> group) {
        List<String> rows = new ArrayList<>();
        for (String row : new String[] {"Min", "Max", "Avg"}) {
            List<String> cells = new ArrayList<>();
            for (Function<BloodPressureMeasurement, Float> value : Arrays.<Function<BloodPressureMeasurement, Float>>asList(m -> m.systolic, m -> m.diastolic, m -> m.heartRate)) {
                // An empty group shows "-". Averages are truncated by the int cast: 112 and 125
                // average 118.5 and show as 118.
                cells.add(group.isEmpty() ? "-" : String.valueOf((int) (row.equals("Min") ? min(group, value)
                        : row.equals("Max") ? max(group, value) : group.stream().mapToDouble(value::apply).sum() / group.size())));
            }
            rows.add(row + " " + cells.get(0) + " / " + cells.get(1) + " " + cells.get(2));
        }
        return String.join(" ", rows);
    }

    /** "category|column" -> % of the column's readings in the category. */
    private Map<String, String> percents(List<BloodPressureMeasurement> expected, Function<BloodPressureMeasurement, String> column, String[] columns, String format) {
        String[] categories = activity.getResources().getStringArray(R.array.global_categories);
        Map<String, String> cells = new TreeMap<>();
        for (String col : columns) {
            List<BloodPressureMeasurement> inColumn = filter(expected, m -> col.equals(column.apply(m)));
            for (int cat = 0; cat < 6; cat++) {
                int category = cat;
                // The category comes from systolic lying 0..2 above its base pressure. For
                // example, 6 of 35 readings give 6 · 100 / 35 = 17.1% in the %.1f format.
                long count = inColumn.stream().filter(m -> m.systolic - PRESSURES[category][0] >= 0 && m.systolic - PRESSURES[category][0] <= 2).count();
                // A column with no readings shows "-%" rather than a division by zero.
                cells.put(categories[cat] + "|" + col, inColumn.isEmpty() ? "-%" : String.format(Locale.getDefault(), format, count * 100.0 / inColumn.size()));
            }
        }
        return cells;
    }

    /** The cells of a table of the categories page, "row|column" -> text. */
    private Map<String, String> table(int placeholder, int columns) {
        ColumnLayout layout = only(activity.findViewById(placeholder), ColumnLayout.class);
        Map<String, String> cells = new TreeMap<>();
        // Row 0 holds the column headers, so rows start at index columns. A row's child at index
        // row is its label, and columns 0 and 1 are skipped as label columns.
        for (int row = columns; row < layout.getChildCount(); row += columns) {
            for (int col = 2; col < columns; col++) {
                cells.put(text(layout.getChildAt(row)) + "|" + text(layout.getChildAt(col)), text(layout.getChildAt(row + col)));
            }
        }
        return cells;
    }

    // ---- the graph's frame

    /** Draws a frame of the page's graph as its render thread does on a device, and saves it as a picture. */
    private GraphView drawFrame(String picture) throws Exception {
        GraphView graph = only(activity.getWindow().getDecorView(), GraphView.class);
        Method draw = GraphView.class.getDeclaredMethod("drawFrame");
        draw.setAccessible(true);
        // The first frame must report that it drew; Thread.sleep then lets the axis animation
        // finish before two more frames place the points.
        assertTrue((Boolean) draw.invoke(graph));
        Thread.sleep(310); // the axes settle over 300 ms of frames; the points follow a frame later
        draw.invoke(graph);
        draw.invoke(graph);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, picture + ".png"))) {
            ((GraphSurface) Shadow.extract(graph)).bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return graph;
    }

    /** The surface a device gives a TextureView, which Robolectric does not: a bitmap of the view's size. */
    @Implements(TextureView.class)
    public static class GraphSurface extends ShadowTextureView {
        private Bitmap bitmap;
        private int frames;

        @Implementation
        protected Canvas lockCanvas() {
            // Each frame gets a fresh bitmap of the view's current size, so the view must already
            // be laid out with a non-zero size.
            bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        @Implementation
        protected synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Synchronized with frameAfter: each posted frame bumps the count and wakes any
            // waiting test thread.
            frames++;
            notifyAll();
        }

        synchronized boolean frameAfter(int count) throws InterruptedException {
            // Waits in 100 ms steps until the count moves past the given value or 3 s pass, then
            // reports whether a new frame arrived.
            for (long end = System.currentTimeMillis() + 3000; frames == count && System.currentTimeMillis() < end; ) {
                wait(100);
            }
            return frames > count;
        }
    }

    // ---- small helpers

    private static List<BloodPressureMeasurement> filter(List<BloodPressureMeasurement> list, Predicate<BloodPressureMeasurement> test) {
        return list.stream().filter(test).collect(Collectors.toList());
    }

    private static float min(List<BloodPressureMeasurement> list, Function<BloodPressureMeasurement, Float> value) {
        // get() throws on an empty list, so callers such as card check for empty groups first.
        return list.stream().map(value).min(Float::compare).get();
    }

    private static float max(List<BloodPressureMeasurement> list, Function<BloodPressureMeasurement, Float> value) {
        return list.stream().map(value).max(Float::compare).get();
    }

    /** Calendar's weekday (1 = Sunday) of a reading's local day. */
    private static int weekday(BloodPressureMeasurement m) {
        // DayOfWeek runs Monday 1 to Sunday 7, and % 7 + 1 turns that into Calendar's numbering:
        // Sunday 1, Monday 2, Saturday 7.
        return LocalDate.ofEpochDay(m.timecode / 1440).getDayOfWeek().getValue() % 7 + 1;
    }

    private static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    private static List<Series> series(GraphView graph, String collection) throws Exception {
        // Reads GraphView's private collection field by name and copies its series into a list in
        // index order.
        SeriesCollection all = field(GraphView.class, graph, collection);
        List<Series> list = new ArrayList<>();
        for (int i = 0; i < all.getSeriesCount(); i++) {
            list.add(all.getSeries(i));
        }
        return list;
    }

    private static <T> T one(List<?> list, Class<T> type) {
        // Takes the first element of the type and throws IndexOutOfBoundsException when there is
        // none.
        return all(list, type).get(0);
    }

    private static <T> List<T> all(List<?> list, Class<T> type) {
        return list.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked: a wrong target type fails only where the caller uses the result.
        return (T) field.get(owner);
    }

    private static <T extends View> T only(View root, Class<T> type) {
        List<T> found = TestHost.all(root, type);
        // Unlike ProfileSettingsTest.find, a missing view fails here with the type's name instead
        // of returning null.
        assertFalse("no " + type.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

}
