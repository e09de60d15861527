/*
 * Turns away a repeat event that carries the same tag within 400 ms of the last accepted event;
 * the static state is shared by every caller.
 */
package app.util;

public abstract class ClickGuard {

    private final static long delay = 400;
    private static long lastTime = 0;
    private static Object lastTag = null;

    public static boolean acceptEvent(Object tag) {
        long curr = System.currentTimeMillis();
        boolean wasDelay = curr - lastTime < delay;
        // Tags compare by identity, and a rejected event leaves lastTime as it was.
        if (tag == lastTag && wasDelay) {
            return false;
        } else {
            lastTime = curr;
            lastTag = tag;
            return true;
        }
    }

}
