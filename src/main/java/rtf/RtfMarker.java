/*
 * Two fixed RTF snippets, a line break and a tab, that mark row starts and cell ends.
 */
package rtf;

public class RtfMarker extends RtfText
{

    private RtfMarker(String rtf)
    {
        super(rtf, true);
    }

    public static final RtfMarker ROW_START = new RtfMarker("\\line");
    public static final RtfMarker CELL_END = new RtfMarker("\\tab");

}
