/*
 * Declares a single callback with no arguments and no result.
 */
package graph;

public interface Refreshable {
    void refresh();
}
