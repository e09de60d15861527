/*
 * Holds a page size converted once by RtfUtils.toTwips into the integer values written as the RTF
 * paper width and height. Constants take width then height, so A5, A4_LANDSCAPE, A3, LETTER, LEGAL
 * and EXECUTIVE are wider than tall, while A4 is taller than wide.
 */
package rtf;

import rtfutil.RtfUtils;

public class PaperSize
{

    public PaperSize(double mmWidth, double mmHeight)
    {
        width = RtfUtils.toTwips(mmWidth);
        height = RtfUtils.toTwips(mmHeight);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    private int width = 0;
    private int height = 0;

    public static final PaperSize A5 = new PaperSize(210d, 148d);
    public static final PaperSize A4_LANDSCAPE = new PaperSize(297d, 210d);
    public static final PaperSize A4 = new PaperSize(210d, 297d);
    public static final PaperSize A3 = new PaperSize(420d, 297d);
    public static final PaperSize LETTER = new PaperSize(279.4d, 215.9d);
    public static final PaperSize LEGAL = new PaperSize(355.6d, 215.9d);
    public static final PaperSize EXECUTIVE = new PaperSize(266.7d, 184.1d);

}
