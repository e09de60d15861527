/*
 * Wraps a fixed array of unit formatters as an ordered list, offering lookup by position, the
 * position of a unit, the size and iteration.
 */
package lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import labels.FormatterProvider;

/**
 * The units a measurement field can be shown in, in a fixed order.
 */
public final class UnitList implements Iterable<FormatterProvider> {

    private final List<FormatterProvider> units;

    private UnitList(List<FormatterProvider> units) {
        this.units = units;
    }

    public static UnitList of(FormatterProvider[] units) {
        // Arrays.asList wraps the array without copying it, so later changes to the passed array
        // show through.
        return new UnitList(Arrays.asList(units));
    }

    public int indexOf(Object unit) {
        // Compares with equals and returns -1 when the unit is not in the list.
        return units.indexOf(unit);
    }

    public FormatterProvider get(int index) {
        return units.get(index);
    }

    public int size() {
        return units.size();
    }

    @Override
    public Iterator<FormatterProvider> iterator() {
        return units.iterator();
    }
}
