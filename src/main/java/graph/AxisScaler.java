/*
 * Computes the y-axis range for a ValueLegend from the series in a SeriesCollection and eases the
 * legend's min and max toward it. update gathers the raw range and pads it. It then either snaps
 * the range to tens, never narrower than 60 to 140, or, once requestUpdate has set pending, picks
 * a tick step from stepValues and writes four legend entries. Whenever the legend differs from the
 * target, min and max move along a 300 ms eased curve and the owner's GraphView is asked to
 * refresh, so repeated update calls drive the animation.
 */
package graph;

import static java.lang.Math.ceil;
import static java.lang.Math.floor;

import android.view.animation.Interpolator;
import androidx.core.view.animation.PathInterpolatorCompat;
import app.chart.BloodPressureChartLayer;
import chart.WeekendHighlighter;
import util.ChartUtils;

public class AxisScaler {
    private static final Interpolator interpolator = PathInterpolatorCompat.create(.44f, 0, 0, .99f);

    private final ValueLegend owner;
    private long animStart;
    private long animEnd;
    private float currentMin;
    private float currentMax;
    /**
     * Candidate tick steps in ascending order; the first one greater than a fifth of the span is
     * used.
     */
    private static final float[] stepValues = {1, 2, 5, 10, 20, 30, 40, 50, 70, 80, 100, 150, 200, 500};
    private boolean pending;
    /**
     * Tells whether the previous update still moved the legend; while false, interpolate opens a
     * fresh 300 ms window.
     */
    private boolean changed;

    AxisScaler(ValueLegend owner) {
        this.owner = owner;
    }

    /**
     * Eases from current to target by the elapsed share of the animStart to animEnd window; when
     * the share reaches 1 the exact target is returned.
     */
    private float interpolate(float current, float target) {
        long now = System.currentTimeMillis();
        if (current == target) {
            return current;
        }
        float step;
        if (changed) {
            step = Math.min(1, (now - animStart) / (float) (animEnd - animStart));
        } else {
            animStart = now;
            animEnd = now + 300;
            step = 0;
        }
        if (step >= 1) {
            return target;
        }
        var fraction = interpolator.getInterpolation(step);
        return ChartUtils.interpolate(current, target, fraction);
    }

    private MinAndMax padRange(MinAndMax minAndMax) {
        // Widens the range by 2.5% of its span on each side and floors both ends, e.g. 62..118 has
        // gap 1.4 and becomes 60..119.
        float gap = minAndMax.span() * .025f;
        float finalMax = (float) floor(minAndMax.max + gap);
        if (finalMax < minAndMax.max) {
            finalMax += 1;
        }
        return new MinAndMax((float) floor(minAndMax.min - gap), finalMax);
    }

    private static MinAndMax computeRange(SeriesCollection chartData) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        boolean valid = false;
        for (int i = 0; i < chartData.getSeriesCount(); ++i) {
            Series series = chartData.getSeries(i);
            // These layers are left out of the axis range.
            if (series instanceof WeekendHighlighter || series instanceof BloodPressureChartLayer) {
                continue;
            }
            if (series.hasValues()) {
                // The minimum is truncated and the maximum rounded up, so the integer range still
                // covers every padded value.
                minY = Math.min(minY, (int) series.getPaddedMin());
                maxY = Math.max(maxY, (int) Math.ceil(series.getPaddedMax()));
                valid = true;
            }
        }
        // With no series that has values the method returns null, and update then leaves the axis
        // alone.
        if (!valid) {
            return null;
        }
        return new MinAndMax(minY, maxY);
    }

    private void notifyOwner() {
        GraphView view = owner.getGraphView();
        if (view != null) {
            view.refresh();
        }
    }

    void update(SeriesCollection chartData) {
        var minAndMax = computeRange(chartData);
        if (minAndMax == null) {
            return;
        }
        minAndMax = padRange(minAndMax);
        MinAndMax finalRange;
        // Default mode widens the range to cover 60..140 and snaps outward to tens, e.g. 60..119
        // becomes 60..140 and 52..155 becomes 50..160.
        if (!pending) {
            float finalMin = Math.min(60, minAndMax.min);
            float finalMax = Math.max(140, minAndMax.max);
            finalRange = new MinAndMax(finalMin, finalMax);
            finalRange = new MinAndMax((float) (floor(finalRange.min / 10) * 10), (float) (ceil(finalRange.max / 10) * 10));
        } else {
            // Tick mode: for 60..119 the span is 59 and a fifth is 11.8, so the step becomes 20
            // and start is 60. That gives 60..160 with entries 80, 100, 120 and 140. Spans above
            // 2500 keep the unrounded fifth as the step.
            float step = minAndMax.span() / 5;
            for (float value : stepValues) {
                if (step < value) {
                    step = value;
                    break;
                }
            }
            float start = (float) floor(minAndMax.min / step) * step;
            float finalMin = (float) floor(Math.min(minAndMax.min, start));
            float finalMax = (float) ceil(Math.max(minAndMax.max, start + step * 5));
            finalRange = new MinAndMax(finalMin, finalMax);
            owner.getEntries().clear();
            for (int i = 0; i < 4; ++i) {
                int value = (int) floor(finalRange.min + step * (i + 1));
                owner.addEntry(Integer.toString(value), value);
            }
        }
        // Once the legend is at the target, clearing changed makes the next move start a new
        // window.
        if (owner.getMin() == finalRange.min && owner.getMax() == finalRange.max) {
            changed = false;
        } else {
            owner.setMin(interpolate(owner.getMin(), finalRange.min));
            owner.setMax(interpolate(owner.getMax(), finalRange.max));
            changed = true;
            // A new target pushes animEnd to 300 ms from now but keeps animStart, so the ease
            // continues from its current progress.
            if (currentMax != finalRange.max || currentMin != finalRange.min) {
                animEnd = System.currentTimeMillis() + 300;
                currentMin = finalRange.min;
                currentMax = finalRange.max;
            }
            notifyOwner();
        }
    }

    public void requestUpdate() {
        this.pending = true;
    }

    private static class MinAndMax {
        final float min;
        final float max;

        private MinAndMax(float min, float max) {
            this.min = min;
            this.max = max;
        }
        float span() {
            return max - min;
        }

        @Override
        public String toString() {
            return "MinAndMax{" +
                    "min=" + min +
                    ", max=" + max +
                    '}';
        }
    }
}
