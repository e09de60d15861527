package app.stats.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

public class LineChartView extends ChartData {

    private boolean prependZero = false;
    private boolean dimmed = false;

    final private float[] values = new float[5];
    final private float[] currentY = new float[5];
    final private float[] previousY = new float[5];
    final private int[] colors = new int[]{Color.DKGRAY, Color.DKGRAY, Color.BLUE, Color.BLUE, Color.BLACK};
    final private float[] previousX = new float[5];

    private boolean thick = false;

    public LineChartView(Context context) {
        super(context);
    }


    @Override
    public void setData(List<ChartSeries> dots, int[] gridLinesX, int startDate, int endDate, int goalLineY) {
        // Add zero dot
        if (prependZero && gridLinesX[0] > 0) {
            int[] updatedOW = new int[gridLinesX.length + 1];
            updatedOW[0] = 0;
            System.arraycopy(gridLinesX, 0, updatedOW, 1, gridLinesX.length);
            gridLinesX = updatedOW;
        }
        super.setData(dots, gridLinesX, startDate, endDate, goalLineY);
    }

    private void drawSeries(Canvas canvas, List<ChartSeries> dots, int firstPaintedIndex, int lastPaintedIndex,float left, float top, float width, float height, int outlineAt) {
        for (ChartSeries cc : dots) {
            values[0] = cc.systolic;
            values[1] = cc.diastolic;
            values[2] = cc.firstLineValue;
            values[3] = cc.secondLineValue;
            values[4] = cc.thirdLineValue;

            float currentX = xPosition(left, width, cc.time);

            for (int jj = firstPaintedIndex; jj <= lastPaintedIndex; ++jj) {
                if (values[jj] > 0) {
                    currentY[jj] = yPosition(height, top, maxValue, values[jj]);

                    if (previousX[jj] >= 0) {
                        int effectiveColor = colors[jj];

                        if (dimmed && jj < 2) {
                            effectiveColor &= 0x3fffffff;
                        }

                        linePaint.setColor(effectiveColor);
                        pointPaint.setColor(effectiveColor);

                        if (dimmed && jj >= 2) {
                            linePaint.setStrokeWidth(linePaint.getStrokeWidth() * 2);
                            canvas.drawLine(currentX, currentY[jj], previousX[jj], previousY[jj], linePaint);
                            linePaint.setStrokeWidth(linePaint.getStrokeWidth() / 2);

                            if (jj > 3) {
                                canvas.drawCircle(currentX, currentY[jj], outlineAt, pointPaint);
                                canvas.drawCircle(previousX[jj], previousY[jj], outlineAt, pointPaint);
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
        int outlineAt = thick ? 7 : 5;

        float originalPointWidth = linePaint.getStrokeWidth();
        float originalOutlineWidth = outlinePaint.getStrokeWidth();

        if (thick) {
            linePaint.setStrokeWidth(originalPointWidth + 2);
            outlinePaint.setStrokeWidth(originalOutlineWidth + 1);
        }

        // Reset previous X
        Arrays.fill(previousX, -1);

        // Draw systolic and diastolic
        drawSeries(canvas, series, 0, 1, left, top, width, height, outlineAt);

        // Draw circles
        for (ChartSeries cc : series) {
            values[0] = cc.systolic;
            values[1] = cc.diastolic;
            float currentX = xPosition(left, width, cc.time);
            for (int jj = 0; jj < 2; ++jj) {
                if (values[jj] > 0) {
                    currentY[jj] = yPosition(height, top, maxValue, values[jj]);

                    int pointColor = disabled ? Color.DKGRAY : (jj == 0 ? cc.sysCategory : cc.diaCategory).getColor();
                    pointPaint.setColor(pointColor);
                    canvas.drawCircle(currentX, currentY[jj], outlineAt, pointPaint);

                    if (!disabled && !dimmed) {
                        outlinePaint.setColor(Color.DKGRAY);
                        canvas.drawCircle(currentX, currentY[jj], outlineAt, outlinePaint);
                    }
                }
            }
        }

        // Draw lines
        drawSeries(canvas, series, 2, values.length - 1, left, top, width, height, outlineAt);

        linePaint.setStrokeWidth(originalPointWidth);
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
