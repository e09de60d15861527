/*
 * Resolves, once at construction, every color the graph drawing code reads. The result is an
 * immutable bundle of public int fields, apart from one non-final field. The light theme uses
 * fixed literal values and never touches the Context. The other branch reads almost every color
 * from app color resources through ContextCompat, so it needs a valid Context. Callers read the
 * fields directly rather than through accessors, so a new color means a new field assigned in both
 * branches. Java's definite-assignment rules for final fields force each branch to assign every
 * final field exactly once.
 */
package graph;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.lordevex.blood.pressure.R;

public class GraphColors {

    public final int backgroundColor;
    /**
     * The background colors come in even and odd pairs, each with Today, Sunday and TodaySunday
     * variants. Drawing code picks among these eight fields plus backgroundColor.
     */
    public final int backgroundEvenColor;
    public final int backgroundOddColor;
    public final int legendLineColor;
    public final int borderColor;
    public final int boundaryLineColor;
    public final int separatorColor;
    public final int primaryTextColor;
    public final int verticalSeparatorVeryThinColor;
    public final int verticalSeparatorThinColor;
    public final int verticalSeparatorThickColor;
    public final int linePaintColor;
    public final int touchIndicatorLineColor;
    public final int textOutlineColor;
    public final int backgroundOddTodayColor;
    public final int backgroundEvenTodayColor;
    public final int backgroundOddSundayColor;
    public final int backgroundEvenSundayColor;
    public final int backgroundOddTodaySundayColor;
    /**
     * Unlike its neighbours this field is not final, so it can be reassigned after construction.
     * It is still assigned in both branches.
     */
    public int backgroundEvenTodaySundayColor;
    public final int averageDataSeriesColor;
    public final int barLineAroundBarsColor;
	public final int axisMarkerFillColor;
    public final int histogramSeparatorColor;
    public final int bpTrendLineColor;

    public GraphColors(Context context, boolean useLightTheme) {
        // Because the light branch never reads context, any Context value, including null, is
        // accepted when useLightTheme is true.
        if (useLightTheme) {
            backgroundColor = Color.WHITE;
            backgroundEvenColor = 0x44CCFFEE;
            backgroundOddColor = 0x44CCF6FF;
            borderColor = Color.LTGRAY;
            boundaryLineColor = Color.BLACK;
            separatorColor = Color.BLACK;
            primaryTextColor = Color.BLACK;
            verticalSeparatorVeryThinColor = 0x3CB2B2B2;
            verticalSeparatorThinColor = Color.BLACK;
            verticalSeparatorThickColor = 0x80505050;
            linePaintColor = Color.BLACK;
            touchIndicatorLineColor = Color.RED;
            legendLineColor = Color.BLACK;
            textOutlineColor = 0x80FFFFFF;
            // In the light theme the Today pair shares one value for odd and even, and so does the
            // TodaySunday pair. In those bands the even/odd distinction therefore disappears.
            backgroundOddTodayColor = 0x448FB4FF;
            backgroundEvenTodayColor = 0x448FB4FF;
            backgroundOddSundayColor = 0x44CCDDFF;
            backgroundEvenSundayColor = 0x44CCFFD5;
            backgroundOddTodaySundayColor = 0x448FFFB4;
            backgroundEvenTodaySundayColor = 0x448FFFB4;
            averageDataSeriesColor = Color.RED;
            barLineAroundBarsColor = Color.BLACK;
            axisMarkerFillColor = Color.LTGRAY;
            bpTrendLineColor = Color.BLACK;
            histogramSeparatorColor = Color.LTGRAY;
        } else {
            // ContextCompat.getColor resolves each id against the given Context's resources and
            // theme. An id with no matching resource makes it throw Resources.NotFoundException,
            // which would abort construction.
            backgroundColor = ContextCompat.getColor(context, R.color.graph_background);
            primaryTextColor = ContextCompat.getColor(context, R.color.graph_primary_text);
            // borderColor is the same fixed light gray in both themes; it and separatorColor are
            // the only colors here not read from resources.
            borderColor = Color.LTGRAY;
            legendLineColor = ContextCompat.getColor(context, R.color.graph_legendLine);
            touchIndicatorLineColor = ContextCompat.getColor(context, R.color.graph_touchIndicatorLine);
            axisMarkerFillColor = ContextCompat.getColor(context, R.color.graph_axisMarkerFill);
            textOutlineColor = ContextCompat.getColor(context, R.color.graph_textOutlineColor);
            verticalSeparatorVeryThinColor = ContextCompat.getColor(context, R.color.graph_verticalSeparatorVeryThin);
            verticalSeparatorThinColor = ContextCompat.getColor(context, R.color.graph_verticalSeparatorThin);
            verticalSeparatorThickColor = ContextCompat.getColor(context, R.color.graph_verticalSeparatorThick);
            linePaintColor = ContextCompat.getColor(context, R.color.graph_linePaintColor);
            backgroundOddColor = ContextCompat.getColor(context, R.color.graph_backgroundOdd);
            backgroundOddSundayColor = ContextCompat.getColor(context, R.color.graph_backgroundOddSunday);
            backgroundOddTodayColor = ContextCompat.getColor(context, R.color.graph_backgroundOddToday);
            backgroundOddTodaySundayColor = ContextCompat.getColor(context, R.color.graph_backgroundOddTodaySunday);
            backgroundEvenColor = ContextCompat.getColor(context, R.color.graph_backgroundEven);
            backgroundEvenSundayColor = ContextCompat.getColor(context, R.color.graph_backgroundEvenSunday);
            backgroundEvenTodayColor = ContextCompat.getColor(context, R.color.graph_backgroundEvenToday);
            backgroundEvenTodaySundayColor = ContextCompat.getColor(context, R.color.graph_backgroundEvenTodaySunday);
            averageDataSeriesColor = ContextCompat.getColor(context, R.color.graph_averageDataSerie);
            bpTrendLineColor = ContextCompat.getColor(context, R.color.graph_bpTrendLne);
            histogramSeparatorColor = ContextCompat.getColor(context, R.color.histogramGraphHorizontalLineSeparatingRanges);
            boundaryLineColor = ContextCompat.getColor(context, R.color.graphBoundaryLine);
            // separatorColor copies primaryTextColor. That field is assigned above, and the
            // compiler would reject this line if it came before that assignment.
            separatorColor = primaryTextColor;
            barLineAroundBarsColor = ContextCompat.getColor(context, R.color.barGraphLineAroundBars);
        }
    }
}
