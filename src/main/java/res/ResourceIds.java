/*
 * Holds three fixed integer resource identifiers as public constants.
 */
package res;

public abstract class ResourceIds {
    public static final int firstResId = 2130968622;
    public static final int secondResId = 2130969152;
    public static final int thirdResId = 2130969370;
}
