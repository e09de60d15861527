/*
 * Reports the gate open for 2500 ms after start or restart, until stop is called; a new instance
 * starts closed.
 */
package app.util;

public class TimedGate {

    private long time;
    private boolean active;

    public void start() {
        active = true;
        time = System.currentTimeMillis();
    }

    /**
     * Has the same effect as start and re-arms the window from the current time.
     */
    public void restart() {
        active = true;
        time = System.currentTimeMillis();
    }

    public boolean isOpen() {
        return active && System.currentTimeMillis() < (time + 2500);
    }

    public void stop() {
        active = false;
    }
}
