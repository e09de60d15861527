/*
 * BaseFunction subtype whose invoke takes two Objects and returns an Object.
 */
package app.functions;

import core.BaseFunction;

public interface Function2 extends BaseFunction {
    Object invoke(Object o1, Object o2);
}
