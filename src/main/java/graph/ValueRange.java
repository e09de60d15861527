/*
 * Accumulates the minimum and maximum of the non-NaN values added. Both stay NaN, with hasValue
 * false, until the first such value arrives.
 */
package graph;

public class ValueRange {
    float min = Float.NaN;
    float max = Float.NaN;
    boolean hasValue;

    public void addValue(float value) {
        if (!Float.isNaN(value)) {
            if (hasValue) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            } else {
                hasValue = true;
                min = value;
                max = value;
            }
        }
    }
}
