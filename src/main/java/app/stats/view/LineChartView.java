/*
 * Draws a line chart on top of the ChartData base, with up to five series per ChartSeries entry:
 * systolic, diastolic and three further line values. drawChart runs three passes in a fixed order.
 * First it draws the systolic and diastolic lines, then the systolic and diastolic points coloured
 * by category, then the three other lines, so those lines are painted above the points. The
 * previousX/previousY arrays hold the last drawn point of each series. They carry over between the
 * two drawSeries calls and are reset at the start of each drawChart. Stroke widths changed for
 * thick or dimmed drawing are restored before drawChart returns.
 */
package app.stats.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

public class LineChartView extends ChartData {

    private boolean prependZero = false;
    private boolean dimmed = false;

    /**
     * Scratch buffer reused for every entry. Index 0 is systolic, 1 diastolic and 2 to 4 the other
     * line values. The same indices select colors, currentY, previousX and previousY.
     */
    final private float[] values = new float[5];
    final private float[] currentY = new float[5];
    final private float[] previousY = new float[5];
    /**
     * Per-series colour, indexed like values: the two pressure lines are dark grey, the next two
     * blue and the last black.
     */
    final private int[] colors = new int[]{Color.DKGRAY, Color.DKGRAY, Color.BLUE, Color.BLUE, Color.BLACK};
    /**
     * A value of -1 marks a series with no earlier point yet, so its first point draws no line.
     */
    final private float[] previousX = new float[5];

    private boolean thick = false;

    public LineChartView(Context context) {
        super(context);
    }


    @Override
    public void setData(List<ChartSeries> series, int[] lines, int start, int end, int columns) {
        // Add zero line
        if (prependZero && lines[0] > 0) {
            // Adds a zero grid line in front when the lowest line is above zero, e.g. lines {60,
            // 120} become {0, 60, 120}. lines[0] is read, so lines must not be empty when
            // prependZero is set.
            int[] withZero = new int[lines.length + 1];
            withZero[0] = 0;
            System.arraycopy(lines, 0, withZero, 1, lines.length);
            lines = withZero;
        }
        super.setData(series, lines, start, end, columns);
    }

    private void drawSeries(Canvas canvas, List<ChartSeries> dots, int firstPaintedIndex, int lastPaintedIndex,float left, float top, float width, float height, int radius) {
        for (ChartSeries cc : dots) {
            values[0] = cc.systolic;
            values[1] = cc.diastolic;
            values[2] = cc.firstLineValue;
            values[3] = cc.secondLineValue;
            values[4] = cc.thirdLineValue;

            float currentX = xPosition(left, width, cc.time);

            for (int jj = firstPaintedIndex; jj <= lastPaintedIndex; ++jj) {
                // Values of zero or less are skipped without touching previousX/previousY. The
                // next positive value is then joined straight to the last positive one, bridging
                // the gap.
                if (values[jj] > 0) {
                    currentY[jj] = yPosition(height, top, maxValue, values[jj]);

                    if (previousX[jj] >= 0) {
                        int effectiveColor = colors[jj];

                        if (dimmed && jj < 2) {
                            // The AND keeps the RGB bits and caps the alpha byte at 0x3f. An
                            // opaque colour such as DKGRAY therefore drops to about a quarter
                            // opacity.
                            effectiveColor &= 0x3fffffff;
                        }

                        linePaint.setColor(effectiveColor);
                        pointPaint.setColor(effectiveColor);

                        if (dimmed && jj >= 2) {
                            // When dimmed, series 2 to 4 are drawn at double stroke width. The
                            // width is halved straight after, so later lines in this pass use the
                            // normal width.
                            linePaint.setStrokeWidth(linePaint.getStrokeWidth() * 2);
                            canvas.drawLine(currentX, currentY[jj], previousX[jj], previousY[jj], linePaint);
                            linePaint.setStrokeWidth(linePaint.getStrokeWidth() / 2);

                            // Only the last series (index 4) gets circles at both ends of each
                            // segment, and only in dimmed mode.
                            if (jj > 3) {
                                canvas.drawCircle(currentX, currentY[jj], radius, pointPaint);
                                canvas.drawCircle(previousX[jj], previousY[jj], radius, pointPaint);
                            }
                        } else {
                            canvas.drawLine(currentX, currentY[jj], previousX[jj], previousY[jj], linePaint);
                        }
                    }

                    previousY[jj] = currentY[jj];
                    previousX[jj] = currentX;
                }
            }
        }
    }

    @Override
    protected void drawChart(Canvas canvas, float left, float top, float width, float height) {
        // Point radius in pixels; thick mode also widens the line and outline strokes below.
        int radius = thick ? 7 : 5;

        float originalLineWidth = linePaint.getStrokeWidth();
        float originalOutlineWidth = outlinePaint.getStrokeWidth();

        if (thick) {
            linePaint.setStrokeWidth(originalLineWidth + 2);
            outlinePaint.setStrokeWidth(originalOutlineWidth + 1);
        }

        // Reset previous X
        Arrays.fill(previousX, -1);

        // Draw systolic and diastolic
        drawSeries(canvas, series, 0, 1, left, top, width, height, radius);

        // Draw circles
        for (ChartSeries cc : series) {
            values[0] = cc.systolic;
            values[1] = cc.diastolic;
            float currentX = xPosition(left, width, cc.time);
            for (int jj = 0; jj < 2; ++jj) {
                if (values[jj] > 0) {
                    currentY[jj] = yPosition(height, top, maxValue, values[jj]);

                    // The disabled flag comes from the base class. It greys all points, otherwise
                    // systolic uses sysCategory's colour and diastolic uses diaCategory's.
                    int pointColor = disabled ? Color.DKGRAY : (jj == 0 ? cc.sysCategory : cc.diaCategory).getColor();
                    pointPaint.setColor(pointColor);
                    canvas.drawCircle(currentX, currentY[jj], radius, pointPaint);

                    // The dark grey ring is skipped when disabled or dimmed, so those modes show
                    // flat points.
                    if (!disabled && !dimmed) {
                        outlinePaint.setColor(Color.DKGRAY);
                        canvas.drawCircle(currentX, currentY[jj], radius, outlinePaint);
                    }
                }
            }
        }

        // Draw lines
        drawSeries(canvas, series, 2, values.length - 1, left, top, width, height, radius);

        // Restores the widths saved at the start, so thick mode does not add 2 again on every
        // redraw.
        linePaint.setStrokeWidth(originalLineWidth);
        outlinePaint.setStrokeWidth(originalOutlineWidth);
    }

    public void setThick(boolean value) {
        thick = value;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void setPrependZero(boolean b) {
        this.prependZero = b;
    }
}
