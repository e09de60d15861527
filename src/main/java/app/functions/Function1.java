/*
 * BaseFunction subtype whose invoke takes one Object and returns an Object.
 */
package app.functions;

import core.BaseFunction;

public interface Function1 extends BaseFunction {
    Object invoke(Object object);
}
