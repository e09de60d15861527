/*
 * Lists the extra measurement fields, each tied to a name string resource, a code, and a unit enum
 * whose constants become its unit list. findByCode maps a stored code back to a field, and unit()
 * fetches the current profile's formatter for it.
 */
package app.profile;

import com.lordevex.blood.pressure.R;

import lists.UnitList;
import formatting.LabelFormatter;
import labels.FormatterProvider;
import unit.GlucoseUnit;
import unit.OxygenUnit;
import unit.TemperatureUnit;
import unit.WeightUnit;

public enum MeasurementField {
    Oxygen(R.string.gen_extrafields_oxygen, "#oxygen", OxygenUnit.class),
    Weight(R.string.gen_extrafields_weight, "#weight", WeightUnit.class),
    Glucose(R.string.gen_extrafields_glucose, "#glucose", GlucoseUnit.class),
    Temperature(R.string.gen_extrafields_temperature, "#temp", TemperatureUnit.class);

    public final int nameResource;
    public final String fieldCode;
    public final UnitList units;
    public final Class<? extends FormatterProvider> unitEnum;

    private MeasurementField(int nameResource, String fieldCode, Class<? extends FormatterProvider> unitEnum) {
        this.nameResource = nameResource;
        this.fieldCode = fieldCode;
        this.unitEnum = unitEnum;
        // getEnumConstants returns the unit enum's constants in declaration order, which fixes the
        // positions that profiles store for units.
        this.units = UnitList.of(unitEnum.getEnumConstants());
    }

    public static MeasurementField findByCode(String code) {
        for (MeasurementField instance : values())
            if (instance.fieldCode.equals(code))
                return instance;
        // Any code with no match, a null code included, ends here and throws.
        throw new RuntimeException("Invalid code: " + code);
    }

    public LabelFormatter unit() {
        return Profile.getCurrent().getUnit(this).get();
    }

}
