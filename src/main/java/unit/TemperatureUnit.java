/*
 * Lists Celsius and Fahrenheit as formatter providers, each carrying its own label formatter and a
 * fixed expected span stated directly in that unit, and maps a unit to its list position.
 */
package unit;

import com.lordevex.blood.pressure.R;

import formatting.LabelFormatter;

import java.util.Arrays;
import java.util.List;

import labels.FormatterProvider;
import labels.NumberLabelFormatter;

public enum TemperatureUnit implements FormatterProvider {

    CELSIUS(35, 41, new NumberLabelFormatter(
            R.string.gen_extrafields_temperature_celsius, R.string.gen_extrafields_temperature_celsius_unit,
            1.0F, 1)),
    /**
     * These bounds agree with 35 and 41 under value × 1.8 + 32, which gives 95 and 105.8, rounded
     * up to 106.
     */
    FAHRENHEIT(95, 106, new NumberLabelFormatter(
            R.string.gen_extrafields_temperature_fahrenheit, R.string.gen_extrafields_temperature_fahrenheit_unit,
            1.8F, 32.0F, 1));

    private final float min, max;
    private final LabelFormatter unit;

    TemperatureUnit(float min, float max, LabelFormatter unit) {
        this.min = min;
        this.max = max;
        this.unit = unit;
    }

    public float getExpectedMax() {
        return max;
    }

    public float getExpectedMin() {
        return min;
    }

    @Override
    public LabelFormatter get() {
        return unit;
    }

    private static final List<TemperatureUnit> units = Arrays.asList(values());

    public static List<? extends FormatterProvider> getValuesList() {
        return units;
    }

    public static int indexOf(TemperatureUnit unit) {
        // Returns -1 for null, following List.indexOf.
        return units.indexOf(unit);
    }
}
