/*
 * Renders a run of text as an RTF group: character controls for each flag that is set, a space,
 * then the text, which is escaped through RtfUtils unless the run was built as literal RTF.
 * Literal runs back the shared control-symbol constants and FieldText. A font on a run is reported
 * through collectFonts so that the font table can include it.
 */
package rtf;

import java.util.HashSet;
import java.util.Set;

import rtfutil.RtfUtils;

public class RtfText implements RtfElement
{

    public RtfText(String inputText)
    {
        this(inputText, false);
    }

    /**
     * Only style 1 turns bold on; any other value gives plain text.
     */
    public RtfText(int style, String inputText)
    {
        this(inputText, false);
        this.bold = style == 1;
    }

    /**
     * With isRtfAlready the text is written without escaping, so it must already be valid RTF.
     */
    protected RtfText(String inputText, boolean isRtfAlready)
    {
        if (isRtfAlready)
        {
            this.text = inputText;
            this.literal = true;
        } else
        {
            this.text = inputText;
        }
    }

    @Override
    public String toRtf()
    {

        StringBuffer buf = new StringBuffer();
        buf.append("{");

        // Example: bold text Hello renders as {\b Hello}, and with no flags set it renders as
        // {Hello} with no leading space.
        String propertiesRtf = "";
        propertiesRtf += bold ? "\\b" : "";
        propertiesRtf += italic ? "\\i" : "";
        propertiesRtf += underline ? "\\ul" : "";
        propertiesRtf += allCaps ? "\\caps" : "";
        propertiesRtf += outline ? "\\outl" : "";
        propertiesRtf += shadow ? "\\shad" : "";
        propertiesRtf += animation > 0 ? "\\animtext" + animation : "";

        propertiesRtf += (font != null) ? "\\f" + font.getFontId() : "";
        propertiesRtf += (fontSize > 0) ? "\\fs" + 2 * fontSize : "";

        if (propertiesRtf.length() > 0)
        {
            // The space ends the last control word so that the text is not read as part of it.
            buf.append(propertiesRtf + " ");
        }

        buf.append(literal ? this.text : RtfUtils.escape(this.text));

        buf.append("}");

        return buf.toString();
    }


    @Override
    public Set collectFonts()
    {
        Set result = new HashSet();

        if ((getFont() != null))
        {
            result.add(getFont());
        }

        // Returns null instead of an empty set, which RtfParagraph.collectFonts checks for.
        return result.size() > 0 ? result : null;
    }


    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    /**
     * Emphasis sets the same bold flag as setBold.
     */
    public void setEmphasis(boolean emphasis)
    {
        this.bold = emphasis;
    }

    private RtfFont getFont()
    {
        return this.font;
    }

    private boolean literal = false;

    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;
    private boolean allCaps = false;
    private boolean outline = false;
    private boolean shadow = false;
    private int animation = 0;
    private RtfFont font = null;
    private int fontSize = 0;

    private String text = "";


    /**
     * Shared literal instances, each rendered in its own braces, for example {\tab}.
     */
    public static final RtfText TAB = new RtfText("\\tab", true);
    public static final RtfText LINE_BREAK = new RtfText("\\line", true);
    public static final RtfText NON_BREAKING_SPACE = new RtfText("\\~", true);
    public static final RtfText OPTIONAL_HYPHEN = new RtfText("\\-", true);
    public static final RtfText NON_BREAKING_HYPHEN = new RtfText("\\_", true);


}
