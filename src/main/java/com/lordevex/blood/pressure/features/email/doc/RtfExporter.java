/*
 * Writes the current profile's blood pressure readings to a file as an RTF report. `export` first
 * groups the filtered readings into per-day buckets with `groupByDay` and derives the reported
 * date span from them with `computeDateRange`. It then builds one document containing, in order, a
 * footer, a header, a profile block, a category count table, a chart image, per-day value tables
 * and a per-day max/min/average summary, and saves it. The chart is drawn by `drawChart` onto the
 * canvas of a `PictureElement`, which is then PNG-encoded and embedded as hex. The static `font`
 * field is assigned at the start of `export` and read by every paragraph built afterwards,
 * including the footer.
 */
package com.lordevex.blood.pressure.features.email.doc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.profile.Profile;
import app.stats.view.ChartData;
import app.stats.view.LineChartView;
import app.util.StoreLinks;
import app.util.StringUtils;
import app.util.TimeFormat;

import bloodpressure.model.BloodPressureCategory;

import dates.DateSpan;

import history.FilteredReadings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import document.RtfDocument;

import rtf.RtfControl;
import rtf.RtfElement;
import rtf.RtfFont;
import rtf.RtfMarker;
import rtf.RtfPageSettings;
import rtf.RtfParagraph;
import rtf.RtfTab;

import rtf.RtfText;

import time.Dates;

/**
 * Only static members are used, so the class acts as a namespace and is never instantiated here.
 */
public abstract class RtfExporter {

