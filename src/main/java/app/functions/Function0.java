/*
 * Callable contract extending BaseFunction whose invoke takes no arguments and returns an Object.
 */
package app.functions;

import core.BaseFunction;

public interface Function0 extends BaseFunction {
    Object invoke();
}
