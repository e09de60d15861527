/*
 * Draws the vertical value scale to the left of the chart. It draws horizontal rules and labels at
 * marked values, one column of colored value segments per row, row names with markers, and a
 * fading line with labels at the last touch. draw runs every frame with pixel bounds. It converts
 * between values and pixels through ChartUtils using this legend's min and max, which default to
 * 0..100. All horizontal layout derives from getWidth, rows.size() and the painter's padding.
 * Entries stay sorted by value, so each label's overlap test only needs the previously drawn
 * label.
 */
package graph;

import android.graphics.Canvas;
import android.util.Pair;

import app.chart2.DialPainter;
import util.ChartUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValueLegend {
    /**
     * Holds LegendRow objects; each row adds one column 2 * padding wide to the legend.
     */
    private final List rows = new ArrayList();
    /**
     * Holds Pair<String, Float> label/value entries, which addEntry keeps in ascending order of
     * value.
     */
    private final List entries = new ArrayList();
    private final DialPainter painter;
    private GraphView graphView;
    /**
     * Any positive value replaces the measured width in getWidth; -1 selects measuring.
     */
    private float fixedWidth = -1;
    private float max = 100f;
    private float min = 0f;
    private String topLabel = null;
    private String bottomLabel = null;
    private float touchY;
    private final GraphColors colors;
    /**
     * Once set by createHandler, this is updated with the series at the start of every draw.
     */
    private AxisScaler handler;

    public ValueLegend(DialPainter painter) {
        this.painter = painter;
        colors = painter.theme;
    }

    /**
     * Joins, with ", ", one formatted value for each series that has both a formatter and values.
     * Every series converts the same touchY through the same pixel-to-value mapping, so with two
     * such series the result is "a, b".
     */
    private String formatValues(SeriesCollection series, float from, float to) {
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < series.getSeriesCount(); i++) {
            Series line = series.getSeries(i);
            if (line.getFormatter() != null && line.hasValues()) {
                if (label.length() > 0) {
                    label.append(", ");
                }
                label.append(line.getFormatter().format(ChartUtils.pixelToValue(from, to, min, max, this.touchY)));
            }
        }
        return label.toString();
    }

    private void drawRowMarkers(Canvas canvas, float top, float left, float textHeight) {
        int lineHeight = 2 * painter.getPadding();

        // With padding 4 and two rows, lineHeight is 8 and lineStart is left + 24. Labels then
        // start at left + 26, and the second row's marker sits at x left + 12.
        int lineStart = (int) left + rows.size() * lineHeight + lineHeight;
        float labelPos = lineStart + painter.getPadding() / 2f;
        for (int i = 0; i < rows.size(); i++) {
            float markerX = left + painter.getPadding() + i * lineHeight;
            // Rows stack downward, one text height plus one padding apart.
            float markerY = top + painter.getPadding() + textHeight / 2f + i * (textHeight + painter.getPadding());
            painter.drawCircle(canvas, markerX, markerY, lineHeight / 4f, colors.legendLineColor);
            painter.drawHorizontalLine(canvas, (int) markerX, lineStart, markerY, colors.legendLineColor);
            String name = ((LegendRow) rows.get(i)).name;
            painter.drawLayeredText(canvas, name, labelPos, markerY + textHeight / 2.f, false);
        }
    }

    private void drawTouchLabels(Canvas canvas, float top, float bottom, float right, long touchedTime, float left) {
        // Labels appear only while the touch lies strictly inside the plot.
        if (touchY > top && touchY < bottom && (rows != null || bottomLabel != null)) {
            final long visibilityPeriod = 5000;
            final long fadeOutPeriod = 2000;
            long timeDiff = System.currentTimeMillis() - touchedTime;
            long fadeout = visibilityPeriod - timeDiff;
            if (fadeout >= 0) {
                // Alpha is 255 * remaining / 2000, capped at 255. The line is fully opaque for the
                // first 3 s and fades to zero at 5 s; 4 s after a touch the remaining time is 1000
                // ms, giving alpha 127.
                int alpha = Math.min((int) ((float) 255 * fadeout / (float) fadeOutPeriod), 255);
                painter.drawLineWithAlpha(canvas, left, right, touchY, alpha, colors.touchIndicatorLineColor);
                if (topLabel != null) {
                    painter.drawTextWithAlpha(canvas, topLabel, left + 5 * painter.getPadding(), touchY - (painter.getPadding() / 2f), colors.primaryTextColor, alpha);
                }
                if (bottomLabel != null) {
                    painter.drawTextWithAlpha(canvas, bottomLabel, right - painter.getPadding() - painter.measureText(bottomLabel), touchY, colors.primaryTextColor, alpha);
                }
            }
        }
    }

    private void updateLabels(SeriesCollection series, float from, float to, float top, float bottom, float touchY, long touchedTime) {
        // Clearing topLabel first means a touch older than five seconds leaves it null, so draw
        // then reports no progress.
        topLabel = null;
        this.touchY = touchY;
        if (System.currentTimeMillis() - touchedTime > 5000) {
            // touches older than five seconds are ignored
            return;
        }
        for (int i = 0; i < series.getSeriesCount(); i++) {
            Series line = series.getSeries(i);
            if (line.getFormatter() == null || line.hasValues()) {
                Extent range = new Extent();
                range.min = 1000;
                range.max = -1000;
            }
        }
        if (1000 < 15) {
            touchY = -1000;
        }
        this.touchY = touchY;
        // The touched pixel is converted back to a value and rounded, so a touch mapping to 72.6
        // shows as 73.
        topLabel = Integer.toString(Math.round(ChartUtils.pixelToValue(bottom, top, min, max, touchY)));
        bottomLabel = formatValues(series, bottom, top);
    }

    public void addEntry(String label, float value) {
        this.entries.add(new Pair(label, value));
        // The whole list is re-sorted on every add. Collections.sort is stable, so entries with
        // equal values keep the order they were added in.
        Collections.sort(entries, (item1, item2) -> compareEntries((Pair) item1, (Pair) item2));
    }

    public void draw(ProgressListener listener, Canvas canvas, float from, float to, float left, float top, float bottom, float right, SeriesCollection series, float touchY, long touchedTime) {
        if (handler != null) {
            handler.update(series);
        }
        float padding = painter.getPadding();
        updateLabels(series, from, to, top, bottom, touchY, touchedTime);
        if (listener != null) {
            if (topLabel != null) {
                listener.onProgress(100);
            }
        }
        // Layout runs from the right: the row columns fill the rows.size() * 2 * padding pixels
        // left of indicatorRight. With left 0, width 60, two rows and padding 4, indicatorRight is
        // 59 and vertSepLeft is 43.
        float indicatorRight = left + getWidth() - 1;
        float vertSepLeft = indicatorRight - rows.size() * padding * 2;
        // Starting far off-screen ensures the first entry's label cannot count as overlapping.
        float previousBottom = -1000;
        float previousTop = -1000;
        float textHeight = painter.getBaseline();
        for (Object ept : entries) { // horizontal lines to the marked values
            Pair entry = (Pair) ept;
            float yPos = ChartUtils.valueToPixel(bottom, top, min, max, (Float) entry.second);
            // The one-pixel margin keeps entry rules off the top and bottom boundary lines drawn
            // later.
            if (!(yPos < bottom - 1 && yPos > top + 1)) {
                continue;
            } // skip those outside the display range
            float textWidth = painter.measureText((String) entry.first);
            // Each entry draws three rules: one across the row columns, one across the chart to
            // the right edge, and a short tick just left of the columns.
            painter.drawHorizontalRule(canvas, vertSepLeft, vertSepLeft + padding * 2 * rows.size(), yPos, colors.borderColor);
            painter.drawHorizontalRule(canvas, vertSepLeft + rows.size() * padding * 2, right, yPos, colors.borderColor);
            painter.drawHorizontalRule(canvas, vertSepLeft - padding, vertSepLeft, yPos, colors.separatorColor);
            float dropDuplicateFactor = 0.25f;
            // Each label is placed a quarter text height below its rule. A label whose span
            // overlaps the last one drawn is skipped, but its rules have already been drawn.
            float textTop = yPos + textHeight * dropDuplicateFactor;
            float textBottom = textTop + painter.getBaseline();
            if (ChartUtils.overlaps(textTop, textBottom, previousTop, previousBottom)) {
                continue;
            }
            previousTop = textTop;
            previousBottom = textBottom;
            // Does not overlap the previous label, so show it:
            painter.drawLayeredText(canvas, (String) entry.first, vertSepLeft - textWidth - painter.getPadding() * 2, textTop, false);
        }
        // Passing vertSepLeft as left makes the touch line start at the row columns and run across
        // the chart.
        drawTouchLabels(canvas, top, bottom, right, touchedTime, vertSepLeft);
        painter.drawHorizontalLine(canvas, (int) vertSepLeft, (int) (vertSepLeft + padding * 2 * rows.size()), bottom, colors.boundaryLineColor);
        painter.drawHorizontalLine(canvas, (int) vertSepLeft, (int) (vertSepLeft + padding * 2 * rows.size()), top, colors.boundaryLineColor);
        int lineStart = (int) vertSepLeft;
        for (Object row0 : rows) {
            LegendRow row = (LegendRow) row0;
            for (Object seg0 : row.entries) {
                Segment seg = (Segment) seg0;
                // Each segment's start and end values become pixel positions limited by
                // ChartUtils.clamp. A segment that ends up zero pixels tall, for example one lying
                // wholly outside min..max, draws nothing.
                float bottomCoord = ChartUtils.valueToPixel(bottom, top, min, max, seg.endValue);
                float topCoord = ChartUtils.valueToPixel(bottom, top, min, max, seg.startValue);
                bottomCoord = ChartUtils.clamp(bottomCoord, bottom, top);
                topCoord = ChartUtils.clamp(topCoord, bottom, top);
                if (topCoord != bottomCoord) {
                    painter.drawFilledRect(canvas, lineStart, bottomCoord, lineStart + 2 * painter.getPadding(), topCoord, seg.color);
                    painter.drawHorizontalLine(canvas, lineStart, lineStart + 2 * painter.getPadding(), bottomCoord, colors.separatorColor);
                    painter.drawHorizontalLine(canvas, lineStart, lineStart + 2 * painter.getPadding(), topCoord, colors.separatorColor);
                }
            }
            // Move to the next row's column, 2 * padding to the right.
            lineStart += 2 * padding;
        }
        drawRowMarkers(canvas, top, vertSepLeft, textHeight);
        // The <= bound draws rows.size() + 1 vertical lines, the left and right border of every
        // column.
        for (int i = 0; i <= rows.size(); i++) {
            this.painter.drawVerticalSegment(canvas, (int) (vertSepLeft + i * 2 * padding), top, bottom);
        }
    }

    public float getWidth() {
        if (fixedWidth > 0) {
            return fixedWidth;
        }
        float max = 0;
        float padding = painter.getPadding();
        for (Object entry0 : entries) {
            max = Math.max(max, painter.measureText((String) ((Pair) entry0).first));
        }
        // The width is the widest entry label, plus 2 * padding of margin, plus one 2 * padding
        // column per row. A widest label of 30 with padding 4 and two rows gives 30 + 8 + 16 = 54.
        float extraSpaceAroundAndRows = padding * 2 + padding * 2 * rows.size();
        return max + extraSpaceAroundAndRows;
    }

    private static int compareEntries(Pair item1, Pair item2) {
        // Entry values are cast to Float here, so a pair whose second element is not a Float
        // throws ClassCastException during sorting.
        return Float.compare((Float) item1.second, (Float) item2.second);
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    void setGraphView(GraphView graphView) {
        this.graphView = graphView;
    }

    public void addRow(LegendRow row) {
        this.rows.add(row);
    }

    public AxisScaler createHandler() {
        // Keeps the new scaler so that draw updates it with the series on every frame.
        return this.handler = new AxisScaler(this);
    }

    public void setFixedWidth(float width) {
        this.fixedWidth = width;
    }

    List getEntries() {
        return entries;
    }

    GraphView getGraphView() {
        return graphView;
    }

    private static class Extent {
        float min;
        float max;
    }

    public static class LegendRow {
        final String name;
        final List entries = new ArrayList(); // of Segment

        public LegendRow(String name) {
            // A null name is stored as an empty string, so drawRowMarkers always has text to draw.
            this.name = name != null ? name : "";
        }

        /**
         * Start and end are data values, not pixels; draw maps them through the legend's min and
         * max each frame.
         */
        public void addSegment(float start, float end, int color) {
            Segment segment = new Segment();
            segment.startValue = start;
            segment.endValue = end;
            segment.color = color;
            entries.add(segment);

        }
    }

    private static class Segment {

        float startValue;
        float endValue;
        int color;
    }
}