    /**
     * Builds the whole report in memory and writes it to `file` in a single `save` at the end. Any
     * `IOException` from encoding the chart or saving is rethrown unchecked, so callers get a
     * `RuntimeException` rather than a checked exception.
     */
    public static void export(File file, Context context, FilteredReadings filteredReadings, Resources resources) {
        // Buckets are in ascending day order, and every later section walks them in that order.
        List<DayBucket> dayBuckets = groupByDay(filteredReadings);
        // When there are no readings, this keeps the filter's own range, so the header and chart
        // still show the requested span.
        DateSpan daysRange = computeDateRange(filteredReadings.getRange(), dayBuckets);
        String fontName = resources.getString(R.string.doc_rtf_fontName);
        String fontFamily = resources.getString(R.string.doc_rtf_fontFamily);
        // This must happen before `writeFooter` and every paragraph below, because they all read
        // the static `font` field.
        font = new RtfFont(fontName, fontFamily);
        // Backslash and braces are RTF control characters, so they are removed before the name
        // goes into the document's author property. For example, a name such as `A{b}\c` becomes
        // `Abc`.
        String name = Profile.getCurrent().getName().replace("\\", "").replace("}", "").replace("{", "");
        String s_author = String.format(resources.getString(R.string.doc_rtf_doc_author), name);
        String s_title = resources.getString(R.string.doc_rtf_doc_title);
        String s_header = resources.getString(R.string.doc_rtf_header);
        String s_profile = resources.getString(R.string.doc_rtf_header_profile);
        String s_from = resources.getString(R.string.doc_rtf_header_from);
        String s_to = resources.getString(R.string.doc_rtf_header_to);
        Profile profile = Profile.getCurrent();
        String profile_name = profile.getName();
        String profile_target = "";
        // `profile_target` stays empty when no birthday is set, so the profile line then ends with
        // only a trailing space.
        if (profile.getBirthday() != null) profile_target = " ("+ TimeFormat.formatDayMonth(context, true, true, profile.getBirthday()) +")";
        String from_date = TimeFormat.formatDateShortMonth(context, daysRange.getStart());
        String to_date = TimeFormat.formatDateShortMonth(context, daysRange.getEnd());
        String export_date = TimeFormat.formatDateShortMonth(context, BloodPressureMeasurement.currentTimeInMinutes());
        try {
            RtfDocument doc = new RtfDocument();
            doc.getProperties().put("author", s_author);
            doc.getProperties().put("title", s_title);

            // The footer is registered on the document before any body paragraph; it is stored
            // through `addFooter`, separately from the body paragraphs.
            writeFooter(doc, resources, context);

            // Header
            RtfParagraph headerParagraph = new RtfParagraph(0, 6);
            headerParagraph.setFont(font);
            headerParagraph.setFontSize(22);
            headerParagraph.add(new RtfText(s_header));
            doc.addParagraph(headerParagraph);

            // Profile
            RtfParagraph profileParagraph = new RtfParagraph(0, 6);
            profileParagraph.setFont(font);
            profileParagraph.setFontSize(11);
            profileParagraph.addTab(new RtfTab(25, 0, 0));
            profileParagraph.addTab(new RtfTab(55, 0, 0));
            profileParagraph.addTab(new RtfTab(80, 0, 0));
            profileParagraph.addTab(new RtfTab(170, 1, 0));
            profileParagraph.add(new RtfText(1, s_profile));
            profileParagraph.add(new RtfText(0, " "+profile_name));
            profileParagraph.add(new RtfText(0, " "+profile_target));
            profileParagraph.add(RtfText.LINE_BREAK);
            profileParagraph.add(new RtfText(1, s_from));
            profileParagraph.add(new RtfText(0, " "+from_date));
            profileParagraph.add(new RtfText(1, " "+s_to));
            profileParagraph.add(new RtfText(0, " "+to_date));
            profileParagraph.add(RtfText.LINE_BREAK);
            doc.addParagraph(profileParagraph);

            // Categories
            RtfParagraph categoriesParagraph = new RtfParagraph(0, 6);
            categoriesParagraph.setFont(font);
            categoriesParagraph.setFontSize(11);
            categoriesParagraph.addTab(new RtfTab(60, 1, 0));
            categoriesParagraph.addTab(new RtfTab(82.5, 1, 0));
            categoriesParagraph.addTab(new RtfTab(95, 1, 0));
            categoriesParagraph.addTab(new RtfTab(107.5, 1, 0));
            String s_category = "  "+ resources.getString(R.string.doc_rtf_category);
            String s_sys = resources.getString(R.string.app_bp_sys);
            String s_dia = resources.getString(R.string.app_bp_dia);
            String [] categories = resources.getStringArray(R.array.global_categories);
            String s_summary = resources.getString(R.string.doc_rtf_summary_header);
            String s_day = resources.getString(R.string.doc_rtf_summary_day);
            String s_max = resources.getString(R.string.doc_rtf_summary_max);
            String s_min = resources.getString(R.string.doc_rtf_summary_min);
            String s_avg = resources.getString(R.string.doc_rtf_summary_avg);
            int [] limits_sys = Profile.getCurrent().getSystolicLimits();
            int [] limits_dia = Profile.getCurrent().getDiastolicLimits();
            categoriesParagraph.add(new RtfText(1, s_category));
            categoriesParagraph.add(RtfText.TAB);
            categoriesParagraph.add(new RtfText(1, s_sys));
            categoriesParagraph.add(RtfText.TAB);
            categoriesParagraph.add(new RtfText(1, s_dia));
            int [] counts = new int[categories.length];
            int total = 0;
            // Each reading is counted at most once, under its overall classification; `counts` is
            // indexed by the enum ordinal, so that ordinal must match the position in the
            // `global_categories` array.
            for (BloodPressureMeasurement b: filteredReadings) {
                //noinspection SimplifiableIfStatement
                if (Float.isNaN(b.systolic) && Float.isNaN(b.diastolic)) continue;
                BloodPressureCategory category = b.getOverallClassification();
                if (category == null) continue; // paranoya
                counts[category.ordinal()]++;
                total++;
            }
            // Each category row reads the limit at `i` and the one at `i+1`, so both limit arrays
            // need one more entry than there are category names.
            for (int i=0; i<categories.length; i++) {
                categoriesParagraph.add(RtfText.LINE_BREAK);
                String s_sys_l = Integer.toString(limits_sys[i]);
                // The upper bound shown is one below the next category's lower limit. For example,
                // limits 120 and 130 give the range "120 - 129".
                String s_sys_h = Integer.toString(limits_sys[i+1]-1);
                String s_dia_l = Integer.toString(limits_dia[i]);
                String s_dia_h = Integer.toString(limits_dia[i+1]-1);
                String s_count = Integer.toString(counts[i]);
                // Percentages are rounded per row, so they need not add up to 100. For example, 1
                // of 3 readings gives 33.33, shown as "33%". The zero guard avoids 0/0 when
                // nothing was counted.
                String s_percent = (total==0) ? "0%" : Math.round(counts[i]*100F/total)+"%";
                String category_name = categories[i];
                String category_sys_range = "";
                // The first category is shown only by its upper bound ("< x") and the last only by
                // its lower limit ("> x"). Every other category shows "low - high".
                if (i == 0) category_sys_range = "< "+s_sys_h; else
                if (i == categories.length-1) category_sys_range = "> "+s_sys_l; else
                category_sys_range = s_sys_l +" - "+s_sys_h;
                String category_dia_range = "";
                if (i == 0) category_dia_range = "< "+s_dia_h; else
                if (i == categories.length-1) category_dia_range = "> "+s_dia_l; else
                category_dia_range = s_dia_l +" - "+s_dia_h;
                categoriesParagraph.add(new RtfText(category_name+" "));
                categoriesParagraph.add(RtfText.TAB);
                categoriesParagraph.add(new RtfText(category_sys_range+" "));
                categoriesParagraph.add(RtfText.TAB);
                categoriesParagraph.add(new RtfText(category_dia_range+" "));
                categoriesParagraph.add(RtfText.TAB);
                categoriesParagraph.add(new RtfText(s_count+" "));
                categoriesParagraph.add(RtfText.TAB);
                categoriesParagraph.add(new RtfText(s_percent));
            }
            doc.addParagraph(categoriesParagraph);

            // Graph
            PictureElement graph = new PictureElement(17.5, 8.5, 216);
            // The day count is inclusive of both ends; for example, days 100 through 106 give 7.
            drawChart(context, graph.getCanvas(), dayBuckets, daysRange.getStart(), daysRange.getEnd(), daysRange.getLastDay()-daysRange.getFirstDay()+1);
            // The chart is encoded right after drawing. The hex text is cached, so anything drawn
            // on the canvas later would not appear in the document.
            graph.encodePicture();
            RtfParagraph graphParagraph = new RtfParagraph(0, 6);
            graphParagraph.setFont(font);
            graphParagraph.add(graph);
            doc.addParagraph(graphParagraph);

            // Values
            String s_day_header = resources.getString(R.string.doc_rtf_week1_day);
            String s_time_header = resources.getString(R.string.doc_rtf_week2_time);
            String s_measurements_header = resources.getString(R.string.doc_rtf_week3_pressure);
            String s_pulse_header = resources.getString(R.string.doc_rtf_week4_pulse);
            String s_pp_header = resources.getString(R.string.doc_rtf_week5_pp);
            String s_map_header = resources.getString(R.string.doc_rtf_week6_map);
            String s_comment_header = resources.getString(R.string.doc_rtf_week7_comment);
            // Each day bucket gets its own paragraph, with a bold header row followed by one row
            // per reading in that day.
            for (DayBucket b: dayBuckets) {
                // Day indexes are multiplied by minutes per day to turn them into the minute
                // timecodes the formatter expects.
                String s_week_range = TimeFormat.formatDayMonth(context, true, false, b.startDay*Dates.MINUTES_PER_DAY) +" - "+ TimeFormat.formatDayMonth(context, true, false, b.endDay*Dates.MINUTES_PER_DAY);
                RtfParagraph valuesParagraph = new RtfParagraph(0, 6);
                valuesParagraph.setFont(font);
                valuesParagraph.setFontSize(11);
                valuesParagraph.addTab(new RtfTab(7.5, 1, 0));
                valuesParagraph.addTab(new RtfTab(25, 1, 0));
                valuesParagraph.addTab(new RtfTab(45, 1, 0));
                valuesParagraph.addTab(new RtfTab(57.5, 1, 0));
                valuesParagraph.addTab(new RtfTab(67.5, 1, 0));
                valuesParagraph.addTab(new RtfTab(80, 1, 0));
                valuesParagraph.addTab(new RtfTab(85, 0, 0));
                valuesParagraph.addTab(new RtfTab(97.5, 0, 0));
                valuesParagraph.addTab(new RtfTab(160, 1, 0));
                // Column cells are delimited by `CELL_END` markers, so each label is preceded by
                // one. The last label is the bucket's day range.
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_day_header);
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_time_header);
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_measurements_header);
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_pulse_header);
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_pp_header);
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_map_header);
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_comment_header);
                appendCellEnd(valuesParagraph);
                appendBoldText(valuesParagraph, s_week_range);
                appendCellEnd(valuesParagraph);
                for (BloodPressureMeasurement meas: b.readings) {
                    valuesParagraph.add(RtfMarker.ROW_START);
                    // The day of month is taken in UTC from the minute timecode, whereas the time
                    // column goes through `TimeFormat`.
                    GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    // The multiplication uses long literals, so converting minutes to milliseconds
                    // does not overflow int.
                    cal.setTimeInMillis(meas.timecode*60L*1000L);
                    String day  = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
                    String time = TimeFormat.formatTime(context, Profile.getCurrent().isUse24Hour(), meas.timecode);
                    String sys = formatNumber(meas.systolic);
                    String dia = formatNumber(meas.diastolic);
                    // Pulse, pulse pressure and mean arterial pressure are left blank when the
                    // inputs are not positive.
                    String pulse    = meas.heartRate > 0 ? Integer.toString((int)meas.heartRate) : "";
                    // Pulse pressure is systolic minus diastolic, truncated; for example, 120/80
                    // gives 40.
                    String pp     = (meas.systolic > 0 && meas.diastolic > 0) ? Integer.toString((int)(meas.systolic-meas.diastolic)) : "";
                    // Mean arterial pressure is diastolic plus a third of the pulse pressure,
                    // truncated; for example, 120/80 gives 80 + 13.33, shown as "93".
                    String map     = (meas.systolic > 0 && meas.diastolic > 0) ? Integer.toString((int)(meas.diastolic+(meas.systolic-meas.diastolic)/3.)) : "";
                    String comment = meas.buildSummary(context, true, true, true, true);
                    RtfText dayText = new RtfText(day);
                    RtfText timeText = new RtfText(time);
                    RtfText sysText = new RtfText(sys);
                    // Systolic and diastolic values are each bolded on their own when their
                    // classification ranks above NORMAL in enum order.
                    if (meas.getSystolicClassification() != null &&
                            meas.getSystolicClassification().ordinal() > BloodPressureCategory.NORMAL.ordinal()) sysText.setBold(true);
                    RtfText slashText = new RtfText("/");
                    RtfText diaText = new RtfText(dia);
                    if (meas.getDiastolicClassification() != null &&
                            meas.getDiastolicClassification().ordinal() > BloodPressureCategory.NORMAL.ordinal())  diaText.setBold(true);
                    RtfText pulseText = new RtfText(pulse);
                    RtfText ppText = new RtfText(pp);
                    RtfText mapText = new RtfText(map);
                    RtfText commentText = new RtfText(comment);
                    // The systolic text, slash and diastolic text are added without `CELL_END`
                    // between them, so they share one cell as "sys/dia".
                    valuesParagraph.add(RtfMarker.CELL_END);
                    valuesParagraph.add(dayText);
                    valuesParagraph.add(RtfMarker.CELL_END);
                    valuesParagraph.add(timeText);
                    valuesParagraph.add(RtfMarker.CELL_END);
                    valuesParagraph.add(sysText);
                    valuesParagraph.add(slashText);
                    valuesParagraph.add(diaText);
                    valuesParagraph.add(RtfMarker.CELL_END);
                    valuesParagraph.add(pulseText);
                    valuesParagraph.add(RtfMarker.CELL_END);
                    valuesParagraph.add(ppText);
                    valuesParagraph.add(RtfMarker.CELL_END);
                    valuesParagraph.add(mapText);
                    valuesParagraph.add(RtfMarker.CELL_END);
                    valuesParagraph.add(commentText);
                }
                doc.addParagraph(valuesParagraph);
            }

            // Summary
            RtfParagraph summaryHeaderParagraph = new RtfParagraph(0, 6);
            summaryHeaderParagraph.setFont(font);
            summaryHeaderParagraph.setFontSize(16);
            summaryHeaderParagraph.add(new RtfText(s_summary));
            doc.addParagraph(summaryHeaderParagraph);
            RtfParagraph summaryParagraph = new RtfParagraph(0, 6);
            summaryParagraph.setFont(font);
            summaryParagraph.setFontSize(11);
            summaryParagraph.addTab(new RtfTab(7.5, 0, 0));
            summaryParagraph.addTab(new RtfTab(47.5, 0, 0));
            summaryParagraph.addTab(new RtfTab(65, 0, 0));
            summaryParagraph.addTab(new RtfTab(85, 0, 0));
            summaryParagraph.addTab(new RtfTab(160, 0, 0));
            appendCellEnd(summaryParagraph);
            appendBoldText(summaryParagraph, s_day);
            appendCellEnd(summaryParagraph);
            appendBoldText(summaryParagraph, s_max);
            appendCellEnd(summaryParagraph);
            appendBoldText(summaryParagraph, s_min);
            appendCellEnd(summaryParagraph);
            appendBoldText(summaryParagraph, s_avg);
            appendCellEnd(summaryParagraph);
            // Statistics are computed per day, separately for systolic and diastolic, and NaN
            // values are ignored.
            for (DayBucket b: dayBuckets) {
                float sys = 0;
                float dia = 0;
                // The 1000 starting value is never used as a result, because the first counted
                // value replaces it (`count == 0`), and an empty side prints "-".
                float min_sys = 1000;
                float min_dia = 1000;
                float max_sys = 0;
                float max_dia = 0;
                int count_sys = 0;
                int count_dia = 0;
                for (BloodPressureMeasurement meas: b.readings) {
                    if (Float.isNaN(meas.systolic) && Float.isNaN(meas.diastolic)) continue;
                    if (!Float.isNaN(meas.systolic)) {
                        sys += meas.systolic;
                        max_sys = Math.max(meas.systolic, max_sys);
                        if (count_sys == 0) {
                            min_sys = meas.systolic;
                        } else {
                            min_sys = Math.min(meas.systolic, min_sys);
                        }
                        count_sys++;
                    }
                    if (!Float.isNaN(meas.diastolic)) {
                        dia += meas.diastolic;
                        max_dia = Math.max(meas.diastolic, max_dia);
                        if (count_dia == 0) {
                            min_dia = meas.diastolic;
                        } else {
                            min_dia = Math.min(meas.diastolic, min_dia);
                        }
                        count_dia++;
                    }
                }
                // Days with no usable value produce no summary row at all.
                if (count_sys > 0 || count_dia > 0) {
                    summaryParagraph.add(RtfMarker.ROW_START);
                    String s_week_range = TimeFormat.formatDayMonth(context, true, false, b.startDay*Dates.MINUTES_PER_DAY) +" - "+ TimeFormat.formatDayMonth(context, true, false, b.endDay*Dates.MINUTES_PER_DAY);
                    // The average is truncated to int before formatting; for example, 121 and 124
                    // average 122.5, shown as "122".
                    String avg_sys = count_sys == 0 ? "-" : formatNumber((int)(sys / count_sys));
                    String avg_dia = count_dia == 0 ? "-" : formatNumber((int)(dia / count_dia));
                    String maxstr_sys = count_sys == 0 ? "-" : formatNumber(max_sys);
                    String maxstr_dia = count_dia == 0 ? "-" : formatNumber(max_dia);
                    String minstr_sys = count_sys == 0 ? "-" : formatNumber(min_sys);
                    String minstr_dia = count_dia == 0 ? "-" : formatNumber(min_dia);
                    appendCellEnd(summaryParagraph);
                    appendBoldText(summaryParagraph, s_week_range);
                    appendCellEnd(summaryParagraph);
                    summaryParagraph.add(new RtfText(maxstr_sys+"/"+maxstr_dia));
                    appendCellEnd(summaryParagraph);
                    summaryParagraph.add(new RtfText(minstr_sys+"/"+minstr_dia));
                    appendCellEnd(summaryParagraph);
                    summaryParagraph.add(new RtfText(avg_sys+"/"+avg_dia));
                    appendCellEnd(summaryParagraph);
                }
            }
            doc.addParagraph(summaryParagraph);
            
            // Save
            doc.save(file);
        } catch (IOException e) {
            // Failures are rethrown unchecked, so a partially built document is never saved.
            throw  new RuntimeException(e);
        }
    }

    /**
     * Flattens the bucketed readings into chart points sorted newest first, merges the systolic
     * and diastolic limits into one sorted threshold list, and renders a `LineChartView` directly
     * onto `canvas` at the canvas size.
     */
    private static void drawChart(Context context, Canvas canvas, List<DayBucket> dayBuckets, int firstDay, int lastDay, int dayCount) {
        int [] limits_sys = Profile.getCurrent().getSystolicLimits();
        int [] limits_dia = Profile.getCurrent().getDiastolicLimits();
        List<ChartData.ChartSeries> valuesSortedByTime = new ArrayList<>(10);
        // Buckets are visited from last to first, but the sort below decides the final order
        // regardless.
        for (int i=dayBuckets.size()-1; i>=0; i--) {
            List<BloodPressureMeasurement> readings = dayBuckets.get(i).readings;
            for (BloodPressureMeasurement reading: readings) {
                boolean validBp = !Float.isNaN(reading.systolic) && !Float.isNaN(reading.diastolic);
                boolean validHr = !Float.isNaN(reading.heartRate);
                // A point is created when it has a full blood pressure pair or a heart rate, and
                // it is added with its time before its values are filled in.
                ChartData.ChartSeries chartSeries = (!validBp && !validHr) ? null : new ChartData.ChartSeries();
                if (chartSeries != null) {
                    valuesSortedByTime.add(chartSeries);
                    chartSeries.time = reading.timecode;
                }
                // `validBp` implies a point was created above, so `chartSeries` is not null inside
                // this branch.
                if (validBp) {
                    chartSeries.systolic = reading.systolic;
                    chartSeries.diastolic = reading.diastolic;
                    chartSeries.sysCategory = BloodPressureMeasurement.classifyValue(reading.systolic, limits_sys);
                    chartSeries.diaCategory = BloodPressureMeasurement.classifyValue(reading.diastolic, limits_dia);
                    // A missing classification counts as ordinal 0. The overall category is the
                    // higher-ranked of the systolic and diastolic categories.
                    int diaOrdinal = (chartSeries.diaCategory == null) ? 0 : chartSeries.diaCategory.ordinal();
                    int sysOrdinal = (chartSeries.sysCategory == null) ? 0 : chartSeries.sysCategory.ordinal();
                    chartSeries.overall = BloodPressureCategory.get(Math.max(diaOrdinal, sysOrdinal));
                }
            }
        }
        Collections.sort(valuesSortedByTime, (a, b) -> compareNewestFirst(a, b));
        // The set removes limits that appear in both arrays; the values are then copied to a
        // primitive array and sorted ascending for the chart.
        HashSet<Integer> limits_hs = new HashSet<>(limits_sys.length+limits_dia.length);
        for (int limit: limits_sys) limits_hs.add(limit);
        for (int limit: limits_dia) limits_hs.add(limit);
        Integer [] limits_mixed_integer = limits_hs.toArray(new Integer[0]);
        int [] limits_mixed = new int[limits_mixed_integer.length];
        for (int i=0;i<limits_mixed_integer.length;i++) {
            limits_mixed[i] = limits_mixed_integer[i];
        }
        Arrays.sort(limits_mixed);
        LineChartView chartView = new LineChartView(context);
        chartView.setShowGrid(false);
        chartView.setThick(true);
        chartView.setDimmed(false);
        chartView.setPrependZero(false);
        chartView.setData(valuesSortedByTime, limits_mixed, firstDay, lastDay, dayCount);
        // The view is never attached to a window, so it is laid out by hand to the bitmap size
        // before drawing.
        chartView.layout(0,0,canvas.getWidth(), canvas.getHeight());
        chartView.draw(canvas);
    }

    /**
     * Narrows the report span to the first and last day that actually has readings; the filter's
     * original range is used only when there are none.
     */
    private static DateSpan computeDateRange(DateSpan originalRange, List<DayBucket> dayBuckets) {
        int first = originalRange.getFirstDay();
        int last = originalRange.getLastDay();
        if (!dayBuckets.isEmpty()) {
            first = dayBuckets.get(0).startDay;
            last = dayBuckets.get(dayBuckets.size()-1).endDay;
        }
        return DateSpan.of(first, last);
    }

    /**
     * One calendar day of readings. `startDay` and `endDay` are day indexes clipped to the filter
     * range, and `readings` keeps the iteration order of the filtered readings.
     */
    static class DayBucket {
        int startDay;
        int endDay;
        List<BloodPressureMeasurement> readings;
    }

    /**
     * Groups readings by the day span that contains their timecode, then returns the buckets in
     * the sort order of `DateSpan`. An empty input gives an empty list.
     */
    private static List<DayBucket> groupByDay(FilteredReadings filteredReadings) {
        Map<DateSpan,DayBucket> dailyGroups = new HashMap<>();
        for (BloodPressureMeasurement reading: filteredReadings) {
            DateSpan day = DateSpan.dayOf(reading.timecode);
            DayBucket bucket = dailyGroups.get(day);
            if (bucket == null) {
                bucket = new DayBucket();
                dailyGroups.put(day, bucket);
                // The bucket's bounds are the day clipped to the filtered range, so a day can
                // never extend past the range edges.
                bucket.startDay = Math.max(day.getFirstDay(), filteredReadings.getRange().getFirstDay());
                bucket.endDay = Math.min(day.getLastDay(), filteredReadings.getRange().getLastDay());
                bucket.readings = new ArrayList<>();
            }
            bucket.readings.add(reading);
        }
        List<DateSpan> sorted = new ArrayList<>(dailyGroups.keySet());
        Collections.sort(sorted);
        List<DayBucket> buckets = new ArrayList<>(sorted.size());
        for (DateSpan s : sorted) {
            buckets.add(dailyGroups.get(s));
        }
        return buckets;
    }

    // Sorts chart entries from the newest to the oldest
    private static int compareNewestFirst(ChartData.ChartSeries a, ChartData.ChartSeries b) {
        // The arguments are reversed, so larger (later) times sort first; `Integer.compare` avoids
        // the overflow of subtracting them.
        return Integer.compare(b.time, a.time);
    }

    /**
     * Whole values print without decimals (120.0 gives "120"), while others get at most one
     * fraction digit in the default locale (120.46 gives "120.5"). NaN prints as "-".
     */
    private static String formatNumber(float value) {
        if (Float.isNaN(value)) return "-";
        if (value == Math.floor(value)) return Integer.toString((int)value);
        Locale l = Locale.getDefault();
        String language = l.getISO3Language();
        // When the default locale's ISO 639-2 language code is "ara" (Arabic), US number
        // formatting is used instead of the default locale.
        NumberFormat nf = NumberFormat.getNumberInstance(language.equals("ara")?Locale.US:l);
        nf.setMaximumFractionDigits(1);
        return nf.format(value);
    }

    /**
     * Builds a single footer paragraph: the help text and a tab-aligned date on the first line,
     * then a website link, the app text and a page-number phrase. The paragraph reads the static
     * `font`, so `font` must be set before this is called.
     */
    private static void writeFooter(RtfDocument rtfDoc, Resources res, Context context) {
        String helpText = res.getString(R.string.doc_rtf_help);
        String date = TimeFormat.formatDateLong(context, BloodPressureMeasurement.currentTimeInMinutes());
        String urlSite = StoreLinks.storeUrl(context);
        String appLink = res.getString(R.string.app_name_en);
        String appMade = res.getString(R.string.doc_rtf_appforandroid);
        String pagenumber_1 = res.getString(R.string.doc_rtf_pagenumber_1);
        String pagenumber_2 = res.getString(R.string.doc_rtf_pagenumber_2);
        // A separating space is added only next to a non-empty label, so an empty label leaves no
        // stray spaces around the page number.
        String pagenumber_1_sep = (pagenumber_1.length() > 0) ? " " : "";
        String pagenumber_2_sep = (pagenumber_2.length() > 0) ? " " : "";
        RtfParagraph footerParagraph = new RtfParagraph(12, 0, 8, font);
        RtfTab footerTab = new RtfTab(170.0, 1);
        footerParagraph.addTab(footerTab);
        footerParagraph.add(new RtfText(helpText));
        footerParagraph.add(new RtfText(Character.toString('\t')));
        footerParagraph.add(new RtfText(date));
        footerParagraph.add(RtfText.LINE_BREAK);
        // Raw RTF hyperlink to the website, followed by the "app for Android" text
        String link = String.format("{{\\field{\\*\\fldinst HYPERLINK \"%s\" }{\\fldrslt \\cf2\\ul\\ulc0\\langfe255\\lang255\\lang255\\rtlch \\ltrch\\loch\\fs22\\loch\\f3%s}{\\rtlch \\ltrch\\loch\\fs22\\loch\\f3}} %s}", res.getString(R.string.app_websiteUrlWithProtocol), res.getString(R.string.app_websiteUrlShortened),appMade);
        footerParagraph.add(new TextElement(link));

        footerParagraph.add(new RtfText("\t"+pagenumber_1+pagenumber_1_sep));
        // Page number and page count are RTF controls, filled in by the reader when the page is
        // rendered rather than fixed text.
        footerParagraph.add(RtfControl.PAGE_NUMBER);
        footerParagraph.add(new RtfText(pagenumber_2_sep+pagenumber_2+pagenumber_2_sep));
        footerParagraph.add(RtfControl.PAGE_COUNT);
        footerParagraph.add(new RtfText(""));
        footerParagraph.setSectionSettings(new RtfPageSettings(1, 1));
        rtfDoc.addFooter(footerParagraph);
    }

    /**
     * Assigned at the start of each `export` and shared by every paragraph that export builds.
     */
    private static RtfFont font;

    /**
     * Adds `text` as a run with emphasis set; it is used for table headers and day-range cells.
     */
    private static void appendBoldText(RtfParagraph paragraph, String text) {
        RtfText boldText = new RtfText(text);
        boldText.setEmphasis(true);
        paragraph.add(boldText);
    }

    private static void appendCellEnd(RtfParagraph paragraph) {
        paragraph.add(RtfMarker.CELL_END);
    }
    
    /**
     * An element whose `toRtf` returns its text exactly as given, which lets callers insert raw
     * RTF such as the hyperlink field or the picture group.
     */
    static class TextElement implements RtfElement {

        String text = null;
        
        TextElement(String text) {
            this.text = text;
        }
        
        @Override
        public String toRtf() {
            return text;
        }

        @Override
        public Set collectFonts() {
            return null;
        }

    }
    
    /**
     * An in-memory bitmap that callers draw on through `getCanvas` and that renders as an embedded
     * PNG picture group.
     */
    public static class PictureElement extends TextElement {

        final double wcm;
        final double hcm;
        final Bitmap bitmap;
        final Canvas canvas;

        /**
         * The pixel size is the centimetre size converted to inches and multiplied by `rtfDpi`,
         * truncated. For example, 17.5 cm at 216 dpi gives 1488 pixels. The text starts as null
         * until encoding.
         */
        PictureElement(double wcm, double hcm, int rtfDpi) {
            super(null);
            this.wcm = wcm;
            this.hcm = hcm;
            int w = (int) (((wcm) / 2.54) * rtfDpi);
            int h = (int) (((hcm) / 2.54) * rtfDpi);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        @Override
        public String toRtf() {
            // If `encodePicture` was never called, encoding happens lazily on first output. Once
            // `text` is set, the same string is returned every time.
            if (text == null) {
                try {
                    encodePicture();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return text;
        }

        void encodePicture() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 80 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();
            byte [] pictureEncoded = out.toByteArray();
            String hexEncoded = StringUtils.bytesToHex(pictureEncoded);
            int RTF_TWIP_PER_INCH = 1440;  // Twip: 1440 per inch, 567 per centimeter
            // The display size in twips comes from the centimetre size, independent of the pixel
            // size. For example, 17.5 cm gives 9921 and 8.5 cm gives 4818.
            int picwgoal = (int) ((wcm / 2.54) * RTF_TWIP_PER_INCH);
            int pichgoal = (int) ((hcm / 2.54) * RTF_TWIP_PER_INCH);
            // The group records both the pixel dimensions and the target display size, so the
            // reader scales the image to the requested centimetres.
            text = "{\\pict\\pngblip\\picw" + bitmap.getWidth() + "\\pich" + bitmap.getHeight() + "\\picwgoal" + picwgoal + "\\pichgoal"+pichgoal+" " + hexEncoded + "}";
        }

        Canvas getCanvas() {
            return canvas;
        }
    }
}
