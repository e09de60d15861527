/*
 * Static helpers that each create a new Bundle holding a single key with a double, int or String
 * value, and return it.
 */
package com.lordevex.blood.pressure.features.stats.settings;

import android.os.Bundle;

public abstract class BundleArgs {
	public static Bundle createDoubleArgs(String key, double value) {
		Bundle bundle = new Bundle();
		//noinspection SameParameterValue
		bundle.putDouble(key, value);
		return bundle;
	}

	public static Bundle createIntArgs(String key, int value) {
		Bundle bundle = new Bundle();
		//noinspection SameParameterValue
		bundle.putInt(key, value);
		return bundle;
	}

	public static Bundle createStringArgs(String key, String value) {
		Bundle bundle = new Bundle();
		//noinspection SameParameterValue
		bundle.putString(key, value);
		return bundle;
	}

}
