/*
 * Supplies a LabelFormatter on demand through a single get method.
 */
package labels;

import formatting.LabelFormatter;

public interface FormatterProvider {

    LabelFormatter get();
}
