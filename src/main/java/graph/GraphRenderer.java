/*
 * Draws one frame of the chart. It lays the x axis out to the right of the value legend, and has
 * every series recompute its range for the current min..max window. It then gives the chart
 * renderer its bounds, draws the series items, draws the axis twice (banded pass first, then
 * unbanded) and draws the legend last. setRange sets the window, which starts at 0..15.
 */
package graph;

import android.graphics.Canvas;

import app.chart2.ChartRenderer;
import reporting.ErrorReporter;
import util.Logger;

public class GraphRenderer {
	private final ChartRenderer chart;
	private final ChartAxis xAxis;
	private float min = 0;
	private float max = 15;
	private final float thicknessScale;
	private final ValueLegend legend;
	
	public GraphRenderer(float thicknessScale, ChartAxis xAxis, ValueLegend legend, ChartRenderer chart) {
		this.thicknessScale = thicknessScale;
		this.xAxis = xAxis;
		this.legend = legend;
		this.chart = chart;
	}

	public void draw(Canvas canvas, int left, int top, int right, int bottom, SeriesCollection series, float touchY, long touchedTime, ProgressListener listener) {
		float graphLeft = left + legend.getWidth();
		xAxis.setBounds(graphLeft, top, right, bottom);
		float yaxisBottom = xAxis.getOffsetY();
		
		float duration = max - min;
		// Line thickness shrinks for wide windows: a span of 50 or less keeps 1.0 and a span above
		// 180 uses 0.6. Between those it is interpolated, so a span of 115 gives 0.6 + 65 * 0.4 /
		// 130 = 0.8. The result is then scaled by thicknessScale.
		float resizeThicknessRatio = duration > 50 ? 0.60f : 1.0f;
		if (duration > 50 && duration <= 180) {
			resizeThicknessRatio += ((180 - duration) * 0.4f) / 130f;
			// for sizes between 50 and 180, the resize will be from 0.6 to 1
		}
		resizeThicknessRatio *= thicknessScale;
		try {
			for(int i = 0; i < series.getSeriesCount(); ++i) {
				// Thread.interrupted clears the flag while testing it. An interrupt during range
				// updates therefore ends this frame before anything is drawn.
				if (Thread.interrupted()) {
					return;
				}
				Series line = series.getSeries(i);
				line.updateRange(min, max);
			}
		} catch (RuntimeException ex) {
			ErrorReporter.report(ex);
			// whatever went wrong here, we end the graph drawing here.
			return;
		}
		// The plot area ends at the axis offsetY, so xAxis.setBounds must run first. The legend's
		// min and max give the vertical value scale, and this renderer's min and max give the
		// horizontal window.
		chart.setBounds(graphLeft, top, right, yaxisBottom
				, legend.getMin(), legend.getMax()
				, min, max
		);
		chart.drawItems(canvas, series, resizeThicknessRatio);
		xAxis.draw(canvas, true, min, max);
		xAxis.draw(canvas, false, min, max);
		legend.draw(listener, canvas, min, max, left, top, yaxisBottom, right, series, touchY, touchedTime);
	}

	public void setRange(float from, float to) {		
    	Logger.check(from < to, "From should be < to");
    	this.min = from;
    	this.max = to;
	}
	
	public float getMax() {
		return this.max;
	}
	
	public float getMin() {
		return this.min;
	}
}
