/*
 * Exposes the generated view id R.id.resourceId as a shared constant.
 */
package app.resid;

import com.lordevex.blood.pressure.R;

abstract public class ResourceIds {

  public static final int resourceId = R.id.resourceId;
}
