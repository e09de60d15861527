/*
 * An empty Parcelable that writes nothing to the parcel and reports no special contents.
 */
package com.lordevex.lib.fragments;

import android.os.Parcel;
import android.os.Parcelable;

class BaseFragmentClosure implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

}
