/*
 * Describes one font-table entry, and each instance takes a number from a static counter that
 * starts at 200. RtfText and RtfParagraph write that number as \fN to select the font. Because the
 * constants are created in order at class load, TIMES_NEW_ROMAN gets 200 and renders as
 * \f200\froman\fcharset0 Times New Roman;.
 */
package rtf;

public class RtfFont
{

    public RtfFont(String fontname, String fontfamily)
    {
        this(fontname, fontfamily, 0);
    }

    public String toRtf()
    {
        return "\\f" + fontId + "\\" + family + "\\fcharset" + charset + " " + fontName + ";";
    }

    private RtfFont(String fontname, String fontfamily, int charsetnumber)
    {
        fontName = fontname;
        family = fontfamily;
        charset = charsetnumber;
    }

    private static int nextId()
    {
        return 200 + nextIndex++;
    }

    public int getFontId()
    {
        return fontId;
    }

    private static int nextIndex = 0;

    private int fontId = nextId();
    private String fontName = null;
    private String family = null;
    private int charset = 0;


    public static final RtfFont TIMES_NEW_ROMAN = new RtfFont("Times New Roman",
            "froman");
    public static final RtfFont ARIAL = new RtfFont("Arial", "fswiss");
    public static final RtfFont COURIER_NEW = new RtfFont("Courier New", "fmodern");
    /**
     * SYMBOL is the only constant with charset 2; the other constants use 0.
     */
    public static final RtfFont SYMBOL = new RtfFont("Symbol", "fnil", 2);

}
