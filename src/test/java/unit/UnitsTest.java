/*
 * Sets the current profile's weight and temperature units and checks that each field's
 * LabelFormatter turns stored kg and °C into display text, and parses typed text back into them.
 * cycleUnit takes the weight from pounds to stones and pounds.
 */
package unit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.profile.MeasurementField;
import app.profile.Profile;

import com.lordevex.blood.pressure.TestHost;

import formatting.LabelFormatter;
import formatting.LabelFormatter.UnitStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;

/** Weight and temperature kept in kg and °C, shown and typed in the profile's unit. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    private final Context ctx = TestHost.context();

    @Before
    public void setUp() {
        TestHost.newProcess();
        AppInitializer.init(ctx);
    }

    @Test
    public void weightAndTemperatureInTheProfilesUnits() {
        Profile.getCurrent().setUnit(MeasurementField.Weight, WeightUnit.LB);
        LabelFormatter pounds = MeasurementField.Weight.unit();
        // 80 kg × 2.20462 = 176.37 lb.
        assertEquals("176.37 lb", pounds.format(ctx, 80f, UnitStyle.FULL));
        assertEquals(80f, pounds.parse("176.37"), 0.001f);

        // stones and pounds: typed as "stones.pounds"
        Profile.getCurrent().cycleUnit(MeasurementField.Weight);
        LabelFormatter stones = MeasurementField.Weight.unit();
        // 80 kg is 176.37 lb, which rounds to 176 lb = 12 st (168 lb) + 8 lb.
        assertEquals("12 st 8 lb", stones.format(ctx, 80f, UnitStyle.FULL));
        assertEquals("12 st 8 lb", stones.format(ctx, stones.parse("12.8"), UnitStyle.FULL));
        // "12.8" is read as 12 stones plus 8 pounds, not as 12.8 stones.
        assertEquals(12 * 6.35029f + 8 * 0.453592f, stones.parse("12.8"), 0.01f);
        assertEquals("12 st 0 lb", stones.format(ctx, stones.parse("12"), UnitStyle.FULL));
        assertEquals("12 st 0 lb", stones.format(ctx, 76.2f, UnitStyle.FULL));
        // Pounds are rounded before the split: 75.7 kg = 166.89 lb → 167 = 11 st 13 lb, and 76.2
        // kg = 167.99 lb → 168 = 12 st 0 lb.
        assertEquals("11 st 13 lb", stones.format(ctx, 75.7f, UnitStyle.FULL));

        Profile.getCurrent().setUnit(MeasurementField.Temperature, TemperatureUnit.FAHRENHEIT);
        LabelFormatter fahrenheit = MeasurementField.Temperature.unit();
        assertEquals("98.6 °F", fahrenheit.format(ctx, 37f, UnitStyle.FULL));
        assertEquals(37f, fahrenheit.parse("98.6"), 0.001f);
        // 0 °F = (0 − 32) × 5/9 = −17.78 °C.
        assertEquals(-17.78f, fahrenheit.parse("0"), 0.01f);
    }
}
