/*
 * Re-exports the generated R.id.resource_id value as a plain constant.
 */
package app.resources;

import com.lordevex.blood.pressure.R;

public abstract class ResourceIds {
	public final static int resourceId = R.id.resource_id;
}
