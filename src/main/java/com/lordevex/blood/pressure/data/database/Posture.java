/*
 * Lists the body postures a reading can be taken in, each with the number stored for it and the
 * string resource that labels it.
 */
package com.lordevex.blood.pressure.data.database;

import android.content.Context;
import android.content.res.Resources;

import com.lordevex.blood.pressure.R;

public enum Posture {
    NOT_SET(-1, R.string.option_posture_null),
    SEATED(0, R.string.option_posture_0),
    UPRIGHT(1, R.string.option_posture_1),
    HORIZONTAL(2, R.string.option_posture_2),
    RECLINED(3, R.string.option_posture_3),;

    /**
     * Cached because values() returns a new array on every call; from() indexes into it.
     */
    static final Posture[] values = values();

    public final int dbValue;

    public final int textResId;

    Posture(int dbValue, int textResId){
        this.dbValue = dbValue;
        this.textResId = textResId;
    }

    public String getString(Context context){
        return  context.getString(textResId);
    }

    public String getString(Resources resources){
        return  resources.getString(textResId);
    }

    /**
     * Maps a stored number to a constant by shifting it by one: -1 gives index 0 (NOT_SET) and 3
     * gives index 4 (RECLINED). This depends on the constants staying in dbValue order with no
     * gaps; any other id throws ArrayIndexOutOfBoundsException.
     */
    public static Posture from(int id){
        return values[id + 1];
    }

    public boolean hasValue(){
        return this != NOT_SET;
    }
}
