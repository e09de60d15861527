/*
 * Exposes FieldText's page-number and page-count fields as RtfElement constants.
 */
package rtf;

public class RtfControl
{

    public static final RtfElement PAGE_NUMBER = FieldText.pageField;
    public static final RtfElement PAGE_COUNT = FieldText.numPagesField;

}
