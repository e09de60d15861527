package validation;

import util.Logger;

/**
 * Argument checks; a failed check is logged.
 */
public abstract class Checks {

    /**
     * Never throws; a false condition is only logged and the caller goes on.
     */
    public static void require(boolean condition) {
        Logger.check(condition, "Requirement failed");
    }

    public static void requireHost(Object host) {
        Logger.check(host != null, "Host is null");
    }
}
