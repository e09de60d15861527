/*
 * Six blood pressure categories in ascending order, each given a display name and colour from
 * resources by initialise, which must run before getFullName or getColor return anything but null
 * or 0.
 */
package bloodpressure.model;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.lordevex.blood.pressure.R;

public enum BloodPressureCategory {
	HYPOTENTION, NORMAL, PREHYPERTENTION, STAGE_1_HYPERTENSION, STAGE_2_HYPERTENSION, HYPERTENSIVE_CRISIS;

	/**
	 * Cached once, since values() builds a new array on every call; get(i) throws for i outside 0
	 * to 5.
	 */
	private static final BloodPressureCategory[] values = values();

	private String fullName;
	private int color;

	public static void initialise(Context context) {
		// The string array is read by position, so its entries must follow the declaration order
		// above, and it needs at least six.
		String[] categories = context.getResources().getStringArray(R.array.global_categories);
		
		HYPOTENTION.fullName = categories[0];
		HYPOTENTION.color = ContextCompat.getColor(context, R.color.bpcategory_0_hypo);
		
		NORMAL.fullName = categories[1];
		NORMAL.color = ContextCompat.getColor(context, R.color.bpcategory_1_normal);

		PREHYPERTENTION.fullName = categories[2];
		PREHYPERTENTION.color = ContextCompat.getColor(context, R.color.bpcategory_2_prehyper);
		
		STAGE_1_HYPERTENSION.fullName = categories[3];
		STAGE_1_HYPERTENSION.color = ContextCompat.getColor(context, R.color.bpcategory_3_stage1);
		
		STAGE_2_HYPERTENSION.fullName = categories[4];
		STAGE_2_HYPERTENSION.color = ContextCompat.getColor(context, R.color.bpcategory_4_stage2);
		
		HYPERTENSIVE_CRISIS.fullName = categories[5];
		HYPERTENSIVE_CRISIS.color = ContextCompat.getColor(context, R.color.bpcategory_5_crysis);
	}

	public static BloodPressureCategory get(int i) {
		return values[i];
	}

	public static int size() {
		return values.length;
	}

	public int getColor() {
		return color;
	}

	public String getFullName() {
		return fullName;
	}

	public boolean isHighestCategory() {
		return this == HYPERTENSIVE_CRISIS;
	}

	public boolean isLowestCategory() {
		return this == HYPOTENTION;
	}
}
