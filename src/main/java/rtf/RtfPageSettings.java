/*
 * Holds a section's starting page number and column count, and renders them as RTF section control
 * words after \sectd resets the section defaults.
 */
package rtf;

public class RtfPageSettings
{

    public RtfPageSettings(int firstPageNumber, int columns)
    {
        this.firstPageNumber = firstPageNumber;
        this.columns = columns;
    }

    public String toRtf()
    {
        return "\\sectd\\pgnrestart\\pgnstarts" + firstPageNumber + "\\cols" + columns;
    }

    private int firstPageNumber = 1;
    private int columns = 1;

}
