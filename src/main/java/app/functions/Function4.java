/*
 * BaseFunction subtype whose invoke takes four Objects and returns an Object.
 */
package app.functions;

import core.BaseFunction;

public interface Function4 extends BaseFunction {
    Object invoke(Object o1, Object o2, Object o3, Object o4);
}
