/*
 * Lists where a reading was taken, each with a stored integer code and a display string resource;
 * codes run from -1 for unset to 5.
 */
package com.lordevex.blood.pressure.data.database;

import android.content.Context;
import android.content.res.Resources;

import com.lordevex.blood.pressure.R;

public enum MeasurementLocation {
    NOT_SET(-1, R.string.option_location_null),
    LEFT_ARM(0, R.string.option_location_0),
    LEFT_WRIST(1, R.string.option_location_1),
    LEFT_LEG(2, R.string.option_location_2),
    RIGHT_ARM(3, R.string.option_location_3),
    RIGHT_WRIST(4, R.string.option_location_4),
    RIGHT_LEG(5, R.string.option_location_5);

    public final int code;
    public final int textResId;
    private static final MeasurementLocation[] valuesByCode = values();

    private MeasurementLocation(int code, int textResId) {
        this.textResId = textResId;
        this.code = code;
    }

    public String getString(Context ctx) {
        return ctx.getString(textResId);
    }

    public String getString(Resources r) {
        return r.getString(textResId);
    }

    public static MeasurementLocation getFromCode(int code) {
        // Relies on declaration order matching code + 1: code 3 gives index 4, RIGHT_ARM, and -1
        // gives index 0, NOT_SET. Codes outside -1..5 throw ArrayIndexOutOfBoundsException.
        return valuesByCode[code+1];
    }

    /**
     * False only for NOT_SET, which callers use to skip the location.
     */
    public boolean hasValue() {
        return this != NOT_SET;
    }
}
