/*
 * Models one RTF paragraph as formatting settings plus ordered lists of inline RtfElements and tab
 * stops, rendered as \pard\plain ... \par. collectFonts gathers the paragraph font and the element
 * fonts, so a document can build its font table before output. The insideTable flag adds \intbl
 * for paragraphs placed in table cells. Section settings are only stored and returned here; they
 * are never written.
 */
package rtf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RtfParagraph
{

    public RtfParagraph()
    {
    }

    /**
     * Spacing is multiplied by 20 when rendered, the number of twips in a point.
     */
    public RtfParagraph(int spaceBefore, int spaceAfter)
    {
        this();
        this.spaceBefore = spaceBefore;
        this.spaceAfter = spaceAfter;
    }

    public RtfParagraph(int spaceBefore, int spaceAfter, int fontSize, RtfFont font)
    {
        this();
        this.spaceBefore = spaceBefore;
        this.spaceAfter = spaceAfter;
        this.fontSize = fontSize;
        this.font = font;
    }

    public void addTab(RtfTab tabStop)
    {
        tabStops.add(tabStop);
    }

    public void add(RtfElement chunk)
    {
        elements.add(chunk);
    }

    public RtfFont getFont()
    {
        return font;
    }

    /**
     * Returns the union of the paragraph font and every element's fonts, or null instead of an
     * empty set. RtfFont does not override equals, so the same font instance is counted once while
     * separate instances stay separate.
     */
    public Set collectFonts()
    {
        Set result = new HashSet();

        if ((getFont() != null))
        {
            result.add(getFont());
        }

        ListIterator iter = elements.listIterator();
        while (iter.hasNext())
        {
            RtfElement chunk = (RtfElement) iter.next();
            Set chunkResult = chunk.collectFonts();
            if (chunkResult != null)
            {
                result.addAll(chunkResult);
            }
        }

        return result.size() > 0 ? result : null;
    }

    public String toRtf()
    {
        return toRtfFormatted(false);
    }

    /**
     * \plain resets character formatting, so the font and size controls must follow it or they
     * would be cleared.
     */
    public String toRtfFormatted(boolean insideTable)
    {

        StringBuffer buf = new StringBuffer();

        buf.append("\\pard\\plain" + (insideTable ? "\\intbl" : "") + "\\" + alignment + "\\faauto");

        buf.append(pageBreakBefore ? "\\pagebb" : "");
        // Example: spaceBefore 6 writes \sb120; zero or a negative value writes nothing.
        buf.append(spaceBefore > 0 ? "\\sb" + 10 * spaceBefore * 2 : "");
        buf.append(spaceAfter > 0 ? "\\sa" + 10 * spaceAfter * 2 : "");

        buf.append(paragraphStyle != null ? paragraphStyle.toRtf() : "");

        buf.append(tabStopsToRtf());

        buf.append(font != null ? "\\f" + font.getFontId() : "");
        // RTF font sizes are in half-points, so fontSize 12 writes \fs24.
        buf.append(fontSize > 0 ? "\\fs" + 2 * fontSize : "");

        buf.append(elementsToRtf());
        buf.append("\\par");

        return buf.toString();
    }

    protected String tabStopsToRtf()
    {
        StringBuffer buf = new StringBuffer();

        ListIterator iter = tabStops.listIterator();
        while (iter.hasNext())
        {
            RtfTab tabStop = (RtfTab) iter.next();
            buf.append(tabStop.toRtf());
        }

        return buf.toString();
    }


    protected String elementsToRtf()
    {
        StringBuffer buf = new StringBuffer();

        ListIterator iter = elements.listIterator();
        while (iter.hasNext())
        {
            RtfElement chunk = (RtfElement) iter.next();
            buf.append(chunk.toRtf());
        }

        return buf.toString();
    }

    public void setParagraphStyle(ParagraphStyle style)
    {
        this.paragraphStyle = style;
    }

    public void setSectionSettings(RtfPageSettings sectionSettings)
    {
        this.sectionSettings = sectionSettings;
    }

    public RtfPageSettings getSectionSettings()
    {
        return sectionSettings;
    }

    public void setFont(RtfFont font)
    {
        this.font = font;
    }



    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }


    private boolean pageBreakBefore = false;
    private int spaceBefore = 0;
    private int spaceAfter = 0;
    private int fontSize = 0;
    private RtfFont font = null;
    /**
     * These lists are untyped. elements must hold RtfElement and tabStops must hold RtfTab, or the
     * casts in the render loops throw.
     */
    List elements = new ArrayList();
    List tabStops = new ArrayList();
    ParagraphStyle paragraphStyle;
    private RtfPageSettings sectionSettings;

    private String alignment = "ql";

}
