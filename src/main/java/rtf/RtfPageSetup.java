/*
 * Stores a paper size and four margins, converting the margins with RtfUtils.toTwips at
 * construction. toRtf writes them as \paperw, \paperh, \margl, \margr, \margt and \margb in that
 * order, with no separators or trailing space.
 */
package rtf;

import rtfutil.RtfUtils;

public class RtfPageSetup
{

    public RtfPageSetup(PaperSize size, double marginLeft, double marginRight, double marginTop, double marginBottom)
    {

        this.paperSize = size;
        this.marginLeft = RtfUtils.toTwips(marginLeft);
        this.marginRight = RtfUtils.toTwips(marginRight);
        this.marginTop = RtfUtils.toTwips(marginTop);
        this.marginBottom = RtfUtils.toTwips(marginBottom);

    }

    public String toRtf()
    {
        String result = "";
        // The paper size must not be null here.
        result += "\\paperw" + paperSize.getWidth();
        result += "\\paperh" + paperSize.getHeight();

        result += "\\margl" + marginLeft;
        result += "\\margr" + marginRight;
        result += "\\margt" + marginTop;
        result += "\\margb" + marginBottom;

        return result;
    }

    private PaperSize paperSize = null;
    private int marginLeft = 0;
    private int marginRight = 0;
    private int marginTop = 0;
    private int marginBottom = 0;

}
