/*
 * Marker interface extending BaseFunction that declares no members of its own.
 */
package app.functions;

import core.BaseFunction;

public interface FunctionJ extends BaseFunction {
}
